/*
 * Overlay control that binds three buttons and a seek bar to a CinematicController. Button touches
 * and user slider moves are first rebroadcast to touch listeners, then turned into play-reverse,
 * play-forward, pause or frame-seek calls on the current controller. The other way round, four
 * handlers subscribed to the controller keep the slider's maximum, position and buffered secondary
 * progress, and the buttons' pressed states, in step with it. setController moves those handlers
 * between controllers and resets the slider; button and slider commands do nothing while no
 * controller is set.
 */
package com.jalnetia.resmd.cine;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.jalnetia.resmd.base.R;

import calrinor.client.CinematicController;
import calrinor.client.CinematicPlaybackState;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.UiDispatcherUtil;

/**
 * This class is the control that is overlayed on top of the Cinematic View for
 * the user to control the Cinematic playback. It is composed of a progress bar,
 * to visually indicate how much of the cine has been buffered on the client
 * side, a seek bar, that represents how much of the cine has played on the
 * server side, and the play reverse, pause, and play forward buttons.
 */
public class CinematicControl extends LinearLayout {

    /**
     * Current controller: null until setController is called, and null again after
     * setController(null).
     */
    private CinematicController controller;
    /**
     * Created on the constructing thread, so runnables posted to it update the buttons on that
     * thread.
     */
    private Handler handler;
    private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> touchNotifier;
    /**
     * The same handler instances are reused for every controller so they can be removed from the
     * old one when setController runs again; fresh instances could not be unsubscribed.
     */
    private final OnMaxFrameCountChanged onMaxFrameCountChanged = new OnMaxFrameCountChanged();
    private final OnCurrentFrameIndexChanged onCurrentFrameIndexChanged = new OnCurrentFrameIndexChanged();
    private final OnFrameReceived onFrameReceived = new OnFrameReceived();
    private final OnPlaybackStateChanged onPlaybackStateChanged = new OnPlaybackStateChanged();

    public CinematicControl(Context context) {
        super(context);
        sharedInit();
    }

