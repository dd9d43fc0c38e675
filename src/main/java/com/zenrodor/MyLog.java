package com.zenrodor;

import android.util.Log;

/**
 * Debug logging for the library and the app; LEVEL is compared with android.util.Log's levels, and
 * d() writes only while LEVEL is Log.DEBUG or lower.
 */
public class MyLog {

	public static String logName = "BEBOPS";
	public static int LEVEL = Log.DEBUG;

	public static void d(String msg) {
		d(logName, msg);
	}

	public static void d(String tag, String msg) {
		if (LEVEL <= Log.DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}
}
