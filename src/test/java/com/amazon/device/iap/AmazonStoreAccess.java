package com.amazon.device.iap;

/**
 * Test code alone gives the Amazon stand-in's user an owned item.
 */
public class AmazonStoreAccess {

	public static void own(String sku) {
		PurchasingService.owned.add(sku);
	}

	public static void reset() {
		PurchasingService.owned.clear();
	}
}
