// Stand-in: CDMI storage server (HTTP, CDMI 1.0.2 JSON bodies) backed by a local folder, for the CDMI data stager.
package cdmiclient.server;

import cdmiclient.CDMIClient;
import cdmiclient.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * Serves CDMI containers (folders, paths ending in "/") and data objects (files) below a root
 * folder: PUT creates or replaces, GET reads (objects as base64 values, containers as their
 * children). Requests must carry HTTP basic authentication of the configured user.
 *
 * <pre>java -cp CDMIClient.jar cdmiclient.server.CDMIServer [host] [port] [root] [user] [password]</pre>
 * Defaults: 127.0.0.1 8091 /srv/pmes/cdmi pmes pmes; an empty user turns authentication off.
 */
public class CDMIServer implements HttpHandler {

	private final Path root;
	private final String authorization;

	public CDMIServer(Path root, String user, String password) {
		this.root = root.toAbsolutePath().normalize();
		this.authorization = (user == null || user.isEmpty()) ? null : "Basic " + Base64.getEncoder()
				.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws IOException {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8091;
		Path root = Paths.get(args.length > 2 ? args[2] : "/srv/pmes/cdmi");
		String user = args.length > 3 ? args[3] : "pmes";
		String password = args.length > 4 ? args[4] : "pmes";
		Files.createDirectories(root);
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", new CDMIServer(root, user, password));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("CDMI server stand-in listening on http://" + host + ":" + port + "/ storing in " + root);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status;
		try {
			status = serve(ex);
		} catch (IllegalArgumentException e) {
			status = reply(ex, 400, e.getMessage());
		} catch (Exception e) {
			status = reply(ex, 500, e.toString());
		} finally {
			ex.close();
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + status);
	}

	private int serve(HttpExchange ex) throws IOException {
		if (authorization != null && !authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"CDMI\"");
			return reply(ex, 401, "Authentication required");
		}
		// getPath drops the query string, so CDMI field selections such as ?children or ?value
		// ranges are ignored here, and every GET answers with the whole object or the whole child
		// list.
		String path = ex.getRequestURI().getPath();
		if (path == null || !path.startsWith("/")) return reply(ex, 400, "Bad path");
		Path file = root.resolve(path.substring(1)).normalize();
		if (!file.startsWith(root)) return reply(ex, 400, "Path leaves the storage root");
		boolean container = path.endsWith("/");

		// Only GET and PUT are served; CDMI also defines DELETE of containers and data objects,
		// which this stub answers with 405.
		switch (ex.getRequestMethod()) {
		case "PUT":
			return container ? putContainer(ex, path, file) : putObject(ex, path, file);
		case "GET":
			return container ? getContainer(ex, path, file) : getObject(ex, path, file);
		default:
			ex.getResponseHeaders().set("Allow", "GET, PUT");
			return reply(ex, 405, "Method not allowed");
		}
	}

	private int putContainer(HttpExchange ex, String path, Path dir) throws IOException {
		// The body, with any metadata a CDMI client sends for the new container, is read and
		// discarded here.
		ex.getRequestBody().readAllBytes();
		if (Files.isDirectory(dir)) return reply(ex, 204, null);
		if (Files.exists(dir)) return reply(ex, 409, "A data object exists at " + path);
		if (!Files.isDirectory(dir.getParent())) return reply(ex, 404, "Parent container of " + path + " does not exist");
		Files.createDirectory(dir);
		return replyJson(ex, 201, CDMIClient.CONTAINER_TYPE, describe(path, CDMIClient.CONTAINER_TYPE));
	}

	private int putObject(HttpExchange ex, String path, Path file) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = ex.getRequestBody().readAllBytes();
		if (type == null || !type.startsWith(CDMIClient.OBJECT_TYPE))
			return reply(ex, 415, "Data objects are accepted as " + CDMIClient.OBJECT_TYPE);
		if (file.equals(root) || Files.isDirectory(file)) return reply(ex, 409, "A container exists at " + path);
		if (!Files.isDirectory(file.getParent())) return reply(ex, 404, "Parent container of " + path + " does not exist");

