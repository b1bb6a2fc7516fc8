package com.jalnetia.resmd.model;

import android.os.Parcel;

/**
 * A report row in a study's series list; TextReport and URLReport are its kinds. The priority and
 * report type come from the structured report; a report of type RIS is marked for its own icon.
 */
public abstract class Report extends Series {

	private int priority;
	private String reportType;
	private boolean isRISReport = false;

	public Report() {
		super();
	}

	/**
	 * Reads the Series fields first, then priority, report type and the RIS flag, as
	 * writeToParcel writes them.
	 */
	public Report(Parcel in) {
		super(in);
		this.priority = in.readInt();
		this.reportType = in.readString();
		this.isRISReport = (in.readInt() == 1);
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getReportType() {
		return this.reportType;
	}

	public void setIsRISReport(boolean isRISReport) {
		this.isRISReport = isRISReport;
	}

	public boolean isRISReport() {
		return this.isRISReport;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(this.priority);
		out.writeString(this.reportType);
		out.writeInt(this.isRISReport ? 1 : 0);
	}
}
