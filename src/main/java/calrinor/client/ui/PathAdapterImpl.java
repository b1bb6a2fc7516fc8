/*
 * Builds an AWT GeneralPath from double coordinates narrowed to float. Each moveTo and lineTo adds
 * one to the count that size reports, and GraphicsAdapterImpl draws the path it gets from getPath.
 */
package calrinor.client.ui;

import java.awt.geom.GeneralPath;

import calrinor.client.collaboration.PathAdapter;

/**
 * A {@link PathAdapter} that wraps a {@link GeneralPath} instance.
 *
 */
class PathAdapterImpl implements PathAdapter {

	/**
	 * Counts calls, not distinct points, so repeating the same coordinates still raises it.
	 */
	private int numPoints;

	private final GeneralPath path = new GeneralPath();

	/** {@inheritDoc} */
	@Override
	public int size() {
		return numPoints;
	}

	/** {@inheritDoc} */
	@Override
	public void moveTo(final double x, final double y) {
		numPoints++;
		path.moveTo((float) x, (float) y);
	}

	/** {@inheritDoc} */
	@Override
	public void lineTo(final double x, final double y) {
		numPoints++;
		path.lineTo((float) x, (float) y);
	}

	GeneralPath getPath() {
		return path;
	}

}
