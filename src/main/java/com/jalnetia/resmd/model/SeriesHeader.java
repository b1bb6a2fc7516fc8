/*
 * A Series that only carries a label, so a study's content list can hold its section row alongside
 * the series items.
 */
package com.jalnetia.resmd.model;

/**
 * The section label row placed before the image series in a study's content list.
 */
public class SeriesHeader extends Series {

	private String label;

	public SeriesHeader() {
		super();
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
