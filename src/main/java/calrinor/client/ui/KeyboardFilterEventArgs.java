/*
 * Mutable event data through which listeners can cancel or replace a keyboard event before it goes
 * out.
 */
package calrinor.client.ui;

import calrinor.event.EventArgs;
import calrinor.ui.CalriNorKeyboardEventArgs;

/**
 * Hands a keyboard event to the listeners that may cancel or replace it before it is sent.
 */
public class KeyboardFilterEventArgs implements EventArgs {
	/**
	 * Not final: a listener can replace the event, and the replacement is what gets sent.
	 */
	private CalriNorKeyboardEventArgs event;
	private boolean cancelled;

	/**
	 * The caller picks the initial cancelled state.
	 */
	public KeyboardFilterEventArgs(CalriNorKeyboardEventArgs event, boolean cancelled) {
		this.event = event;
		this.cancelled = cancelled;
	}

	public CalriNorKeyboardEventArgs getEvent() {
		return event;
	}

	public void setEvent(CalriNorKeyboardEventArgs event) {
		this.event = event;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