		Map<String, Object> request = Json.parseObject(new String(body, StandardCharsets.UTF_8));
		Object value = request.get("value");
		Object encoding = request.get("valuetransferencoding");
		byte[] data;
		if (value == null) {
			data = new byte[0];
		} else if (encoding == null || "utf-8".equals(encoding)) {
			data = String.valueOf(value).getBytes(StandardCharsets.UTF_8);
		} else if ("base64".equals(encoding)) {
			data = Base64.getDecoder().decode(String.valueOf(value));
		} else {
			return reply(ex, 400, "Unsupported valuetransferencoding " + encoding);
		}

		boolean existed = Files.exists(file);
		Path tmp = Files.createTempFile(file.getParent(), ".cdmi-", ".part");
		try {
			Files.write(tmp, data);
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} finally {
			Files.deleteIfExists(tmp);
		}
		if (existed) return reply(ex, 204, null);
		Map<String, Object> answer = describe(path, CDMIClient.OBJECT_TYPE);
		answer.put("mimetype", mimetype(file));
		return replyJson(ex, 201, CDMIClient.OBJECT_TYPE, answer);
	}

	private int getContainer(HttpExchange ex, String path, Path dir) throws IOException {
		if (!Files.isDirectory(dir)) return reply(ex, 404, "No container " + path);
		List<String> children = new ArrayList<String>();
		try (Stream<Path> list = Files.list(dir)) {
			list.filter(p -> !p.getFileName().toString().startsWith(".cdmi-")).sorted().forEach(p ->
					children.add(p.getFileName() + (Files.isDirectory(p) ? "/" : "")));
		}
		Map<String, Object> answer = describe(path, CDMIClient.CONTAINER_TYPE);
		answer.put("children", children);
		return replyJson(ex, 200, CDMIClient.CONTAINER_TYPE, answer);
	}

	private int getObject(HttpExchange ex, String path, Path file) throws IOException {
		if (Files.isDirectory(file)) {
			// CDMI answers an object path naming a container with the container's path.
			ex.getResponseHeaders().set("Location", ex.getRequestURI().getRawPath() + "/");
			return reply(ex, 302, null);
		}
		if (!Files.isRegularFile(file)) return reply(ex, 404, "No data object " + path);
		Map<String, Object> answer = describe(path, CDMIClient.OBJECT_TYPE);
		answer.put("mimetype", mimetype(file));
		answer.put("valuetransferencoding", "base64");
		answer.put("value", Base64.getEncoder().encodeToString(Files.readAllBytes(file)));
		return replyJson(ex, 200, CDMIClient.OBJECT_TYPE, answer);
	}

	/** The fields every CDMI answer carries: type, name and parent. */
	private static Map<String, Object> describe(String path, String objectType) {
		String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		int slash = trimmed.lastIndexOf('/');
		// CDMI answers also carry fields such as objectID, capabilitiesURI and metadata; this stub
		// sets only type, name and parent.
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("objectType", objectType);
		answer.put("objectName", trimmed.substring(slash + 1) + (path.endsWith("/") && !trimmed.isEmpty() ? "/" : ""));
		answer.put("parentURI", slash < 0 ? "/" : trimmed.substring(0, slash + 1));
		return answer;
	}

	private static String mimetype(Path file) {
		String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
		return type == null ? "application/octet-stream" : type;
	}

	private static int replyJson(HttpExchange ex, int status, String type, Map<String, Object> body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set(CDMIClient.SPEC_HEADER, CDMIClient.SPEC_VERSION);
		return send(ex, status, Json.write(body).getBytes(StandardCharsets.UTF_8));
	}

	private static int reply(HttpExchange ex, int status, String message) throws IOException {
		ex.getResponseHeaders().set(CDMIClient.SPEC_HEADER, CDMIClient.SPEC_VERSION);
		if (message == null) return send(ex, status, null);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		return send(ex, status, message.getBytes(StandardCharsets.UTF_8));
	}

	private static int send(HttpExchange ex, int status, byte[] body) throws IOException {
		if (body == null || body.length == 0) {
			ex.sendResponseHeaders(status, -1);
		} else {
			ex.sendResponseHeaders(status, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		return status;
	}
}
