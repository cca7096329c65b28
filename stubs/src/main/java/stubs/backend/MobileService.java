/*
 * Stand-in for the app's backend web service (https://android.vendor.example/Services/Mobile.asmx/
 * and its images), which can't be had. A com.sun.net.httpserver server on 127.0.0.1 with an
 * ephemeral port, started in-process; it does the work for real on the small catalogue in
 * stubs/backend/catalogue.json.
 *
 *   POST /Services/Mobile.asmx/<Operation>   body: the JSON (raw, as the app sends it, or the
 *        form field POST=<json>); answer {"d":{"Status":..,"Resulttype":..,"Item"/"Items":..}}
 *   GET  /Images/PriceChart/<appId>.col?langKey=&countryKey=&w=&h=&d=   PNG of the price history
 *   GET  /img/<kind>/<name>[=wN|=hN]   PNG of one plain colour (icon, dev, banner, shot, video, news)
 *   GET  /news/<id>.html               the page of a news item
 *
 * Sessions by the cookie QVSESSION. Facebook tokens "fbstub:<uid>", Google tokens "gstub:<account>".
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MobileService {
	public static final String PROPERTY = "quarevik.server";

	private static String base;
	private static Operations operations;
	/** session id -> logged-in user (or null) */
	private static final Map<String, Catalogue.User> sessions = new HashMap<String, Catalogue.User>();
	/**
	 * For the tests, the service's failures: null works normally; "unreachable" drops every
	 * operation's call unanswered; "error" answers every operation with an ERROR (the service is down);
	 * "stall" sends the start of an answer and then nothing for 20 s (the connection hangs).
	 */
	public static volatile String fault;

	/**
	 * Starts the server once and returns its base "http://127.0.0.1:PORT", also set as the system
	 * property quarevik.server when unset. When the property is already set (a server started
	 * earlier in this JVM, maybe from another class loader), returns it and starts nothing.
	 */
	public static synchronized String start() {
		String set = System.getProperty(PROPERTY);
		if (set != null)
			return set;
		if (base != null)
			return base;
		try {
			System.setProperty("java.awt.headless", "true");
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			base = "http://127.0.0.1:" + server.getAddress().getPort();
			operations = new Operations(new Catalogue(), base);
			server.createContext("/", MobileService::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "MobileService");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		} catch (Exception e) {
			throw new RuntimeException("backend stand-in failed to start", e);
		}
		System.setProperty(PROPERTY, base);
		return base;
	}

	/** For the tests: how often the store was opened for the app (Clikout). */
	public static int clicks(int appId) {
		synchronized (operations) {
			return operations.clicks(appId);
		}
	}

	/** For the tests: the answer (JSON) of an operation for a body, as a client without a session gets it. */
	public static String answer(String operation, String body) throws Exception {
		return api(operation, body, null);
	}

	private static void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = read(ex.getRequestBody());
			if (path.startsWith("/Services/Mobile.asmx/")) {
				if ("unreachable".equals(fault)) {
					ex.close();
					return;
				}
				if ("stall".equals(fault)) {
					ex.sendResponseHeaders(200, 0);
					ex.getResponseBody().write("{\"d\":{".getBytes("UTF-8"));
					ex.getResponseBody().flush();
					Thread.sleep(20000);
					ex.close();
					return;
				}
				String session = session(ex);
				String answer = "error".equals(fault) ? "{\"d\":{\"Status\":\"ERROR\",\"reason\":\"Service unavailable\"}}"
						: api(path.substring("/Services/Mobile.asmx/".length()), new String(body, "UTF-8"), session);
				send(ex, 200, "application/json; charset=utf-8", answer.getBytes("UTF-8"));
			} else if (path.startsWith("/Images/PriceChart/") && path.endsWith(".col")) {
				Map<String, String> q = query(ex.getRequestURI().getRawQuery());
				int id = Integer.parseInt(path.substring("/Images/PriceChart/".length(), path.length() - 4));
				byte[] png;
				synchronized (operations) {
					png = operations.chart(id, number(q.get("w"), 300), number(q.get("h"), 150), number(q.get("d"), 30));
				}
				send(ex, png == null ? 404 : 200, "image/png", png == null ? new byte[0] : png);
			} else if (path.startsWith("/img/")) {
				send(ex, 200, "image/png", Pictures.image(path.substring("/img/".length())));
			} else if (path.startsWith("/news/") && path.endsWith(".html")) {
				String html;
				synchronized (operations) {
					html = operations.newsPage(Integer.parseInt(path.substring(6, path.length() - 5)));
				}
				send(ex, html == null ? 404 : 200, "text/html; charset=utf-8", html == null ? new byte[0] : html.getBytes("UTF-8"));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
			} catch (Exception ignored) {
			}
		}
	}

	/** One operation: the body's JSON in, the answer's JSON out. */
	private static String api(String operation, String body, String session) throws Exception {
		if (body.startsWith("POST="))
			body = URLDecoder.decode(body.substring(5), "UTF-8");
		synchronized (operations) {
			try {
				JSONObject in = body.trim().equals("") ? new JSONObject() : new JSONObject(body);
				Operations.Call call = new Operations.Call(in, sessions.get(session));
				JSONObject d = operations.call(operation, call);
				if (call.user != call.loggedIn)
					sessions.put(session, call.user);
				return new JSONObject().put("d", d).toString();
			} catch (Exception e) {
				return new JSONObject().put("d", Operations.error(String.valueOf(e.getMessage()))).toString();
			}
		}
	}

	/** The session id of the cookie QVSESSION; a new one is set when the client has none. */
	private static String session(HttpExchange ex) {
		String cookies = ex.getRequestHeaders().getFirst("Cookie");
		if (cookies != null)
			for (String c : cookies.split(";")) {
				c = c.trim();
				if (c.startsWith("QVSESSION="))
					return c.substring(10);
			}
		String id = UUID.randomUUID().toString();
		ex.getResponseHeaders().add("Set-Cookie", "QVSESSION=" + id + "; Path=/");
		return id;
	}

	private static Map<String, String> query(String raw) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				if (i > 0)
					q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
			}
		return q;
	}

	private static int number(String s, int fallback) {
		try {
			int n = Integer.parseInt(s);
			return n > 0 ? Math.min(n, 4096) : fallback;
		} catch (Exception e) {
			return fallback;
		}
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		in.close();
		return buf.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
