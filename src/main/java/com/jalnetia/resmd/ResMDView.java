package com.jalnetia.resmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;

import com.jalnetia.util.Log;
import com.jalnetia.view.gestures.GestureFramework;
import com.jalnetia.view.gestures.GestureRecognizer;
import com.jalnetia.view.gestures.ShakeGesture;
import com.jalnetia.view.gestures.SingleFingerGestureRecognizer;
import com.jalnetia.view.gestures.SingleFingerHorizontalSwipeRecognizer;
import com.jalnetia.view.gestures.SingleTapGestureListener;
import com.jalnetia.view.gestures.SingleTapGestureRecognizer;
import com.jalnetia.view.gestures.TwoFingerMoveGestureRecognizer;
import com.jalnetia.view.gestures.TwoFingerPinchGestureRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import org.jdom.Element;

import calrinor.android.client.ui.View;
import calrinor.client.CalriNorPoint;
import calrinor.event.EventHandler;
import calrinor.ui.KeyCode;
import calrinor.ui.KeyboardEventType;
import calrinor.ui.Modifiers;
import calrinor.ui.MouseButtons;
import calrinor.ui.MouseEventType;
import calrinor.ui.CalriNorKeyboardEventArgs;
import calrinor.ui.CalriNorMouseEventArgs;
import calrinor.util.StringUtil;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlStateLock;
import calrinor.xml.XmlUtility;

/**
 * An XML state-managed view which works with
 * {@link com.jalnetia.resmd.ResMDFramework}.
 */
public class ResMDView extends View implements IResMDView {
   
    /**
     * Defines the different possible interaction modes for a view.
     * 
     * <ul>
     * 
     * <li><code>Normal</code> - The view uses the normal interaction mode for
     * the viewer application, with all gesture recognizers attached.</li>
     * 
     * <li><code>BenchTestMode</code> - The view's interaction mode is
     * restricted: it only allows fine scroll.</li>
     * 
     * </ul>
     * 
     */
    public enum InteractionMode {
        Normal, BenchTestMode
    };

    /**
     * Defines the different possible types of views and layouts.
     * 
     * <ul>
     * 
     * <li><code>Mode2D</code> - A view of a single 2D series.</li>
     * 
     * <li><code>Mode3D</code> - A view of a single 3D series.</li>
     * 
     * <li><code>ModeMIPMPR</code> - A view of a MIP or an MPR series.</li>
     * 
     * <li><code>Mode1x2</code> - An image layout of two views, arranged one
     * over the other in a single column.</li>
     * 
     * <li><code>Mode2X1</code> - An image layout of two views, arranged side by
     * side in a single row.</li>
     * 
     * <li><code>ModeFullScreen</code> - A single view that is resized to fill
     * the enstire available display, with all artifacts removed.</li>
     * 
     * </ul>
     * 
     */
    public enum Mode {
        Mode2D, Mode3D, ModeMIPMPR, Mode1X2, Mode2X1, ModeFullScreen
    };

    private final SharedPreferences preferences;
    private final Display display;

    private static final String TAG = "ResMDView";
    private InteractionMode interactionMode;
    private float detentCache = 0.0f;

    private final ResMDHorizontalSwipeListener swipeListener;

    private final ResMDZoomListener zoomListener;
    private final ResMDTranslateListener translateListener;
    private final ResetShakeListener shakeListener;

    // track mouse position, buttons, and state, for duplicating states
    private double lastMouseX;
    private double lastMouseY;
    private MouseButtons lastChangeButtons;
    private boolean isMouseDown = false;
    private boolean isPaused = false;

    public static final EnumSet<MouseButtons> noButtons = EnumSet
            .copyOf(Arrays.asList(MouseButtons.None));
    public static final EnumSet<Modifiers> noModifiers = EnumSet
            .copyOf(Arrays.asList(Modifiers.None));

    private GestureFramework gestureFramework;

    /**
     * When set, interaction with this view is disabled.
     */
    private boolean interactionDisabled;

    /**
     * Only used for Collaboration viewer's that cannot interact with a
     * particular view (because they don't have control)
     */
    private boolean collaborationHostAllowsInteraction;

    // Tracks whether the current application interaction mode allows
    // interaction with this view.
    private boolean appModeInteractionAllowed;
    private final FineScrollListener fineScroller;

