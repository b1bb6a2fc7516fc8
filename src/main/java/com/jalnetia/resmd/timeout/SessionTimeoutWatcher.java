/*
 * Schedules two delayed callbacks on one Handler: a warning 30 seconds before the configured
 * timeout, and then the timeout itself, both forwarded to an optional listener. Each resetTimer
 * call removes both pending runnables and posts them again, so every reset pushes the deadline
 * back. cancelTimer stops both without scheduling new ones.
 */
package com.jalnetia.resmd.timeout;

import android.os.Handler;

import com.jalnetia.util.Log;

public class SessionTimeoutWatcher {
    private long mTimeoutMilliseconds = 0;
    private OnSessionTimeoutListener mListener;
    private Runnable mTimeoutHandler = null;
    private Runnable mTimeoutWarningHandler = null;
    private Handler mHandler = null;


    public SessionTimeoutWatcher(long timeoutMilliseconds)
    {
        mTimeoutMilliseconds = timeoutMilliseconds;
        mTimeoutHandler = new Runnable() {
            @Override
            public void run() {
                fireTimeout();
            }
        };

        mTimeoutWarningHandler = new Runnable() {
            @Override
            public void run() {
                fireWarning();
            }
        };

        // The Handler binds to the constructing thread's Looper, so the watcher must be created on
        // a thread that has one, and both callbacks run on that thread.
        mHandler = new Handler();

        this.resetTimer();
    }

    public void setSessionTimeoutListener(OnSessionTimeoutListener listener)
    {
        mListener = listener;
    }

    public void resetTimer()
    {
        Log.v("Timeout", "Timeout timer reset.");
        this.cancelTimer();
        // With a 120000 ms timeout, the warning runs at 90000 ms and the timeout at 120000 ms.
        mHandler.postDelayed(mTimeoutWarningHandler, mTimeoutMilliseconds - 30000);
        mHandler.postDelayed(mTimeoutHandler, mTimeoutMilliseconds);
    }

    public void cancelTimer()
    {
        mHandler.removeCallbacks(mTimeoutHandler);
        mHandler.removeCallbacks(mTimeoutWarningHandler);
    }

    private void fireTimeout()
    {
        if(mListener != null)
            mListener.onSessionInactivityTimeout();
    }

    private void fireWarning()
    {
        if(mListener != null)
            mListener.onSessionInactivityWarning();
    }

}
