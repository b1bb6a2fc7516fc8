/*
 * Stand-in for the image server the app talks to (the real one is another product that can't be
 * had here). One process on loopback: HTTP Basic logins against the data set's users, JSESSIONID
 * cookie sessions, and the HTTP API the app uses outside the session protocol (ServerApi,
 * DicomApi), every answer computed from the data set (DataSet) and the request.
 *
 * Start: java -cp target/test-classes imageserver.ImageServer [port]   (0 or none: a free port)
 *
 * More handlers join with route(pattern, access, handler); routes are tried in the order added.
 */
package imageserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ImageServer {

	/**
	 * Scheme of the launch links the server writes; the secure form adds "s" (http/https), which
	 * is how the app tells them apart. The app's manifest must accept the same pair.
	 */
	public static final String LAUNCH_SCHEME = "resmd";

	public static final String REALM = "Image server stand-in";

	/** PUBLIC: anyone. USER: a live session cookie or valid Basic credentials. */
	public enum Access { PUBLIC, USER }

	public interface Handler {
		void handle(Request request) throws IOException;
	}

	private record Route(Pattern pattern, Access access, Handler handler) {}

	public final ServerState state;
	private final HttpServer http;
	private final ExecutorService threads = Executors.newCachedThreadPool();
	private final List<Route> routes = new ArrayList<>();

	public ImageServer(int port) throws IOException {
		this(port, new ServerState(new DataSet()));
	}

	public ImageServer(int port, ServerState state) throws IOException {
		this.state = state;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.setExecutor(threads);
		http.createContext("/", this::dispatch);
		ServerApi.register(this);
		DicomApi.register(this);
		AppSessions.register(this);
	}

	public void route(String pattern, Access access, Handler handler) {
		routes.add(new Route(Pattern.compile(pattern), access, handler));
	}

	public ImageServer start() {
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
		threads.shutdown();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** http://127.0.0.1:port */
	public String baseUri() {
		return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + port();
	}

	public static void main(String[] args) throws IOException {
		ImageServer server = new ImageServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
		System.out.println("Image server stand-in listening on " + server.baseUri());
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		try (exchange) {
			Request request = new Request(this, exchange);
			for (Route route : routes) {
				Matcher m = route.pattern.matcher(request.path);
				if (m.matches()) {
					request.match = m;
					if (route.access == Access.PUBLIC || request.authenticate()) {
						route.handler.handle(request);
					}
					return;
				}
			}
			request.notFound();
		} catch (RuntimeException e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		}
	}

	/** One request: its path, decoded query, session and the ways to answer it. */
	public static final class Request {
		public final ImageServer server;
		public final HttpExchange exchange;
		public final String path;
		public final Map<String, String> params = new HashMap<>();
		public Matcher match;
		public ServerState.Session session;

		Request(ImageServer server, HttpExchange exchange) {
			this.server = server;
			this.exchange = exchange;
			this.path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					int eq = pair.indexOf('=');
					String key = eq < 0 ? pair : pair.substring(0, eq);
					params.put(decode(key), eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
			}
		}

		private static String decode(String s) {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		}

		/** The query value, or null when absent or empty. */
		public String param(String name) {
			String v = params.get(name);
			return (v == null || v.isEmpty()) ? null : v;
		}

		/** How the client addressed this server, e.g. http://127.0.0.1:8080 */
		/** host:port as the client addressed this server. */
		public String host() {
			String host = exchange.getRequestHeaders().getFirst("Host");
			return host != null ? host : server.baseUri().substring("http://".length());
		}

		public String base() {
			return "http://" + host();
		}

		public String cookie(String name) {
			List<String> headers = exchange.getRequestHeaders().get("Cookie");
			String value = null;
			if (headers != null) {
				for (String header : headers) {
					for (String c : header.split(";")) {
						String[] kv = c.trim().split("=", 2);
						if (kv[0].equals(name)) {
							value = kv.length > 1 ? kv[1].replace("\"", "") : "";
						}
					}
				}
			}
			return value;
		}

		/**
		 * Finds the caller's session without challenging: valid Basic credentials start one (and
		 * set its cookie), else the JSESSIONID cookie names a live one. Sets session.
		 */
		public ServerState.Session findSession() {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (auth != null && auth.startsWith("Basic ")) {
				String[] up = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()),
						StandardCharsets.UTF_8).split(":", 2);
				ServerState.Session current = server.state.session(cookie("JSESSIONID"));
				if (current != null && current.user.name.equals(up[0]) && up.length > 1
						&& current.user.password.equals(up[1])) {
					session = current;
				} else {
					session = server.state.login(up[0], up.length > 1 ? up[1] : "");
					if (session != null) {
						exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session.id + "; Path=/; HttpOnly");
					}
				}
				return session;
			}
			session = server.state.session(cookie("JSESSIONID"));
			return session;
		}

		/**
		 * True with a session. Else answers: a 302 to the login page when the cookie names a
		 * session that is gone (logged out, timed out), a Basic challenge when there is no
		 * cookie, an empty one, or wrong credentials.
		 */
		boolean authenticate() throws IOException {
			if (findSession() != null) {
				return true;
			}
			String id = cookie("JSESSIONID");
			boolean basic = exchange.getRequestHeaders().containsKey("Authorization");
			if (!basic && id != null && !id.isEmpty()) {
				exchange.getResponseHeaders().set("Location", base() + "/login?expired=true");
				send(302, "text/plain", "Session expired");
			} else {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
				send(401, "text/plain", "Authentication required");
			}
			return false;
		}

		public void send(int status, String contentType, byte[] body) throws IOException {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}

		/** Text as UTF-8, which the content type says (the client reads ISO-8859-1 otherwise). */
		public void send(int status, String contentType, String body) throws IOException {
			send(status, contentType + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
		}

		public void text(String body) throws IOException {
			send(200, "text/plain", body);
		}

		public void xml(Xml body) throws IOException {
			send(200, "text/xml", body.toString());
		}

		public void html(String title, String body) throws IOException {
			send(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + Xml.escape(title)
					+ "</title></head><body><h1>" + Xml.escape(title) + "</h1>" + body + "</body></html>");
		}

		public void notFound() throws IOException {
			send(404, "text/plain", "Not found: " + path);
		}
	}
}
