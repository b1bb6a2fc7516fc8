/*
 * Lets the user pick two JPEG quality levels, interactive and full, on two sliders whose positions
 * are shifted by the server's minimum quality. initialize must run after the sliders and value
 * labels are inflated. It reconciles the stored preferences with the framework's app state under a
 * lock, clamps both values, writes any differences back and positions the sliders. One shared
 * listener keeps the interactive slider at or below the full one and refreshes the labels. save
 * later stores changed slider values in both the app state and the preferences, and onDestroy
 * turns save into a no-op.
 */
package com.jalnetia.resmd;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.ServerPreferences;
import com.jalnetia.util.Log;

import calrinor.xml.XmlStateLock;

public class QualityPanel extends RelativeLayout {

    private static final String TAG = "QualityPanel";
    private ResMDFramework framework;
    private ServerPreferences serverPreferences;

    /**
     * Cached last-written values. save compares the sliders against these to decide what to store,
     * and resetToCachedValues moves the sliders back to them.
     */
    private int interactiveQuality;
    private int fullQuality;
    /**
     * Lowest allowed quality. A slider at progress 0 stands for this value, so quality = progress
     * + offset.
     */
    private int offset = 0;

    private SeekBar interactiveSlider;
    private SeekBar fullSlider;
    
    public QualityPanel(Context $context, AttributeSet $attrs, int $defStyle) {
        super($context, $attrs, $defStyle);
    }

    public QualityPanel(Context $context, AttributeSet $attrs) {
        super($context, $attrs);
    }

    public void initialize(ResMDFramework $framework, ServerPreferences $serverPreferences) {
        framework = $framework;
        serverPreferences = $serverPreferences;

        interactiveSlider = (SeekBar) findViewById(R.id.InteractiveQualitySlider);
        interactiveSlider.setOnSeekBarChangeListener(onSeekBarChangedListener);

        fullSlider = (SeekBar) findViewById(R.id.FullQualitySlider);
        fullSlider.setOnSeekBarChangeListener(onSeekBarChangedListener);

        // Default to the state in preferences, but initialize if necessary.
        interactiveQuality = serverPreferences.getInteractiveQuality();
        fullQuality = serverPreferences.getFullQuality();
        int lowestJpegQuality = 0;
        int highestJpegQuality = 100;
        offset = 0;
        boolean saveInteractiveQuality = false;
        boolean saveFullQuality = false;

        // A stored value of 0 means no preference, so the server's value is taken; a nonzero
        // stored value that differs is pushed to the server. Example: stored 0 and 80, with server
        // minimum 30, interactive 50 and full 90, gives interactive 50 and full 80, with full
        // marked for saving and offset 30.
        XmlStateLock lock = $framework.getState().acquireLock();
        try {
            final String lowestJpegQualityStr = lock.getValue("/MinJpegQuality");
            final String interactiveQualityStr = lock.getValue("/CalriNor/InteractiveQuality");
            final String fullQualityStr = lock.getValue("/CalriNor/FullQuality");
            lowestJpegQuality = parseIntWithDefault(lowestJpegQualityStr);
            int serverInteractiveQuality = parseIntWithDefault(interactiveQualityStr);
            int serverFullQuality = parseIntWithDefault(fullQualityStr);

            if (interactiveQuality == 0) {
                interactiveQuality = serverInteractiveQuality;
            } else if (interactiveQuality != serverInteractiveQuality) {
                saveInteractiveQuality = true;
            }
            if (fullQuality == 0) {
                fullQuality = serverFullQuality;
            } else if (fullQuality != serverFullQuality) {
                saveFullQuality = true;
            }

            if (interactiveQuality < lowestJpegQuality) {
                interactiveQuality = lowestJpegQuality;
                saveInteractiveQuality = true;
            }
            // Raising full to match keeps full at or above interactive, the same rule the slider
            // listener enforces.
            if (interactiveQuality > fullQuality) {
                fullQuality = interactiveQuality;
                saveFullQuality = true;
            }
            // Clamping the minimum to 100 keeps the slider maximum, 100 minus offset, from going
            // negative.
            if (lowestJpegQuality > highestJpegQuality) {
                lowestJpegQuality = highestJpegQuality;
            }
            offset = lowestJpegQuality;

            if (interactiveQuality > highestJpegQuality) {
                interactiveQuality = highestJpegQuality;
                saveInteractiveQuality = true;
            }
            if (fullQuality > highestJpegQuality) {
                fullQuality = highestJpegQuality;
                saveFullQuality = true;
            }

            if (saveInteractiveQuality) {
                lock.setValue("/CalriNor/InteractiveQuality", interactiveQuality);
            }
            if (saveFullQuality) {
                lock.setValue("/CalriNor/FullQuality", fullQuality);
            }

        } finally {
            lock.release();
        }

        // Max is set before progress because SeekBar clamps progress to its max. In the example
        // both maxima are 70.
        interactiveSlider.setMax(highestJpegQuality - offset);
        fullSlider.setMax(highestJpegQuality - offset);
        
        TextView interactiveQualityValue = (TextView) findViewById(R.id.InteractiveQualityValue);
        interactiveQualityValue.setText(Integer.toString(interactiveQuality));

        TextView fullQualityValue = (TextView) findViewById(R.id.FullQualityValue);
        fullQualityValue.setText(Integer.toString(fullQuality));

        // Full is positioned first because the listener snaps interactive down to the full
        // slider's progress. Setting interactive first could clamp it against a stale full
        // position. In the example full gets 50 and interactive gets 20.
        fullSlider.setProgress(fullQuality - offset);
        interactiveSlider.setProgress(interactiveQuality - offset);

        // The preferences receive the reconciled values even when nothing was written to the
        // server state.
        saveToServer();
    }
    
