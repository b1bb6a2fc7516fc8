/*
 * Receives two-finger drag steps as old and new midpoints and an end notice, plus a method taking
 * a String.
 */
package com.jalnetia.view.gestures;

import android.graphics.PointF;

public abstract interface TwoFingerMoveGestureListener {
  public abstract void twoFingerGestureMove(String paramString);

  public abstract void twoFingerGestureMoved(PointF paramPointF1, PointF paramPointF2);

  public abstract void twoFingerGestureMoveEnded();
}
