package com.evbevia.reactor.locationservicelib;

import android.util.Log;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.evbevia.reactor.clientloglib.ClientLog;
import com.evbevia.reactor.locationservicelib.locationdb.TrackedLocationsDataSource;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.net.BinaryPacket;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackedLocationsStore
{
	private static final String TAG = "TrackedLocationsStore";
	protected static final String TRACKED_LOCATIONS_STORE_LATITUDE = "location-latitude";
	protected static final String TRACKED_LOCATIONS_STORE_LONGITUDE = "location-longitude";
	protected static final String TRACKED_LOCATIONS_STORE_ACCURACY = "location-accuracy";
	protected static final String TRACKED_LOCATIONS_STORE_PROVIDER = "location-provider";
	protected static final String TRACKED_LOCATIONS_STORE_TIME = "location-time";
	protected static final String TRACKED_LOCATIONS_STORE_SPEED = "location-speed";
	protected static final String TRACKED_LOCATIONS_STORE_MODIFIED = "modified";
	protected static final String TRACKED_LOCATIONS_STORE_SAVED = "saved";
	protected static final String TRACKED_LOCATIONS_STORE_BATCHES = "batches";
	protected static final String TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID = "current_batch_id";
	protected static final String TRACKED_LOCATIONS_STORE_BATCH_ID = "batch_id";
	protected static final String TRACKED_LOCATIONS_STORE_DELIVERY_TIMESTAMP = "delivery_timestamp";
	protected static final String TRACKED_LOCATIONS_STORE_BATCH_CREATE_TIMESTAMP = "create_timestamp";
	protected static final String TRACKED_LOCATIONS_STORE_STORED_AMOUNT = "stored_amount";
	protected static final String TRACKED_LOCATIONS_STORE_TRACKING_PERIODS = "tracking_periods";
	
	protected static final String TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_START = "start";
	protected static final String TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_END = "end";
	protected static final String TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_INTERVAL = "interval";
	protected static final String TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_SURVEY_ID = "survey_id";
	protected static final String TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_SURVEY_IDS = "tracking-period-survey-ids";
	private static final int MAX_BATCH_SIZE = 1000;
	protected static final String TRACKED_LOCATIONS_STORE_LAST_ADD_TIME = "last_location_add_timestamp";
	
	public static final String TRACKED_LOCATIONS_STORE_BATCH_TYPE = "tracked_locations";
	protected static final String TRACKED_LOCATIONS_STORE_BATCH_BINARY_TYPE = "locationservice-locations-batch";
	
	private JSONObject trackedLocationsList;
	private static final Object OBJECT_LOCK = new Object();
	private int storedLocationsLimit = 20000;
	
	private Timer sendTimer;
	private List<TrackingPeriod> tracking_periods;
	
	private TrackedLocationsDataSource dataSource;
	
	private String getTrackedLocationsStoreFileName()
	{
		return "locations.json";
	}
	
	private String getTrackedLocationsStoreFileNameTmp()
	{
		return "locations.tmp";
	}
	
	private String getTrackedLocationsObjectName()
	{
		return TRACKED_LOCATIONS_STORE_BATCH_TYPE;
	}
	
	private TrackedLocationsStore()
	{
		try
		{
			loadLocationList();
			
			if (getTrackedLocationsList() == null)
			{
				JSONObject tracked_locations_list = new JSONObject();
				tracked_locations_list.put(TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID, 0);
				tracked_locations_list.put(TRACKED_LOCATIONS_STORE_BATCHES, new JSONObject());
				tracked_locations_list.put(TRACKED_LOCATIONS_STORE_STORED_AMOUNT, 0);
				tracked_locations_list.put(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS, new JSONArray());
				
				JSONObject first_batch = createNewBatch(0);
				tracked_locations_list.getJSONObject(TRACKED_LOCATIONS_STORE_BATCHES).put("0", first_batch);
				setTrackedLocationsList(tracked_locations_list);
				saveLocationList();
			}
			else
			{
				checkLocationList();
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		tracking_periods = getTrackingPeriods();
		
		dataSource = new TrackedLocationsDataSource(Re4ctorApplication.currentApp.getApplicationContext());
		dataSource.open();
		
		ClientLog.details(TAG, "Amount of tracked locations in the database: " + dataSource.getTrackedLocationsCount());
		
		sendTimer = new Timer();
		
		sendTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.d(TAG, "Trying to send batches that remain in the store.");
				TrackedLocationsStore.this.sendBatches();
			}
		}, 5000, 60000);
	}
	
	private void checkLocationList()
	{
		try
		{
			if (getTrackedLocationsList().optInt(TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID) == 0)
			{
				getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID, 0);
			}
			if (getTrackedLocationsList().optJSONObject(TRACKED_LOCATIONS_STORE_BATCHES) == null)
			{
				getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_BATCHES, new JSONObject());
			}
			if (getTrackedLocationsList().optInt(TRACKED_LOCATIONS_STORE_STORED_AMOUNT) == 0)
			{
				getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_STORED_AMOUNT, 0);
			}
			if (getTrackedLocationsList().optJSONArray(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS) == null)
			{
				getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS, new JSONArray());
			}
			saveLocationList();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private static class TrackedLocationsStoreHolder
	{
		public static final TrackedLocationsStore INSTANCE = new TrackedLocationsStore();
	}
	
	public static TrackedLocationsStore getInstance()
	{
		return TrackedLocationsStoreHolder.INSTANCE;
	}
	
	private File getLocationStoreFile()
	{
		File lc_folder = LumiCompassLibPlugin.createLCFolder();
		return new File(lc_folder, getTrackedLocationsStoreFileName());
	}
	
	private File getLocationStoreTempFile()
	{
		File lc_folder = LumiCompassLibPlugin.createLCFolder();
		return new File(lc_folder, getTrackedLocationsStoreFileNameTmp());
	}
	
	private void saveLocationListCheckingModified()
	{
		try
		{
			synchronized (OBJECT_LOCK)
			{
				getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_MODIFIED, System.currentTimeMillis());
			}
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		
		if (getTrackedLocationsList().optLong(TRACKED_LOCATIONS_STORE_MODIFIED) - getTrackedLocationsList().optLong(TRACKED_LOCATIONS_STORE_SAVED) > 5000)
		{
			saveLocationList();
		}
	}
	
	public void saveLocationList()
	{
		saveTrackedLocationsFileUsingTempFile();
	}
	
	public void saveTrackedLocationsFileUsingTempFile()
	{
		DataOutputStream out_stream = null;
		
		synchronized (OBJECT_LOCK)
		{
			try
			{
				File tmpFile = getLocationStoreTempFile();
				File file = getLocationStoreFile();
				
				getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_SAVED, System.currentTimeMillis());
				out_stream = new DataOutputStream(new FileOutputStream(tmpFile));
				byte[] data = getTrackedLocationsList().toString().getBytes("UTF-8");

                out_stream.write(data);
                if (tmpFile.length() > 0)
				{
					if (!tmpFile.renameTo(file))
					{
						Log.e(TAG, "Could not rename temp file.");
					}
				}
				else
				{
					Log.e(TAG, "Temp file length is 0. Not saving file.");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (out_stream != null)
				{
					try
					{
						out_stream.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

    private synchronized void loadLocationList()
    {
        File file = getLocationStoreFile();
        InputStream inStream = null;
        byte[] data = new byte[(int)file.length()];

        ClientLog.details(TAG, "Store size: " + file.length() + " bytes.");

        try
        {
          synchronized (OBJECT_LOCK)
          {
            inStream = new FileInputStream(file);

            int total_read = 0;
            int cnt = inStream.read(data, 0, data.length);
            while ((cnt != -1) && (total_read < data.length))
            {
              total_read = total_read + cnt;
              cnt = inStream.read(data, total_read, data.length - total_read);
            }
            if (total_read == file.length())
            {
              String jsonString = new String(data, "UTF-8");
              JSONObject jsonObject = new JSONObject(jsonString);
              setTrackedLocationsList(jsonObject);
            }
            else
            {
              throw new Exception("Could not read file.");
            }
          }
          Log.d(TAG, "Tracked location list loaded " + getTrackedLocationsList().toString());
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        finally
        {
          if (inStream != null)
          {
            try
            {
              inStream.close();
            }
            catch (IOException e)
            {
              e.printStackTrace();
            }
          }
        }
    }
	
	public void addTrackedLocation(JSONObject location_json)
	{
		try
		{
			boolean within_tracking_periods = checkIfWithinTrackingPeriods(location_json);
			if (within_tracking_periods)
			{
				synchronized (OBJECT_LOCK)
				{
					int current_batch_id = getTrackedLocationsList().getInt(TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID);
					JSONObject batches = getTrackedLocationsList().getJSONObject(TRACKED_LOCATIONS_STORE_BATCHES);
					JSONObject current_batch = batches.getJSONObject(Integer.toString(current_batch_id));
					int amount = getTrackedLocationsList().getInt(TRACKED_LOCATIONS_STORE_STORED_AMOUNT);
					getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_LAST_ADD_TIME, System.currentTimeMillis());
					
					if (amount > storedLocationsLimit)
					{
						int batch_length = removeOldestBatch(batches);
						amount -= batch_length;
						getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_STORED_AMOUNT, amount - batch_length);
					}
					addLocationJsonToBatch(location_json, current_batch_id, batches, current_batch, amount);
				}
				saveLocationListCheckingModified();
			}
			else
			{
				Log.d(TAG, "Not within tracking periods, skipping location update.");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public boolean checkIfWithinTrackingPeriods(JSONObject location_json) throws JSONException {
		boolean within_tracking_periods = false;
		location_json.put(TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_SURVEY_IDS, new JSONArray());
		for (TrackingPeriod tracking_period : tracking_periods)
		{
			// Only the time of day is compared against the period bounds
			Calendar right_now = Calendar.getInstance();
			Date now = new Date(0);
			now.setHours(right_now.get(Calendar.HOUR_OF_DAY));
			now.setMinutes(right_now.get(Calendar.MINUTE));
			if (now.after(tracking_period.getStart()) && now.before(tracking_period.getEnd()))
			{
				within_tracking_periods = true;
				location_json.getJSONArray(TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_SURVEY_IDS).put(tracking_period.getSurveyId());
			}
		}
		return within_tracking_periods;
	}

	private void addLocationJsonToBatch(JSONObject location_json, int current_batch_id, JSONObject batches,
			JSONObject current_batch, int amount) throws JSONException
	{
		getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_STORED_AMOUNT, amount + 1);
		if ((!(dataSource.getTrackedLocationsCount(Integer.toString(current_batch_id)) < MAX_BATCH_SIZE) || (current_batch.optLong(TRACKED_LOCATIONS_STORE_DELIVERY_TIMESTAMP) != 0L)))
		{
			int next_batch_id = current_batch_id + 1;
			JSONObject new_batch = createNewBatch(next_batch_id);
			createTrackedLocation(location_json.toString(), next_batch_id);
			batches.put(Integer.toString(next_batch_id), new_batch);
			getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID, next_batch_id);
		}
		else
		{
			createTrackedLocation(location_json.toString(), current_batch_id);
		}
	}
	
	private void createTrackedLocation(String location_json, int next_batch_id)
	{
		dataSource.createTrackedLocation(location_json, next_batch_id);
	}

	public int removeOldestBatch(JSONObject batches)
	{
		String oldest_batch_id = null;
		long oldest_timestamp = Long.MAX_VALUE;

		int batch_length = 0;
		try
		{
			Iterator<?> batches_keys = batches.keys();
			while (batches_keys.hasNext())
			{
				String batch_id = (String)batches_keys.next();
				JSONObject json_batch = batches.getJSONObject(batch_id);
				long timestamp = json_batch.getLong(TRACKED_LOCATIONS_STORE_BATCH_CREATE_TIMESTAMP);
				if (timestamp < oldest_timestamp)
				{
					oldest_timestamp = timestamp;
					oldest_batch_id = batch_id;
				}
			}
			if (oldest_batch_id != null)
			{
				batches.remove(oldest_batch_id);
				batch_length = dataSource.deleteAllTrackedLocations(oldest_batch_id);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return batch_length;
	}
	
	public void sendUnsentTrackedLocationBatches()
	{
		try
		{
			synchronized (OBJECT_LOCK)
			{
				JSONObject batches = getTrackedLocationsList().getJSONObject(TRACKED_LOCATIONS_STORE_BATCHES);
				Log.d(TAG, "sendUnsentTrackedLocationBatches");
				Iterator<?> batches_keys = batches.keys();
				while (batches_keys.hasNext())
				{
					String batch_id = (String)batches_keys.next();
					Log.d(TAG, "Batch with id: " + batch_id);
					JSONObject tracked_locations_batch = batches.getJSONObject(batch_id);
					if ((tracked_locations_batch.optLong(TRACKED_LOCATIONS_STORE_DELIVERY_TIMESTAMP) == 0L) && (dataSource.getTrackedLocationsCount(batch_id) > 0))
					{
						sendLocationBatch(batch_id, tracked_locations_batch);
					}
				}
			}
			saveLocationList();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private void addTrackedLocationsToBatchFromDB(String batch_id, JSONObject tracked_locations_batch)
	{
		JSONArray tracked_locations = dataSource.getAllTrackedLocations(batch_id);
		try
		{
			tracked_locations_batch.put(getTrackedLocationsObjectName(), tracked_locations);
		}
		catch (JSONException e)
		{
			Log.w(TAG, "Could not insert tracked locations to batch.");
			e.printStackTrace();
		}
	}

	private JSONObject createNewBatch(int batch_id)
	{
		JSONObject new_batch = new JSONObject();
		
		try
		{
			new_batch.put(getTrackedLocationsObjectName(), new JSONArray());
			new_batch.put(TRACKED_LOCATIONS_STORE_BATCH_CREATE_TIMESTAMP, System.currentTimeMillis());
			new_batch.put(TRACKED_LOCATIONS_STORE_BATCH_ID, batch_id);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return new_batch;
	}
	
	private void sendLocationBatch(String batch_id, JSONObject tracked_locations_batch)
	{
		if ((Re4ctorApplication.currentApp.getController() != null) && (Re4ctorApplication.currentApp.getController().isConnected()))
		{
			addTrackedLocationsToBatchFromDB(batch_id, tracked_locations_batch);
			BinaryPacket location_packet = new BinaryPacket(TRACKED_LOCATIONS_STORE_BATCH_BINARY_TYPE, tracked_locations_batch.toString().getBytes());
			
			Re4ctorApplication.currentApp.getController().sendPacket(location_packet);
			
			try
			{
				tracked_locations_batch.put(TRACKED_LOCATIONS_STORE_DELIVERY_TIMESTAMP, System.currentTimeMillis());
				tracked_locations_batch.put(getTrackedLocationsObjectName(), new JSONArray());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			Log.d(TAG, "Tracked locations batch sent.");
		}
		else
		{
			Log.d(TAG, "Not connected. Could not send tracked locations batch.");
		}
	}
	
	public int getStoredLocationsLimit()
	{
		return storedLocationsLimit;
	}
	
	public void setStoredLocationsLimit(int stored_locations_limit)
	{
		this.storedLocationsLimit = stored_locations_limit;
	}
	
	private JSONObject getTrackedLocationsList()
	{
		return trackedLocationsList;
	}
	
	private void setTrackedLocationsList(JSONObject tracked_locations_list)
	{
		this.trackedLocationsList = tracked_locations_list;
	}
	
	public void deleteStoreFile()
	{
		synchronized (OBJECT_LOCK)
		{
			LumiCompassLibPlugin.removeData(getTrackedLocationsStoreFileName());
			dataSource.deleteAllTrackedLocations();
			setTrackedLocationsList(new JSONObject());
			try
			{
				getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID, 0);
				getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_BATCHES, new JSONObject());
				getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_STORED_AMOUNT, 0);
				getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS, new JSONArray());
				
				JSONObject first_batch = createNewBatch(0);
				getTrackedLocationsList().getJSONObject(TRACKED_LOCATIONS_STORE_BATCHES).put("0", first_batch);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			tracking_periods = new ArrayList<TrackingPeriod>();
		}
		saveLocationList();
	}
	
	public void removeBatch(int batch_id)
	{
		synchronized (OBJECT_LOCK)
		{
			try
			{
				Console.println("-- Removing tracked batch with id: " + batch_id);
				JSONObject batches = getTrackedLocationsList().getJSONObject(TRACKED_LOCATIONS_STORE_BATCHES);
				if (batch_id == getTrackedLocationsList().getInt(TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID))
				{
					int new_id = batch_id + 1;
					JSONObject new_batch = createNewBatch(new_id);
					batches.put(Integer.toString(new_id), new_batch);
					getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_CURRENT_BATCH_ID, new_id);
				}
				String batch_id_int = Integer.toString(batch_id);
				batches.remove(batch_id_int);
				int amount = getTrackedLocationsList().getInt(TRACKED_LOCATIONS_STORE_STORED_AMOUNT);
				int batch_length = dataSource.deleteAllTrackedLocations(batch_id_int);
				getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_STORED_AMOUNT, amount - batch_length);
				Log.d(TAG, "Batch with id: " + batch_id + " removed.");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		saveLocationList();
	}
	
	private void sendBatches()
	{
		try
		{
			synchronized (OBJECT_LOCK)
			{
				JSONObject batches = getTrackedLocationsList().getJSONObject(TRACKED_LOCATIONS_STORE_BATCHES);
				Log.d(TAG, "sendBatches");
				Iterator<?> batches_keys = batches.keys();
				while (batches_keys.hasNext())
				{
					String batch_id = (String)batches_keys.next();
					Log.d(TAG, "Batch with id: " + batch_id);
					JSONObject tracked_locations_batch = batches.getJSONObject(batch_id);
					long delivery_timestamp = tracked_locations_batch.optLong(TRACKED_LOCATIONS_STORE_DELIVERY_TIMESTAMP);
					long time_delta = System.currentTimeMillis() - delivery_timestamp;
					if (((tracked_locations_batch.optLong(TRACKED_LOCATIONS_STORE_DELIVERY_TIMESTAMP) == 0L) || (time_delta > 1*60*1000)) && (dataSource.getTrackedLocationsCount(batch_id) > 0))
					{
						sendLocationBatch(batch_id, tracked_locations_batch);
					}
					else
					{
						Log.d(TAG, "Not sending batch with id: " + batch_id);
					}
				}
			}
			saveLocationList();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	private List<TrackingPeriod> getTrackingPeriods()
	{
		List<TrackingPeriod> tracking_periods_list = new ArrayList<TrackingPeriod>();
		try
		{
			synchronized (OBJECT_LOCK)
			{
				JSONArray tracking_periods_array = getTrackedLocationsList().getJSONArray(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS);
				for (int j = 0; j < tracking_periods_array.length(); j++)
				{
					JSONObject period = tracking_periods_array.getJSONObject(j);
					TrackingPeriod tracking_period = getTrackingPeriodFromJSON(period);
					tracking_periods_list.add(tracking_period);
				}
				tracking_periods = tracking_periods_list;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return tracking_periods_list;
	}

    public List<TrackingPeriod> getTrackingPeriods(boolean from_json)
    {
        if (from_json)
        {
            return getTrackingPeriods();
        }
        return tracking_periods;
    }
	
	public void addTrackingPeriod(JSONObject period_json)
	{
		try
		{
			synchronized (OBJECT_LOCK)
			{
				JSONArray tracking_periods_array = getTrackedLocationsList().getJSONArray(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS);
				tracking_periods_array.put(period_json);
				TrackingPeriod tracking_period = getTrackingPeriodFromJSON(period_json);
				tracking_periods.add(tracking_period);
			}
			saveLocationListCheckingModified();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private TrackingPeriod getTrackingPeriodFromJSON(JSONObject period_json) throws JSONException {
		long interval = (period_json.optLong(TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_INTERVAL))*1000;
		if (interval == 0)
		{
			interval = Long.MAX_VALUE;
		}
		    TrackingPeriod tracking_period = new TrackingPeriod(
					period_json.getString(TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_START),
					period_json.getString(TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_END),
					interval,
					period_json.getString(TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_SURVEY_ID));
		return tracking_period;
	}
	
	public void cleanTrackingPeriods(List<String> survey_ids)
	{
		try
		{
			synchronized (OBJECT_LOCK)
			{
				JSONArray tracking_periods_array = getTrackedLocationsList().getJSONArray(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS);
				for (int j = 0; j < tracking_periods_array.length(); j++)
				{
					JSONObject period = tracking_periods_array.getJSONObject(j);
					String survey_id = period.getString(TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_SURVEY_ID);
					if (!survey_ids.contains(survey_id))
					{
						deleteTrackingPeriod(survey_id);
					}
				}
				getTrackingPeriods();
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void deleteTrackingPeriod(String id)
	{
		try
		{
			synchronized (OBJECT_LOCK)
			{
				JSONArray tracking_periods_array = getTrackedLocationsList().getJSONArray(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS);
				JSONArray new_tracking_periods_array = new JSONArray();
				for (int j = 0; j < tracking_periods_array.length(); j++)
				{
					JSONObject period = tracking_periods_array.getJSONObject(j);
					String survey_id = period.getString(TRACKED_LOCATIONS_STORE_TRACKING_PERIOD_SURVEY_ID);
					if (!survey_id.equals(id))
					{
						new_tracking_periods_array.put(period);
					}
				}
				getTrackedLocationsList().remove(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS);
				getTrackedLocationsList().put(TRACKED_LOCATIONS_STORE_TRACKING_PERIODS, new_tracking_periods_array);
			}
			saveLocationList();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public TrackedLocationsDataSource getDataSource() {
		return dataSource;
	}
}
