package calrinor.client.collaboration;

import java.util.List;
import java.util.UUID;

import org.jdom.Element;

import calrinor.CalriNorColor;
import calrinor.client.CollaborationManager;
import calrinor.client.CalriNorPoint;
import calrinor.client.ViewProxy;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.util.UUIDUtil;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlUtility;

/**
 * Represents the collaboration layer for a view. Wires up the collaboration change events for markup and
 * provides rendering services to the active tool.
 */
public class CollaborationLayer {
	private GraphicsAdapter graphics;
	private AcetateToolset toolset;
	private String viewUpdateFlagPath;
	private final ViewProxy view;
	private EventHandler<ValueChangedEventArgs> onViewUpdated;

	public CollaborationLayer(final ViewProxy view) {
		this.view = view;

		// The handler is kept in a field so the same instance can be passed to
		// removeValueChangedHandler when the view name changes.
		this.onViewUpdated = new EventHandler<ValueChangedEventArgs>() {
			/**
			 * Event handler invoked when markup changes on the server.
			 * 
			 * @param sender
			 *            the sender.
			 * @param args
			 *            the event arguments.
			 */
			@Override
			public void invoke(Object sender, ValueChangedEventArgs args) {
				view.repaintAcetate();
			}
		};

		// Whenever our viewname changes, we need to reinitialize our markup
		// updates
		view.addViewNameChangedHandler(new EventHandler<EmptyArgs>() {
			@Override
			public void invoke(Object sender, EmptyArgs e) {
				// Unsubscribing first drops the handler from the old view's update path before a
				// new one is registered for the new name.
				CollaborationLayer.this.unsubscribeFromCollaborationUpdates();
				CollaborationLayer.this.subscribeForCollaborationUpdates();
			}
		});

		this.subscribeForCollaborationUpdates();
	}

	/**
	 * Does nothing while the view has no name, leaving viewUpdateFlagPath null, so a later
	 * unsubscribe is skipped.
	 */
	private void subscribeForCollaborationUpdates() {
		String viewName = this.view.getViewName();
		if (viewName != null) {
			// Retrieve the path for the "update flag" for this view     		
			this.viewUpdateFlagPath = CollaborationManager.getViewUpdateBroadcastPath(viewName, false);
			 
			this.view.getFramework()
					.getState()
					.getStateManager()
					.addValueChangedHandler(
							this.viewUpdateFlagPath, this.onViewUpdated);
		}
	}

	private void unsubscribeFromCollaborationUpdates() {
		if (this.viewUpdateFlagPath != null) {
			this.view.getFramework()
					.getState()
					.getStateManager()
					.removeValueChangedHandler(this.viewUpdateFlagPath,
							this.onViewUpdated);
			// Cleared so that a repeated unsubscribe, or one made before any subscribe, does
			// nothing.
			this.viewUpdateFlagPath = null;
		}
	}

	/**
	 * Gets the this session's id.
	 * 
	 * @return {@link UUID}
	 */
	public UUID getLocalSessionId() {
		return view.getFramework().getWebClient().getSessionId();
	}

	/**
	 * Gets the local client's currently active acetate toolset
	 */
	public AcetateToolset getToolset() {
		return this.toolset;
	}

	/**
	 * Sets the local client's currently active acetate toolset.
	 * 
	 * @param toolset
	 *            the toolset
	 */
	public void setToolset(AcetateToolset toolset) {
		this.toolset = toolset;
	}

	/**
	 * Gets the acetate graphics adapter for use by pluggable acetate overlay
	 * tools
	 * 
	 */
	public GraphicsAdapter getGraphics() {
		return this.graphics;
	}

	/**
	 * Sets the acetate graphics adapter for use by pluggable acetate overlay
	 * tools
	 * 
	 * @param value
	 *            graphics adapter
	 */
	public void setGraphics(GraphicsAdapter value) {
		this.graphics = value;
	}

