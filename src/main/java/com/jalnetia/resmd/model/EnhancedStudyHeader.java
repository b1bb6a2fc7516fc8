/*
 * An EnhancedStudy used as a header row in a study list. headerType, which defaults to
 * SearchResults, tells which kind of section it heads.
 */
package com.jalnetia.resmd.model;

/**
 * Represents a special study list header.
 *
 */
public class EnhancedStudyHeader extends EnhancedStudy {
	public enum HeaderType {
		LoadedStudies,
		SearchResults,
		RelatedStudies,
		IncompleteSearchResults,
		NoSearchResults
	}
	public HeaderType headerType() { return this.headerType; }
	public void setHeaderType(HeaderType headerType) { this.headerType = headerType; }
	
	private HeaderType headerType = HeaderType.SearchResults;	

}
