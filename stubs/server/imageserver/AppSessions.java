/*
 * Stand-in for the image server: the application session protocol the client SDK speaks
 * (calrinor.client.WebClient). POST /calrinor/app?name=... (a logged-in user) starts a session and
 * answers its URL /calrinor/app/<name>/<session>/<connection>/<n>; the client then streams its
 * commands up the in-channel (/app/in/..., chunked "length CRLF xml" messages) and reads the
 * out-channel (/app/out/..., a multipart stream: state, diff scripts, command responses,
 * sequence ids, session storage, view frames, cine frames, and a heartbeat every 2 s; nothing while a
 * test has paused the out-channels, ServerState.pauseOutChannels). DELETE on
 * the session URL ends the connection. /calrinor/share makes share URLs (Collaboration licensed); POST
 * /calrinor/share/resolveUrl/<id> with the password (base64) lets another client join the session;
 * the e-mailed invitation, GET /launch?action=joincollaboration&CollaborationToken=<id>, redirects to
 * the app's own link to that share.
 * GET /calrinor/test/bandwidth/<n> answers n bytes (the diagnostics panel's bandwidth test).
 * What the session does with commands is ViewerApp's.
 */
package imageserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Element;

import imageserver.ImageServer.Access;
import imageserver.ImageServer.Request;

public final class AppSessions {
	static final String BOUNDARY = "--calrinor-part";

	private final Map<String, Connection> connections = new ConcurrentHashMap<>();
	private final Map<String, Session> shares = new ConcurrentHashMap<>();
	private final AtomicLong numbers = new AtomicLong();
	private final SecureRandom random = new SecureRandom();
	final ServerState serverState;

	private AppSessions(ServerState serverState) {
		this.serverState = serverState;
	}

	static void register(ImageServer s) {
		AppSessions a = new AppSessions(s.state);
		s.route("/calrinor/app", Access.USER, a::start);
		s.route("/calrinor/app/join/([^/]+)", Access.PUBLIC, a::join);
		s.route("/calrinor/app/in/[^/]+/[^/]+/([^/]+)/\\d+", Access.PUBLIC, a::in);
		s.route("/calrinor/app/out/[^/]+/[^/]+/([^/]+)/\\d+", Access.PUBLIC, a::out);
		s.route("/calrinor/app/[^/]+/[^/]+/([^/]+)/\\d+", Access.PUBLIC, a::end);
		s.route("/calrinor/share", Access.USER, a::share);
		s.route("/calrinor/share/resolveUrl/([0-9a-f-]{36})", Access.PUBLIC, a::resolveShare);
		s.route("/calrinor/share/([0-9a-f-]{36})", Access.USER, a::deleteShare);
		s.route("/launch", Access.PUBLIC, a::launch);
		s.route("/calrinor/test/bandwidth/(\\d+)", Access.PUBLIC,
				r -> r.send(200, "application/octet-stream", new byte[Integer.parseInt(r.match.group(1))]));
	}

	/** One application session: its state, its application and the clients connected to it. */
	final class Session {
		final String name;
		final String key = newKey();
		final ServerState.Session owner;
		final AppState state = new AppState();
		final List<Connection> connections = new CopyOnWriteArrayList<>();
		final Map<String, String> storage = new LinkedHashMap<>();
		final Map<String, String> sharePasswords = new ConcurrentHashMap<>();
		final ViewerApp app;
		private long messages;

		Session(String name, ServerState.Session owner) {
			this.name = name;
			this.owner = owner;
			this.app = new ViewerApp(this);
		}

		synchronized Connection connect() {
			Connection c = new Connection(this);
			connections.add(c);
			AppSessions.this.connections.put(c.key, c);
			app.joined(c);
			flush();
			return c;
		}

		ServerState serverState() {
			return serverState;
		}