    private ShakeGesture shake;

    /** View GUID. */
    private String viewGuid;

    /** XML path to the view's entry in the view list section. */
    private String viewPath;

    private Mode mode;

    private String viewType;

    /**
     * Constructor.
     * 
     * @param context
     *            The Context that this view occupies.
     * @param framework
     *            The parent ResMD framework for this view.
     * @param display
     *            The display on which this view will be shown.
     * @param interactionMode
     *            The initial interaction mode for this view.
     */
    public ResMDView(final Context context, final ResMDFramework framework,
            final Display display, final InteractionMode interactionMode) {
        super(context, framework);
        this.preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        this.display = display;

        this.interactionMode = interactionMode;

        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // The swipe listener starts on the acquisition pane. reset() points it back to the same
        // pane path.
        this.swipeListener = new ResMDHorizontalSwipeListener(this,
                "/MipMprView/AcquisitionPane", framework);
        this.zoomListener = new ResMDZoomListener(this);
        this.translateListener = new ResMDTranslateListener(this);
        this.shakeListener = new ResetShakeListener(this);
        this.gestureFramework = new GestureFramework();

        // Only Normal mode gets the scroll, window-level, pan, pinch and swipe recognizers. The
        // single-tap fine scroll recognizer is added in every mode, which is what keeps
        // BenchTestMode limited to fine scroll.
        if (interactionMode == InteractionMode.Normal) {
            final SingleFingerGestureRecognizer scrollWL = new SingleFingerGestureRecognizer(
                    new ResMDScrollWLListener(this), metrics);
            this.gestureFramework.addGestureRecognizer(scrollWL);
            final TwoFingerMoveGestureRecognizer pan = new TwoFingerMoveGestureRecognizer(
                    this.translateListener, metrics);
            this.gestureFramework.addGestureRecognizer(pan);
            final GestureRecognizer zoom = new TwoFingerPinchGestureRecognizer(
                    this.zoomListener, metrics);
            this.gestureFramework.addGestureRecognizer(zoom);
            final SingleFingerHorizontalSwipeRecognizer mpr = new SingleFingerHorizontalSwipeRecognizer(
                    this.swipeListener, metrics);
            this.gestureFramework.addGestureRecognizer(mpr);
        }
        this.fineScroller = new FineScrollListener(this);
        final SingleTapGestureRecognizer fineScroll = new SingleTapGestureRecognizer(
                this.fineScroller, metrics);
        this.gestureFramework.addGestureRecognizer(fineScroll);

        this.shake = new ShakeGesture(context, shakeListener);

    }

    /**
     * Attaches a SingleTapGestureListener to this ResMDView, so that the
     * listener's gesture methods are called on a single tap gesture on display
     * media shown by this view.
     * 
     * @param my
     *            The SingleTapGestureListener to attach.
     */
    @Override
    public void attachSingleTapGestureRecognizer(final SingleTapGestureListener my) {
        final DisplayMetrics metrics = new DisplayMetrics();
        this.display.getMetrics(metrics);
        final SingleTapGestureRecognizer fullscreenTap = new SingleTapGestureRecognizer(
                my, metrics);
        this.gestureFramework.addGestureRecognizer(fullscreenTap);
    }

    /**
     * Updates the paused state and enables shake-to-reset functionality in the
     * view if required.
     */
    @Override
    public void onResume() {
        if (this.interactionMode == InteractionMode.Normal) {
            if (this.preferences.getBoolean("preference_shake_to_reset", false)) {
                this.shake.connect();
            }
        }
        // Shake detection is only connected in Normal mode and only when the shake-to-reset
        // preference is on, which defaults to off. onPause disconnects it in every mode.
        this.isPaused = false;
    }

    /**
     * Updates the paused state, disconnects shake detection and releases a
     * pending mouse press.
     */
    @Override
    public void onPause() {
        this.shake.disconnect();
        // The pending press is released before isPaused is set, because queueMouseCommand drops
        // every event once the view is paused.
        if (this.isMouseDown) {
            Log.d(TAG, "Sending mouse-up on pause.");
            this.queueMouseCommand(this.createMouseUp());
        }
        this.isPaused = true;
    }

