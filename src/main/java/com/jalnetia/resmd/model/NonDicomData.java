package com.jalnetia.resmd.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * One non-DICOM (XDS) document of a study, an item of the elements list in NonDicomDataList. The
 * study, patient and repository fields are filled in by the client after decoding.
 */
@XStreamAlias("element")
public class NonDicomData extends Series {

	@XStreamAlias("uid")
	private String uid;

	@XStreamAlias("url")
	private String url;

	@XStreamAlias("mimeType")
	private String mimeType;

	@XStreamAlias("name")
	private String name;

	@XStreamAlias("description")
	private String description;

	/**
	 * yyyyMMdd, as DICOM dates.
	 */
	@XStreamAlias("date")
	private String date;

	/**
	 * HHmmss, HHmm or HH, as DICOM times.
	 */
	@XStreamAlias("time")
	private String time;

	public NonDicomData() {
		super();
	}

	/**
	 * Reads the Series fields first, then this class's fields in the order writeToParcel writes
	 * them.
	 */
	public NonDicomData(Parcel in) {
		super(in);
		this.uid = in.readString();
		this.url = in.readString();
		this.mimeType = in.readString();
		this.name = in.readString();
		this.description = in.readString();
		this.date = in.readString();
		this.time = in.readString();
	}

	public String getUid() {
		return uid;
	}

	public String getUrl() {
		return url;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(this.uid);
		out.writeString(this.url);
		out.writeString(this.mimeType);
		out.writeString(this.name);
		out.writeString(this.description);
		out.writeString(this.date);
		out.writeString(this.time);
	}

	/**
	 * Its own CREATOR, so that unparcelling rebuilds a NonDicomData and not a plain Series.
	 */
	public static final Parcelable.Creator<NonDicomData> CREATOR = new Parcelable.Creator<NonDicomData>() {
		public NonDicomData createFromParcel(Parcel in) {
			return new NonDicomData(in);
		}

		public NonDicomData[] newArray(int size) {
			return new NonDicomData[size];
		}
	};
}
