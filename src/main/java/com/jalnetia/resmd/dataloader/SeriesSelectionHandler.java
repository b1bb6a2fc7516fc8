/*
 * Sends series selections to the DataLoader, which loads them into a layout view. A plain
 * selection always targets the top-left cell. If the layout is not in 2D mode, a one-shot
 * layout-change handler is registered, the mode is switched to 2D, and the load is queued when the
 * change fires. A split-view selection arrives as a map naming a layout cell, and the series goes
 * straight into that cell. The field layoutChangedHandlerForSeriesLoad is shared between the
 * callback that registers the deferred handler and the handler that removes itself.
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

public class SeriesSelectionHandler {
    private final DataLoader dataLoader;
    private final ResMDLayoutView layoutView;
    private final SeriesSelectedCallback seriesSelectedCallback;
    private final SplitViewSeriesSelectedCallback splitViewSeriesSelectedCallback;
    /**
     * Holds the most recently registered deferred handler so that handler can unregister itself
     * after firing.
     */
    private LayoutChangeHandlerForSeriesLoad layoutChangedHandlerForSeriesLoad;

    public SeriesSelectionHandler(DataLoader dataLoader, ResMDLayoutView layoutView) {
        this.dataLoader = dataLoader;
        this.layoutView = layoutView;
        seriesSelectedCallback = new SeriesSelectedCallback();
        splitViewSeriesSelectedCallback = new SplitViewSeriesSelectedCallback();
    }

    public ResmdCallBack<Series> getSeriesSelectedCallback() {
        return seriesSelectedCallback;
    }

    public ResmdCallBack<Map<String, Object>> getSplitViewSeriesSelectedCallback() {
        return splitViewSeriesSelectedCallback;
    }

    /**
     * A series that already has volumes gets its first volume selected, for example index 0 of
     * three. A series with an empty volume list gets a full load keyed by identifierForStudy.
     */
    private void loadSeriesIntoSplitLayout(Series selectedSeries, Integer layoutCell, String identifierForStudy) {
        UUID viewGuid = layoutView.getViewGuidByLayoutIndex(layoutCell);
        UUID cellGuid = layoutView.getCellGuidByLayoutIndex(layoutCell);
        if (selectedSeries.getResmdVolumeArrayList().size() > 0) {
            ResmdVolume selectedVolume = selectedSeries.getResmdVolumeArrayList().get(0);
            dataLoader.queueSelectData(selectedVolume, cellGuid, viewGuid, selectedSeries.getStudyInstanceUID(), selectedSeries.getRepositoryName());
        } else {
            dataLoader.queueLoadData(identifierForStudy, selectedSeries, viewGuid, cellGuid);
        }
    }

    private class SeriesSelectedCallback implements ResmdCallBack<Series> {

        @Override
        public void execute(Series series) {
            // The handler is added before setViewMode so the layout change caused by that call is
            // the one that triggers the load.
            if (layoutView != null && layoutView.getMode() != ResMDView.Mode.Mode2D) {
                layoutChangedHandlerForSeriesLoad = new LayoutChangeHandlerForSeriesLoad(series);
                layoutView.addLayoutChangedHandler(layoutChangedHandlerForSeriesLoad);
                layoutView.setViewMode(ResMDView.Mode.Mode2D, true);
            } else {
                // Already in 2D mode, so no layout change is needed and the load is queued right
                // away.
                UUID viewGuid = layoutView.getTopLeftViewId();
                UUID cellGuid = layoutView.getTopLeftCellId();
                dataLoader.queueLoadData(series.getIdentifierKey(), series, viewGuid, cellGuid);
            }
        }
    }

    private class SplitViewSeriesSelectedCallback implements ResmdCallBack<Map<String, Object>> {

        @Override
        public void execute(Map<String, Object> params) {
            // Reads keys "series", "layoutCell" and "identifierForStudy". A missing key gives
            // null, and a value of the wrong type throws ClassCastException.
            loadSeriesIntoSplitLayout((Series) params.get("series"), (Integer) params.get("layoutCell"), (String) params.get("identifierForStudy"));
        }
    }

    /**
     * Queues the deferred load once the switch to 2D has changed the layout. It reads the top-left
     * IDs only at that point, after the new layout exists.
     */
    private class LayoutChangeHandlerForSeriesLoad<Args extends EventArgs> implements EventHandler<Args> {
        private Series series;

        public LayoutChangeHandlerForSeriesLoad(Series series) {
            this.series = series;
        }

        @Override
        public void invoke(Object o, Args args) {
            UUID viewGuid = layoutView.getTopLeftViewId();
            UUID cellGuid = layoutView.getTopLeftCellId();
            dataLoader.queueLoadData(series.getIdentifierKey(), series, viewGuid, cellGuid);
            // Unregisters after queuing so later layout changes do not reload the series. It
            // removes whichever handler the field currently holds.
            layoutView.removeLayoutChangedHandler(layoutChangedHandlerForSeriesLoad);
        }
    }
}
