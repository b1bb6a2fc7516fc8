/*
 * Describes one mouse event by its type, position, wheel delta, the button that changed and the
 * set held down, on top of the base session, view and modifiers. An event can also carry a list of
 * other mouse events, which setFiltered copies and getFilteredEventsBySession narrows to one
 * session. Equality and hashing cover position, both button fields and that list, but not
 * eventType or delta.
 */
package calrinor.ui;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import calrinor.util.UUIDUtil;

public class CalriNorMouseEventArgs extends CalriNorInputEventArgs {
	private EnumSet<MouseButtons> buttons;
	private MouseButtons changedButton;
	private double delta;
	private MouseEventType eventType;
	/**
	 * Null until setFiltered is given a list. Null and empty differ: getFilteredEventsBySession
	 * returns null for the first and an empty list for the second.
	 */
	private List<CalriNorMouseEventArgs> filtered;
	private double x;
	private double y;

	/**
	 * Uses UUIDUtil.EmptyUUID for the session and leaves viewName, modifiers, eventType, both
	 * button fields and filtered null.
	 */
	public CalriNorMouseEventArgs() {
		super(UUIDUtil.EmptyUUID, null);
	}

	public CalriNorMouseEventArgs(UUID sessionId, String viewId, MouseEventType eventType, double x, double y, double delta, MouseButtons changedButton, EnumSet<MouseButtons> buttons, EnumSet<Modifiers> modifiers){
		super(sessionId, viewId, modifiers);
		initialize(eventType, x, y, delta, changedButton, buttons);
	}

	public CalriNorMouseEventArgs(String viewId, MouseEventType eventType, double x, double y, double delta, MouseButtons changedButton, EnumSet<MouseButtons> buttons, EnumSet<Modifiers> modifiers){
		super(viewId, modifiers);
		initialize(eventType, x, y, delta, changedButton, buttons);
	}

	public MouseEventType getEventType(){
		return eventType;
	}

	public void setEventType(MouseEventType eventType){
		this.eventType = eventType;
	}

	public double getX(){
		return x;
	}

	public void setX(double x){
		this.x = x;
	}

	public double getY(){
		return y;
	}

	public void setY(double y){
		this.y = y;
	}

	public double getDelta(){
		return delta;
	}

	public void setDelta(double delta){
		this.delta = delta;
	}

	public MouseButtons getChangedButton(){
		return changedButton;
	}

	public void setChangedButton(MouseButtons changedButton){
		this.changedButton = changedButton;
	}

	public EnumSet<MouseButtons> getButtons(){
		return buttons;
	}

	public void setButtons(EnumSet<MouseButtons> buttons){
		this.buttons = buttons;
	}

	/**
	 * Returns the stored list itself, so changes made through it alter this event's filtered
	 * events.
	 */
	public List<CalriNorMouseEventArgs> getFiltered(){
		return filtered;
	}

	public void setFiltered(List<CalriNorMouseEventArgs> filtered){
		if(filtered == null){
			this.filtered = null;
		}
		else{
			// Copies the list, so later changes to the caller's list do not reach this event. The
			// elements themselves are shared.
			this.filtered = new ArrayList<CalriNorMouseEventArgs>(filtered);
		}
	}

	public List<CalriNorMouseEventArgs> getFilteredEventsBySession(UUID sessionId){
		List<CalriNorMouseEventArgs> result;
		if(filtered == null){
			result = null;
		}
		else{
			result = new ArrayList<CalriNorMouseEventArgs>();
			// Keeps the original order: filtered events with sessions A, B, A, queried for A,
			// yield the first and third. Each element's session id is dereferenced, so it must be
			// non-null.
			for(int i = 0; i < filtered.size(); i++){
				final CalriNorMouseEventArgs e = filtered.get(i);
				if(e.getSessionId().equals(sessionId)){
					result.add(e);
				}
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if(obj instanceof CalriNorMouseEventArgs){
			final CalriNorMouseEventArgs p2 = (CalriNorMouseEventArgs) obj;
			result = super.equals(p2) &&
					x == p2.x &&
					y == p2.y &&
					(changedButton == null ? p2.changedButton == null : changedButton.equals(p2.changedButton)) &&
					(buttons == null ? p2.buttons == null : buttons.equals(p2.buttons)) &&
					(filtered == null ? p2.filtered == null : filtered.equals(p2.filtered));
		}
		return result;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Folds the 64-bit pattern of x into an int by XORing its high and low halves. For x = 1.0
		// the bits are 0x3FF0000000000000, giving 0x3FF00000.
		final long temp1 = Double.doubleToLongBits(x);
		final int hc1 = (int)(temp1 ^ (temp1 >>> 32));
		result = 37 * result + hc1;
		final long temp2 = Double.doubleToLongBits(y);
		final int hc2 = (int)(temp2 ^ (temp2 >>> 32));
		result = 37 * result + hc2;
		result = 37 * result + (changedButton == null ? 0 : changedButton.hashCode());
		result = 37 * result + (buttons == null ? 0 : buttons.hashCode());
		if(filtered != null){
			result = 37 * result + filtered.hashCode();
		}
		return result;
	}

	private void initialize(MouseEventType eventType, double x, double y, double delta, MouseButtons changedButton, EnumSet<MouseButtons> buttons){
		this.eventType = eventType;
		this.x = x;
		this.y = y;
		this.delta = delta;
		this.changedButton = changedButton;
		this.buttons = buttons;
	}
}
