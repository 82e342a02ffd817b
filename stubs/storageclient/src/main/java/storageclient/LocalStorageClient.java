// Stand-in: gcubestorage client over a local folder, plugged into the gcubestorage-url URL handler as its CytaToStorageURLClient.
package storageclient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.cytato.application.enm.net.CytaToStorageURLClient;
import org.cytato.application.enm.net.CytaToStorageURLHelper;

/**
 * Keeps the storage resource with path /host/dir/file (see {@link CytaToStorageURLHelper#getPath})
 * as the file root/host/dir/file. Reads go through the URL handler ({@link #openInputStream});
 * the writes and listings that the URL interface lacks are this client's own methods.
 */
public class LocalStorageClient implements CytaToStorageURLClient {

	private final Path root;

	public LocalStorageClient(Path root) {
		this.root = root.toAbsolutePath().normalize();
	}

	@Override
	public InputStream openInputStream(String token) throws IOException {
		Path file = resolve(token);
		if (!Files.isRegularFile(file)) throw new FileNotFoundException("No stored file " + token);
		return Files.newInputStream(file);
	}

	@Override
	public String getMimeType(URL cytatoURL) {
		String path = CytaToStorageURLHelper.getPath(cytatoURL);
		String type = path == null ? null : URLConnection.guessContentTypeFromName(path);
		return type == null ? "application/octet-stream" : type;
	}

	/** @return whether the storage path names a folder */
	public boolean isDirectory(String path) throws IOException {
		return Files.isDirectory(resolve(path));
	}

	/** @return the names of the resources inside a storage folder, sorted */
	public List<String> list(String path) throws IOException {
		Path dir = resolve(path);
		if (!Files.isDirectory(dir)) throw new FileNotFoundException("No stored folder " + path);
		List<String> names = new ArrayList<String>();
		try (Stream<Path> children = Files.list(dir)) {
			children.map(p -> p.getFileName().toString()).filter(n -> !n.startsWith(".gcube-")).sorted().forEach(names::add);
		}
		return names;
	}

	/** Creates a storage folder and its missing parents. */
	public void makeDirectory(String path) throws IOException {
		Path dir = resolve(path);
		if (Files.isDirectory(dir)) return;
		Path parent = dir.getParent();
		if (parent != null && !parent.equals(root)) makeDirectory("/" + root.relativize(parent));
		Files.createDirectory(dir);
		// The store is shared by the service account and the VM user: folders stay writable by both.
		Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
	}

	/** Stores the content of a stream as the resource with this path, replacing it whole. */
	public void store(String path, InputStream content) throws IOException {
		Path file = resolve(path);
		if (file.equals(root) || Files.isDirectory(file)) throw new IOException("A stored folder exists at " + path);
		makeDirectory("/" + root.relativize(file.getParent()));
		Path tmp = Files.createTempFile(file.getParent(), ".gcube-", ".part");
		try {
			Files.copy(content, tmp, StandardCopyOption.REPLACE_EXISTING);
			Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-r--r--"));
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} finally {
			Files.deleteIfExists(tmp);
		}
	}

	private Path resolve(String path) throws IOException {
		if (path == null) throw new IOException("Not a gcubestorage path");
		Path file = root.resolve(path.startsWith("/") ? path.substring(1) : path).normalize();
		if (!file.startsWith(root)) throw new IOException("Path leaves the storage: " + path);
		return file;
	}
}
