/*
 * Maps a User XML element onto public fields named as its tags; the password change date goes
 * through SimpleISO8601DateConverter instead of XStream's default date handling.
 */
package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import java.util.Date;
import java.util.List;

@XStreamAlias("User")
public class User {

	public String Username;
	public String ReferringPhysicianName;
	public String EmailAddress;
	@XStreamConverter(SimpleISO8601DateConverter.class) 
	public Date PasswordChangeDate;
	public boolean Enabled;
	public List<Alias> AliasList;
	public List<Role> RoleList;

}
