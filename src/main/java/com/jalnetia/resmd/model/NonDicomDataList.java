package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

/**
 * List class to model a collection of nonDicomItems. This class is used with xstream to 
 * deserialize list of items. Use it for retrieving the elements in the NonDicomItem list.
 * 
 * @see NonDicomData
 *
 */
@XStreamAlias("xds")
public class NonDicomDataList{

	/**
	 * Elements of this list are read from the elements child of the root xds element.
	 */
	@XStreamAlias("elements")
	public List<NonDicomData> nonDicomList = new ArrayList<NonDicomData>();
	public NonDicomDataList(){
		
	}
	
	/**
	 * Get the list of elements in this nonDicomItems list.
	 * @return element list
	 */
	public List<NonDicomData> getElements(){
		return this.nonDicomList;
	}
}
