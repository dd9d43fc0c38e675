package com.zenrodor.inapps;

/**
 * Test code alone sets the Google Play billing stand-in to paid, gives the user an owned item, or
 * gives a product its details.
 */
public class StoreAccess {

	public static void setGooglePlayPaid(boolean paid) {
		IabHelper.paid = paid;
		if (!paid) {
			IabHelper.owned.clear();
			IabHelper.prices.clear();
		}
	}

	public static void ownOnGooglePlay(String sku) {
		IabHelper.owned.add(sku);
	}

	public static void priceOnGooglePlay(String sku, String price) {
		IabHelper.prices.put(sku, price);
	}
}
