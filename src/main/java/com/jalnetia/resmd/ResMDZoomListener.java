package com.jalnetia.resmd;

import android.graphics.PointF;

import com.jalnetia.view.gestures.TwoFingerPinchGestureListener;

/**
 * Listener for zoom using TwoFingerPinchGestureListener. Translates the pinch
 * or spread events into queued zoom commands that are sent to the view that
 * this listener supports.
 * 
 */
public class ResMDZoomListener implements TwoFingerPinchGestureListener {

    /**
     * The zoom sent to the server is the pinch displacement times 0.1. For example, a displacement
     * of 25 gives a zoom of 2.5.
     */
    private static final float ZOOM_SCALE_FACTOR = 0.1f;

    /** The view on which this listener performs zoom operations */
    private final ResMDView view;

    /**
     * Location of the pinch event in image-space coordinates, used for
     * determining where to center the zoom operation.
     */
    private PointF scaledLocation;

    /**
     * Boolean value to keep track of whether a pinch event is currently
     * happening.
     */
    private boolean pinched;

    /**
     * Constructor.
     * 
     * @param view
     *            The ResMDView to which this ZoomListener supplies pinch zoom
     *            interaction.
     */
    public ResMDZoomListener(final ResMDView view) {
        this.view = view;
        this.pinched = false;
    }

    /**
     * Queue the zoom command to the server. The zoom factor is the
     * displacement scaled by ZOOM_SCALE_FACTOR, centered on the pinch location
     * in image space.
     */
    @Override
    public void twoFingerGesturePinched(final PointF worldLocation,
            final float displacement) {
        this.scaledLocation = this.view.scalePointToImage(worldLocation);
        this.view.queueZoomImage(this.view.getViewName(),
                this.scaledLocation.x, this.scaledLocation.y, ZOOM_SCALE_FACTOR
                        * displacement, true);
        this.pinched = true;
    }

    /**
     * Sends a final zoom command with no change and non-interactive quality.
     */
    @Override
    public void twoFingerGesturePinchEnded() {
        // The closing zoom of 0.0 reuses the last pinch location and switches to non-interactive
        // quality. It is skipped when no pinch happened, because scaledLocation would still be
        // null.
        if (this.pinched) {
            this.view.queueZoomImage(this.view.getViewName(),
                    this.scaledLocation.x, this.scaledLocation.y, 0.0, false);
        }
        this.pinched = false;
    }
    
    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public void pinchZoom(int displacement) {
        // A programmatic zoom is centered at screen point (200, 200) and is immediately followed
        // by the closing non-interactive command.
        PointF point = new PointF(200, 200);
        this.twoFingerGesturePinched(point, displacement);
        this.twoFingerGesturePinchEnded();
    }

}
