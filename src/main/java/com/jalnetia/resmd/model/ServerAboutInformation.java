/*
 * Collects the about page's values through setters. The plugin map starts empty and is handed out
 * as the field itself, so callers can fill it in place or replace it whole with
 * setPluginDetailsMap.
 */
package com.jalnetia.resmd.model;

import java.util.HashMap;

/**
 * What the server's about page tells: its release, revision and each plugin's settings by plugin
 * name.
 */
public class ServerAboutInformation {

	private String release;
	private String revision;
	private HashMap<String, PluginDetails> pluginDetailsMap = new HashMap<String, PluginDetails>();

	public void setRelease(String release) {
		this.release = release;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public HashMap<String, PluginDetails> getPluginDetailsMap() {
		return pluginDetailsMap;
	}

	public void setPluginDetailsMap(HashMap<String, PluginDetails> pluginDetailsMap) {
		this.pluginDetailsMap = pluginDetailsMap;
	}
}
