/*
 * XStream target for a SeriesList element whose Series children go straight into list.
 */
package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAlias("SeriesList")
public class SeriesList {
	
	@XStreamImplicit(itemFieldName="Series")
	public List<Series> list;

}
