/*
 * Declares pinch callbacks: an int zoom step, a point with a float value, and an end notice.
 */
package com.jalnetia.view.gestures;

import android.graphics.PointF;

public abstract interface TwoFingerPinchGestureListener {
  public abstract void pinchZoom(int paramInt);

  public abstract void twoFingerGesturePinched(PointF paramPointF, float paramFloat);

  public abstract void twoFingerGesturePinchEnded();
}
