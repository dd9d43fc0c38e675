// Stand-in for Google Cloud Messaging's GCMRegistrar (play-services-gcm, not served by the
// registry): no push service is reached; the device is never registered, so the registration id
// stays empty.
package com.google.android.gcm;

import android.content.Context;
import android.util.Log;

public final class GCMRegistrar {

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void register(Context context, String... senderIds) {
		Log.d("GCMRegistrar", "register: no push service here");
	}

	public static void onDestroy(Context context) {
	}
}
