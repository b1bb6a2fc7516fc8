/*
 * Holds process-wide session state: the static current server connection and an optional
 * inactivity watcher. Enabling the timeout creates a watcher with the current timeout length and
 * registers this object as its listener, and user interactions reset it. A warning sends an
 * ordered broadcast. A timeout sends an ordered broadcast whose final receiver relaunches
 * ResolutionMD with extras saying the session timed out and whether the app was in the foreground.
 */
package com.jalnetia.resmd;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnetia.resmd.timeout.ForegroundCheckTask;
import com.jalnetia.resmd.timeout.OnSessionTimeoutListener;
import com.jalnetia.resmd.timeout.SessionTimeoutWatcher;

import java.util.concurrent.ExecutionException;

public class ResMDApplication extends Application implements OnSessionTimeoutListener {
	protected static final String TAG = "ResMDApplication";
	
	private static ServerConnection currentServerConnection;
	
	public static final String ACTION_INACTIVITY_TIMEOUT = "com.jalnetia.resmd.intent.action.INACTIVITY_TIMEOUT";
	public static final String ACTION_INACTIVITY_WARNING = "com.jalnetia.resmd.intent.action.INACTIVITY_WARNING";
	
	private static final long DEFAULT_TIMEOUT_MILLISECONDS = 10 * 60 * 1000; // 10 minutes
	/**
	 * Read only when a watcher is created, so a change made while the timeout is enabled takes
	 * effect only after disabling and re-enabling.
	 */
	private long timeoutMilliseconds = DEFAULT_TIMEOUT_MILLISECONDS;
	private SessionTimeoutWatcher watcher;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@Override
	public void onSessionInactivityTimeout() {
		BroadcastReceiver resultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context $context, Intent $intent) {
				boolean isForeground = true;
				// get() waits for the task's result. If the check is interrupted or fails,
				// isForeground stays true.
				try {
					isForeground = new ForegroundCheckTask().execute(getApplicationContext()).get();
				} catch (InterruptedException e) {
				} catch (ExecutionException e) {
				}
				Intent restart = new Intent(ResMDApplication.this, ResolutionMD.class);
				// NEW_TASK is required because the activity is started from the application
				// context, not from an activity.
				restart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				restart.putExtra("isForeground", isForeground);
				restart.putExtra("didTimeOut", true);
				startActivity(restart);
			}
		};

		// The result receiver runs as the final receiver, after the ordered receivers of the
		// timeout action, starting from RESULT_OK.
		sendOrderedBroadcast(new Intent(ACTION_INACTIVITY_TIMEOUT), null, resultReceiver, null, Activity.RESULT_OK, null, null);
	}

	@Override
	public void onSessionInactivityWarning() {
		sendOrderedBroadcast(new Intent(ACTION_INACTIVITY_WARNING), null);
	}
	
	public long getTimeoutMilliseconds() {
		return timeoutMilliseconds;
	}
	
	public void setTimeoutMilliseconds(long $milliseconds) {
		timeoutMilliseconds = $milliseconds;
	}
	
	public void setTimeoutEnabled(boolean $enabled) {
		// Disabling cancels and drops the watcher. Repeating a call with the same value does
		// nothing, so enabling twice does not create a second timer.
		if (!$enabled && watcher != null) {
			watcher.cancelTimer();
			watcher = null;
		} else if ($enabled && watcher == null) {
			watcher = new SessionTimeoutWatcher(timeoutMilliseconds);
			watcher.setSessionTimeoutListener(this);
		}
	}

	public boolean isTimeoutEnabled() {
		return watcher != null;
	}

	public void onUserInteraction() {
		resetTimeout();
	}
	
	public void resetTimeout() {
		if (watcher != null) {
			watcher.resetTimer();
		}
	}
	
	public static boolean isConnected() {
		return getCurrentServerConnection() != null;
	}
	
	public static void setCurrentServerConnection(ServerConnection $serverConnection) {
		currentServerConnection = $serverConnection;
	}

	public static ServerConnection getCurrentServerConnection() {
		return currentServerConnection;
	}
}