		synchronized void leave(Connection c) {
			c.closed = true;
			AppSessions.this.connections.remove(c.key);
			if (connections.remove(c)) {
				app.left(c);
				flush();
			}
			if (connections.isEmpty()) {
				shares.values().removeIf(s -> s == this);
			}
		}

		/** A new share URL id for this session. */
		String share(String password) {
			String id = UUID.randomUUID().toString();
			sharePasswords.put(id, password == null ? "" : password);
			shares.put(id, this);
			return id;
		}

		void unshare(String id) {
			sharePasswords.remove(id);
			shares.remove(id);
		}

		synchronized void handle(Connection from, Element commands) {
			for (Element command : AppState.children(commands, "command")) {
				String type = AppState.text(command, "__Type");
				String responseId = AppState.text(command, "response-id");
				Map<String, String> p = new LinkedHashMap<>();
				for (Element e : AppState.children(command, null)) {
					p.put(e.getNodeName(), e.getTextContent().trim());
				}
				Xml response = new Xml("Response").el("response-id", responseId);
				try {
					command(from, type, p, command);
				} catch (RuntimeException e) {
					response.open("response-exception").el("Message", e.getMessage())
							.el("RuntimeType", e.getClass().getName()).el("StackTrace", "").close();
				}
				if (responseId != null) {
					from.send("CommandResponses", "text/xml", response.toString());
				}
			}
			flush();
		}

		private void command(Connection from, String type, Map<String, String> p, Element command) {
			switch (type) {
			case "ConnectSession", "RefreshState" -> {
				flush();
				from.send("ApplicationState", "text/xml", state.document());
				from.initialized = true;
				Xml values = new Xml("SessionStorage");
				storage.forEach((key, value) -> values.open("SessionStorageParams").el("key", key).el("value", value)
						.el("action", "set").el("suppressId", "").close());
				from.send("SessionStorage", "text/xml", values.toString());
			}
			case "ChangeState" -> {
				Element script = AppState.first(command, "DiffScript");
				List<String> paths = new ArrayList<>();
				for (Element diff : AppState.children(script, "Diff")) {
					state.apply(diff);
					paths.add(AppState.text(diff, "Path"));
				}
				String forward = "<State>" + AppState.toXml(script) + "</State>";
				for (Connection c : connections) {
					if (c != from && c.initialized) {
						c.send("DiffScript", "text/xml", forward);
					}
				}
				app.stateChanged(paths);
			}
			case "SessionStorage" -> {
				if ("delete".equals(p.get("action"))) {
					storage.remove(p.get("key"));
				} else {
					storage.put(p.get("key"), p.get("value"));
				}
				String echo = new Xml("SessionStorage").open("SessionStorageParams").el("key", p.get("key"))
						.el("value", p.get("value")).el("action", p.get("action")).el("suppressId", p.get("suppressId"))
						.toString();
				for (Connection c : connections) {
					c.send("SessionStorage", "text/xml", echo);
				}
			}
			case "ConnectView", "UpdateEncoderConfiguration" -> {
				from.views.putIfAbsent(p.get("Path"), new int[2]);
				Element encoder = AppState.first(command, "EncoderConfiguration");
				if (encoder != null) {
					from.encoders.put(p.get("Path"), encoder);
				}
				app.dirty.add(p.get("Path"));
			}
			case "DisconnectView" -> from.views.remove(p.get("Path"));
			case "ResizeView", "RefreshView" -> {
				from.views.put(p.get("Path"), new int[] { Integer.parseInt(p.get("Width")), Integer.parseInt(p.get("Height")) });
				app.dirty.add(p.get("Path"));
			}
			case "KeepActive" -> serverState.session(owner == null ? null : owner.id);
			case "Ping", "UpdateSequenceId", "Log" -> {
			}
			default -> app.command(from, type, p, command);
			}
		}

