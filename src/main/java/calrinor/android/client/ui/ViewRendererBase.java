/*
 * Holds the mapping between source-image coordinates and on-screen (local) view coordinates for a
 * renderer, built from a per-axis scale and offset plus the source dimensions. Subclasses supply
 * clear and renderView; deactivate calls clear, and activate requires setView to have been called
 * first. The mapping fields are volatile, so one thread's updates are visible to others, but each
 * field is read separately, and a conversion can combine values from different updates.
 */
package calrinor.android.client.ui;

import android.graphics.Canvas;

import java.nio.ByteBuffer;
import java.util.Map;

import calrinor.client.CalriNorPoint;
import calrinor.client.ui.ViewRenderer;

public abstract class ViewRendererBase implements
		ViewRenderer {

	/**
	 * Null until setView; while it is null, activate throws and getViewWidth and getViewHeight
	 * return 0.
	 */
	private View view;

	/**
	 * Defaults to 1 so that, before any scale is set, conversions only shift by the offset; a
	 * scale of 0 makes localToSource yield infinite or NaN coordinates, because float division
	 * does not throw.
	 */
	private volatile float scaleX = 1.0f;

	private volatile float scaleY = 1.0f;

	private volatile int offsetX;

	private volatile int offsetY;

	private volatile int sourceWidth;

	private volatile int sourceHeight;

	private volatile boolean sourceWidthChanged;

	private volatile boolean sourceHeightChanged;

	public void activate() {
		if (view == null) {
			throw new IllegalStateException("view has not been set by a prior call to setView");
		}
	}

	public void deactivate() {
		clear();
	}

	public abstract void clear();

	public void setView(View view) {
		this.view = view;
	}

	public View getView() {
		return view;
	}

	public int getSourceWidth() {
		return this.sourceWidth;
	}

	public void setSourceWidth(int westernWidth) {
		// The flag reflects only the latest call: setting 800 and then 800 again leaves it false.
		this.sourceWidthChanged = this.sourceWidth != westernWidth;
		this.sourceWidth = westernWidth;
	}

	public int getSourceHeight() {
		return this.sourceHeight;
	}

	public void setSourceHeight(int southernHeight) {
		this.sourceHeightChanged = this.sourceHeight != southernHeight;
		this.sourceHeight = southernHeight;
	}

	/**
	 * True if either the latest width call or the latest height call changed its value.
	 */
	public boolean sourceSizeChanged() {
		return sourceWidthChanged || sourceHeightChanged;
	}

	public float getScaleX() {
		return scaleX;
	}

	public void setScaleX(float scaleX) {
		this.scaleX = scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public void setScaleY(float scaleY) {
		this.scaleY = scaleY;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	public abstract Map<String, String> renderView(Canvas g);

	public int getViewWidth() {
		return view != null ? view.getWidth() : 0;
	}

	public int getViewHeight() {
		return view != null ? view.getHeight() : 0;
	}

	public CalriNorPoint localToSource(CalriNorPoint screenPoint) {
		// Example: offsetX 10, scaleX 2, screen x 30 gives (30 - 10) / 2 = 10.
		return new CalriNorPoint(
			(screenPoint.getX() - offsetX) / scaleX,
			(screenPoint.getY() - offsetY) / scaleY);
	}

	public CalriNorPoint sourceToLocal(CalriNorPoint imagePoint) {
		// Inverse of localToSource: source x 10 gives 10 * 2 + 10 = 30.
		return new CalriNorPoint(
			(imagePoint.getX() * scaleX) + offsetX,
			(imagePoint.getY() * scaleY) + offsetY);
	}

	public CalriNorPoint localToNormalized(CalriNorPoint screenPoint) {
		CalriNorPoint result;
		// A zero source dimension returns (0, 0) instead of dividing; with width 100, source x 10
		// becomes 0.1.
		if (sourceWidth != 0 && sourceHeight != 0) {
			result = localToSource(screenPoint);
			result.setX(result.getX() / sourceWidth);
			result.setY(result.getY() / sourceHeight);
		} else {
			result = new CalriNorPoint(0.0, 0.0);
		}
		return result;
	}

	public CalriNorPoint normalizedToLocal(CalriNorPoint normalizedPoint) {
		// Example: normalized x 0.1 with width 100 becomes source x 10, then local x 30 with the
		// scale and offset above.
		return sourceWidth != 0 && sourceHeight != 0 ?
			sourceToLocal(new CalriNorPoint(
				normalizedPoint.getX() * sourceWidth,
				normalizedPoint.getY() * sourceHeight)) : new CalriNorPoint(0.0, 0.0);
	}

	protected int getInt32(ByteBuffer m, int pos) {
		// Absolute read in the buffer's byte order that leaves its position unchanged; a negative
		// result means the value exceeded the int range.
		int result = m.getInt(pos);
		if (result < 0)
			throw new RuntimeException("Integer overflow occurred decoding multipart data");
		return result;
	}
}
