/*
 * Stand-in for the image server: what one server process holds beside its handlers. The data
 * set, the users' cookie sessions, the data access tokens handed to sessions, the licensed
 * features and whether a test has paused the sessions' out-channels. Application sessions
 * (AppSessions) keep their own state and name their owner's Session.
 */
package imageserver;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ServerState {

	public static final class Session {
		public final String id;
		public final DataSet.User user;
		volatile long lastUse = System.currentTimeMillis();

		Session(String id, DataSet.User user) {
			this.id = id;
			this.user = user;
		}
	}

	public final DataSet data;
	private final long sessionTimeoutMillis;
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, Session> dataAccessTokens = new ConcurrentHashMap<>();
	private final Set<String> licensedFeatures = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();
	private volatile boolean outChannelsPaused;

	public ServerState(DataSet data) {
		this.data = data;
		this.sessionTimeoutMillis = Long.parseLong(data.studyBrowser.getAttribute("logoutMinutes")) * 60000L;
	}

	/** A new session for the user with this password, or null. */
	public Session login(String user, String password) {
		DataSet.User u = data.user(user);
		if (u == null || !u.password.equals(password)) {
			return null;
		}
		Session s = new Session(newId(), u);
		sessions.put(s.id, s);
		return s;
	}

	/** The live session with this id, kept alive by the call; null when unknown or timed out. */
	public Session session(String id) {
		Session s = (id == null) ? null : sessions.get(id);
		if (s == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		if (now - s.lastUse > sessionTimeoutMillis) {
			logout(id);
			return null;
		}
		s.lastUse = now;
		return s;
	}

	public void logout(String id) {
		Session s = sessions.remove(id);
		if (s != null) {
			dataAccessTokens.values().removeIf(t -> t == s);
		}
	}

	/** A token that opens the non-DICOM documents to whoever holds it, while the session lives. */
	public String newDataAccessToken(Session s) {
		String token = newId();
		dataAccessTokens.put(token, s);
		return token;
	}

	public Session sessionForDataAccessToken(String token) {
		Session s = (token == null) ? null : dataAccessTokens.get(token);
		return (s == null) ? null : session(s.id);
	}

	/** No feature is licensed unless a test licenses one here. */
	public boolean isLicensed(String feature) {
		return licensedFeatures.contains(feature);
	}

	public void license(String feature) {
		licensedFeatures.add(feature);
	}

	/** While paused, every session's out-channel sends nothing (no heartbeat either) and stays open. */
	public void pauseOutChannels(boolean paused) {
		outChannelsPaused = paused;
	}

	boolean outChannelsPaused() {
		return outChannelsPaused;
	}

	private String newId() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return HexFormat.of().withUpperCase().formatHex(b);
	}
}
