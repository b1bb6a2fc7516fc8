/*
 * Holds one study record read from a Study XML element through XStream aliases, and lets it travel
 * between Android components as a Parcelable. Every mapped XML value is kept as a String,
 * including dates, times and counts, which the comparators in this package parse or compare when
 * sorting lists of studies. A grouping identifier key is computed lazily by ExamGroupingUtil on
 * the first getIdentifierKey call and cached in an unaliased field, which is also parcelled,
 * cloned and copied by setPropertiesFromStudy. The Parcel constructor and writeToParcel share one
 * fixed field order that both must keep.
 */
package com.jalnetia.resmd.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalnetia.resmd.ExamGroupingUtil;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * Represents a Study XML element.
 */
@XStreamAlias("Study")
public class Study implements Parcelable, Cloneable {
	
	@XStreamAlias("StudyID")
	private String studyID;
	
	@XStreamAlias("PatientURI")
	private String patientURI;
	
	@XStreamAlias("PatientID")
	private String patientID;
	 
	@XStreamAlias("PatientName")
	private String patientName;
	 
	@XStreamAlias("PatientBirthDate")
	private String patientBirthDate;
	 
	@XStreamAlias("PatientSex")
	private String patientSex;
	
	@XStreamAlias("StudyURI")
	private String studyURI;
	
	@XStreamAlias("StudyInstanceUID")
	private String studyInstanceUID;
	
	/**
	 * Kept as text; StudyDateComparator parses it with Double.parseDouble, so a numeric string
	 * such as 20200131 sorts by value and anything unparseable falls back to that comparator's
	 * BACK_VALUE.
	 */
	@XStreamAlias("StudyDate")
	private String studyDate;
	
	/**
	 * Kept as text; StudyTimeComparator parses it as a double the same way, so a value like 093000
	 * compares as 93000.
	 */
	@XStreamAlias("StudyTime")
	private String studyTime;
	
	@XStreamAlias("ReferringPhysiciansName")
	private String referringPhysiciansName;
	
	@XStreamAlias("ReadingPhysiciansName")
	private String readingPhysiciansName;
	  
	@XStreamAlias("ModalitiesInStudy")
	private String modalitiesInStudy;
	
	@XStreamAlias("SeriesListURI")
	private String seriesListURI;
	
	@XStreamAlias("RepositoryName")
	private String repositoryName;
	
	@XStreamAlias("AccessionNumber")
	private String accessionNumber;
	
	@XStreamAlias("StudyDescription")
	private String studyDescription;
	
	/**
	 * Counts stay as the strings read from XML and are not parsed anywhere in this class.
	 */
	@XStreamAlias("NumberOfStudyRelatedSeries")
	private String numberOfStudyRelatedSeries;
	
	@XStreamAlias("NumberOfStudyRelatedInstances")
	private String numberOfStudyRelatedInstances;
	
	@XStreamAlias("IssuerOfPatientID")
	private String issuerOfPatientID;
	
	/**
	 * Defaults to true for a newly constructed Study; it is the only mapped field that is not a
	 * String, and it is parcelled as a single byte.
	 */
	@XStreamAlias("VisibleOnClient")
	private boolean visibleOnClient = true;
	
		
	/**
	 * Cache for the grouping identifier key; it has no XStream alias and stays null until
	 * getIdentifierKey computes it or setIdentifierKey sets it.
	 */
	private String hashedKeyUID;
	public Study() { }
	
