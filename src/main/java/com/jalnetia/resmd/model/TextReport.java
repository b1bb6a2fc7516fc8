/*
 * Adds a plain text body to Report, mapped from the ReportContent XML element, and extends the
 * base parcel form by writing that text after the fields Report writes.
 */
package com.jalnetia.resmd.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Represents a Text Report. Inherits from the Report class.
 */
@XStreamAlias("TextReport")
public class TextReport extends Report {

	@XStreamAlias("ReportContent")
	private String reportContent;

	public TextReport() {
		super();
	}
	
	@Override
	public String toString() {
		// Returns the raw content, which is null when none was set.
		return this.reportContent;
	}

	// constructor
	public TextReport(String reportContent) {
		this.setReportContent(reportContent);
	}

	// getters/setters
	public String getReportContent() {
		return this.reportContent;
	}

	public void setReportContent(String reportContent) {
		this.reportContent = reportContent;
	}

	// PARCELABLE METHODS
	public TextReport(Parcel in) {
		// Report's fields come first in the parcel, so the base constructor must read before
		// reportContent, matching the order in writeToParcel.
		super(in);
		this.reportContent = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The base fields are written before the content; the Parcel constructor depends on this
		// order.
		super.writeToParcel(out, flags);
		out.writeString(this.reportContent);
	}

	public static final Parcelable.Creator<TextReport> CREATOR = new Parcelable.Creator<TextReport>() {
		public TextReport createFromParcel(Parcel in) {
			return new TextReport(in);
		}

		public TextReport[] newArray(int size) {
			return new TextReport[size];
		}
	};
}
