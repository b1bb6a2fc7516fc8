package com.jalnetia.resmd;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jalnetia.resmd.model.VersionCompatibility;

import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlStateLock;

import java.util.HashSet;
import java.util.UUID;

/**
 * Shows the key-image icon in the corner of a layout cell (0 = top/left, 1 = bottom/right) while
 * the image that cell's view shows is one of the cell's key images. Each cell follows its view's
 * "/ViewList/GUID-&lt;view&gt;/SopInstanceUID"; a layout change rebinds the cells to their views.
 */
public class KOIconViewManager {
	private static final String SOP_INSTANCE_UID = "/SopInstanceUID";

	private final ResMDFramework framework;
	private final ResMDLayoutView layoutView;
	private final KOListener[] listeners = { new KOListener(), new KOListener() };
	private final KOIconView[] icons = new KOIconView[2];
	private final String[] paths = new String[2];

	private final EventHandler<EmptyArgs> layoutChangedHandler = new EventHandler<EmptyArgs>() {
		@Override
		public void invoke(Object sender, EmptyArgs args) {
			bindCells();
		}
	};

	public KOIconViewManager(ResMDFramework framework, ResMDLayoutView layoutView) {
		this.framework = framework;
		this.layoutView = layoutView;
		ViewGroup parent = (ViewGroup) layoutView.getParent();
		for (int cell = 0; cell < 2; cell++) {
			final KOIconView icon = new KOIconView(layoutView.getContext());
			icon.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(cell == 0 ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
			parent.addView(icon, params);
			icons[cell] = icon;
			// The state changes on the session's thread; the icon changes on the UI thread.
			listeners[cell].addKeyEventHandler(new EventHandler<KOListener.KeyEventArgs>() {
				@Override
				public void invoke(Object sender, KOListener.KeyEventArgs args) {
					UiDispatcherUtil.beginInvoke(icon, sender, args);
				}
			});
		}
		layoutView.addLayoutChangedHandler(layoutChangedHandler);
		bindCells();
	}

	/**
	 * Key images of the given cell; -1 names no cell and changes nothing.
	 */
	public void setKOReferencedInstances(HashSet<String> koSopInstanceUids, int layoutCell) {
		if (layoutCell == 0 || layoutCell == 1) {
			listeners[layoutCell].setKOReferencedInstances(koSopInstanceUids);
		}
	}

	private void bindCells() {
		for (int cell = 0; cell < 2; cell++) {
			if (paths[cell] != null) {
				framework.getState().getStateManager().removeValueChangedHandler(paths[cell], listeners[cell]);
				paths[cell] = null;
			}
			UUID viewGuid = (cell == 0) ? layoutView.getTopLeftViewId() : layoutView.getBottomRightViewId();
			if (viewGuid != null) {
				String guid = viewGuid.toString();
				if (VersionCompatibility.doesServerUseLegacyGuidFormat(ResMDApplication.getCurrentServerConnection().getServer())) {
					guid = guid.toUpperCase();
				}
				paths[cell] = "/ViewList/GUID-" + guid + SOP_INSTANCE_UID;
				framework.getState().getStateManager().addValueChangedHandler(paths[cell], listeners[cell]);
				XmlStateLock lock = framework.aquireLockForAppState();
				try {
					listeners[cell].setCurrentSopInstanceUID(lock.getValue(paths[cell]));
				} finally {
					lock.release();
				}
			} else {
				listeners[cell].setCurrentSopInstanceUID(null);
			}
		}
	}

	public void onDestroy() {
		layoutView.removeLayoutChangedHandler(layoutChangedHandler);
		for (int cell = 0; cell < 2; cell++) {
			if (paths[cell] != null) {
				framework.getState().getStateManager().removeValueChangedHandler(paths[cell], listeners[cell]);
			}
			((ViewGroup) icons[cell].getParent()).removeView(icons[cell]);
		}
	}
}
