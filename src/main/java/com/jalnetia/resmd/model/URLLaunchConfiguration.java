/*
 * Holds the RestrictedLaunchMode flag from the URLLaunch XML element, false unless the XML or a
 * caller sets it.
 */
package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("URLLaunch")
public class URLLaunchConfiguration {

	@XStreamAlias("RestrictedLaunchMode")
    protected boolean restrictedLaunchMode = false;
	
	public boolean isRestrictedLaunchMode() {
		return restrictedLaunchMode;
	}
	
	public void setRestrictedLaunchMode(boolean status) {
		this.restrictedLaunchMode = status;
	}
	
}
