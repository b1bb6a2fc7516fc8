/*
 * Contract of a markup tool that an AcetateToolset drives: the toolset registers it, activates and
 * deactivates it on views, and asks it to draw stored markup of its own type with a colour.
 */
package calrinor.client.collaboration;

import java.util.UUID;

import org.jdom.Element;

import calrinor.CalriNorColor;
import calrinor.client.ViewProxy;

/**
 * A collaborative markup tool that an {@link AcetateToolset} registers, activates on its active
 * view and asks to draw the markup of its type.
 */
public interface AcetateTool {
	/**
	 * Gets the markup type, the name under which the tool's markup is kept in the collaboration
	 * state.
	 */
	String getMarkupType();

	/**
	 * Gets whether the tool deactivates itself after one use.
	 */
	boolean isOneShot();

	/**
	 * Gets whether activating the tool deactivates the other mutually exclusive tools.
	 */
	boolean isMutuallyExclusive();

	/**
	 * Called when the tool becomes active on the given view, which is where it starts taking
	 * input.
	 */
	void activate(ViewProxy view);

	/**
	 * Ends the tool's work on the view given to activate.
	 */
	void deactivate(ViewProxy view);

	/**
	 * Cancels any markup in progress.
	 */
	void cancelMode();

	/**
	 * Draws one markup instance of a session.
	 */
	void draw(CollaborationLayer context, UUID sessionId, UUID markupInstanceId, Element markup, CalriNorColor color);
}
