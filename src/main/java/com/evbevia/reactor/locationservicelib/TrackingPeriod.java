/*
 * Holds one tracking window: a start and end time of day, a tracking interval and the id of the
 * survey it belongs to. Times come in as "HH:mm" strings and are parsed into Date values by one
 * shared formatter. Ordering compares only the interval, so sorting a list of periods puts the
 * shortest interval first.
 */
package com.evbevia.reactor.locationservicelib;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class TrackingPeriod implements Comparable<TrackingPeriod> {
	
	private final static String TAG = "TrackingPeriod";
	
	// times have the format HH:mm (e.g. 08:30), seconds and milliseconds are zero
	private static final SimpleDateFormat TIME_FILTER_FORMAT = new SimpleDateFormat("HH:mm");
	
	private Date start;
    private Date end;
    private long interval;
    private String surveyId;
    
    /**
     * A start or end string that cannot be parsed leaves that field null, because the setters only
     * assign on success.
     */
    public TrackingPeriod(String start, String end, long interval, String survey_id) {
    	setStartFromString(start);
    	setEndFromString(end);
    	this.interval = interval;
    	this.surveyId = survey_id;
    }

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}
	
	public String getSurveyId() {
		return surveyId;
	}
	
	public void setSurveyId(String surveyId) {
		this.surveyId = surveyId;
	}
	
	/**
	 * SimpleDateFormat fills the fields the pattern lacks from the epoch, so "08:30" becomes 08:30
	 * on 1 January 1970 in the default time zone. Start times from different strings can therefore
	 * be compared directly. On a ParseException the old value is kept. A null argument throws
	 * NullPointerException from trim().
	 */
	public void setStartFromString(String start_time) {
	    Date start_date = null;
		try {
			start_date = TIME_FILTER_FORMAT.parse(start_time.trim());
		} catch (ParseException e) {
			Log.d(TAG, "Could not parse start time.");
		}
		if (start_date != null) {
			start = start_date;
		}
	}
	
	public void setEndFromString(String end_time) {
	    Date end_date = null;
		try {
			end_date = TIME_FILTER_FORMAT.parse(end_time.trim());
		} catch (ParseException e) {
			Log.d(TAG, "Could not parse end time.");
		}
		if (end_date != null) {
			end = end_date;
		}
	}

	/**
	 * Start, end and survey id are ignored, so two periods with equal intervals compare as 0 even
	 * if their windows differ. For example, intervals 30000 and 60000 give -1.
	 */
	@Override
	public int compareTo(TrackingPeriod another) {
		if (this.interval < another.getInterval()) {
			return -1;
		} else if (this.interval > another.getInterval()){
			return 1;
		} else {
			return 0;
		}
	}

}
