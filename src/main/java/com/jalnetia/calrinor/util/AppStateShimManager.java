/*
 * Owns a fixed list of shims supplied by a subclass and, on each connection, turns each one on or
 * off according to the server protocol version; disconnect turns every shim off.
 */
package com.jalnetia.calrinor.util;

import com.jalnetia.resmd.model.VersionNumber;

import java.util.ArrayList;
import java.util.List;

import calrinor.client.Framework;

public abstract class AppStateShimManager {
	
	private ArrayList<AppStateShim> shims;
	
	public AppStateShimManager( Framework framework ) {
		shims = new ArrayList<AppStateShim>();
		// createShims runs inside this constructor, before any subclass field initializers, so an
		// override must not depend on subclass fields.
		shims.addAll( createShims(framework) );
	}
	
	public void connect( VersionNumber serverProtocol ) {
		ArrayList<AppStateShim> toDisable = new ArrayList<AppStateShim>();
		ArrayList<AppStateShim> toEnable = new ArrayList<AppStateShim>();
		for ( AppStateShim shim : shims ) {
			if ( shim.requiredForServerProtocol(serverProtocol)) {
				if ( ! shim.isEnabled() ) {
					toEnable.add( shim );
				}
			} else {
				if ( shim.isEnabled() ) {
					toDisable.add( shim );
				}				
			}
		}
		// Changes are collected first and applied afterwards, with every disable before any
		// enable; shims already in the right state are left untouched.
		for ( AppStateShim shim : toDisable ) {
			shim.setEnabled( false );
		}
		for ( AppStateShim shim : toEnable ) {
			shim.setEnabled( true );
		}
	}
	
	public void disconnect() {
		for ( AppStateShim shim : shims ) {
			shim.setEnabled( false );
		}
	}
	
	
	// * * * Sub-classes must override these * * *

	public abstract List<AppStateShim> createShims( Framework framework );

}
