/*
 * Wraps an SQLite database file located by resource id, and reads and updates geofence rows in a
 * table named "survey" plus the survey id. The constructor opens the file read-write and throws if
 * it cannot. Every other method uses that handle until destroyDb closes it. getNearbyGeoFences and
 * getFences turn rows into GeoFence objects using one fixed 15-column order. getString and getLong
 * read single values through simpleQuery. checkIfSame lets a caller decide whether an existing
 * instance already serves a given survey and resource file.
 */
package com.evbevia.reactor.locationservicelib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.util.Log;

import com.dorvovik.Console;
import com.dorvovik.ResourceFileStore;
import com.drabevan.compass.dbcache.DBException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.List;

public class GeoFenceDB {

	/**
	 * Despite the name, this is the table name used in every query. For example, survey id "12"
	 * gives "survey12".
	 */
	private String dbName;
	private SQLiteDatabase dataBase;
	private String surveyId;
	private String usingResourceFileWithId;
	
	/**
	 * Throws FileNotFoundException when the file is missing and DBException when the handle
	 * reports it is not open. Fields are set only after the open succeeds.
	 */
	public GeoFenceDB(String surveyId, String resId) throws FileNotFoundException, DBException{
	  File file = ResourceFileStore.getResourceFile(resId);
		if(file.exists()) {
			dataBase = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			if(!dataBase.isOpen()) {
			  throw new DBException("There is no resource file with the id " + resId);
			}
			this.surveyId = surveyId;
      dbName = "survey" + surveyId;
      usingResourceFileWithId = resId;
		}
		else {
		  throw new FileNotFoundException("There is no resource file with the id " + resId);
		}
	}
	
	/**
	 * Returns null both when the query fails and when no row has this id. The cursor is closed
	 * here because simpleQuery hands it over still open.
	 */
	public String getString(long geoFenceId, String whichValue) {
		String ret = null;
		Cursor c = simpleQuery(geoFenceId, whichValue);
		if(c != null) {
			ret = c.getString(0);
			c.close();
		}
		return ret;
	}
	
	/**
	 * Returns 0 both for a missing row and for a stored 0, so callers cannot tell the two apart.
	 */
	public long getLong(long geoFenceId, String whichValue) {
		long ret = 0;
		Cursor c = simpleQuery(geoFenceId, whichValue);
		if(c != null) {
			ret = c.getLong(0);
			c.close();
		}
		return ret;
	}
	
	/**
	 * The column name is placed inside brackets in the SQL text, while the id is bound as a
	 * parameter. On a match it returns the cursor positioned on the first row, and the caller must
	 * read and close it. With no match it closes the cursor and returns null. A query error is
	 * logged and also returns null.
	 */
	private Cursor simpleQuery(long geoFenceId, String whichValue) {
		Cursor ret = null;
		Cursor c;
		try {
			c = dataBase.rawQuery("SELECT ["+whichValue+"] FROM " + dbName + " WHERE id=?", new String[]{String.valueOf(geoFenceId)});
		}
		catch(SQLiteException sqle) {
			Console.println("Could not do query", sqle);
			return ret;
		}
		if(c.moveToNext()) {
			ret = c;
		}
		else {
			c.close();
		}
		return ret;
	}
	
	public void updateFence(long geoFenceId, String whichValue, String newValue) {
		// Concatenates the column name into the SQL text, and binds the new value and the id.
		dataBase.execSQL("UPDATE " + dbName + " SET " + whichValue + "=? WHERE id=?", new String[]{newValue, String.valueOf(geoFenceId)});
	}

	public void updateAllFences(String whichValue, String newValue) {
		// No WHERE clause, so every row in the table gets the value.
		dataBase.execSQL("UPDATE " + dbName + " SET " + whichValue + "=?", new String[]{newValue});
	}

	/**
	 * Builds a SET list in field order, for example {"entered","entry_time"} becomes "entered=?,
	 * entry_time=?". changedFields is bound in that same order, so both arrays need matching
	 * length and order. The id is appended to the SQL as text.
	 */
	public void updateFence(long geoFenceId, String[] changableFields, String[] changedFields) {
		StringBuilder updateExpression = new StringBuilder();
		boolean isFirst = true;
		for(String s : changableFields) {
			if(!isFirst) {
				updateExpression.append(", ");
			}
			else {
				isFirst = false;
			}
			updateExpression.append(s);
			updateExpression.append("=?");
		}
		dataBase.execSQL("UPDATE " + dbName + " SET " + updateExpression.toString() + " WHERE id=" + geoFenceId, changedFields);
	}
	
