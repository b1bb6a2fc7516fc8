/*
 * Turns single-finger horizontal swipes into pane changes or image-stack changes for a ResMDView.
 * In MIP/MPR mode it keeps a current pane path, steps it around a cycle of three panes, and
 * selects the new pane by queuing a synthetic left-button double-click addressed to that pane
 * path. In 2D mode it asks the framework to queue the next or previous image stack for the view's
 * GUID. The constructor normalises the starting path and selects it straight away.
 */
package com.jalnetia.resmd;

import com.jalnetia.util.Log;
import com.jalnetia.view.gestures.SingleFingerHorizontalSwipeListener;

import java.util.ArrayList;
import java.util.EnumSet;

import calrinor.ui.MouseButtons;
import calrinor.ui.MouseEventType;
import calrinor.ui.CalriNorMouseEventArgs;
import calrinor.util.StringUtil;

public class ResMDHorizontalSwipeListener implements SingleFingerHorizontalSwipeListener {
	
	private static final String TAG = "ResMDChangeMPRListener";
	/**
	 * Static, so each construction replaces it with a set holding only the Left button.
	 */
	private static EnumSet<MouseButtons> changeButtons;
	private final ResMDView view;
	private final ResMDFramework resMDFramework;
	/**
	 * Only setCurrentPanePath and changeToNextPane assign this, and both leave it as one of the
	 * three MipMprView pane paths.
	 */
	private String currentPanePath;

	public ResMDHorizontalSwipeListener(ResMDView view, String startingPanePath, ResMDFramework resMDFramework) {
		this.view = view;
		this.resMDFramework = resMDFramework;
		setCurrentPanePath(startingPanePath);
		
		ArrayList<MouseButtons> changeButtonsArr = new ArrayList<MouseButtons>();
		changeButtonsArr.add(MouseButtons.Left);
		// This must be filled before switchToCurrentPanePath, which encodes this set into the
		// event's button.
		changeButtons = EnumSet.copyOf(changeButtonsArr);
		switchToCurrentPanePath();
	}
	
	public void setCurrentPanePath(String newPanePath) {
		currentPanePath = newPanePath;
		// Any other path falls back to AcquisitionPane. For example, "/MipMprView/Foo" becomes
		// "/MipMprView/AcquisitionPane".
		if(StringUtil.equal(currentPanePath, "/MipMprView/AcquisitionPane") || StringUtil.equal(currentPanePath, "/MipMprView/Ortho1Pane") || StringUtil.equal(currentPanePath, "/MipMprView/Ortho2Pane")) {
			//it was one of the legal options - do nothing
		} else {
			currentPanePath = "/MipMprView/AcquisitionPane";
		}
	}
	
	protected void switchToCurrentPanePath() {
		// The double-click targets the pane path rather than the view name, at (0,0), with no
		// buttons held and no modifiers. changeButtons is converted to an int and back to get one
		// MouseButtons value.
		CalriNorMouseEventArgs args = new CalriNorMouseEventArgs(currentPanePath, MouseEventType.MouseDoubleClick, 
				0.0, 0.0, 0, MouseButtons.fromInt(MouseButtons.intFromEnumSet(changeButtons)), ResMDView.noButtons, ResMDView.noModifiers);
		view.queueMouseCommand(args);
	}
	
	protected void changeToNextPane(boolean right) {
		// Views whose name lacks this prefix get no event, and the path stays unchanged.
		if(view.getViewName().startsWith("/MipMprView")) {
			// A right swipe steps AcquisitionPane to Ortho1Pane to Ortho2Pane and back to
			// AcquisitionPane, and a left swipe goes the other way. For example, right from
			// Ortho2Pane wraps to AcquisitionPane.
			if("/MipMprView/Ortho1Pane".equals(currentPanePath)) {
				currentPanePath = right ? "/MipMprView/Ortho2Pane" : "/MipMprView/AcquisitionPane";
			} else if("/MipMprView/Ortho2Pane".equals(currentPanePath)) {
				currentPanePath = right ? "/MipMprView/AcquisitionPane" : "/MipMprView/Ortho1Pane";
			} else if("/MipMprView/AcquisitionPane".equals(currentPanePath)) {
				currentPanePath = right ? "/MipMprView/Ortho1Pane" : "/MipMprView/Ortho2Pane";
			} else {
				Log.e(TAG, "Unrecoginized view pane path - recovering");
				currentPanePath = "/MipMprView/AcquisitionPane";
			}
			
			switchToCurrentPanePath();
		}
	}

	@Override
	public void singleFingerSwipeRight() {
		// A right swipe moves forward in the pane cycle but to the previous image stack in 2D. A
		// view that is neither MIP/MPR nor 2D ignores the swipe.
		if(view.isMIPMPR()) {
			changeToNextPane(true);
		} else if (view.is2D()) {
			selectPreviousImageStack();
		}
	}

	@Override
	public void singleFingerSwipeLeft() {
		if(view.isMIPMPR()) {
			changeToNextPane(false);
		} else if (view.is2D()) {
			selectNextImageStack();
		} 
	}

	private void selectNextImageStack() {
		String viewGuid = view.getViewGuid();
		resMDFramework.queueSelectNextImageStack(viewGuid);
	}

	private void selectPreviousImageStack() {
		String viewGuid = view.getViewGuid();
		resMDFramework.queueSelectPreviousImageStack(viewGuid);
	}
}
