/*
 * Adapts an Action so Swing's invokeLater can queue it.
 */
package calrinor.action;

/**
 * Runs an {@link Action} where a {@link Runnable} is wanted.
 */
public class ActionRunnable implements Runnable {
	private final Action action;

	public ActionRunnable(Action action) {
		this.action = action;
	}

	@Override
	public void run() {
		// Calls straight through, on whatever thread runs this Runnable.
		action.invoke();
	}
}
