/*
 * Writes a sample file under a local root, registers a client factory that serves each storage
 * path from that root, then reads the file through a gcubestorage URL and prints the helper's
 * path, parent and URL results for several inputs. The factory must be in place before the read,
 * since without one reading fails.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.cytato.application.enm.net.CytaToStorageURLClient;
import org.cytato.application.enm.net.CytaToStorageURLHelper;

import sun.net.www.protocol.gcubestorage.CytaToStorageURLConnection;

/**
 * Example of the gcubestorage URL library: a client that reads stored resources from a local
 * folder (the first argument) is registered, and a file is read through a gcubestorage URL.
 */
public class GcubeStorageExample {

	public static void main(String[] args) throws Exception {
		Path root = Paths.get(args.length > 0 ? args[0] : "/tmp/gcube-example");
		Files.createDirectories(root.resolve("vo/data"));
		Files.writeString(root.resolve("vo/data/hello.txt"), "Hello from the storage\n");

		CytaToStorageURLConnection.setCytaToStorageURLClientFactory(() -> new CytaToStorageURLClient() {
			public InputStream openInputStream(String token) throws IOException {
				// The token is the normalized path with the host as first segment, e.g.
				// /vo/data/hello.txt; dropping the slash gives vo/data/hello.txt, which resolves
				// under root, whereas an absolute path would replace root.
				return new FileInputStream(root.resolve(token.substring(1)).toFile());
			}
			public String getMimeType(URL cytatoURL) {
				return URLConnection.guessContentTypeFromName(cytatoURL.getPath());
			}
		});

		URL url = new URL("gcubestorage://vo/data/hello.txt");
		URLConnection connection = url.openConnection();
		try (InputStream in = connection.getInputStream()) {
			System.out.print("read " + url + " (" + connection.getContentType() + "): " + new String(in.readAllBytes()));
		}
		// The inputs are a plain file, a path with dot segments to be normalized, and a URL naming
		// only a host.
		for (String input : new String[] { "gcubestorage://vo/data/hello.txt", "gcubestorage://vo/data/../x/./y/", "gcubestorage://vo" }) {
			URL u = new URL(input);
			System.out.println(input + " -> getPath " + CytaToStorageURLHelper.getPath(u)
					+ ", getParent " + CytaToStorageURLHelper.getParent(u));
		}
		System.out.println("getURL(\"/vo/data\") -> " + CytaToStorageURLHelper.getURL("/vo/data"));
		System.out.println("getURL(getURL(\"/vo\"), \"data/hello.txt\") -> "
				+ CytaToStorageURLHelper.getURL(CytaToStorageURLHelper.getURL("/vo"), "data/hello.txt"));
		System.out.println("getParent(getURL(\"/\")) -> " + CytaToStorageURLHelper.getParent(CytaToStorageURLHelper.getURL("/")));
		// For another scheme the helper returns null.
		System.out.println("getPath(http://host/a.txt) -> " + CytaToStorageURLHelper.getPath(new URL("http://host/a.txt")));
	}
}
