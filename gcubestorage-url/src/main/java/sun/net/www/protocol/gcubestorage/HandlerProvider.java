package sun.net.www.protocol.gcubestorage;

import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

import org.cytato.application.enm.net.Protocol;

/**
 * Makes the gcubestorage {@link Handler} found on Java 9 and later, where the default lookup
 * in sun.net.www.protocol only sees the JDK's own handlers. Registered in
 * META-INF/services/java.net.spi.URLStreamHandlerProvider.
 */
public class HandlerProvider extends URLStreamHandlerProvider {

	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
		return Protocol.CYTATO_STORAGE.equals(protocol) ? new Handler() : null;
	}

}// end HandlerProvider
