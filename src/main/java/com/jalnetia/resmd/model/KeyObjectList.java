/*
 * XStream wrapper for a KeyObjectList element whose KeyObject children are read straight into
 * list.
 */
package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAlias("KeyObjectList")
public class KeyObjectList {
	@XStreamImplicit(itemFieldName="KeyObject")
	public List<KeyObject> list;
}
