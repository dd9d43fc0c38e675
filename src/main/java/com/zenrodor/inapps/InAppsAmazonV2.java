/*
 * Implements InAppsInterface on the Amazon purchasing service. The constructor registers an
 * AmazonPurchaseListener and asks for user data, and every request depends on the userId that this
 * reply fills in. While userId is null, each do... method fails at once with 4096 through the
 * given callback. Otherwise it stores the operation and callback in fields and sends a request;
 * the listener answers through these fields or through deliverPrices.
 */
package com.zenrodor.inapps;

import android.app.Activity;
import android.content.Context;

import com.amazon.device.iap.PurchasingService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InAppsAmazonV2 implements InAppsInterface {

    String userId;
    String marketplace;
    /**
     * True only while a restore is collecting pages; deliverPrices reports nothing during that
     * time.
     */
    boolean restoring = false;
    InAppsOperation operation;
    InAppsClientInterface listener;

    public InAppsAmazonV2(Context con) {

        PurchasingService.registerListener(con, new AmazonPurchaseListener(this));
        PurchasingService.getUserData();
    }

    public IabHelper getHelper() {

        return null;
    }

    public void destroy() {

    }

    /**
     * Setup counts as done once a user-data reply has succeeded.
     */
    public boolean isSetupSuccessful() {

        return (userId != null);
    }

    public void doInAppPurchase(final Activity act, final InAppsOperation opt, final InAppsClientInterface callback) {

        if (userId == null) {

            opt.isOk = false;
            opt.errMsg = "";
            opt.errorCode = 4096;

            if (callback != null) {

                callback.onInAppsResponse(opt);
            }
        }
        else {

            restoring = false;
            operation = opt;
            listener = callback;

            // Only the first SKU of the operation is bought.
            PurchasingService.purchase(operation.skus.get(0));
        }
    }

    public void doGetInAppInfo(final InAppsOperation opt, final InAppsClientInterface callback) {

        if (userId == null) {

            opt.isOk = false;
            opt.errMsg = "";
            opt.errorCode = 4096;

            if (callback != null) {

                callback.onInAppsResponse(opt);
            }
        }
        else {

            restoring = false;
            operation = opt;
            listener = callback;

            // Copying into a Set means a SKU listed twice is requested only once.
            Set<String> aSet = new HashSet<String>();

            for (String s : operation.skus) {
                aSet.add(s);
            }

            PurchasingService.getProductData(aSet);
        }
    }

    public void doInAppsRestore(final InAppsOperation opt, final InAppsClientInterface callback) {

        if (userId == null) {

            opt.isOk = false;
            opt.errMsg = "";
            opt.errorCode = 4096;

            if (callback != null) {

                callback.onInAppsResponse(opt);
            }
        }
        else {

            operation = opt;
            // Cleared so that the list ends up holding only the owned SKUs from the purchase
            // updates.
            operation.skus.clear();

            restoring = true;
            listener = callback;

            PurchasingService.getPurchaseUpdates(false);
        }
    }

    /**
     * Success path shared by the product data, purchase and restore replies. Unless restoring, it
     * marks the operation ok, moves any prices into operation.skusPrice and notifies the listener.
     * With prices null only the status is set. The loop removes each entry, so the caller's map
     * ends up empty.
     */
    final void deliverPrices(HashMap<String, String> prices) {

        if (!restoring) {

            operation.errorCode = 0;
            operation.isOk = true;
            operation.errMsg = "";

            if (prices != null) {

                for (Iterator<Map.Entry<String, String>> it = prices.entrySet().iterator(); it.hasNext();) {

                    Map.Entry<String, String> thisEntry = it.next();
                    operation.skusPrice.put(thisEntry.getKey().toString(), thisEntry.getValue().toString());
                    it.remove();
                }
            }

            if (listener != null) {

                listener.onInAppsResponse(operation);
            }
        }
    }
}
