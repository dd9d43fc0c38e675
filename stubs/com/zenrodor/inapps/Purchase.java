// Stand-in for the Google Play billing helper's Purchase: a purchase with no developer payload.
package com.zenrodor.inapps;

public class Purchase {

	public String getDeveloperPayload() {
		return "";
	}
}
