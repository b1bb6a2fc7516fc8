package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/***
 * Data model class to hold user specified
 * inactivity timers
 * <ul>
 * <li>LogoutTimer - the number of minutes of inactivity after which to log out.</li>
 * </ul>
 *
 */
@XStreamAlias("InactivityTimers")
public class InactivityTimers{
	/**
	 * XStream maps the LogoutTimer element to this field; the value is read as minutes.
	 */
	@XStreamAlias("LogoutTimer")
	private long logoutTimer;//in minutes
	
	//initialize inactivity timer to 10 minutes
	public InactivityTimers() {
		// Ten minutes applies when a deserialized document omits LogoutTimer, or when the object
		// is built directly.
		logoutTimer = 10; 
	}

	/**
	 * get the current inactivity timeout value in minutes
	 * @return logoutTimer - time in minutes
	 */
	public long getLogoutTimer() {
		return logoutTimer;
	}

	/**
	 * set the current inactivity time out to logoutTimer minutes
	 * @param logoutTimer
	 */
	public void setLogoutTimer(long logoutTimer) {
		this.logoutTimer = logoutTimer;
	}
}
