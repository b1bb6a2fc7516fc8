package calrinor.sessionstorage;

import java.util.UUID;

import calrinor.event.EventArgs;

/**
 * Class holds the arguments for a SessionStorage EventHandler.
 *
 */
public class SessionStorageChangedEventArgs implements EventArgs {
	/**
	 * Fields hold exactly the constructor arguments. Null values are not checked.
	 */
	private UUID sessionId;
	private String key;
	private String newValue;
	/**
	 * This field has package-private access, unlike the other fields, so it is visible within the
	 * sessionstorage package.
	 */
	SessionStorageChangeType changeType;

	/**
	 * Constructor for SessionStorageChangedEventArgs
	 * @param sessionId - The unique id of the session that generated the event
	 * @param key - The key of the serialized object
	 * @param newValue - The new value of the serialized object
	 * @param changeType - The type of change
	 */
	public SessionStorageChangedEventArgs(UUID sessionId, String key, String newValue, SessionStorageChangeType changeType) {
		this.sessionId = sessionId;
		this.key = key;
		this.newValue = newValue;
		this.changeType = changeType;
	}

	/**
	 * @return The key of the storage name-value pair
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @return The unique id of the session that generated the event
	 */
	public UUID getSessionId() {
		return sessionId;
	}

	/**
	 * @return The value of the storage name-value pair
	 */
	public String getNewValue() {
		return newValue;
	}

	/**
	 * @return The change type of the event
	 */
	public SessionStorageChangeType getChangeType() {
		return changeType;
	}
}
