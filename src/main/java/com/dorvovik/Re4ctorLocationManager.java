package com.dorvovik;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.LocationPacket;
import com.dorvovik.net.ReactorPacket;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class Re4ctorLocationManager {

    /**
     * Smallest accuracy radius seen so far in the current search. Float.MAX_VALUE means no fix has
     * been recorded yet.
     */
    private float bestLocationSoFar = Float.MAX_VALUE;

    LocationProvider currentProvider = null;

    ReactorController reactorController;

    LocationManager locationManager;
    
    LocationListener networkLocationManagerListener;
    LocationListener gpsLocationManagerListener;
    
    /**
     * Pending location requests, each waiting for a fix good enough to meet its accuracy limit or
     * for its timeout.
     */
    List<LocationRequest> locationRequests = new ArrayList<LocationRequest>();

    private TimerTask reportingTask = null;

    public Re4ctorLocationManager(ReactorController rc)
    {
        reactorController = rc;
        locationManager = (LocationManager) Re4ctorApplication.currentApp.getSystemService(
            Context.LOCATION_SERVICE);
    }

    public static LocationPacket packetFromLocation(Location location)
    {
        LocationPacket packet = new LocationPacket();
        // The coordinates are sent as raw IEEE bit patterns, not as text.
        packet.posLatitude = Double.doubleToLongBits(location.getLatitude());
        packet.posLongitude = Double.doubleToLongBits(location.getLongitude());
        packet.posAltitude = Float.floatToIntBits((float)location.getAltitude());
        packet.horizontalAccuracy = Float.floatToIntBits(location.getAccuracy());
        // Vertical accuracy is not available here, so the bits of -1 are sent in its place.
        packet.verticalAccuracy = Float.floatToIntBits(-1);
        packet.locationMethod = 1;
        packet.locationTimestamp = location.getTime();
        packet.isValid = true;
        packet.motionCourse = Float.floatToIntBits(location.getBearing());
        packet.motionSpeed = Float.floatToIntBits(location.getSpeed());
        return packet;
    }
    
    public static String textFromLocation(Location location)
    {
    	String packet="";
    	packet+="Latitude=\""+location.getLatitude()+"\";";
    	packet+="Longitude=\""+location.getLongitude()+"\";";
    	packet+="Altitude=\""+location.getAltitude()+"\";";
    	packet+="HorizontalAccuracy=\""+location.getAccuracy()+"\";";
    	// This field writes the integer bits of -1.0f, unlike the other fields, which write
    	// readable decimal values.
    	packet+="VerticalAccuracy=\""+Float.floatToIntBits(-1)+"\";";
    	packet+="LocationMethod=\""+1+"\";";
    	packet+="LocationTimestamp=\""+location.getTime()+"\";";
    	packet+="IsValid=\""+true+"\";";
    	packet+="MotionCourse=\""+location.getBearing()+"\";";
    	packet+="MotionSpeed=\""+location.getSpeed()+"\";";
        return packet;
    }

    /**
     * Parameter 0 is the accuracy in meters and parameter 3 the power requirement. Both default to
     * 0, so fine accuracy is requested by default.
     */
    public Criteria getCriteria(String target)
    {
        Criteria criteria = new Criteria();

        // Fetch accuracy parameter.
        int accuracy = Script.getIntParameter(target, 0, 0);

        // Fine accuracy is requested below this many meters.
        int accuracy_points = 100;

        // Set requested accuracy.
        if (accuracy < accuracy_points)
        {
            // Any accuracy below 100 meters, including the default of 0, asks for fine accuracy.
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
        }
        else
        {
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        }

        // Fetch power usage parameter.
        final int power_usage = Script.getIntParameter(target, 3, 0);
        // The value is passed straight through, so it must be one of the Criteria power constants.
        criteria.setPowerRequirement(power_usage);

        // Done.
        return criteria;
    }

    /**
     * Saved gpslocation forms are removed and the best accuracy is reset before listening begins,
     * so the first fix of this search can be stored.
     */
    public synchronized void startGPS(String target)
    {
    	// clean up locations found
    	deleteGPSLocation();
    	
    	// start searching for location updates
        bestLocationSoFar = Float.MAX_VALUE;
        
            Criteria criteria = getCriteria(target);
            // enabledOnly is false, so the provider picked here may currently be disabled.
            String best_provider = locationManager.getBestProvider(criteria, false);
            
            Console.println("Using location provider: " + best_provider);

            if (best_provider != null)
            {
                currentProvider = locationManager.getProvider(best_provider);

                // if only GPS ignore network
                if(!LocationManager.GPS_PROVIDER.equals(currentProvider.getName()))
                {
                	// When the best provider is not GPS, updates come from that provider, but the
                	// listener is labelled "gps". Its fixes then go through the GPS branch of
                	// onLocationChanged.
                	networkLocationManagerListener = new LocationManagerListener("gps");
	                locationManager.requestLocationUpdates(currentProvider.getName(),
	                    0, 0, networkLocationManagerListener);
                }
                else
                {
                	// When GPS is best, both the network and GPS providers are registered, each
                	// with its own listener.
                	networkLocationManagerListener = new LocationManagerListener("network");
                	gpsLocationManagerListener = new LocationManagerListener("gps");
	                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
	                    0, 0, networkLocationManagerListener);
	                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
		                    0, 0, gpsLocationManagerListener);
                }
            }
    }
        
    public synchronized void startGPS(String target, LocationListener listener)
    {        
        // Registers the caller's listener in networkLocationManagerListener, replacing any
        // listener held there before. It does not clear saved locations.
        Criteria criteria = getCriteria(target);            
        String best_provider = locationManager.getBestProvider(criteria, false);
            
        Console.println("Using location provider: " + best_provider);

        if (best_provider != null)
        {
            currentProvider = locationManager.getProvider(best_provider);

            networkLocationManagerListener = listener;
            locationManager.requestLocationUpdates(currentProvider.getName(),
                0, 0, networkLocationManagerListener);
        }
    }


    public synchronized void stopGPS()
    {
        // Listeners are unregistered only when a provider was chosen. Pending requests are dropped
        // without their fail targets being invoked.
        if (currentProvider != null)
        {
            if (networkLocationManagerListener != null)
            {
                locationManager.removeUpdates(networkLocationManagerListener);
                networkLocationManagerListener = null;
            }
            if (gpsLocationManagerListener != null)
            {
                locationManager.removeUpdates(gpsLocationManagerListener);
                gpsLocationManagerListener = null;
            }
        }
        if (reportingTask != null)
        {
            reportingTask.cancel();
        }
       	locationRequests.clear();
    }

    public synchronized void setGPSReporting(String target)
    {
        int interval_seconds = Script.getIntParameter(target, 0, -1);
        int max_age_seconds = Script.getIntParameter(target, 2, -1);

        // Zero or negative values fall back to 10 seconds for the interval and 60 seconds for the
        // maximum age.
        if (interval_seconds <= 0)
        {
            interval_seconds = 10; // default 10 seconds
        }

        if (max_age_seconds <= 0)
        {
            max_age_seconds = 60; // default 60 seconds
        }
        // Computed in int before being widened to long; for example, 60 seconds gives 60000 ms.
        final long max_age = max_age_seconds * 1000;

        // Only one reporting task is scheduled at a time; starting a new one cancels the previous
        // task.
        if (reportingTask != null)
        {
            reportingTask.cancel();
        }

        reportingTask = new TimerTask()
            {
                public void run()
                {
                    Console.println("TimerTask.run");
                    try
                    {
                        // Throws when no provider has been chosen yet; the catch below logs the
                        // error.
                        Location location = locationManager.
                            getLastKnownLocation(currentProvider.getName());
                        if (location == null)
                        {
                            Console.println("No location to report");
                        }
                        else
                        {
                            long age = System.currentTimeMillis() - location.getTime();
                            if (age > max_age)
                            {
                                Console.println("Location is too old (" + age + ") > " + max_age);
                            }
                            else
                            {
                                Console.println("Sending location to server " + location);
                                reactorController.sendPacket(packetFromLocation(location));
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Console.println("Could not get location for reporting", e);
                    }
                }
            };
        Console.println("Starting GPS reporting");
        // The first report is sent one full interval after scheduling, then repeats at the same
        // interval.
        reactorController.getTimer().schedule(reportingTask,
                                                interval_seconds * 1000, interval_seconds * 1000);
    }

    /**
     * Deletes every saved form whose answer id is "gpslocation", so at most one stored location
     * remains afterwards.
     */
    public static void deleteGPSLocation()
    {
    	File[] forms=FormFileStore.listFormFiles();
    	if(forms!=null &&forms.length!=0)
    	{
    		for(int i=0;i<forms.length;i++)
    		{
    			File form_id=forms[i];
    			AnswerPacket ans=FormFileStore.loadForm(form_id);
    			if(ans!=null && ans.answerId.equals("gpslocation"))
    			{
    				FormFileStore.deleteForm(form_id);
    				Console.println("Deleted location "+form_id);
    			}
    		}
    	}
    }
    
    public class LocationRequest extends TimerTask
    {
        String successTarget = "";
        String failTarget = "";
        boolean requestDone = false;
        boolean offline = false;
        ReactorSection re4ctorSection;
        int minAccuracy;
        
        /**
         * A negative timeout skips scheduling, so the request waits with no time limit. This
         * constructor leaves minAccuracy at 0.
         */
        public LocationRequest(String success_target, String fail_target, 
        		ReactorSection section, int timeout)
        {
        	this.successTarget = success_target;
            this.failTarget = fail_target;
            this.re4ctorSection = section;
            long timeout_ms = timeout * 1000L;
            if (timeout_ms >= 0)
            {
                reactorController.getTimer().schedule(this, timeout_ms);
            }
        }
        
        public LocationRequest(String success_target, String fail_target, 
        		ReactorSection section, int timeout, boolean offline, int min_accuracy)
        {
        	this.successTarget = success_target;
            this.failTarget = fail_target;
            this.re4ctorSection = section;
            this.offline = offline;    
            this.minAccuracy = min_accuracy;
            long timeout_ms = timeout * 1000L;
            if (timeout_ms >= 0)
            {
                reactorController.getTimer().schedule(this, timeout_ms);
            }
        }

        public int getMinAccuracy()
        {
			return minAccuracy;
		}

        // Runs when the request times out.
        public void run() 
        {
            cancelLocationRequest(this);
        }
    
    }
    
    public synchronized void getGPSLocation(String target, ReactorSection section, boolean offline)
    {
        int timeout = Script.getIntParameter(target, 0, -1);
        String fail_target = Script.getParameter(target, 1);
        String success_target = Script.getParameter(target, 2);
        // Integer.MAX_VALUE means no accuracy limit, so the first fix satisfies the request.
        int min_accuracy = Script.getIntParameter(target, 4, Integer.MAX_VALUE);
        locationRequests.add(new LocationRequest(success_target, fail_target, section, 
        		timeout, offline, min_accuracy));
    }
    
    // Prevent from beeing called inside for loop for locationRequests
    public synchronized void cancelLocationRequest(LocationRequest request)
    {
    	request.cancel();
    	if(!request.requestDone)
    	{
    	    locationRequests.remove(request);
    	    request.re4ctorSection.invokeTarget(request.failTarget);
    	}
    }

    public class LocationManagerListener
        implements LocationListener
    {
    	private String providerType;
    	
    	public LocationManagerListener(String provider_type)
    	{
    		providerType=provider_type;
    	}
    	
    	// Could be problematic but assume single provider in each listener
    	public synchronized void onLocationChanged(Location location)
        {
    		boolean send_location=false;
    		boolean offline=false;
    		List<LocationRequest> newLocationRequests = new ArrayList<LocationRequest>();
    		for(int i=0;i<locationRequests.size();i++)
    		{
    		    LocationRequest lr=locationRequests.get(i);
    			// A fix meets the limit only when its accuracy is strictly below it; a value equal
    			// to the limit keeps the request waiting.
    			if(lr.getMinAccuracy()!=Integer.MAX_VALUE && !(location.getAccuracy()<lr.getMinAccuracy()))
    			{
    				if(LocationManager.NETWORK_PROVIDER.equals(providerType))
    				{
    					Console.println("We found a new NETWORK location"+location.getAccuracy());
    					
    					Console.println("End network thread");
    					// The first network fix that is still too coarse stops network updates,
    					// leaving GPS to improve on it.
    					locationManager.removeUpdates(networkLocationManagerListener);
    					
    					if(bestLocationSoFar==Float.MAX_VALUE)
    					{
    						send_location=true; // since we where fullfilling the requirement the first time
    					}
    					bestLocationSoFar=location.getAccuracy();
    				}
    				if(LocationManager.GPS_PROVIDER.equals(providerType))
    				{
    					Console.println("We found a new GPS location"+location.getAccuracy());
    					
    					if(bestLocationSoFar>location.getAccuracy())
    					{
        					bestLocationSoFar=location.getAccuracy();
        					send_location=true;
    					}
    				}
    				Console.println("Continue to search for a better position");
    				newLocationRequests.add(lr);
    			}
    			else
    			{
    				lr.re4ctorSection.invokeTarget(lr.successTarget);
    				lr.requestDone=true;
    				send_location=true;
    				Console.println("Found location we where looking for "+lr.getMinAccuracy()+" "+location.getAccuracy()+" for provider "+providerType);
    			}
    			// If any request in the list asked for offline mode, this fix is saved to the
    			// phone instead of being sent.
    			if(!offline)
    			{
    				offline=lr.offline;
    			}
    		}
    		
    		// This locks the list itself rather than the manager that cancelLocationRequest uses,
    		// so the two are not mutually exclusive.
    		synchronized(locationRequests)
    		{
    		    locationRequests.clear();
    		    if (newLocationRequests.size() > 0)
    		    {
    		        locationRequests.addAll(newLocationRequests);
    		    }
    		}

            try
            {
            
                if (send_location)
                {
		                if(offline)
		                {
	                    Console.println("Saving location " + location +" to phone");
		                    String offline_text = textFromLocation(location);
			                long formSaveStartTime=System.currentTimeMillis();
		                ReactorPacket[] ret = new ReactorPacket[] {
			                        new AnswerPacket(reactorController.getCurrentSection().getId(), "ClientStartTime",
			                            Long.toString(formSaveStartTime)),
		                        new AnswerPacket(
		                            reactorController.getCurrentSection().getId(),
		                            "gpslocationtext", offline_text),
		                    };
		                    AnswerPacket newPacket=
		                    	new AnswerPacket(reactorController.getCurrentSection().getId(), "gpslocation", ret);
		                    // Remove old location answer packet
			                // Since one might have gotten a better signal level
			                // Or since we have moved
		                deleteGPSLocation();
			                FormFileStore.saveForm(newPacket, formSaveStartTime);
		                }
		                else
		                {
	                    Console.println("Sending " + providerType + " location "
	                        + location + " to server");
		                    reactorController.sendPacket(packetFromLocation(location));
		                }
                }
                else
        		{
                    Console.println("Not sending location " + location + " to server");
        		}
      }
            catch (Exception e)
            {
                Console.println("Could not get location. " + e.getMessage());
            }
        }

        public void onProviderDisabled(String provider)
        {
        	Console.println("location provider disabled for "+providerType);

            // ignore
        }

        public void onProviderEnabled(String provider)
        {
        	Console.println("location provider enabled for "+providerType);
        	
            // ignore
        }

        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        	Console.println("location status changed for "+providerType);
        	
            // ignore
        }
    }
}
