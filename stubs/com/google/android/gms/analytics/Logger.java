// Stand-in for Google Analytics' Logger: writes the hits to the Android log at its level
// (0 verbose, 1 info, 2 warning, 3 error).
package com.google.android.gms.analytics;

import android.util.Log;

public class Logger {

	private int logLevel = 1;

	public void setLogLevel(int level) {
		logLevel = level;
	}

	void info(String msg) {
		if (logLevel <= 1) {
			Log.i("GAv4", msg);
		}
	}
}
