/*
 * Holds one series' metadata as strings, extending Study with series fields that XStream maps from
 * the XML elements named in the aliases, plus a thumbnail and a list of volumes. The Parcel
 * constructor and writeToParcel move the Study part first and then the series fields in one fixed
 * order, so the two must change together. The thumbnail and the volume list don't travel through a
 * Parcel; clone carries them over instead. getFormattedSeriesNumber turns the raw series number
 * text into a display form.
 */
package com.jalnetia.resmd.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalnetia.resmd.util.ResmdUtil;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import calrinor.util.StringUtil;

/**
 * The Series class represents the series metadata.  The series metadata includes the
 * series instance UID, the series description, and other information about the
 * series.
 */
@XStreamAlias("Series")
public class Series extends Study {

    /**
     * Held softly so the garbage collector may drop the bitmap under memory pressure; callers must
     * be ready to rebuild it when the getter returns null.
     */
    private SoftReference<Bitmap> thumbnailIcon;

    @XStreamAlias("SeriesURI")
    private String seriesURI;

    @XStreamAlias("SeriesInstanceUID")
    private String seriesInstanceUID;

    @XStreamAlias("SeriesDescription")
    private String seriesDescription;

    @XStreamAlias("Modality")
    private String modality;

    @XStreamAlias("SeriesDate")
    private String seriesDate;

    @XStreamAlias("SeriesTime")
    private String seriesTime;

    @XStreamAlias("NumberOfSeriesRelatedInstances")
    private String numberOfSeriesRelatedInstances;

    @XStreamAlias("InstitutionName")
    private String institutionName;

    @XStreamAlias("InstanceListURI")
    private String instanceListURI;

    @XStreamAlias("PatientPosition")
    private String patientPosition;

    @XStreamAlias("SeriesNumber")
    private String seriesNumber;

    /**
     * Both flags travel through a Parcel as ints, 1 for true and 0 for false.
     */
    private boolean isEncapsulatedPdf = false;

    /**
     * Not written to a Parcel, so a Series rebuilt from one starts with this empty list and no
     * thumbnail.
     */
    private ArrayList<ResmdVolume> resmdVolumeArrayList = new ArrayList<ResmdVolume>();

    private boolean hasKOInstance = false;

    public Series () {
    }

    public Series (android.os.Parcel source) {
        // Study's fields come first in the Parcel, matching super.writeToParcel, before any series
        // field is read.
        super(source);
        this.seriesURI = source.readString();
        this.seriesInstanceUID = source.readString();
        this.seriesDescription = source.readString();
        this.modality = source.readString();
        this.seriesDate = source.readString();
        this.seriesTime = source.readString();
        this.numberOfSeriesRelatedInstances = source.readString();
        this.institutionName = source.readString();
        this.instanceListURI = source.readString();
        this.patientPosition = source.readString();
        this.seriesNumber = source.readString();
        // Any int other than 1 reads as false.
        this.isEncapsulatedPdf = (source.readInt() == 1);
        this.hasKOInstance = (source.readInt() == 1);
    }

    public void setSeriesURI(String value) {
        this.seriesURI = value;
    }

    public String getSeriesURI() {
        return this.seriesURI;
    }

    public void setSeriesInstanceUID(String value) {
        this.seriesInstanceUID = value;
    }

    public String getSeriesInstanceUID() {
        return this.seriesInstanceUID;
    }

    public void setSeriesDescription(String value) {
        this.seriesDescription = value;
    }

    public String getSeriesDescription() {
        return this.seriesDescription;
    }

    public void setModality(String value) {
        this.modality = value;
    }

    public String getModality() {
        return this.modality;
    }

    public void setSeriesDate(String value) {
        this.seriesDate = value;
    }

    public String getSeriesDate() {
        return this.seriesDate;
    }

    public void setSeriesTime(String value) {
        this.seriesTime = value;
    }

    public String getSeriesTime() {
        return this.seriesTime;
    }

    public void setNumberOfSeriesRelatedInstances(String value) {
        this.numberOfSeriesRelatedInstances = value;
    }

    public String getNumberOfSeriesRelatedInstances() {
        return this.numberOfSeriesRelatedInstances;
    }

    public void setInstitutionName(String value) {
        this.institutionName = value;
    }

    public String getInstitutionName() {
        return this.institutionName;
    }

    public void setInstanceListURI(String value) {
        this.instanceListURI = value;
    }

    public String getInstanceListURI() {
        return this.instanceListURI;
    }

    public void setPatientPosition(String value) {
        this.patientPosition = value;
    }

    public String getPatientPosition() {
        return this.patientPosition;
    }

    public void setSeriesNumber (String value) { this.seriesNumber = value; }

