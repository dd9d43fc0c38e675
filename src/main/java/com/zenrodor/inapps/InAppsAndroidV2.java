/*
 * Implements InAppsInterface on Google Play billing through an IabHelper. The constructor starts
 * helper setup, and its asynchronous result sets setupDone; until that is true every request fails
 * at once with 4096. Each do... method stores the operation and callback in the operation and
 * listener fields and starts a helper call. The matching inner listener then fills in that
 * operation and calls back through the fields. When starting the call throws, the error goes to
 * the new callback, and most branches put the fields back to the earlier request's values.
 */
package com.zenrodor.inapps;

import android.app.Activity;

import java.util.Iterator;
import java.util.List;

public class InAppsAndroidV2 implements InAppsInterface {

	IabHelper helper;
	boolean setupDone = false;
	InAppsOperation operation;
	InAppsClientInterface listener;
	
	public InAppsAndroidV2(Activity act, String pubKey) {
		
		helper = new IabHelper(act, pubKey);
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			
			public void onIabSetupFinished(IabResult result) {
				
				// Reset before the check, so a failed setup, or a helper already cleared by
				// destroy, leaves setupDone false.
				setupDone = false;
				
				if (result.isSuccess()) {
					
					if (helper != null) {
						
						setupDone = true;
					}
				}
			}
		});
	}

    final boolean verifyPurchase(Purchase p) {

    	p.getDeveloperPayload();
    	boolean returnValue = true;

    	return returnValue;
    }

	public void doInAppPurchase(Activity act, final InAppsOperation opt, final InAppsClientInterface callback) {

        if (!setupDone) {
        	
			opt.isOk = false;
			opt.errMsg = "";
			opt.errorCode = 4096;
			
			if (callback != null) {
				
				callback.onInAppsResponse(opt);
			}
        }
        else {

        	// The helper refuses a request while an earlier one is pending, whose answer must
        	// still reach that request's operation and callback.
        	final InAppsOperation pendingOperation = operation;
        	final InAppsClientInterface pendingListener = listener;

            try {

				operation = opt;
				listener = callback;
				
				// Buys only the first SKU of the operation; the outcome arrives in
				// purchaseListener.
				helper.launchPurchaseFlow(act, operation.skus.get(0), 10001, purchaseListener);
            }
            catch (IllegalStateException e) {
            	
    			// A refusal from the helper gives 4097, which is reported on the new operation
    			// before the fields go back to the pending request.
    			operation.isOk = false;
    			operation.errMsg = "";
    			operation.errorCode = 4097;
    			
    			if (callback != null) {
    				
    				callback.onInAppsResponse(operation);
    			}

    			operation = pendingOperation;
    			listener = pendingListener;
			}
            catch (NullPointerException e) {
            	
    			// Reports 4096 and, unlike the branch above, keeps the new operation and callback
    			// in the fields.
    			operation.isOk = false;
    			operation.errMsg = "";
    			operation.errorCode = 4096;
    			
    			if (callback != null) {
    				
    				callback.onInAppsResponse(operation);
    			}
			}
        }
	}

	public void doGetInAppInfo(final InAppsOperation opt, final InAppsClientInterface callback) {
		
        if (!setupDone) {
        	
			opt.isOk = false;
			opt.errMsg = "";
			opt.errorCode = 4096;
			
			if (callback != null) {
				
				callback.onInAppsResponse(opt);
			}
        }
        else {
        	
        	final InAppsOperation pendingOperation = operation;
        	final InAppsClientInterface pendingListener = listener;

        	try {

				operation = opt;
				listener = callback;
				
        		// inventoryListener later reads prices for these SKUs from the returned Inventory.
        		helper.queryInventoryAsync(true, operation.skus, inventoryListener);
			}
        	catch (Exception e) {

	        	operation.isOk = false;
				operation.errMsg = "";
				operation.errorCode = 4096;
				
				if (callback != null) {
					
					callback.onInAppsResponse(operation);
				}

				operation = pendingOperation;
				listener = pendingListener;
			}
        }
	}

	public void doInAppsRestore(InAppsOperation opt, final InAppsClientInterface callback) {
		
        if (!setupDone) {
        	
			opt.isOk = false;
			opt.errMsg = "";
			opt.errorCode = 4096;
			
			if (callback != null) {
				
				callback.onInAppsResponse(opt);
			}
        }
        else {

        	final InAppsOperation pendingOperation = operation;
        	final InAppsClientInterface pendingListener = listener;

        	try {

				operation = opt;
				listener = callback;
				
        		// restoreListener appends the owned SKUs to operation.skus. The list is not
        		// cleared first, so any SKUs already in it stay at the front.
        		helper.queryInventoryAsync(restoreListener);
			}
        	catch (Exception e) {

	        	operation.isOk = false;
				operation.errMsg = "";
				operation.errorCode = 4096;
				
				if (callback != null) {
					
					callback.onInAppsResponse(operation);
				}

				operation = pendingOperation;
				listener = pendingListener;
			}
        }
	}

	// OUR INTERNAL LISTENERS
	
    private IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
    	
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	
          	// Any failure reports 39321 with the helper's message; response 7 also sets
          	// alreadyOwn.
          	if (result.isFailure()) {
          		
          		if (result.getResponse() == 7) {
          			
          			operation.alreadyOwn = true;
          		}
          		
    			operation.isOk = false;
    			operation.errMsg = result.getMessage();
    			operation.errorCode = 39321;
    		}
    		else if (verifyPurchase(purchase) == false) {
    			
    			operation.isOk = false;
    			operation.errMsg = "";
    			operation.errorCode = 4098;
    		}
    		else {

    			operation.isOk = true;
    			operation.errorCode = 0;
    			operation.errMsg = "";
    		}

    		// Every outcome, success or failure, reaches the listener once, through the fields set
    		// when the request began.
    		if (listener != null) {
    			
    			listener.onInAppsResponse(operation);
    		}
        }
    };

    private IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    	
    	public void onQueryInventoryFinished(IabResult result, Inventory inv) {

    		String price;
    		
    		if (result.isFailure()) {
    			
    			operation.isOk = false;
				operation.errMsg = result.getMessage();
				operation.errorCode = 39321;
    		}
    		else {
    			
    			// get prices
                if (inv.skuMap.size() > 0) {

					// Only requested SKUs that have details get a price; the others are left out
					// of skusPrice, and the call still counts as a success. For skus [a, b] with
					// details only for a, one entry is added, for a.
					for (String item : operation.skus) {

                    	if (inv.hasDetails(item)) {
                    		
                        	price = inv.getSkuDetails(item).getPrice();
                        	operation.skusPrice.put(item, price);
                    	}
                	}
				}
    			
    			operation.isOk = true;
				operation.errorCode = 0;
				operation.errMsg = "";
    		}

    		if (listener != null) {
    			
    			listener.onInAppsResponse(operation);
    		}
        }
    };
    
    private IabHelper.QueryInventoryFinishedListener restoreListener = new IabHelper.QueryInventoryFinishedListener() {
    	
    	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
    		
            // A null inventory fails with the result's message before anything is read from it.
            // With an inventory present, a failed result also reports 39321 and adds no SKUs.
            if (inv == null) {

    			operation.isOk = false;
				operation.errMsg = result.getMessage();
				operation.errorCode = 39321;
            }
            else {

    			// process purchased items
    			List<String> realItems = inv.getOwnedSkus();

        		if (result.isFailure()) {
        			
        			operation.isOk = false;
    				operation.errMsg = result.getMessage();
    				operation.errorCode = 39321;
        		}
    			else {
    				
    	    		// report purchased items
    	    		Iterator<String> iter = realItems.iterator();
    	    		
    	    		while (iter.hasNext()) {
    	    			
    	    			operation.skus.add(iter.next());
    	    		}
    	    		
    	    		// got'em all, we're done
    				operation.isOk = true;
    				operation.errorCode = 0;
    				operation.errMsg = "";
    			}
            }

    		if (listener != null) {
    			
    			listener.onInAppsResponse(operation);
    		}
        }
    };
    
	// ACCESSORS/DELEGATORS
    
	public boolean isSetupSuccessful() {
		
		return setupDone;
	}

	/**
	 * Returns null after destroy.
	 */
	public IabHelper getHelper() {
		
		return helper;
	}

	public void destroy() {
		
		// Because helper is cleared after dispose, a second call does nothing. An
		// IllegalArgumentException from dispose is ignored, and the field is still cleared.
		if (helper != null) {
			
			try {
				
				helper.dispose();
	        }
			catch (IllegalArgumentException e) {
			
			}
			
			helper = null;
		}
	}
}
