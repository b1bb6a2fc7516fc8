package com.jalnetia.resmd;

import android.view.ViewGroup;

import com.jalnetia.view.gestures.SingleTapGestureListener;

import calrinor.client.collaboration.AcetateToolset;

/**
 * Operations a ResMD image view offers to activities that host it.
 */
public interface IResMDView {
	/**
	 * Updates the view to the latest CalriNor image
	 */
	public abstract void refresh();

	/**
	 * Attaches the passed single tap gesture recognizer to this view.
	 * 
	 * @param gestureListener will be notified when single taps occur on this view
	 */
	public void attachSingleTapGestureRecognizer(SingleTapGestureListener gestureListener);
	
	/**
	 * Sets the current interaction mode
	 */
	public void setInteractionMode(ResMDView.InteractionMode mode);

	/**
	 * Returns the view mode for this view.
	 * 
	 * @return The view mode for this view
	 */
	ResMDView.Mode getMode();

	/**
	 * Gets the unique identifier for this view
	 * 
	 * @return The GUID of this view. 
	 */
	public String getViewGuid();

	/**
	 * Sets the unique identifier for this resMDView (differs from
	 * an image loader GUID)
	 */
	public abstract void setViewGuid(String guid);

	public void setViewMode(ResMDView.Mode mode);

	public abstract void setViewName(String viewName);

	public abstract void setViewType(String viewType);

	public abstract String getViewType();

	public abstract String getViewName();

	/**
	 * Turns off user interaction on the view.
	 */
	public abstract void setInteractionDisabled(boolean interactionDiabled);

	/**
	 * Indicates if interaction on the viewing canvas is allowed by the host
	 * of a collaboration session.
	 */
	public abstract void setCollaborationHostAllowsInteraction(boolean allowed);
	
	/**
	 * Resets the view.
	 */
	public abstract void reset();

	/**
	 * The signatures of these setters match android.view.View, so a View subclass can satisfy them
	 * directly.
	 */
	public abstract void setTag(Object tag);

	/**
	 * Gives the view a Toolset interface to draw on a canvas placed over the view.
	 */
	public abstract void setAcetateToolset(AcetateToolset acetateToolset);

	/**
	 * Lifecycle calls the host activity must forward to the view.
	 */
	public abstract void onResume();

	public abstract void onPause();

	public abstract void setLayoutParams(ViewGroup.LayoutParams layoutParams);

	public abstract void setVisibility(int visibility);

	public abstract void onDestroy();
}
