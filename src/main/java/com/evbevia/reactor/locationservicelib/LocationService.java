/*
 * An Android Service that hosts geofence tracking through the GeoFenceManager singleton. onCreate
 * starts tracking when LocationStore reports a logged-in user, and it sets a repeating wake-up
 * alarm that starts this service every 30 seconds; START_STICKY asks the system to recreate the
 * service after it is killed. Bound clients get the instance through LocationBinder and use the
 * start, stop and update methods, which pass straight through to GeoFenceManager. onDestroy stops
 * tracking and saves the tracked-locations and trigger-events stores.
 */
package com.evbevia.reactor.locationservicelib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.evbevia.reactor.clientloglib.ClientLog;
import com.dorvovik.Console;

public class LocationService extends Service
{
	private static final String TAG = "LocationService";
	private GeoFenceManager geoFenceManager = GeoFenceManager.getInstance();
	
    public class LocationBinder extends Binder
    {
    	/**
    	 * This method is package-private, so only classes in this package can get the service
    	 * object from the binder.
    	 */
    	LocationService getService()
        {
            return LocationService.this;
        }
    }
    
    private final IBinder binder = new LocationBinder();
    
    public void setAppActiveFlag(boolean is_app_active)
    {
    	geoFenceManager.setAppActiveFlag(is_app_active);
    }

    @Override
    public void onCreate()
    {
        // The service is being created
        Console.println("LocationService, onCreate.");
        Log.d(TAG, "LocationService, onCreate.");
        ClientLog.details(TAG, "onCreate");
        
        initGeoFencing();
        
        // Repeating alarm that keeps restarting this service every 30 seconds
        Intent i = new Intent(this, LocationService.class);
        // The intent and the request code 0 are the same on every call, so this PendingIntent
        // matches one made by an earlier onCreate, and that lets cancel find and remove the
        // earlier alarm.
        PendingIntent pintent = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pintent); // Removes any other looping alarms
        // The first firing is now, and later ones follow every 30000 ms; RTC_WAKEUP wakes the
        // device. Each firing calls startService, which reaches onStartCommand, while onCreate
        // runs again only after the service has been destroyed.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 30*1000, pintent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Does no work for each start request; the return value only tells the system to recreate
    	// the service if it is killed.
    	return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
    	Console.println("LocationService.onDestroy.");
    	Log.d(TAG, "LocationService.onDestroy.");
    	ClientLog.details(TAG, "onDestroy");
    	
    	if (geoFenceManager != null)
    	{
    		geoFenceManager.stopTracking();
    	}
    	
    	//Backup store when destroy
    	TrackedLocationsStore store = TrackedLocationsStore.getInstance();
    	store.saveLocationList();
    	
    	TriggerEventsStore store_trigg = TriggerEventsStore.getInstance();
    	store_trigg.saveLocationList();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
    	Console.println("LocationService.onBind.");
    	Log.d(TAG, "LocationService.onBind");
    	return binder;
    }
    
    @Override
    public void onRebind(Intent intent)
    {
    	Console.println("LocationService.onReBind");
    	Log.d(TAG, "LocationService.onReBind");
    }
    
    private void initGeoFencing()
    {
    	LocationStore store = LocationStore.getInstance();
		if (store.isUserLoggedIn())
		{
			// Tracking is stopped first, so the fences and the request intervals are refreshed
			// before startTracking runs.
			geoFenceManager.stopTracking();
			addGeoFences();
			geoFenceManager.updateLocationRequestIntervals();
			geoFenceManager.startTracking();
		}
    }

    public void addGeoFences()
    {
    	if (geoFenceManager != null) geoFenceManager.fencesUpdated();
    }
    
    public void startTracking()
    {
    	// Unlike initGeoFencing, this skips the login check and the stop, and it starts through
    	// startTrackingInHandler.
    	if (geoFenceManager != null)
    	{
    		geoFenceManager.updateLocationRequestIntervals();
    		geoFenceManager.startTrackingInHandler();
				ClientLog.details(TAG, "startTracking");

    	}
    }
    
    public void stopTracking()
    {
    	if (geoFenceManager != null)
    	{
    		geoFenceManager.stopTracking();
				ClientLog.details(TAG, "stopTracking");
    	}
    }
    
    public boolean isTracking()
    {
    	return (geoFenceManager != null) ? geoFenceManager.isTracking() : false;
    }
    
    public void delegateLocationRequestIntervalsUpdate()
    {
    	// Only the interval update is passed on; nothing here calls stop or start.
    	if (geoFenceManager != null)
    	{
    		geoFenceManager.updateLocationRequestIntervals();
    	}
    }
}
