/*
 * Keeps one shared JSON object of geofencing UI settings in memory and persists it as a JSON file
 * in the folder returned by createLCFolder. The holder class creates the instance on the first
 * getInstance call. The constructor loads the file, or, if loading leaves no object, starts a new
 * one with the menu-enabled flag set to "0" and saves it. Each setter rewrites the whole object
 * through a temporary file that is renamed over the cache file, stamping "updated-at" each time.
 * File reads and writes lock on OBJECT_LOCK, but in-memory puts and gets do not.
 */
package com.evbevia.reactor.locationservicelib;

import android.util.Log;

import com.drabevan.lc.LumiCompassLibPlugin;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This class should be used as cache for strings needed by
 * Geofence functionality on Java side. 
 * Currently only the strings needed for activating geofencing in
 * LumiCompassLibPlugin are stored.
 * 
 *
 */
public class GeoSettingsCache {
  
  private static final String TAG = "GeoSettingsCahce";
  
  
  public static final String LOCATION_SERVICE_GEO_ACTIVATED_TEXT = "geo-activated-txt";
  public static final String LOCATION_SERVICE_GEO_ACTIVATED_IMAGE = "geo-activated-img";

  public static final String LOCATION_SERVICE_GEO_DEACTIVATED_TEXT = "geo-deactivated-txt";
  public static final String LOCATION_SERVICE_GEO_DEACTIVATED_IMAGE = "geo-deactivated-img";

  public static final String LOCATION_SERVICE_GEO_MENU_ITEM_TEXT = "geo-menu-item-txt";
  
  public static final String LOCATION_SERVICE_SURVEY_LIST_MENU_ITEM_ID = "geo_menu_item_object_id";
  
  /**
   * Holds the string "1" or "0"; getGeoSettingsCacheState counts only "1" as enabled.
   */
  public static final String LOCATION_SERVICE_GEO_MENU_ITEM_ENABLED = "geo_menu_item_geofencing_state";
  
  public static final String LOCATION_SERVICE_GEO_ACTIVATE_QUESTION  = "geo_activate_question";
  
  protected static final String GEOSETTING_CACHE_FILE_NAME = "geosetting_cache.json";
  protected static final String GEOSETTING_CACHE_FILE_NAME_TEMP = "geosetting_cache.tmp";
  /**
   * Written with the current time in milliseconds on every save.
   */
  protected static final String GEOSETTING_CACHE_UPDATED_AT = "updated-at";
  
  private JSONObject geoSettingsCache;
  /**
   * Serializes file reads and writes only.
   */
  private final Object OBJECT_LOCK = new Object();
  
