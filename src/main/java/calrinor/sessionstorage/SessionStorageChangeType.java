package calrinor.sessionstorage;

/**
 * The int passed to each constant is not stored, and no getter returns it.
 */
public enum SessionStorageChangeType {

	/** Added - A new serialized key-value pair has been added to the session storage.
	 *
	 */
	Added(0),

	/**Set - A new serialized key-value pair has been set within the session storage.
	 *
	 */
	Set(1),

	/**Removed - A key has been removed from the session storage.
	 *
	 */
	Removed(2);

	SessionStorageChangeType(int value) {}
}
