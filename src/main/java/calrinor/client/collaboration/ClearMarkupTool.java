/*
 * A one-shot acetate tool that draws nothing and, when activated, asks the collaboration manager
 * to remove the acetate markup for its current view.
 */
package calrinor.client.collaboration;

import java.util.UUID;

import org.jdom.Element;

import calrinor.CalriNorColor;

/**
 * A tool for clearing markup.
 */
public class ClearMarkupTool extends AcetateToolBase {

	@Override
	public void draw(CollaborationLayer context, UUID sessionId,
			UUID markupInstanceId, Element markup, CalriNorColor color) {
		// noop
	}

	@Override
	public boolean isOneShot() {
		return true;
	}
	
	@Override
	public boolean isMutuallyExclusive() {
		return false;
	}

	@Override
	public String getMarkupType() {
		return "ClearMarkup";
	}	

	@Override
	protected void onActivated() {
		// Removal is keyed only by the view name; no session id is passed.
		this.getCollaborationManager().removeAcetateMarkup(this.getViewName());
	}
}