		/** Sends the server's state changes and the frames of changed views. */
		void flush() {
			String diffs = state.takeDiffs();
			for (Connection c : connections) {
				if (diffs != null && c.initialized) {
					c.send("DiffScript", "text/xml", "<State>" + diffs + "</State>");
				}
				boolean sent = false;
				for (Map.Entry<String, int[]> view : c.views.entrySet()) {
					int[] size = view.getValue();
					if (app.dirty.contains(view.getKey()) && size[0] > 0 && size[1] > 0) {
						ViewerApp.Frame frame = app.frame(view.getKey(), size[0], size[1], c.encoders.get(view.getKey()));
						if (frame != null) {
							c.send(view.getKey(), frame.type(), frame.data());
							sent = true;
						}
					}
				}
				if (sent) {
					c.send("SequenceId", "text/plain", String.valueOf(++messages).getBytes(StandardCharsets.UTF_8));
				}
			}
			app.dirty.clear();
		}
	}

	/** One client's connection to a session: its out-channel queue and the views it shows. */
	final class Connection {
		final Session session;
		final String key = newKey();
		final long number = numbers.incrementAndGet();
		final Map<String, int[]> views = new ConcurrentHashMap<>();
		final Map<String, Element> encoders = new ConcurrentHashMap<>();
		final BlockingQueue<byte[]> parts = new LinkedBlockingQueue<>();
		volatile boolean initialized;
		volatile boolean closed;

		Connection(Session session) {
			this.session = session;
		}

		/** The client's session id, as it makes it from the URL's last segment. */
		UUID sessionId() {
			return new UUID(0, number);
		}

		String url(String base) {
			return base + "/calrinor/app/" + session.name + "/" + session.key + "/" + key + "/" + number;
		}

		void send(String description, String type, String body) {
			send(description, type, body.getBytes(StandardCharsets.UTF_8));
		}

		void send(String description, String type, byte[] body) {
			parts.add(part(description, type, body));
		}
	}

	static byte[] part(String description, String type, byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String headers = "Content-Type: " + type + "\r\n" + (description == null ? "" : "Content-Description: "
				+ description + "\r\n") + "Content-Length: " + body.length + "\r\n\r\n";
		out.writeBytes(headers.getBytes(StandardCharsets.UTF_8));
		out.writeBytes(body);
		out.writeBytes(("\r\n" + BOUNDARY + "\r\n").getBytes(StandardCharsets.US_ASCII));
		return out.toByteArray();
	}

	private void start(Request r) throws IOException {
		String name = r.param("name") == null ? "app" : r.param("name").replaceAll("[^A-Za-z0-9_.-]", "_");
		Connection c = new Session(name, r.session).connect();
		r.xml(new Xml("Response").el("location", c.url(r.base())));
	}

	private void join(Request r) throws IOException {
		Connection c = connections.get(r.match.group(1));
		if (c == null) {
			r.notFound();
		} else {
			r.xml(new Xml("Response").el("location", c.url(r.base())));
		}
	}

	/** The in-channel: "length CRLF message" after "length CRLF message", until the client ends it. */
	private void in(Request r) throws IOException {
		Connection c = connections.get(r.match.group(1));
		if (c == null) {
			r.notFound();
			return;
		}
		InputStream in = r.exchange.getRequestBody();
		try {
			StringBuilder length = new StringBuilder();
			for (int b = in.read(); b >= 0 && !c.closed; b = in.read()) {
				if (b == '\n') {
					if (!length.toString().isBlank()) {
						// (readNBytes(byte[], ...) never asks for 0 bytes, which would wait for the next chunk)
						byte[] message = new byte[Integer.parseInt(length.toString().trim())];
						in.readNBytes(message, 0, message.length);
						c.session.handle(c, AppState.parse(message));
					}
					length.setLength(0);
				} else {
					length.append((char) b);
				}
			}
			r.xml(new Xml("Response"));
		} catch (IOException e) {
			// the client aborted the channel
		}
	}

