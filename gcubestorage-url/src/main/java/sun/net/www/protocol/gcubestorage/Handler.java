package sun.net.www.protocol.gcubestorage;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.cytato.application.enm.net.CytaToStorageURLHelper;

/**
 * URL stream handler of the gcubestorage protocol. It hands each URL to a
 * {@link CytaToStorageURLConnection} together with the storage path that the URL names.
 */
public class Handler extends URLStreamHandler {

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		return new CytaToStorageURLConnection(url, CytaToStorageURLHelper.getPath(url));
	}

}// end Handler
