package com.amazon.device.iap;

/**
 * Test code alone sets the Amazon stand-in to paid, gives its user an owned item, or gives a
 * product its price.
 */
public class AmazonStoreAccess {

	public static void setPaid(boolean paid) {
		PurchasingService.paid = paid;
	}

	public static void own(String sku) {
		PurchasingService.owned.add(sku);
	}

	public static void price(String sku, String price) {
		PurchasingService.prices.put(sku, price);
	}

	public static void reset() {
		PurchasingService.paid = false;
		PurchasingService.owned.clear();
		PurchasingService.prices.clear();
	}
}
