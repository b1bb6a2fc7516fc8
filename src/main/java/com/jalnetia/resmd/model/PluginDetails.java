/*
 * Holds plugin settings as a string map; the getter returns the live map, so edits made through it
 * change this object.
 */
package com.jalnetia.resmd.model;

import java.util.HashMap;

public class PluginDetails {
	HashMap<String,String> settingsMap =new HashMap<String,String>();

	public HashMap<String,String> getSettingsMap() {
		return settingsMap;
	}

	public void setSettingsMap(HashMap<String,String> settingsMap) {
		this.settingsMap = settingsMap;
	}
}
