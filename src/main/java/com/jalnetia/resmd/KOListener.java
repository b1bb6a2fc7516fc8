package com.jalnetia.resmd;

import calrinor.event.EventArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.xml.ValueChangedEventArgs;

import java.util.HashSet;
import java.util.Set;

/**
 * Follows the SOP instance UID of the image a view shows (its app state value "SopInstanceUID")
 * and raises a KeyEventArgs whenever that image becomes, or stops being, one of the key images.
 */
public class KOListener implements EventHandler<ValueChangedEventArgs> {

	public static class KeyEventArgs implements EventArgs {
		public final boolean on;

		public KeyEventArgs(boolean on) {
			this.on = on;
		}
	}

	private final MultiCastEventHandler<EventHandler<KeyEventArgs>, KeyEventArgs> keyEvent =
			new MultiCastEventHandler<EventHandler<KeyEventArgs>, KeyEventArgs>();
	private Set<String> koReferencedInstances = new HashSet<String>();
	private String currentSopInstanceUID;

	public void addKeyEventHandler(EventHandler<KeyEventArgs> handler) {
		keyEvent.add(handler);
	}

	public void removeKeyEventHandler(EventHandler<KeyEventArgs> handler) {
		keyEvent.remove(handler);
	}

	public void setKOReferencedInstances(Set<String> koReferencedInstances) {
		this.koReferencedInstances = koReferencedInstances != null ? koReferencedInstances : new HashSet<String>();
		raise();
	}

	public void setCurrentSopInstanceUID(String sopInstanceUID) {
		currentSopInstanceUID = sopInstanceUID;
		raise();
	}

	@Override
	public void invoke(Object sender, ValueChangedEventArgs args) {
		setCurrentSopInstanceUID(args.getNewValue());
	}

	private void raise() {
		keyEvent.invoke(this, new KeyEventArgs(currentSopInstanceUID != null && koReferencedInstances.contains(currentSopInstanceUID)));
	}
}
