/*
 * Generic callback for an event and its argument type.
 */
package calrinor.event;

/**
 * Receives an event raised by {@code sender}.
 */
public interface EventHandler<T extends EventArgs> {
	void invoke(Object sender, T args);
}