  private GeoSettingsCache() {
    try {
      loadGeoSettingsCache();
      // Still null after any load failure, such as a missing file, a short read or bad JSON,
      // because loadGeoSettingsCache catches everything and assigns only after a successful parse.
      // Saving then replaces the file with this default.
      if(geoSettingsCache == null) {
        geoSettingsCache = new JSONObject();
        geoSettingsCache.put(LOCATION_SERVICE_GEO_MENU_ITEM_ENABLED, "0");
        saveGeoSettingsCache();
      }
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  public static GeoSettingsCache getInstance() {
    // Class initialization of the holder creates the instance once, on first use.
    return GeoSettingsCahceHolder.INSTANCE;
  }
  
  // JSON exceptions are caught here; the getters then return a default value.
  public void setGeoSettingsCacheState(String state) {
    // Skipped when there is no in-memory object, so the call neither changes nor saves anything.
    if(geoSettingsCache != null) {
      try {
        geoSettingsCache.put(LOCATION_SERVICE_GEO_MENU_ITEM_ENABLED, state);
        saveGeoSettingsCache();
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
  
  public boolean getGeoSettingsCacheState() {
    boolean value = false;
    try {
      // get throws JSONException when the key is absent, which is caught and gives false. Only a
      // stored value equal to the string "1" gives true.
      if(geoSettingsCache.get(LOCATION_SERVICE_GEO_MENU_ITEM_ENABLED) != null && geoSettingsCache.get(LOCATION_SERVICE_GEO_MENU_ITEM_ENABLED).equals("1")) {
        value = true;
      }
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
    return value;
  }
  
  public void setGeoActivateQuestion(String geoFenceText) {
    try {
      geoSettingsCache.put(LOCATION_SERVICE_GEO_ACTIVATE_QUESTION, geoFenceText);
      // Persists immediately, like every other setter.
      saveGeoSettingsCache();
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  public String getGeoActivateQuestion() {
    String ret;
    // Returns "" when the key is absent; optString converts a non-string value to text.
    if(geoSettingsCache.has(LOCATION_SERVICE_GEO_ACTIVATE_QUESTION)) {
      ret = geoSettingsCache.optString(LOCATION_SERVICE_GEO_ACTIVATE_QUESTION);
    }
    else {
      ret = "";
    }
    return ret;
  }
  
  private File getGeoSettingsCacheFile() { 
    File lcFolder = LumiCompassLibPlugin.createLCFolder();  
    return new File(lcFolder, GEOSETTING_CACHE_FILE_NAME);
  }
  
  private static File getGeoSettingCacheTempFile() {
    File lcFolder = LumiCompassLibPlugin.createLCFolder();
    return new File(lcFolder, GEOSETTING_CACHE_FILE_NAME_TEMP);
  }
  
  private void loadGeoSettingsCache() {
    File geoSettingsFile = getGeoSettingsCacheFile();
    // Sized from the file length. A missing file gives 0 here, and opening the stream then throws
    // FileNotFoundException, which the catch below absorbs.
    byte[] buffer = new byte[(int) geoSettingsFile.length() ];    
    InputStream inputStream = null;
    try{
      synchronized (OBJECT_LOCK) {
        inputStream = new FileInputStream(geoSettingsFile);
        int total = 0;
        int rcount = inputStream.read(buffer, 0, buffer.length);
        // A single read may return fewer bytes than asked, so this loops until the buffer is full
        // or the stream ends.
        while (rcount != -1 && total < buffer.length) {
            total += rcount;
            rcount = inputStream.read(buffer, total, buffer.length - total);
        }
        // A short read throws here, so a partial file is never parsed.
        if (total != geoSettingsFile.length()) {
            throw new Exception("Could not read file.");
        }
        String jsonStr = new String(buffer, "UTF-8");
        JSONObject jsonObject = new JSONObject(jsonStr);
        // Assigned only after parsing succeeds, so any failure leaves the previous value in place.
        geoSettingsCache = jsonObject;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      if(inputStream != null) {
        try {
          inputStream.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }
  
  private void saveGeoSettingsCache() {
    DataOutputStream dataOutputStream = null;
    synchronized (OBJECT_LOCK) {
      try {
        File geoSettingsCacheTempFile = getGeoSettingCacheTempFile();
        File geoSettigsCacheFile = getGeoSettingsCacheFile();
        // The timestamp also goes into the in-memory object, so later saves and reads include it.
        geoSettingsCache.put(GEOSETTING_CACHE_UPDATED_AT, System.currentTimeMillis());
        dataOutputStream = new DataOutputStream(new FileOutputStream(geoSettingsCacheTempFile));
        byte[] data = geoSettingsCache.toString().getBytes("UTF-8");
        dataOutputStream.write(data);
        // An empty temp file is not renamed, so the existing cache file is left as it was.
        if(geoSettingsCacheTempFile.length() > 0) {
          // The cache file is replaced by the temp file rather than written in place, and a failed
          // rename only logs and keeps the old file.
          if(!geoSettingsCacheTempFile.renameTo(geoSettigsCacheFile)) {
            Log.e(TAG, "Could not rename temp file.");
          }
        }
        else {
          Log.e(TAG, "Temp file length is 0. Not saving file.");
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      finally {
        if(dataOutputStream != null) {
          try {
            dataOutputStream.close();
          }
          catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Loaded only when getInstance first reads INSTANCE, which triggers the constructor and its file
   * load.
   */
  private static class GeoSettingsCahceHolder {
    public static final GeoSettingsCache INSTANCE = new GeoSettingsCache();
  
  }
  
}
