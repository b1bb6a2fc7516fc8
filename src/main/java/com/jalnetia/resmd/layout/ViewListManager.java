package com.jalnetia.resmd.layout;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.jalnetia.resmd.IResMDView;
import com.jalnetia.resmd.ResMDClientView;
import com.jalnetia.resmd.ResMDFramework;
import com.jalnetia.resmd.ResMDView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.jdom.Element;

import calrinor.client.collaboration.AcetateToolset;
import calrinor.client.collaboration.CursorPositionTool;

/**
 * The view list manager manages the list of views found in the /ViewList
 * element of the ResMD view module state manager. Note that the view manager
 * does not create views for the entire view list, rather it only processes ones
 * requested 
 * via createViews(HashSet<UUID> cellViewIds) method; this is so individual
 * views are created only as needed
 * 
 */
public class ViewListManager {
	private static final String VIEWLIST_PATH = "/ViewList";

	private final Context context;
	private ResMDFramework framework;

	private HashMap<UUID, IResMDView> viewMap = new HashMap<UUID, IResMDView>();
	private HashMap<IResMDView, String> originalViewPathMap = new HashMap<IResMDView, String>();
	private AcetateToolset toolset;
	private ResMDView.InteractionMode interactionMode = ResMDView.InteractionMode.Normal;
	private final String TAG = "ViewListManager";

	/**
	 * Create a new ViewList manager the specified framework
	 * 
	 * @param context
	 * @param framework
	 *            the framework to use
	 */
	public ViewListManager(Context context, ResMDFramework framework) {
		this.context = context;
		this.framework = framework;
	}

	/**
	 * Sets the interaction mode that new ResMDViews are created with.
	 */
	public void setInteractionMode(ResMDView.InteractionMode interactionMode) {
		this.interactionMode = interactionMode;
	}

	/**
	 * Clean up and remove all created ResMDViews
	 */
	public void onDestroy() {
		if (framework != null) {
			clear();
			if (toolset != null) {
				toolset.setPendingMarkupDelayMillis(0);
			}
			this.framework = null;
		}
	}

	/**
	 * Creates the cell view specified by viewList
	 * 
	 * @param cellViewIds
	 *            the cell view ids for which view objects will be created
	 */
	public void createViews(HashSet<UUID> cellViewIds) {
		if (this.framework != null) {
			Element viewListElement = framework.getState().getStateManager()
					.getTree(VIEWLIST_PATH);

			for (Object obj : viewListElement.getChildren()) {
				Element viewElement = ((Element) obj);
				String viewName = viewElement.getName();

				// Only children named "GUID-" followed by a UUID are treated as views.
				// substring(5) strips that five-character prefix.
				if (viewName.startsWith("GUID-")){
					
					UUID viewId = UUID.fromString(viewName.substring(5));

					if (cellViewIds.contains(viewId)) {
						String originalViewName = viewElement
								.getChildText("ViewName");
						String type = viewElement.getChildText("Type");
						ResMDView.Mode mode = null;

						// "ClientView".contains(type) is true for any substring of "ClientView",
						// including an empty string. A null type would throw here.
						if ("2d".equals(type) || "ClientView".contains(type)) {
							mode = ResMDView.Mode.Mode2D;
						} else if ("3d".equals(type)) {
							mode = ResMDView.Mode.Mode3D;
						} else if (type.startsWith("MipMpr")) {
							mode = ResMDView.Mode.ModeMIPMPR;
						}

						synchronized (viewMap) {
							// A view is created only once per id. Later layout changes reuse it
							// and just update its mode, name and visibility.
							if (!viewMap.containsKey(viewId)) {
								int isClientView = 0;
								IResMDView view;
								// Create the initial ResMDView
								if("ClientView".contains(type)){
									// The context is cast to Activity to get the display, so this
									// manager requires an Activity context.
									view = new ResMDClientView(context, framework,
											((Activity) context).getWindowManager()
													.getDefaultDisplay(),
											interactionMode);
									isClientView = 1;
								} else {
									view = new ResMDView(context, framework,
											((Activity) context).getWindowManager()
													.getDefaultDisplay(),
											interactionMode);
								}
								view.setViewName(originalViewName);
								view.setViewMode(mode);
								view.setViewGuid(viewId.toString());						
								view.setViewType(type);


								// onResume is called on a new view before it is stored, so it is
								// live before being placed into the layout.
								view.onResume();
								view.setAcetateToolset(getAcetateToolset());
								
								if(isClientView == 1)
									((ResMDClientView) view).registerToAppStateUpdates();

								viewMap.put(viewId, view);
								originalViewPathMap.put(view, originalViewName);
							}
							else {
								IResMDView view = viewMap.get(viewId);
								view.setViewMode(mode);
								// The name and id are reset, and the view made visible, only when
								// the name changed. This also covers placeholders made hidden by
								// getViewById, which have no name yet.
								if (view.getViewName() == null || !view.getViewName().equals(originalViewName)) {
									view.setViewName(originalViewName);
									view.setViewGuid(viewId.toString());			
									view.setVisibility(View.VISIBLE);
								}
								view.onResume();
								originalViewPathMap.put(view,
										originalViewName);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Clear all managed views
	 */
	public void clear() {
		// Every managed view is destroyed, including hidden placeholders created by getViewById.
		for (IResMDView curView : viewMap.values()) {
			curView.onDestroy();
		}
		viewMap.clear();
		originalViewPathMap.clear();
	}

	/**
	 * Get the view for the specified view Id, creating a hidden view if none
	 * exists yet
	 * 
	 * @param viewId
	 * @return the ResMD view or null if viewId is null
	 */
	public IResMDView getViewById(UUID viewId) {
		IResMDView view = null;
		if (viewId == null) {
			return null;
		}

		synchronized (viewMap) {
			// Unknown ids get a GONE placeholder, so callers always receive a view. createViews
			// later fills in its name and makes it visible.
			if (!viewMap.containsKey(viewId)) {
				view = new ResMDView(context, framework, ((Activity) context)
						.getWindowManager().getDefaultDisplay(),
						interactionMode);

				view.setViewGuid(viewId.toString());
				view.setAcetateToolset(getAcetateToolset());
				view.setVisibility(View.GONE);

				viewMap.put(viewId, view);
			}
			view = viewMap.get(viewId);
		}
		return view;
	}

	/**
	 * Gets the view name of the specified view
	 * 
	 * @param viewId
	 * @return the original view name or null if unknown
	 */
	public String getViewNameById(UUID viewId) {
		String lastViewName = null;
		synchronized (viewMap) {
			IResMDView tmpView = viewMap.get(viewId);
			lastViewName = originalViewPathMap.get(tmpView);
		}
		return lastViewName;
	}

	private AcetateToolset getAcetateToolset() {
		// One toolset is created lazily and shared by every view this manager creates.
		if (toolset == null) {
			toolset = new AcetateToolset();

			CursorPositionTool cursorPositionTool = new CursorPositionTool();
			cursorPositionTool.setShowLocalCursor(true);
			toolset.registerTool(cursorPositionTool);

			// activate the cursor position tool for collaboration session.
			toolset.activateTool(cursorPositionTool);
		}
		return toolset;
	}

	/**
	 * Performs the specified action on all managed views
	 * 
	 * @param performViewAction
	 */
	public void forAllViews(PerformViewAction performViewAction) {
		// The whole iteration holds the map lock. An action that blocks waiting on another thread
		// that needs this lock would deadlock.
		synchronized (viewMap) {
			for (IResMDView curView : viewMap.values()) {
				performViewAction.invoke(curView);
			}
		}
	}
}
