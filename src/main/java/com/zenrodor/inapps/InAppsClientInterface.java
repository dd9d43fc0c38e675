/*
 * Receives each completed store operation with its result fields filled in.
 */
package com.zenrodor.inapps;

public interface InAppsClientInterface {

	void onInAppsResponse(InAppsOperation operation);
}
