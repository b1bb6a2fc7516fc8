package com.jalnetia.resmd;

import java.util.Set;

import calrinor.event.EventArgs;
import calrinor.event.EventHandler;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.ValueChangedEventArgs;

/**
 * Follows the SOP instance UID of the image one view shows and raises a key event, on when that
 * image is one of the key images of its study and off when it is not.
 */
public class KOListener implements EventHandler<ValueChangedEventArgs> {

	public static class KeyEventArgs implements EventArgs {
		public final boolean on;

		public KeyEventArgs(boolean on) {
			this.on = on;
		}
	}

	private final Set<String> koReferencedInstances;
	private final EventHandler<KeyEventArgs> keyHandler;

	public KOListener(Set<String> koReferencedInstances, EventHandler<KeyEventArgs> keyHandler) {
		this.koReferencedInstances = koReferencedInstances;
		this.keyHandler = keyHandler;
	}

	/**
	 * Raises the key event for the image with this SOP instance UID (null when none is shown).
	 */
	public void update(String sopInstanceUid) {
		boolean on = sopInstanceUid != null && koReferencedInstances != null
				&& koReferencedInstances.contains(sopInstanceUid);
		UiDispatcherUtil.invoke(keyHandler, this, new KeyEventArgs(on));
	}

	@Override
	public void invoke(Object sender, ValueChangedEventArgs args) {
		update(args.getNewValue());
	}
}
