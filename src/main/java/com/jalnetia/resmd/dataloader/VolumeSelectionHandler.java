/*
 * Queues volume selections in the DataLoader as select commands. A plain selection targets the
 * top-left cell. When the layout is not in 2D, it stores the request map, registers a one-shot
 * layout-change handler, switches to 2D, and queues the select when the change fires. A split-view
 * selection names a layout cell directly and takes the study UID and repository from the series.
 * The deferred handler holds its own volume but reads the study UID and repository from the shared
 * currentVolumeSelectionParams when it runs.
 */
package com.jalnetia.resmd.dataloader;

import com.jalnetia.resmd.ResMDLayoutView;
import com.jalnetia.resmd.ResMDView;
import com.jalnetia.resmd.ResmdCallBack;
import com.jalnetia.resmd.model.ResmdVolume;
import com.jalnetia.resmd.model.Series;

import java.util.Map;
import java.util.UUID;

import calrinor.event.EventArgs;
import calrinor.event.EventHandler;

public class VolumeSelectionHandler {
    private final DataLoader dataLoader;
    private final ResmdCallBack<Map<String, Object>> volumeSelectedCallback;
    private final ResmdCallBack<Map<String, Object>> splitVolumeSelectedCallback;
    private final ResMDLayoutView layoutView;
    private LayoutChangeHandler layoutChangedHandler;
    /**
     * Overwritten by every plain selection. A deferred handler therefore uses the study and
     * repository from the latest selection, not necessarily its own.
     */
    private Map<String, Object> currentVolumeSelectionParams;

    public VolumeSelectionHandler(DataLoader dataLoader, ResMDLayoutView layoutView) {
        this.dataLoader = dataLoader;
        this.layoutView = layoutView;
        volumeSelectedCallback = new VolumeSelectedCallback();
        splitVolumeSelectedCallback = new SplitViewVolumeSelectedCallback();
    }

    public ResmdCallBack<Map<String, Object>> getVolumeSelectedCallback() {
        return volumeSelectedCallback;
    }

    public ResmdCallBack<Map<String, Object>> getSplitVolumeSelectedCallback() {
        return splitVolumeSelectedCallback;
    }

    /**
     * A null volume queues nothing.
     */
    private void loadVolumeIntoSplitLayout(Series selectedSeries, ResmdVolume selectedVolume, Integer layoutCell) {
        if (selectedVolume != null) {
            UUID viewGuid = layoutView.getViewGuidByLayoutIndex(layoutCell);
            UUID cellGuid = layoutView.getCellGuidByLayoutIndex(layoutCell);
            dataLoader.queueSelectData(selectedVolume, cellGuid, viewGuid, selectedSeries.getStudyInstanceUID(), selectedSeries.getRepositoryName());
        }
    }

    private class SplitViewVolumeSelectedCallback implements ResmdCallBack<Map<String, Object>> {

        @Override
        public void execute(Map<String, Object> params) {
            // The keys here are "series", "volume" and "layoutCell", unlike the "resmdvolume" key
            // used for plain selections.
            loadVolumeIntoSplitLayout((Series) params.get("series"), (ResmdVolume) params.get("volume"), (Integer) params.get("layoutCell"));
        }
    }

    private class VolumeSelectedCallback implements ResmdCallBack<Map<String, Object>> {
        @Override
        public void execute(Map<String, Object> volumeSelectionParams) {
            // Stored before branching because the deferred handler reads it later, after the mode
            // switch.
            currentVolumeSelectionParams = volumeSelectionParams;
            if (layoutView != null && layoutView.getMode() != ResMDView.Mode.Mode2D) {
                layoutChangedHandler = new LayoutChangeHandler((ResmdVolume) volumeSelectionParams.get("resmdvolume"));
                // Registered before setViewMode so the layout change that call causes triggers the
                // select.
                layoutView.addLayoutChangedHandler(layoutChangedHandler);
                layoutView.setViewMode(ResMDView.Mode.Mode2D, true);
            } else {
                UUID viewGuid = layoutView.getTopLeftViewId();
                UUID cellGuid = layoutView.getTopLeftCellId();
                // Keys used here are "resmdvolume", "StudyInstanceUID" and "RepositoryName".
                dataLoader.queueSelectData((ResmdVolume) volumeSelectionParams.get("resmdvolume"), cellGuid, viewGuid,
                        (String) volumeSelectionParams.get("StudyInstanceUID"),
                        (String) volumeSelectionParams.get("RepositoryName"));
            }
        }
    }

    private class LayoutChangeHandler<Args extends EventArgs> implements EventHandler<Args> {

        private ResmdVolume resmdVolume;

        public LayoutChangeHandler(ResmdVolume volume) {
            resmdVolume = volume;
        }

        @Override
        public void invoke(Object o, Args args) {
            // Reads the top-left IDs after the 2D layout has been built, not when the selection
            // was made.
            UUID viewGuid = layoutView.getTopLeftViewId();
            UUID cellGuid = layoutView.getTopLeftCellId();
            dataLoader.queueSelectData(resmdVolume, cellGuid, viewGuid,
                    (String) currentVolumeSelectionParams.get("StudyInstanceUID"),
                    (String) currentVolumeSelectionParams.get("RepositoryName"));
            // One-shot: removes the handler currently held in the field so later layout changes
            // queue nothing more.
            layoutView.removeLayoutChangedHandler(layoutChangedHandler);
        }
    }
}
