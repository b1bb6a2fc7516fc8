package com.jalnetia.view.gestures;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each touch event to every registered recognizer, in the order they were added; each
 * keeps its own state.
 */
public class GestureFramework {
	private final List<GestureRecognizer> recognizers = new ArrayList<GestureRecognizer>();

	public GestureFramework() {
	}

	public void addGestureRecognizer(GestureRecognizer recognizer) {
		recognizers.add(recognizer);
	}

	/**
	 * True when any recognizer handled the event.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		for (GestureRecognizer recognizer : recognizers) {
			handled |= recognizer.onTouchEvent(event);
		}
		return handled;
	}

	public void onDestroy() {
		recognizers.clear();
	}
}
