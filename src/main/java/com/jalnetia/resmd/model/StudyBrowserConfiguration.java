/*
 * Maps the Configuration XML element onto search criteria defaults, inactivity timers, supported
 * modalities and URL launch options.
 */
package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Configuration")
public class StudyBrowserConfiguration {
	
	@XStreamAlias("SearchCriteriaDefaults")
	private SearchCriteriaDefaults searchCriteriaDefaults;
	
	/**
	 * Starts as a new InactivityTimers so a configuration made by the constructor returns a
	 * non-null value here until a caller sets null.
	 */
	@XStreamAlias("InactivityTimers")
	private InactivityTimers inactivityTimers = new InactivityTimers();
	
	@XStreamAlias("SupportedModalities")
	private Modalities supportedModalities;
		
	@XStreamAlias("URLLaunch")
	private URLLaunchConfiguration urlLaunchConfiguration = new URLLaunchConfiguration();

	
	public SearchCriteriaDefaults getSearchCriteriaDefaults() {
		return searchCriteriaDefaults;
	}

	public void setSearchCriteriaDefaults(SearchCriteriaDefaults searchCriteriaDefaults) {
		this.searchCriteriaDefaults = searchCriteriaDefaults;
	}

	public void setInactivityTimers(InactivityTimers inactivityTimers) {
		this.inactivityTimers = inactivityTimers;
	}

	public InactivityTimers getInactivityTimers() {
		return inactivityTimers;
	}

	public void setSupportedModalities(Modalities supportedModalities) {
		this.supportedModalities = supportedModalities;
	}

	public Modalities getSupportedModalities() {
		// Returns a new Modalities built by its copy constructor, so a caller changing the
		// returned object leaves this configuration's stored instance alone; a missing value stays
		// null.
		return (supportedModalities != null) ? new Modalities(supportedModalities) : null;
	}

	public URLLaunchConfiguration getUrlLaunchConfiguration() {
		return urlLaunchConfiguration;
	}

	public void setUrlLaunchConfiguration(URLLaunchConfiguration urlLaunchConfiguration) {
		this.urlLaunchConfiguration = urlLaunchConfiguration;
	}	
}