    public String getSeriesNumber () { return this.seriesNumber; }

    /**
     * Return the series number with any potential leading zeroes and plus signs stripped off.
     * Return null if (1) series number is not available or (2) not an integer or (3) series number is zero.
     *
     * @return - formatted series number, or null.
     */
    public String getFormattedSeriesNumber () {
        // Strip off all leading zeroes and plus signs before parsing.
        int  n = 0;
        // A null or empty series number skips parsing and leaves n at 0, so the method returns
        // null.
        if (!StringUtil.isNullOrEmpty(this.seriesNumber)) {
            String tmp = this.seriesNumber;

            while (tmp.startsWith("0") || tmp.startsWith("+")) tmp = tmp.substring(1);

            // Stripping has already run: "007" becomes "7" and gives "7", and "+12" gives "12".
            // "0" or "00" strips to "", which fails to parse, as does text with spaces or letters.
            // A leading minus is kept, so "-5" gives "-5".
            try {
                n = Integer.parseInt(tmp);
            } catch (NumberFormatException e) {
                // not an integer; treated as unavailable
            }
        }

        // Zero from any cause (parse failure, missing value or a real zero) maps to null;
        // otherwise the int is printed back without leading zeroes or plus sign.
        return  ((n == 0) ? null: Integer.toString(n));
    }

    public void setEncapsulatedPdf (boolean val) {
        this.isEncapsulatedPdf = val;
    }

    public boolean isEncapsulatedPdf () {
        return this.isEncapsulatedPdf;
    }

    public void setThumbnailIcon (Bitmap bm) {
        // Each call wraps the bitmap in a fresh SoftReference; passing null stores a reference
        // whose get returns null.
        thumbnailIcon = new SoftReference<Bitmap>(bm);
    }

    public Bitmap getThumbnailIcon () {
        // Null when no thumbnail was set or when the bitmap was reclaimed.
        return thumbnailIcon == null ? null : thumbnailIcon.get();
    }

    /**
     * Returns the list of ResmdVolume for this Series
     *
     * @return list of ResmdVolume
     */
    public ArrayList<ResmdVolume> getResmdVolumeArrayList () {
        // Returns the live list, so changes made by callers alter this series.
        return this.resmdVolumeArrayList;
    }

    /**
     * Sets the volume list associate with this series.
     *
     * @param newResmdVolumeArrayList
     */
    public void setResmdVolumeArrayList (ArrayList<ResmdVolume> newResmdVolumeArrayList) {
        // Stores the given reference as is; a null argument makes the getter return null.
        this.resmdVolumeArrayList = newResmdVolumeArrayList;
    }

    public void setHasKOInstance (boolean val) {
        this.hasKOInstance = val;
    }

    public boolean HasKOInstance () {
        return this.hasKOInstance;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are zero.
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        // Order here must mirror the Parcel constructor exactly: Study's part, then eleven
        // strings, then the two flags.
        super.writeToParcel(dest, flags);

        dest.writeString(this.seriesURI);
        dest.writeString(this.seriesInstanceUID);
        dest.writeString(this.seriesDescription);
        dest.writeString(this.modality);
        dest.writeString(this.seriesDate);
        dest.writeString(this.seriesTime);
        dest.writeString(this.numberOfSeriesRelatedInstances);
        dest.writeString(this.institutionName);
        dest.writeString(this.instanceListURI);
        dest.writeString(this.patientPosition);
        dest.writeString(this.seriesNumber);
        dest.writeInt((this.isEncapsulatedPdf ? 1 : 0));
        dest.writeInt((this.hasKOInstance ? 1 : 0));
    }

    /**
     * Android uses this to rebuild a Series from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<Series> CREATOR = new Parcelable.Creator<Series>() {

        @Override
        public Series createFromParcel(android.os.Parcel source) {
            return new Series(source);
        }

        @Override
        public Series[] newArray(int size) {
            return new Series[size];
        }
    };

    @Override
    public Object clone() {
        // The object comes from Study's clone; the lines after it set the series-only fields
        // explicitly.
        Series series = (Series)super.clone();
        series.isEncapsulatedPdf = this.isEncapsulatedPdf;
        series.hasKOInstance = this.hasKOInstance;
        // The SoftReference itself is shared, so both objects see the same thumbnail until it is
        // reclaimed or one of them sets a new one.
        series.thumbnailIcon = this.thumbnailIcon;
        // The clone's volume list is whatever ResmdUtil.cloneResmdVolumeList returns for this
        // series' list.
        series.resmdVolumeArrayList = ResmdUtil.cloneResmdVolumeList (this.resmdVolumeArrayList);
        return series;
    }
}
