/*
 * Presents a group of studies as a single Study: each Study accessor it overrides reads or writes
 * the fields of one chosen entry of the group, not fields of its own. That entry is picked lazily
 * by sorting the list with a comparator built from StudyDateComparator and StudyTimeComparator and
 * taking element 0. The choice is cached until the list is replaced or invalidate() is called.
 * Only the list of studies crosses an Android Parcel.
 */
package com.jalnetia.resmd.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalnetia.util.CompositeComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Exam extends Study {

	/**
	 * setStudiesInExam stores the caller's list itself, and findNewestStudy sorts it in place, so
	 * the caller's list is reordered too.
	 */
	private List<Study> studiesInExam = new ArrayList<Study>();
	/**
	 * Cache of the entry that the overridden accessors work on; null means it must be picked again
	 * on the next access.
	 */
	private Study newestStudy;
	
	/**
	 * The first call after the list is set or invalidated sorts the list; later calls return the
	 * cached entry without sorting.
	 */
	private Study getStudy() {
		if (newestStudy == null){
			newestStudy = findNewestStudy();
		}
		return newestStudy;
	}

	private Study findNewestStudy() {
		// The default list is empty, so any accessor call before setStudiesInExam has supplied a
		// non-empty list throws IllegalStateException.
		if (studiesInExam == null || studiesInExam.size() == 0) {
			throw new IllegalStateException("Studies have not been set before first access.");
		}
		Comparator<Study> c = new CompositeComparator<Study>(new StudyDateComparator(), new StudyTimeComparator());
		Collections.sort(studiesInExam, c);
		// The chosen entry is element 0 under the composite ordering; Collections.sort is stable,
		// so entries the comparator ranks equal keep their prior relative order.
		return studiesInExam.get(0);
	}

	public void setStudiesInExam(List<Study> studies) {
		studiesInExam = studies;
		// Clearing the cache makes the next accessor pick from the new list instead of returning
		// an entry from the old one.
		newestStudy = null;
	}

	public List<Study> getStudiesInExam() {
		return studiesInExam;
	}
	/**
	 * From here through getNumberOfStudyRelatedInstances each override forwards to getStudy(), so
	 * a setter changes the chosen entry inside the list.
	 */
	@Override
	public void setStudyID(String studyID) {
		getStudy().setStudyID(studyID);
	}

	@Override
	public String getStudyID() {
		return getStudy().getStudyID();
	}

	@Override
	public void setPatientURI(String patientURI) {
		getStudy().setPatientURI(patientURI);
	}

	@Override
	public String getPatientURI() {
		return getStudy().getPatientURI();
	}

	@Override
	public void setPatientID(String patientID) {
		getStudy().setPatientID(patientID);
	}

	@Override
	public String getPatientID() {
		return getStudy().getPatientID();
	}

	@Override
	public void setPatientName(String patientName) {
		getStudy().setPatientName(patientName);
	}

	@Override
	public String getPatientName() {
		return getStudy().getPatientName();
	}

	@Override
	public void setPatientBirthDate(String patientBirthDate) {
		getStudy().setPatientBirthDate(patientBirthDate);
	}

	@Override
	public String getPatientBirthDate() {
		return getStudy().getPatientBirthDate();
	}

	@Override
	public void setPatientSex(String patientSex) {
		getStudy().setPatientSex(patientSex);
	}

	@Override
	public String getPatientSex() {
		return getStudy().getPatientSex();
	}

	@Override
	public void setStudyURI(String studyURI) {
		getStudy().setStudyURI(studyURI);
	}

	@Override
	public String getStudyURI() {
		return getStudy().getStudyURI();
	}

	@Override
	public void setStudyInstanceUID(String studyInstanceUID) {
		getStudy().setStudyInstanceUID(studyInstanceUID);
	}

	@Override
	public String getStudyInstanceUID() {
		return getStudy().getStudyInstanceUID();
	}

	@Override
	public void setStudyDate(String studyDate) {
		getStudy().setStudyDate(studyDate);
	}

	@Override
	public String getStudyDate() {
		return getStudy().getStudyDate();
	}

	@Override
	public void setStudyTime(String studyTime) {
		getStudy().setStudyTime(studyTime);
	}

	@Override
	public String getStudyTime() {
		return getStudy().getStudyTime();
	}

	@Override
	public void setReferringPhysiciansName(String referringPhysiciansName) {
		getStudy().setReferringPhysiciansName(referringPhysiciansName);
	}

	@Override
	public String getReferringPhysiciansName() {
		return getStudy().getReferringPhysiciansName();
	}

	@Override
	public void setReadingPhysiciansName(String readingPhysiciansName) {
		getStudy().setReadingPhysiciansName(readingPhysiciansName);
	}

	@Override
	public String getReadingPhysiciansName() {
		return getStudy().getReadingPhysiciansName();
	}

	@Override
	public void setModalitiesInStudy(String modalitiesInStudy) {
		getStudy().setModalitiesInStudy(modalitiesInStudy);
	}

	@Override
	public String getModalitiesInStudy() {
		return getStudy().getModalitiesInStudy();
	}

	@Override
	public void setSeriesListURI(String seriesListURI) {
		getStudy().setSeriesListURI(seriesListURI);
	}

	@Override
	public String getSeriesListURI() {
		return getStudy().getSeriesListURI();
	}

	@Override
	public void setRepositoryName(String repositoryName) {
		getStudy().setRepositoryName(repositoryName);
	}

	@Override
	public String getRepositoryName() {
		return getStudy().getRepositoryName();
	}

	@Override
	public void setAccessionNumber(String accessionNumber) {
		getStudy().setAccessionNumber(accessionNumber);
	}

	@Override
	public String getAccessionNumber() {
		return getStudy().getAccessionNumber();
	}

	@Override
	public void setStudyDescription(String studyDescription) {
		getStudy().setStudyDescription(studyDescription);
	}

	@Override
	public String getStudyDescription() {
		return getStudy().getStudyDescription();
	}

	@Override
	public void setNumberOfStudyRelatedSeries(String numberOfStudyRelatedSeries) {
		getStudy().setNumberOfStudyRelatedSeries(numberOfStudyRelatedSeries);
	}

	@Override
	public String getNumberOfStudyRelatedSeries() {
		return getStudy().getNumberOfStudyRelatedSeries();
	}

	@Override
	public void setNumberOfStudyRelatedInstances(String numberOfStudyRelatedInstances) {
		getStudy().setNumberOfStudyRelatedInstances(numberOfStudyRelatedInstances);
	}

	@Override
	public String getNumberOfStudyRelatedInstances() {
		return getStudy().getNumberOfStudyRelatedInstances();
	}

	/**
	 * Call this after changing the list's contents in place, so the next accessor re-sorts and
	 * picks again instead of using the stale cached entry.
	 */
	public void invalidate() {
		newestStudy = null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the list goes into the parcel; the Parcel constructor reads it back in the same
		// form.
		dest.writeTypedList(studiesInExam);
	}

	public Exam() {
		
	}

	/**
	 * Entries are rebuilt with Study.CREATOR, so each comes back as a Study; newestStudy stays
	 * null, so the entry is chosen again on first access.
	 */
	public Exam(Parcel source) {
		List<Study> studies = new ArrayList<Study>();
		source.readTypedList(studies, Study.CREATOR);
		studiesInExam = studies;
	}

	/**
	 * Declared here so unpacking a Parcel yields an Exam built from the typed list; newArray only
	 * allocates an array of nulls.
	 */
	public static final Parcelable.Creator<Exam> CREATOR = new Creator<Exam>(){
		@Override
		public Exam createFromParcel(Parcel source) {
			return new Exam(source);
		}

		@Override
		public Exam[] newArray(int size) {
			return new Exam[size];
		}
	};
}
