/*
 * A list of recognizers with a dispatcher over them; onDestroy empties the list.
 */
package com.jalnetia.view.gestures;

import android.view.MotionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a view's gesture recognizers and feeds each touch event to every one of them, in the order
 * they were added; each recognizer keeps its own state.
 */
public class GestureFramework
{
  private final List<GestureRecognizer> recognizers = new ArrayList<GestureRecognizer>();

  public void addGestureRecognizer(GestureRecognizer recognizer)
  {
    this.recognizers.add(recognizer);
  }

  public boolean onTouchEvent(MotionEvent event)
  {
    boolean handled = false;
    for (GestureRecognizer recognizer : this.recognizers) {
      // The non-short-circuit |= lets every recognizer see the event even after one has handled
      // it; the result is true if any of them did.
      handled |= recognizer.onTouchEvent(event);
    }
    return handled;
  }

  public void onDestroy()
  {
    // After this, onTouchEvent returns false until recognizers are added again.
    this.recognizers.clear();
  }
}
