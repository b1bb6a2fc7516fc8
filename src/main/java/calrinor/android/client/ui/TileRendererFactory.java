/*
 * Supplies a new TileRenderer, with its own tile cache, for each call to createViewRenderer.
 */
package calrinor.android.client.ui;

import calrinor.client.ui.ViewRenderer;
import calrinor.client.ui.ViewRendererFactory;

public class TileRendererFactory implements ViewRendererFactory {

  @Override
  public ViewRenderer createViewRenderer() {
    return new TileRenderer();
  }
}
