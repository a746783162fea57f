/*
 * Holds one geofence as a plain data object: its circle (centre and radius), trigger limits and
 * messages, the survey it belongs to, and mutable runtime state such as entered and triggered
 * flags and timer values. GeoFenceDB builds these objects from table rows through the setters.
 * setTimerType and setTriggerEvent reduce their input to a known value or an empty string, and
 * hasTimers relies on that reduced form. getAsLocation turns the centre into an Android Location
 * for distance calculations.
 */
package com.evbevia.reactor.locationservicelib;

import android.location.Location;

import java.util.Date;

public class GeoFence {

	/**
	 * These two constants are the only non-empty values setTriggerEvent will store.
	 */
	public static final String TRIGGER_EVENT_ENTRY = "entry";
	public static final String TRIGGER_EVENT_EXIT = "exit";
	private static final String TAG = "GeoFence";

	//Fence specific data
	private String name;	
	private String alias;
	private String triggerMessage;
	private String triggerLocation;
	private double latitude;
	private double longitude;
	/**
	 * GeoFenceDB compares this with a Location.distanceBetween result, which is in metres.
	 */
	private int radius;
	/**
	 * GeoFenceDB sets Integer.MAX_VALUE when the stored limit is empty, and 0 on the extra
	 * closest-fence entry.
	 */
	private int maxTriggers;
	
	//Trigger specific data
	private double triggerLatitude;
	private double triggerLongitude;
	private long triggerTime;
	private float triggerAccuracy;
	
	//Survey specific data
	private String surveyId; 
	private String surveyName;
	
	//Misc data
	private boolean triggered;
	private Date startPublish;
	private Date stopPublish;
	private String timerType;
	/**
	 * Kept exactly as passed to setTimerTime; only getTimerTime scales it.
	 */
	private long timerTime;
	private String triggerEvent;
	private long timerStart;
	private long entryTime;
	private boolean entered;
	/**
	 * Holds the table row id, or -1 on the closest-fence marker that getNearbyGeoFences appends.
	 */
	private int geoFenceId;
	private boolean diaryTriggered;

	/**
	 * 	Geo-fence constructor
	 * @param latitude Geo-fence latitude  
	 * @param longitude Geo-fence longitude  
	 * @param radius Geo-fence radius  
	 * @param surveyId Id of the survey attached to the geo-fence  
	 * @param maxTriggers Maximum number of times a geo-fence can be triggered.
	 */
	public GeoFence(double latitude, double longitude, int radius,
	String surveyId, int maxTriggers) {
	  // Every field not set here keeps its Java default, so timerType and triggerEvent remain null
	  // until their setters run.
	  this.latitude = latitude;
	  this.longitude = longitude;
	  this.radius = radius;
	  this.surveyId = surveyId;
	  this.maxTriggers = maxTriggers;
	}

