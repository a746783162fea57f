/*
 * Tracks the device's location through Android's LocationManager while valid geofences exist, and
 * checks the best recent fix against stored geofences to record entries, exits and survey
 * triggers. startTracking seeds currentBestLocation from last known fixes, requests updates at an
 * interval derived from the distance to the nearest fence, and schedules two tasks on one shared
 * Timer: a geofence check every 5 seconds and a GPS-enabled check every minute. The listener keeps
 * only fixes that pass isBetterLocation, writing them under OBJECT_LOCK, and checkGeoFences reads
 * them under the same lock. Timer threads change provider or interval by posting to
 * locationRequestHandler, so LocationManager calls run on the handler's thread. stopTracking
 * cancels both tasks, removes updates and saves the tracked-location and trigger-event stores.
 */
package com.evbevia.reactor.locationservicelib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.drabevan.lc.LumiCompassLibPlugin;
import com.evbevia.reactor.clientloglib.ClientLog;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton created lazily by GeoFenceManagerHolder on the first getInstance call, so both
 * Handlers bind to the looper of that calling thread.
 */
public class GeoFenceManager {
	private static final String TAG = "GeoFenceManager";
	
	/**
	 * Millisecond multipliers for intervals, e.g. 5 * SECONDS is 5000 ms and 2 * MINUTES is 120000
	 * ms.
	 */
	private static final long SECONDS = 1000;
	private static final long MINUTES = 60000;
	
	private LocationManager locationManager;
    /**
     * Provider that currently receives updates; the listener, ProviderEnabledCheckTask and
     * determineBestInitialTrackingMethod write it, and locationRequestHandler re-requests updates
     * on it.
     */
    private String usingProvider;
    
    private boolean isTracking;
    
    /**
     * Update interval in ms now requested from LocationManager, plus the wall-clock time it was
     * last set; revalidateRequestInterval waits until more than this interval has passed before
     * recomputing.
     */
    private long currentRequestInterval;
    private long requestIntervalSetTime;
    
    private Timer geofenceTimer;
    /**
     * Kept so stopTracking can cancel the scheduled tasks.
     */
    private GeoFenceTimerTask checkGeoFencesTask = null;
    private ProviderEnabledCheckTask providerEnabledCheckTask = null;
    
    /**
     * Written only while holding OBJECT_LOCK, because the listener runs on the handler thread and
     * checkGeoFences runs on the Timer thread.
     */
    private Location currentBestLocation;
    private static final Object OBJECT_LOCK = new Object();
    
    private boolean isAppActive = false;
	
	/**
	 * Re-registers the listener on usingProvider with the "request_interval" value from the
	 * message bundle; if the request throws, the error is only logged and updates stay removed
	 * until a later message succeeds.
	 */
	@SuppressLint("HandlerLeak")
	private Handler locationRequestHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				long request_interval = msg.getData().getLong("request_interval");
				
