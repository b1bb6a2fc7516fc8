package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Configuration and capabilities of the server based on the license type.
 * <ul>
 * <li>Collaboration - If the collaboration API is available.</li>
 * </ul>
 *
 */
@XStreamAlias("Features")
public class LicensedFeaturesConfiguration {
	
	/**
	 * Read from the Collaboration element; when absent the constructor's false remains, so
	 * collaboration stays off by default.
	 */
	@XStreamAlias("Collaboration")
	private boolean collaborationAllowed;

	public LicensedFeaturesConfiguration() {
		collaborationAllowed = false;
	}

	/**
	 * Sets the flag for whether or not collaboration is allowed.
	 * @param collaborate
	 */
	public void setCollaborationAllowed(boolean collaborate) {
		this.collaborationAllowed = collaborate;
	}
	
	/**
	 * Gets the state of the collaboration flag.
	 * @return collaborationAllowed
	 */
	public boolean isCollaborationAllowed() {
		return collaborationAllowed;
	}
	
	
}
