/*
 * Creates and versions the SQLite database that holds one row per stored client log message. The
 * Android helper calls onCreate for a new file and onUpgrade when the stored version is lower than
 * DATABASE_VERSION.
 */
package com.evbevia.reactor.clientloglib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ClientLogDBHelper extends SQLiteOpenHelper {

	public static final String TABLE_CLIENT_LOGS = "client_logs";
	public static final String COLUMN_LOG_ID = "_id";
	public static final String COLUMN_LOG_LEVEL = "log_level";
	public static final String COLUMN_LOG_TAG = "log_tag";
	public static final String COLUMN_LOG_MESSAGE = "log_message";
	public static final String COLUMN_LOG_TIMESTAMP = "log_timestamp";

	private static final String DATABASE_NAME = "clientlogs.db";
	/**
	 * Raising this number runs onUpgrade on existing installs, which drops every stored log row.
	 */
	private static final int DATABASE_VERSION = 2;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_CLIENT_LOGS + "(" 
			+ COLUMN_LOG_ID + " text primary key, " 
			+ COLUMN_LOG_LEVEL + " int not null, " 
			+ COLUMN_LOG_TAG + " text not null, " 
			+ COLUMN_LOG_MESSAGE + " text not null, "
			+ COLUMN_LOG_TIMESTAMP + " bigint not null);";

	private static final String TAG = "ClientLogDBHelper";

	public ClientLogDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// The id column is a text primary key, so inserting a row whose id is already present
		// fails with a constraint error.
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data.");
		// Upgrades keep no data: the table is dropped and then rebuilt with the current schema
		// through onCreate.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CLIENT_LOGS);
		onCreate(db);
	}

}
