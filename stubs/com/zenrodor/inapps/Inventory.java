// Stand-in for the Google Play billing helper's Inventory: the owned SKUs, and product details by
// SKU in skuMap (none here).
package com.zenrodor.inapps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

	public Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	private final List<String> ownedSkus;

	Inventory(List<String> ownedSkus) {
		this.ownedSkus = ownedSkus;
	}

	public boolean hasDetails(String sku) {
		return skuMap.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public List<String> getOwnedSkus() {
		return new ArrayList<String>(ownedSkus);
	}
}
