/*
 * Row type for ORMLite: each row ties one key and one text value to a Server through the server_id
 * column, with an id the database generates.
 */
package com.jalnetia.resmd.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.thoughtworks.xstream.XStream;

/**
 * One stored preference of a server: a key and its value as text, or as XML written by XStream.
 */
@DatabaseTable
public class ServerPreference {

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField(foreign = true, columnName = "server_id")
	private Server server;
	@DatabaseField
	private String key;
	@DatabaseField
	private String value;

	ServerPreference() {
		// for ORMLite
	}

	public ServerPreference(Server server, String key, String value) {
		this.server = server;
		this.key = key;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Reads the text back as the object that setValue(XStream, Object) wrote. The cast is
	 * unchecked, so a wrong T fails with ClassCastException only where the caller uses the result.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue(XStream xstream) {
		return (T) xstream.fromXML(value);
	}

	public void setValue(XStream xstream, Object value) {
		this.value = xstream.toXML(value);
	}
}
