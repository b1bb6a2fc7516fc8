/*
 * Reports quick, mostly horizontal one-finger swipes as left or right. A down records the start
 * point and time, and the up decides: the finger must travel far enough sideways, stay within a
 * fixed angle of horizontal and finish in time. Cancel or a second pointer drops the swipe, and
 * move events are ignored.
 */
package com.jalnetia.view.gestures;

import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

public class SingleFingerHorizontalSwipeRecognizer extends GestureRecognizer
{
  private static final float PIXEL_BUFFER_SIZE_RAW = 100.0F;
  private static final float MAX_ANGLE_DEG = 20.0F;
  private static final float MIN_HORIZONTAL_TRAVEL_RAW = 100.0F;
  private static final float MAX_SWIPE_TIME_MS = 500.0F;
  private final SingleFingerHorizontalSwipeListener listener;
  private PointF downPt;
  private long downTime;
  private MoveState state;
  private final float MIN_HORIZONTAL_TRAVEL;
  private final float VERT_TO_HORIZ_RATIO;

  public SingleFingerHorizontalSwipeRecognizer(SingleFingerHorizontalSwipeListener listener, DisplayMetrics metrics)
  {
    this.listener = listener;
    this.state = MoveState.Idle;

    float dpi = getAverage(metrics.xdpi, metrics.ydpi) / 160.0F;

    // The travel threshold scales with density and is then capped at the screen width minus a
    // scaled margin; for example, at 320 dpi it is 200 pixels, and on a 250-pixel-wide screen the
    // cap of 250 - 200 = 50 applies.
    float bufferSize = PIXEL_BUFFER_SIZE_RAW * dpi;

    float minHorizTravel = MIN_HORIZONTAL_TRAVEL_RAW * dpi;
    if (minHorizTravel > metrics.widthPixels - bufferSize) {
      minHorizTravel = metrics.widthPixels - bufferSize;
    }
    this.MIN_HORIZONTAL_TRAVEL = minHorizTravel;

    // tan of 20 degrees is about 0.364, so vertical travel may be at most that fraction of
    // horizontal travel.
    this.VERT_TO_HORIZ_RATIO = ((float)Math.tan(Math.toRadians(MAX_ANGLE_DEG)));
  }

  protected void onActionDown(MotionEvent event)
  {
    this.state = MoveState.Swiping;
    this.downPt = new PointF(event.getX(), event.getY());
    this.downTime = event.getEventTime();
  }

  protected void onActionMove(MotionEvent event)
  {
  }

  protected void onActionUp(MotionEvent event)
  {
    if (this.state == MoveState.Swiping) {
      PointF upPt = new PointF(event.getX(), event.getY());
      long upTime = event.getEventTime();

      float horizontalDist = Math.abs(upPt.x - this.downPt.x);
      // Example: 300 pixels across allows up to about 109 pixels of vertical drift.
      float maxVerticalTravel = horizontalDist * this.VERT_TO_HORIZ_RATIO;

      if ((upTime - this.downTime <= MAX_SWIPE_TIME_MS) && 
        (Math.abs(upPt.y - this.downPt.y) <= maxVerticalTravel) && 
        (horizontalDist >= this.MIN_HORIZONTAL_TRAVEL)) {
        if (upPt.x - this.downPt.x > 0.0F)
          this.listener.singleFingerSwipeRight();
        else {
          this.listener.singleFingerSwipeLeft();
        }
      }
      // Any up leaves Swiping, whether or not a swipe was reported.
      this.state = MoveState.Idle;
    }
  }

  protected void onActionCancel(MotionEvent event)
  {
    this.state = MoveState.Idle;
  }

  protected void onActionPointerDown(MotionEvent event)
  {
    // A second finger means this cannot be a one-finger swipe.
    this.state = MoveState.Idle;
  }

  protected void onActionPointerUp(MotionEvent event)
  {
  }

  private static enum MoveState {
    Idle, Swiping;
  }
}
