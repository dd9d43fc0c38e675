package com.belberex.bebops;

/**
 * Keys for the cached trackers; ECOMMERCE_TRACKER is also the fallback branch in getTracker.
 */
public enum AppSettings$TrackerName {
	APP_TRACKER, // App tracker
	GLOBAL_TRACKER, // Global tracker
	ECOMMERCE_TRACKER // ECommerce tracker
}
