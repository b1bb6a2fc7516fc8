/*
 * XStream maps the "Alias" element to this record of ids and a referring physician alias name.
 */
package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Alias")
public class Alias {
	public Integer ID;
	public Integer UserID;
	public String ReferringPhysicianAlias;
	
	public Alias() { }
	public Alias(String name) {
		this.ReferringPhysicianAlias = name;
	}
}
