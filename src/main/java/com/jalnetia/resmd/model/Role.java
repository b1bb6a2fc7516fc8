/*
 * A plain data object that XStream fills from a Role element, putting the ID and Name children
 * into the fields of the same name.
 */
package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A role of the current user, an item of its RoleList.
 */
@XStreamAlias("Role")
public class Role {
	public String ID;
	public String Name;
}
