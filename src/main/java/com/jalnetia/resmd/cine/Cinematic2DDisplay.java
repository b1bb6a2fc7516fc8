package com.jalnetia.resmd.cine;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnetia.resmd.ResMDApplication;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.VersionCompatibility;
import com.jalnetia.view.gestures.SingleFingerGestureListener;
import com.jalnetia.view.gestures.SingleTapGestureListener;

import java.util.HashMap;
import java.util.Map;

import calrinor.android.client.ui.ViewProxyImpl;
import calrinor.client.CinematicController;
import calrinor.client.CinematicPlaybackState;
import calrinor.client.Framework;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;

/**
 * Overlay that hosts a Cinematic2DView, its playback controls and a frame rate readout, and fades
 * the controls out after a period with no touches.
 */
public class Cinematic2DDisplay extends RelativeLayout {

    private Handler handler;

    private RelativeLayout cineLayout;
    private RelativeLayout cineControlsLayout;

    private Cinematic2DView cineView;

    private CinematicControl control;

    private TextView frameRateTextView;

    // This is the milliseconds of inactivity before the UI goes away.
    private static final long FADE_DELAY = 3000;

    // This is the minimum number of milliseconds before a new post of the inactivity
    // timeout will occur.  If a post request is made inside of the "dead" window, it will
    // be ignored.  The reason for this is to cover the case when a the user continually
    // taps the screen repeatedly, which would continuously move the expected dismissal time.
    private static final long FADE_DEAD = 500;

    /**
     * Also the initial frame rate slider position; at 15 the controller starts with a frame delta
     * of 1000 / 15 = 66 ms.
     */
    private static final int CINE_DEFAULT_FRAMERATE = 15;    // frames per second
    private static final int CINE_MAX_FRAMES = 200;
    private static final int CINE_ENCODING_QUALITY = 80;
    
    /**
     * Both flags are read and written from controller callbacks and UI listeners without locking.
     */
    boolean isCineUIShowing = false;
    boolean isBuffering = false;

    // The timestamp of when the last post request was made to dismiss the controls
    long lastPostForInactivity = 0;

    public Cinematic2DDisplay(Context context) {
        super(context);
        sharedInit();
    }

