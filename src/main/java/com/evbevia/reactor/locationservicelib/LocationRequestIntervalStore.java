/*
 * Keeps a list of time windows, each with a start, an end and a request interval, in one JSON
 * object held in memory and mirrored to a file in the folder returned by
 * LumiCompassLibPlugin.createLCFolder. The single instance loads the file once, when it is first
 * requested, and writes an empty "intervals" array if nothing could be loaded. Each add or clear
 * changes the in-memory object under OBJECT_LOCK and then rewrites the whole file by writing a
 * temp file and renaming it over the store file. Reads build LocationRequestInterval objects from
 * the in-memory copy and never touch the disk.
 */
package com.evbevia.reactor.locationservicelib;

import android.util.Log;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.evbevia.reactor.clientloglib.ClientLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationRequestIntervalStore
{
	private static final String TAG = "LocationRequestIntervalStore";
	protected static final String INTERVAL_STORE_FILE_NAME  = "request_intervals.json";
	protected static final String INTERVAL_STORE_FILE_NAME_TEMP  = "request_intervals.tmp";
	
	protected static final String INTERVAL_STORE_INTERVALS  = "intervals";
	protected static final String INTERVAL_STORE_INTERVAL_START 	= "interval_start";
	protected static final String INTERVAL_STORE_INTERVAL_END 	= "interval_end";
	protected static final String INTERVAL_STORE_INTERVAL_TIME 	= "interval_time";
	
	private final Object OBJECT_LOCK = new Object();

	private JSONObject intervalsJson;
	
	private static class LocationRequestIntervalStoreHolder
	{
	    /**
	     * The holder class is initialised only on the first getInstance call, and JVM class
	     * initialisation runs the constructor exactly once, even when several threads call at the
	     * same time.
	     */
	    public static final LocationRequestIntervalStore INSTANCE = new LocationRequestIntervalStore();
	}
	
	private LocationRequestIntervalStore()
	{
		try
		{
			loadIntervalsFile();
			// loadIntervalsFile catches every exception, so a missing, short or non-JSON file
			// leaves intervalsJson null and leads here to a fresh empty store that is written back
			// to disk.
			if (intervalsJson == null)
			{
				intervalsJson = new JSONObject();
				intervalsJson.put(INTERVAL_STORE_INTERVALS, new JSONArray());
				saveIntervalsFile();
			}
		}
		catch (JSONException e)
		{
		}
	}

	public static LocationRequestIntervalStore getInstance()
	{
		return LocationRequestIntervalStoreHolder.INSTANCE;
	}
	
	private File getIntervalStoreFile()
	{
		File file = null;
		File dir = LumiCompassLibPlugin.createLCFolder();
		file  = new File(dir, INTERVAL_STORE_FILE_NAME);
		return file;
	}
	
	private File getTempIntervalStoreFile()
	{
		File file = null;
		File dir = LumiCompassLibPlugin.createLCFolder();
		file  = new File(dir, INTERVAL_STORE_FILE_NAME_TEMP);
		return file;
	}

    private void loadIntervalsFile()
    {
    	final File file = getIntervalStoreFile();
    	// The buffer is sized from the file length at this moment; a missing file reports length 0
    	// and then fails to open in the try block below.
    	byte[] buffer = new byte[(int)file.length()];
    	
    	ClientLog.debug(TAG, "Store size: " + file.length() + " bytes.");
    	
    	InputStream data_stream = null;
    	try
    	{
    		synchronized (OBJECT_LOCK)
    		{
	            data_stream = new FileInputStream(file);
				int bytes_read = 0;
				int n = data_stream.read(buffer,  bytes_read,  buffer.length);
				// read may return fewer bytes than asked, so the loop keeps filling at the offset
				// reached; a 100-byte file read as 60 and then 40 ends with bytes_read = 100.
				while (n != -1 && bytes_read < buffer.length)
				{
					bytes_read += n;
					n = data_stream.read(buffer,  bytes_read,  buffer.length - bytes_read);
				}
				
				// The length is read again here, so a file that grew or shrank while it was being
				// read, or a stream that ended early, throws and leaves intervalsJson unchanged.
				if (bytes_read != file.length())
				{
					throw new Exception("Could not read file.");
				}
				
				String json_string = new String(buffer, "UTF-8");
				intervalsJson = new JSONObject(json_string);
    		}
			
		    Log.d(TAG, "Intervals file loaded " + intervalsJson.toString());
        }
        catch (Exception e1)
        {
        	e1.printStackTrace();
        }
        finally
        {
        	if (data_stream != null)
        	{
        		try
				{
					data_stream.close();
				}
        		catch (IOException e)
				{
					e.printStackTrace();
				}
        	}
        }
    }
    
    private void saveIntervalsFile()
    {
    	saveIntervalsFileUsingTempFile();
    }
    
    /**
     * The store file is only replaced through the rename, so an exception while writing leaves the
     * previous store file as it was, and a failed rename is only logged.
     */
    public void saveIntervalsFileUsingTempFile()
    {
    	DataOutputStream data_stream = null;
    	synchronized (OBJECT_LOCK)
    	{
	    	try
	    	{
	    		File temp_file =  getTempIntervalStoreFile();
	    		File store_file = getIntervalStoreFile();
	    		
		    	data_stream = new DataOutputStream(new FileOutputStream(temp_file));
		    	byte[] data = intervalsJson.toString().getBytes("UTF-8");
		    	data_stream.write(data);
	
		    	if (temp_file.length() > 0)
		    	{
		    		if (!temp_file.renameTo(store_file))
		    		{
		    			Log.e(TAG, "Could not rename temp file.");
		    		}
		    	}
				else
				{
					Log.e(TAG, "Temp file length is 0. Not saving file.");
				}
	    	}
	    	catch (Exception e1)
	    	{
	    		e1.printStackTrace();
	    	}
	    	finally
	    	{
	    		if (data_stream != null)
	    		{
	    			try
	    			{
	    				data_stream.close();
	    			}
	    			catch (IOException e)
	    			{
	    				e.printStackTrace();
	    			}
	    		}
	    	}
    	}
    }
	
    /**
     * request_interval is taken in seconds and stored in milliseconds, so 30 becomes 30000. Every
     * call appends a new entry, even one with the same start and end as an existing entry. The
     * file is written after the lock is released, and saveIntervalsFileUsingTempFile takes the
     * lock again for the write.
     */
    public void addLocationRequestInterval(int interval_start, int interval_end, int request_interval)
	{
		try
		{
			synchronized (OBJECT_LOCK)
			{
				JSONArray intervals_array = intervalsJson.getJSONArray(INTERVAL_STORE_INTERVALS);
				
				JSONObject interval = new JSONObject();
				interval.put(INTERVAL_STORE_INTERVAL_START, interval_start);
				interval.put(INTERVAL_STORE_INTERVAL_END, interval_end);
				interval.put(INTERVAL_STORE_INTERVAL_TIME, (long)(request_interval * 1000));
				intervals_array.put(interval);
			}
			
			saveIntervalsFile();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Returns a new list on each call, empty when no intervals are stored; if an entry lacks a
     * key, the entries read before it are returned. The request interval comes back in
     * milliseconds.
     */
    public List<LocationRequestInterval> getLocationRequestIntervals()
	{
		List<LocationRequestInterval> intervals = new ArrayList<LocationRequestInterval>();
		
		try
		{
			synchronized (OBJECT_LOCK)
			{
				JSONArray intervals_array = intervalsJson.getJSONArray(INTERVAL_STORE_INTERVALS);
				for (int i=0; i<intervals_array.length(); i++)
				{
					JSONObject interval = intervals_array.getJSONObject(i);
				
					int interval_start = interval.getInt(INTERVAL_STORE_INTERVAL_START);
					int interval_end = interval.getInt(INTERVAL_STORE_INTERVAL_END);
					long request_interval = interval.getLong(INTERVAL_STORE_INTERVAL_TIME);
					
					LocationRequestInterval lri= new LocationRequestInterval(interval_start, interval_end, request_interval);
					intervals.add(lri);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
			
		return intervals;
	}

	public void removeAllIntervals()
	{
		synchronized (OBJECT_LOCK)
		{
			LumiCompassLibPlugin.removeData(INTERVAL_STORE_FILE_NAME);
			// The in-memory object is reset to an empty array and written back afterwards, so the
			// store file ends up holding an empty list rather than being absent.
			intervalsJson = new JSONObject();
			try
			{
				intervalsJson.put(INTERVAL_STORE_INTERVALS, new JSONArray());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		saveIntervalsFile();
	}
}
