/*
 * Keeps the studies shown in the study list in two buckets, loaded studies and search results, and
 * merges them into one display list with section headers. Incoming Study objects are wrapped as
 * EnhancedStudy and always start in the search results; findAndMarkLoadedStudy moves a match into
 * the loaded bucket. replaceSearchResults swaps only the search bucket and then drops entries that
 * duplicate loaded studies. Sorting is done per bucket, so loaded studies stay ahead of search
 * results in getDisplayableStudyList.
 */
package com.jalnetia.resmd;

import com.jalnetia.resmd.model.EnhancedStudy;
import com.jalnetia.resmd.model.EnhancedStudyHeader;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.Study;
import com.jalnetia.resmd.util.StudyComparator;

import java.util.ArrayList;
import java.util.Collections;

public class EnhancedStudyManager {

	/**
	 * Chooses the search-results header type; set by the constructor and by each
	 * replaceSearchResults call.
	 */
	private boolean									searchResultsTruncated	= false;
	/**
	 * Set only by the constructor, and it overrides the truncated flag when the search header is
	 * chosen.
	 */
	private boolean									containsRelatedStudies	= false;
	private ArrayList<EnhancedStudy>	loadedStudies						= new ArrayList<EnhancedStudy>();
	private ArrayList<EnhancedStudy>	searchResults						= new ArrayList<EnhancedStudy>();
	
	public EnhancedStudyManager() {		
	}
	
	public EnhancedStudyManager(ArrayList<Study> incomingStudies, boolean searchResultsTruncated, boolean containsRelatedStudies) {
		this.addStudiesFromList(incomingStudies);
		this.searchResultsTruncated = searchResultsTruncated;
		this.containsRelatedStudies = containsRelatedStudies;
	}

	/**
	 * Example: loaded [A] and results [B, C] give [LoadedStudies header, A, search header, B, C];
	 * a new list is built on each call, so the headers never enter the stored buckets.
	 */
	public ArrayList<EnhancedStudy> getDisplayableStudyList() {
		// Collate all the lists together into one chunk
		ArrayList<EnhancedStudy> displayableStudyList = new ArrayList<EnhancedStudy>();
		displayableStudyList.addAll(this.loadedStudies);
		displayableStudyList.addAll(this.searchResults);

		// Add the appropriate headers for the lists
		this.addSectionHeaders(displayableStudyList);
		
		return displayableStudyList;
	}
	
	public void findAndMarkLoadedStudy(String identifierForStudy){
		// Header entries are skipped, and the loop breaks right after the remove so iteration
		// never continues over the shifted list; only the first match moves.
		for (int i = 0; i < this.searchResults.size(); i++) {
			EnhancedStudy enhancedStudy = this.searchResults.get(i);

			if (enhancedStudy instanceof EnhancedStudyHeader) {
				continue;
			}
			if (enhancedStudy.hasIdentifierEqualTo(identifierForStudy) == true) {
				enhancedStudy.setLoaded(true);
				this.loadedStudies.add(enhancedStudy);
				this.searchResults.remove(enhancedStudy);
				break;
			}
		}
	}

	public void findAndMarkLoadedStudies(ArrayList<String> identifierKeys){
		for (String identifierForStudy : identifierKeys) {
			this.findAndMarkLoadedStudy(identifierForStudy);
		}
	}

	public EnhancedStudy getEnhancedStudy(String identifierForStudy){
		// Loaded studies are searched first, so a study that appears in both lists resolves to the
		// loaded copy.
		EnhancedStudy foundStudy = this.findEnhancedStudy(this.loadedStudies, identifierForStudy);
		if(foundStudy == null){
			foundStudy = this.findEnhancedStudy(this.searchResults, identifierForStudy);
		}

		return foundStudy;
	}
	
	private EnhancedStudy findEnhancedStudy(ArrayList<EnhancedStudy> listToSearch, String identifierForStudy){
		EnhancedStudy study = null;
		
		for (int i = 0; i < listToSearch.size(); i++) {
			study = listToSearch.get(i);

			if (study instanceof EnhancedStudyHeader) {
				continue;
			}
			if (study.hasIdentifierEqualTo(identifierForStudy) == true) {
				return study;
			}
		}
		
		return null;
	}
	
	public void addEnhancedStudy(EnhancedStudy study){
		if(study.isLoaded()){
			this.loadedStudies.add(study);
		} else {
			this.searchResults.add(study);
		}
	}

	public void removeEnhancedStudy(EnhancedStudy study){
		// TODO - should this use ArrayList.remove(int i) instead?
		this.searchResults.remove(study);
	}

	/**
	 * Unlike the lookups above, this compares identifier keys case-insensitively, touches only
	 * search results and removes the first match only.
	 */
	public void removeEnhancedStudy(String identifierForStudy) {
		int idx = -1;
		for (int i = 0; i < this.searchResults.size(); i++) {
			EnhancedStudy enhancedStudy = this.searchResults.get(i);
			if (enhancedStudy.getIdentifierKey().equalsIgnoreCase(identifierForStudy)) {
				idx = i;
				break;
			}
		}
		
		if(idx != -1) {
		this.searchResults.remove(idx);
		}
	}
	
	public EnhancedStudy getEnhancedStudyForSeries(Series series){
		// The series' identifier key is used directly as the study key, so a series resolves to
		// the study that shares its key.
		return this.getEnhancedStudy(series.getIdentifierKey());
	}

