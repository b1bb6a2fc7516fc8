package calrinor.event;

/**
 * Marker for the argument object that an {@link EventHandler} receives.
 */
public interface EventArgs {
}
