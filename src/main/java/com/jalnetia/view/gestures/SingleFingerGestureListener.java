/*
 * Receives the two kinds of single-finger drag: each has a begin callback with a point, move
 * callbacks with points, and an end callback without arguments.
 */
package com.jalnetia.view.gestures;

import android.graphics.PointF;

public abstract interface SingleFingerGestureListener {
  public abstract void singleFingerGestureBeginMove(PointF paramPointF);

  public abstract void singleFingerGestureMove(PointF paramPointF);

  public abstract void singleFingerGestureBeginTapMove(PointF paramPointF);

  public abstract void singleFingerGestureTapMove(PointF paramPointF);

  public abstract void singleFingerGestureEndMove();

  public abstract void singleFingerGestureEndTapMove();
}
