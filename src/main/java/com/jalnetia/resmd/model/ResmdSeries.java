package com.jalnetia.resmd.model;

import org.jdom.Element;

import java.util.ArrayList;

/**
 * A loaded series from the app state: its SeriesInstanceUID child and the Volume elements of its
 * VolumeList child.
 */
public class ResmdSeries {

	private String seriesInstanceUid;
	private ArrayList<ResmdVolume> resmdVolumeArrayList = new ArrayList<ResmdVolume>();

	ResmdSeries(Element series) {
		seriesInstanceUid = series.getChildText("SeriesInstanceUID");
		Element volumeList = series.getChild("VolumeList");
		if (volumeList != null) {
			for (Object volume : volumeList.getChildren("Volume")) {
				resmdVolumeArrayList.add(new ResmdVolume((Element) volume));
			}
		}
	}

	public String getSeriesInstanceUid() {
		return seriesInstanceUid;
	}

	public ArrayList<ResmdVolume> getResmdVolumeArrayList() {
		return resmdVolumeArrayList;
	}
}
