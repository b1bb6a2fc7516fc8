package com.jalnetia.resmd.model;

import com.jalnetia.resmd.ResMDApplication;

import java.util.ArrayList;
import java.util.HashSet;

/**
 *  Represents the Study information, loaded status, selection status, and 
 *  additional patient information.
 * 
 *
 */
public class EnhancedStudy {
	private Study study;
	private boolean loaded;
	private boolean selected;
	private boolean hasFullStudyStackSeries;
	private ArrayList<Series> seriesList;
	private ArrayList<NonDicomData> nonDicomList;
	
	/* Can be null */
	private HashSet<String> koReferencedInstances;

	public EnhancedStudy( ) {
		this.study = null;
		this.loaded = false;
		this.selected = false;
		this.hasFullStudyStackSeries = false;
		this.seriesList = null;
		this.nonDicomList = null;
		this.koReferencedInstances = null;
	}

	/**
	 * Copy Constructor
	 * @param other - other enhanced study to copy information from
	 */
	public EnhancedStudy(EnhancedStudy other){
	    this.study = other.study;
	    this.loaded = other.loaded;
	    this.selected = other.selected;
	    this.hasFullStudyStackSeries = other.hasFullStudyStackSeries;
	    // Shallow copy: the lists and set are new, but the Series, NonDicomData and Study objects
	    // are shared with the original.
	    this.seriesList = (other.seriesList != null)? new ArrayList<Series>(other.seriesList) : null;
	    this.nonDicomList = (other.nonDicomList != null) ? new ArrayList<NonDicomData>(other.nonDicomList) : null;
	    this.koReferencedInstances = (other.koReferencedInstances != null) ? new HashSet<String>(other.koReferencedInstances) : null;
	}

	public EnhancedStudy( Study study ) {
		this.study = study;
		this.loaded = false;
		this.selected = false;
		this.hasFullStudyStackSeries = false;
		this.seriesList = null;
		this.nonDicomList = null;
		this.koReferencedInstances = null;
	}
	public EnhancedStudy( Study study, boolean loaded) {
		this.study = study;
		this.loaded = loaded;
		this.selected = false;
		this.hasFullStudyStackSeries = false;
		this.seriesList = null;
		this.nonDicomList = null;
		this.koReferencedInstances = null;
	}

	public void setStudy(Study study) { this.study = study; }
	public Study getStudy() { return this.study; }
	
	public void setLoaded(boolean loaded) { this.loaded = loaded; }
	public boolean isLoaded() { return this.loaded; }

	public void setSelected(boolean selected) { this.selected = selected; }
	public boolean isSelected() { return this.selected; }
	
	
	/**
	 * The list is kept and added to in place, so the caller's list gains the All Images entry. A
	 * null list throws in the helper.
	 */
	public void setSeriesList( ArrayList<Series> seriesList ) { 
		this.seriesList = seriesList;

		// Add an "All Images" series to the end of the series list when supported.
		addAllImagesSeriesForFullStudyStack();
	}
	
	public ArrayList<Series> getSeriesList( ) {
		return this.seriesList;
	}

	public void setNonDicomList(ArrayList<NonDicomData> nonDicomList) {
		this.nonDicomList = nonDicomList;
	}

	public ArrayList<NonDicomData> getNonDicomList() {
		return this.nonDicomList;
	}

	public void setKOReferencedInstances(HashSet<String> koRefs) { this.koReferencedInstances = koRefs; }
	public HashSet<String> getKOReferencedInstances( ) { return this.koReferencedInstances; }
	
	public boolean hasIdentifierEqualTo(String identifierForStudy) {
	    								 // Throws if study is null, unlike the getters below,
	    								 // which fall back to "".
	    								 return getIdentifierKey().equalsIgnoreCase(identifierForStudy);
	}

	/**
	 * Returns patient name information 
	 */
	public String getPatientName( ) {
	    return (study != null) ? study.getPatientName() : "";
	}
	
  /**
   * Returns patient id information (local MRN)
   */
  public String getPatientId() {
     return (study != null) ? study.getPatientID() : "";
  }

  /**
   * Returns patient issuer information (the authority that assigned the local MRN)
   */
  public String getIssuerOfPatientID() {
	  return (study != null) ? study.getIssuerOfPatientID() : "";
  }
  
  /**
   * Returns patient natal date information
   */
  public String getPatientBirthDate() {
     return (study != null) ? study.getPatientBirthDate() : "";
  }
  
  /**
   * Returns patient gender
   */
  public String getPatientSex() {
     return (study != null) ? study.getPatientSex() : "";
  }

	public String getModalitiesInStudy() {
		return (study != null) ? study.getModalitiesInStudy() : "";
	}

	public String getStudyDate() {
		return (study != null) ? study.getStudyDate() : "";
	}

	public String getStudyTime() {
		return (study != null) ? study.getStudyTime() : "";
	}

	public String getStudyInstanceUID() {
		return (study != null) ? study.getStudyInstanceUID() : "";
	}

	public String getIdentifierKey() {
		// No null check, so this fails on an instance built with the no-argument constructor.
		return study.getIdentifierKey();
	}
	
	/**
	 * Adds a custom Series item called "All Images" which will load the 
	 * entire study as a study stack.
	 */
	private void addAllImagesSeriesForFullStudyStack() {
	   // Depends on the current server connection being set, and is evaluated even when the guard
	   // below would skip.
	   Boolean isSeriesSupported = isImageStackSupported();
	   // An empty list gets no All Images entry; a list set later can still get one.
	   if (!hasFullStudyStackSeries && seriesList.size() > 0 && isSeriesSupported) {
	      Series wholeStudyStack = new Series();
	      // The study-level fields come from the first series, which assumes every series belongs
	      // to the same study.
	      wholeStudyStack.setPropertiesFromStudy(seriesList.get(0));
	      
	      // Construct a dummy series uid
	      StringBuilder studyStackUID = new StringBuilder(wholeStudyStack.getStudyInstanceUID());
	      // Example: study UID 1.2.3 gives the series UID 1.2.3.studystack.
	      studyStackUID.append(".studystack");
	      wholeStudyStack.setSeriesInstanceUID(studyStackUID.toString());
	      wholeStudyStack.setSeriesDescription("All Images");
	      wholeStudyStack.setModality("");
	      wholeStudyStack.setNumberOfSeriesRelatedInstances("0");
	      wholeStudyStack.setSeriesNumber("");
	      seriesList.add(wholeStudyStack);
	      
	      // Flag that we've added it otherwise successive changes 
	      // to SeriesList property will add more than one all images 
	      // item to the list.
	      hasFullStudyStackSeries = true;
	   }
	}
	
	/**
	 * Evaluate if currently active connection server supports image stack feature
	 * @return true - if currently active connection server supports image stack feature, otherwise false
	 */
	private boolean isImageStackSupported() {
	   return VersionCompatibility.doesServerSupportImageStacks(ResMDApplication.getCurrentServerConnection().getServer());
	}
}
