/*
 * Receives the Amazon in-app purchasing callbacks and turns each one into updates on the owning
 * InAppsAmazonV2. It stores the user id and marketplace, fills the owner's current operation with
 * prices, owned SKUs or an error code, and notifies the owner's listener. Success paths go through
 * owner.deliverPrices, which reports only while the owner is not restoring. Failure paths set
 * isOk, errMsg and errorCode themselves and call the listener directly. Every handler except
 * onUserDataResponse needs owner.operation to have been set by one of the owner's do... calls
 * before the request went out.
 */
package com.zenrodor.inapps;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashMap;
import java.util.Map;

class AmazonPurchaseListener implements PurchasingListener {
    
    /**
     * Shared state: this listener writes the owner's package-private userId, marketplace,
     * restoring and operation fields and calls back through its listener field.
     */
    private final InAppsAmazonV2 owner;
    
    AmazonPurchaseListener(InAppsAmazonV2 inappsv2) {
        owner = inappsv2;
    }
    
    @Override
    public void onUserDataResponse(final UserDataResponse userDataResponse) {

        Log.d("", "onGetUserDataResponse: requestId (" + userDataResponse.getRequestId()
                + ") userIdRequestStatus: "
                + userDataResponse.getRequestStatus() + ")");

        final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();

        // Only this reply fills userId, which the owner checks before each request. A FAILED or
        // NOT_SUPPORTED reply clears it, so later requests fail at once with 4096.
        switch (status) {
            case SUCCESSFUL:
                Log.d("", "onUserDataResponse: get user id ("
                        + userDataResponse.getUserData().getUserId()
                        + ", marketplace ("
                        + userDataResponse.getUserData().getMarketplace()
                        + ") ");

                owner.userId = userDataResponse.getUserData().getUserId();
                owner.marketplace = userDataResponse.getUserData().getMarketplace();
                break;
            case FAILED:
            case NOT_SUPPORTED:
                owner.userId = null;
                owner.marketplace = null;
                break;
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {

        final  ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();

        Log.d("", "onProductDataResponse: RequestStatus ("
                + status + ")");

        switch (status) {
            case SUCCESSFUL:

                // One unavailable SKU fails the whole query with 4099, the same code used for
                // INVALID_SKU below, and no prices are delivered. Asking for {a, b} with b
                // unavailable reports nothing for a either.
                if (productDataResponse.getUnavailableSkus().size() > 0) {

                    owner.operation.isOk = false;
                    owner.operation.errMsg = "";
                    owner.operation.errorCode = 4099;

                    if (owner.listener != null) {

                        owner.listener.onInAppsResponse(owner.operation);
                    }
                }
                else {

                    // Maps each key to its price text; deliverPrices copies the entries into
                    // operation.skusPrice and empties this map as it goes.
                    HashMap<String, String> tmpPrices = new HashMap<String, String>();

                    final Map<String, Product> products = productDataResponse.getProductData();

                    for(final String key : products.keySet()) {

                        final Product product = products.get(key);

                        tmpPrices.put(key, String.valueOf(product.getPrice().getValue()));

                        Log.d("", String.format(
                                "Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n"
                                , product.getTitle()
                                , product.getProductType().toString()
                                , product.getSku()
                                , product.getPrice()
                                , product.getDescription()
                        ));
                    }

                    // doGetInAppInfo set restoring to false before the request, so this reports
                    // success and the prices to the listener.
                    owner.deliverPrices(tmpPrices);
                }

                break;
            case FAILED:
            case NOT_SUPPORTED:
                owner.operation.isOk = false;
                owner.operation.errMsg = "";
                owner.operation.errorCode = 4096;

                if (owner.listener != null) {

                    owner.listener.onInAppsResponse(owner.operation);
                }

                break;
        }
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {

        final String requestId = purchaseResponse.getRequestId().toString();
        final String userId = purchaseResponse.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();

        Log.d("", "onPurchaseResponse: requestId (" + requestId
                + ") userId (" + userId
                + ") purchaseRequestStatus ("
                + status + ")");

        switch (status) {
            case SUCCESSFUL:

                purchaseResponse.getReceipt();

                // A successful purchase also refreshes the stored user id and marketplace from the
                // reply.
                owner.userId = purchaseResponse.getUserData().getUserId();
                owner.marketplace = purchaseResponse.getUserData().getMarketplace();

                // There are no prices to pass here; since doInAppPurchase cleared restoring,
                // deliverPrices marks the operation ok and calls the listener.
                owner.deliverPrices(null);

                break;

            case ALREADY_PURCHASED:

                // Only this case sets alreadyOwn; the other failure branches leave whatever value
                // the operation already had.
                owner.operation.alreadyOwn = true;
                owner.operation.isOk = false;
                owner.operation.errMsg = "";
                owner.operation.errorCode = 39321;

                if (owner.listener != null) {

                    owner.listener.onInAppsResponse(owner.operation);
                }

                break;
            case INVALID_SKU:

                owner.operation.isOk = false;
                owner.operation.errMsg = "";
                owner.operation.errorCode = 4099;

                if (owner.listener != null) {

                    owner.listener.onInAppsResponse(owner.operation);
                }

                break;

            case FAILED:
            case NOT_SUPPORTED:
                owner.operation.isOk = false;
                owner.operation.errMsg = "";
                owner.operation.errorCode = 4096;

                if (owner.listener != null) {

                    owner.listener.onInAppsResponse(owner.operation);
                }

                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {

        Log.d("", "onPurchaseUpdatesResponse: requestId ("
                + purchaseUpdatesResponse.getRequestId()
                + ") purchaseUpdatesResponseStatus ("
                + purchaseUpdatesResponse.getRequestStatus()
                + ") userId ("
                + purchaseUpdatesResponse.getUserData().getUserId()
                + ")");

        switch (purchaseUpdatesResponse.getRequestStatus()) {
            case SUCCESSFUL:

                owner.userId = purchaseUpdatesResponse.getUserData().getUserId();
                owner.marketplace = purchaseUpdatesResponse.getUserData().getMarketplace();

                // Only ENTITLED receipts count; other product types are skipped. SKUs are appended
                // to operation.skus, which doInAppsRestore cleared, so each page adds to the ones
                // before it.
                for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {

                    if (receipt.getProductType() == ProductType.ENTITLED) {

                        owner.operation.skus.add(receipt.getSku());
                    }
                }

                // Replies come in pages: while hasMore is true the next page is requested and
                // restoring stays true, so the deliverPrices call below does nothing. Only the
                // last page clears restoring, so the listener is called once with every collected
                // SKU. With two pages, the single report comes after the second.
                if (purchaseUpdatesResponse.hasMore())
                    PurchasingService.getPurchaseUpdates(false);
                else
                    owner.restoring = false;

                owner.deliverPrices(null);

                break;

            // A failure on any page reports 4096 at once, with restoring still true and SKUs from
            // earlier pages kept in operation.skus.
            case FAILED:
            case NOT_SUPPORTED:
                owner.operation.isOk = false;
                owner.operation.errMsg = "";
                owner.operation.errorCode = 4096;

                if (owner.listener != null) {

                    owner.listener.onInAppsResponse(owner.operation);
                }

                break;
        }
    }
}
