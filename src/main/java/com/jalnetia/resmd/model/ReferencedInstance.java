package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * One image a key object refers to: its series and its SOP instance.
 */
@XStreamAlias("ReferencedInstance")
public class ReferencedInstance {
	@XStreamAlias("SeriesInstanceUID")
	private String seriesInstanceUID;
	@XStreamAlias("SOPInstanceUID")
	private String sopInstanceUID;

	public String getSeriesInstanceUID() {
		return seriesInstanceUID;
	}

	public String getSOPInstanceUID() {
		return sopInstanceUID;
	}
}
