/*
 * A mutable pair of doubles; it does not record which coordinate space it belongs to.
 */
package calrinor.client;

/**
 * A point in view, source-image or normalized coordinates.
 */
public class CalriNorPoint {
	/**
	 * The caller must track which space x and y are in.
	 */
	private double x;
	private double y;

	public CalriNorPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}
}
