package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * 
 * Class to represent a name/value pair used in a query parameter.
 * 
 * <ul>
 * <li>Name - user visible string for the id for this name/value pair.</li>
 * <li>Value - string representation of this data value.</li>
 * </ul>
 *
 * @see Query
 *
 */
@XStreamAlias("Parameter")
public class Parameter {
	/**
	 * Capitalised public fields become the XML element names under XStream's default mapping.
	 */
	public String Name;
	public String Value;
	
	public Parameter()
	{	
	}
	
	public Parameter(String name, String value)
	{
		this.Name = name;
		this.Value = value;
	}
}
