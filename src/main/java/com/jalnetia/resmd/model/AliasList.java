/*
 * XStream maps an "AliasList" element whose repeated "Alias" children are read directly into list
 * as strings, with no wrapper element.
 */
package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAlias("AliasList")
public class AliasList {
	@XStreamImplicit(itemFieldName = "Alias")
	public List<String> list;
	
	public AliasList() {
	}
	
	public AliasList(List<String> alist) {
		this.list = alist;
	}
}
