/*
 * Receives a no-argument call for each left or right swipe.
 */
package com.jalnetia.view.gestures;

public abstract interface SingleFingerHorizontalSwipeListener {
  public abstract void singleFingerSwipeLeft();

  public abstract void singleFingerSwipeRight();
}
