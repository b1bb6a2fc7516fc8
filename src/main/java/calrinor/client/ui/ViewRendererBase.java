package calrinor.client.ui;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.AffineTransform;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import calrinor.client.CalriNorPoint;

/**
 * The base class for a {@link ViewRenderer}.
 *
 */
public abstract class ViewRendererBase implements ViewRenderer {

	/**
	 * Volatile because the sizes are set while loading and read by the coordinate conversions.
	 */
	private volatile int sourceHeight;

	private volatile int sourceWidth;

	private View view;

	/**
	 * The atomic variable that holds a copy of the transform for the last provided image.
	 */
	protected final AtomicReference<AffineTransform> transformRef = new AtomicReference<>(AffineTransform.getScaleInstance(1.0, 1.0));

	/**
	 * Checks that a view has been assigned to this renderer.
	 */
	public void activate() {
		// Fails fast here, because updateTransform and the renderers' loadBytes use the view.
		if (view == null)
			throw new IllegalStateException("view has not been set by a prior call to setView");
	}

	/**
	 * Removes the currently rendered content.
	 */
	public void deactivate() {
		clear();
	}

	/**
	 * Assigns the view for which this renderer is being used.
	 *
	 * @param view
	 *            The view for which this renderer is being used.
	 */
	public void setView(final View view) {
		this.view = view;
	}

	/**
	 * Returns the view associated with this renderer.
	 *
	 * @return The view associated with this renderer.
	 */
	public View getView() {
		return view;
	}

	/**
	 * Removes the currently rendered content. Makes the renderer ready to accept new content from the server.
	 */
	public abstract void clear();

	/**
	 * Draws the contents of this renderer to the provided graphics object.
	 *
	 * @param graphics
	 *            The graphics object to to draw to.
	 * @return The metadata associated with the bytes provided to the renderer. If no bytes have been provided, this method returns null.
	 */
	public abstract Map<String, String> renderView(Graphics2D graphics);

	public int getSourceWidth() {
		return sourceWidth;
	}

	public int getSourceHeight() {
		return sourceHeight;
	}

	/**
	 * Converts a point in view coordinates to source image coordinates.
	 */
	public CalriNorPoint localToSource(final CalriNorPoint point) {
		final AffineTransform transform = transformRef.get();
		final double scaleX = transform.getScaleX();
		final double scaleY = transform.getScaleY();
		// The same clamp is used in sourceToLocal, so the two conversions stay inverse to each
		// other.
		final double modifiedScaleX = scaleX >= 1 ? scaleX : 1; // scale factors below 1 are treated as 1
		final double modifiedScaleY = scaleY >= 1 ? scaleY : 1; // scale factors below 1 are treated as 1
		final double offsetX = transform.getTranslateX();
		final double offsetY = transform.getTranslateY();
		final CalriNorPoint sourcePoint = new CalriNorPoint((point.getX() - offsetX) / modifiedScaleX, (point.getY() - offsetY) / modifiedScaleY);
		return sourcePoint;
	}

	/**
	 * Converts a point in source image coordinates to view coordinates.
	 */
	public CalriNorPoint sourceToLocal(final CalriNorPoint point) {
		final AffineTransform transform = transformRef.get();
		final double scaleX = transform.getScaleX();
		final double scaleY = transform.getScaleY();
		final double modifiedScaleX = scaleX >= 1 ? scaleX : 1; // scale factors below 1 are treated as 1
		final double modifiedScaleY = scaleY >= 1 ? scaleY : 1; // scale factors below 1 are treated as 1
		final double offsetX = transform.getTranslateX();
		final double offsetY = transform.getTranslateY();
		final CalriNorPoint destinationPoint = new CalriNorPoint(point.getX() * modifiedScaleX + offsetX, point.getY() * modifiedScaleY + offsetY);
		return destinationPoint;
	}

	/**
	 * Converts a point in view coordinates to coordinates normalized to the source size.
	 */
	public CalriNorPoint localToNormalized(final CalriNorPoint point) {
		// With no source loaded, every point maps to the origin instead of dividing by zero.
		if ((sourceWidth == 0) || (sourceHeight == 0))
			return new CalriNorPoint(0.0, 0.0);
		else {
			final CalriNorPoint sourcePoint = localToSource(point);
			sourcePoint.setX(sourcePoint.getX() / sourceWidth);
			sourcePoint.setY(sourcePoint.getY() / sourceHeight);
			return sourcePoint;
		}
	}

	/**
	 * Converts a point normalized to the source size back to view coordinates.
	 */
	public CalriNorPoint normalizedToLocal(final CalriNorPoint point) {
		if ((sourceWidth == 0) || (sourceHeight == 0))
			return new CalriNorPoint(0.0, 0.0);
		else
			return sourceToLocal(new CalriNorPoint(point.getX() * sourceWidth, point.getY() * sourceHeight));
	}

	protected int getInt32(final ByteBuffer buffer, final int position) {
		final int num = buffer.getInt(position);
		// Negative values are rejected, so later length and count checks never see negative sizes.
		if (num < 0)
			throw new RuntimeException("Integer overflow occurred decoding multipart data");
		return num;
	}

	protected void updateTransform(final int sourceWidth, final int sourceHeight, final int viewWidth, final int viewHeight) {
		// fit the source into the view, centred within the insets
		this.sourceWidth = sourceWidth;
		this.sourceHeight = sourceHeight;
		// Uniform scale fits the whole source: a 200x100 source in a 400x400 view gives min(2, 4)
		// = 2.
		final double scale = Math.min(viewWidth / (double) sourceWidth, viewHeight / (double) sourceHeight);

		final Dimension size = view.getSizeMinusInsets();
		final Insets insets = view.getInsets();
		// Centres the source: a 400-wide area with an 800-wide result would give an offset of -200
		// plus the left inset.
		final double offsetX = (size.width - sourceWidth * scale) / 2 + insets.left;
		final double offsetY = (size.height - sourceHeight * scale) / 2 + insets.top;

		final AffineTransform oldTransform = transformRef.get();
		if ((Double.compare(offsetX, oldTransform.getTranslateX()) != 0) || (Double.compare(offsetY, oldTransform.getTranslateY()) != 0) ||
				(Double.compare(scale, oldTransform.getScaleX()) != 0) || (Double.compare(scale, oldTransform.getScaleY()) != 0)) {
			final AffineTransform transform = AffineTransform.getTranslateInstance(offsetX, offsetY);
			transform.scale(scale, scale);
			transformRef.set(transform);
		}
	}

}
