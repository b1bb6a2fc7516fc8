/*
 * Event data carrying the old and new active view when the toolset's active view changes.
 */
package calrinor.client.collaboration;

import calrinor.client.ViewProxy;
import calrinor.event.EventArgs;

/**
 * Specifies the toolset's previous and new active view.
 */
public class ToolsetActiveViewEventArgs implements EventArgs {
	/**
	 * The view that was active before the change.
	 */
	private final ViewProxy previousView;
	private final ViewProxy activeView;

	public ToolsetActiveViewEventArgs(ViewProxy previousView, ViewProxy activeView) {
		this.previousView = previousView;
		this.activeView = activeView;
	}

	public ViewProxy getPreviousView() {
		return previousView;
	}

	public ViewProxy getActiveView() {
		return activeView;
	}
}
