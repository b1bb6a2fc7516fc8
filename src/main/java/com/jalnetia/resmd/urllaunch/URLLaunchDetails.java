/*
 * Holds what a decoded launch URI resolves to: the intent action, the URI itself, the activity
 * class to start, and an optional return URL set after construction.
 */
package com.jalnetia.resmd.urllaunch;

import android.net.Uri;

public class URLLaunchDetails {
	
    protected String action;
	protected Uri data;
	protected Class destinationActivity;
	/**
	 * Null unless setReturnURL is called.
	 */
	protected String returnURL;
	
	public URLLaunchDetails(String action, Uri data, Class destinationActivity)
	{
		this.action = action;
		this.data = data;
		this.destinationActivity = destinationActivity;
	}
	
	public Class getDestinationActivity() {
		return destinationActivity;
	}
	public Uri getData() {
		return data;
	}
	public String getAction() {
		return action;
	}

	public String getReturnURL() {
		return returnURL;
	}
	public void setReturnURL(String returnURL) {
		this.returnURL = returnURL;
	}
	
}
