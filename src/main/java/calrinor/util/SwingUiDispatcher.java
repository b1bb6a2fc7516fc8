/*
 * Swing version of UiDispatcher built on invokeLater, isEventDispatchThread and one-shot Swing
 * Timers. The invoke methods run inline on the event dispatch thread and queue otherwise; the
 * begin methods always queue.
 */
package calrinor.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import calrinor.action.Action;
import calrinor.action.ActionRunnable;

/**
 * {@link UiDispatcher} for the Swing event dispatch thread. invoke never waits: from another thread
 * it only queues the work.
 */
public class SwingUiDispatcher implements UiDispatcher {

	@Override
	public void beginInvoke(Action action) {
		// A null action fails here at once, not later on the event thread.
		if (action == null) {
			throw new IllegalArgumentException("action cannot be null");
		}

		// Queued even when called on the event thread, so it runs after the current event
		// finishes.
		SwingUtilities.invokeLater(new ActionRunnable(action));
	}

	@Override
	public void beginInvoke(Runnable runnable) {
		if (runnable == null) {
			throw new IllegalArgumentException("runnable cannot be null");
		}

		SwingUtilities.invokeLater(runnable);
	}

	@Override
	public void beginInvokeDelayed(final Runnable runnable, long delayMillis) {
		if (runnable == null) {
			throw new IllegalArgumentException("runnable cannot be null");
		}

		// A Swing Timer fires its listener on the event dispatch thread, so the runnable runs
		// there after the delay; the delay is cast to int.
		Timer timer = new Timer((int) delayMillis, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				runnable.run();
			}
		});
		// Fires once instead of every delayMillis.
		timer.setRepeats(false);
		timer.start();
	}

	@Override
	public void invoke(Action action) {
		if (action == null) {
			throw new IllegalArgumentException("action cannot be null");
		}

		// On the event thread this runs now, before invoke returns; from another thread it is only
		// queued.
		if (checkAccess()) {
			action.invoke();
		} else {
			SwingUtilities.invokeLater(new ActionRunnable(action));
		}
	}

	@Override
	public void invoke(Runnable runnable) {
		if (runnable == null) {
			throw new IllegalArgumentException("runnable cannot be null");
		}

		// Same rule as invoke(Action): runs inline only on the event thread.
		if (checkAccess()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	@Override
	public boolean checkAccess() {
		// Only the event dispatch thread counts as the UI thread.
		return SwingUtilities.isEventDispatchThread();
	}

	@Override
	public void verifyAccess() {
		// For code that must run on the UI thread.
		if (!checkAccess()) {
			throw new IllegalStateException("The current thread is not the UI thread.");
		}
	}
}
