package com.jalnetia.resmd;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.xml.XmlStateManager;

/**
 * Shows a KOIconView in the corner of each layout cell whose current image is a key image of the
 * study loaded into that cell. Each cell's view reports the SOP instance UID of the image it shows
 * under /ViewList/GUID-&lt;view&gt;/SopInstanceUID; the icons are rebuilt whenever the layout changes.
 */
public class KOIconViewManager {

	public static final String SOP_INSTANCE_UID = "SopInstanceUID";
	private static final int CELL_COUNT = 2;

	private final ResMDFramework framework;
	private final ResMDLayoutView layoutView;
	private final List<HashSet<String>> koReferencedInstances = new ArrayList<HashSet<String>>();
	private final List<Watch> watches = new ArrayList<Watch>();

	private final EventHandler<EmptyArgs> layoutChangedHandler = new EventHandler<EmptyArgs>() {
		@Override
		public void invoke(Object sender, EmptyArgs args) {
			rebuild();
		}
	};

	/** One cell's icon and the listener that turns it on and off. */
	private static class Watch {
		String path;
		KOListener listener;
		KOIconView icon;
	}

	public KOIconViewManager(ResMDFramework framework, ResMDLayoutView layoutView) {
		this.framework = framework;
		this.layoutView = layoutView;
		for (int i = 0; i < CELL_COUNT; i++) {
			koReferencedInstances.add(null);
		}
		layoutView.addLayoutChangedHandler(layoutChangedHandler);
	}

	/**
	 * Sets the key images of the study loaded into a layout cell (0 = top/left, 1 = bottom/right).
	 */
	public void setKOReferencedInstances(HashSet<String> koSopInstanceUids, int layoutCell) {
		if (layoutCell < 0 || layoutCell >= CELL_COUNT) {
			return;
		}
		koReferencedInstances.set(layoutCell, koSopInstanceUids);
		rebuild();
	}

	public void onDestroy() {
		layoutView.removeLayoutChangedHandler(layoutChangedHandler);
		clear();
	}

	private void clear() {
		XmlStateManager stateManager = framework.getState().getStateManager();
		for (Watch watch : watches) {
			stateManager.removeValueChangedHandler(watch.path, watch.listener);
			ViewGroup parent = (ViewGroup) watch.icon.getParent();
			if (parent != null) {
				parent.removeView(watch.icon);
			}
		}
		watches.clear();
	}

	private void rebuild() {
		clear();
		// A single cell layout holds only the top/left cell.
		int cellCount = layoutView.getViewIdByIndex(1) == null ? 1 : CELL_COUNT;
		for (int layoutCell = 0; layoutCell < cellCount; layoutCell++) {
			UUID viewId = layoutView.getViewGuidByLayoutIndex(layoutCell);
			ViewGroup wrapper = findCellWrapper(viewId);
			if (wrapper == null) {
				continue;
			}
			Watch watch = new Watch();
			watch.path = ResMDConstants.VIEW_LIST_PATH + "/GUID-" + viewId + "/" + SOP_INSTANCE_UID;
			watch.icon = new KOIconView(layoutView.getContext());
			watch.listener = new KOListener(koReferencedInstances.get(layoutCell), watch.icon);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			watch.icon.setLayoutParams(params);
			watch.icon.setVisibility(View.GONE);
			wrapper.addView(watch.icon);

			XmlStateManager stateManager = framework.getState().getStateManager();
			stateManager.addValueChangedHandler(watch.path, watch.listener);
			watches.add(watch);
			watch.listener.update(stateManager.getValue(watch.path));
		}
	}

	/** The RelativeLayout the layout view wraps round the view with this id (child i holds cell i). */
	private ViewGroup findCellWrapper(UUID viewId) {
		if (viewId == null) {
			return null;
		}
		for (int i = 0; i < layoutView.getChildCount(); i++) {
			if (viewId.equals(layoutView.getViewIdByIndex(i))) {
				return (ViewGroup) layoutView.getChildAt(i);
			}
		}
		return null;
	}
}
