/*
 * Buffers trigger events in numbered batches until they are delivered to the server as binary
 * packets. Batch metadata lives in one JSONObject: the current batch id, a map from id strings to
 * batch objects, a stored count and save timestamps. That object is persisted to a JSON file,
 * while the event rows themselves live in TriggerEventsDataSource, keyed by batch id.
 * addTriggerEvent appends to the current batch and rolls over to a new one when it is full or
 * already delivered. A Timer calls sendBatches repeatedly; sending copies rows into the batch
 * object, sends it over the controller and stamps a delivery time. OBJECT_LOCK guards the shared
 * JSON object because the timer thread and callers touch it concurrently.
 */
package com.evbevia.reactor.locationservicelib;

import android.util.Log;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.evbevia.reactor.clientloglib.ClientLog;
import com.evbevia.reactor.locationservicelib.locationdb.TriggerEventsDataSource;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.net.BinaryPacket;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores trigger events until they are sent to server.
 *
 */
public class TriggerEventsStore {
	
	private final static String TAG = "TriggerEventsStore";
	
	public final static String TRIGGER_EVENTS_STORE_BATCH_TYPE = "trigger_events";
	protected final static String TRIGGER_EVENTS_STORE_LATITUDE = "location-latitude";
	protected final static String TRIGGER_EVENTS_STORE_LONGITUDE = "location-longitude";
	protected final static String TRIGGER_EVENTS_STORE_ACCURACY = "location-accuracy";
	protected final static String TRIGGER_EVENTS_STORE_TIME = "location-time";
	protected final static String TRIGGER_EVENTS_STORE_SPEED = "location-speed";
	protected final static String TRIGGER_EVENTS_STORE_PROVIDER = "location-provider";
	protected final static String TRIGGER_EVENTS_STORE_FROM_SURVEY_ID = "survey_id";
	protected final static String TRIGGER_EVENTS_STORE_FENCE_NAME = "name";
	protected final static String TRIGGER_EVENTS_STORE_FENCE_ALIAS = "alias";
	protected final static String TRIGGER_EVENTS_STORE_NOTIFICATION_SENT = "notification";
	
	/**
	 * Maximum number of data-source rows per batch; addLocationJsonToBatch opens a new batch once
	 * the current one holds this many.
	 */
	private static final int MAX_BATCH_SIZE = 1000;
	/**
	 * Millisecond timestamps of the last change and the last disk write.
	 * saveLocationListCheckingModified compares them to throttle writes.
	 */
	private static final String TRIGGER_EVENTS_STORE_MODIFIED = "modified";
	private static final String TRIGGER_EVENTS_STORE_SAVED = "saved";
	private static final String TRIGGER_EVENTS_STORE_CURRENT_BATCH_ID = "current_batch_id";
	private static final String TRIGGER_EVENTS_STORE_BATCHES = "batches";
	private static final String TRIGGER_EVENTS_STORE_BATCH_BINARY_TYPE = "locationservice-locations-batch";
	/**
	 * Absent or zero means the batch was never delivered. It is set when sendLocationBatch hands
	 * the packet to the controller.
	 */
	private static final String TRIGGER_EVENTS_STORE_DELIVERY_TIMESTAMP = "delivery_timestamp";
	private static final String TRIGGER_EVENTS_STORE_BATCH_CREATE_TIMESTAMP = "create_timestamp";
	private static final String TRIGGER_EVENTS_STORE_BATCH_ID = "batch_id";
	private static final String TRIGGER_EVENTS_STORE_STORED_AMOUNT = "stored_amount";
	private static final String TRIGGER_EVENTS_STORE_LAST_ADD_TIME = "last_location_add_timestamp";
	
	/**
	 * Static and shared by the single instance. It guards triggerEventsList, its batches map and
	 * the file write.
	 */
	private static final Object OBJECT_LOCK = new Object();

	private Timer sendTimer;
	/**
	 * Once the stored count exceeds this, addTriggerEvent evicts the batch with the oldest
	 * create_timestamp before adding.
	 */
	private int storedLocationsLimit = 20000;
	/**
	 * In-memory mirror of the JSON file. It has keys current_batch_id, batches, stored_amount,
	 * modified, saved and last_location_add_timestamp.
	 */
	private JSONObject triggerEventsList;
	private TriggerEventsDataSource dataSource;

