package org.cytato.application.enm.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Definition of the API required to interact with CytaTo Protocol
 * and retrieve the information on the resources on the storage
 * that will be represented by an URL with the cytato protocol
 * scheme. This is basically the helper used by the cytato URL 
 * streams handler to interact with the remote storage.
 */
public interface CytaToStorageURLClient {

	/**
	 * Retrieves an InputStream allowing to read the content of a file stored 
	 * remotely on the file system. The file is retrieved from the url
	 * "token". Take a look at {@link CytaToStorageURLHelper}
	 * that is included in this package for additional help.
	 * @param token a String representing an URL in canonical form
	 * @return an InputStream allowing to read the file content
	 * identified by the provided token.
	 * @throws IOException if any error occurs and an InputStream cannot be extracted 
	 * @see java.io.InputStream
	 * @see java.io.Reader
	 */
	public InputStream openInputStream(String token)
		throws IOException;

	/**
	 * Retrieves the MIME type of the resource represented by the
	 * URL "cytatoURL" in the storage.
	 * @param cytatoURL an URL specifying the cytato protocol
	 * @return a String containing the MIME type of the remote
	 * resource
	 */
	public String getMimeType(URL cytatoURL);

}// end CytaToStorageURLClient