				// Switch providers
				locationManager.removeUpdates(locationListener);
			    locationManager.requestLocationUpdates(usingProvider, request_interval, 0, locationListener);
			}
			catch(Exception e)
			{
				Log.d(TAG, "Could not request location updates.");
			}
		}
	};
	
	/**
	 * Lets callers on any thread run startTracking on this handler's thread; the message carries
	 * no data.
	 */
	@SuppressLint("HandlerLeak")
	private Handler startTrackingHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			startTracking();
		}
	};
	
	private LocationListener locationListener = new LocationListener() {	
		// Ensures the fallback to another provider runs once per GPS outage; cleared when GPS is
		// enabled again or delivers a fix.
		private boolean gps_disabled = false; 
		
		@Override
	    public void onStatusChanged(String provider, int status, Bundle extras) {
			// Logs only out-of-service states or a zero satellite count; nothing changes in
			// tracking here.
			if(status == LocationProvider.OUT_OF_SERVICE || extras.getInt("satellites") == 0) {
				ClientLog.debug(TAG, "onStatusChanged: provider: " + provider + " status: " + status + " satellites: " + extras.getInt("satellites"));
			}
		}
	    
	    @Override
	    public void onProviderEnabled(String provider) {
	    	// Only GPS coming back switches providers; re-enabled non-GPS providers are ignored,
	    	// and GPS is requested at the current interval.
	    	if(provider.equals(LocationManager.GPS_PROVIDER)) {
	    		gps_disabled = false; 
	    		locationManager.removeUpdates(this);
	    		locationManager.requestLocationUpdates(provider, currentRequestInterval, 0, this);
	    		usingProvider = provider;
	    		Log.d(TAG, "GeoFenceManager: GPS provider enabled.");
	    	}
	    }
	    
	    @Override
	    public void onProviderDisabled(String provider) {
	    	ClientLog.info(TAG, "onProviderDisabled : Provider: " + provider);
	    	
	    	// Falls back to the best enabled fine-accuracy provider; if none exists, the
	    	// registration and usingProvider stay as they were.
	    	if(provider.equals(LocationManager.GPS_PROVIDER) && !gps_disabled) {
	    		gps_disabled = true;
	    		
	    		Criteria criteria = new Criteria();
	    		criteria.setAccuracy(Criteria.ACCURACY_FINE);
	    		String best_provider = locationManager.getBestProvider(criteria, true);
	    		
	    		if(best_provider != null) {
	    			locationManager.removeUpdates(this);
	    			locationManager.requestLocationUpdates(best_provider, currentRequestInterval, 0, this);
	    			usingProvider = best_provider;
	    		}
	    		
	    		Log.d(TAG, "GeoFenceManager: GPS provder disabled. Using provider: " + best_provider);
	    	}
	    }
	    
	    @Override
	    public void onLocationChanged(Location location) {	    	   	
	    	Log.d(TAG, "New " + location.getProvider() + " update. Latitude: " + location.getLatitude() + " Longitude: " + location.getLongitude());
	    	
	    	// If gps provider update location then gps cannot be off
	    	if(location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
	    		gps_disabled = false; 
	    	}
	    		
	    	// Only improved fixes replace currentBestLocation and are logged to
	    	// TrackedLocationsStore; rejected fixes are dropped.
	    	if(isBetterLocation(location)) {
	    		synchronized (OBJECT_LOCK) {
	    			currentBestLocation = location;
				}
	    		
	    		addTrackedLocation(location);
	    	}
	    }
	};
	
	/**
	 * Runs on the Timer thread every 5 seconds: stops tracking when no valid fences remain,
	 * otherwise evaluates fences and passes the closest distance to revalidateRequestInterval.
	 */
	private class GeoFenceTimerTask extends TimerTask
	{
		private float closest_distance;
		
		@Override
		public void run() {
			Log.d(TAG, "Checking geofences....");
			
			LocationStore location_store = LocationStore.getInstance();
			// stopTracking cancels this task itself as well, so no later runs follow.
			if(!location_store.hasValidFences()) {
				// When no valid fences remain, tracking is stopped and this run ends.
				stopTracking();
				return;
			}
			
			final long start = System.currentTimeMillis();
			closest_distance = checkGeoFences();
			Log.d(TAG, (System.currentTimeMillis() - start) + " milliseconds, closest_distance " + closest_distance);
			
			revalidateRequestInterval(closest_distance);
		}
	}
	
	/**
	 * Once a minute, switches updates back to the watched provider when it is enabled and a
	 * different one is in use; a null usingProvider means no provider was ever chosen, so nothing
	 * is done.
	 */
	private class ProviderEnabledCheckTask extends TimerTask
	{
		private String provider;
		
		public ProviderEnabledCheckTask(String provider) {
			this.provider = provider;
		}
		
		@Override
		public void run() {
			if(locationManager.isProviderEnabled(provider)) {			
				if(usingProvider != null && !usingProvider.equals(provider)) {
					usingProvider = provider;
					
					// Switch providers
					Message msg = locationRequestHandler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putLong("request_interval", currentRequestInterval);
					msg.setData(bundle);
					locationRequestHandler.sendMessage(msg);
				}
			}
		}
	}
	
	private TimerManager timerManager = TimerManager.getInstance();
	/**
	 * Configured distance ranges for request intervals, replaced wholesale by
	 * updateLocationRequestIntervals.
	 */
	private List<LocationRequestInterval> intervals = new ArrayList<LocationRequestInterval>();
	
	/**
	 * Read when the singleton is built, so Re4ctorApplication.currentApp must be set before the
	 * first getInstance call.
	 */
	private Context applicationContext = Re4ctorApplication.currentApp.getApplicationContext();
	
	private GeoFenceManager() { }
	
	public Location getCurrentBestLocation() {
		return this.currentBestLocation;
	}
	
	/**
	 * Acts only on a change of state; becoming active confirms every visited survey, which removes
	 * those surveys from checkGeoFences.
	 */
	public void setAppActiveFlag(boolean is_app_active) {
		if(is_app_active != isAppActive) {
			isAppActive = is_app_active;
			timerManager.setAppActiveFlag(is_app_active);
			
			if(isAppActive) {
				checkGeoFencesOnAppOpen();
			}
		}
	}
	
	public static GeoFenceManager getInstance() {
		return GeoFenceManagerHolder.INSTANCE;
	}
	
	private static class GeoFenceManagerHolder 
	{
		public static final GeoFenceManager INSTANCE = new GeoFenceManager();
	}
	
	public void startTrackingInHandler() {
		Message msg = startTrackingHandler.obtainMessage();
		startTrackingHandler.sendMessage(msg);
	}
	
	/**
	 * Returns true only when the stored "gps_accepted" value is non-null and true, valid fences
	 * exist and the geo settings cache state is true; a null value returns false without logging.
	 */
	public boolean startTracking() {
		boolean started = false;
		Boolean is_accepted_status = LumiCompassLibPlugin.getDataAsBoolean("gps_accepted");
		GeoSettingsCache geo_settings_cache = GeoSettingsCache.getInstance();
		LocationStore location_store = LocationStore.getInstance();
		
		if(is_accepted_status != null) {
			if(is_accepted_status && location_store.hasValidFences() && geo_settings_cache.getGeoSettingsCacheState()) {
				boolean has_fine_location = true;
				
				if (locationManager == null) {
					locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
				}
				
				// The coarse provider is tried only when the fine provider yields no last known
				// fix; either may seed currentBestLocation before the interval is chosen.
				has_fine_location = tryWithFineLocation();
			
				if(!has_fine_location) {
					has_fine_location = tryWithCoarseLocation();
				}
				
				// Returns 0 when no fine provider is enabled, but both timer tasks are still
				// scheduled, so the minute check can later switch providers.
				long request_interval = determineBestInitialTrackingMethod();
				startGeoFenceTask(request_interval);
				startProviderEnabledCheckTask(LocationManager.GPS_PROVIDER);
				isTracking = true;
				
				started = true;
			} else {
				Log.d(TAG, "GPS is not accepted, tracking not started or there are no geo-fences to track.");
			}
		}
		
		return started;
	}
	
	/**
	 * purge only drops cancelled tasks; the Timer itself is kept, so getTimer reuses it on a later
	 * start. The stores are saved after tracking has stopped.
	 */
	public void stopTracking() {
		removeUpdates();
		
		if(checkGeoFencesTask != null) {
			checkGeoFencesTask.cancel();
		}
		
		if(providerEnabledCheckTask != null) {
			providerEnabledCheckTask.cancel();
		}
		
		if(geofenceTimer != null) {
			geofenceTimer.purge();
		}
	
		isTracking = false;
		
		timerManager.stopTimers();
		
		TrackedLocationsStore store = TrackedLocationsStore.getInstance();
		store.saveLocationList();
		
		TriggerEventsStore trigger_events_store = TriggerEventsStore.getInstance();
		trigger_events_store.saveLocationList();
	}
	
	/**
	 * Returns true when the best enabled coarse provider has a last known fix, whether or not that
	 * fix replaced currentBestLocation.
	 */
	private boolean tryWithCoarseLocation() {
		boolean has_coarse_location = false;
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
	    String provider = locationManager.getBestProvider(criteria, true);
	    
	    Log.d(TAG, "GeoFenceManager: Best coarse accuracy provider: " + provider);
	    
	    if (provider == null) {
	    	Log.d(TAG, "GeoFenceManager: No coarce accuracy location provider found!");
	    } else {
	    	Log.d(TAG, "GeoFenceManager: Found " + provider + " provider.");
	    	
		    Location location = locationManager.getLastKnownLocation(provider);
		    if (location == null) {
		    	Log.d(TAG, "GeoFenceManager: No last known location found with provider: " + provider);
		    } else {
		    	if(isBetterLocation(location)) {
		    		synchronized (OBJECT_LOCK) {
			    		currentBestLocation = location;
		    		}
		    		
		    		addTrackedLocation(location);
		    	}

			    has_coarse_location = true;
		    }
	    }
	    
	    return has_coarse_location;
	}
	
	/**
	 * Same as tryWithCoarseLocation but with fine accuracy; true means a last known fix existed,
	 * even if isBetterLocation rejected it.
	 */
	private boolean tryWithFineLocation() 
	{
		boolean has_fine_location = false;
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
	    String provider = locationManager.getBestProvider(criteria, true);
	    
	    Log.d(TAG, "GeoFenceManager: Best fine accuracy provider: " + provider);
	    
	    if (provider == null) {
	    	Log.d(TAG, "GeoFenceManager: No fine accuracy location provider found!");
	    } else {
	    	Log.d(TAG, "GeoFenceManager: Found " + provider + " provider.");
	    	
		    Location location = locationManager.getLastKnownLocation(provider);
		    if (location == null) {
		    	Log.d(TAG, "GeoFenceManager: No last known location found with provider: " + provider);
		    } else {
		    	if(isBetterLocation(location)) {	
		    		synchronized (OBJECT_LOCK) {
			    		currentBestLocation = location;
		    		}
		    		
		    		addTrackedLocation(location);
		    	} 
		    	
			    has_fine_location = true;
		    }
	    }
	    
	    return has_fine_location;
	}
	
	/**
	 * Uses the seeded fix to choose the first interval and registers the listener with the best
	 * enabled fine provider, recording interval, start time and provider for later revalidation.
	 */
	private long determineBestInitialTrackingMethod() {
		long request_interval = 0;
		long timeDelta = 100 * MINUTES;
		
		if(currentBestLocation == null) {
			timeDelta = 100 * MINUTES;
		}
		
		if(currentBestLocation != null) {		
			timeDelta = System.currentTimeMillis() - currentBestLocation.getTime();
		}
		
		// This check can already mark entries and trigger surveys from the seeded fix; NaN (no
		// fix, accuracy over 1000 m, or no fence measured) falls back to one minute.
		float distance_to_closest = checkGeoFences();
		
		if(Float.isNaN(distance_to_closest)) {
			request_interval = MINUTES;
		} else {
			request_interval = getLocationRequestInterval(distance_to_closest);
		}
			
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
	    String provider = locationManager.getBestProvider(criteria, true);
	    
	    Log.d(TAG, "GeoFenceManager: Best fine accuracy provider: " + provider);
	    
	    if (provider == null) {
	    	Log.d(TAG, "GeoFenceManager.determineBestTrackingMethod: No fine accuracy location provider found!");
	    	// With no fine provider, nothing is registered and 0 is returned.
	    	request_interval = 0;
	    } else {
	    	Log.d(TAG, "GeoFenceManager.determineBestTrackingMethod: Found " + provider + " provider.");
	    	
	    	Log.d(TAG, "GeoFenceManager.determineBestTrackingMethod: Requesting updates with interval: " + request_interval);
	    	
	    	ClientLog.debug(TAG, "determineBestInitialTrackingMethod : request interval: " + request_interval);
	    	
	    	requestIntervalSetTime = System.currentTimeMillis();
	    	currentRequestInterval = request_interval;
	    	usingProvider = provider;
	    	
	    	ClientLog.debug(TAG, "determineBestInitialTrackingMethod : provider: " + provider);
	    	
	    	locationManager.requestLocationUpdates(provider, request_interval, 0, locationListener);
	    }
		
		return request_interval;
	}
	
	/**
	 * Recomputes only after the current interval has elapsed; e.g. with a 20 s interval and the 5
	 * s task, the first recheck happens on the first run more than 20 s after the set time.
	 */
	private void revalidateRequestInterval(float closest_distance) {
		long request_interval;
		long time_delta = System.currentTimeMillis() - requestIntervalSetTime;
		
		Log.d(TAG, "Time since the last request interval was set: " + (time_delta / 1000) + " seconds.");
		Log.d(TAG, "Current request interval: " + (currentRequestInterval / 1000) + " seconds.");
		
		if(time_delta > currentRequestInterval) {
			request_interval = getLocationRequestInterval(closest_distance);
			Log.d(TAG, "Changing request interval to: " + request_interval);
			// The set time is reset even when the interval is unchanged, so the next recheck waits
			// another full interval; a message is sent only on a real change.
			requestIntervalSetTime = System.currentTimeMillis();
			
			if(currentRequestInterval != request_interval) {
				currentRequestInterval = request_interval;
				
				Message msg = locationRequestHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putLong("request_interval", request_interval);
				msg.setData(bundle);
				locationRequestHandler.sendMessage(msg);
			}
		}
	}
	
	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  */
	private boolean isBetterLocation(Location location) {
		boolean is_better = false;
		
		// Keeps the first fix unconditionally; later fixes are judged by age first, then by
		// accuracy.
		if (currentBestLocation == null) {
	    	// A new location is always better than no location
	    	is_better = true;
	    } else {
	    	Log.d(TAG, "Current best location is from: " + new Date(currentBestLocation.getTime()));
	    	// Check whether the new location fix is newer or older
	    	long timeDelta = location.getTime() - currentBestLocation.getTime();
	    	boolean isSignificantlyNewer = timeDelta > 2 * MINUTES;
	    	boolean isSignificantlyOlder = timeDelta < -2 * MINUTES;
	    	boolean isNewer = timeDelta > 0;

	    	// If it's been more than two minutes since the current location, use the new location
	    	// because the user has likely moved
	    	if (isSignificantlyNewer) {
	    		is_better = true;
	    		// If the new location is more than two minutes older, it must be worse
	    	} else if (isSignificantlyOlder) {
	    		is_better = false;
	    	} else {
	    		// Check whether the new location fix is more or less accurate
	    		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    		boolean isLessAccurate = accuracyDelta > 0;
	    		boolean isMoreAccurate = accuracyDelta < 0;
	    		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
	    		
	    		// Check if the old and new location are from the same provider
	    		boolean isFromSameProvider = isSameProvider(location.getProvider(),
	    		currentBestLocation.getProvider());
	    		
	    		// Determine location quality using a combination of timeliness and accuracy
	    		if (isMoreAccurate) {
	    			is_better = true;
	    		} else if (isNewer && !isLessAccurate) {
	    			is_better = true;
	    		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	    			is_better = true;
	    		}
	    	}
	    }
	    
		return is_better;
	}
	
	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same; a single null provider never matches.
		if (provider1 == null) {
	      return provider2 == null;
	    }
	    
	    return provider1.equals(provider2);
	}
	
	/**
	 * Marks every visited survey as visited-confirmed under the lock, so checkGeoFences skips
	 * those surveys from then on.
	 */
	private void checkGeoFencesOnAppOpen() {
		LocationStore location_store = LocationStore.getInstance();
		
		synchronized (OBJECT_LOCK) {
			String[] survey_ids = location_store.getSurveyIds();
			
			for(String survey_id: survey_ids) {
				boolean is_visited = location_store.isVisited(survey_id);
				
				if(is_visited) {
					location_store.setVisitedConfirmed(survey_id, true);
				}
			}
		}
	}
	
	/**
	 * Returns the smallest distance in metres to nearby fences of unconfirmed surveys, or NaN when
	 * there is no fix, accuracy exceeds 1000 m, or no fence was measured. Fences that trigger or
	 * were already diary-triggered while inside are left out of that minimum.
	 */
	private float checkGeoFences() {
		float distance_to_closest = Float.NaN;

		synchronized (OBJECT_LOCK) {
			if (currentBestLocation == null) {
				distance_to_closest = Float.NaN;
			} else if (currentBestLocation.getAccuracy() > 1000) {
				distance_to_closest = Float.NaN;
			} else {				
				distance_to_closest = Float.MAX_VALUE;
				
				LocationStore location_store = LocationStore.getInstance();

				String[] survey_ids = location_store.getSurveyIds();

				for (String survey_id : survey_ids) {
					boolean is_visited_confirmed = location_store
							.isVisitedConfirmed(survey_id);

					if (!is_visited_confirmed) {
						// One-element buffer reused for each fence; distanceBetween writes the
						// metres into index 0.
						float[] distance = new float[1];
						// Check for all geo-fences near the current location
						List<GeoFence> geo_fences = location_store
								.getNearbyGeoFences(survey_id,
										currentBestLocation.getLatitude(),
										currentBestLocation.getLongitude());

						for (GeoFence geo_fence : geo_fences) {
							Location.distanceBetween(geo_fence.getLatitude(),
									geo_fence.getLongitude(),
									currentBestLocation.getLatitude(),
									currentBestLocation.getLongitude(),
									distance);

							// Inside means strictly closer than the radius; fences with id -1
							// never change state but still count toward the closest distance.
							if (distance[0] < geo_fence.getRadius()
									&& geo_fence.getGeoFenceId() != -1) {
								// Entry is persisted only on the transition, so repeated checks
								// while inside do not rewrite the store.
								if (!geo_fence.isEntered()) {
									location_store.storeEntered(
											geo_fence.getSurveyId(),
											geo_fence.getGeoFenceId(), true);
									geo_fence.setEntered(true);
									
									ClientLog.info(
											TAG,
											"checkGeoFences setEntered : entered: true survey_id: " + geo_fence.getSurveyId() + " geo-fence id: " + geo_fence.getGeoFenceId()
											);
								}

								// Triggered fences are left out of the closest distance
								if (timerManager.whenInsideGeoFence(geo_fence,
										currentBestLocation)) {
									if (!geo_fence.isDiaryTriggered()) {
										geo_fence.setTriggered(true);
										// Trigger details are kept on the fence object and also
										// persisted through LocationStore before the survey is
										// triggered.
										geo_fence.setTriggerLocation(currentBestLocation.toString());
										geo_fence.setTriggerLatitude(currentBestLocation.getLatitude());
										geo_fence.setTriggerLongitude(currentBestLocation.getLongitude());
										geo_fence.setTriggerAccuracy(currentBestLocation.getAccuracy());
										geo_fence.setTriggerTime(currentBestLocation.getTime());
										location_store.storeTriggered(
												geo_fence.getSurveyId(),
												geo_fence.getGeoFenceId(),
												true);
										location_store
												.storeTriggerLocation(
														geo_fence.getSurveyId(),
														geo_fence.getGeoFenceId(),
														currentBestLocation);

										geo_fence.setDiaryTriggered(true);
										location_store
												.storeDiaryTriggered(
														geo_fence.getSurveyId(),
														geo_fence.getGeoFenceId(),
														true);

										if (!is_visited_confirmed) {
											ClientLog.debug(TAG, "whenInsideGeoFence == true. " + geo_fence.toString());
											
											location_store.storeTriggerInformation(geo_fence, currentBestLocation);
											
											LocationServiceLibPlugin
													.triggerSurvey(
															geo_fence,
															isAppActive);

											Log.d(TAG,
													"Reached a geo-fence. Latitude: "
															+ geo_fence
																	.getLatitude()
															+ " Longitude: "
															+ geo_fence
																	.getLongitude()
															+ " Radius: "
															+ geo_fence
																	.getRadius()
															+ " Survey id: "
															+ geo_fence
																	.getSurveyId());
											// Skips the closest-distance update, so a fence that
											// just triggered does not keep the request interval
											// short.
											continue;
										}
									} else {
										continue;
									}
								}
							} else if (geo_fence.getGeoFenceId() != -1) {
								if (geo_fence.isEntered()) {
									timerManager.onExitGeoFence(geo_fence,
											currentBestLocation, isAppActive);
									geo_fence.setEntered(false);
									
									ClientLog.info(
											TAG,
											"checkGeoFences setEntered : entered: false survey_id: " + geo_fence.getSurveyId() + " geo-fence id: " + geo_fence.getGeoFenceId() 
											);
									
									location_store.storeEntered(
											geo_fence.getSurveyId(),
											geo_fence.getGeoFenceId(), false);
								}

								// Clearing the diary flag after exit allows the next entry to
								// trigger again.
								if (geo_fence.isDiaryTriggered()) {
									geo_fence.setDiaryTriggered(false);
									location_store.storeDiaryTriggered(
											geo_fence.getSurveyId(),
											geo_fence.getGeoFenceId(), false);
								}
							}

							if (distance[0] < distance_to_closest) {
								distance_to_closest = distance[0];
							}
						}
					}
				}

				Log.d(TAG, "Distance to closest geo-fence: "
						+ distance_to_closest);

				// MAX_VALUE means no fence was measured, which callers treat like having no fix.
				if (distance_to_closest == Float.MAX_VALUE) {
					distance_to_closest = Float.NaN;
				}
			}
		}
		
		return distance_to_closest;
	}
	
	/**
	 * Fixed schedule on the shared Timer: first run after 1 s, then every 5 s.
	 */
	private void startGeoFenceTask(long check_interval) {		
		checkGeoFencesTask = new GeoFenceTimerTask();
		getTimer().schedule(checkGeoFencesTask, 1 * SECONDS, 5 * SECONDS);
	}
	
	/**
	 * Precedence: the minimum tracking period if its interval is neither 0 nor Long.MAX_VALUE,
	 * then the first configured range containing the distance, then the built-in table.
	 */
	private long getLocationRequestInterval(float distance_to_closest) {
		long request_interval;

		TrackedLocationsStore tracked_locations_store = TrackedLocationsStore.getInstance();

		List<TrackingPeriod> trackingPeriods = tracked_locations_store
				.getTrackingPeriods(false);
		
		// If there is a tracking period then find the lowest interval and use it
		if (trackingPeriods.size() > 0) {
			// Collections.min uses TrackingPeriod's natural ordering and throws on an empty list,
			// hence the size check.
			TrackingPeriod tp = Collections.min(trackingPeriods);

			if (tp.getInterval() != 0 && tp.getInterval() != Long.MAX_VALUE) {
				request_interval = tp.getInterval();
				return request_interval;
			}
		}
		
		if (intervals.size() > 0) {
			for (LocationRequestInterval interval : intervals) {
				// Ranges are half-open [start, end) and the first match in list order wins; NaN
				// fails every comparison, so it never matches.
				if (distance_to_closest >= interval.getIntervalStart()
						&& distance_to_closest < interval.getIntervalEnd()) {
					request_interval = interval.getRequestInterval();
					return request_interval;
				}
			}
		}
		
		// Built-in table, e.g. 750 m gives 20 s, 3 km gives one minute and 15 km gives 10 minutes;
		// NaN fails every range test and reaches the one-minute branch.
		if (distance_to_closest < 50) {
			request_interval = 5 * SECONDS;
		} else if (distance_to_closest >= 50 && distance_to_closest < 100) {
			request_interval = 10 * SECONDS;
		} else if (distance_to_closest >= 100 && distance_to_closest < 1000) {
			request_interval = 20 * SECONDS;
		} else if (distance_to_closest >= 1000 && distance_to_closest < 2000) {
			request_interval = 30 * SECONDS;
		} else if (distance_to_closest >= 2000 && distance_to_closest < 5000) {
			request_interval = MINUTES;
		} else if (distance_to_closest >= 5000 && distance_to_closest < 10000) {
			request_interval = 2 * MINUTES;
		} else if (distance_to_closest >= 10000 && distance_to_closest < 20000) {
			request_interval = 10 * MINUTES;
		} else if (distance_to_closest >= 20000) {
			request_interval = 30 * MINUTES;
		} else if (Float.isNaN(distance_to_closest)) {
			request_interval = MINUTES;
		} else {
			request_interval = 10 * MINUTES;
		}
		
		return request_interval;
	}
	
	public boolean isTracking() {
		return isTracking;
	}
	
	/**
	 * Trigger tasks are rechecked even when tracking is off; only a running tracker re-evaluates
	 * fences and interval.
	 */
	public void fencesUpdated() {
		timerManager.checkTriggerTasks();
		
		if(isTracking) {
			revalidateOnGeofenceUpdate();
		}
	}
	
	/**
	 * Unlike revalidateRequestInterval, applies at once but only to a shorter interval, e.g. a
	 * current 10 minutes becomes 10 s for a new fence at 80 m; it runs checkGeoFences on the
	 * caller's thread.
	 */
	private void revalidateOnGeofenceUpdate() {
		long request_interval;
		
		float closest_distance = checkGeoFences();
		request_interval = getLocationRequestInterval(closest_distance);
		
		if(request_interval < currentRequestInterval) {
			Log.d(TAG, "Changing request interval to: " + request_interval);
			requestIntervalSetTime = System.currentTimeMillis();
			currentRequestInterval = request_interval;
			
			Message msg = locationRequestHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putLong("request_interval", request_interval);
			msg.setData(bundle);
			locationRequestHandler.sendMessage(msg);
		}
	}
	
	private void removeUpdates() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
	}
	
	/**
	 * One lazily created Timer, so both tasks run one after another on the same thread.
	 */
	private Timer getTimer() {
		if (geofenceTimer == null) {
			geofenceTimer = new Timer();
		}
		
		return geofenceTimer;
	}
	
	/**
	 * First run after one minute, then every minute.
	 */
	private void startProviderEnabledCheckTask(String provider) {  
		providerEnabledCheckTask = new ProviderEnabledCheckTask(provider);
		getTimer().schedule(providerEnabledCheckTask, 1 * MINUTES, 1 * MINUTES);
	}
	
	/**
	 * Shows the toast on the UI thread only while the app runs and its root activity exists;
	 * otherwise the text is dropped.
	 */
	public void showToast(CharSequence text) {
		// Check if application is running
		if (Re4ctorApplication.currentApp != null && Re4ctorApplication.currentApp.isRe4ctorRunning()) {			
			ReactorController reactor_controller = Re4ctorApplication.currentApp.getController();

			// Root activity loaded and running
			if (reactor_controller.getRootActivity() != null) {
				reactor_controller.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(applicationContext, text, Toast.LENGTH_LONG).show();
					}
					});
			}
		}
	}
	
	/**
	 * Takes effect on the next interval computation; the running request is not changed here.
	 */
	public void updateLocationRequestIntervals() {
		LocationRequestIntervalStore store = LocationRequestIntervalStore.getInstance();
		intervals = store.getLocationRequestIntervals();		
	}
	
	/**
	 * Records an accepted fix as JSON with six fields; on JSONException it is logged and not
	 * stored.
	 */
	private void addTrackedLocation(Location location) {
		JSONObject location_json = new JSONObject();
		
		try {
			location_json.put("location-latitude", location.getLatitude());
			location_json.put("location-longitude", location.getLongitude());
			location_json.put("location-accuracy", location.getAccuracy());
			location_json.put("location-speed", location.getSpeed());
			location_json.put("location-time", location.getTime());
			location_json.put("location-provider", location.getProvider());
			
			TrackedLocationsStore tracked_locations_store = TrackedLocationsStore.getInstance();
			tracked_locations_store.addTrackedLocation(location_json);
		} catch(JSONException e) {
			Log.d(TAG, "Could not create location json.");
			e.printStackTrace();
		}
	}
	
	/**
	 * Same location fields as addTrackedLocation plus four descriptive strings; TriggerEventsStore
	 * is saved when tracking stops.
	 */
	public void addTriggerEvent(Location location, String alias, String name, String notifcation_sent, String survey_id) {
		JSONObject location_json = new JSONObject();
		
		try {
			location_json.put("alias", alias);
			location_json.put("name", name);
			location_json.put("notification", notifcation_sent);
			location_json.put("survey_id", survey_id);
			
			location_json.put("location-latitude", location.getLatitude());
			location_json.put("location-longitude", location.getLongitude());
			location_json.put("location-accuracy", location.getAccuracy());
			location_json.put("location-speed", location.getSpeed());
			location_json.put("location-time", location.getTime());
			location_json.put("location-provider", location.getProvider());
			
			TriggerEventsStore trigger_events_store = TriggerEventsStore.getInstance();
			trigger_events_store.addTriggerEvent(location_json);
		} catch(JSONException e) {
			Log.d(TAG, "Could not create location json.");
			e.printStackTrace();
		}
	}
}
