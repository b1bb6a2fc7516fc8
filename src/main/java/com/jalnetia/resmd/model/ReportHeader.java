package com.jalnetia.resmd.model;

/**
 * The section label row placed before the reports in a study's content list.
 */
public class ReportHeader extends Series {

	private String label;

	public ReportHeader() {
		super();
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
