package com.zenrodor.inapps;

import android.app.Activity;

/**
 * One store behind the app's purchase calls; every answer comes back through
 * InAppsClientInterface.onInAppsResponse with the operation filled in.
 */
public interface InAppsInterface {

	boolean isSetupSuccessful();

	IabHelper getHelper();

	void doInAppPurchase(Activity act, InAppsOperation opt, InAppsClientInterface callback);

	void doGetInAppInfo(InAppsOperation opt, InAppsClientInterface callback);

	void doInAppsRestore(InAppsOperation opt, InAppsClientInterface callback);

	void destroy();
}