	/**
	 * Converts a point (normalized) from markup to local coordinates.
	 * 
	 * @param xNormalized
	 *            the x normalized
	 * @param yNormalized
	 *            the y normalized
	 * @return the point
	 */
	public CalriNorPoint normalizedCoordinatesToView(double xNormalized,
			double yNormalized) {
		return this.view.normalizedToLocal(new CalriNorPoint(xNormalized, yNormalized));
	}

	/**
	 * Clears markup for this view and all sessions.
	 */
	public void clear() {
		this.view.getFramework().getCollaborationManager()
				.removeAcetateMarkup(this.view.getViewName());
	}

	/**
	 * Performs the operations necessary to render the "markup layer" for this
	 * view. The current "tool" is invoked for every user's markup as well as
	 * the local user.
	 * 
	 */
	public void drawMarkup(GraphicsAdapter graphics) {
		// Drawing is skipped until the view is connected, a toolset is set and the collaboration
		// manager has info for this view.
		if (!this.view.isViewConnected()) {
			return; // Nothing to do
		}
		if (this.toolset == null) {
			return; // Not correctly initialized yet
		}
		String viewName = this.view.getViewName();
		Element viewInfo = this.view.getFramework().getCollaborationManager()
				.getViewCollaborationInfo(viewName);
		if (viewInfo == null) {
			return; // Nothing to draw
		}
		// The caller's graphics replaces the layer's adapter only while sessions are rendered,
		// then the previous one is put back.
		GraphicsAdapter graphics1 = this.graphics;
		this.graphics = graphics; // Make the graphics used by tools available
									// on the layer in case the tool wants it
									// directly
		Element sessions = viewInfo.getChild("Sessions");
		if (sessions != null) // Maybe null means that there are no other
								// sessions or no "Sessions" state
		{

			for (Element sessionInfo : (List<Element>) sessions.getChildren()) {
				this.renderSessionMarkup(sessionInfo);
			}
		}

		this.graphics = graphics1; // Make sure to reset, in case you end
									// up nested
	}

	/**
	 * Draws a single session's markup.
	 * 
	 * @param sessionMarkup
	 *            the session XML element.
	 */
	private void renderSessionMarkup(Element sessionMarkup) {
		// Parse into strongly-type struct
		UUID sessionId = XmlUtility.getSessionId(sessionMarkup.getName());
		CollaborationManager sessionManager = this.view.getFramework()
				.getCollaborationManager();
		if (!sessionManager.getMarkupVisible(sessionId)) {
			return; // Don't render the markup
		}

		CalriNorColor color = sessionManager.getSessionDefaultColor(sessionId);
		Element toolData;
		for (Element toolInfo : (List<Element>) sessionMarkup.getChildren()) {
			String toolType = toolInfo.getName();
			for (Element instance : (List<Element>) toolInfo.getChildren()) {
				UUID id = CollaborationManager.getInstanceIdFromElement(instance);
				// Instances whose id is the empty UUID are skipped and never reach the toolset.
				if (!UUIDUtil.EmptyUUID.equals(id)) {
					// Only the first child of an instance is treated as the tool's data.
					toolData = instance.getChildren().isEmpty() ? null
							: (Element) instance.getChildren().get(0);
					if (toolData != null) {
						this.toolset.draw(this, sessionId, toolType, id,
								toolData, color);
					}
				}
			}
		}
	}

	/**
	 * Determines whether markup should be visible for any session.
	 * 
	 * @return `true` if visible for at least one session, otherwise `false`.
	 */
	public boolean isMarkupVisibleForAnySession() {
		CollaborationManager sessionManager = this.view.getFramework()
				.getCollaborationManager();
		if (!sessionManager.isInitialized()) {
			return false;
		}
		for (UUID sessionId : sessionManager.getActiveSessions()) {
			if (sessionManager.getMarkupVisible(sessionId)) {
				return true;
			}
		}
		return false;
	}
}
