package com.jalnetia.resmd;

import android.graphics.PointF;

import com.jalnetia.view.gestures.SingleTapGestureListener;

public class FineScrollListener implements
		SingleTapGestureListener {
	/** Only single-taps on this fraction of the top or bottom will cause scrolling */
	private final static float MAX_SCREEN_FRACTION_PER_BAR = 0.1f;
	
	private final ResMDView view;
	
	public FineScrollListener(ResMDView view) {
		super();
		this.view = view;
	}
	
	/**
	 * Queues a fine scroll down on the view.
	 */
	public void onFineScrollDown() {
		view.queueFineScroll(false);
	}

	/**
	 * Queues a fine scroll up on the view.
	 */
	public void onFineScrollUp() {
		view.queueFineScroll(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void singleTapGesture(PointF pt) {
		// Edge band height; for example, a 800 px view gives round(80.0) = 80 px at the top and at
		// the bottom.
		int thresholdPixels = Math.round(view.getHeight() * MAX_SCREEN_FRACTION_PER_BAR);
		// Taps in the middle band between the two edges do nothing.
		if (pt.y <= thresholdPixels) {
			//Top edge
			view.queueFineScroll(true);
		} else if (pt.y >= view.getHeight() - thresholdPixels) {
			//Bottom edge
			view.queueFineScroll(false);
		}
	}

}