	/**
	 * Same SET construction as updateFence, but condition is inserted as a raw WHERE clause.
	 */
	public void updateFences(String[] changableFields, String[] changedFields, String condition) {
		StringBuilder updateExpression = new StringBuilder();
		boolean isFirst = true;
		for(String s : changableFields) {
			if(!isFirst) {
				updateExpression.append(", ");
			}
			else {
				isFirst = false;
			}
			updateExpression.append(s);
			updateExpression.append("=?");
		}
		dataBase.execSQL("UPDATE " + dbName + " SET " + updateExpression.toString() + " WHERE " + condition, changedFields);
	}
	
	/**
	 * Always returns true. Every other method needs the handle open, so this must be the last call
	 * on the instance.
	 */
	public boolean destroyDb() {
		if(dataBase != null) {
			dataBase.close();
		}
		return true;
	}
	
	String getName() {
		return dbName;
	}
	
	String getSurveyId() {
		return surveyId;
	}
	
	/**
	 * Compares against the resource file id and survey id given to the constructor.
	 */
	boolean checkIfSame(String checkSurveyId, String resFileId) {
		return usingResourceFileWithId.equals(resFileId) && checkSurveyId.equals(surveyId);
	}
	
	/**
	 * Scans every row once and computes its distance from the given point. A fence is returned
	 * when the point is strictly inside its radius, or when its entered or diary_triggered flag is
	 * 1, so an ongoing state survives leaving the circle. One extra marker entry for the nearest
	 * edge is appended afterwards.
	 */
	List<GeoFence> getNearbyGeoFences(double latitude, double longitude) {
		long start = System.currentTimeMillis();
		List<GeoFence> ret = new LinkedList<GeoFence>();
		// The getInt and getString indexes below depend on this exact order.
		String[] columns = new String[] {"id", "name", "alias", "trigger_message", "latitude", "longitude", "radius", "trigger_event", "timer_type", "timer_time", "max_triggers", "entered", "diary_triggered", "timer_start", "entry_time"};
		Cursor c = dataBase.query(dbName, columns, null, null, null, null, null);
		long count = 0;
		// Reused for every row; distanceBetween writes the distance in metres to index 0.
		float[] distance = new float[1];
		float closestDistance = Float.MAX_VALUE;
		long closestGeofenceIndex = -1;
		while(c.moveToNext()) {
			count++;
		  double fenceLatitude = c.getDouble(4);
			double fenceLongitude = c.getDouble(5);
			int fenceRadius = c.getInt(6);
			  
			Location.distanceBetween(fenceLatitude, fenceLongitude, latitude, longitude, distance);
			int isEntered = c.getInt(11);
			int diaryTriggered = c.getInt(12);
			
			// For example, with radius 100, a distance of 80 includes the fence. A distance of 150
			// includes it only if entered or diary_triggered is 1.
			if(distance[0] < fenceRadius || isEntered == 1 || diaryTriggered == 1) {
        int maxTriggerValue = Integer.MAX_VALUE;
        // A null or empty max_triggers means no limit, and is stored as Integer.MAX_VALUE.
        if(c.getString(10) != null && !c.getString(10).equals("")) {
          maxTriggerValue = Integer.parseInt(c.getString(10));
        }
        GeoFence geoFence = new GeoFence(fenceLatitude, fenceLongitude, fenceRadius, surveyId, maxTriggerValue);
        geoFence.setGeoFenceId(c.getInt(0));
        geoFence.setName(c.getString(1));
        geoFence.setAlias(c.getString(2));
        geoFence.setTriggerMessage(c.getString(3));
        geoFence.setTriggerEvent(c.getString(7));
        geoFence.setTimerType(c.getString(8));
        try {
          // Long.parseLong throws NumberFormatException for null or non-numeric text. The timer
          // then stays 0, so hasTimers returns false.
          geoFence.setTimerTime(Long.parseLong(c.getString(9)));
        }
        catch(NumberFormatException nfe) {}
        
        if(isEntered == 1) {
          geoFence.setEntered(true);
        }
        if(diaryTriggered == 1) {
          geoFence.setDiaryTriggered(true);
        }

        try {
          geoFence.setTimerStart(Long.parseLong(c.getString(13)));
        }
        catch(NumberFormatException nfe) {}
        try {
          geoFence.setEntryTime(Long.parseLong(c.getString(14)));
        }
        catch(NumberFormatException nfe) {}

        ret.add(geoFence);
			}
			
			// The distance to the edge is negative inside the circle. For example, a fence at 300
			// m with radius 100 scores 200, and one at 50 m with radius 100 scores -50 and wins.
			// Every row is scored, not only the included ones, and a tie keeps the earlier row
			// because the comparison is strict.
			if(closestDistance > distance[0]-fenceRadius) {
			  closestDistance = distance[0]-fenceRadius;
			  // count has already been incremented, so count-1 is the cursor position of this row.
			  closestGeofenceIndex = count-1;
			}
		}
		
    // Runs whenever the table has rows. The marker has id -1, maxTriggers 0, no state flags and no
    // timer time, so it is a separate entry even when the same fence was already added above.
    if(closestGeofenceIndex >= 0){
      c.moveToPosition((int)closestGeofenceIndex);
      double fenceLatitude = c.getDouble(4);
      double fenceLongitude = c.getDouble(5);
      int fenceRadius = c.getInt(6);
      GeoFence closestGeofence = new GeoFence(fenceLatitude, fenceLongitude, fenceRadius, surveyId, 0);
      closestGeofence.setGeoFenceId(-1);
      closestGeofence.setName(c.getString(1));
      closestGeofence.setAlias(c.getString(2));
      closestGeofence.setTriggerMessage(c.getString(3));
      closestGeofence.setTriggerEvent(c.getString(7));
      closestGeofence.setTimerType(c.getString(8));
      ret.add(closestGeofence);
    }
    
		c.close();
		long end = System.currentTimeMillis();
		Log.d("GEOFENCEDB", "GeoFenceDB Checked " + count + " fences in " + (end-start) + " milliseconds");
		return ret;
	}