    /**
     * Creates and returns a mouse up event at the previous coordinates queued
     * in this view since a mouse down.
     * 
     * @return A CalriNorMouseEventArgs representing the mouse up event.
     */
    private CalriNorMouseEventArgs createMouseUp() {
        final CalriNorMouseEventArgs up = new CalriNorMouseEventArgs(
                this.getViewName(), MouseEventType.MouseUp, this.lastMouseX,
                this.lastMouseY, 0, this.lastChangeButtons, ResMDView.noButtons,
                ResMDView.noModifiers);
        return up;
    }

    /**
     * Returns the ResMDView.Mode that identifies the type of this view.
     * 
     * @return The ResMDView.Mode that identifies the type of this view.
     */
    @Override
    public Mode getMode() {
        return this.mode;
    }

    /**
     * Returns a boolean value identifying whether this view is a 2D view.
     * 
     * @return true if this is a 2D view, otherwise false.
     */
    public boolean is2D() {
        return this.mode == Mode.Mode2D;
    }

    /**
     * Returns a boolean value identifying whether this view is a 3D view.
     * 
     * @return true if this is a 3D view, otherwise false.
     */
    public boolean is3D() {
        return this.mode == Mode.Mode3D;
    }

    /**
     * Returns a boolean value identifying whether this view is an
     * MIP/MPR-specific view.
     * 
     * @return true if this is an MIP/MPR view, otherwise false.
     */
    public boolean isMIPMPR() {
        return this.mode == Mode.ModeMIPMPR;
    }

    /**
     * Sets the ResMDView.Mode for this view to mode and refreshes the view if
     * it changed.
     * 
     * @param mode
     *            The new mode for this view.
     */
    @Override
    public void setViewMode(final Mode mode) {
        // The view refreshes only when the mode actually changes. Setting the same mode again does
        // nothing.
        if (this.mode != mode) {
            this.mode = mode;
            this.refresh();
        }
    }

    /**
     * Returns the XML path (in the view's state) to the state elements
     * specific to this view's mode.
     * 
     * @return The XML path (in the view's state) to the state elements specific
     *         to this view's mode.
     */
    public String getViewModePath() {
        // A null mode, and the layout and full-screen modes, give null. Callers treat null as
        // having no mode-specific state, so they skip handler registration and state writes.
        if (this.mode != null) {
            switch (this.mode) {
            case Mode2D:
                return "/Single2DView";
            case Mode3D:
                return "/Single3DView";
            case ModeMIPMPR:
                return "/MipMprView";
            default:
                break;
            }
        }
        return null;
    }

    /**
     * Updates the variable for determining whether interactions with this view
     * should be allowed. Interaction is not allowed when the interaction mode
     * for the view is Annotate, and the annotation type is Text (Text3D for 3D
     * views).
     */
    protected void updateAppModeInterationAllowed() {
        final String viewModePath = this.getViewModePath();
        if (viewModePath != null) {
            final String interactionMode = this.framework.getState().getValue(
                    viewModePath + "/InteractionMode");
            final String annotationType = this.framework.getState().getValue(
                    viewModePath + "/Annotation/Type");
            // Interaction is blocked only while the mode-specific InteractionMode is "Annotate"
            // and the annotation type is "Text" for non-3D views or "Text3D" for 3D views. Any
            // other combination, or a view with no mode path, allows interaction.
            if ("Annotate".equals(interactionMode)
                    && ((this.mode != Mode.Mode3D && "Text"
                            .equals(annotationType)) || (this.mode == Mode.Mode3D && "Text3D"
                            .equals(annotationType)))) {
                this.appModeInteractionAllowed = false;
                // Any press still in progress is released when interaction becomes blocked, so the
                // server does not keep a drag that can no longer be ended through gestures.
                if (this.isMouseDown) {
                    this.queueMouseCommand(this.createMouseUp());
                }
                return;
            }
        }
        this.appModeInteractionAllowed = true;
    }

    /**
     * Removes any EventHandlers registered with this view's state.
     */
    protected void removeAppStateListeners() {
        final String viewModePath = this.getViewModePath();
        if (viewModePath != null) {
            this.framework.getState()
                    .getStateManager()
                    .removeValueChangedHandler(
                            viewModePath + "/InteractionMode",
                            this.updateAppModeInteractionAllowedHandler);
            this.framework
                    .getState()
                    .getStateManager()
                    .removeValueChangedHandler(
                            viewModePath + "/Annotation/Type",
                            this.updateAppModeInteractionAllowedHandler);

        }
    }

