/*
 * Recognizes a two-finger pinch and reports changes in finger separation to a listener. A second
 * pointer landing switches to Pinching and stores a baseline scaled distance. Each move while
 * pinching compares the new scaled distance with that baseline, and reports the midpoint and the
 * delta once the change reaches the dead zone. Lifting one of three pointers rebaselines on the
 * two that remain. Up and cancel always call the listener's end callback and return to Idle, even
 * if no pinch began.
 */
package com.jalnetia.view.gestures;

import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

public class TwoFingerPinchGestureRecognizer extends GestureRecognizer
{
    // MEMBER VARIABLES
    private final TwoFingerPinchGestureListener listener;
    private MoveState state;
    /**
     * Compared against normalized distances, so the threshold is in density-independent units
     * rather than raw pixels.
     */
    private static final float DEAD_ZONE_RAW = 16.0f;
    private final float DISTANCE_NORAMLLIZER;
    /**
     * Baseline that is only updated when a pinch is reported, so small movements add up until they
     * cross the dead zone.
     */
    private float lastDist;
    private enum MoveState
    {
        Idle,
        Pinching
    }

    public TwoFingerPinchGestureRecognizer(final TwoFingerPinchGestureListener listener, final DisplayMetrics displayMetrics)
    {
        this.listener = listener;
        this.state = MoveState.Idle;
        // If getAverage returns 320, trueDensity is 2 and the normalizer is 0.5, so a 100 pixel
        // gap becomes 50.
        final float trueDensity = getAverage(displayMetrics.xdpi, displayMetrics.ydpi) / 160.0f;
        this.DISTANCE_NORAMLLIZER= 1 / (trueDensity);
    }

    protected void actionEnded()
    {
        this.listener.twoFingerGesturePinchEnded();
        this.state = MoveState.Idle;
    }

    @Override
    protected void onActionDown(MotionEvent event)
    {
        // Nothing to do here
    }

    @Override
    protected void onActionMove(MotionEvent event)
    {
        // Only process the move event if two fingers are down
        if(this.state == MoveState.Pinching)
        {
            final float dist = getDistance(event, 0, 1) * DISTANCE_NORAMLLIZER;
            // Example: with lastDist 50, a dist of 60 gives delta 10 and is ignored; a later 70
            // gives 20, is reported, and becomes the new baseline.
            final float distDelta = dist - this.lastDist;
            if(Math.abs(distDelta) >= DEAD_ZONE_RAW)
            {
                // Starts at pointer 0's coordinates and is handed to getMidPoint as an output
                // argument for pointers 0 and 1.
                final PointF mid = new PointF(event.getX(), event.getY());
                getMidPoint(event, 0, 1, mid);
                this.listener.twoFingerGesturePinched(mid, distDelta);
                this.lastDist = dist;
            }
        }
    }

    @Override
    protected void onActionUp(MotionEvent event)
    {
        // Gesture was ended
        this.actionEnded();
    }

    @Override
    protected void onActionCancel(MotionEvent event)
    {
        // Gesture has been cancelled
        this.actionEnded();
    }

    @Override
    protected void onActionPointerDown(MotionEvent event)
    {
        // Store the initial distance between two fingers on the screen
        if(event.getPointerCount() == 2)
        {
            this.state = MoveState.Pinching;
            this.lastDist = getDistance(event, 0, 1) * DISTANCE_NORAMLLIZER;
        }
        else
        {
            this.state = MoveState.Idle;
        }
    }

    @Override
    protected void onActionPointerUp(MotionEvent event)
    {
        // A finger was lifted during the gesture, if there are 2 fingers left set the last dist
        // to the distance between those two remaining fingers
        if (event.getPointerCount() == 3)
        {
            this.state = MoveState.Pinching;
            int finOne = 0;
            int finTwo = 0;

            // Shifting the action yields the index of the lifting pointer; the other two indices
            // are kept, for example index 1 leaves 0 and 2.
            switch(event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT)
            {
                case 0:
                    finOne = 1;
                    finTwo = 2;
                    break;
                case 1:
                    finOne = 0;
                    finTwo = 2;
                    break;
                case 2:
                    finOne = 0;
                    finTwo = 1;
                    break;
            }
            this.lastDist = getDistance(event, finOne, finTwo) * DISTANCE_NORAMLLIZER;

        }
        else
        {
            this.state = MoveState.Idle;
        }
    }
}
