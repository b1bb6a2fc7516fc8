/*
 * Decodes one JPEG or PNG payload into a single image through TileDecoder and keeps it, with its
 * parameters, in a RenderResult. loadBytes fits the image to the view through the inherited
 * updateTransform. renderView then draws the held image under that transform and returns the
 * parameters. clear empties both fields, so renderView returns null until the next successful
 * load.
 */
package calrinor.client.ui;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * A view renderer that renders bytes received from the server as a single image.
 *
 */
public class ImageRenderer extends ViewRendererBase {

	private final TileDecoder decoder;

	private final RenderResult renderResult;

	/**
	 * The constructor for this class.
	 */
	public ImageRenderer() {
		decoder = new TileDecoder();
		renderResult = new RenderResult();
	}

	/** {@inheritDoc} */
	@Override
	public void loadBytes(final String mimeType, final byte[] bytes, final Map<String, String> parameters) throws Exception {
		final BufferedImage image;
		// Any other mime type throws here, before the view size is read or any held state changes.
		if ("image/jpeg".equals(mimeType))
			image = decoder.decodeJpeg(bytes);
		else if ("image/png".equals(mimeType))
			image = decoder.decodePng(bytes);
		else
			throw new IllegalStateException("mimeType must either be image/jpeg or image/png");

		final int sourceWidth = image.getWidth();
		final int sourceHeight = image.getHeight();

		// A view must already be set, since getView returns the raw field and this call
		// dereferences it.
		final Dimension size = getView().getSizeMinusInsets();
		if ((size.width == 0) || (size.height == 0))
			clear();
		else {
			// With an 800x600 source in a 400x400 view, the scale is min(0.5, 0.667) = 0.5. The
			// image then spans 400x300 and is shifted down by (400-300)/2 = 50 plus the top inset.
			updateTransform(sourceWidth, sourceHeight, size.width, size.height);
			renderResult.image = image;
			renderResult.parameters = parameters;
		}
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, String> renderView(final Graphics2D graphics) {
		final Map<String, String> parameters;
		if (renderResult.image != null) {
			// Saving and restoring the transform keeps the scale from leaking into later drawing
			// on the same graphics.
			final AffineTransform oldTransform = graphics.getTransform();
			graphics.transform(transformRef.get());
			// The image is drawn at the source origin, and the transform alone places and scales
			// it.
			graphics.drawImage(renderResult.image, 0, 0, null);
			graphics.setTransform(oldTransform);
			parameters = renderResult.parameters;
		} else
			parameters = renderResult.parameters;
		return parameters;
	}

	/** {@inheritDoc} */
	@Override
	public void clear() {
		renderResult.image = null;
		renderResult.parameters = null;
	}

	private class RenderResult {

		BufferedImage image;

		Map<String, String> parameters;

	}

}
