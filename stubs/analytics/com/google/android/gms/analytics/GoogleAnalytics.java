// Stand-in for the Google Analytics SDK (com.google.android.gms.analytics), which no registry here
// serves. It has only the members GoogleAnalyticsLibPlugin calls and sends nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private boolean appOptOut;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) instance = new GoogleAnalytics();
		return instance;
	}

	/**
	 * configResId is the tracker's XML configuration; the stand-in only keeps it on the tracker.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker(this, configResId);
	}

	public void setAppOptOut(boolean optOut) {
		appOptOut = optOut;
	}

	public boolean getAppOptOut() {
		return appOptOut;
	}
}
