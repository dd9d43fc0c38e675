// Stand-in for the Google Play billing helper's SkuDetails: a product's price text.
package com.zenrodor.inapps;

public class SkuDetails {

	private final String price;

	SkuDetails(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
