// Stand-in for Amazon's in-app purchasing service (amazon-appstore-sdk, not served by the
// registry): no store is reached, and each request is answered at once to the registered listener
// as for a known user who has paid for nothing. Every asked product is unavailable, a purchase
// fails, and the purchase updates list the owned items, none unless code among the tests adds one.
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public final class PurchasingService {

	static final List<String> owned = new ArrayList<String>();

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
		listener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL,
				skus, new HashMap<String, com.amazon.device.iap.model.Product>()));
		return id;
	}

	public static RequestId purchase(String sku) {
		RequestId id = new RequestId();
		listener.onPurchaseResponse(new PurchaseResponse(id, USER, PurchaseResponse.RequestStatus.FAILED, null));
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
