/*
 * A growable polyline built point by point.
 */
package calrinor.client.collaboration;

/**
 * A path that an acetate tool builds and hands to its {@link GraphicsAdapter} to draw.
 */
public interface PathAdapter {
	/**
	 * Gets the number of points added to the path.
	 */
	int size();

	/**
	 * Starts a new sub-path at the point.
	 */
	void moveTo(double x, double y);

	void lineTo(double x, double y);
}