    public Cinematic2DDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedInit();
    }

    public Cinematic2DDisplay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sharedInit();
    }

    /**
     * Shared by all constructors; the inflated layout must contain the cine2DLayout,
     * cineControlsLayout, cinematicControl and frameRateTextView ids or the casts and calls below
     * fail.
     */
    private void sharedInit() {
        handler = new Handler();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.cine2d_layout, this);

        cineLayout = (RelativeLayout) this.findViewById(R.id.cine2DLayout);
        cineControlsLayout = (RelativeLayout) this.findViewById(R.id.cineControlsLayout);

        control = (CinematicControl) this.findViewById(R.id.cinematicControl);
        control.addTouchHandler(touchListener);

        frameRateTextView = (TextView) this.findViewById(R.id.frameRateTextView);
    }

    /**
     * Only the first call builds the view and controller; later calls do nothing until shutdown()
     * clears cineView. The context must be an Activity, because it is cast to one to read the
     * display metrics.
     */
    public void setupWithFramework(Framework framework) {
        if (cineView == null) {
            // Kill the running handler.  This will be re-posted once buffering has finished
            handler.removeCallbacks(inactivityTimeoutHandler);

            // Make the layout the correct visbility for the scrolling part to be visible
            cineControlsLayout.setVisibility(View.VISIBLE);

            // Create a Cinematic 2D view
            cineView = new Cinematic2DView(getContext(), framework);
            // The cine view fills its parent, so controls added earlier would be drawn underneath
            // it until brought to the front below.
            RelativeLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            cineLayout.addView(cineView, layoutParams);

            // Make sure the controls are overlayed the cine view for clickability
            cineControlsLayout.bringToFront();
            // Brought forward after the controls so the frame rate text stays on top of them too.
            RelativeLayout frameRateLayout = (RelativeLayout) this.findViewById(R.id.frameRateTextLayout);
            frameRateLayout.bringToFront();

            // Get the metrcis for the screen
            Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            // Apply the touch recognizers
            cineView.attachSingleTapGestureRecognizer(onSingleTapGestureHandler, metrics);
            cineView.attachSingleFingerGestureRecognizer(singleFingerGestureHandler, metrics);

            // Fire off a layout request, so that the cine view will appear on the screen
            Cinematic2DDisplay.this.requestLayout();

            // Marking buffering blocks DisplayControls() from scheduling a fade until every frame
            // has arrived.
            isCineUIShowing = true;
            isBuffering = true;
                       
            // The CalriNor 3.0 protocol is chosen only for servers that report it; every other
            // server gets the latest protocol version.
            Server currentServer = ResMDApplication.getCurrentServerConnection().getServer();      
            CinematicController.PWServerVersion serverVersion;
            if (VersionCompatibility.doesServerUsePW_3_0(currentServer)) {
            	serverVersion = CinematicController.PWServerVersion.PWServerVersion_3_0;
            } else {
            	serverVersion = CinematicController.PWServerVersion.PWServerVersion_Latest;
            }
                        
            // Create a controller to control that view
            final CinematicController controller = new CinematicController(framework, new ViewProxyImpl(cineView), serverVersion);
            // These counts are in frames, and the delta is in milliseconds per frame.
            controller.setMinimumBufferSize(60);
            controller.setFrameRequestSize(30);
            controller.setFrameDeltaT(1000 / CINE_DEFAULT_FRAMERATE);

            // Buffering is complete once the valid frame count reaches the maximum; only then does
            // the fade timer start and paused playback switch to forward.
            controller.addValidFramesChangedHandler(new EventHandler<EmptyArgs>() {

                @Override
                public void invoke(Object sender, EmptyArgs e) {
                    // Determine when the cine has finished buffering
                    if (controller.getMaxFrameCount() == controller.getValidFrames().length) {
                        isBuffering = false;
                        // This post does not update lastPostForInactivity, so the first tap after
                        // buffering can always reschedule the timer.
                        handler.postDelayed(inactivityTimeoutHandler, FADE_DELAY);
                        if (controller.getPlaybackState() == CinematicPlaybackState.Paused)
                            controller.setPlaybackState(CinematicPlaybackState.PlayForward);
                    }
                }
            });

            // The counter persists for the life of the controller. The readout first updates on
            // frame 10, then on every fifth frame.
            controller.addCurrentFrameIndexChangedHandler(new EventHandler<EmptyArgs>() {
            	
            	int frameCounter = 0;

                @Override
                public void invoke(Object sender, EmptyArgs e) {
                	frameCounter++;
                	
                	//We don't need to be too constantly updating this...every 5 frames is fine
                	// This approach will give FPS = fps/5 frames/second.  
                    if (frameCounter > 5 && frameCounter%5 == 0) {
                        // Posted to the handler because the text view must be changed on the
                        // thread that created this display.
                        handler.post(new Runnable() {
                        	
                            @Override
                            public void run() {
                                frameRateTextView.setText(String.format("%d %s", Math.round(controller.getPresentationFramesPerSecond()), getResources().getString(R.string.fps)));

                            }
                        });
                    }

                }

            });

            // Pass over the controller to the control
            control.setController(controller);

            // Create the parameters for the rest call, add the various parameters
            Map<String, Object> args = new HashMap<String, Object>();
            // MaxFrameCount of 200 caps the generated cine length, and EncodingQuality of 80 is
            // passed unchanged to the server's GenerateCine command.
            args.put("CinematicId", controller.getCinematicId());
            args.put("EncodingQuality", CINE_ENCODING_QUALITY);
            args.put("MaxFrameCount", CINE_MAX_FRAMES);

            // Send the cine generateion request
            framework.getWebClient().queueCommand("GenerateCine", args);

            // Setup the frame rate slider
            SeekBar frameRateSlider = (SeekBar) this.findViewById(R.id.frameRateSeekBar);
            // The slider value is read directly as frames per second.
            frameRateSlider.setProgress(CINE_DEFAULT_FRAMERATE);
            frameRateSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Do nothing

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Do nothing

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                	// Only user drags keep the controls alive; programmatic changes such as the
                	// initial setProgress do not.
                	if (fromUser) {
                		//User is adjusting FPS, so keep the cine UI showing for as long as they keep manipulating it.
                		DisplayControls();
                	}
                	
                    // This clamp avoids division by zero: progress 0 becomes 1, giving a delta of
                    // 1000 ms.
                    if (progress < 1)
                        progress = 1;
                    if (fromUser) {
                    	controller.setFrameDeltaT(1000 / progress);
                    }
                }
            });
        }
    }

    /**
     * Safe to call more than once, since it does nothing once cineView is null. The pending fade
     * is cancelled first so it cannot fire on a torn-down view.
     */
    public void shutdown() {
        if (cineView != null) {
            handler.removeCallbacks(inactivityTimeoutHandler);
            CinematicController controller = control.getController();
            if (controller != null) {
            	// Playback is paused and the controller detached from the control before the
            	// server is told to destroy the cine, so no further control callbacks reach it.
            	controller.setPlaybackState(CinematicPlaybackState.Paused);
                control.setController(null);

                // Send off a call to destroy the cine controller
                Map<String, Object> args = new HashMap<String, Object>();
                args.put("CinematicId", controller.getCinematicId());
                // The current frame index must be read before dispose().
                args.put("CurrentFrameIndex", controller.getCurrentFrameIndex());
                cineView.getFramework().getWebClient().queueCommand("DestroyCine", args);

                controller.dispose();
            }
            cineLayout.removeView(cineView);
            cineView = null;
        }
    }

    /**
     * This is the point that is invoked when the inactivity timeout of not
     * touching the cine view expires, and the cine controls fade and are set to
     * gone
     */
    private Runnable inactivityTimeoutHandler = new Runnable() {

        @Override
        public void run() {

            isCineUIShowing = false;

            // Fade to an alpha of 0
            AlphaAnimation toBlank = new AlphaAnimation(1f, 0f);
            toBlank.setDuration(1000);
            // The listener is set after startAnimation; this works because the animation only
            // begins on the next draw.
            toBlank.setFillAfter(false);
            cineControlsLayout.startAnimation(toBlank);
            toBlank.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Do nothing

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Do nothing

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    cineControlsLayout.setVisibility(View.GONE);

                }
            });
        }
    };

    /**
     * This is a listener that is applied to the cine controls, which is fired
     * when the user touches the cine controls
     */
    private EventHandler<EmptyArgs> touchListener = new EventHandler<EmptyArgs>() {

		@Override
		public void invoke(Object sender, EmptyArgs e) {
			DisplayControls();
		}
    };
    
  
    /**
     * Ignored while buffering. If the controls are hidden, they fade in over 100 ms and only then
     * is the timer posted. If they are already showing, the timer is rescheduled at most once per
     * FADE_DEAD window.
     */
    private void DisplayControls() {
    	if (!isBuffering) {   
    		if (!isCineUIShowing) {
                //Controls are not visible, so let's show them
            	isCineUIShowing = true;
                AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(100);
                fadeIn.setFillAfter(true);
                cineControlsLayout.setVisibility(View.VISIBLE);
                cineControlsLayout.startAnimation(fadeIn);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Do nothing
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // Do nothing
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        cineControlsLayout.setVisibility(View.VISIBLE);
                        handler.postDelayed(inactivityTimeoutHandler, FADE_DELAY);
                        lastPostForInactivity = System.currentTimeMillis();
                    }
                });            	
            } else {
                //Controls are visible and the user re-interacted with them.  Let's check to make sure there isn't going to be a conflict
                //if we post this new inactivity timeout
                long currentTime = System.currentTimeMillis();
                long timeSinceLastPost = currentTime - lastPostForInactivity;
                // For example, taps at 0, 200 and 600 ms after a post reschedule only on the 600
                // ms tap, moving the fade to 3600 ms.
                if (timeSinceLastPost > FADE_DEAD) {
                    //We can safely post this new timeout, as the time elapsed since the last post has hit the 'DEAD' range.
                    handler.removeCallbacks(inactivityTimeoutHandler);
                    handler.postDelayed(inactivityTimeoutHandler, FADE_DELAY);
                    lastPostForInactivity = currentTime;
                }
            }    		
    	}
    }

    /**
     * This listener receives notification of the user tapping the cine view
     * control
     */
    private SingleTapGestureListener onSingleTapGestureHandler = new SingleTapGestureListener() {

        @Override
        public void singleTapGesture(PointF p) {
            DisplayControls();
        }
    };

    /**
     * This listener receives scrolling events from the user scrolling the
     * screen
     */
    private SingleFingerGestureListener singleFingerGestureHandler = new SingleFingerGestureListener() {

        private PointF startSliceScrollLocation;
        private int startCurrentFrameIndex;

        @Override
        public void singleFingerGestureBeginTapMove(PointF p) {
            // Do nothing
        }

        @Override
        public void singleFingerGestureBeginMove(PointF p) {
            // Save off the location of the start of the scroll. Also save off
            // which index of the cine we started at.
            startSliceScrollLocation = p;
            // Assumes the controller is set; a drag before setupWithFramework or after shutdown
            // would hit a null controller.
            startCurrentFrameIndex = control.getController().getCurrentFrameIndex();
        }

        @Override
        public void singleFingerGestureTapMove(PointF p) {
            // Do nothing
        }

        @Override
        public void singleFingerGestureMove(PointF p) {
            // Determine the amount of scrolling that the user has done
            float yLocationDelta = p.y - startSliceScrollLocation.y;

            // base the scrolling on the fraction of the view height moved, scaled to the frame count
            int amountToScroll = (int) (yLocationDelta * control.getController().getMaxFrameCount() / (float) cineView.getHeight());

            // Playback is paused only once the drag covers at least one whole frame, so a tiny
            // jitter does not stop it.
            if (amountToScroll != 0) {
            	CinematicPlaybackState playbackstate = control.getController().getPlaybackState();
                if (playbackstate != CinematicPlaybackState.Paused)
                    control.getController().setPlaybackState(CinematicPlaybackState.Paused);
                // Computed from the frame index at the start of the drag rather than accumulated,
                // so rounding error does not build up. The result may go outside the frame range.
                control.getController().setCurrentFrameIndex(startCurrentFrameIndex - amountToScroll);
            }
        }

        @Override
        public void singleFingerGestureEndTapMove() {
            // Do nothing
        }

        @Override
        public void singleFingerGestureEndMove() {
            // Do nothing
        }
    };
}
