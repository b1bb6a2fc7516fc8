/*
 * Tracks the midpoint of exactly two pointers and tells the listener each time it moves past a
 * small density-scaled dead zone. Pointer-down and pointer-up enter Moving when exactly two
 * pointers will remain down, seeding the last midpoint so the first step does not jump; any other
 * count goes Idle. Up and cancel always send the end callback, even from Idle.
 */
package com.jalnetia.view.gestures;

import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

public class TwoFingerMoveGestureRecognizer extends GestureRecognizer
{
  private static final float DEAD_ZONE_RAW = 2.0F;
  private final TwoFingerMoveGestureListener listener;
  private final float DEAD_ZONE_SQUARED;
  private MoveState state;
  private PointF last;

  public TwoFingerMoveGestureRecognizer(TwoFingerMoveGestureListener listener, DisplayMetrics metrics)
  {
    this.listener = listener;
    this.state = MoveState.Idle;
    this.last = new PointF();

    float dpi = getAverage(metrics.xdpi, metrics.ydpi) / 160.0F;
    float deadZone = DEAD_ZONE_RAW * dpi;
    // At 160 dpi the dead zone is 2 pixels, compared as 4 squared.
    this.DEAD_ZONE_SQUARED = (deadZone * deadZone);
  }

  protected void actionEnded()
  {
    this.listener.twoFingerGestureMoveEnded();
    this.state = MoveState.Idle;
  }

  protected void onActionDown(MotionEvent event)
  {
  }

  protected void onActionMove(MotionEvent event)
  {
    if (this.state == MoveState.Moving) {
      PointF current = new PointF();
      getMidPoint(event, 0, 1, current);

      // last moves only when a step is reported, so slow drift adds up until it crosses the dead
      // zone instead of being lost in small steps.
      if (getDistanceSquared(current, this.last) >= this.DEAD_ZONE_SQUARED) {
        this.listener.twoFingerGestureMoved(this.last, current);
        this.last = current;
      }
    }
  }

  protected void onActionUp(MotionEvent event)
  {
    actionEnded();
  }

  protected void onActionCancel(MotionEvent event)
  {
    actionEnded();
  }

  protected void onActionPointerDown(MotionEvent event)
  {
    if (event.getPointerCount() == 2) {
      this.state = MoveState.Moving;

      getMidPoint(event, 0, 1, this.last);
    }
    else {
      this.state = MoveState.Idle;
    }
  }

  protected void onActionPointerUp(MotionEvent event)
  {
    if (event.getPointerCount() == 3) {
      this.state = MoveState.Moving;

      // Midpoint of the two pointers that stay down after the lifted one
      int m1 = 0;
      int m2 = 0;

      // Bits above the low byte give the index of the lifted pointer, and each case picks the
      // other two; for example, lifting index 1 leaves 0 and 2.
      switch (event.getAction() >> 8) {
      case 0:
        m1 = 1;
        m2 = 2;
        break;
      case 1:
        m1 = 0;
        m2 = 2;
        break;
      case 2:
        m1 = 0;
        m2 = 1;
      }

      getMidPoint(event, m1, m2, this.last);
    }
    else
    {
      this.state = MoveState.Idle;
    }
  }

  private static enum MoveState {
    Idle, Moving;
  }
}
