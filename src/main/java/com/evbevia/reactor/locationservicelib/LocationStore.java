/*
 * Keeps a persistent JSON record of location-triggered surveys in one file in the folder from
 * LumiCompassLibPlugin, with one GeoFenceDB per survey holding per-fence state. The single
 * instance loads that file when it is created and opens a GeoFenceDB for each survey that names a
 * db_resource. After changes to survey records, it writes the whole JSON tree back through a temp
 * file. Per-fence flags, timers, trigger counts and trigger locations go to the matching
 * GeoFenceDB instead and leave the JSON file as it is. OBJECT_LOCK guards both the JSON tree and
 * the database list, and addGeoFencesFromResources rebuilds that list after geo-fence resources
 * change.
 */
package com.evbevia.reactor.locationservicelib;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.evbevia.reactor.clientloglib.ClientLog;
import com.dorvovik.ResourceFileStore;
import com.drabevan.compass.dbcache.DBException;
import com.dorvovik.content.DateInput;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationStore {
	private static final String TAG = "LocationStore";
	
	/**
	 * Keys of each survey record inside the "surveys" array of the stored JSON; survey_id is the
	 * key used by every lookup loop below.
	 */
	protected static final String LOCATION_STORE_ID = "id";
	protected static final String LOCATION_STORE_LATITUDE = "latitude";
	protected static final String LOCATION_STORE_LONGITUDE = "longitude";
	
	protected static final String LOCATION_STORE_RADIUS = "radius";	
	protected static final String LOCATION_STORE_NAME = "name";
	protected static final String LOCATION_STORE_ALIAS = "alias";	
	
	protected static final String LOCATION_STORE_SURVEYS = "surveys";
	protected static final String LOCATION_STORE_SURVEY_ID = "survey_id";
	
	/**
	 * updated-at is rewritten with the current time on every save, so updatedAt reports the time
	 * of the last write rather than of any survey change.
	 */
	protected static final String LOCATION_STORE_UPDATED_AT = "updated-at";
	protected static final String LOCATION_STORE_LAST_MODIFIED = "last-modified";
	/**
	 * The store is written to the .tmp name first and then renamed onto the .json name, so a
	 * failed write leaves the earlier store file in place.
	 */
	protected static final String LOCATION_STORE_FILE_NAME = "compass-locationlist.json";
	protected static final String LOCATION_STORE_FILE_NAME_TEMP = "compass-locationlist.tmp";
	
	protected static final String LOCATION_STORE_VISITED = "visited";
	protected static final String LOCATION_STORE_VISITED_CONFIRMED = "visited_confirmed";
	protected static final String LOCATION_STORE_ANSWERED = "answered";
	protected static final String LOCATION_STORE_GEO_FENCES_RESOURCE_ID = "geo_fences_resource_id";
	
	protected static final String LOCATION_STORE_GEO_FENCES_LAST_MODIFIED = "geofences_modified";
	
	/**
	 * Column names passed to GeoFenceDB.updateFence, updateAllFences, updateFences and getLong, so
	 * these values live in the per-survey fence databases and not in the JSON file.
	 */
	protected static final String LOCATION_STORE_ENTRY_TIME = "entry_time";
	protected static final String LOCATION_STORE_LOGGED_IN = "logged_in";
	protected static final String LOCATION_STORE_TIMER_START = "timer_start";
	protected static final String LOCATION_STORE_SURVEY_NAME = "survey_name";
	protected static final String LOCATION_STORE_TIMER_TYPE = "timer_type";
	protected static final String LOCATION_STORE_SURVEY_TYPE = "survey_type";
	protected static final String LOCATION_STORE_TIMER_TIME = "timer_time";
	protected static final String LOCATION_STORE_DIARY_TRIGGERED = "diary_triggered";
	protected static final String LOCATION_STORE_TRIGGERED = "triggered";
	protected static final String LOCATION_STORE_ENTERED = "entered";
	protected static final String LOCATION_STORE_TRIGGER_EVENT = "trigger_event";
	protected static final String LOCATION_STORE_TRIGGER_TIME = "trigger_time";
	protected static final String LOCATION_STORE_TRIGGER_LOCATION = "trigger_location";
	protected static final String LOCATION_STORE_TRIGGER_LATITUDE = "trigger_latitude";
	protected static final String LOCATION_STORE_TRIGGER_LONGITUDE = "trigger_longitude";
	protected static final String LOCATION_STORE_TRIGGER_ACCURACY = "trigger_accuracy";
	protected static final String LOCATION_STORE_TIMES_TRIGGERED = "times_triggered";
	protected static final String LOCATION_STORE_MAX_TRIGGERS = "max_triggers";

	protected static final String LOCATION_STORE_START_PUBLISH = "start_publish";
	protected static final String LOCATION_STORE_STOP_PUBLISH = "stop_publish";
	protected static final String LOCATION_STORE_TRIGGER_MESSAGE = "trigger_message";

	/**
	 * Keys written into a survey's JSON record by storeTriggerInformation and read back by
	 * getTriggerInformation; a non-empty trigger_geo_fence_id marks that trigger data exists.
	 */
	protected static final String LOCATION_STORE_TRIGGER_GEO_FENCE_ID = "trigger_geo_fence_id";
	protected static final String LOCATION_STORE_TRIGGER_GEO_FENCE_NAME = "trigger_geo_fence_name";
	protected static final String LOCATION_STORE_TRIGGER_GEO_FENCE_ALIAS = "trigger_geo_fence_alias";
	protected static final String LOCATION_STORE_TRIGGER_LOCATION_LATITUDE = "trigger_location_latitude";
	protected static final String LOCATION_STORE_TRIGGER_LOCATION_LONGITUDE = "trigger_location_longitude";
	protected static final String LOCATION_STORE_TRIGGER_LOCATION_ACCURACY = "trigger_location_accuracy";
	protected static final String LOCATION_STORE_TRIGGER_LOCATION_TIMESTAMP = "trigger_location_timestamp";
	
	/**
	 * db_resource holds the resource name that loadLocationList opens as the survey's GeoFenceDB;
	 * the _OLD key is read only by surveysWithOldGeoFenceResourceFormat.
	 */
	protected static final String LOCATION_STORE_DB_RESOURCE = "db_resource";
	protected static final String LOCATION_STORE_DB_REDOWNLOAD_ATTEMPTED = "db_redownload_attempted";
	protected static final String LOCATION_STORE_GEO_FENCES_RESOURCE_ID_OLD = "geo_fences_resource_id_old";

	/**
	 * Root of the stored JSON; it always has a "surveys" array once construction has run, because
	 * an empty store is created when loading yields nothing.
	 */
	private JSONObject locationList;
	/**
	 * Open fence databases, at most one per survey as built by the loaders; every per-fence method
	 * takes the first entry whose getSurveyId matches and stops.
	 */
	private List<GeoFenceDB> geoFenceDBs;
	/**
	 * Guards locationList and geoFenceDBs; saveLocationListUsingTempFile takes it itself, so
	 * callers release their own block before saving.
	 */
	private final Object OBJECT_LOCK = new Object();

	/**
	 * Java class initialization runs the LocationStore constructor once, on the first getInstance
	 * call, and not when the outer class loads.
	 */
	private static class LocationStoreHolder {
		public static final LocationStore INSTANCE = new LocationStore();
	}

	public static LocationStore getInstance() {
		return LocationStoreHolder.INSTANCE;
	}

	/**
	 * Loading the file sets locationList and geoFenceDBs; if the file is missing or unreadable the
	 * exception is caught inside loadLocationList, locationList stays null, and an empty store
	 * with an empty database list is created and saved right away.
	 */
	private LocationStore() {
		try {
			loadLocationList();

			if (locationList == null) {
				locationList = new JSONObject();
				locationList.put(LOCATION_STORE_SURVEYS, new JSONArray());
				saveLocationList();
				geoFenceDBs = new ArrayList<>();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * createLCFolder is called on every lookup, so the target folder is resolved again for each
	 * read and write.
	 */
	private static File getLocationStoreFile() {
		File dir = LumiCompassLibPlugin.createLCFolder();
		File file = new File(dir, LOCATION_STORE_FILE_NAME);
		return file;
	}
	
	private static File getTempLocationStoreFile() {
		File dir = LumiCompassLibPlugin.createLCFolder();
		File file = new File(dir, LOCATION_STORE_FILE_NAME_TEMP);
		return file;
	}

	/**
	 * Writes the serialized tree to the temp file and renames it over the store file only when the
	 * temp file has bytes; a zero-length temp file or a failed rename leaves the previous store
	 * unchanged and only logs. Any exception, including a JSON or I/O error, is printed and
	 * swallowed, so callers never see a failed save.
	 */
	private void saveLocationListUsingTempFile() {
		Log.d(TAG, "SAVE LOCATION LIST");
		
		DataOutputStream file = null;		
		long elapsed_creation = System.currentTimeMillis();

		synchronized(OBJECT_LOCK) {
			try {
				File temp_file = getTempLocationStoreFile();
				File store_file = getLocationStoreFile();				
				// Stamps the save time into the tree before serializing, so the stamp is part of
				// what is written.
				locationList.put(LOCATION_STORE_UPDATED_AT, System.currentTimeMillis());
				file = new DataOutputStream(new FileOutputStream(temp_file));
				byte[] data = (locationList.toString()).getBytes("UTF-8");
				file.write(data);
				// The length check runs after write and before close; with a zero-byte result the
				// rename is skipped.
				if(temp_file.length() > 0) {
					if(!temp_file.renameTo(store_file)) {
						Log.e(TAG, "Could not rename temp file.");
					}
				} else {
					Log.e(TAG, "Temp file length is 0. Not saving file.");
				}
			} catch (Exception e) {
				e.printStackTrace();			
			} finally {
				Log.d(TAG, "++++SAVE LOCATION LIST FINISHED IN " + (System.currentTimeMillis()-elapsed_creation) + " milliseconds");
				if (file != null) {
					try {
						file.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}	
			}
		}
	}
	
	/**
	 * Single entry point used by all mutators for persisting; it always goes through the temp-file
	 * path.
	 */
	private void saveLocationList() {
		saveLocationListUsingTempFile();
	}

	/**
	 * Reads the whole store into a buffer sized from file.length(), parses it, then replaces the
	 * database list. A missing file makes FileInputStream throw; the exception is caught here and
	 * locationList keeps its previous value, which is null during construction.
	 */
	private void loadLocationList() {	
		File file = getLocationStoreFile();
		byte[] buffer = new byte[(int)file.length()];
		ClientLog.details(TAG, "Store size: " + file.length() + " bytes.");
		InputStream file_stream = null;		

		long elapsed_creation = System.currentTimeMillis();
		try {
			synchronized(OBJECT_LOCK) {
				file_stream = new FileInputStream(file);
				int read_count = file_stream.read(buffer, 0, buffer.length);
				int total_count = 0;
				// read may return fewer bytes than asked, so the loop keeps reading at the current
				// offset until end of stream or a full buffer. For a 10-byte file read first as 6
				// then 4 bytes, total_count goes 6 then 10 and the loop ends with the buffer full.
				while(read_count != -1 && total_count < buffer.length) {
					total_count += read_count;
					read_count = file_stream.read(buffer, total_count, buffer.length-total_count);       	 
				}
				// A short read, such as a file that shrank after its length was taken, fails the
				// load instead of parsing a partial buffer.
				if(total_count != file.length()) {
					throw new Exception("Could not read file.");						
				}
				String json_string = new String(buffer, "UTF-8");
				JSONObject json = new JSONObject(json_string);
				locationList = json;
			
				JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
	
				// Close old databases
				if(geoFenceDBs != null){
					for(GeoFenceDB db : geoFenceDBs) {
						db.destroyDb();
					}
				}

				List<GeoFenceDB> db_list = new ArrayList<GeoFenceDB>();
				for(int i = 0; i < surveys.length(); i++) {
					JSONObject survey = surveys.getJSONObject(i);
					// optString returns an empty string for a missing key rather than null, so a
					// survey without db_resource still reaches openGeoFenceDB with an empty name
					// and is dropped only if opening fails.
					String db_resource_name = survey.optString(LOCATION_STORE_DB_RESOURCE);
					String survey_id = survey.optString(LOCATION_STORE_SURVEY_ID);

					if(survey_id != null && db_resource_name != null) {
						GeoFenceDB db = openGeoFenceDB(survey_id, db_resource_name);
						// Could be null if db resource does not exist
						if(db != null){
							db_list.add(db);
						}
					}
				}

				// The new list replaces the old one only after every survey has been handled; an
				// exception midway skips this assignment.
				geoFenceDBs = db_list;
				Log.d(TAG, "Location list loaded with " + locationList.length() + " locations");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Log.d(TAG, "++++LOAD LOCATION LIST FINISHED IN " + (System.currentTimeMillis()-elapsed_creation) + " milliseconds");
			if (file_stream != null) {
				try {
					file_stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Appends the record without checking for an existing survey_id, so adding the same id twice
	 * stores two records and lookups return the first.
	 */
	public void addSurvey(JSONObject survey) {
		try {
			if (survey != null) {
				synchronized(OBJECT_LOCK) {
					JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
					surveys.put(survey);
				}
				saveLocationList();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the live record from the tree, not a copy, so changes made by the caller show up in
	 * the next save. A record without survey_id raises JSONException, which ends the scan and
	 * returns null.
	 */
	public JSONObject getSurvey(String survey_id) {
		if (survey_id == null) {
			return null;
		}
		try {
			synchronized(OBJECT_LOCK) {
				JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
				for (int i = 0; i < surveys.length(); i++) {
					JSONObject survey = surveys.getJSONObject(i);
					String id = survey.getString(LOCATION_STORE_SURVEY_ID);
					if (id.equals(survey_id)) {
						return survey;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns -1 when the tree is null or has no surveys array, and 0 for an empty store.
	 */
	public int getSurveysAmount() {
		try {
			if (locationList != null) {
				JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
				return surveys.length();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Sets the flag on the first record with a matching id and saves even when no record matched.
	 */
	public void setVisited(String survey_id, boolean value) {
		ClientLog.info(TAG, "setVisited : survey_id: " + survey_id + " visited: " + value);
		if (survey_id != null) {
			try {
				synchronized(OBJECT_LOCK) {
					JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
					for (int i = 0; i < surveys.length(); i++) {
						JSONObject survey = surveys.getJSONObject(i);
						String id = survey.getString(LOCATION_STORE_SURVEY_ID);
						if (id.equals(survey_id)) {
							surveys.getJSONObject(i).put(LOCATION_STORE_VISITED, value);
							break;
						}
					}
				}
				saveLocationList();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * getBoolean throws when visited is missing or not boolean, so such a record, an unknown id
	 * and a null id all read as false.
	 */
	public boolean isVisited(String survey_id) {
		if (survey_id != null) {
			try {
				synchronized(OBJECT_LOCK) {
					JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
					for (int i = 0; i < surveys.length(); i++) {
						JSONObject survey = surveys.getJSONObject(i);
						String id = survey.getString(LOCATION_STORE_SURVEY_ID);
						if (id.equals(survey_id)) {
							return survey.getBoolean(LOCATION_STORE_VISITED);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false; // Error case not visited
	}

	/**
	 * Same flow as setVisited but writes visited_confirmed; the log text reuses the setVisited
	 * wording.
	 */
	public void setVisitedConfirmed(String survey_id, boolean value) {
		ClientLog.info(TAG, "setVisited : survey_id: " + survey_id + " visited: " + value);
		if (survey_id != null) {
			try {
				synchronized(OBJECT_LOCK) {
					JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
					for (int i = 0; i < surveys.length(); i++) {
						JSONObject survey = surveys.getJSONObject(i);
						String id = survey.getString(LOCATION_STORE_SURVEY_ID);
						if (id.equals(survey_id)) {
							surveys.getJSONObject(i).put(LOCATION_STORE_VISITED_CONFIRMED, value);
							break;
						}
					}
				}
				saveLocationList();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * optBoolean yields false for a missing key, so records created without visited_confirmed read
	 * as not confirmed without an exception.
	 */
	public boolean isVisitedConfirmed(String survey_id) {

		if (survey_id != null) {
			try {
				synchronized(OBJECT_LOCK) {
					JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
					for (int i = 0; i < surveys.length(); i++) {
						JSONObject survey = surveys.getJSONObject(i);
						String id = survey.getString(LOCATION_STORE_SURVEY_ID);
						if (id.equals(survey_id)) {
							return survey.optBoolean(LOCATION_STORE_VISITED_CONFIRMED);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false; // Error case not visited confirmed
	}
	
	/**
	 * Returns null when the surveys array is missing; if a record lacks survey_id the loop stops
	 * there and the remaining slots stay null.
	 */
	public String[] getSurveyIds() {
		String[] sids = null;
		try {
			JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
			sids = new String[surveys.length()];
			for (int i = 0; i < surveys.length(); i++) {
				JSONObject survey = surveys.getJSONObject(i);
				String survey_id = survey.getString(LOCATION_STORE_SURVEY_ID);
				sids[i] = survey_id;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sids;
	}

	/**
	 * Rebuilds the array without every record of this id, so duplicates are removed together, then
	 * destroys and drops each matching database before saving.
	 */
	public void deleteSurvey(String survey_id) {
		if (survey_id != null) {
			try {
				synchronized(OBJECT_LOCK) {
					JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
					JSONArray new_survey_list = new JSONArray();
					for (int i = 0; i < surveys.length(); i++) {
						JSONObject s = surveys.getJSONObject(i);
						String sid = s.getString(LOCATION_STORE_SURVEY_ID);
						if(!sid.equals(survey_id)) {
							new_survey_list.put(s);
						}
					}
					// The new array replaces the old one under the same key, so references to the
					// old array obtained earlier still see the old records.
					locationList.remove(LOCATION_STORE_SURVEYS);
					locationList.put(LOCATION_STORE_SURVEYS, new_survey_list);

					Iterator<GeoFenceDB> iterator = geoFenceDBs.iterator();
					while(iterator.hasNext()) {
						GeoFenceDB db = iterator.next();
						if(db.getSurveyId().equals(survey_id)) {
							db.destroyDb();
							iterator.remove();
						}
					}
				}
				saveLocationList();
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * Builds a new record with visited and answered set to false and last-modified taken from the
	 * date string; it is not added to the store here.
	 */
	public JSONObject getSurveyJsonTemplate(String date, String survey_id) {
		JSONObject ret = null;
		try {
			ret = new JSONObject();
			ret.put(LOCATION_STORE_SURVEY_ID, survey_id);
			ret.put(LOCATION_STORE_LAST_MODIFIED, date);
			ret.put(LOCATION_STORE_VISITED, false);
			ret.put(LOCATION_STORE_ANSWERED, false);
		} catch (JSONException e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

	/**
	 * The stored stamp is cast to Long; a missing key or a value parsed as another numeric type
	 * makes the cast fail and the method returns null.
	 */
	public Date updatedAt() {
		Date date = null;
		try {
			synchronized(OBJECT_LOCK) {
				long d = (Long)locationList.get(LOCATION_STORE_UPDATED_AT);
				date = new Date(d);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Deletes the store file through the plugin, resets the tree to an empty surveys array and
	 * writes it out again; geoFenceDBs is not changed.
	 */
	public void removeAllLocations() {
		synchronized(OBJECT_LOCK) {
			LumiCompassLibPlugin.removeData(LOCATION_STORE_FILE_NAME);		
			locationList = new JSONObject();
			try {
				locationList.put(LOCATION_STORE_SURVEYS, new JSONArray());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		saveLocationList();
	}
	
	/**
	 * Null or empty input gives null; any other string is parsed by DateInput.
	 */
	public static Date stringToDate(String input) {
		if(input == null || input.length() == 0 ) return null;
		return DateInput.stringToDate(input);
	}

	/**
	 * Stores the entry time as its decimal string in the entry_time column of one fence in the
	 * survey's database; nothing is saved to the JSON file.
	 */
	public void setEntryTime(String survey_id, int geo_fence_id, long value) {
		if (survey_id != null) {
			synchronized(OBJECT_LOCK) {
				Iterator<GeoFenceDB> iterator = geoFenceDBs.iterator();
				while(iterator.hasNext()) {
					GeoFenceDB db = iterator.next();
					if(db.getSurveyId().equals(survey_id)) {
						db.updateFence(geo_fence_id, LOCATION_STORE_ENTRY_TIME, String.valueOf(value));
						break;
					}
				}
			}
		}
	}

	/**
	 * Removes every stored survey whose id is not in survey_ids, calling deleteSurvey for each
	 * one; the loop keeps the array it read before those deletions.
	 */
	public void cleanStorage(List<String> survey_ids) {
		try {
			synchronized(OBJECT_LOCK) {
				JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
				for(int i = 0; i < surveys.length(); i++) {
					JSONObject s = surveys.getJSONObject(i);
					String sid = s.getString(LOCATION_STORE_SURVEY_ID);
					if(!survey_ids.contains(sid)) {
						deleteSurvey(sid);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * The login flag is a top-level key beside surveys, so it survives survey deletion but not
	 * removeAllLocations.
	 */
	public void setUserLoggedIn(boolean logged_in) {
		try {
			synchronized(OBJECT_LOCK) {
				locationList.put(LOCATION_STORE_LOGGED_IN, logged_in);
				Log.d(TAG, "setUserLoggedIn: " + logged_in);
			}
			saveLocationList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing or non-boolean logged_in value reads as false.
	 */
	public boolean isUserLoggedIn() {
		boolean logged_in = false;
		try {
			synchronized(OBJECT_LOCK) {
				logged_in = locationList.getBoolean(LOCATION_STORE_LOGGED_IN);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "isUserLoggedIn: " + logged_in);
		return logged_in;
	}

	/**
	 * Records the timer start time for one fence; resetTimersForAllFences and
	 * getFencesWithTimerStartTime treat a timer_start above 0 as a running timer.
	 */
	public void storeTimerStart(String survey_id, int geo_fence_id, long value) {
		if (survey_id != null) {

			synchronized(OBJECT_LOCK) {
				Iterator<GeoFenceDB> iterator = geoFenceDBs.iterator();
				while(iterator.hasNext()) {
					GeoFenceDB db = iterator.next();
					if(db.getSurveyId().equals(survey_id)) {
						db.updateFence(geo_fence_id, LOCATION_STORE_TIMER_START, String.valueOf(value));
						ClientLog.debug(TAG, "Survey id: " + survey_id + ", geofence id: " + geo_fence_id + ". storeTimerStart " + value);
						break;
					}
				}
				
			}
		}
	}

	/**
	 * Appends the current time, as Date.toString text, to a top-level on_creates array, creating
	 * the array on first use, then saves the whole store.
	 */
	public void storeOnCreate() {
		try {
			synchronized(OBJECT_LOCK) {
				JSONArray on_creates = locationList.optJSONArray("on_creates");
				if(on_creates == null) {
					on_creates = new JSONArray();
				}
				on_creates.put(new Date(System.currentTimeMillis()).toString());
				locationList.put("on_creates", on_creates);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		saveLocationList();
	}

	/**
	 * Booleans are stored as the strings "1" and "0" in the fence columns, matching the "0"
	 * written by resetEntered and resetTriggered.
	 */
	public void storeEntered(String survey_id, int geo_fence_id, boolean value) {
		if (survey_id != null) {
			synchronized(OBJECT_LOCK) {
				Iterator<GeoFenceDB> iterator = geoFenceDBs.iterator();
				while(iterator.hasNext()) {
					GeoFenceDB db = iterator.next();
					if(db.getSurveyId().equals(survey_id)) {
						db.updateFence(geo_fence_id, LOCATION_STORE_ENTERED, value ? "1" : "0" );
						break;
					}
				}
			}
		}
	}

	/**
	 * Unlike storeEntered there is no null check on survey_id before the database lookup.
	 */
	public void storeTriggered(String survey_id, int geo_fence_id, boolean value) {
		synchronized(OBJECT_LOCK) {
			Iterator<GeoFenceDB> iterator = geoFenceDBs.iterator();
			while(iterator.hasNext()) {
				GeoFenceDB db = iterator.next();
				if(db.getSurveyId().equals(survey_id)) {
					db.updateFence(geo_fence_id, LOCATION_STORE_TRIGGERED, value ? "1" : "0" );
					break;
				}
			}
		}
	}
	
	/**
	 * Clears entered for every fence in the survey's database in one call.
	 */
	public void resetEntered(String survey_id) {
		synchronized(OBJECT_LOCK) {
			Iterator<GeoFenceDB> iterator = geoFenceDBs.iterator();
			while(iterator.hasNext()) {
				GeoFenceDB db = iterator.next();
				if(db.getSurveyId().equals(survey_id)) {
					db.updateAllFences(LOCATION_STORE_ENTERED, "0" );
					break;
				}
			}
		}
	}

	public void resetTriggered(String survey_id) {
		synchronized(OBJECT_LOCK) {
			Iterator<GeoFenceDB> iterator = geoFenceDBs.iterator();
			while(iterator.hasNext()) {
				GeoFenceDB db = iterator.next();
				if(db.getSurveyId().equals(survey_id)) {
					db.updateAllFences(LOCATION_STORE_TRIGGERED, "0" );
					break;
				}
			}
		}
	}

	/**
	 * Same encoding as storeTriggered, applied to the diary_triggered column.
	 */
	public void storeDiaryTriggered(String survey_id, int geo_fence_id, boolean value) {
		synchronized(OBJECT_LOCK) {
			Iterator<GeoFenceDB> iterator = geoFenceDBs.iterator();
			while(iterator.hasNext()) {
				GeoFenceDB db = iterator.next();
				if(db.getSurveyId().equals(survey_id)) {
					db.updateFence(geo_fence_id, LOCATION_STORE_DIARY_TRIGGERED, value ? "1" : "0" );
					break;
				}
			}
		}
	}

	/**
	 * Logs the fix with the satellites count from its extras when a Bundle is present, then writes
	 * five trigger columns for the fence as strings: the full toString of the location, latitude,
	 * longitude, accuracy and the fix time from getTime.
	 */
	public void storeTriggerLocation(String survey_id, int geo_fence_id, Location location) {
		
		if (location != null) {
			Bundle b = location.getExtras();
			if (b != null) {
				ClientLog.info(TAG,
						"storeTriggerLocation : survey_id: " + survey_id + " geo-fence id: " + geo_fence_id + " trigger_location: " + 
								location.toString() + " Satellites: " + b.getInt("satellites"));					
			} else {
				ClientLog.info(TAG,
						"storeTriggerLocation : survey_id: " + survey_id + " geo-fence id: " + geo_fence_id + " trigger_location: " + 
								location.toString() + " Satellites: NULL");					
			}
		}
		synchronized(OBJECT_LOCK) {
			Iterator<GeoFenceDB> iterator = geoFenceDBs.iterator();
			while(iterator.hasNext()) {
				GeoFenceDB db = iterator.next();
				if(db.getSurveyId().equals(survey_id)) {
					
					db.updateFence(geo_fence_id, new String[]{LOCATION_STORE_TRIGGER_LOCATION, LOCATION_STORE_TRIGGER_LATITUDE, 
							LOCATION_STORE_TRIGGER_LONGITUDE, LOCATION_STORE_TRIGGER_ACCURACY, LOCATION_STORE_TRIGGER_TIME}, 
							new String[]{location.toString(), String.valueOf(location.getLatitude()), 
							String.valueOf(location.getLongitude()), String.valueOf(location.getAccuracy()), String.valueOf(location.getTime())});
					break;
				}
			}
		}
	}
	
	/**
	 * Reads the fence's times_triggered count from its survey's database and compares it with the
	 * fence's limit. With a limit of 3, counts 0 to 2 give false and 3 gives true; when no
	 * database matches, the count stays 0 and the result is true only for a limit of 0 or less.
	 */
	public boolean isMaxTriggersReached(GeoFence fence) {
		synchronized(OBJECT_LOCK) {
			long triggered_count = 0;
			int max_triggers = fence.getMaxTriggers();
			Iterator<GeoFenceDB> iterator = geoFenceDBs.iterator();
			while(iterator.hasNext()) {
				GeoFenceDB db = iterator.next();
				if(db.getSurveyId().equals(fence.getSurveyId())) {
					triggered_count = db.getLong(fence.getGeoFenceId(), LOCATION_STORE_TIMES_TRIGGERED);
					break;
				}
			}
			return (triggered_count >= max_triggers);
		}
	}

	/**
	 * Read, increment and write all happen under OBJECT_LOCK, so two calls for the same fence
	 * cannot both read the same count.
	 */
	public void incrementTriggersCount(GeoFence fence) {
		synchronized(OBJECT_LOCK) {
			Iterator<GeoFenceDB> iterator = geoFenceDBs.iterator();
			while(iterator.hasNext()) {
				GeoFenceDB db = iterator.next();
				if(db.getSurveyId().equals(fence.getSurveyId())) {
					long triggered_count = db.getLong(fence.getGeoFenceId(), LOCATION_STORE_TIMES_TRIGGERED);
					triggered_count++;
					db.updateFence(fence.getGeoFenceId(), LOCATION_STORE_TIMES_TRIGGERED, String.valueOf(triggered_count));
					break;
				}
			}
		}
	}

	/**
	 * Sets times_triggered to 0 for every fence of the survey, so isMaxTriggersReached reports
	 * false again for any fence with a positive limit.
	 */
	public void resetMaxTriggers(String survey_id) {
		synchronized(OBJECT_LOCK) {
			Iterator<GeoFenceDB> iterator = geoFenceDBs.iterator();
			while(iterator.hasNext()) {
				GeoFenceDB db = iterator.next();
				if(db.getSurveyId().equals(survey_id)) {
					db.updateAllFences(LOCATION_STORE_TIMES_TRIGGERED, String.valueOf(0));
					break;
				}
			}
		}
	}

	/**
	 * Returns null when the database constructor throws FileNotFoundException or DBException,
	 * which callers treat as a survey without fences; other runtime exceptions still propagate.
	 */
	private GeoFenceDB openGeoFenceDB(String survey_id, String resource_name) {
		GeoFenceDB db = null;
		try {
			db = new GeoFenceDB(survey_id, resource_name);
		} catch (FileNotFoundException e) {

		} catch (DBException e) {

		}
		return db;
	}
	
	/**
	 * The outer loop skips any survey without the flag or not in the store and goes on to the
	 * next. Result element 0 holds the survey ids and element 1 holds the
	 * resource names, in the same order.
	 */
	protected List<List<String>> surveysWithOldGeoFenceResourceFormat(JSONArray survey_json_list) {
		List<List<String>> return_list = new LinkedList<List<String>>();
		List<String> survey_ids = new LinkedList<String>();
		List<String> resource_ids = new LinkedList<String>();
		try {
			JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
			// The input list uses "id" and a "gps-triggered-survey" marker, unlike the stored
			// records, which use survey_id.
			for (int j = 0; j < survey_json_list.length(); j++) {
				JSONObject surv = survey_json_list.getJSONObject(j);
				if(!surv.has("gps-triggered-survey")){
					continue;
				}
				String survey_id = surv.getString("id");
				JSONObject survey_obj = null;
				for (int i = 0; i < surveys.length(); i++) {
					JSONObject survey = surveys.getJSONObject(i);
					String id = survey.getString(LOCATION_STORE_SURVEY_ID);
					if (id.equals(survey_id)) {
						survey_obj = survey;
						break;
					}
				}
				if(survey_obj == null) {
					continue;
				}
				String gf_resource_id = survey_obj.optString(LOCATION_STORE_GEO_FENCES_RESOURCE_ID_OLD);
				if(gf_resource_id != null) {
					// The resource name wraps the survey id and the old resource id, so survey
					// "42" with resource "7" becomes "__ls(42,7)".
					String gf_resource_name = "__ls(" + survey_id + "," + gf_resource_id + ")";

					// Don't add the survey to return list if we haven't downloaded its geo fences resource yet
					File resource_file = ResourceFileStore.getResourceFile(gf_resource_name);
					if(resource_file.exists()){
						resource_ids.add(gf_resource_name);
						survey_ids.add(survey_id);
					}
				
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Both lists are always returned, possibly empty, with ids first and names second, even
		// after a JSONException cuts the scan short.
		return_list.add(survey_ids);
		return_list.add(resource_ids);
		return return_list;
	}

	/**
	 * Destroys all open databases, then for each survey finds the resource file named from its
	 * geo_fences_resource_id, updates db_resource when the file is newer than the stored stamp,
	 * opens it, and finally swaps in the new list and saves. JSONException from a record without
	 * survey_id is thrown to the caller after the old databases have been destroyed.
	 */
	public void addGeoFencesFromResources() throws JSONException {

		synchronized(OBJECT_LOCK) {

			JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);

			// Close old databases

			for(GeoFenceDB db : geoFenceDBs) {
				db.destroyDb();
			}

			List<GeoFenceDB> db_list = new ArrayList<GeoFenceDB>();

			for(int i = 0; i < surveys.length(); i++) {
				JSONObject survey = surveys.getJSONObject(i);
				String survey_id = survey.getString(LOCATION_STORE_SURVEY_ID);
				String gf_resource_id = survey.optString(LOCATION_STORE_GEO_FENCES_RESOURCE_ID);
				if(gf_resource_id != null) {
					// Same "__ls(survey,resource)" naming as the old-format check, but built from
					// the current geo_fences_resource_id key.
					String gf_resource_name = "__ls(" + survey_id + "," + gf_resource_id + ")";
					long start_t = System.currentTimeMillis();
					File geo_fence_db_file = ResourceFileStore.getResourceFile(gf_resource_name);
					if(!geo_fence_db_file.exists()) {
						Log.d(TAG, "Geo-fence resource file " + geo_fence_db_file + " does not exist");
					} else {
						long stop_t = System.currentTimeMillis();
						Log.d(TAG, "Got geo-fences resource file for survey with id: " + survey_id + " in " + (stop_t - start_t) + "ms.");						
						long last_modified = survey.optLong(LOCATION_STORE_GEO_FENCES_LAST_MODIFIED);
						// A missing stamp reads as 0, so a first run always records the resource.
						// For a file modified at 5000 and a stamp of 4000, the difference is 1000,
						// so db_resource is set and the stamp becomes the current time, which is
						// normally later than the file time and blocks a repeat until the file
						// changes again.
						if(geo_fence_db_file.lastModified() - last_modified > 0) {						
							start_t = System.currentTimeMillis();
							survey.put(LOCATION_STORE_DB_RESOURCE, gf_resource_name);
							survey.put(LOCATION_STORE_GEO_FENCES_LAST_MODIFIED, System.currentTimeMillis());
							stop_t = System.currentTimeMillis();							
							Log.d(TAG, "Added geo-fences for survey with id: " + survey_id + " in " + (stop_t - start_t) + "ms.");
						}
						// Try and open the database.
						GeoFenceDB db = openGeoFenceDB(survey_id, gf_resource_name);
						if(db != null) {
							db_list.add(db);
						}
					}
				}
			}
			geoFenceDBs = db_list;
		}
		saveLocationList();
	}

	/**
	 * Reads and parses a JSON array file with the same full-read loop and length check as
	 * loadLocationList; any read or parse failure returns null.
	 */
	private JSONArray loadGeoFencesJsonFile(File geo_fences_file) {
		long elapsed_creation = System.currentTimeMillis();
		byte[] buffer = new byte[(int)geo_fences_file.length()];
		Log.d(TAG, "++++LOAD GEOFENCES JSON");
		
		InputStream file_stream = null;
		JSONArray json = null;
		try {
			file_stream = new FileInputStream(geo_fences_file);
			int read_count = file_stream.read(buffer, 0, buffer.length);
			int total_count = 0;
			while(read_count != -1 && total_count < buffer.length) {
				total_count += read_count;
				read_count = file_stream.read(buffer, total_count, buffer.length-total_count);       	 
			}
			if(total_count != geo_fences_file.length()) {
				throw new Exception("Could not read file.");						
			}
			String json_string = new String(buffer, "UTF-8");
			json = new JSONArray(json_string);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Log.d(TAG, "++++LOAD GEOFENCES JSON FINISHED IN " + (System.currentTimeMillis()-elapsed_creation) + " milliseconds");
			if (file_stream != null) {
				try {
					file_stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return json;
	}

	/**
	 * Writes the fence identity, the fix coordinates and accuracy, and the current time as a
	 * decimal string into the survey's JSON record, then saves; the stored timestamp is the call
	 * time, not the fix time.
	 */
	public void storeTriggerInformation(GeoFence geo_fence, Location location) {
		String survey_id = geo_fence.getSurveyId();
		String fence_name = geo_fence.getName();
		String fence_alias = geo_fence.getAlias();
		try {
			synchronized(OBJECT_LOCK) {
				JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
				for (int i = 0; i < surveys.length(); i++) {
					JSONObject survey = surveys.getJSONObject(i);
					String id = survey.getString(LOCATION_STORE_SURVEY_ID);
					if (survey_id.equals(id)) {
						survey.put(LOCATION_STORE_TRIGGER_GEO_FENCE_ID, geo_fence.getGeoFenceId());
						survey.put(LOCATION_STORE_TRIGGER_GEO_FENCE_NAME, fence_name);
						survey.put(LOCATION_STORE_TRIGGER_GEO_FENCE_ALIAS, fence_alias);						
						survey.put(LOCATION_STORE_TRIGGER_LOCATION_LATITUDE, location.getLatitude());
						survey.put(LOCATION_STORE_TRIGGER_LOCATION_LONGITUDE, location.getLongitude());
						survey.put(LOCATION_STORE_TRIGGER_LOCATION_ACCURACY, location.getAccuracy());
						survey.put(LOCATION_STORE_TRIGGER_LOCATION_TIMESTAMP, Long.toString(System.currentTimeMillis()));
						break;
					}
				}
			}
			saveLocationList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the stored trigger fields into a new object only when the survey has a non-empty
	 * trigger_geo_fence_id; otherwise, or for an unknown id, the result is an empty object.
	 * Latitude, longitude and accuracy read as NaN when missing.
	 */
	public JSONObject getTriggerInformation(String survey_id) {
		JSONObject ret = new JSONObject();
		try {
			synchronized(OBJECT_LOCK) {
				JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
				for (int i = 0; i < surveys.length(); i++) {
					JSONObject survey = surveys.getJSONObject(i);
					String id = survey.getString(LOCATION_STORE_SURVEY_ID);
					if (survey_id.equals(id) && !survey.optString(LOCATION_STORE_TRIGGER_GEO_FENCE_ID).equals("")) {
						ret.put(LOCATION_STORE_TRIGGER_GEO_FENCE_ID, survey.optString(LOCATION_STORE_TRIGGER_GEO_FENCE_ID));
					  	ret.put(LOCATION_STORE_TRIGGER_GEO_FENCE_NAME, survey.optString(LOCATION_STORE_TRIGGER_GEO_FENCE_NAME));
					  	ret.put(LOCATION_STORE_TRIGGER_GEO_FENCE_ALIAS, survey.optString(LOCATION_STORE_TRIGGER_GEO_FENCE_ALIAS));	
					  	ret.put(LOCATION_STORE_TRIGGER_LOCATION_LATITUDE, survey.optDouble(LOCATION_STORE_TRIGGER_LOCATION_LATITUDE));
					  	ret.put(LOCATION_STORE_TRIGGER_LOCATION_LONGITUDE, survey.optDouble(LOCATION_STORE_TRIGGER_LOCATION_LONGITUDE));
					  	ret.put(LOCATION_STORE_TRIGGER_LOCATION_ACCURACY, survey.optDouble(LOCATION_STORE_TRIGGER_LOCATION_ACCURACY));
					  	ret.put(LOCATION_STORE_TRIGGER_LOCATION_TIMESTAMP, survey.optString(LOCATION_STORE_TRIGGER_LOCATION_TIMESTAMP));
						break;
					}
				}
			}
		}
		catch (JSONException e) {
				e.printStackTrace();
		}		
		return ret;
	}

	/**
	 * In every open database, rows whose timer_start is above 0 get timer_start, diary_triggered,
	 * triggered and entered set to "0" together; rows without a running timer keep their flags.
	 */
	public void resetTimersForAllFences() {		
		synchronized(OBJECT_LOCK) {
			Iterator<GeoFenceDB> iterator = geoFenceDBs.iterator();
			while(iterator.hasNext()) {
				GeoFenceDB db = iterator.next();
				db.updateFences(new String[]{LOCATION_STORE_TIMER_START, LOCATION_STORE_DIARY_TRIGGERED, LOCATION_STORE_TRIGGERED, LOCATION_STORE_ENTERED},
								new String[]{"0", "0", "0", "0"}, LOCATION_STORE_TIMER_START + "> 0");
			}
		}		
	}

	/**
	 * Returns true as soon as one survey inside its publish window has a database with fences.
	 * start_publish may be missing and then reads as an empty string, which stringToDate turns
	 * into null; stop_publish is read with getString, so a survey without it throws and ends the
	 * whole scan with false.
	 */
	public boolean hasValidFences() {				
		try {				
			JSONArray surveys = locationList.getJSONArray(LOCATION_STORE_SURVEYS);
			for(int i = 0; i < surveys.length(); i++) {
				JSONObject survey = surveys.getJSONObject(i);
				Date start = stringToDate(survey.optString(LOCATION_STORE_START_PUBLISH));
				Date end = stringToDate(survey.getString(LOCATION_STORE_STOP_PUBLISH));
				boolean within_range = LocationServiceLibPlugin.checkStartAndStopPublishDates(start, end);
				if (within_range) {
					Iterator<GeoFenceDB> iterator = geoFenceDBs.iterator();
					while(iterator.hasNext()) {
						GeoFenceDB db = iterator.next();
						if (survey.getString(LOCATION_STORE_SURVEY_ID).equals(db.getSurveyId())) {
							if(db.hasFences()) {
								return true;
							}						
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Asks the first database whose survey id matches for fences near the point; an unknown survey
	 * gives an empty list rather than null.
	 */
	public List<GeoFence> getNearbyGeoFences(String survey_id, double lat, double lon) {
		Iterator<GeoFenceDB> iterator = geoFenceDBs.iterator();
		while(iterator.hasNext()) {
			GeoFenceDB db = iterator.next();
			if(db.getSurveyId().equals(survey_id)) {
				return db.getNearbyGeoFences(lat, lon);
			}
		}
		return new LinkedList<GeoFence>();

	}

	/**
	 * Collects fences with a running timer from every open database into one list, in database
	 * order, using the same timer_start condition that resetTimersForAllFences clears.
	 */
	public List<GeoFence> getFencesWithTimerStartTime() {
		List<GeoFence> fences = new LinkedList<GeoFence>();
		Iterator<GeoFenceDB> iterator = geoFenceDBs.iterator();
		while(iterator.hasNext()) {
			GeoFenceDB db = iterator.next();
			List<GeoFence> db_fences = db.getFences(LOCATION_STORE_TIMER_START + "> 0");
			fences.addAll(db_fences);
		}
		return fences;
	}
}