    public CinematicControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedInit();
    }

    public CinematicControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sharedInit();
    }

    private void sharedInit() {
        handler = new Handler();
        touchNotifier = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.cinematiccontrol, this);

        // Setup the play buttons
        ButtonTouchListener buttonPressed = new ButtonTouchListener();
        ((CinematicButton) this.findViewById(R.id.reverse_button)).setOnTouchListener(buttonPressed);
        ((CinematicButton) this.findViewById(R.id.pause_button)).setOnTouchListener(buttonPressed);
        ((CinematicButton) this.findViewById(R.id.play_button)).setOnTouchListener(buttonPressed);

        // Setup the slider 
        SeekBar slider = (SeekBar) this.findViewById(R.id.cinematic_slider);
        slider.setOnSeekBarChangeListener(new SliderChangedListener());
    }

    /**
     * The handlers move from the previous controller to the new one. Progress is reset even when
     * null is passed.
     */
    public void setController(CinematicController controller) {
        // Unsubscribe first so a replaced controller no longer drives this slider or these
        // buttons.
        if (this.controller != null) {
            this.controller.removeMaxFrameCountChangedHandler(onMaxFrameCountChanged);
            this.controller.removeCurrentFrameIndexChangedHandler(onCurrentFrameIndexChanged);
            this.controller.removeFrameReceivedHandler(onFrameReceived);
            this.controller.removePlaybackStateChangedHandler(onPlaybackStateChanged);
        }
        this.controller = controller;
        if (controller != null) {
            controller.addMaxFrameCountChangedHandler(onMaxFrameCountChanged);
            controller.addCurrentFrameIndexChangedHandler(onCurrentFrameIndexChanged);
            controller.addFrameReceivedHandler(onFrameReceived);
            controller.addPlaybackStateChangedHandler(onPlaybackStateChanged);
        }
        resetProgress();
    }

    /**
     * Zeroes both the played position and the buffered secondary progress; the slider maximum is
     * left as it is until the next max-frame-count event.
     */
    public void resetProgress() {
        // Reset the seek bar to the start
        ((SeekBar) this.findViewById(R.id.cinematic_slider)).setProgress(0);
        ((SeekBar) this.findViewById(R.id.cinematic_slider)).setSecondaryProgress(0);
        ((SeekBar) this.findViewById(R.id.cinematic_slider)).invalidate();
    }

    public CinematicController getController() {
        return controller;
    }

    public void addTouchHandler(EventHandler<EmptyArgs> h) {
        touchNotifier.add(h);
    }

    public void removeTouchHandler(EventHandler<EmptyArgs> h) {
        touchNotifier.remove(h);
    }

    public void removeAllTouchHandler() {
        touchNotifier.removeAll();
    }

    /**
     * This class listens for button touches, and changes the playback direction
     * on the controller
     */
    private class ButtonTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Let any listeners know about this touch
            UiDispatcherUtil.invoke(touchNotifier, this, EmptyArgs.getInstance());

            // Without a controller the touch is not consumed, although listeners were already
            // notified above.
            if (controller == null)
                return false;

            // Only the down event sends a command; the move and up events of the same touch are
            // consumed with no effect. Any id other than reverse or play, including pause, pauses.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                int id = v.getId();
                if (id == R.id.reverse_button) {
                    controller.playReverse();
                } else if (id == R.id.play_button) {
                    controller.playForward();
                } else {
                    controller.pause();
                }
            }

            return true;
        }
    }

    private class OnMaxFrameCountChanged implements EventHandler<EmptyArgs> {
        private OnMaxFrameCountChanged() {
        }

        /**
         * The slider range becomes 0 to the max frame count, so slider progress values map one to
         * one onto frame indexes.
         */
        public void invoke(Object sender, EmptyArgs e) {
            ((SeekBar) CinematicControl.this.findViewById(R.id.cinematic_slider)).setMax(controller.getMaxFrameCount());
        }
    }

    private class OnPlaybackStateChanged implements EventHandler<EmptyArgs> {
        private OnPlaybackStateChanged() {
        }

        /**
         * Exactly one flag is set for each of the three handled states; any other state leaves all
         * three buttons unpressed.
         */
        public void invoke(Object sender, EmptyArgs e) {
            boolean pause = false;
            boolean play = false;
            boolean reverse = false;

            switch (controller.getPlaybackState()) {
            case PlayReverse:
                reverse = true;
                break;

            case Paused:
                pause = true;
                break;

            case PlayForward:
                play = true;
                break;
            }

            final boolean finalPlay = play;
            final boolean finalReverse = reverse;
            final boolean finalPause = pause;
            // The flags are copied into finals for the runnable, and the pressed states are
            // applied through the handler on its thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    ((CinematicButton) CinematicControl.this.findViewById(R.id.reverse_button)).setPressed(finalReverse);
                    ((CinematicButton) CinematicControl.this.findViewById(R.id.play_button)).setPressed(finalPlay);
                    ((CinematicButton) CinematicControl.this.findViewById(R.id.pause_button)).setPressed(finalPause);

                }
            });

        }
    }

    private class OnCurrentFrameIndexChanged implements EventHandler<EmptyArgs> {
        private OnCurrentFrameIndexChanged() {
        }

        /**
         * Moves the thumb to the controller's current frame; the resulting onProgressChanged call
         * has fromUser false, so touch listeners are not notified.
         */
        public void invoke(Object sender, EmptyArgs e) {
            ((SeekBar) CinematicControl.this.findViewById(R.id.cinematic_slider)).setProgress(controller.getCurrentFrameIndex());
        }
    }

    private class OnFrameReceived implements EventHandler<EmptyArgs> {
        private OnFrameReceived() {
        }

        /**
         * Adds one buffered step per received frame, counting up from the 0 set by resetProgress;
         * after ten frames the secondary bar sits at 10 of the max frame count.
         */
        public void invoke(Object sender, EmptyArgs e) {
            SeekBar seekBar = (SeekBar) CinematicControl.this.findViewById(R.id.cinematic_slider);
            seekBar.setSecondaryProgress(seekBar.getSecondaryProgress() + 1);
        }
    }

    private class SliderChangedListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * True between the start and the stop of a drag on the slider; only then do progress
         * changes seek the controller.
         */
        private boolean isTracking;

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser)
                UiDispatcherUtil.invoke(touchNotifier, this, EmptyArgs.getInstance());

            if (isTracking && controller != null) {
                controller.setCurrentFrameIndex(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Starting a drag pauses playback so the controller does not advance while the user
            // picks a frame.
            isTracking = true;
            if (controller != null) {
                controller.setPlaybackState(CinematicPlaybackState.Paused);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isTracking = false;
        }
    }

}