	/**
	 * Protected hooks, so a subclass can use its own file names and batch array key with the same
	 * storage logic.
	 */
	protected String getTriggerEventsStoreFileName() {
		return "triggerevents.json";
	}
	
	protected String getTriggerEventsStoreFileNameTmp() {
		return "triggerevents.tmp";
	}
	
	protected String getTriggerEventsObjectName() {
		return TRIGGER_EVENTS_STORE_BATCH_TYPE;
	}

	/**
	 * Holder for lazy singleton initialization.
	 */
	private static class TriggerEventsStoreHolder {
	    /**
	     * The JVM initializes this field when getInstance first touches the holder class, which
	     * gives a lazy singleton without explicit locking.
	     */
	    public static final TriggerEventsStore INSTANCE = new TriggerEventsStore();
	}

	public static TriggerEventsStore getInstance() {
	    return TriggerEventsStoreHolder.INSTANCE;
	}
	
	/**
	 * The order matters. The file is loaded first, so a missing or unreadable file leaves the list
	 * null and a fresh one is built. The data source is opened before the timer starts, because
	 * sendBatches queries it.
	 */
	protected TriggerEventsStore() {
		try {
			loadLocationList();
			// A new store starts with batch "0" as the current batch, a stored count of 0, and is
			// written to disk immediately.
			if (getTriggerEventsList() == null) {
				JSONObject trigger_events_list = new JSONObject();
				trigger_events_list.put(TRIGGER_EVENTS_STORE_CURRENT_BATCH_ID, 0);
				trigger_events_list.put(TRIGGER_EVENTS_STORE_BATCHES, new JSONObject());
				trigger_events_list.put(TRIGGER_EVENTS_STORE_STORED_AMOUNT, 0);
				JSONObject first_batch = createNewBatch(0);
				trigger_events_list.getJSONObject(TRIGGER_EVENTS_STORE_BATCHES).put("0", first_batch);
				setTriggerEventsList(trigger_events_list);
				saveLocationList();
			} else {
				checkLocationList();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Re4ctorApplication.currentApp must already be set when getInstance is first called, or
		// this throws NullPointerException.
		dataSource = new TriggerEventsDataSource(Re4ctorApplication.currentApp.getApplicationContext());
		dataSource.open();

		ClientLog.details(TAG, "Amount of trigger events in the database: " + dataSource.getTrackedLocationsCount());

		sendTimer = new Timer();
		// Timer.schedule with a period runs with a fixed delay: the first attempt comes 5000 ms
		// after construction, then one every 60000 ms on the timer's background thread.
		sendTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.d(TAG, "Trying to send batches that remain in the store.");
				sendBatches();
			}
		}, 5000, 60000);
	}

	/**
	 * Stores the event's serialized JSON as a row tagged with the batch id. Batches are later
	 * filled and deleted by that id.
	 */
	protected void createTriggerEvent(String location_json, int next_batch_id) {
		dataSource.createTriggerEventJsonWithDictionary(location_json, next_batch_id);
	}