    /**
     * Sets the viewName to newName and then updates event processing and
     * interaction related data for this view, regarding the application of
     * event handlers and the path where the view's title can be found within
     * the view's state.
     * 
     * @param newName
     *            The new view name to set.
     */
    @Override
    public void setViewName(final String newName) {
        // The handlers are removed under the old mode path before anything else changes. The mode
        // is not changed here, so removal and re-registration use the same path.
        this.removeAppStateListeners();

        // The view path stays null when the name is empty, when /ViewList is absent, or when no
        // entry has a matching ViewName. The first matching entry wins.
        this.viewPath = null;
        if (!StringUtil.isNullOrEmpty(newName)) {
            final XmlStateLock stateLock = this.framework.getState()
                    .acquireLock();

            try {
                final Element viewListXml = stateLock.getTree("/ViewList",
                        false);

                if (viewListXml != null) {
                    final java.util.List<?> viewList = viewListXml
                            .getChildren();

                    for (final ListIterator<?> viewIter = viewList
                            .listIterator(); viewIter.hasNext();) {
                        final Element viewXml = (Element) viewIter.next();

                        if (XmlUtility.getText(viewXml, "ViewName").equals(
                                newName)) {
                            this.viewPath = "/ViewList/" + viewXml.getName();
                            break;
                        }
                    }
                }
            } catch (final NullPointerException e) {
                Log.e(TAG,
                        "Exception while finding the path for the view name: ",
                        e);
            } finally {
                stateLock.release();
            }

            // The state handlers are registered only for a non-empty name. An empty name leaves
            // the view with no listeners, and updateAppModeInterationAllowed then depends on the
            // current mode alone.
            final String viewModePath = this.getViewModePath();
            if (viewModePath != null) {
                this.framework.getState()
                        .getStateManager()
                        .addValueChangedHandler(
                                viewModePath + "/InteractionMode",
                                this.updateAppModeInteractionAllowedHandler);
                this.framework
                        .getState()
                        .getStateManager()
                        .addValueChangedHandler(
                                viewModePath + "/Annotation/Type",
                                this.updateAppModeInteractionAllowedHandler);
            }
        }

        // The interaction flag is recomputed before the base class sees the new name, so the value
        // is already current when events start arriving for that name.
        this.updateAppModeInterationAllowed();
        super.setViewName(newName);
    }

    /** Handler which updates the state tracking the status of various app modes. */
    private final EventHandler<ValueChangedEventArgs> updateAppModeInteractionAllowedHandler = new EventHandler<ValueChangedEventArgs>() {
        @Override
        public void invoke(final Object sender, final ValueChangedEventArgs e) {
            ResMDView.this.updateAppModeInterationAllowed();
        }
    };

    /** Returns the XML path to the view's entry in the view list section. */
    public String getViewPath() {
        return this.viewPath;
    }

    /**
     * Converts trackball events into mouse wheel events (if the interaction
     * mode is allowed)
     * 
     * @return Always <code>false</code>
     */
    @Override
    public boolean onTrackballEvent(final MotionEvent event) {
        if (!this.isInteractionDisabled()) {
            // accumulate trackball movement as partial wheel rotations and
            // require at least 120 before firing an event
            this.detentCache += (event.getX() * 120) + (event.getY() * 120);
            final Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("EventType", MouseEventType.MouseWheel);
            parameters.put("Path", this.getViewName());
            parameters.put("Delta", this.detentCache);
            // Accumulated movement fires only once its magnitude exceeds 120, one wheel detent;
            // exactly 120 does not fire. For example, event X of 0.5 and Y of 0.6 add 60 + 72 =
            // 132, so one event with Delta 132 is queued and the cache returns to zero. Below the
            // threshold the cache carries over to the next trackball event.
            if (Math.abs(this.detentCache) > 120) {
                this.framework.getWebClient()
                        .queueCommand("InputEvent", parameters);
                this.detentCache = 0.0f;
            }
            // This logs on every trackball event, including ones below the threshold that queued
            // nothing.
            Log.d(TAG, "MouseWheel: " + parameters.toString());
        }
        return false;
    }

