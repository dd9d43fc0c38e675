package com.zenrodor.inapps;

/**
 * Test code alone sets the Google Play billing stand-in to paid, or gives the user an owned item.
 */
public class StoreAccess {

	public static void setGooglePlayPaid(boolean paid) {
		IabHelper.paid = paid;
		if (!paid) {
			IabHelper.owned.clear();
		}
	}

	public static void ownOnGooglePlay(String sku) {
		IabHelper.owned.add(sku);
	}
}
