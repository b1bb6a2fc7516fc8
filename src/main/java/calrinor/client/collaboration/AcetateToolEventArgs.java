/*
 * Event data naming which tool changed.
 */
package calrinor.client.collaboration;

import calrinor.event.EventArgs;

/**
 * Specifies the tool that was registered, unregistered, activated or deactivated.
 */
public class AcetateToolEventArgs implements EventArgs {
	/**
	 * The tool registered, unregistered, activated or deactivated.
	 */
	private final AcetateTool tool;

	public AcetateToolEventArgs(AcetateTool tool) {
		this.tool = tool;
	}

	public AcetateTool getTool() {
		return tool;
	}
}
