package com.evbevia.reactor.locationservicelib;

/**
 * One distance band: while the closest fence is at least intervalStart and less than intervalEnd
 * metres away, locations are requested every requestInterval milliseconds.
 */
public class LocationRequestInterval {

	private final int intervalStart;
	private final int intervalEnd;
	private final long requestInterval;

	public LocationRequestInterval(int interval_start, int interval_end, long request_interval) {
		this.intervalStart = interval_start;
		this.intervalEnd = interval_end;
		this.requestInterval = request_interval;
	}

	public int getIntervalStart() {
		return intervalStart;
	}

	public int getIntervalEnd() {
		return intervalEnd;
	}

	public long getRequestInterval() {
		return requestInterval;
	}
}
