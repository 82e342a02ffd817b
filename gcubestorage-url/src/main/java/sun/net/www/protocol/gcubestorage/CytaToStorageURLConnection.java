package sun.net.www.protocol.gcubestorage;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

import org.cytato.application.enm.net.CytaToStorageURLClient;
import org.cytato.application.enm.net.CytaToStorageURLClientFactory;

/**
 * Note: since it is in the sun.net.www.protocol namespace it will be located
 * by the default Java URL handler lookup when any gcubestorage://xxxx URL
 * will be managed by the standard Java stream mechanism of application.
 * This class must be visible also by the cytato protocol services library
 * since it must register in its static field the reference to the
 * {@link CytaToStorageURLClientFactory}. The factory is responsible for the
 * creation of service client objects that implement the
 * {@link CytaToStorageURLClient} methods.
 */
public class CytaToStorageURLConnection extends URLConnection {

	/**
	 * Factory that will be used to creare the client API used to 
	 * interact with the storage to retrieve and manage resources.
	 */
	private static CytaToStorageURLClientFactory FACTORY = null;

	/**
	 * Method used to set the factory to be used to allocate the service
	 * client API to interact with the storage
	 * @param factory the factory to be used to allocate the service
	 * client for the protocol 
	 */
	public static void setCytaToStorageURLClientFactory(CytaToStorageURLClientFactory factory) {
		// Only the first non-null factory sticks, and later calls are ignored.
		if(FACTORY == null) {
			FACTORY = factory;
		}
	}

	/**
	 * Instance of the protocol client object used by the class
	 */
	private CytaToStorageURLClient client = null;

	private final String path;
	
	/**
	 * Creates a cytato URL connection provavding also the full
	 * path to the storage resource linked by the URL.
	 * @param url the input cytato URL 
	 * @param path the resource path
	 */
	protected CytaToStorageURLConnection(URL url, String path) {
		super(url);
		this.path = path;
		this.connected = false;
	}

	/**
	 * Opens a communications link to the resource referenced by this URL, 
	 * if such a connection has not already been established.
	 * Provides lazy creation of the client API, only in case the 
	 * connect() method will be called
	 * @throws ProtocolException if no protocol is available fo cytato URLs
	 */
	@Override
	public synchronized void connect() 
		throws IOException {

		if(connected) {
			// Already connected
			return;
		}
		else if(FACTORY != null) {
			// create() may return null. The connection still counts as connected, so
			// getInputStream returns null without retrying.
			client = FACTORY.create();
			connected = true;
		}
		else {
			// Left unconnected so a later call can succeed once a factory is registered.
			connected = false;
			throw new ProtocolException("Protocol gcubestorage URL factory unavailable");
		}
	}

	/**
	 * Delegates to the client the opening of the stream used to read
	 * the specified resource (with its path)
	 * @return an InputStream reader for the resource (object content) or 
	 * null if the client is not available
	 * @throws IOException if any error occurs
	 */
	@Override
	public InputStream getInputStream()
		throws IOException {

		// The client is created lazily on the first read.
		if(!connected) {
			connect();
		}

		// The client receives the stored resource path, not the URL.
		return ((connected) && (client != null)) ? 
			client.openInputStream(path) : null;
	}
	
	/**
	 * Delegates the retrieval of the mime type
	 * @return the MIME type of the resource, or null if not connected
	 */
	@Override
	public String getContentType() {
		// Does not connect, so before connect() or getInputStream() this returns null.
		return ((connected) && (client != null)) ? 
			client.getMimeType(url) : null;
	}

}
