package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

/**
 * Class to represent a collection of queries.
 * 
 * <ul>
 * <li>QueryList - list of queries.</li>
 * </ul>
 * 
 * @see Query
 *
 */
@XStreamAlias("QueryList")
public class QueryList {
	/**
	 * Repeated Query elements sit directly under QueryList without a wrapper.
	 */
	@XStreamImplicit(itemFieldName="Query")
	public List<Query> list;
	
}
