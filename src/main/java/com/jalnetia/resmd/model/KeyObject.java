/*
 * Holds a key object as XStream maps it: description, referenced-instance count and series UID as
 * strings. The ReferencedInstance entries appear as repeated ReferencedInstance elements with no
 * enclosing list element.
 */
package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("KeyObject")
public class KeyObject {
	@XStreamAlias("Description")
	private String description;
	@XStreamAlias("NumberReferencedInstances")
	private String numberReferencedInstances;
	@XStreamAlias("SeriesInstanceUID")
	private String seriesInstanceUID;
	@XStreamImplicit(itemFieldName="ReferencedInstance")
	private ArrayList<ReferencedInstance> referencedInstanceList;
	
	
	/**
	 * Starts with an empty list, so getReferencedInstanceList returns a non-null list until
	 * setReferencedInstanceList replaces it.
	 */
	public KeyObject() {
		referencedInstanceList = new ArrayList<ReferencedInstance>();
	}

	
	/**
	 * Keeps the passed list itself, so later changes the caller makes to it show through the
	 * getter.
	 */
	public void setReferencedInstanceList( ArrayList<ReferencedInstance> referencedInstanceList) {
		this.referencedInstanceList = referencedInstanceList;
	}

	public ArrayList <ReferencedInstance> getReferencedInstanceList() {
		return referencedInstanceList;
	}
	
	public void setSeriesInstanceUID(String seriesInstanceUID) {
		this.seriesInstanceUID = seriesInstanceUID;
	}

	public String getSeriesInstanceUID() {
		return seriesInstanceUID;
	}

	public void setDescription(String description) {
		this.description = description;		
	}
	
	public String getDescription() {
		return description;
	}

	/**
	 * The count is stored as the given string; nothing here checks that it is numeric or that it
	 * matches the size of the referenced-instance list.
	 */
	public void setNumberReferencedInstances(String number) {
		numberReferencedInstances = number;
		
	}
	
	public String getNumberReferencedInstances() {
		return numberReferencedInstances;
	}
	
}
