package com.jalnetia.resmd;

import com.jalnetia.view.gestures.ShakeGestureListener;

/**
 * Implementation of {@link com.jalnetia.view.gestures.ShakeGestureListener} to
 * implement the view reset listener. A shake triggers a reset event on
 * the supported {@link ResMDView}.
 * 
 */
public class ResetShakeListener implements ShakeGestureListener {

	/** The view for which this ShakeGestureListener is active. */
	private final ResMDView view;

	/** Constructor.
	 *  @param view The ResMDView for which this ShakeGestureListener is active.
	 */
	public ResetShakeListener(final ResMDView view) {
		this.view = view;
	}

	@Override
	/** Invokes resetting the supported {@link ResMDView}. */
	public void shakeGesture() {
        // A reset is sent only if the view is not paused and interaction is allowed. The pane path
        // and the Navigate mode are reset regardless.
        this.view.reset();
	}

}
