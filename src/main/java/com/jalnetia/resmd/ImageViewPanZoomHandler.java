package com.jalnetia.resmd;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageViewPanZoomHandler {
	/**
	 * Distance in pixels between the two fingers below which a pinch is treated as a pan only.
	 */
	private final float MINIMUM_PINCH_DISTANCE = 25f;

	// These matrices will be used to move and zoom image
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();

	// Remember some things for zooming
	private PointF startPoint = new PointF();
	private PointF midPoint = new PointF();
	/**
	 * Starts at 1 so the zoom ratio never divides by zero before the first pinch.
	 */
	private float oldDistance = 1f;
	
	private boolean interactionIsEnabled = true;
	private ResmdCallBack<Object> onPanZoomComplete;

	public boolean isInteractionIsEnabled() {
		return interactionIsEnabled;
	}

	public void setInteractionIsEnabled(boolean interactionIsEnabled) {
		this.interactionIsEnabled = interactionIsEnabled;
	}

	public void setOnTouchListenerForView(ImageView imageView) {
		imageView.setOnTouchListener(new ViewOnTouchListener());
	}
	
	public class ViewOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (interactionIsEnabled) {
				ImageView iv = (ImageView) v;
				Matrix m = iv.getImageMatrix();
				// MATRIX scale type is needed for setImageMatrix to take effect.
				iv.setScaleType(ImageView.ScaleType.MATRIX);

				// Starts from the image's current matrix so changes made elsewhere are kept.
				matrix.set(m);

				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_POINTER_DOWN:
					// Each gesture is applied against the matrix as it was when the second finger
					// went down.
					savedMatrix.set(matrix);
					startPoint.set(event.getX(), event.getY());
					oldDistance = getSpacing(event);

					// Only take a new pinch centre if the fingers are far
					// enough apart.
					if (oldDistance > MINIMUM_PINCH_DISTANCE) {
						// Fingers that are too close leave the previous pinch centre in place.
						midPoint = getMidPoint(event);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					if (onPanZoomComplete != null) { 
						onPanZoomComplete.execute(this);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (event.getPointerCount() == 2) {
						// Reset each move so translation and scale are measured from the gesture
						// start and do not add up.
						matrix.set(savedMatrix);

						float dx = event.getX() - startPoint.x;
						float dy = event.getY() - startPoint.y;
						matrix.postTranslate(dx, dy);
						float newDistance = getSpacing(event);

						// Consider the zoom only if the pinch distance is
						// sufficient, otherwise just pan
						if (newDistance > MINIMUM_PINCH_DISTANCE && oldDistance > MINIMUM_PINCH_DISTANCE) {
							// Example: fingers going from 100 px to 150 px apart give a scale of
							// 1.5.
							float scale = (newDistance / oldDistance);
							// Scale centre moves with the pan so zoom stays under the fingers.
							matrix.postScale(scale, scale, midPoint.x + dx, midPoint.y + dy);
						}
					}
					break;
				}

				iv.setImageMatrix(matrix);
			}
			// Always consumes the event, even when interaction is disabled.
			return true; // indicate event was handled
		}

		/** Determine the space between the first two fingers */
		private float getSpacing(MotionEvent event) {
			// Needs at least two pointers; it is called only on pointer-down and on two-pointer
			// moves.
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return FloatMath.sqrt(x * x + y * y);
		}

		/** Calculate the mid point of the first two fingers */
		private PointF getMidPoint(MotionEvent event) {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			return new PointF(x / 2, y / 2);
		}
	}

	/**
	 * The delegate to notify when the pan or zoom are done. Just call the
	 * callback by invoking callback.execute().
	 * 
	 * @param onPanZoomComplete callback invoked when a touch ends
	 */
	public void setOnPanZoomComplete(ResmdCallBack<Object> onPanZoomComplete) {
		this.onPanZoomComplete = onPanZoomComplete;
	}
}
