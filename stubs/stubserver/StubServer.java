package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Stand-in for the app's backend server (stubs/, not the real service): a small working replacement on
 * the JDK's HttpServer, listening on loopback only, its state in memory. Paths are the values of
 * com.elnoren.customclass.Consts under "/api/v1/"; the area classes (UserApi, ContactApi, AccountApi,
 * PostApi) keep their own state and register their handlers in their constructors. Errors reply {"error":{"code":N,"message":"..."}}.
 * Run: java stubserver.StubServer [port]  (default 8080).
 */
public class StubServer {

	/** A handler answers one path; it returns the reply body (a JSON object, array or any value). */
	public interface Handler {
		Object handle(Request req) throws Exception;
	}

	/** A reply with its own status, content type and bytes (files, plain text). */
	public static class Raw {
		final int status;
		final String type;
		final byte[] body;

		public Raw(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	/** Thrown by a handler to answer {"error":{"code":code,"message":message}}. */
	public static class ApiError extends RuntimeException {
		final int code;

		public ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** An uploaded file of a multipart form. */
	public static class Upload {
		public final String fileName;
		public final byte[] data;

		Upload(String fileName, byte[] data) {
			this.fileName = fileName;
			this.data = data;
		}
	}

	public static class Request {
		public String method;
		public String path;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final Map<String, Upload> files = new LinkedHashMap<String, Upload>();
		public String body = "";
		public String authorization;
		public Store.User user;

		public String param(String name) {
			return params.get(name);
		}

		public String param(String name, String def) {
			String v = params.get(name);
			return v == null ? def : v;
		}

		public int intParam(String name, int def) {
			String v = params.get(name);
			try {
				return v == null || v.length() == 0 ? def : Integer.parseInt(v.trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/** The signed-in user, or the error 401 when the Authorization header names none. */
		public Store.User requireUser() {
			if (user == null)
				throw new ApiError(401, "请先登录");
			return user;
		}
	}

	public final Store store = new Store();
	private final Map<String, Handler> routes = new ConcurrentHashMap<String, Handler>();
	private HttpServer server;
	public final UserApi users;
	public final ContactApi contacts;
	public final AccountApi accounts;
	public final PostApi posts;

	public StubServer() {
		users = new UserApi(this);
		contacts = new ContactApi(this);
		accounts = new AccountApi(this);
		posts = new PostApi(this);
	}

	/** Registers a handler for an API path (a Consts value, relative to /api/v1/). */
	public void api(String path, Handler h) {
		routes.put("/api/v1/" + path, h);
	}

	/** Registers a handler for an absolute path; returns the one it replaces. */
	public Handler route(String path, Handler h) {
		return routes.put(path, h);
	}

	public StubServer start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serve);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return this;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			Request req = parse(ex);
			Handler h = routes.get(req.path);
			if (h == null && req.path.startsWith("/api/v1/post/"))
				h = routes.get("/api/v1/post/");
			if (h == null)
				throw new ApiError(404, "not found: " + req.path);
			Object reply;
			synchronized (store) {
				reply = h.handle(req);
			}
			if (reply instanceof Raw) {
				status = ((Raw) reply).status;
				type = ((Raw) reply).type;
				out = ((Raw) reply).body;
			} else {
				out = String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
			}
		} catch (ApiError e) {
			out = error(e.code, e.getMessage()).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = error(500, String.valueOf(e)).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	public static String error(int code, String message) {
		try {
			return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Request parse(HttpExchange ex) throws IOException {
		Request req = new Request();
		req.method = ex.getRequestMethod();
		req.path = ex.getRequestURI().getPath();
		parseQuery(ex.getRequestURI().getRawQuery(), req.params);
		req.authorization = ex.getRequestHeaders().getFirst("Authorization");
		req.user = store.userByToken(req.authorization);
		byte[] body = readAll(ex.getRequestBody());
		if (body.length > 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) // the app gzips some entities
			body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.startsWith("multipart/form-data")) {
			parseMultipart(body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""), req);
		} else {
			req.body = new String(body, StandardCharsets.UTF_8);
			if (ct != null && ct.startsWith("application/x-www-form-urlencoded"))
				parseQuery(req.body, req.params);
		}
		return req;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	static void parseQuery(String q, Map<String, String> into) {
		if (q == null || q.length() == 0)
			return;
		for (String pair : q.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Request req) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delim = "--" + boundary;
		int pos = text.indexOf(delim);
		while (pos >= 0) {
			int start = pos + delim.length();
			if (text.startsWith("--", start))
				break;
			int headEnd = text.indexOf("\r\n\r\n", start);
			int next = text.indexOf("\r\n" + delim, headEnd);
			if (headEnd < 0 || next < 0)
				break;
			String head = text.substring(start, headEnd);
			String name = attr(head, "name");
			String fileName = attr(head, "filename");
			byte[] data = text.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
			if (fileName != null)
				req.files.put(name, new Upload(fileName, data));
			else if (name != null)
				req.params.put(name, new String(data, StandardCharsets.UTF_8));
			pos = next + 2;
		}
	}

	private static String attr(String head, String key) {
		int i = head.indexOf(key + "=\"");
		if (i < 0)
			return null;
		int s = i + key.length() + 2;
		return head.substring(s, head.indexOf('"', s));
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		new StubServer().start(port);
		System.out.println("stub server on 127.0.0.1:" + port);
	}
}
