package calrinor.client.ui;

/**
 * A factory for creating {@link TileRenderer} objects.
 *
 */
public class TileRendererFactory implements ViewRendererFactory {

	/**
	 * Creates a new {@link TileRenderer} instance.
	 *
	 * @return {@link TileRenderer} instance.
	 */
	@Override
	public ViewRenderer createViewRenderer() {
		// Each call returns a new renderer with an empty tile map.
		return new TileRenderer();
	}
}
