// Stand-in for the Google Analytics SDK (com.google.android.gms.analytics), which no registry here
// serves. It has only the members GoogleAnalyticsLibPlugin calls and sends nothing anywhere.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	/**
	 * Every hit sent while the app is not opted out, with the screen name under "&cd", so a test
	 * can see them.
	 */
	public static final List<Map<String, String>> sentHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final GoogleAnalytics analytics;
	private final int configResId;
	private String screenName;

	Tracker(GoogleAnalytics analytics, int configResId) {
		this.analytics = analytics;
		this.configResId = configResId;
	}

	public int getConfigResId() {
		return configResId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		if (analytics.getAppOptOut()) return;
		Map<String, String> hit = new HashMap<String, String>(params);
		if (screenName != null) hit.put("&cd", screenName);
		sentHits.add(hit);
	}
}
