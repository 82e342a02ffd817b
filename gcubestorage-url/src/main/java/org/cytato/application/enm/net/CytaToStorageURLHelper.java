package org.cytato.application.enm.net;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Helper class that contains useful utility methods
 * to handle cytato protocol URL. This class can
 * be used to extract pathnames from URLs specifying
 * the cytato resource, using the cytato protocol.
 * 
 */
public final class CytaToStorageURLHelper {

	/**
	 * Returns a String representing the absolute path to the
	 * resource refereced by an URL in the cytato storage. 
	 * Returns <code>null</code> if the URL does not
	 * specify a valid cytato URL path.
	 * @param cytatoURL the URL from which to extract 
	 * the resource's full path
	 * @return a String representing the canonical absolute path 
	 * to the cytato resource specified in the URL
	 */
	public static String getPath(URL cytatoURL) {

		String path = null;

		if((cytatoURL != null) &&
		   (Protocol.CYTATO_STORAGE.equals(cytatoURL.getProtocol()))) {

			String host = cytatoURL.getHost();
			if((host == null) || ("".equals(host.trim()))) {
				host = "";
			}

			// getFile also carries any query part, so it ends up in the path.
			String file = cytatoURL.getFile();
			if(file.startsWith("/")) {
				file = file.substring(1);
			}

			try {

				/* Rebuild the URL path including the host name, the external
				   slash that usually is not contained in the file field and
				   the file field itself */
				String urlPath = "/" + host + "/" + file;

				/* Get the canonical pathname attribute. */
				path = new File(urlPath).getCanonicalPath();

				/* Drop a trailing slash, if any */
				if((path != null) && (path.length() > 0)) {
					if(path.charAt(path.length() - 1) == '/') {
						path = path.substring(0, path.length() - 1);
					}
				}

			}
			catch(Exception e) {
				// Any failure, including an I/O error from the canonical lookup, yields null, the
				// same result as a non-cytato URL.
				path = null;
			}

		}

		/* Since in the decomposition of the URL the leading slash is lost
		   we reintroduce it here in the return String. */
		if((path != null) && (path.length() == 0)) {
			path = "/";
		}

		return path;
	}

	/**
	 * Creates an URL with the cytato protocol
	 * @param fullPath the full path to the resource specified by a String
	 * @return an URL that specifies the resource with the cytato
	 * protocol
	 */
	public static URL getURL(String fullPath) {

		URL url = null;

		if((fullPath != null) && (fullPath.length() >= 0)) {

			try {

				String newName = 
					fullPath.replaceFirst("^" + Protocol.CYTATO_STORAGE + ":/+", "/");

				url = new URL(Protocol.CYTATO_STORAGE + "://" + newName);

			} 
			catch (MalformedURLException mURLe) {
				// Also reached when no handler for the scheme can be found.
				url = null;
			}

		}

		return url;
	}

	/**
	 * Creates a cytato URL to a resource specified by its path,
	 * built taking into account also its base (context) path.
	 * @param base an URL with the cytato protocol representing
	 * the context for the full path tobe created
	 * @param path a canonical path to be added to the
	 * base path to build the full path to a resource
	 * @return an URL to the specified cytato resource
	 */
	public static URL getURL(URL base, String path) {

		URL url = null;

		if((base != null) && (path != null)) {	
			
			String basePath = getPath(base);

			// A separator is added only if neither side has one: base path "/a" plus "b" gives
			// "/a/b".
			url = getURL(basePath + 
				(((basePath.endsWith("/")) || 
			     (path.startsWith("/"))) ? "" : "/") + 
			     path);
			
		}

		return url;
	}

	/**
	 * Returns an URL specifying with a canonical path the 
	 * parent of the input resource within the storage. 
	 * Method returns null if it cannot compute the 
	 * parent of the resource since it is the root on the
	 * storage or the URL does not specify a storage path. 
	 * @param cytatoURL the URL to the cytato resource whose 
	 * parent path has to be returned
	 * @return an URL specifying the parent resource 
	 * path if exists, null otherwise
	 */
	public static URL getParent(URL cytatoURL) {

		URL parent = null;

		if(cytatoURL != null) {

			if(Protocol.CYTATO_STORAGE.equals(cytatoURL.getProtocol())) {

				/* Get the full cytato URL path */
				String path = getPath(cytatoURL);

				int len = path.length();

				if((len == 0) || ((len == 1) && (path.charAt(0) == '/'))) {
					/* The URL points to the root of the storage,
					   it has no parent path. */
					return null;
				}

				// Starts one before the end to step over a trailing slash. "/a/b" finds index 2
				// and keeps "/a/", and "/a" finds index 0 and keeps "/".
				int i = len - 2, pathSeparator = -1;

				while((pathSeparator == -1) && (i >= 0)) {
					if(path.charAt(i) == '/') {
						pathSeparator = i;
					}
					--i;
				}

				if(pathSeparator == -1) {
					/* There is no separator, so the
					   resource is on the root. */
					path = "";
				}
				else {
					/* Take as new path everything stops at
					   the last separator we find */
					path = path.substring(0, pathSeparator + 1);
				}

				/* Collapse repeated separators */
				while(path.contains("//")) {
					path = path.replace("//", "/");
				}

				parent = getURL(path);

			}

		}

		return parent;
	}


}// end CytaToStorageURLHelper
