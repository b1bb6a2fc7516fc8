/*
 * Callbacks a session watcher raises before and at inactivity timeout.
 */
package com.jalnetia.resmd.timeout;

public interface OnSessionTimeoutListener {
	void onSessionInactivityWarning();
	void onSessionInactivityTimeout();
}
