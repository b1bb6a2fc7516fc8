/*
 * XStream wrapper for an InstanceList element whose Instance children are read straight into list.
 */
package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAlias("InstanceList")
public class InstanceList {
	@XStreamImplicit(itemFieldName="Instance")
	public List<Instance> list;
}