	/**
	 * Leaves every field at its default, so call setTimerType and setTriggerEvent before
	 * hasTimers, which calls equals on both strings.
	 */
	public GeoFence() {	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	public String getTriggerMessage() {
	  return triggerMessage;
	}
	
	public void setTriggerMessage(String triggerMessage) {
	  this.triggerMessage = triggerMessage;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getMaxTriggers() {
	  return maxTriggers;
	}
	
	public void setMaxTriggers(int maxTriggers) {
	  this.maxTriggers = maxTriggers;
	}

	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public String getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(String surveyId) {
		this.surveyId = surveyId;
	}

	public boolean hasTriggered() {
		return triggered;
	}

	public void setTriggered(boolean triggered) {
		this.triggered = triggered;
	}

  public Date getStartPublish() {
    return startPublish;
  }

  public void setStartPublish(Date startPublish) {
    this.startPublish = startPublish;
  }

  public Date getStopPublish() {
    return stopPublish;
  }

  public void setStopPublish(Date stopPublish) {
    this.stopPublish = stopPublish;
  }

  public String getTimerType() {
    return timerType;
  }

  public void setTimerType(String timerType) {
    // The argument must be non-null because equals is called on it. Any value other than "dwell"
    // or "regular" is stored as "", which hasTimers treats as no timer.
    if(timerType.equals("dwell")) {
      this.timerType = "dwell";
    }
    else if(timerType.equals("regular")) {
      this.timerType = "regular";
    }
    else {
      this.timerType = "";
    }
  }

  public long getTimerTime() {
    // Scales the stored value by 1000: a stored 30 is returned as 30000, while toString prints the
    // raw 30.
    return timerTime*1000;
  }

  public void setTimerTime(long timerTime) {
    this.timerTime = timerTime;
  }

  public long getEntryTime() {
    return entryTime;
  }

  public void setEntryTime(long entryTime) {
    this.entryTime = entryTime;
  }

  public boolean isEntered() {
    return entered;
  }

  public void setEntered(boolean entered) {
    this.entered = entered;
  }

  public int getGeoFenceId() {
    return geoFenceId;
  }

  public void setGeoFenceId(int geoFenceId) {
    this.geoFenceId = geoFenceId;
  }

  public String getTriggerEvent() {
    return triggerEvent;
  }

  public String getSurveyName() {
    return surveyName;
  }

  public void setSurveyName(String surveyName) {
    this.surveyName = surveyName;
  }

  public void setTriggerEvent(String triggerEvent) {
    // Same reduction as setTimerType: anything but "exit" or "entry" becomes "". The argument must
    // not be null.
    if(triggerEvent.equals(TRIGGER_EVENT_EXIT)) {
      this.triggerEvent = TRIGGER_EVENT_EXIT;
    }
    else if(triggerEvent.equals(TRIGGER_EVENT_ENTRY)) {
      this.triggerEvent = TRIGGER_EVENT_ENTRY;
    }
    else {
      this.triggerEvent = "";
    }
  }

  public long getTimerStart() {
    return timerStart;
  }

  public void setTimerStart(long timerStart) {
    this.timerStart = timerStart;
  }

  public Location getAsLocation() {
    // The provider name is empty and only the two coordinates are set, so accuracy and time are
    // absent from the result.
    Location ret = new Location("");
    ret.setLatitude(latitude);
    ret.setLongitude(longitude);
    return ret;
  }

  public boolean hasTimers() {
    // True only when both reduced strings are non-empty and the stored timer is nonzero. For
    // example, "dwell", "entry" and 60 give true, but an unknown type stored as "" gives false.
    return !timerType.equals("") && !triggerEvent.equals("") && timerTime != 0;
  }

  public boolean isDiaryTriggered() {
    return diaryTriggered;
  }

  public void setDiaryTriggered(boolean diaryTriggerd) {
    this.diaryTriggered = diaryTriggerd;
  }

  public String getTriggerLocation() {
    return triggerLocation;
  }

  public void setTriggerLocation(String triggerLocation) {
    this.triggerLocation = triggerLocation;
  }

  
  @Override
  public String toString() {
    // Prints the raw timerTime rather than the scaled value. It leaves out the trigger position,
    // time and accuracy, maxTriggers, the publish dates and surveyName.
    return  "Geo-fence:" +
        "\nSurvey id: '" + surveyId + "'" + 
        " \nGeo-fence id: '" + geoFenceId + "'" + 
        " \nGeo-fence name: '" + name + "'" + 
        " \nGeo-fence alias: '" + alias + "'" + 
        " \nGeo-fence description: '" + triggerMessage + "'" + 
        " \nLatitude: '" + latitude + "'" + 
        " \nLongitude: '" + longitude + "'" + 
        " \nRadius: '" + radius + "'" +
        " \nTriggered: '" + triggered + "'" +
        " \nTimer type: '" + timerType + "'" + 
        " \nTimer time: '" + timerTime + "'" +
        " \nTrigger event: '" + triggerEvent + "'" +
        " \nTimer start: '" + timerStart + "'" +
        " \nEntry time: '" + entryTime + "'" +
        " \nEntered: '" + entered + "'" +
        " \nDiary triggered: '" + diaryTriggered + "'"
        ;
  }

  public double getTriggerLatitude() {
    return triggerLatitude;
  }

  public void setTriggerLatitude(double triggerLatitude) {
    this.triggerLatitude = triggerLatitude;
  }

  public double getTriggerLongitude() {
    return triggerLongitude;
  }

  public void setTriggerLongitude(double triggerLongitude) {
    this.triggerLongitude = triggerLongitude;
  }

  public float getTriggerAccuracy() {
    return triggerAccuracy;
  }

  public void setTriggerAccuracy(float triggerAccuracy) {
    this.triggerAccuracy = triggerAccuracy;
  }

  public long getTriggerTime() {
    return triggerTime;
  }

  public void setTriggerTime(long triggerTime) {
    this.triggerTime = triggerTime;
  }



}
