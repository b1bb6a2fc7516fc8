package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

/**
 * 
 * Class to represent a query from a server.
 * <ul>
 * <li>id - id for this query.</li>
 * <li>Name - user visible name of this query.</li>
 * <li>Position - ordering for this query that it should show in.</li>
 * <li>Selected- flag indicating if this query is selected to populate the search results.</li>
 * <li>ParameterList- collection of name/value pairs representing the parameters.</li>
 * </ul>
 *
 * @see Parameter
 *
 */
@XStreamAlias("Query")
public class Query {
	public String Name;
	public int Position;
	/**
	 * ID is not set by the three-argument constructor and stays 0 unless assigned.
	 */
	public int ID;
	public boolean Selected;
	public List<Parameter> ParameterList;
	
	
	public Query()
	{
	}
	
	public Query(String name, int position, boolean selected)
	{
		Name = name;
		Position = position;
		Selected = selected;
	}
}
