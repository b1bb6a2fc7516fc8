package calrinor.client.ui;

/**
 * A factory interface for building {@link ViewRenderer} objects.
 *
 */
public interface ViewRendererFactory {

	/**
	 * Creates a new {@link ViewRenderer} instance.
	 *
	 * @return {@link ViewRenderer} instance.
	 */
    ViewRenderer createViewRenderer();
}
