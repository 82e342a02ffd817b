// Stand-in: CDMI client (in process for CDMIDataStager, and as CDMIClient.jar run on the VM) speaking CDMI 1.0.2 over HTTP.
package cdmiclient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Client of a CDMI server. Paths name data objects ("/container/file") or, with a trailing slash,
 * containers ("/container/dir/"). Directories are sent and fetched recursively, one CDMI request per
 * container and data object.
 *
 * Command line (as the data stager runs it on a VM):
 * <pre>java -jar CDMIClient.jar -u|-g serverURL username password sourcePath targetPath</pre>
 * -u uploads the local sourcePath to the remote targetPath, -g downloads the remote sourcePath to the
 * local targetPath. Success prints a line containing "sucessfully" and exits 0; failure prints the
 * reason on stderr and exits 1.
 */
public class CDMIClient {

	public static final String SPEC_VERSION = "1.0.2";
	public static final String SPEC_HEADER = "X-CDMI-Specification-Version";
	public static final String OBJECT_TYPE = "application/cdmi-object";
	public static final String CONTAINER_TYPE = "application/cdmi-container";

	private final URI server;
	private final String authorization;
	private final boolean verbose;
	private final HttpClient http = HttpClient.newBuilder()
			.version(HttpClient.Version.HTTP_1_1)
			.followRedirects(HttpClient.Redirect.NEVER)
			.connectTimeout(Duration.ofSeconds(30))
			.build();
	/** Description of the last request the server refused, for messages. */
	private String lastFailure = null;

	/**
	 * @param serverURL base URL of the CDMI server, e.g. http://127.0.0.1:8091
	 * @param username user for HTTP basic authentication; empty or null sends none
	 * @param password password of that user
	 * @param verbose prints every request and its answer on stdout
	 */
	public CDMIClient(String serverURL, String username, String password, boolean verbose) {
		String base = serverURL;
		while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
		this.server = URI.create(base);
		if (username != null && !username.isEmpty()) {
			String pair = username + ":" + (password == null ? "" : password);
			this.authorization = "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
		} else {
			this.authorization = null;
		}
		this.verbose = verbose;
	}

	/**
	 * Uploads a local file or directory (recursively) to a remote path. Missing parent containers of
	 * the target are created first.
	 *
	 * @param localPath local file or directory
	 * @param remotePath data object path, or container path (trailing slash) for a directory
	 * @return the HTTP status of the first refused request, else of the request that created the
	 *         target; 0 when no answer was obtained (local file unreadable, server unreachable)
	 */
	public int upload(String localPath, String remotePath) {
		try {
			int status = put(localPath, remotePath);
			if (!ok(status)) System.err.println("CDMI upload of " + localPath + " failed: " + lastFailure);
			return status;
		} catch (IOException e) {
			System.err.println("CDMI upload of " + localPath + " failed: " + describe(e));
			return 0;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			System.err.println("CDMI upload of " + localPath + " interrupted");
			return 0;
		}
	}

	private int put(String localPath, String remotePath) throws IOException, InterruptedException {
		File source = new File(localPath);
		if (!source.exists()) throw new FileNotFoundException("No such local file or directory: " + localPath);
		String target = remotePath.startsWith("/") ? remotePath : "/" + remotePath;
		if (source.isDirectory()) {
			if (!target.endsWith("/")) target = target + "/";
		} else if (target.endsWith("/")) {
			// A file sent to a container lands in it under its own name.
			target = target + source.getName();
		}
		int status = putParents(target);
		if (!ok(status)) return status;
		return source.isDirectory() ? putTree(source, target) : putObject(source, target);
	}

	/** Creates every ancestor container of path, stopping at the first refusal. */
	private int putParents(String path) throws IOException, InterruptedException {
		String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		int status = 200;
		int slash = trimmed.indexOf('/', 1);
		while (slash > 0) {
			status = putContainer(trimmed.substring(0, slash + 1));
			if (!ok(status)) return status;
			slash = trimmed.indexOf('/', slash + 1);
		}
		return status;
	}

	private int putTree(File dir, String containerPath) throws IOException, InterruptedException {
		int status = putContainer(containerPath);
		if (!ok(status)) return status;
		File[] children = dir.listFiles();
		if (children == null) throw new IOException("Cannot list local directory " + dir);
		Arrays.sort(children);
		for (File child : children) {
			int s = child.isDirectory() ? putTree(child, containerPath + child.getName() + "/")
					: putObject(child, containerPath + child.getName());
			if (!ok(s)) return s;
		}
		return status;
	}

	private int putContainer(String path) throws IOException, InterruptedException {
		HttpRequest request = request(path)
				.header("Content-Type", CONTAINER_TYPE)
				.header("Accept", CONTAINER_TYPE)
				.PUT(HttpRequest.BodyPublishers.ofString("{}"))
				.build();
		return send(request).statusCode();
	}

