package com.zalderen.pmes.client.credentials;

import java.io.Serializable;

/**
 * A user name and password for a storage endpoint. Serializable, as it is kept in the user's
 * web session.
 */
public class UserPasswordCredential implements StorageCredential, Serializable {

	private static final long serialVersionUID = 1L;

	private String userName;
	private String password;

	public UserPasswordCredential(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public String getPassword() {
		return password;
	}
}
