// Stand-in for Amazon's in-app purchasing service (amazon-appstore-sdk, not served by the
// registry): no store is reached, and each request is answered at once to the registered listener
// as for a known user who has paid for nothing. An asked product is unavailable unless code among
// the tests gives it a price, a purchase fails unless that code sets the store to paid (then it
// succeeds with its receipt, or is already purchased for an owned SKU), and the purchase updates
// list the owned items, none unless that code adds one.
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {

	/** When set, a purchase succeeds and its SKU becomes owned. */
	static boolean paid = false;
	static final List<String> owned = new ArrayList<String>();
	/** The products that have data, with their price. */
	static final Map<String, String> prices = new HashMap<String, String>();

	private static final UserData USER = new UserData("local-user", "US");
	private static PurchasingListener listener;

	public static void registerListener(Context context, PurchasingListener purchasingListener) {
		listener = purchasingListener;
	}

	public static RequestId getUserData() {
		RequestId id = new RequestId();
		listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, USER));
		return id;
	}

	public static RequestId getProductData(Set<String> skus) {
		RequestId id = new RequestId();
		Set<String> unavailable = new HashSet<String>();
		Map<String, Product> products = new HashMap<String, Product>();
		for (String sku : skus) {
			if (prices.containsKey(sku)) {
				products.put(sku, new Product(sku, ProductType.ENTITLED, sku, "", new Price(new BigDecimal(prices.get(sku)))));
			} else {
				unavailable.add(sku);
			}
		}
		listener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL,
				unavailable, products));
		return id;
	}

	public static RequestId purchase(String sku) {
		RequestId id = new RequestId();
		if (!paid) {
			listener.onPurchaseResponse(new PurchaseResponse(id, USER, PurchaseResponse.RequestStatus.FAILED, null));
		} else if (owned.contains(sku)) {
			listener.onPurchaseResponse(new PurchaseResponse(id, USER, PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null));
		} else {
			owned.add(sku);
			listener.onPurchaseResponse(new PurchaseResponse(id, USER, PurchaseResponse.RequestStatus.SUCCESSFUL,
					new Receipt(sku, ProductType.ENTITLED)));
		}
		return id;
	}

	public static RequestId getPurchaseUpdates(boolean reset) {
		RequestId id = new RequestId();
		List<Receipt> receipts = new ArrayList<Receipt>();
		for (String sku : owned) {
			receipts.add(new Receipt(sku, ProductType.ENTITLED));
		}
		listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id,
				PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, USER, receipts, false));
		return id;
	}
}
