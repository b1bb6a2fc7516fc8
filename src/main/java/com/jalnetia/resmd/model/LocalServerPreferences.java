/*
 * Stores per-server preferences as key/value rows through an ORMLite DAO, each row tied to one
 * Server and a string key. Integers are saved as their toString() text and parsed back on read.
 * The repository list is saved as XML by an XStream instance that RepositoryList.configureXStream
 * sets up on both the read and the write path. Each read or write first looks up the row for the
 * server and key, then updates it or creates a new one. SQLExceptions are rethrown as
 * RuntimeException.
 */
package com.jalnetia.resmd.model;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.JDomDriver;

import java.sql.SQLException;
import java.util.List;

public class LocalServerPreferences implements ServerPreferences {
	
	private Server server;
	private Dao<ServerPreference, Integer> serverPreferenceDao;

	public LocalServerPreferences(Server server, Dao<ServerPreference, Integer> serverPreferenceDao){
		this.server = server;
		this.serverPreferenceDao = serverPreferenceDao;
	}
	
	/**
	 * Obtains the shared database helper from OpenHelperManager, and close() releases it, so
	 * callers that use this constructor should call close() when done.
	 */
	public LocalServerPreferences(Context context, Server server) {
		this.server = server;
		SqlDataHelper helper = OpenHelperManager.getHelper(context, SqlDataHelper.class);
		try {
			this.serverPreferenceDao = helper.getServerPreferenceDao();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Matches rows on both server and key; no match gives null, and if several rows match only the
	 * first is used.
	 */
	private ServerPreference getServerPreference(String preferenceKey) throws SQLException {
		QueryBuilder<ServerPreference, Integer> queryBuilder = serverPreferenceDao.queryBuilder();
		Where<ServerPreference, Integer> where = queryBuilder.where();
		where.and(where.eq("server_id", server), where.eq("key", preferenceKey));
		List<ServerPreference> preferences = queryBuilder.query();
		return preferences.size() == 0 ? null : preferences.get(0);
	}
	
	private int getIntValue(String preferenceKey, int defaultValue){
		try {
			ServerPreference preference = getServerPreference(preferenceKey);
			// A missing row yields the default: an absent interactiveQuality returns 0, while a
			// stored "75" returns 75. Text that is not an integer makes parseInt throw
			// NumberFormatException.
			return preference != null ? Integer.parseInt(preference.getValue()) : defaultValue;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * An existing row has its value replaced, otherwise a new row is created; value must be
	 * non-null, since toString() is called on it.
	 */
	private <T> void setValue(String preferenceKey, T value){
		try{
			ServerPreference preference = getServerPreference(preferenceKey);
			if (preference == null){
				preference = new ServerPreference(server, preferenceKey, value.toString());
				serverPreferenceDao.create(preference);
			} else {
				preference.setValue(value.toString());
				serverPreferenceDao.update(preference);
			}
		} catch (SQLException e){
			throw new RuntimeException(e);
		}
	}
	
	private <T> T getValue(String preferenceKey, XStream xstream){
		try {
			ServerPreference preference = getServerPreference(preferenceKey);
			return preference == null ? null : preference.<T>getValue(xstream);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	private void setValue(String preferenceKey, XStream xstream, Object value){
		try{
			ServerPreference preference = getServerPreference(preferenceKey);
			if (preference == null) {
				preference = new ServerPreference(server, preferenceKey, xstream.toXML(value));
				serverPreferenceDao.create(preference);
			} else {
				preference.setValue(xstream, value);
				serverPreferenceDao.update(preference);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public RepositoryList getRepositoryList() {
		XStream xstream = new XStream(new JDomDriver());
		RepositoryList.configureXStream(xstream);
		RepositoryList value = getValue("repositoryList", xstream);
		// A repository list that was never saved comes back as a new empty RepositoryList instead
		// of null.
		return value == null ? new RepositoryList() : value;
	}

	@Override
	public void setRepositoryList(RepositoryList repositoryList) {
		XStream xstream = new XStream(new JDomDriver());
		RepositoryList.configureXStream(xstream);
		setValue("repositoryList", xstream, repositoryList);
	}

	@Override
	public int getInteractiveQuality() {
		return getIntValue("interactiveQuality", 0);
	}

	@Override
	public void setInteractiveQuality(int interactiveQuality) {
		setValue("interactiveQuality", interactiveQuality);
	}

	@Override
	public int getFullQuality() {
		return getIntValue("fullQuality", 0);
	}

	@Override
	public void setFullQuality(int fullQuality) {
		setValue("fullQuality", fullQuality);
	}

	@Override
	public void close() {
		OpenHelperManager.releaseHelper();
	}

}