	/** The out-channel: the connection's parts as they come, a heartbeat when there are none. */
	private void out(Request r) throws IOException {
		Connection c = connections.get(r.match.group(1));
		if (c == null) {
			r.notFound();
			return;
		}
		r.exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY.substring(2));
		r.exchange.sendResponseHeaders(200, 0);
		OutputStream out = r.exchange.getResponseBody();
		int beats = 0;
		try {
			out.write(("\r\n" + BOUNDARY + "\r\n").getBytes(StandardCharsets.US_ASCII));
			byte[] part = null;
			while (!c.closed) {
				while (serverState.outChannelsPaused() && !c.closed) {
					Thread.sleep(100);
				}
				if (part == null) {
					part = part(null, "text/x-calrinor-message-sequence-id", String.valueOf(++beats).getBytes(StandardCharsets.US_ASCII));
				}
				out.write(part);
				out.flush();
				part = c.parts.poll(2, TimeUnit.SECONDS);
			}
		} catch (IOException | InterruptedException e) {
			c.session.leave(c);
		}
	}

	/** DELETE on the session URL: the client disconnects. */
	private void end(Request r) throws IOException {
		Connection c = connections.get(r.match.group(1));
		if (c != null) {
			c.session.leave(c);
		}
		r.xml(new Xml("Response"));
	}

	/**
	 * POST: a share URL for the session named in connectionUrl, while Collaboration is licensed (else
	 * 403); DELETE (on /share/id): see deleteShare.
	 */
	private void share(Request r) throws IOException {
		if (!serverState.isLicensed("Collaboration")) {
			r.send(403, "text/plain", "Collaboration is not licensed");
			return;
		}
		Element share = AppState.parse(r.exchange.getRequestBody().readAllBytes());
		Connection c = byUrl(AppState.text(share, "connectionUrl"));
		if (c == null) {
			r.notFound();
			return;
		}
		r.xml(new Xml("Share").el("shareUrl", shareUrl(r.base(), c.session.share(AppState.text(share, "password")))));
	}

	static String shareUrl(String base, String id) {
		return base + "/calrinor/share/" + id;
	}

	/** The invitation's page: a redirect to LAUNCH_SCHEME://host/calrinor/share/<id>?share_password=... */
	private void launch(Request r) throws IOException {
		String id = r.params.get("CollaborationToken");
		if (!"joincollaboration".equals(r.params.get("action")) || id == null || !shares.containsKey(id)) {
			r.notFound();
			return;
		}
		r.exchange.getResponseHeaders().set("Location", shareUrl(r.base(), id).replaceFirst("^http", ImageServer.LAUNCH_SCHEME)
				+ "?share_password=" + URLEncoder.encode(r.params.getOrDefault("share_password", ""), StandardCharsets.UTF_8));
		r.send(302, "text/plain", "");
	}

	private void deleteShare(Request r) throws IOException {
		Session s = shares.get(r.match.group(1));
		if (s != null && "DELETE".equals(r.exchange.getRequestMethod())) {
			s.unshare(r.match.group(1));
		}
		r.xml(new Xml("Response"));
	}

	/** The joiner's password (base64) for the share: a new connection to the shared session. */
	private void resolveShare(Request r) throws IOException {
		Session s = shares.get(r.match.group(1));
		String password = new String(Base64.getMimeDecoder().decode(r.exchange.getRequestBody().readAllBytes()),
				StandardCharsets.UTF_8);
		if (s == null) {
			r.notFound();
		} else if (!password.equals(s.sharePasswords.get(r.match.group(1)))) {
			r.send(401, "text/plain", "Wrong share password");
		} else {
			r.xml(new Xml("Response").el("location", r.base() + "/calrinor/app/join/" + s.connect().key));
		}
	}

	/** The connection a session URL names (its query, if any, aside). */
	Connection byUrl(String url) {
		String[] segments = URI.create(url).getPath().split("/");
		return segments.length < 2 ? null : connections.get(segments[segments.length - 2]);
	}

	private String newKey() {
		byte[] b = new byte[8];
		random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}
}
