/*
 * Creates and opens a separate SQLite file, trigger_events.db, with one table of JSON
 * trigger-event records keyed by batch id. It has the same layout and lifecycle as the
 * tracked-locations helper. The constant names repeat that helper's names, but the table and JSON
 * column names differ here. onUpgrade drops the table and recreates it, discarding all stored
 * events.
 */
package com.evbevia.reactor.locationservicelib.locationdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TriggerEventsDBHelper extends SQLiteOpenHelper {
	
	private static final String TAG = "TriggerEventsDBHelper";
  
	public static final String TABLE_TRACKED_LOCATIONS = "trigger_events_locations";
  public static final String COLUMN_TRACKED_LOCATION_ID = "_id";
  public static final String COLUMN_TRACKED_LOCATION_JSON = "trigger_events_location_json";
  public static final String COLUMN_BATCH_ID = "batch_id";

  private static final String DATABASE_NAME = "trigger_events.db";
  /**
   * Raising this number makes the next open call onUpgrade, which wipes this table.
   */
  private static final int DATABASE_VERSION = 1;

  // Database creation sql statement
  private static final String DATABASE_CREATE = "create table "
      + TABLE_TRACKED_LOCATIONS + "(" 
      + COLUMN_TRACKED_LOCATION_ID + " integer primary key autoincrement, " 
  		+ COLUMN_BATCH_ID + " integer not null, "
  		+ COLUMN_TRACKED_LOCATION_JSON + " text not null);";


  public TriggerEventsDBHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.w(TAG, "Upgrading database from version " 
    + oldVersion + " to "
    + newVersion + ", which will destroy all old data.");
    // IF EXISTS keeps the drop from failing when the table is missing, and onCreate then rebuilds
    // it empty.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACKED_LOCATIONS);
    onCreate(db);
  }

}
