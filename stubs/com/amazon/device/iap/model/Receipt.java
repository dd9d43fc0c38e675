// Stand-in for Amazon's in-app purchasing Receipt: an owned SKU and its product type.
package com.amazon.device.iap.model;

public final class Receipt {

	private final String sku;
	private final ProductType productType;

	public Receipt(String sku, ProductType productType) {
		this.sku = sku;
		this.productType = productType;
	}

	public String getSku() {
		return sku;
	}

	public ProductType getProductType() {
		return productType;
	}
}
