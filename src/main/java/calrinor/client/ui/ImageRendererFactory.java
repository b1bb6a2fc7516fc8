package calrinor.client.ui;

/**
 * A factory for creating {@link ImageRenderer} objects.
 *
 */
public class ImageRendererFactory implements ViewRendererFactory {

	/**
	 * Creates a new {@link ImageRenderer} instance.
	 *
	 * @return {@link ImageRenderer} instance.
	 */
	@Override
	public ViewRenderer createViewRenderer() {
		// Each call returns a new renderer with its own decoder and state.
		return new ImageRenderer();
	}
}
