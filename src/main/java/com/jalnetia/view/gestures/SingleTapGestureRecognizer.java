/*
 * Reports a single tap: a down starts a tap, and the next up fires the listener only if it comes
 * within 250 ms of the down and within a density-scaled radius of its point. Cancel or a second
 * pointer abandons the tap, and every up returns to Idle.
 */
package com.jalnetia.view.gestures;

import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

public class SingleTapGestureRecognizer extends GestureRecognizer
{
  private static final long MAX_TAP_TIME_MS = 250L;
  private static final float TAP_ZONE_RAW = 10.0F;
  private final float TAP_ZONE_SQUARED;
  private final SingleTapGestureListener listener;
  private TapState state;
  private PointF tapStart;
  private long tapTime;

  public SingleTapGestureRecognizer(SingleTapGestureListener listener, DisplayMetrics metrics)
  {
    this.listener = listener;
    this.state = TapState.Idle;

    float dpi = getAverage(metrics.xdpi, metrics.ydpi) / 160.0F;
    // At 240 dpi the factor is 1.5, giving a 15-pixel radius compared as 225 squared.
    float tapZone = TAP_ZONE_RAW * dpi;
    this.TAP_ZONE_SQUARED = (tapZone * tapZone);
  }

  protected void onActionDown(MotionEvent event)
  {
    this.state = TapState.Tap;
    this.tapTime = event.getEventTime();
    this.tapStart = new PointF(event.getX(), event.getY());
  }

  protected void onActionMove(MotionEvent event)
  {
  }

  protected void onActionUp(MotionEvent event)
  {
    if (this.state == TapState.Tap) {
      long tapUpTime = event.getEventTime();
      PointF tapEnd = new PointF(event.getX(), event.getY());

      // Both limits are inclusive, so an up at exactly 250 ms or exactly on the radius still
      // counts.
      if ((tapUpTime - this.tapTime <= MAX_TAP_TIME_MS) && (getDistanceSquared(this.tapStart, tapEnd) <= this.TAP_ZONE_SQUARED)) {
        // The reported point is where the finger lifted, not where it went down.
        this.listener.singleTapGesture(new PointF(event.getX(), event.getY()));
      }
    }
    this.state = TapState.Idle;
  }

  protected void onActionCancel(MotionEvent event)
  {
    this.state = TapState.Idle;
  }

  protected void onActionPointerDown(MotionEvent event)
  {
    this.state = TapState.Idle;
  }

  protected void onActionPointerUp(MotionEvent event)
  {
  }

  private static enum TapState {
    Idle, Tap;
  }
}
