/*
 * Checks the gcubestorage URL support: reading fails with a ProtocolException while no client
 * factory is set, a registered client receives the normalized path and supplies content and MIME
 * type, and the helper builds, reads and climbs storage paths. The factory is process-wide static
 * state, so the methods rely on name order, and a_ must run before b_ registers it.
 */
package org.cytato.application.enm.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import sun.net.www.protocol.gcubestorage.CytaToStorageURLConnection;

/** The factory is registered once per JVM, so the unregistered case runs first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CytaToStorageURLTest {

	@Test
	public void a_readWithoutFactoryFails() throws Exception {
		try {
			// The missing factory only shows when reading, and fail runs only if no exception is
			// thrown.
			new URL("gcubestorage://host/a.txt").openStream();
			fail("no factory registered");
		} catch (ProtocolException e) {
			assertEquals("Protocol gcubestorage URL factory unavailable", e.getMessage());
		}
	}

	@Test
	public void b_readThroughRegisteredClient() throws Exception {
		final List<String> asked = new ArrayList<String>();
		CytaToStorageURLConnection.setCytaToStorageURLClientFactory(() -> new CytaToStorageURLClient() {
			public InputStream openInputStream(String token) throws IOException {
				asked.add(token);
				return new ByteArrayInputStream(("content of " + token).getBytes(StandardCharsets.UTF_8));
			}
			public String getMimeType(URL cytatoURL) {
				return "text/plain";
			}
		});
		// The host becomes the first path segment and the .. collapses, so the client is asked
		// once, for /host/a.txt.
		URL url = new URL("gcubestorage://host/dir/../a.txt");
		try (InputStream in = url.openStream()) {
			assertEquals("content of /host/a.txt", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertEquals("[/host/a.txt]", asked.toString());
		URLConnection c = url.openConnection();
		// Before connect the content type is null; connecting fills it from the client's
		// getMimeType, here text/plain.
		assertNull(c.getContentType());
		c.connect();
		assertEquals("text/plain", c.getContentType());
	}

	@Test
	public void c_helperPathsAndParents() {
		URL url = CytaToStorageURLHelper.getURL("/vo/data/file.txt");
		// getURL gives a URL with no authority, so the path keeps every segment.
		assertEquals("gcubestorage:/vo/data/file.txt", url.toString());
		assertEquals("/vo/data/file.txt", CytaToStorageURLHelper.getPath(url));
		assertEquals("gcubestorage:/vo/data/file.txt",
				CytaToStorageURLHelper.getURL(CytaToStorageURLHelper.getURL("/vo/data"), "file.txt").toString());
		assertEquals("/vo/data", CytaToStorageURLHelper.getPath(CytaToStorageURLHelper.getParent(url)));
		assertEquals("/", CytaToStorageURLHelper.getPath(CytaToStorageURLHelper.getURL("/")));
		// The root path has no parent, so getParent returns null.
		assertNull(CytaToStorageURLHelper.getParent(CytaToStorageURLHelper.getURL("/")));
	}

	@Test
	public void d_otherSchemeHasNoPath() throws Exception {
		assertNull(CytaToStorageURLHelper.getPath(new URL("http://host/a.txt")));
		assertNull(CytaToStorageURLHelper.getParent(new URL("http://host/a.txt")));
	}
}
