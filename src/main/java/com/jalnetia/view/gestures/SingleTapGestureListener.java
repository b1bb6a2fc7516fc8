/*
 * Receives the point of each recognized single tap.
 */
package com.jalnetia.view.gestures;

import android.graphics.PointF;

public abstract interface SingleTapGestureListener {
  public abstract void singleTapGesture(PointF paramPointF);
}
