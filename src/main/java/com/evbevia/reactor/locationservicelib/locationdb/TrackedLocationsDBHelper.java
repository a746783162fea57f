/*
 * Creates and opens a SQLite file, locations.db, holding one table of JSON location records, each
 * tagged with an integer batch id. Android's SQLiteOpenHelper calls onCreate the first time the
 * file is opened, and onUpgrade when the stored version is lower than DATABASE_VERSION. The
 * upgrade drops the table and rebuilds it, so every stored row is lost. The table and column names
 * are public so that data sources can build queries from them.
 */
package com.evbevia.reactor.locationservicelib.locationdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TrackedLocationsDBHelper extends SQLiteOpenHelper {

	private static final String TAG = "TrackedLocationsDBHelper";
  
	public static final String TABLE_TRACKED_LOCATIONS = "tracked_locations";
  public static final String COLUMN_TRACKED_LOCATION_ID = "_id";
  public static final String COLUMN_TRACKED_LOCATION_JSON = "tracked_location_json";
  public static final String COLUMN_BATCH_ID = "batch_id";

  private static final String DATABASE_NAME = "locations.db";
  /**
   * Raising this number makes the next open call onUpgrade, which wipes the table.
   */
  private static final int DATABASE_VERSION = 1;

  // Database creation sql statement
  private static final String DATABASE_CREATE = "create table "
      + TABLE_TRACKED_LOCATIONS + "(" 
      + COLUMN_TRACKED_LOCATION_ID + " integer primary key autoincrement, " 
  		+ COLUMN_BATCH_ID + " integer not null, "
  		+ COLUMN_TRACKED_LOCATION_JSON + " text not null);";


  public TrackedLocationsDBHelper(Context context) {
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
    // IF EXISTS keeps the drop from failing when the table was never created.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACKED_LOCATIONS);
    onCreate(db);
  }

}
