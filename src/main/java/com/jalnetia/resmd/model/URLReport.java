/*
 * Report variant that carries a report URL instead of text, returns it from toString and parcels
 * it after the base Report fields.
 */
package com.jalnetia.resmd.model;

import android.os.Parcel;
import android.os.Parcelable;

public class URLReport extends Report {

	private String reportURL;

	public URLReport() {
		super();
	}

	public URLReport(String reportURI) {
		this.reportURL = reportURI;
	}

	@Override
	public String toString() {
		return this.reportURL;
	}

	public String getReportURL() {
		return this.reportURL;
	}

	public void setReportURL(String reportURI) {
		this.reportURL = reportURI;
	}

	// PARCELABLE METHODS
	public URLReport(Parcel in) {
		// Base fields are read first because writeToParcel calls super before writing reportURL;
		// changing either order misreads the URL.
		super(in);
		this.reportURL = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(this.reportURL);
	}

	public static final Parcelable.Creator<URLReport> CREATOR = new Parcelable.Creator<URLReport>() {
		public URLReport createFromParcel(Parcel in) {
			return new URLReport(in);
		}

		public URLReport[] newArray(int size) {
			return new URLReport[size];
		}
	};
}
