/*
 * Base of the drawing surface that acetate tools draw on; each view layer supplies a subclass.
 */
package calrinor.client.collaboration;

import calrinor.CalriNorColor;
import calrinor.client.ViewProxy;

/**
 * The drawing surface of a view's markup layer, as acetate tools see it; each view layer supplies
 * its own.
 */
public abstract class GraphicsAdapter {
	/**
	 * Fixed at construction, so one adapter draws on one view.
	 */
	private final ViewProxy view;

	protected GraphicsAdapter(ViewProxy view) {
		this.view = view;
	}

	/**
	 * Gets the view drawn on.
	 */
	public ViewProxy getView() {
		return view;
	}

	/**
	 * Lets tools scale sizes to the display.
	 */
	public abstract double getDPI();

	public abstract void setColor(CalriNorColor color);

	/**
	 * Thickness applies to paths drawn afterwards.
	 */
	public abstract void setStrokeThickness(int thickness);

	public abstract void fillOval(double x, double y, double width, double height);

	/**
	 * Creates a path that drawPath on this adapter can draw.
	 */
	public abstract PathAdapter createPath();

	public abstract void drawPath(PathAdapter path);

	/**
	 * Gets the adapter's backing store object.
	 */
	public abstract Object getGraphics();
}
