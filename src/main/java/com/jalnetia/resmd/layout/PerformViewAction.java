package com.jalnetia.resmd.layout;

import com.jalnetia.resmd.IResMDView;

/**
 * Callback used by ViewListManager.forAllViews 
 */
public interface PerformViewAction {
	/**
	 * Applies a specific action to the view
	 * @param view - the view to perform the action on
	 */
	public void invoke(IResMDView view);
}
