/*
 * Singleton args for events that carry no data.
 */
package calrinor.event;

/**
 * Arguments of an event that carries no data; one shared instance.
 */
public final class EmptyArgs implements EventArgs {
	private static final EmptyArgs instance = new EmptyArgs();

	/**
	 * Private, so getInstance is the only way to get an instance.
	 */
	private EmptyArgs() {
	}

	public static EmptyArgs getInstance() {
		return instance;
	}
}
