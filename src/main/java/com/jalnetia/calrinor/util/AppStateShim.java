/*
 * Keeps two application state paths mirrored while enabled, so a change at either path is copied
 * to the other. Both handlers are built once in the constructor. They are registered with the
 * framework's state manager only when setEnabled turns the shim on, and removed when it turns it
 * off. The protocol range lets a caller decide whether the shim applies to a given server version.
 */
package com.jalnetia.calrinor.util;

import com.jalnetia.resmd.model.VersionNumber;

import calrinor.client.Framework;
import calrinor.event.EventHandler;
import calrinor.xml.ValueChangedEventArgs;

public class AppStateShim {
	
	private Framework framework;
	private String oldPath;
	private String newPath;
	private VersionNumber startProtocol;
	private VersionNumber endProtocol;
	/**
	 * Starts false, so a new shim registers no handlers until setEnabled(true) is called.
	 */
	private boolean enabled;
	private EventHandler<ValueChangedEventArgs> oldToNewHandler;
	private EventHandler<ValueChangedEventArgs> newToOldHandler;
	
	public AppStateShim( Framework framework, String oldPath, String newPath, 
						 VersionNumber startProtocol, VersionNumber endProtocol ) {
		this.framework = framework;
		this.oldPath = oldPath;
		this.newPath = newPath;
		this.startProtocol = startProtocol;
		this.endProtocol = endProtocol;
		
		oldToNewHandler = new EventHandler<ValueChangedEventArgs>() {
			public void invoke(Object source, ValueChangedEventArgs args) {
				convertOldToNew();
			}
		};
		
		newToOldHandler = new EventHandler<ValueChangedEventArgs>() {
			public void invoke(Object source, ValueChangedEventArgs args) {
				convertNewToOld();
			}
		};
		
	}
	
	private void addAppStateHandlers() {
		framework.getState().getStateManager().addValueChangedHandler( oldPath, oldToNewHandler );
		framework.getState().getStateManager().addValueChangedHandler( newPath, newToOldHandler );
	}
	
	private void removeAppStateHandlers() {
		framework.getState().getStateManager().removeValueChangedHandler( oldPath, oldToNewHandler );
		framework.getState().getStateManager().removeValueChangedHandler( newPath, newToOldHandler );
	}
	
	public String getOldPath() {
		return oldPath;
	}
	
	public String getNewPath() {
		return newPath;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled( boolean enabled ) {
		// Acts only on a real change, so repeated calls never register the same handler twice or
		// remove one that was never added.
		if ( this.enabled != enabled ) {
			this.enabled = enabled;
			if ( this.enabled ) {
				addAppStateHandlers();
			} else {
				removeAppStateHandlers();
			}
		}
	}
	
	public VersionNumber getStartProtocol() {
		return startProtocol;
	}
	
	public VersionNumber getEndProtocol() {
		return endProtocol;
	}
	
	private void convertOldToNew() {
		String oldString = framework.getState().getValue( oldPath );
		String newString = framework.getState().getValue( newPath );
		// Writes only when the values differ; if the write to newPath raises the newPath handler,
		// convertNewToOld then finds both equal and writes nothing back.
		if ( ! oldString.equals(newString) ) {
			framework.getState().setValue( newPath, oldString );
		}
	}
	
	private void convertNewToOld() {
		String newString = framework.getState().getValue( newPath );
		String oldString = framework.getState().getValue( oldPath );
		if ( ! newString.equals(oldString) ) {
			framework.getState().setValue( oldPath, newString );
		}
	}
	
	/**
	 * True from startProtocol up to but not including endProtocol: a version for which
	 * isSameOrNewerThan(endProtocol) holds returns false.
	 */
	public boolean requiredForServerProtocol( VersionNumber version ) {
		return version.isSameOrNewerThan( startProtocol ) && 
		       ! version.isSameOrNewerThan( endProtocol );
	}
	
}
