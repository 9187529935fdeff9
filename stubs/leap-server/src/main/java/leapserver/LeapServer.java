// Stand-in for the Leap server: its application management REST API over HTTP on 127.0.0.1, under any
// context, behind Basic authentication. Each application is kept in DATA_DIR as uid.nitro_s (its
// archive) and uid.properties (name, owners, tags).
package leapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Element;

public class LeapServer implements HttpHandler {
	private final File dataDir;
	private final String user;
	private final String authorization;

	private LeapServer(File dataDir, String user, String password) {
		this.dataDir = dataDir;
		this.user = user;
		this.authorization = "Basic "
				+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 4) {
			System.err.println("Usage: java -jar leap-server.jar PORT DATA_DIR USER PASSWORD");
			System.exit(1);
		}
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
		System.out.println("Leap stand-in server on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts the server on 127.0.0.1; port 0 takes a free one. */
	public static HttpServer start(int port, File dataDir, String user, String password) throws IOException {
		dataDir.mkdirs();
		// without it each answer waits on the client's delayed acknowledgement
		System.setProperty("sun.net.httpserver.nodelay", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new LeapServer(dataDir, user, password));
		server.start();
		return server;
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				reply(ex, 401, "Unauthorized");
				return;
			}
			String path = ex.getRequestURI().getPath();
			int at = path.indexOf("/secure/org/");
			String[] parts = at < 0 ? new String[0] : path.substring(at + "/secure/org/".length()).split("/");
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			String method = ex.getRequestMethod();
			if (parts.length == 2 && parts[0].equals("admin") && parts[1].equals("apps") && method.equals("GET")) {
				list(ex, Integer.parseInt(query.get("page")), Integer.parseInt(query.get("pageSize")));
			} else if (parts.length == 1 && parts[0].equals("app") && method.equals("POST")) {
				importApp(ex, readAll(ex.getRequestBody()), query.get("tags"));
			} else if (parts.length >= 2 && parts[0].equals("app")) {
				File archive = new File(dataDir, parts[1] + ".nitro_s");
				if (!archive.isFile()) {
					reply(ex, 404, "No application " + parts[1]);
				} else if (parts.length == 3 && parts[2].equals("archive") && method.equals("GET")) {
					ex.getResponseHeaders().set("Content-Type", "application/zip");
					send(ex, 200, Files.readAllBytes(archive.toPath()));
				} else if (parts.length == 3 && parts[2].equals("archive") && method.equals("POST")) {
					Files.write(archive.toPath(), readAll(ex.getRequestBody()));
					reply(ex, 200, "Upgraded " + parts[1]);
				} else if (parts.length == 2 && method.equals("DELETE")) {
					new File(dataDir, parts[1] + ".properties").delete();
					archive.delete();
					reply(ex, 200, "Deleted " + parts[1]);
				} else {
					reply(ex, 404, "Not found");
				}
			} else {
				reply(ex, 404, "Not found");
			}
		} catch (Exception e) {
			reply(ex, 500, e.toString());
		}
	}

	/** The uid and name come from application.xml's root element; a new uid when it has none. */
	private void importApp(HttpExchange ex, byte[] archive, String tags) throws Exception {
		Element app = applicationXml(archive);
		if (app == null) {
			reply(ex, 400, "The archive holds no application.xml");
			return;
		}
		String uid = app.getAttribute("uid").isEmpty() ? UUID.randomUUID().toString() : app.getAttribute("uid");
		if (!uid.matches("[\\w.-]+")) {
			reply(ex, 400, "Bad uid " + uid);
			return;
		}
		File file = new File(dataDir, uid + ".nitro_s");
		if (file.exists()) {
			reply(ex, 409, "Application " + uid + " exists");
			return;
		}
		Properties meta = new Properties();
		meta.setProperty("name", app.getAttribute("name"));
		meta.setProperty("owners", user);
		meta.setProperty("tags", tags == null ? "" : tags);
		try (OutputStream out = new FileOutputStream(new File(dataDir, uid + ".properties"))) {
			meta.store(out, null);
		}
		Files.write(file.toPath(), archive);
		JSONObject answer = new JSONObject();
		answer.put("uid", uid);
		answer.put("name", app.getAttribute("name"));
		reply(ex, 200, answer.toJSONString());
	}

	private static Element applicationXml(byte[] archive) throws Exception {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				if (e.getName().equals("application.xml")) {
					return DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new ByteArrayInputStream(readAll(zip))).getDocumentElement();
				}
			}
		}
		return null;
	}

	/** Pages count from 1; applications in uid order. */
	private void list(HttpExchange ex, int page, int pageSize) throws IOException {
		File[] files = dataDir.listFiles((dir, name) -> name.endsWith(".nitro_s"));
		Arrays.sort(files);
		JSONArray apps = new JSONArray();
		for (int i = (page - 1) * pageSize; i < Math.min(files.length, page * pageSize); i++) {
			String uid = files[i].getName().substring(0, files[i].getName().length() - ".nitro_s".length());
			Properties meta = new Properties();
			try (InputStream in = new FileInputStream(new File(dataDir, uid + ".properties"))) {
				meta.load(in);
			}
			JSONObject app = new JSONObject();
			app.put("uid", uid);
			app.put("name", meta.getProperty("name"));
			app.put("owners", meta.getProperty("owners"));
			app.put("lastModified", Instant.ofEpochMilli(files[i].lastModified()).toString());
			app.put("tags", meta.getProperty("tags"));
			apps.add(app);
		}
		JSONObject answer = new JSONObject();
		answer.put("total", files.length);
		answer.put("apps", apps);
		reply(ex, 200, answer.toJSONString());
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return query;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		send(ex, code, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