// Getters/Setters
	
	protected JSONObject getTriggerEventsList() {
		return triggerEventsList;
	}

	protected void setTriggerEventsList(JSONObject trigger_events_list) {
		this.triggerEventsList = trigger_events_list;
	}
	
	/**
	 * Removes JSON file with recorded locations from disk and clears all stored trigger events.
	 */
	public void deleteStoreFile() {
		// Resets to the same state a new store has, with batch "0" as current and a count of 0,
		// after deleting the file and every row. The save runs after the lock is released because
		// saveTriggerEventsFileUsingTempFile takes the lock itself.
		synchronized (OBJECT_LOCK) {
			LumiCompassLibPlugin.removeData(getTriggerEventsStoreFileName());
			dataSource.deleteAllTrackedLocations();
			setTriggerEventsList(new JSONObject());
			try {
				getTriggerEventsList().put(TRIGGER_EVENTS_STORE_CURRENT_BATCH_ID, 0);
				getTriggerEventsList().put(TRIGGER_EVENTS_STORE_BATCHES, new JSONObject());
				getTriggerEventsList().put(TRIGGER_EVENTS_STORE_STORED_AMOUNT, 0);
				JSONObject first_batch = createNewBatch(0);
				getTriggerEventsList().getJSONObject(TRIGGER_EVENTS_STORE_BATCHES).put("0", first_batch);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		saveLocationList();
	}

	/**
	 * Removes a given batch
	 * @param batch_id
	 */
	public void removeBatch(int batch_id) {
		// If the removed batch is the current one, the next id is created first, so
		// current_batch_id always names an existing batch; addTriggerEvent's getJSONObject would
		// throw otherwise. For example, with current 3, removeBatch(3) creates batch 4, sets
		// current to 4, then drops batch 3.
		synchronized (OBJECT_LOCK) {
			try {
				JSONObject batches = getTriggerEventsList().getJSONObject(TRIGGER_EVENTS_STORE_BATCHES);
				int current_batch_id = batch_id;
				if (current_batch_id == getTriggerEventsList().getInt(TRIGGER_EVENTS_STORE_CURRENT_BATCH_ID)) {
					current_batch_id++;
					JSONObject next_batch = createNewBatch(current_batch_id);
					batches.put(Integer.toString(current_batch_id), next_batch);
					getTriggerEventsList().put(TRIGGER_EVENTS_STORE_CURRENT_BATCH_ID, current_batch_id);
				}
				String batch_id_int = Integer.toString(batch_id);
				batches.remove(batch_id_int);
				// The stored count drops by the number of rows the data source reports as deleted
				// for this batch id.
				int amount = getTriggerEventsList().getInt(TRIGGER_EVENTS_STORE_STORED_AMOUNT);
				int batch_length = dataSource.deleteAllTrackedLocations(batch_id_int);
				getTriggerEventsList().put(TRIGGER_EVENTS_STORE_STORED_AMOUNT, amount - batch_length);
				Log.d(TAG, "Batch with id: " + batch_id + " removed.");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		saveLocationList();
	}
	
	/**
	 * Checks if location list has existing properties.
	 */
	private void checkLocationList() {
		try {
			// optInt and optJSONObject return 0 and null for absent keys, so each check writes the
			// key explicitly when it is missing.
			if (getTriggerEventsList().optInt(TRIGGER_EVENTS_STORE_CURRENT_BATCH_ID) == 0) {
				getTriggerEventsList().put(TRIGGER_EVENTS_STORE_CURRENT_BATCH_ID, 0);
			}
			if (getTriggerEventsList().optJSONObject(TRIGGER_EVENTS_STORE_BATCHES) == null) {
				getTriggerEventsList().put(TRIGGER_EVENTS_STORE_BATCHES, new JSONObject());
			}
			if (getTriggerEventsList().optInt(TRIGGER_EVENTS_STORE_STORED_AMOUNT) == 0) {
				getTriggerEventsList().put(TRIGGER_EVENTS_STORE_STORED_AMOUNT, 0);
			}
			// Written back to disk on every load, whether or not a key was added.
			saveLocationList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets JSON file with recorded locations.
	 * @return {@link File}
	 */
	private File getLocationStoreFile() {
		File dir = LumiCompassLibPlugin.createLCFolder();
		return new File(dir, getTriggerEventsStoreFileName());
	}
	
	/**
	 * Gets temp JSON file with recorded locations.
	 * @return {@link File}
	 */
	private File getLocationStoreTempFile() {
		File dir = LumiCompassLibPlugin.createLCFolder();
		return new File(dir, getTriggerEventsStoreFileNameTmp());
	}
	
	/**
	 * Marks the list as modified and saves the file if the last save is older than 5 seconds.
	 */
	private void saveLocationListCheckingModified() {
		// The modified stamp is set on every call, but the file is written only when it is more
		// than 5000 ms past the last saved stamp. For example, saved at 10000 and modified at
		// 13000 gives 3000, so nothing is written; modified at 16000 gives 6000, so it saves.
		// Events added inside that window stay in memory until a later save.
		try {
			synchronized (OBJECT_LOCK) {
				getTriggerEventsList().put(TRIGGER_EVENTS_STORE_MODIFIED, System.currentTimeMillis());
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (getTriggerEventsList().optLong(TRIGGER_EVENTS_STORE_MODIFIED) -
				getTriggerEventsList().optLong(TRIGGER_EVENTS_STORE_SAVED) > 5000) {
			saveLocationList();
		}
	}
	
	/**
	 * Saves file with path data.
	 */
	public void saveLocationList() {
		saveTriggerEventsFileUsingTempFile();
	}
	
	/**
	 * Saves file with path data by using a temporary file.
	 */
	public void saveTriggerEventsFileUsingTempFile() {
		// The JSON is written to a temp file and renamed over the store file only if the temp file
		// is non-empty, so an empty write never replaces existing data. The saved stamp is set
		// before serializing, so the file records its own save time.
		DataOutputStream os = null;
		synchronized (OBJECT_LOCK) {
			try {
				File temp_file = getLocationStoreTempFile();
				File store_file = getLocationStoreFile();
				getTriggerEventsList().put(TRIGGER_EVENTS_STORE_SAVED, System.currentTimeMillis());
				os = new DataOutputStream(new FileOutputStream(temp_file));
				// UTF-8 here matches the decoding in loadLocationList.
				byte[] data = getTriggerEventsList().toString().getBytes("UTF-8");
				os.write(data);
				if (temp_file.length() > 0) {
					if (!temp_file.renameTo(store_file)) {
						Log.e(TAG, "Could not rename temp file.");
					}
				} else {
					Log.e(TAG, "Temp file length is 0. Not saving file.");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (os != null)
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
	}
	
	/**
	 * Loads path data from JSON file.
	 */
	private synchronized void loadLocationList() {
		File file = getLocationStoreFile();
		byte[] file_content = new byte[(int) file.length()];
		ClientLog.details(TAG, "Store size: " + file.length() + " bytes.");
		InputStream input_stream = null;
		try {
			synchronized (OBJECT_LOCK) {
				input_stream = new FileInputStream(file);
				int rc = 0;
				int read = input_stream.read(file_content, 0, file_content.length);
				// A single read() may return fewer bytes than requested, so reading continues at
				// offset rc until the buffer is full or the stream ends.
				while (read != -1 && rc < file_content.length) {
					rc = rc + read;
					read = input_stream.read(file_content, rc, file_content.length - rc);
				}
				if (rc != file.length()) {
					throw new Exception("Could not read file.");
				}
				String json_string = new String(file_content, "UTF-8");
				JSONObject trigger_events_list_json = new JSONObject(json_string);
				setTriggerEventsList(trigger_events_list_json);
			}
			Log.d(TAG, "Trigger events list loaded " + getTriggerEventsList().toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (input_stream != null) {
				try {
					input_stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Adds a new JSON object to list of trigger events.
	 * @param location_json JSONObject to be added.
	 */
	public void addTriggerEvent(JSONObject location_json) {
		// Under the lock it reads the current batch, records the add time, evicts if over the
		// limit, then stores the event. The disk write happens outside the lock and is throttled.
		try {
			synchronized (OBJECT_LOCK) {
				int current_batch_id = triggerEventsList.getInt(TRIGGER_EVENTS_STORE_CURRENT_BATCH_ID);
				JSONObject batches = triggerEventsList.getJSONObject(TRIGGER_EVENTS_STORE_BATCHES);
				JSONObject current_batch = batches.getJSONObject(Integer.toString(current_batch_id));
				int amount = triggerEventsList.getInt(TRIGGER_EVENTS_STORE_STORED_AMOUNT);
				triggerEventsList.put(TRIGGER_EVENTS_STORE_LAST_ADD_TIME, System.currentTimeMillis());
				
				// delete the batch with the oldest timestamp if we have reached the limit
				if (amount > storedLocationsLimit) {
					int batch_length = removeOldestBatch(batches);
					amount = amount - batch_length;
					triggerEventsList.put(TRIGGER_EVENTS_STORE_STORED_AMOUNT, amount - batch_length);
				}
				addLocationJsonToBatch(location_json, current_batch_id, batches, current_batch, amount);
			}
			saveLocationListCheckingModified();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * The stored count always rises by one. The event stays in the current batch while it has
	 * fewer than 1000 rows and no delivery stamp; otherwise it goes to id+1, which becomes
	 * current. For example, with current 2 holding 1000 rows, the event is stored under 3 and
	 * batch "3" is created.
	 */
	private void addLocationJsonToBatch(JSONObject location_json, int current_batch_id, JSONObject batches,
										JSONObject current_batch, int amount) throws JSONException {
		getTriggerEventsList().put(TRIGGER_EVENTS_STORE_STORED_AMOUNT, amount + 1);
		if (dataSource.getTrackedLocationsCount(Integer.toString(current_batch_id)) < MAX_BATCH_SIZE
				&& current_batch.optLong(TRIGGER_EVENTS_STORE_DELIVERY_TIMESTAMP) == 0) {
			createTriggerEvent(location_json.toString(), current_batch_id);
		} else {
			// start new batch (the current one is full or already sent)
			current_batch_id++;
			JSONObject next_batch = createNewBatch(current_batch_id);
			createTriggerEvent(location_json.toString(), current_batch_id);
			batches.put(Integer.toString(current_batch_id), next_batch);
			getTriggerEventsList().put(TRIGGER_EVENTS_STORE_CURRENT_BATCH_ID, current_batch_id);
		}
	}

	/**
	 * Iterates through all trigger event batches to find and remove the one with the oldest timestamp.
	 * @param batches all current trigger event batches, including the current one.
	 * @return the amount of locations removed with the oldest batch.
	 */
	public int removeOldestBatch(JSONObject batches) {
		// Keeps the batch with the smallest create_timestamp; on a tie the first one iterated
		// wins. An empty map returns 0 and removes nothing. A batch lacking create_timestamp makes
		// getLong throw, which is caught before anything is removed, so 0 is returned. The current
		// batch is a candidate too.
		String oldest_batch_id = null;
		long oldest_timestamp = Long.MAX_VALUE;
		int batch_length = 0;
		try {
			Iterator<?> keys = batches.keys();
			while (keys.hasNext()) {
				String batch_id = (String) keys.next();
				JSONObject trigger_event_batch = batches.getJSONObject(batch_id);
				long timestamp = trigger_event_batch.getLong(TRIGGER_EVENTS_STORE_BATCH_CREATE_TIMESTAMP);
				if (timestamp < oldest_timestamp) {
					oldest_timestamp = timestamp;
					oldest_batch_id = batch_id;
				}
			}
			if (oldest_batch_id != null) {
				batches.remove(oldest_batch_id);
				batch_length = dataSource.deleteAllTrackedLocations(oldest_batch_id);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return batch_length;
	}

	/**
	 * Tries to send all batches that have not been sent.
	 */
	public void sendUnsentTriggerEventBatches() {
		// Unlike sendBatches, this skips any batch that already has a delivery stamp, so nothing
		// is resent. Batches with no rows are also skipped.
		try {
			synchronized (OBJECT_LOCK) {
				JSONObject batches = triggerEventsList.getJSONObject(TRIGGER_EVENTS_STORE_BATCHES);
				Log.d(TAG, "sendUnsentTriggerEventBatches");
				Iterator<?> keys = batches.keys();
				while(keys.hasNext()) {
					String batch_id = (String) keys.next();
					Log.d(TAG, "Batch with id: " + batch_id);
					JSONObject trigger_events_batch = batches.getJSONObject(batch_id);
					if (trigger_events_batch.optLong(TRIGGER_EVENTS_STORE_DELIVERY_TIMESTAMP) == 0 && 
							dataSource.getTrackedLocationsCount(batch_id) > 0) {
						sendLocationBatch(batch_id, trigger_events_batch);
					}
				}
			}
			saveLocationList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds all trigger events from the {@link TriggerEventsDataSource} to a specific batch.
	 * @param batch_id the id of the batch to obtain the trigger events from.
	 * @param trigger_events_batch JSONObject with all trigger events to be sent.
	 */
	private void addTriggerEventsToBatchFromDB(String batch_id, JSONObject trigger_events_batch) {
		// Replaces the batch's event array with the rows stored under this id right before the
		// batch is serialized.
		JSONArray trigger_events = dataSource.getAllTrackedLocations(batch_id);
		try {
			trigger_events_batch.put(getTriggerEventsObjectName(), trigger_events);
		} catch (JSONException e) {
			Log.w(TAG, "Could not insert trigger events to batch.");
			e.printStackTrace();
		}
	}

	/**
	 * Creates a new trigger event batch.
	 * @return new trigger event batch.
	 */
	private JSONObject createNewBatch(int batch_id) {
		// The create_timestamp set here is what removeOldestBatch uses to find the oldest batch.
		JSONObject new_batch = new JSONObject();
		try {
			new_batch.put(getTriggerEventsObjectName(), new JSONArray());
			new_batch.put(TRIGGER_EVENTS_STORE_BATCH_CREATE_TIMESTAMP, System.currentTimeMillis());
			new_batch.put(TRIGGER_EVENTS_STORE_BATCH_ID, batch_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new_batch;
	}
	
	/**
	 * Sends a single batch.
	 * @param trigger_events_batch JSONObject to be sent.
	 */
	private void sendLocationBatch(String batch_id, JSONObject trigger_events_batch) {
		// If the controller is null or not connected, the batch is left unchanged and unsent, and
		// the next timer run retries it. After sending, the array is emptied so the JSON file
		// never holds the rows. The rows stay in the data source until removeBatch,
		// removeOldestBatch or deleteStoreFile deletes them.
		if (Re4ctorApplication.currentApp.getController() != null &&
				Re4ctorApplication.currentApp.getController().isConnected()) {
			addTriggerEventsToBatchFromDB(batch_id, trigger_events_batch);
			BinaryPacket location_packet = new BinaryPacket(
					TRIGGER_EVENTS_STORE_BATCH_BINARY_TYPE,
					trigger_events_batch.toString().getBytes());
			Re4ctorApplication.currentApp.getController().sendPacket(location_packet);
			try {
				trigger_events_batch.put(TRIGGER_EVENTS_STORE_DELIVERY_TIMESTAMP, System.currentTimeMillis());
				trigger_events_batch.put(getTriggerEventsObjectName(), new JSONArray());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "Trigger events batch sent.");
		} else {
			Log.d(TAG, "Not connected. Could not send trigger events batch.");
		}
	}
	
	/**
	 * Sends all non-empty batches that have not been sent, or were sent more than a minute ago.
	 */
	protected void sendBatches() {
		// A batch with rows is sent if it has no delivery stamp or was stamped more than 60000 ms
		// ago. For example, delivered at 100000 and checked at 170000 gives 70000, so it is
		// resent. A delivered batch therefore keeps being resent on later runs while its rows
		// remain.
		try {
			synchronized (OBJECT_LOCK) {
				JSONObject batches = triggerEventsList.getJSONObject(TRIGGER_EVENTS_STORE_BATCHES);
				Log.d(TAG, "sendBatches");
				Iterator<?> keys = batches.keys();
				while(keys.hasNext()) {
					String batch_id = (String) keys.next();
					Log.d(TAG, "Batch with id: " + batch_id);
					JSONObject trigger_events_batch = batches.getJSONObject(batch_id);
					long delivery_timestamp = trigger_events_batch.optLong(TRIGGER_EVENTS_STORE_DELIVERY_TIMESTAMP);
					long time_delta = System.currentTimeMillis() - delivery_timestamp;
					if ((trigger_events_batch.optLong(TRIGGER_EVENTS_STORE_DELIVERY_TIMESTAMP) == 0 ||
							time_delta > 60000) && 
							dataSource.getTrackedLocationsCount(batch_id) > 0) {
						sendLocationBatch(batch_id, trigger_events_batch);
					} else {
						Log.d(TAG, "Not sending batch with id: " + batch_id);
					}
				}
			}
			saveLocationList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
