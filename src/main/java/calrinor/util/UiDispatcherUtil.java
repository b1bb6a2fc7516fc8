/*
 * Static entry point for all UI thread dispatching, holding one process-wide UiDispatcher. Every
 * method reads the field once into a local, so a concurrent initialize cannot change the
 * dispatcher between the null check and the call. With no dispatcher set, invoke and beginInvoke
 * run the work at once on the caller's thread, checkAccess reports true, verifyAccess does
 * nothing, and only beginInvokeDelayed throws.
 */
package calrinor.util;

import calrinor.action.Action;
import calrinor.event.EventArgs;
import calrinor.event.EventHandler;

/**
 * Process-wide access to the {@link UiDispatcher} given to {@link #initialize(UiDispatcher)}. Until
 * then work runs at once on the calling thread.
 */
public final class UiDispatcherUtil {
	/**
	 * Volatile so a dispatcher set on one thread is seen by all others.
	 */
	private static volatile UiDispatcher dispatcher;

	private UiDispatcherUtil() {
	}

	public static void initialize(UiDispatcher uiDispatcher) {
		// Can be called again to replace the dispatcher, or with null to go back to running
		// inline.
		dispatcher = uiDispatcher;
	}

	public static void invoke(Action action) {
		UiDispatcher d = dispatcher;
		if (d == null) {
			// Without a dispatcher the work runs synchronously on the caller's thread.
			action.invoke();
		} else {
			d.invoke(action);
		}
	}

	/**
	 * Calls the handler on the UI thread; a null handler does nothing.
	 */
	public static <T extends EventArgs> void invoke(EventHandler<T> handler, Object sender, T args) {
		if (handler != null) {
			// The handler, sender and args are bound now; the handler runs later if the work is
			// queued.
			invoke(handlerAction(handler, sender, args));
		}
	}

	public static void beginInvoke(Action action) {
		UiDispatcher d = dispatcher;
		if (d == null) {
			// Like invoke, this runs inline when there is no dispatcher, not queued.
			action.invoke();
		} else {
			d.beginInvoke(action);
		}
	}

	public static void beginInvoke(Runnable runnable) {
		UiDispatcher d = dispatcher;
		if (d == null) {
			runnable.run();
		} else {
			d.beginInvoke(runnable);
		}
	}

	public static <T extends EventArgs> void beginInvoke(EventHandler<T> handler, Object sender, T args) {
		if (handler != null) {
			beginInvoke(handlerAction(handler, sender, args));
		}
	}

	public static void beginInvokeDelayed(Runnable runnable, long delayMillis) {
		UiDispatcher d = dispatcher;
		if (d == null) {
			// With no dispatcher there is no way to delay, so this fails rather than running
			// early.
			throw new IllegalStateException("UiDispatcherUtil is not initialized.");
		}
		d.beginInvokeDelayed(runnable, delayMillis);
	}

	public static boolean checkAccess() {
		UiDispatcher d = dispatcher;
		// With no dispatcher every thread counts as the UI thread.
		return d == null || d.checkAccess();
	}

	public static void verifyAccess() {
		UiDispatcher d = dispatcher;
		// Without a dispatcher this never throws.
		if (d != null) {
			d.verifyAccess();
		}
	}

	/**
	 * Wraps the handler call as an Action so both invoke paths can queue it.
	 */
	private static <T extends EventArgs> Action handlerAction(final EventHandler<T> handler, final Object sender, final T args) {
		return new Action() {
			@Override
			public void invoke() {
				handler.invoke(sender, args);
			}
		};
	}
}