	/**
	 * Field names match case-insensitively; an unknown name falls back to sorting by patient name.
	 * Each bucket is sorted on its own, keeping loaded studies first in the display list.
	 */
	public void sortStudyListByField(String fieldName){
		if (fieldName.equalsIgnoreCase("PatientName")) {
         Collections.sort(this.loadedStudies, StudyComparator.COMPARE_BY_PATIENT_NAME);
			Collections.sort(this.searchResults, StudyComparator.COMPARE_BY_PATIENT_NAME);
		} 
		else if (fieldName.equalsIgnoreCase("PatientId")) {
         Collections.sort(this.loadedStudies, StudyComparator.COMPARE_BY_PATIENT_ID);
			Collections.sort(this.searchResults, StudyComparator.COMPARE_BY_PATIENT_ID);
		} 
		else if (fieldName.equalsIgnoreCase("ModalitiesInStudy")) {
         Collections.sort(this.loadedStudies, StudyComparator.COMPARE_BY_MODALITIES_IN_STUDY);
			Collections.sort(this.searchResults, StudyComparator.COMPARE_BY_MODALITIES_IN_STUDY);
		} 
		else if (fieldName.equalsIgnoreCase("StudyDate")) {
         Collections.sort(this.loadedStudies, StudyComparator.COMPARE_BY_STUDY_DATE);
			Collections.sort(this.searchResults, StudyComparator.COMPARE_BY_STUDY_DATE);
		} 
		else if (fieldName.equalsIgnoreCase("StudyTime")) {
         Collections.sort(this.loadedStudies, StudyComparator.COMPARE_BY_STUDY_TIME);
			Collections.sort(this.searchResults, StudyComparator.COMPARE_BY_STUDY_TIME);
		} 
		else {
         Collections.sort(this.loadedStudies, StudyComparator.COMPARE_BY_PATIENT_NAME);
			Collections.sort(this.searchResults, StudyComparator.COMPARE_BY_PATIENT_NAME);
		}
	}
	
	/**
	 * Loaded studies and the related-studies flag survive this call; only the search bucket and
	 * the truncation flag are replaced.
	 */
	public void replaceSearchResults(ArrayList<Study> incomingStudies, boolean searchResultsTruncated){
		this.searchResultsTruncated = searchResultsTruncated;
		this.searchResults.clear();
		this.addStudiesFromList(incomingStudies);
		// Drop the new search results that duplicate already loaded studies
		this.removeLoadedStudiesFromSearchResults();
	}

	/**
	 * New wrappers always go to searchResults, whatever their loaded state, which is why
	 * replaceSearchResults removes duplicates afterwards.
	 */
	private void addStudiesFromList(ArrayList<Study> incomingStudies){
		for (int i = 0; i < incomingStudies.size(); i++) {
         EnhancedStudy enhancedStudy = new EnhancedStudy(incomingStudies.get(i));
			this.searchResults.add(enhancedStudy);
		}
	}
	
	private void addSectionHeaders(ArrayList<EnhancedStudy> listToAlter){
		// First add the loaded studies section header
		EnhancedStudyHeader loadedStudiesHeader = new EnhancedStudyHeader();
		loadedStudiesHeader.setHeaderType(EnhancedStudyHeader.HeaderType.LoadedStudies);
		// Headers are marked loaded so that the scan below treats them like loaded entries and
		// never places the search header in front of the loaded header.
		loadedStudiesHeader.setLoaded(true);
		listToAlter.add(0, loadedStudiesHeader);
		
		boolean addedHeader = false;
		
		// Next add the search results section header, going through the collated array to find the
		// first instance of an unloaded study and adding it before it, since there is no guarantee that the loaded studies will be last
		// Alternately,  add it at the end if no unloaded studies exist
		for (int i = 0; i < listToAlter.size(); i++) {
			EnhancedStudy enhancedStudy = listToAlter.get(i);
			
			if (enhancedStudy.isLoaded()) {
				continue;
			}
			
			EnhancedStudyHeader searchResultsHeader = new EnhancedStudyHeader();
			// Priority: related studies, then truncated search, then a plain search-results
			// header.
			if(this.containsRelatedStudies){
				searchResultsHeader.setHeaderType(EnhancedStudyHeader.HeaderType.RelatedStudies);
			} else if (this.searchResultsTruncated) {
				searchResultsHeader.setHeaderType(EnhancedStudyHeader.HeaderType.IncompleteSearchResults);
			} else {
				searchResultsHeader.setHeaderType(EnhancedStudyHeader.HeaderType.SearchResults);
			}
			searchResultsHeader.setLoaded(true);
			listToAlter.add(i, searchResultsHeader);
			addedHeader = true;
			break;
		}
		
		// With no unloaded entry the search header goes last, using NoSearchResults for
		// related-study lists.
		if (!addedHeader) {
			EnhancedStudyHeader searchResultsHeader = new EnhancedStudyHeader();
			if(this.containsRelatedStudies){
				searchResultsHeader.setHeaderType(EnhancedStudyHeader.HeaderType.NoSearchResults);
			} else {
				searchResultsHeader.setHeaderType(EnhancedStudyHeader.HeaderType.SearchResults);
			}
			searchResultsHeader.setLoaded(true);
			listToAlter.add(listToAlter.size(), searchResultsHeader);
		}
	}
	
	
	// Remove all loaded studies from the search results list
	private void removeLoadedStudiesFromSearchResults () {

		// A nested scan over loaded × results entries that removes every search result whose
		// identifier matches a loaded study.
		for (int x = 0; x < loadedStudies.size(); x++) {
			EnhancedStudy loadedStudy = loadedStudies.get(x);

			for (int y = 0; y < searchResults.size(); y++) {
				EnhancedStudy searchResultsStudy = searchResults.get(y);
				
				if (searchResultsStudy.hasIdentifierEqualTo(loadedStudy.getIdentifierKey()) == true) {
					searchResults.remove(y);
				}
			}
		}
	}
}
