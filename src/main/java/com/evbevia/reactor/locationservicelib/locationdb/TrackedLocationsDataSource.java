/*
 * Wraps one SQLite table of JSON strings tagged with a batch id, storing and returning them as
 * org.json objects. The constructor first calls initDBHelper and initProperties, both overridable,
 * so a subclass can aim the same code at another helper, table and columns. open() must run before
 * any query method, because database stays null until then. Read failures are logged and give
 * null, -1 or a partial array rather than an exception. Inserts, bulk inserts and deletes do not
 * catch SQL errors themselves.
 */
package com.evbevia.reactor.locationservicelib.locationdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackedLocationsDataSource {

	/**
	 * Protected so that an overriding initDBHelper can assign a different helper.
	 */
	protected SQLiteOpenHelper dbHelper;
	private SQLiteDatabase database;
	/**
	 * The order is id, batch, json, and cursorToJSONObject relies on the JSON being at index 2.
	 */
	private String[] allColumns;
	
	protected String tableLocation;
	protected String columnTrackedLocationId;
  protected String columnTrackedLocationJson;
  protected String columnBatchId;
	
	private static final String TAG = "TrackedLocationsDataSource";
	
	public TrackedLocationsDataSource(Context context) {
		initDBHelper(context);
		initProperties();
		// Built after the hooks, because until initProperties runs the column fields are still
		// null.
		allColumns = new String[] {
				columnTrackedLocationId, 
				columnBatchId,
		    columnTrackedLocationJson };
	}
	
	protected void initDBHelper(Context context){
	  dbHelper = new TrackedLocationsDBHelper(context);
	}
	
	protected void initProperties() {
	  tableLocation = TrackedLocationsDBHelper.TABLE_TRACKED_LOCATIONS;
	  columnBatchId = TrackedLocationsDBHelper.COLUMN_BATCH_ID;
	  columnTrackedLocationId = TrackedLocationsDBHelper.COLUMN_TRACKED_LOCATION_ID;
	  columnTrackedLocationJson = TrackedLocationsDBHelper.COLUMN_TRACKED_LOCATION_JSON;
	}
	
  /**
   * getWritableDatabase creates the file, or upgrades it, on its first call.
   */
  public void open() {
    database = dbHelper.getWritableDatabase();
  }

  public void close() {
    dbHelper.close();
  }

  /**
   * Inserts one row, then reads it back by its new row id and parses the stored JSON. For example,
   * an insert id of 7 queries "_id = 7". Returns null if the insert fails or the stored text does
   * not parse.
   */
  public JSONObject createTrackedLocation(String location_json, int batch_id) {
		long start = System.currentTimeMillis();
    
  	ContentValues values = new ContentValues();
  	values.put(columnBatchId, batch_id);
  	values.put(columnTrackedLocationJson, location_json);
    long insert_id;
    try {
    	// insertOrThrow throws on a constraint failure, such as a null location_json hitting the
    	// not-null column, and the method then returns null.
    	insert_id = database.insertOrThrow(tableLocation, null, values);
    }
    catch (SQLException e) {
    	Log.d(TAG, "Could not insert tracked location.");
    	e.printStackTrace();
    	return null;
    }

    Cursor cursor = null;
    JSONObject jsonObject = null;
    try {
    	cursor = database.query(tableLocation,
          allColumns, columnTrackedLocationId + " = " + insert_id, null,
          null, null, null);
	    // If no row matched, the getString call that follows throws; the catch below handles it
	    // and null is returned.
	    cursor.moveToFirst();
	    jsonObject = cursorToJSONObject(cursor);
    } catch (Exception e) {
    	Log.d(TAG, "Could not insert tracked location.");
    	e.printStackTrace();
    } finally {
    	if(cursor != null){
    		cursor.close();
    	}
    }
    long stop = System.currentTimeMillis();
    Log.d(TAG, "Inserted tracked location in: " + (stop - start) + "ms.");
    return jsonObject;
  }
  
  /**
   * Takes the same steps, writes to the same table and returns the same results as
   * createTrackedLocation.
   */
  public JSONObject createTriggerEventJsonWithDictionary(String location_json, int batch_id) {
		long start = System.currentTimeMillis();
  	ContentValues values = new ContentValues();
  	values.put(columnBatchId, batch_id);
  	values.put(columnTrackedLocationJson, location_json);
    long insert_id;
    try {
    	insert_id = database.insertOrThrow(tableLocation, null, values);
    }
    catch (SQLException e) {
    	Log.d(TAG, "Could not insert tracked location.");
    	e.printStackTrace();
    	return null;
    }

    Cursor cursor = null;
    JSONObject jsonObject = null;
    try {
    	cursor = database.query(tableLocation,
          allColumns, columnTrackedLocationId + " = " + insert_id, null,
          null, null, null);
	    cursor.moveToFirst();
	    jsonObject = cursorToJSONObject(cursor);
    } catch (Exception e) {
    	Log.d(TAG, "Could not insert tracked location.");
    	e.printStackTrace();
    } finally {
    	if(cursor != null){
    		cursor.close();
    	}
    }
    long stop = System.currentTimeMillis();
    Log.d(TAG, "Inserted tracked location in: " + (stop - start) + "ms.");
    return jsonObject;
  }
  
  /**
   * Every row is written inside one transaction, so the batch commits once. If an exception
   * escapes the loop, setTransactionSuccessful is skipped and endTransaction rolls back all rows.
   * insert returns -1 instead of throwing, so a failed row is skipped while the rest still commit.
   */
  public void bulkInsert(int batch_id, List<JSONObject> location_jsons) {
		long start = System.currentTimeMillis();

  	database.beginTransaction();
  	try {
	  	for(JSONObject location_json : location_jsons) {
		  	ContentValues values = new ContentValues();
		  	values.put(columnBatchId, batch_id);
		  	values.put(columnTrackedLocationJson, location_json.toString());
		    database.insert(tableLocation, null, values);
	  	}
	  	database.setTransactionSuccessful();
  	} finally {
  		database.endTransaction();
  	}
    
    long stop = System.currentTimeMillis();
    Log.d(TAG, "Bulk inserted tracked location in: " + (stop - start) + "ms.");
  }

  public void deleteTrackedLocation(int id) {
    // The id is concatenated into the where clause, and an id that matches nothing deletes zero
    // rows.
    database.delete(tableLocation, columnTrackedLocationId
        + " = " + id, null);
  }

  /**
   * batch_id is placed as-is in the where clause, so it must be an SQL numeric literal; "3"
   * becomes "batch_id = 3". If an exception occurs partway through, the rows gathered so far are
   * returned.
   */
  public JSONArray getAllTrackedLocations(String batch_id) {
		long start = System.currentTimeMillis();
    JSONArray jsonArray = new JSONArray();

    Cursor cursor = null;
    try {
	    cursor = database.query(tableLocation,
	        allColumns, columnBatchId + " = " + batch_id, null, null, null, null);
	
	    // With no matching rows, moveToFirst fails and isAfterLast is already true, so the loop is
	    // skipped and an empty array is returned.
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	JSONObject jsonObject = cursorToJSONObject(cursor);
	    	jsonArray.put(jsonObject);
	      cursor.moveToNext();
	    }
    } catch (Exception e) {
    	Log.d(TAG, "Could not get all tracked locations for batch.");
    	e.printStackTrace();
    } finally {
    	if(cursor != null){
    		cursor.close();
    	}
    }

    long stop = System.currentTimeMillis();
    Log.d(TAG, "Got all tracked locations in: " + (stop - start) + "ms.");
    return jsonArray;
  }
  
  public int deleteAllTrackedLocations(String batch_id) {
  	// Returns the number of rows removed; an empty batch yields 0.
  	int rows_affected = database.delete(tableLocation, columnBatchId + " = " + batch_id, null);
  	Log.d(TAG, "Deleted batch with id: " + batch_id + ". Tracked locations deleted: " + rows_affected);
  	return rows_affected;
  }
  
  /**
   * Counts by fetching every matching row and reading the cursor's size. A result of -1 means the
   * query failed.
   */
  public int getTrackedLocationsCount(String batch_id) {
  	int count = -1;
  	Cursor cursor = null;
  	try {
	  	cursor = database.query(tableLocation, allColumns, columnBatchId + " = " + batch_id, null, null, null, null);
	  	count = cursor.getCount();
  	} catch (Exception e) {
    	Log.d(TAG, "Could not get tracked locations count for batch.");
    	e.printStackTrace();
    } finally {
    	if(cursor != null){
    		cursor.close();
    	}
    }
  	return count;
  }
  
  public void deleteAllTrackedLocations() {
  	// A null where clause deletes every row in the table.
  	int rows_affected = database.delete(tableLocation, null, null);
  	Log.d(TAG, "Deleted all tracked locations. Tracked locations deleted: " + rows_affected);	
  }
  
  /**
   * Index 2 is the JSON column, given the order of allColumns. Unparseable text is logged and
   * yields null.
   */
  private JSONObject cursorToJSONObject(Cursor cursor) {
  	JSONObject jsonObject = null;
  	try {
      jsonObject = new JSONObject(cursor.getString(2));
    } catch (JSONException e) {
    	Log.w(TAG, "Could not convert cursor to json.");
      e.printStackTrace();
    }
    return jsonObject;
  }
  
  /**
   * count(*) returns a single row, so the method moves to it and reads column 0. A result of -1
   * means the query failed.
   */
  public int getTrackedLocationsCount() {
  	String select_sql = "select count(*) from " + tableLocation;
  	int count = -1;
  	Cursor cursor = null;
  	try {
	  	cursor = database.rawQuery(select_sql, null);
		  cursor.moveToFirst();
		  count = cursor.getInt(0);
  	} catch (Exception e) {
    	Log.d(TAG, "Could not get tracked locations count.");
    	e.printStackTrace();
    } finally {
    	if(cursor != null){
    		cursor.close();
    	}
    }
  	return count;
  }

}
