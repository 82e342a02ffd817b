package com.zalderen.pmes.client.credentials;

/**
 * Credentials that give access to a storage endpoint; the job generators write them into the
 * staging URLs.
 */
public interface StorageCredential {

	public String getUserName();

	public String getPassword();
}