    /**
     * Null or empty gives 0, which initialize treats as unset. A non-numeric string makes
     * Integer.parseInt throw NumberFormatException.
     */
    private int parseIntWithDefault(final String numberString) {
        final int value;
        if ((numberString != null) && (numberString.length() != 0)) {
            value = Integer.parseInt(numberString);
        } else {
            value = 0;
            Log.d(TAG, "Unexpected null or empty integer.");
        }
        return value;
    }

    protected void saveToServer() {
        serverPreferences.setInteractiveQuality(interactiveQuality);
        serverPreferences.setFullQuality(fullQuality);
    }

    /**
     * Sets both cached values and the app state to 100 but leaves the preferences and sliders
     * alone. A later save therefore writes back any slider that is not at 100 minus offset.
     */
    public void setFullQualityWithoutSaving() {
    	if (null != framework) {
	        interactiveQuality = 100;
	        fullQuality = 100;
	        XmlStateLock lock = framework.getState().acquireLock();
	        try {
	        	lock.setValue("/CalriNor/InteractiveQuality", interactiveQuality);
	            lock.setValue("/CalriNor/FullQuality", fullQuality);
	        } finally {
	        	lock.release();
	        }
    	}
    }

    public void save() {
    	if (null != framework) {
	        // Progress is turned back into quality by adding offset, and only values that differ
	        // from the cache are written.
	        int newInteractiveQuality = interactiveSlider.getProgress() + offset;
	        int newFullQuality = fullSlider.getProgress() + offset;
	        
	        boolean saveInteractiveQuality = (interactiveQuality != newInteractiveQuality);
	        boolean saveFullQuality = (fullQuality != newFullQuality); 
	        
	        if (saveInteractiveQuality || saveFullQuality) {
		        XmlStateLock lock = framework.getState().acquireLock();
		        try {
			        if (saveInteractiveQuality) {
			            interactiveQuality = newInteractiveQuality;
			            lock.setValue("/CalriNor/InteractiveQuality", interactiveQuality);
			        }
			        if (saveFullQuality) {
			            fullQuality = newFullQuality;
			            lock.setValue("/CalriNor/FullQuality", fullQuality);
			        }
		        } finally {
		        	lock.release();
		        }
	
	            saveToServer();
	        }
	        // The preferences are closed on every save that has a framework, even when nothing
	        // changed. Without a framework nothing happens, including the close.
	        serverPreferences.close();
    	}
    }

    /**
     * Discards unsaved slider moves by restoring the cached values.
     */
    public void resetToCachedValues() {
        interactiveSlider.setProgress(interactiveQuality - offset);
        fullSlider.setProgress(fullQuality - offset);
    }
    
    private final SeekBar.OnSeekBarChangeListener onSeekBarChangedListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar $seekBar, int $progress, boolean $fromUser) {

            TextView valueView;
            // When interactive passes full, it is snapped back and the handler returns. SeekBar
            // calls this listener again for that programmatic change, and that second call updates
            // the label.
            if ($seekBar == interactiveSlider) {
                valueView = (TextView) findViewById(R.id.InteractiveQualityValue);
                int fullProgress = fullSlider.getProgress();
                if ($progress > fullProgress) {
                    interactiveSlider.setProgress(fullProgress);
                    return;
                }
            } else if ($seekBar == fullSlider) {
                valueView = (TextView) findViewById(R.id.FullQualityValue);
                int interactiveProgress = interactiveSlider.getProgress();
                // Lowering full below interactive pulls interactive down with it. That change
                // updates the interactive label through this same listener.
                if ($progress < interactiveProgress) {
                    interactiveSlider.setProgress($progress);
                }
            } else {
                return;
            }
            // Labels show quality, not progress: offset 30 with progress 20 displays 50.
            valueView.setText(Integer.toString(offset + $progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar $seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar $seekBar) {
        }
    };

	/**
	 * Clearing the framework makes save and setFullQualityWithoutSaving do nothing afterwards.
	 */
	public void onDestroy() {
		framework = null;
	}

}
