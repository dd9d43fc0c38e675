// Stand-in for Google Analytics (play-services-analytics, not served by the registry): trackers
// build their hits and log them; nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;
	private final Logger logger = new Logger();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Logger getLogger() {
		return logger;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId, logger);
	}

	public Tracker newTracker(int configResId) {
		return new Tracker("res:" + configResId, logger);
	}
}
