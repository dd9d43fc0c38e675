// Stand-in for the Google Play billing helper's Purchase: the SKU bought, with no developer payload.
package com.zenrodor.inapps;

public class Purchase {

	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return "";
	}
}
