/*
 * Extends the CalriNor client View so that every touch event is first broadcast to registered
 * touch listeners through the UI dispatcher and then handed to a gesture framework. Tap and
 * single-finger recognizers are attached later, each built from a caller's listener and the
 * screen's display metrics, and the framework passes touches on to them.
 */
package com.jalnetia.resmd.cine;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.jalnetia.view.gestures.GestureFramework;
import com.jalnetia.view.gestures.SingleFingerGestureListener;
import com.jalnetia.view.gestures.SingleFingerGestureRecognizer;
import com.jalnetia.view.gestures.SingleTapGestureListener;
import com.jalnetia.view.gestures.SingleTapGestureRecognizer;

import calrinor.android.client.ui.View;
import calrinor.client.Framework;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.UiDispatcherUtil;

/**
 * This class is a subclass of the CalriNor client View, and performs one
 * additional function - it notifies that the View has been touched.
 * 
 */
public class Cinematic2DView extends View {

    /**
     * Holds the recognizers added by the attach methods and receives every motion event this view
     * gets.
     */
    private GestureFramework gestureFramework;
    /**
     * Listeners called with empty arguments on each touch event, ahead of gesture handling;
     * managed through the add and remove methods below.
     */
    private MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> touchNotifier;

    public Cinematic2DView(Context context, Framework framework) {
        super(context, framework);
        gestureFramework = new GestureFramework();
        touchNotifier = new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
    }

    /**
     * The notifier fires for every motion event, down, move and up alike, so a listener sees each
     * step of a drag rather than one call per gesture. The return value comes from the gesture
     * framework alone, and on Android it decides whether the rest of the gesture is delivered to
     * this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // invoke a separate touch notifier that will notify
        // the owner that this view has been touched.
        UiDispatcherUtil.invoke(touchNotifier, this, EmptyArgs.getInstance());
        return gestureFramework.onTouchEvent(event);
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
     * Each call builds a new recognizer from the listener and the metrics, and adds it alongside
     * any recognizers already attached.
     */
    public void attachSingleTapGestureRecognizer(SingleTapGestureListener singleTapHandler, DisplayMetrics displayMetrics) {
        SingleTapGestureRecognizer singleTapGestureRecognizer = new SingleTapGestureRecognizer(singleTapHandler, displayMetrics);
        gestureFramework.addGestureRecognizer(singleTapGestureRecognizer);
    }
    
    public void attachSingleFingerGestureRecognizer(SingleFingerGestureListener singleFingerGestureHandler, DisplayMetrics displayMetrics) {
        SingleFingerGestureRecognizer singleFingerGestureRecognizer = new SingleFingerGestureRecognizer(singleFingerGestureHandler, displayMetrics);
        gestureFramework.addGestureRecognizer(singleFingerGestureRecognizer);
    }

}
