/*
 * Base for touch gesture detectors: onTouchEvent masks the action code and routes each MotionEvent
 * to one of six abstract handlers, which subclasses implement as small state machines. Shared
 * helpers compute midpoints, distances and averages of pointer coordinates. onTouchEvent returns
 * true for every action, including codes it has no case for.
 */
package com.jalnetia.view.gestures;

import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;

public abstract class GestureRecognizer
{
  public boolean onTouchEvent(MotionEvent event)
  {
    // The low byte holds the action kind, while higher bits carry the pointer index for
    // pointer-down and pointer-up, so masking with 0xFF lets those events match cases 5 and 6; any
    // other code calls no handler.
    switch (event.getAction() & 0xFF)
    {
    case 0:
      onActionDown(event);
      break;
    case 2:
      onActionMove(event);
      break;
    case 1:
      onActionUp(event);
      break;
    case 5:
      onActionPointerDown(event);
      break;
    case 6:
      onActionPointerUp(event);
      break;
    case 3:
      onActionCancel(event);
    }

    return true;
  }

  protected abstract void onActionDown(MotionEvent paramMotionEvent);

  protected abstract void onActionMove(MotionEvent paramMotionEvent);

  protected abstract void onActionUp(MotionEvent paramMotionEvent);

  protected abstract void onActionCancel(MotionEvent paramMotionEvent);

  protected abstract void onActionPointerDown(MotionEvent paramMotionEvent);

  protected abstract void onActionPointerUp(MotionEvent paramMotionEvent);

  protected void getMidPoint(MotionEvent event, int index1, int index2, PointF midPt)
  {
    // Adds half the difference to the first point; for example, x values 100 and 300 give 100 +
    // 100 = 200.
    midPt.x = ((event.getX(index2) - event.getX(index1)) / 2.0F + event.getX(index1));
    midPt.y = ((event.getY(index2) - event.getY(index1)) / 2.0F + event.getY(index1));
  }

  protected float getDistance(MotionEvent event, int index1, int index2)
  {
    float deltaX = event.getX(index2) - event.getX(index1);
    float deltaY = event.getY(index2) - event.getY(index1);

    return FloatMath.sqrt(deltaX * deltaX + deltaY * deltaY);
  }

  /**
   * Skips the square root, so callers compare the result against squared thresholds.
   */
  protected float getDistanceSquared(PointF pt1, PointF pt2)
  {
    float deltaX = pt2.x - pt1.x;
    float deltaY = pt2.y - pt1.y;
    return deltaX * deltaX + deltaY * deltaY;
  }

  protected float getAverage(float val1, float val2)
  {
    return 0.5F * (val1 + val2);
  }
}
