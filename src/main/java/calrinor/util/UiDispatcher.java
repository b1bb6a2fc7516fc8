/*
 * Interface for posting work to the UI thread and checking which thread is current.
 */
package calrinor.util;

import calrinor.action.Action;

/**
 * Runs work on the UI thread. The invoke methods run it at once when called on the UI thread and
 * otherwise queue it; none of them waits for the work.
 */
public interface UiDispatcher {
	void beginInvoke(Action action);

	void beginInvoke(Runnable runnable);

	/**
	 * Runs the work on the UI thread after the delay.
	 */
	void beginInvokeDelayed(Runnable runnable, long delayMillis);

	void invoke(Action action);

	void invoke(Runnable runnable);

	/**
	 * True when the calling thread is the UI thread.
	 */
	boolean checkAccess();

	/**
	 * Throws when called off the UI thread.
	 */
	void verifyAccess();
}
