/*
 * Describes one keyboard event by its event type, KeyCode and character code, on top of the
 * session, view and modifiers from the base class. Both full constructors go through initialize,
 * so they set the same three fields.
 */
package calrinor.ui;

import java.util.EnumSet;
import java.util.UUID;

import calrinor.util.UUIDUtil;

public class CalriNorKeyboardEventArgs extends CalriNorInputEventArgs {

	private int characterCode;
	private KeyboardEventType eventType;
	private KeyCode keyCode;

	/**
	 * Uses UUIDUtil.EmptyUUID for the session and leaves viewName, modifiers, eventType and
	 * keyCode null and characterCode 0, so equals and hashCode must tolerate those nulls.
	 */
	public CalriNorKeyboardEventArgs() {
		super(UUIDUtil.EmptyUUID, null);
	}

	public CalriNorKeyboardEventArgs(UUID sessionId, String viewId,  KeyboardEventType eventType, KeyCode keyCode, int keyChar, EnumSet<Modifiers> modifiers){
		super(sessionId, viewId, modifiers);
		initialize(eventType, keyCode, keyChar);
	}

	/**
	 * The base constructor fills in UUIDUtil.EmptyUUID as the session id.
	 */
	public CalriNorKeyboardEventArgs(String viewName, KeyboardEventType eventType, KeyCode keyCode, int charCode, EnumSet<Modifiers> modifiers){
		super(viewName, modifiers);
		initialize(eventType, keyCode, charCode);
	}

	public KeyboardEventType getEventType(){
		return eventType;
	}

	public void setEventType(KeyboardEventType eventType){
		this.eventType = eventType;
	}

	public KeyCode getKeyCode(){
		return keyCode;
	}

	public void setKeyCode(KeyCode keyCode){
		this.keyCode = keyCode;
	}

	public int getCharacterCode(){
		return characterCode;
	}

	public void setCharacterCode(int charCode){
		this.characterCode = charCode;
	}

	/**
	 * Compares the base fields plus keyCode and characterCode. eventType does not take part, so a
	 * down and up event for the same key can be equal. keyCode may be null.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if(obj instanceof CalriNorKeyboardEventArgs){
			final CalriNorKeyboardEventArgs p2 = (CalriNorKeyboardEventArgs) obj;
			result = super.equals(p2) &&
					(keyCode == null ? p2.keyCode == null : keyCode.equals(p2.keyCode)) &&
					characterCode == p2.characterCode;
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Mirrors equals by leaving eventType out too, so objects that are equal hash alike. A
		// null keyCode adds 0, and a characterCode of 65 then adds 65 to 37 times the running
		// value.
		int result = super.hashCode();
		result = 37 * result + (keyCode == null ? 0 : keyCode.hashCode());
		result = 37 * result + characterCode;
		return result;
	}

	private void initialize(KeyboardEventType eventType, KeyCode keyCode, int keyChar){
		this.eventType = eventType;
		this.keyCode = keyCode;
		characterCode = keyChar;
	}
}
