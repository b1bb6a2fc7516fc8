/*
 * Collects each Study child of a StudyList element into list, with no wrapping element.
 */
package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("StudyList")
public class StudyList {
	
	@XStreamImplicit(itemFieldName="Study")
    public List<Study> list = new ArrayList<Study>();
}