    /**
     * Passes touch events to the gesture framework, if one is attached.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // After onDestroy the gesture framework is null, so touches are reported as not handled.
        return this.gestureFramework != null ? this.gestureFramework
                .onTouchEvent(event) : false;
    }

    /**
     * Scale a point against image native resolution
     * 
     * @param source
     *            - the point in screen space
     * @return The point in image space.
     */
    public PointF scalePointToImage(final PointF source) {
        final CalriNorPoint localCalriNorPoint = new CalriNorPoint(source.x,
                source.y);
        final CalriNorPoint sourceCalriNorPoint = super
                .localToSource(localCalriNorPoint);
        final PointF sourcePoint = new PointF();
        sourcePoint.x = (float) sourceCalriNorPoint.getX();
        sourcePoint.y = (float) sourceCalriNorPoint.getY();
        return sourcePoint;
    }

    public void onFineScrollDown() {
        this.fineScroller.onFineScrollDown();
    }

    public void onFineScrollUp() {
        this.fineScroller.onFineScrollUp();
    }

    /**
     * Resets the view by sending a reset keyboard command through the
     * connection to the server, and resets the swipeListener's path to that for
     * the acquisition image pane.
     */
    @Override
    public void reset() {
        this.queueReset(this.getViewName());

        this.swipeListener
                .setCurrentPanePath("/MipMprView/AcquisitionPane");
    }

    /**
     * Queues a mouse command (MOUSE_DOWN, MOUSE_UP and MOUSE_MOVE recognized)
     * with the proper translation applied.
     * 
     * @param request
     *            The CalriNorMouseEventArgs describing the mouse move event to
     *            send.
     */
    public void queueMouseCommand(final CalriNorMouseEventArgs request) {
        if (!this.isPaused) {
            final java.util.List<MouseButtons> changeButtons = new ArrayList<MouseButtons>();
            changeButtons.add(request.getChangedButton());
            // The view name is checked after the event has been built but before anything is
            // queued or tracked, so a nameless event changes no state.
            if (request.getViewName() == null) {
                throw new RuntimeException(
                        "The getViewName() should never be null here!");
            }

            // A mouse-up is always sent, even when interaction is disabled or blocked by the app
            // mode, so the server never keeps a press that was started before the block. Other
            // events are only reported locally through notifyMouseEventQueued.
            if ((!this.isInteractionDisabled() && this.appModeInteractionAllowed)
                    || request.getEventType() == MouseEventType.MouseUp) {
                this.queueMouseEvent(request);
            } else {
                // Note the event, but do not send.
                this.notifyMouseEventQueued(request);
            }
            // Press tracking and the last position are updated whether or not the event was sent,
            // so createMouseUp can always release at the most recent coordinates with the button
            // that was pressed.
            switch (request.getEventType()) {
            case MouseDown:
                this.isMouseDown = true;
                this.lastChangeButtons = request.getChangedButton();
                break;
            case MouseUp:
                this.isMouseDown = false;
                break;
            default:
                break;
            }
            this.lastMouseX = request.getX();
            this.lastMouseY = request.getY();
            Log.d(TAG, "LastMouse: (" + this.lastMouseX + ","
                    + this.lastMouseY + ")");
        }
    }

    /**
     * Queues a keyboard command for this view's mode path.
     * 
     * @param path
     *            The path to which the command should be directed.
     * @param type
     *            The KeyboardEventType.
     * @param characterCode
     *            The character code to send.
     * @param keyCode
     *            The keycode to send.
     * @param modifiers
     *            Any modifier keys to send (Alt, Ctrl, etc)
     */
    public void queueKeyboardCommand(
            final String path,
            final KeyboardEventType type,
            final int characterCode,
            final KeyCode keyCode,
            final EnumSet<Modifiers> modifiers) {
        if (!this.isPaused && !this.isInteractionDisabled()) {
            final Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("EventType", type);
            parameters.put("Path", path);
            parameters.put("CharacterCode", characterCode);
            parameters.put("KeyCode", keyCode);
            parameters.put("Modifiers", Modifiers.intFromEnumSet(modifiers));
            Log.d(TAG, "queueKeyboardCommand: " + parameters);
            this.framework.getWebClient().queueCommand("InputEvent", parameters);
        }
    }

