// Stand-in: storageclient.jar command line (gcubestorage copy), built on the gcubestorage URL library (gcubestorage-url).
package storageclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cytato.application.enm.net.CytaToStorageURLHelper;
import org.cytato.application.enm.net.Protocol;

import sun.net.www.protocol.gcubestorage.CytaToStorageURLConnection;

/**
 * Copies files and folders between local paths and gcubestorage:// URLs, as the gcubestorage data
 * stager runs it on a VM or on the service host:
 * <pre>java -jar storageclient.jar -cp SOURCE TARGET</pre>
 * Stored resources are read through {@code new URL("gcubestorage://...").openStream()} with a
 * {@link LocalStorageClient} registered as the URL client factory. The storage folder is
 * /srv/pmes/gcube. A folder is copied with its content under the
 * target name; a file sent to a target ending in "/" or naming a folder lands in it under its own
 * name. Failure prints the reason on stderr and exits 1.
 */
public class StorageClient {

	private static final String ROOT = "/srv/pmes/gcube";

	private final LocalStorageClient client;

	public StorageClient(LocalStorageClient client) {
		this.client = client;
		CytaToStorageURLConnection.setCytaToStorageURLClientFactory(() -> client);
	}

	public static void main(String[] args) {
		if (args.length != 3 || !args[0].equals("-cp")) {
			System.err.println("Usage: java -jar storageclient.jar -cp SOURCE TARGET  (each a local path or a gcubestorage:// URL)");
			System.exit(2);
		}
		Path root = Paths.get(ROOT);
		try {
			if (!Files.isDirectory(root)) throw new FileNotFoundException("Storage folder " + root + " does not exist");
			new StorageClient(new LocalStorageClient(root)).copy(args[1], args[2]);
			System.out.println("Copied " + args[1] + " to " + args[2]);
		} catch (Exception e) {
			System.err.println("Copy of " + args[1] + " to " + args[2] + " failed: " + e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Copies a file or a folder (recursively) from source to target.
	 */
	public void copy(String source, String target) throws IOException {
		if (!isDirectory(source) && (target.endsWith("/") || isDirectory(target)))
			target = child(target, name(source));
		copyTree(source, target);
	}

	private void copyTree(String source, String target) throws IOException {
		if (isDirectory(source)) {
			makeDirectory(target);
			for (String name : children(source)) copyTree(child(source, name), child(target, name));
			return;
		}
		try (InputStream in = open(source)) {
			if (in == null) throw new IOException("No gcubestorage client to read " + source);
			if (isStorage(target)) {
				client.store(storagePath(target), in);
			} else {
				File file = new File(target).getAbsoluteFile();
				if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private InputStream open(String location) throws IOException {
		if (isStorage(location)) return url(location).openStream();
		return new FileInputStream(location);
	}

	private boolean isDirectory(String location) throws IOException {
		return isStorage(location) ? client.isDirectory(storagePath(location)) : new File(location).isDirectory();
	}

	private List<String> children(String location) throws IOException {
		if (isStorage(location)) return client.list(storagePath(location));
		String[] names = new File(location).list();
		if (names == null) throw new IOException("Cannot list " + location);
		Arrays.sort(names);
		return new ArrayList<String>(Arrays.asList(names));
	}

	private void makeDirectory(String location) throws IOException {
		if (isStorage(location)) client.makeDirectory(storagePath(location));
		else Files.createDirectories(Paths.get(location));
	}

	private static String child(String location, String name) {
		if (isStorage(location)) return CytaToStorageURLHelper.getURL(url(location), name).toString();
		return new File(location, name).getPath();
	}

	private static String name(String location) {
		String path = isStorage(location) ? CytaToStorageURLHelper.getPath(url(location)) : location;
		while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static String storagePath(String location) throws IOException {
		String path = CytaToStorageURLHelper.getPath(url(location));
		if (path == null) throw new IOException("Not a gcubestorage URL: " + location);
		return path;
	}

	private static URL url(String location) {
		try {
			return new URL(location);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Not a gcubestorage URL: " + location + " (" + e.getMessage() + ")");
		}
	}

	private static boolean isStorage(String location) {
		return location.startsWith(Protocol.CYTATO_STORAGE + ":");
	}
}
