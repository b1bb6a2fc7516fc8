/*
 * Turns one finger's touches into plain drags and tap-then-drag gestures for a
 * SingleFingerGestureListener. A down in Idle records the tap point and time and enters Check. A
 * move in Check that comes too late or strays too far starts a plain drag, while a second down
 * soon and close enough starts a tap-drag. An up in Check keeps Check; otherwise up, cancel and a
 * second pointer end whichever drag is active.
 */
package com.jalnetia.view.gestures;

import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

public class SingleFingerGestureRecognizer extends GestureRecognizer
{
  /**
   * Density-independent radius, scaled by screen density in the constructor.
   */
  private static final float TAP_DEAD_ZONE_RAW = 20.0F;
  private static final float MAX_TAP_TIME_MS = 500.0F;
  private final SingleFingerGestureListener listener;
  private MoveState state;
  private final float TAP_DEAD_ZONE_SQUARED;
  private PointF tapPt;
  private long tapTime;

  public SingleFingerGestureRecognizer(SingleFingerGestureListener listener, DisplayMetrics metrics)
  {
    this.listener = listener;
    this.state = MoveState.Idle;

    // Averages horizontal and vertical dpi and divides by 160, so 320 dpi gives a factor of 2, a
    // 40-pixel dead zone and a squared limit of 1600.
    float dpi = getAverage(metrics.xdpi, metrics.ydpi) / 160.0F;

    float deadZone = TAP_DEAD_ZONE_RAW * dpi;
    this.TAP_DEAD_ZONE_SQUARED = (deadZone * deadZone);
  }

  protected void onActionDown(MotionEvent event)
  {
    if (this.state == MoveState.Idle) {
      this.state = MoveState.Check;
      this.tapPt = new PointF(event.getX(), event.getY());
      this.tapTime = event.getEventTime();
    }
    else if (this.state == MoveState.Check) {
      PointF pt = new PointF(event.getX(), event.getY());

      // A second down that is late or far restarts the tap window at the new point instead of
      // starting a tap-drag; for example, a down 600 ms after the first stays in Check.
      if ((event.getEventTime() - this.tapTime >= MAX_TAP_TIME_MS) || 
        (getDistanceSquared(this.tapPt, pt) >= this.TAP_DEAD_ZONE_SQUARED)) {
        this.tapPt = new PointF(event.getX(), event.getY());
        this.tapTime = event.getEventTime();
      }
      else {
        this.state = MoveState.TapMove;
        // The begin callback gets the second down's point, not the first.
        this.listener.singleFingerGestureBeginTapMove(pt);
      }
    }
  }

  protected void onActionMove(MotionEvent event)
  {
    if (this.state == MoveState.Check) {
      PointF pt = new PointF(event.getX(), event.getY());

      // Time is measured from the down, so even a finger that stays still becomes a drag once a
      // move arrives 500 ms or more after it.
      if ((event.getEventTime() - this.tapTime >= MAX_TAP_TIME_MS) || 
        (getDistanceSquared(this.tapPt, pt) >= this.TAP_DEAD_ZONE_SQUARED)) {
        this.state = MoveState.Move;
        // Reports the original down point first, so the listener sees the drag from where the
        // finger started rather than from where it left the dead zone.
        this.listener.singleFingerGestureBeginMove(this.tapPt);
        this.listener.singleFingerGestureMove(pt);
      }
    }
    else if (this.state == MoveState.Move)
    {
      this.listener.singleFingerGestureMove(new PointF(event.getX(), event.getY()));
    }
    else if (this.state == MoveState.TapMove) {
      this.listener.singleFingerGestureTapMove(new PointF(event.getX(), event.getY()));
    }
  }

  protected void onActionUp(MotionEvent event) {
    if (this.state == MoveState.Move)
      this.listener.singleFingerGestureEndMove();
    else if (this.state == MoveState.TapMove) {
      this.listener.singleFingerGestureEndTapMove();
    }
    // Keeping Check after an up lets the next down be compared with the first for a tap-drag.
    if (this.state != MoveState.Check)
      this.state = MoveState.Idle;
  }

  protected void onActionCancel(MotionEvent event)
  {
    if (this.state == MoveState.Move)
      this.listener.singleFingerGestureEndMove();
    else if (this.state == MoveState.TapMove) {
      this.listener.singleFingerGestureEndTapMove();
    }
    this.state = MoveState.Idle;
  }

  protected void onActionPointerDown(MotionEvent event)
  {
    if (this.state == MoveState.Move)
      this.listener.singleFingerGestureEndMove();
    else if (this.state == MoveState.TapMove) {
      this.listener.singleFingerGestureEndTapMove();
    }
    // A second finger also abandons a pending Check, without any callback.
    this.state = MoveState.Idle;
  }

  protected void onActionPointerUp(MotionEvent event)
  {
  }

  /**
   * Check means deciding between a plain drag and a tap-drag; Move and TapMove mean a drag of that
   * kind is in progress.
   */
  private static enum MoveState {
    Idle, Check, Move, TapMove;
  }
}
