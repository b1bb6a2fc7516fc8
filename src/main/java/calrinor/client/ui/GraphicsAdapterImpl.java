package calrinor.client.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

import calrinor.CalriNorColor;
import calrinor.client.collaboration.GraphicsAdapter;
import calrinor.client.collaboration.PathAdapter;

/**
 * A {@link GraphicsAdapter} that wraps a {@link Graphics2D} instance.
 *
 */
class GraphicsAdapterImpl extends GraphicsAdapter {

	/**
	 * Wraps an AWT graphics context for collaboration drawing, converting CalriNor colors and
	 * coordinates to AWT calls.
	 */
	private final Graphics2D graphics;

	/**
	 * Constructs a new instance of the {@link GraphicsAdapterImpl} class from the provided objects.
	 *
	 * @param view
	 *            A {@link View} instance that provides some additional context to the adapter.
	 * @param graphics
	 *            A {@link Graphics2D} instance that backs this adapter.
	 */
	GraphicsAdapterImpl(final View view, final Graphics2D graphics) {
		super(new ViewProxyImpl(view));
		this.graphics = graphics;
	}

	/** {@inheritDoc} */
	@Override
	public double getDPI() {
		// A fixed value; it does not query the actual screen.
		return 96.0d;
	}

	/** {@inheritDoc} */
	@Override
	public void setColor(final CalriNorColor color) {
		graphics.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha()));
	}

	/** {@inheritDoc} */
	@Override
	public void setStrokeThickness(final int thickness) {
		// The thickness is used as the stroke width in user-space units, with default caps and
		// joins.
		graphics.setStroke(new BasicStroke(thickness));
	}

	/** {@inheritDoc} */
	@Override
	public void fillOval(final double x, final double y, final double width, final double height) {
		// Coordinates are truncated toward zero, so fractional positions and sizes are lost.
		graphics.fillOval((int) x, (int) y, (int) width, (int) height);
	}

	/** {@inheritDoc} */
	@Override
	public PathAdapter createPath() {
		return new PathAdapterImpl();
	}

	/** {@inheritDoc} */
	@Override
	public void drawPath(final PathAdapter adapter) {
		// Only paths made by createPath are accepted; any other PathAdapter fails with a
		// ClassCastException.
		final PathAdapterImpl impl = (PathAdapterImpl) adapter;
		final GeneralPath path = impl.getPath();
		graphics.draw(path);
	}

	/**
	 * Gets the adapter's backing store object, here the wrapped {@link java.awt.Graphics2D}.
	 *
	 * @return graphics An object that backs this adapter.
	 */
	@Override
	public Object getGraphics() {
		return graphics;
	}

}
