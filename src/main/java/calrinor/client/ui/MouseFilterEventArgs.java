/*
 * Mutable event data through which listeners can cancel or replace a mouse event before it goes
 * out.
 */
package calrinor.client.ui;

import calrinor.event.EventArgs;
import calrinor.ui.CalriNorMouseEventArgs;

/**
 * Hands a mouse event to the listeners that may cancel or replace it before it is sent.
 */
public class MouseFilterEventArgs implements EventArgs {
	/**
	 * Replaceable by a listener; the sender uses whatever event is here afterwards.
	 */
	private CalriNorMouseEventArgs event;
	private boolean cancelled;

	/**
	 * The caller supplies the starting cancelled flag.
	 */
	public MouseFilterEventArgs(CalriNorMouseEventArgs event, boolean cancelled) {
		this.event = event;
		this.cancelled = cancelled;
	}

	public CalriNorMouseEventArgs getEvent() {
		return event;
	}

	public void setEvent(CalriNorMouseEventArgs event) {
		this.event = event;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
