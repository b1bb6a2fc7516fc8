/*
 * Routes a selected non-DICOM item to DataLoader.queueSelectClientData through two callbacks. The
 * single-view callback loads the item into the layout's top-left cell. When the layout is in
 * another mode, it first switches to 2D and leaves the load to the layout-changed event. The
 * split-view callback reads the item and a layout cell index from a map and loads into the view
 * and cell at that index.
 */
package com.jalnetia.resmd.dataloader;

import com.jalnetia.resmd.ResMDLayoutView;
import com.jalnetia.resmd.ResMDView;
import com.jalnetia.resmd.ResmdCallBack;
import com.jalnetia.resmd.model.NonDicomData;

import java.util.Map;
import java.util.UUID;

import calrinor.event.EventArgs;
import calrinor.event.EventHandler;

public class NonDicomDataSelectionHandler {
	
	/**
	 * Holds the pending one-shot handler so that its invoke can unregister it after loading.
	 */
	private LayoutChangeHandlerForNonDicomDataLoad layoutChangeHandlerForNonDicomDataLoad;	
	private final NonDicomDataSelectedCallback nonDicomDataSelectedCallback;
	private final SplitViewNonDicomDataSelectedCallback splitViewNonDicomDataSelectedCallback;
	private final DataLoader dataLoader;
	private final ResMDLayoutView layoutView;

	public NonDicomDataSelectionHandler(DataLoader dataLoader, ResMDLayoutView layoutView) {

		this.dataLoader = dataLoader;
		this.layoutView = layoutView;
		nonDicomDataSelectedCallback = new NonDicomDataSelectedCallback();
		splitViewNonDicomDataSelectedCallback = new SplitViewNonDicomDataSelectedCallback();
	}

	public ResmdCallBack<NonDicomData> getNonDicomDataSelectedCallback() {
		return nonDicomDataSelectedCallback;
	}

	public ResmdCallBack<Map<String, Object>> getSplitViewNonDicomDataSelectedCallback() {
		return splitViewNonDicomDataSelectedCallback;
	}

	/**
	 * Maps the layout index to its view and cell GUIDs before queuing the command.
	 */
	private void loadNonDicomDataIntoSplitLayout(NonDicomData nonDicomData, Integer layoutCell, String identifierForStudy) {
		
		UUID viewGuid = layoutView.getViewGuidByLayoutIndex(layoutCell);
		UUID cellGuid = layoutView.getCellGuidByLayoutIndex(layoutCell);
		dataLoader.queueSelectClientData(nonDicomData, viewGuid, cellGuid);
	}

	/**
	 * Registered only while a switch to 2D is pending. On the first layout change it loads into
	 * the top-left cell and removes itself, so later layout changes do not reload the item.
	 */
	private class LayoutChangeHandlerForNonDicomDataLoad<Args extends EventArgs> implements EventHandler<Args> {
		private NonDicomData nonDicomData;

		public LayoutChangeHandlerForNonDicomDataLoad(NonDicomData nonDicomData) {
			this.nonDicomData = nonDicomData;
		}

		@Override
		public void invoke(Object source, Args args) {
			UUID viewGuid = layoutView.getTopLeftViewId();
			UUID cellGuid = layoutView.getTopLeftCellId();
			dataLoader.queueSelectClientData(nonDicomData, viewGuid, cellGuid);
			layoutView.removeLayoutChangedHandler(layoutChangeHandlerForNonDicomDataLoad);
		}
	}

	private class SplitViewNonDicomDataSelectedCallback implements ResmdCallBack<Map<String, Object>> {

		@Override
		public void execute(Map<String, Object> parms) {
			// Expects the keys nonDicomData, layoutCell and identifierForStudy in the map.
			loadNonDicomDataIntoSplitLayout((NonDicomData) parms.get("nonDicomData"), (Integer) parms.get("layoutCell"), (String) parms.get("identifierForStudy"));
		}
	}

	private class NonDicomDataSelectedCallback implements ResmdCallBack<NonDicomData> {

		@Override
		public void execute(NonDicomData nonDicomData) {
			// The handler is added before setViewMode so the layout change that the switch
			// triggers is not missed.
			if (layoutView != null && layoutView.getMode() != ResMDView.Mode.Mode2D) {
				// Switch to 2D first; the data is loaded once the layout has changed
				layoutChangeHandlerForNonDicomDataLoad = new LayoutChangeHandlerForNonDicomDataLoad(nonDicomData);
				layoutView.addLayoutChangedHandler(layoutChangeHandlerForNonDicomDataLoad);
				layoutView.setViewMode(ResMDView.Mode.Mode2D, true);
			} else {

				UUID viewGuid = layoutView.getTopLeftViewId();
				UUID cellGuid = layoutView.getTopLeftCellId();
				dataLoader.queueSelectClientData(nonDicomData, viewGuid, cellGuid);
			}
		}
	} 
	
}
