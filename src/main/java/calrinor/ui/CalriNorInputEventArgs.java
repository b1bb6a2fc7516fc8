/*
 * Holds what keyboard and mouse input events share: the session and view the input belongs to, the
 * held modifier keys, and a handled flag a handler can set on the event it receives. Subclasses
 * build on the protected constructors and extend equals and hashCode with their own fields.
 */
package calrinor.ui;

import java.util.EnumSet;
import java.util.UUID;

import calrinor.event.EventArgs;
import calrinor.util.UUIDUtil;

public class CalriNorInputEventArgs implements EventArgs {
	/**
	 * Starts false. Handlers set it through setHandled, and it takes part in equality.
	 */
	private boolean handled;
	private final UUID sessionId;
	private final String viewName;
	private EnumSet<Modifiers> modifiers;

	/**
	 * Leaves modifiers null. The subclasses' no-argument constructors use this form.
	 */
	protected CalriNorInputEventArgs(UUID sessionId, String viewName){
		this.sessionId = sessionId;
		this.viewName = viewName;
	}

	protected CalriNorInputEventArgs(UUID sessionId, String viewName, EnumSet<Modifiers> modifiers){
		this.sessionId = sessionId;
		this.viewName = viewName;
		this.modifiers = modifiers;
	}

	protected CalriNorInputEventArgs(String viewName, EnumSet<Modifiers> modifiers){
		this(UUIDUtil.EmptyUUID, viewName, modifiers);
	}

	public UUID getSessionId() {
		return sessionId;
	}

	public String getViewName() {
		return viewName;
	}

	public boolean wasHandled() {
		return handled;
	}

	public void setHandled(boolean handled) {
		this.handled = handled;
	}

	public EnumSet<Modifiers> getModifiers() {
		return modifiers;
	}

	public void setModifiers(EnumSet<Modifiers> modifiers) {
		this.modifiers = modifiers;
	}

	/**
	 * Equality covers handled, viewName, sessionId and modifiers. viewName and modifiers may be
	 * null, as the subclasses' no-argument constructors leave them.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if(obj instanceof CalriNorInputEventArgs){
			final CalriNorInputEventArgs p2 = (CalriNorInputEventArgs) obj;
			// sessionId is compared without a null check, so equals and hashCode need it to be
			// non-null.
			result = (handled == p2.handled) &&
					(viewName == null ? p2.viewName == null : viewName.equals(p2.viewName)) &&
					sessionId.equals(p2.sessionId) &&
					(modifiers == null ? p2.modifiers == null : modifiers.equals(p2.modifiers));
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Boolean.hashCode gives 1231 for true and 1237 for false, so a handled event starts at 37
		// * 1231 = 45547 before the other fields fold in.
		int result = 37 * Boolean.valueOf(handled).hashCode();
		result = 37 * result + (viewName == null ? 0 : viewName.hashCode());
		result = 37 * result + sessionId.hashCode();
		result = 37 * result + (modifiers == null ? 0 : modifiers.hashCode());
		return result;
	}
}