	public void setStudyID(String studyID) {
		this.studyID = studyID;
	}
	public String getStudyID() {
		return studyID;
	}
	public void setPatientURI(String patientURI) {
		this.patientURI = patientURI;
	}
	public String getPatientURI() {
		return patientURI;
	}
	public void setPatientID(String patientID) {
		this.patientID = patientID;
	}
	public String getPatientID() {
		return patientID;
	}
	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}
	public String getPatientName() {
		return patientName;
	}
	public void setPatientBirthDate(String patientBirthDate) {
		this.patientBirthDate = patientBirthDate;
	}
	public String getPatientBirthDate() {
		return patientBirthDate;
	}
	public void setPatientSex(String patientSex) {
		this.patientSex = patientSex;
	}
	public String getPatientSex() {
		return patientSex;
	}
	public void setStudyURI(String studyURI) {
		this.studyURI = studyURI;
	}
	public String getStudyURI() {
		return studyURI;
	}
	public void setStudyInstanceUID(String studyInstanceUID) {
		this.studyInstanceUID = studyInstanceUID;
	}
	public String getStudyInstanceUID() {
		return studyInstanceUID;
	}
	public void setStudyDate(String studyDate) {
		this.studyDate = studyDate;
	}
	public String getStudyDate() {
		return studyDate;
	}
	public void setStudyTime(String studyTime) {
		this.studyTime = studyTime;
	}
	public String getStudyTime() {
		return studyTime;
	}
	public void setReferringPhysiciansName(String referringPhysiciansName) {
		this.referringPhysiciansName = referringPhysiciansName;
	}
	public String getReferringPhysiciansName() {
		return referringPhysiciansName;
	}
	public void setReadingPhysiciansName(String readingPhysiciansName) {
		this.readingPhysiciansName = readingPhysiciansName;
	}
	public String getReadingPhysiciansName() {
		return readingPhysiciansName;
	}
	public void setModalitiesInStudy(String modalitiesInStudy) {
		this.modalitiesInStudy = modalitiesInStudy;
	}
	public String getModalitiesInStudy() {
		return modalitiesInStudy;
	}
	public void setSeriesListURI(String seriesListURI) {
		this.seriesListURI = seriesListURI;
	}
	public String getSeriesListURI() {
		return seriesListURI;
	}
	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}
	public String getRepositoryName() {
		return repositoryName;
	}
	public void setAccessionNumber(String accessionNumber) {
		this.accessionNumber = accessionNumber;
	}
	public String getAccessionNumber() {
		return accessionNumber;
	}
	public void setStudyDescription(String studyDescription) {
		this.studyDescription = studyDescription;
	}
	public String getStudyDescription() {
		return studyDescription;
	}
	public void setNumberOfStudyRelatedSeries(String numberOfStudyRelatedSeries) {
		this.numberOfStudyRelatedSeries = numberOfStudyRelatedSeries;
	}
	public String getNumberOfStudyRelatedSeries() {
		return numberOfStudyRelatedSeries;
	}
	public void setNumberOfStudyRelatedInstances(
			String numberOfStudyRelatedInstances) {
		this.numberOfStudyRelatedInstances = numberOfStudyRelatedInstances;
	}
	public String getNumberOfStudyRelatedInstances() {
		return numberOfStudyRelatedInstances;
	}
	public void setIssuerOfPatientID(String issuerOfPatientID) {
		this.issuerOfPatientID = issuerOfPatientID;
	}
	public String getIssuerOfPatientID() {
		return issuerOfPatientID;
	}

	public boolean isVisibleOnClient() {
		return visibleOnClient;
	}
	
	
	public void setVisibleOnClient(boolean visibleOnClient) {
		this.visibleOnClient = visibleOnClient;
	}
	
	/**
	 * Replaces the cached key as given; a later getIdentifierKey returns this value instead of
	 * computing one, and passing null makes the next call compute it again.
	 */
	public void setIdentifierKey(String identifierKey) {
		this.hashedKeyUID = identifierKey;
	}
	
	/**
	 * Computes the key only while the cache is null and returns the cached value afterwards, so
	 * changing study fields after the first call does not change the key unless
	 * setIdentifierKey(null) clears it first.
	 */
	public String getIdentifierKey() {
		if (this.hashedKeyUID == null) {
			try {
				// The whole Study is passed to ExamGroupingUtil, which derives the key from it;
				// storing the result lets later calls skip the work.
				this.hashedKeyUID = ExamGroupingUtil.calculateIdentifierKey(this);
			}
			catch (NoSuchAlgorithmException ex) {
				// Both checked exceptions are rethrown as an unchecked RuntimeException with the
				// cause attached, so callers such as StudyGroupingIdComparator need no throws
				// clause.
				throw new RuntimeException("Study - Unexpected error creating identifier hash!", ex);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("Study - Unexpected error creating identifier hash!", e);
			}
		}
		return hashedKeyUID;
	}
	
	/**
	 * Copies every mapped field and the identifier key from another study into this instance;
	 * visibleOnClient is not copied, so this study keeps its own value. A null argument throws
	 * NullPointerException at the first getter.
	 */
	public void setPropertiesFromStudy(Study study) {
		this.setAccessionNumber(study.getAccessionNumber());
		this.setModalitiesInStudy(study.getModalitiesInStudy());
		this.setNumberOfStudyRelatedInstances(study.getNumberOfStudyRelatedInstances());
		this.setNumberOfStudyRelatedSeries(study.getNumberOfStudyRelatedSeries());
		this.setPatientBirthDate(study.getPatientBirthDate());
		this.setPatientID(study.getPatientID());
		this.setPatientName(study.getPatientName());
		this.setPatientSex(study.getPatientSex());
		this.setPatientURI(study.getPatientURI());
		this.setReadingPhysiciansName(study.getReadingPhysiciansName());
		this.setReferringPhysiciansName(study.getReferringPhysiciansName());
		this.setRepositoryName(study.getRepositoryName());
		this.setSeriesListURI(study.getSeriesListURI());
		this.setStudyDate(study.getStudyDate());
		this.setStudyDescription(study.getStudyDescription());
		this.setStudyID(study.getStudyID());
		this.setStudyInstanceUID(study.getStudyInstanceUID());
		this.setStudyTime(study.getStudyTime());
		this.setStudyURI(study.getStudyURI());
		// Reading through getIdentifierKey makes the source compute and cache its key if its cache
		// is empty, so the computed key is what gets copied here.
		this.setIdentifierKey(study.getIdentifierKey());
		this.setIssuerOfPatientID(study.getIssuerOfPatientID());
	}
	
	
	/**
	 * CONSTRUCTOR CALLED BY Parcelable 
	 * @param in
	 */
	public Study(Parcel in) {
		super();
		// Fields must be read in exactly the order writeToParcel writes them.
		this.studyID = in.readString();
		this.patientURI = in.readString();
		this.patientID = in.readString();
		this.patientName = in.readString();
		this.patientBirthDate = in.readString();
		this.patientSex = in.readString();
		
	    this.studyURI = in.readString();
		this.studyInstanceUID = in.readString();
		this.studyDate = in.readString();
		this.studyTime = in.readString();
		this.referringPhysiciansName = in.readString();
		this.readingPhysiciansName = in.readString();
		this.modalitiesInStudy = in.readString();
		this.seriesListURI = in.readString();
		this.repositoryName = in.readString();
		this.accessionNumber = in.readString();
		this.studyDescription = in.readString();
		this.numberOfStudyRelatedSeries = in.readString();
		this.numberOfStudyRelatedInstances = in.readString();
		this.issuerOfPatientID = in.readString();
		// The cached key travels with the parcel so the receiving side reuses it; a null cache
		// reads back as null and is computed on demand there.
		this.hashedKeyUID = in.readString();
		// Only a byte equal to 1 reads as true, matching the 1 or 0 that writeToParcel writes.
		this.visibleOnClient = (in.readByte() == 1);
	}

	/**
	 * Used by Parcelable to read back into Objects
	 */
	public static final Parcelable.Creator<Study> CREATOR
	        = new Parcelable.Creator<Study>() {
	    // Delegates to the Parcel constructor, which must stay in step with writeToParcel.
	    public Study createFromParcel(Parcel in) {
	        return new Study(in);
	    }
	
	    public Study[] newArray(int size) {
	        return new Study[size];
	    }
	};
	
	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override 
	public int describeContents () { return 0; } 
	
	/**
	 * Writes the 20 XML strings, then the cached key, then the visibility byte; any field added or
	 * moved here must be mirrored in the Parcel constructor, or every later field reads shifted.
	 */
	@Override 
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(studyID);
		out.writeString(patientURI);
		out.writeString(patientID);
		out.writeString(patientName);
		out.writeString(patientBirthDate);
		out.writeString(patientSex);
		out.writeString(studyURI);
		out.writeString(studyInstanceUID);
		out.writeString(studyDate);
		out.writeString(studyTime);
		out.writeString(referringPhysiciansName);
		out.writeString(readingPhysiciansName);
		out.writeString(modalitiesInStudy);
		out.writeString(seriesListURI);
		out.writeString(repositoryName);
		out.writeString(accessionNumber);
		out.writeString(studyDescription);
		out.writeString(numberOfStudyRelatedSeries);
		out.writeString(numberOfStudyRelatedInstances);
		out.writeString(issuerOfPatientID);
		out.writeString(hashedKeyUID);
		out.writeByte((byte) (visibleOnClient ? 1 : 0));
	} 
	
	@Override
	public Object clone() {
		
		try {
			// Object.clone copies every field, including the cached identifier key, so the clone
			// shares the same String references and the same key.
			Study study = (Study) super.clone();
			
			study.visibleOnClient = this.visibleOnClient;
			return study;
		} catch (CloneNotSupportedException e) {
			// Cannot occur while Study implements Cloneable; converting it to an unchecked
			// exception lets clone declare no throws.
			throw new RuntimeException();
		}
	}
}