    /**
     * Queues a keyboard command.
     * 
     * @param path
     *            The path to which the command should be directed.
     * @param type
     *            The KeyboardEventType.
     * @param request
     *            The CalriNorKeyboardEventArgs representing the keyboard action
     *            to send.
     */
    public void queueKeyboardCommand(final String path,
            final KeyboardEventType type, final CalriNorKeyboardEventArgs request) {
        this.queueKeyboardCommand(path, type, request.getCharacterCode(),
                request.getKeyCode(), request.getModifiers());
    }

    /**
     * Queues a reset keyboard command, and disable the interaction mode (set it
     * to "Navigate" for this view.
     * 
     * @param path
     *            The path for which information should be reset.
     */
    public void queueReset(final String path) {
        // A key-down and key-up pair is sent with character code 0x104 and no key code. Both are
        // dropped while the view is paused or interaction is disabled, but the Navigate mode is
        // still written to state.
        this.queueKeyboardCommand(path, KeyboardEventType.KeyDown, 0x104,
                KeyCode.None, ResMDView.noModifiers);
        this.queueKeyboardCommand(path, KeyboardEventType.KeyUp, 0x104,
                KeyCode.None, ResMDView.noModifiers);
        this.setInteractionMode("Navigate");
    }

    /**
     * Queues a fine scroll mouse wheel command of one step up or down.
     * 
     * @param direction
     *            true to scroll up, false to scroll down.
     */
    public void queueFineScroll(final boolean direction) {
        if (!this.isPaused && !this.isInteractionDisabled()
                && this.appModeInteractionAllowed) {
            // direction true scrolls by +1 and false by -1, one wheel step at the last recorded
            // mouse position.
            int deltaY = -1;
            if (direction) {
                deltaY = 1;
            }
            final CalriNorMouseEventArgs mouseArgs = new CalriNorMouseEventArgs(
                    this.getViewName(), MouseEventType.MouseWheel,
                    this.lastMouseX, this.lastMouseY, deltaY,
                    MouseButtons.None, ResMDView.noButtons,
                    ResMDView.noModifiers);
            this.queueMouseCommand(mouseArgs);
        }
    }

    /**
     * Queues a translate image command for this view based on the values for
     * initialX, initialY, finalX, and finalY.
     * 
     * @param path
     *            The path for which to queue the translate command.
     * @param initialX
     *            The initial X-coordinate of the panning gesture.
     * @param initialY
     *            The initial Y-coordinate of the panning gesture.
     * @param finalX
     *            The final X-coordinate of the panning gesture.
     * @param finalY
     *            The final Y-coordinate of the panning gesture.
     * @param useInteractiveQuality
     *            Flag set to true if the image quality should be interactive.
     */
    public void queueTranslateImage(final String path, final double initialX,
            final double initialY, final double finalX, final double finalY,
            final boolean useInteractiveQuality) {
        if (!this.isPaused
                && !this.isInteractionDisabled()
                && this.appModeInteractionAllowed) {
            final Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("Path", path);
            parameters.put("InitialX", initialX);
            parameters.put("InitialY", initialY);
            parameters.put("FinalX", finalX);
            parameters.put("FinalY", finalY);
            parameters.put("UseInteractiveQuality", useInteractiveQuality);
            Log.d(TAG, "queueTranslateImage: " + parameters);
            this.framework.getWebClient().queueCommand("TranslateImage",
                    parameters);
        }
    }

    /**
     * Queues a translate image command for this view based on the values for
     * deltaX, deltaY.
     * 
     * @param path
     *            The path for which to queue the translate command.
     * @param guid
     *            The guid of the current viewer instance.
     * @param deltaX
     *            The amount of change of the X-coordinate for the panning
     *            gesture.
     * @param deltaY
     *            The amount of change of the Y-coordinate for the panning
     *            gesture.
     * @param useInteractiveQuality
     *            Flag set to true if the image quality should be interactive.
     */
    public void queueTranslateImage(final String path, final String guid,
            final double deltaX, final double deltaY,
            final boolean useInteractiveQuality) {
        if (!this.isPaused
                && !this.isInteractionDisabled()
                && this.appModeInteractionAllowed) {
            final Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("Path", path);
            parameters.put("ViewGuid", guid);
            parameters.put("DeltaX", deltaX);
            parameters.put("DeltaY", deltaY);
            parameters.put("UseInteractiveQuality", useInteractiveQuality);
            Log.d(TAG, "queueTranslateImage: " + parameters);
            this.framework.getWebClient().queueCommand("TranslateImage",
                    parameters);
        }
    }

