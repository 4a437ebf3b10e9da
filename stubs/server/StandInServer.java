/*
 * Stands in, on this machine, for the servers that the app calls (the upgrade, statistics,
 * feedback, 139 account, SSO/free-SMS, SMS-platform and sync servers and the MMSC), which can't be
 * had here. One local HTTP server: GlobalConfig.SERVER_PROPERTY points the app's server URLs at it,
 * and the first path segment names the server that a request was meant for. Each server's part
 * registers its handler for that server and path.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

	/** One request as a server's part sees it. */
	public static class Request {
		public String method;
		/** the path on the server it was meant for, e.g. "/139api.php" */
		public String path;
		public Map<String, String> query = new HashMap<String, String>();
		public Map<String, String> headers = new HashMap<String, String>();
		public byte[] body;

		public String bodyText() {
			return new String(body, java.nio.charset.StandardCharsets.UTF_8);
		}

		/** the body read as a form (a=b&c=d) */
		public Map<String, String> form() {
			return parse(bodyText());
		}
	}

	/** One server's part: answers a request with a body, or null for 404. */
	public interface Handler {
		byte[] handle(Request request) throws IOException;
	}

	private static HttpServer sServer;
	private static final Map<String, Handler> sHandlers = new HashMap<String, Handler>();

	/**
	 * Starts the server on a free port of 127.0.0.1 (once: a later call only drops the parts, as
	 * the app may keep the URLs it built) and points the app's server URLs at it.
	 */
	public static synchronized void start() throws IOException {
		sHandlers.clear();
		if (sServer == null) {
			sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			sServer.createContext("/", StandInServer::serve);
			sServer.start();
		}
		System.setProperty("icontacts.server", "127.0.0.1:" + sServer.getAddress().getPort());
	}

	/**
	 * Registers the part that answers requests meant for a server (host as the app names it,
	 * e.g. "203.0.113.35") under a path.
	 */
	public static synchronized void handle(String host, String path, Handler handler) {
		sHandlers.put(host + path, handler);
	}

	private static void serve(HttpExchange exchange) throws IOException {
		String full = exchange.getRequestURI().getRawPath();
		Request request = new Request();
		request.method = exchange.getRequestMethod();
		int slash = full.indexOf('/', 1);
		String host = slash < 0 ? full.substring(1) : full.substring(1, slash);
		request.path = slash < 0 ? "/" : full.substring(slash);
		request.query = parse(exchange.getRequestURI().getRawQuery());
		for (String name : exchange.getRequestHeaders().keySet()) {
			request.headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
		}
		request.body = readAll(exchange.getRequestBody());
		Handler handler;
		synchronized (StandInServer.class) {
			handler = sHandlers.get(host + request.path);
		}
		byte[] answer = null;
		try {
			answer = handler == null ? null : handler.handle(request);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		}
		exchange.close();
	}

	static Map<String, String> parse(String text) {
		Map<String, String> values = new HashMap<String, String>();
		if (text == null || text.length() == 0) {
			return values;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			try {
				values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return values;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
