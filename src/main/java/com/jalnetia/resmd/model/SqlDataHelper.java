/*
 * Opens the app's SQLite database through ORMLite, creates the Server and ServerPreference tables,
 * and hands out cached DAOs for them.
 */
package com.jalnetia.resmd.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalnetia.util.Log;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class SqlDataHelper extends OrmLiteSqliteOpenHelper {
	
	private static final String DATABASE_NAME = "resmdAndroid.db";
	/**
	 * Raising this number makes Android call onUpgrade on existing installs.
	 */
	private static final int DATABASE_VERSION = 12;
	
	private Dao<Server, Integer> serverDao = null;
	private Dao<ServerPreference, Integer> serverPreferenceDao = null;
	
	private static final String TAG = "SqlDataHelper";
	
	public SqlDataHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			Log.d("SqlDataHelper", "onCreate");
			TableUtils.createTable(connectionSource, Server.class);
			TableUtils.createTable(connectionSource, ServerPreference.class);
		} catch (SQLException e) {
			Log.e(TAG, "Can't create database", e);
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			Log.d("SqlDataHelper", "onUpgrade");
			// Any version change drops both tables, so all saved servers and preferences are lost;
			// onCreate then builds them again empty.
			TableUtils.dropTable(connectionSource, Server.class, true);
			TableUtils.dropTable(connectionSource, ServerPreference.class, true);
			onCreate(database);
		} catch (SQLException e) {
			Log.e(TAG, "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}
	
	public Dao<Server, Integer> getServerDao() throws SQLException {
		// The DAO is created on first request and reused after that, until close clears it.
		if (serverDao == null) {
			serverDao =  getDao(Server.class);
		}
		return serverDao;
	}

	public Dao<ServerPreference, Integer> getServerPreferenceDao() throws SQLException {
		if (serverPreferenceDao == null) {
			serverPreferenceDao =  getDao(ServerPreference.class);
		}
		return serverPreferenceDao;
	}

	@Override
	public void close() {
		super.close();
		// Clearing the cached DAOs makes the next getter call fetch fresh ones from getDao.
		serverDao = null;
		serverPreferenceDao = null;
	}

}