    /**
     * Queues a zoom image command for this view based on the value of the input
     * zoom.
     * 
     * @param path
     *            The path for which to queue the zoom command.
     * @param x
     *            The X-location at which the zoom initiated.
     * @param y
     *            The Y-location at which the zoom initiated.
     * @param zoom
     *            Zoom factor.
     * @param useInteractiveQuality
     *            Flag set to true if the image quality should be interactive.
     */
    public void queueZoomImage(final String path, final double x,
            final double y, final double zoom,
            final boolean useInteractiveQuality) {
        if (!this.isPaused
                && !this.isInteractionDisabled()
                && this.appModeInteractionAllowed) {
            final Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("Path", path);
            parameters.put("X", x);
            parameters.put("Y", y);
            parameters.put("Zoom", zoom);
            parameters.put("UseInteractiveQuality", useInteractiveQuality);
            Log.d(TAG, "queueZoomImage: " + parameters);
            this.framework.getWebClient().queueCommand("ZoomImage", parameters);
        }
    }

    /**
     * Updates the interaction mode for the view to the state specified.
     * 
     * @param state
     *            The new interaction mode to use.
     */
    public void setInteractionMode(final String state) {
        final String viewTypePath = this.getViewModePath();
        if (viewTypePath != null) {
            this.framework.getState().setValue(
                    viewTypePath + "/InteractionMode", state);
        }
    }

    /**
     * Returns whether interaction is disabled for this view, either by the
     * interactionDisabled flag or by collaboration restrictions.
     * 
     * @return true if interaction is disabled.
     */
    public boolean isInteractionDisabled() {
        // Interaction is disabled unless the collaboration host flag has been set to true, because
        // that flag defaults to false.
        return this.interactionDisabled || !this.collaborationHostAllowsInteraction;
    }

    /**
     * Sets the interactionDisabled flag, which toggles whether interaction is
     * disabled for this view. Has nothing to do with collaboration.
     * 
     * @param interactionDisabled
     *            true to disable interaction with this view.
     */
    @Override
    public void setInteractionDisabled(final boolean interactionDisabled) {
        this.interactionDisabled = interactionDisabled;
    }

    /**
     * Set the interaction mode for this view.
     * 
     * @param interactionMode
     *            The new interaction mode to use.
     */
    @Override
    public void setInteractionMode(final InteractionMode interactionMode) {
        this.interactionMode = interactionMode;
    }

    /**
     * Returns the state of the collaboration interaction mode for this
     * ResMDView.
     * 
     * @return The state of the collaboration interaction mode for this
     *         ResMDView.
     */
    public boolean getCollaborationHostAllowsInteraction() {
        return this.collaborationHostAllowsInteraction;
    }

    /**
     * Sets whether the collaboration host allows interaction with this view.
     * 
     * @param collaborationHostAllowsInteraction
     *            true if interaction is allowed by the collaboration host.
     */
    @Override
    public void setCollaborationHostAllowsInteraction(
            final boolean collaborationHostAllowsInteraction) {
        this.collaborationHostAllowsInteraction = collaborationHostAllowsInteraction;
    }

    /** Removes references in preparation for closing. */
    @Override
    public void onDestroy() {
        // Handlers are removed before the references are dropped. Any call after this that touches
        // shake or the gesture framework would meet null.
        this.removeAppStateListeners();
        this.shake.disconnect();
        this.shake = null;
        this.gestureFramework.onDestroy();
        this.gestureFramework = null;

    }

    public ResMDZoomListener getZoomListener() {
        return this.zoomListener;
    }

    public ResMDTranslateListener getTranslateListener() {
        return this.translateListener;
    }

    public ResetShakeListener getShakeListener() {
        return this.shakeListener;
    }

    /** Get the GUID of this view */
    @Override
    public String getViewGuid() {
        return this.viewGuid;
    }

    /** Set the GUID of this view */
    @Override
    public void setViewGuid(final String guid) {
        this.viewGuid = guid;
    }

    /**
     * 
     * {@inheritDoc}
     * 
     * Set the view type
     */
    @Override
    public void setViewType(final String val) {
        this.viewType = val;
    }
    
    /**
     * 
     * {@inheritDoc}
     * 
     * Get the view type
     */
    @Override
    public String getViewType() {
        return this.viewType;
    }

}