	private int putObject(File file, String path) throws IOException, InterruptedException {
		byte[] data = Files.readAllBytes(file.toPath());
		String mimetype = URLConnection.guessContentTypeFromName(file.getName());
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("mimetype", mimetype == null ? "application/octet-stream" : mimetype);
		body.put("valuetransferencoding", "base64");
		body.put("value", Base64.getEncoder().encodeToString(data));
		HttpRequest request = request(path)
				.header("Content-Type", OBJECT_TYPE)
				.header("Accept", OBJECT_TYPE)
				.PUT(HttpRequest.BodyPublishers.ofString(Json.write(body)))
				.build();
		return send(request).statusCode();
	}

	/**
	 * Downloads a remote data object, or a container recursively, to a local path.
	 * @return the HTTP status of the first refused request, else of the first request
	 */
	private int get(String remotePath, String localPath) throws IOException, InterruptedException {
		String source = remotePath.startsWith("/") ? remotePath : "/" + remotePath;
		File target = new File(localPath);
		if (source.endsWith("/")) return getTree(source, target);
		int status = getObject(source, target);
		// The server redirects an object path that names a container to the container path.
		if (status == 302) return getTree(source + "/", target);
		return status;
	}

	private int getTree(String containerPath, File dir) throws IOException, InterruptedException {
		HttpRequest request = request(containerPath).header("Accept", CONTAINER_TYPE).GET().build();
		HttpResponse<String> response = send(request);
		if (!ok(response.statusCode())) return response.statusCode();
		Object children = Json.parseObject(response.body()).get("children");
		if (!(children instanceof List)) throw new IOException("Container " + containerPath + " answered without children");
		if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create local directory " + dir);
		for (Object c : (List<?>) children) {
			String child = String.valueOf(c);
			int s = child.endsWith("/")
					? getTree(containerPath + child, new File(dir, child.substring(0, child.length() - 1)))
					: getObject(containerPath + child, new File(dir, child));
			if (!ok(s)) return s;
		}
		return response.statusCode();
	}

	private int getObject(String path, File file) throws IOException, InterruptedException {
		HttpRequest request = request(path).header("Accept", OBJECT_TYPE).GET().build();
		HttpResponse<String> response = send(request);
		if (!ok(response.statusCode())) return response.statusCode();
		Map<String, Object> body = Json.parseObject(response.body());
		Object value = body.get("value");
		if (value == null) throw new IOException("Data object " + path + " answered without value");
		byte[] data = "base64".equals(body.get("valuetransferencoding"))
				? Base64.getDecoder().decode(String.valueOf(value))
				: String.valueOf(value).getBytes(StandardCharsets.UTF_8);
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new IOException("Cannot create local directory " + parent);
		Files.write(file.toPath(), data);
		return response.statusCode();
	}

	private HttpRequest.Builder request(String path) throws IOException {
		URI uri;
		try {
			String basePath = server.getPath() == null ? "" : server.getPath();
			uri = new URI(server.getScheme(), server.getRawAuthority(), basePath + path, null, null);
		} catch (URISyntaxException e) {
			throw new IOException("Bad CDMI path " + path + ": " + e.getMessage());
		}
		HttpRequest.Builder builder = HttpRequest.newBuilder(uri)
				.timeout(Duration.ofMinutes(10))
				.header(SPEC_HEADER, SPEC_VERSION);
		if (authorization != null) builder.header("Authorization", authorization);
		return builder;
	}

	private HttpResponse<String> send(HttpRequest request) throws IOException, InterruptedException {
		HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		if (verbose) System.out.println(request.method() + " " + request.uri() + " -> " + response.statusCode());
		if (!ok(response.statusCode()) && response.statusCode() != 302) {
			String reason = response.body() == null ? "" : response.body().trim();
			lastFailure = request.method() + " " + request.uri().getPath() + " answered HTTP " + response.statusCode()
					+ (reason.isEmpty() ? "" : " (" + reason + ")");
		}
		return response;
	}

	private String describe(Exception e) {
		// The HTTP client reports a refused connection without a message.
		return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName() + " (server " + server + ")";
	}

	private static boolean ok(int status) {
		return status >= 200 && status < 300;
	}

	/**
	 * Command line entry: -u|-g serverURL username password sourcePath targetPath
	 */
	public static void main(String[] args) {
		if (args.length != 6 || !(args[0].equals("-u") || args[0].equals("-g"))) {
			System.err.println("Usage: java -jar CDMIClient.jar -u|-g serverURL username password sourcePath targetPath");
			System.err.println("  -u uploads local sourcePath to remote targetPath; -g downloads remote sourcePath to local targetPath");
			System.exit(2);
		}
		boolean upload = args[0].equals("-u");
		CDMIClient client = new CDMIClient(args[1], args[2], args[3], false);
		String what = (upload ? "Upload of " : "Download of ") + args[4] + " to " + args[5];
		try {
			int status = upload ? client.put(args[4], args[5]) : client.get(args[4], args[5]);
			if (ok(status)) {
				System.out.println(what + " finished sucessfully (HTTP " + status + ")");
				return;
			}
			System.err.println(what + " failed: " + client.lastFailure);
		} catch (Exception e) {
			System.err.println(what + " failed: " + client.describe(e));
		}
		System.exit(1);
	}
}
