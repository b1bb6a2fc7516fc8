package com.jalnetia.resmd.model;

/**
 * The section label row placed before the non-DICOM data in a study's content list.
 */
public class OtherDataHeader extends Series {

	private String label;

	public OtherDataHeader() {
		super();
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