  public boolean hasFences() {
    // True if the table has at least one row.
    Cursor c = dataBase.rawQuery("select id from " + dbName, null);
    boolean retValue = c.moveToNext();
    c.close();
    return retValue;
  }
  
  
  /**
   * where is passed as a raw selection, and null selects every row. There is no distance filter
   * and no closest-fence marker.
   */
  public List<GeoFence> getFences(String where) {
    List<GeoFence> ret = new LinkedList<GeoFence>();
    String[] columns = new String[] {"id", "name", "alias", "trigger_message", "latitude", "longitude", "radius", "trigger_event", "timer_type", "timer_time", "max_triggers", "entered", "diary_triggered", "timer_start", "entry_time"};
    Cursor c = dataBase.query(dbName, columns, where, null, null, null, null);
    while(c.moveToNext()) {
      double fenceLatitude = c.getDouble(4);
      double fenceLongitude = c.getDouble(5);
      int fenceRadius = c.getInt(6);
      
      // As in getNearbyGeoFences, an empty or null max_triggers means no limit, stored as
      // Integer.MAX_VALUE.
      int maxTriggerValue = Integer.MAX_VALUE;
      if(c.getString(10) != null && !c.getString(10).equals("")) {
        maxTriggerValue = Integer.parseInt(c.getString(10));
      }
      GeoFence geoFence = new GeoFence(fenceLatitude, fenceLongitude, fenceRadius, surveyId, maxTriggerValue);
      geoFence.setGeoFenceId(c.getInt(0));
      geoFence.setName(c.getString(1));
      geoFence.setAlias(c.getString(2));
      geoFence.setTriggerMessage(c.getString(3));
      geoFence.setTriggerEvent(c.getString(7));
      geoFence.setTimerType(c.getString(8));
      try{
        geoFence.setTimerTime(Long.parseLong(c.getString(9)));
      }
      catch(NumberFormatException nfe){
      }
      
      try{
        // Parses the same column a second time. A numeric value gives the same result. A null or
        // empty value throws, is caught, and leaves Integer.MAX_VALUE.
        geoFence.setMaxTriggers(Integer.parseInt(c.getString(10)));
      }
      catch(NumberFormatException nfe){
      }
      
      int isEntered = c.getInt(11);
      int diaryTriggered = c.getInt(12);
      // A flag becomes true only when its column holds exactly 1.
      if(isEntered == 1) {
        geoFence.setEntered(true);
      }
      if(diaryTriggered == 1) {
        geoFence.setDiaryTriggered(true);
      }

      try {
        geoFence.setTimerStart(Long.parseLong(c.getString(13)));
      }
      catch(NumberFormatException nfe) {}
      try {
        geoFence.setEntryTime(Long.parseLong(c.getString(14)));
      }
      catch(NumberFormatException nfe) {}

      ret.add(geoFence);
    }
    c.close();
    return ret;
  }
  

}
