// Stand-in for Google Analytics' Tracker: adds the screen name to each hit and logs it; nothing is
// sent.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final String trackingId;
	private final Logger logger;
	private final Map<String, String> fields = new HashMap<String, String>();

	Tracker(String trackingId, Logger logger) {
		this.trackingId = trackingId;
		this.logger = logger;
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		fields.put("&ate", enabled ? "1" : "0");
	}

	public void setScreenName(String screenName) {
		fields.put("&cd", screenName);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		logger.info("hit " + trackingId + " " + hit);
	}
}
