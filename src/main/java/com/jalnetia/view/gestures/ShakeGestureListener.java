/*
 * Receives a no-argument call each time a shake is detected.
 */
package com.jalnetia.view.gestures;

public abstract interface ShakeGestureListener
{
  public abstract void shakeGesture();
}
