/*
 * Shows one pack, and its bundle when one is found, with their store prices, and runs the chosen
 * purchase through a single store helper. onCreate builds the screen and sends one price request
 * that covers both SKUs. buy sends a purchase request. Both answers come back to onInAppsResponse,
 * which tells them apart by the operation code set on the request. A confirmed or already-owned
 * purchase is recorded in the database and on the Pack objects before the result is set and the
 * activity finishes; a refusal shows an alert and leaves the screen open.
 */
package com.belberex.bebops;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belberex.bebops.core.PackUtils;
import com.belberex.bebops.model.Pack;
import com.belberex.bebops.model.Promo;
import com.zenrodor.inapps.IabHelper;
import com.zenrodor.inapps.InAppsAmazonV2;
import com.zenrodor.inapps.InAppsAndroidV2;
import com.zenrodor.inapps.InAppsClientInterface;
import com.zenrodor.inapps.InAppsInterface;
import com.zenrodor.inapps.InAppsOperation;

import java.util.ArrayList;

/**
 * Offers the pack in the "pack" extra, and its bundle when the pack's defaultPromo names a stored
 * promo. A purchase the store confirms marks the packs bought and returns RESULT_OK with "buy" and
 * the bought packs' inAppIds in "packs", so that Main queues their downloads.
 */
public class Purchase extends Activity implements InAppsClientInterface {

	/**
	 * Operation codes are written on each request and read back in onInAppsResponse, since prices
	 * and purchases answer through the same callback.
	 */
	static final int OPERATION_PRICES = 1;
	static final int OPERATION_BUY = 2;

	private InAppsInterface inAppsHelper;
	/**
	 * The helper that handles activity results; onActivityResult offers it every result first.
	 */
	private IabHelper iabHelper;
	private Pack pack;
	/**
	 * Null unless the pack has a defaultPromo and the database returns a promo for it, so every
	 * bundle branch checks it.
	 */
	private Promo bundle;
	private TextView packPrice;
	private TextView bundlePrice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppSettings.getIDLayout("purchase"));

		// The store is chosen as in Settings.
		if (AppSettings.isKindle) {
			inAppsHelper = new InAppsAmazonV2(this);
		} else {
			inAppsHelper = new InAppsAndroidV2(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY");
		}
		iabHelper = inAppsHelper.getHelper();

		// The "pack" extra selects the pack from AppSettings.packs, so the caller must supply it.
		pack = AppSettings.packs.get(getIntent().getIntExtra("pack", -1));
		if (pack.defaultPromo != null) {
			bundle = AppSettings.dbManager.getPromoByInApp(pack.defaultPromo);
		}

		View box = findViewById(AppSettings.getID("box"));
		FrameLayout.LayoutParams boxLp = (FrameLayout.LayoutParams) box.getLayoutParams();
		// The box keeps a 900 by 520 design size scaled to the stage; with a stageScale of 0.5 it
		// becomes 450 by 260 pixels.
		boxLp.width = (int) (900 * AppSettings.stageScale);
		boxLp.height = (int) (520 * AppSettings.stageScale);
		box.setLayoutParams(boxLp);

		TextView packTitle = (TextView) findViewById(AppSettings.getID("packTitle"));
		packTitle.setText(pack.packTitle);
		packPrice = (TextView) findViewById(AppSettings.getID("packPrice"));
		bundlePrice = (TextView) findViewById(AppSettings.getID("bundlePrice"));
		for (String id : new String[] { "packTitle", "packPrice", "bundlePrice", "txtBuyPack", "txtBuyBundle" }) {
			TextView t = (TextView) findViewById(AppSettings.getID(id));
			t.setTypeface(AppSettings.font);
			// Text scales with the screen: a sizeRatio of 1.5 gives 24 sp.
			t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * AppSettings.sizeRatio);
		}

		((ImageView) findViewById(AppSettings.getID("packPromo")))
				.setImageBitmap(PackUtils.getPackPromo(pack.packIdentifier, pack.packVersion));
		findViewById(AppSettings.getID("btBuyPack")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				buy(pack.inAppId);
			}
		});

		// One request gathers the pack's SKU now and the bundle's SKU below, so a single store
		// call prices both.
		InAppsOperation prices = new InAppsOperation();
		prices.operation = OPERATION_PRICES;
		prices.skus.add(pack.inAppId);

		// The bundle offer is made visible, and its SKU priced, only when a bundle was found.
		if (bundle != null) {
			findViewById(AppSettings.getID("bundleOffer")).setVisibility(View.VISIBLE);
			((ImageView) findViewById(AppSettings.getID("bundlePromo")))
					.setImageBitmap(PackUtils.getBundlePromo(bundle.promoIdentifier, bundle.promoVersion));
			findViewById(AppSettings.getID("btBuyBundle")).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					buy(bundle.inAppId);
				}
			});
			prices.skus.add(bundle.inAppId);
		}

		findViewById(AppSettings.getID("btClose")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Sent last, once the SKU list is complete.
		inAppsHelper.doGetInAppInfo(prices, this);
	}

	final void buy(String sku) {
		// The tap is logged with its SKU before the store is asked.
		AppSettings.sendAnalyticsEvent(this, "Purchase", "UserAction", "BuyTouched_" + sku);
		InAppsOperation operation = new InAppsOperation();
		operation.operation = OPERATION_BUY;
		operation.skus.add(sku);
		inAppsHelper.doInAppPurchase(this, operation, this);
	}

	@Override
	public void onInAppsResponse(InAppsOperation operation) {
		switch (operation.operation) {
		case OPERATION_PRICES:
			if (operation.isOk) {
				// If a SKU is missing from the answer, that price text stays as the layout set it.
				if (operation.skusPrice.containsKey(pack.inAppId)) {
					packPrice.setText(operation.skusPrice.get(pack.inAppId));
				}
				if (bundle != null && operation.skusPrice.containsKey(bundle.inAppId)) {
					bundlePrice.setText(operation.skusPrice.get(bundle.inAppId));
				}
			}
			break;
		case OPERATION_BUY:
			// A store that reports the item as already owned is treated like a sale, so the packs
			// are marked bought either way.
			if (operation.isOk || operation.alreadyOwn) {
				// Each buy request carries exactly one SKU, added in buy.
				String sku = operation.skus.get(0);
				ArrayList<String> bought = new ArrayList<String>();
				// Buying the bundle yields every inAppId in bundle.packs; any other SKU yields the
				// shown pack alone.
				if (bundle != null && sku.equals(bundle.inAppId)) {
					bought.addAll(bundle.packs);
				} else {
					bought.add(pack.inAppId);
				}

				AppSettings.sendAnalyticsCommerceTransaction(this, sku, "BeBops", 1);
				for (String inApp : bought) {
					// Each bought inAppId must map to a Pack in packsByInApp. Both the database
					// flag and the in-memory isBuy are set, so screens agree without a reload.
					Pack p = AppSettings.packsByInApp.get(inApp);
					AppSettings.dbManager.setBuy(p.packIdentifier);
					p.isBuy = true;
					AppSettings.sendAnalyticsCommerceItem(this, sku, p.packTitle, p.inAppId, "Packs", 1);
				}

				Intent result = new Intent();
				result.putExtra("buy", true);
				result.putStringArrayListExtra("packs", bought);
				// The result is set before finish so the caller receives it.
				setResult(RESULT_OK, result);
				finish();
			} else {
				String message = operation.errMsg;
				// A null or empty store message falls back to the PURCHASE_ERROR string.
				if (message == null || message.equals("")) {
					message = getResources().getString(AppSettings.getIDString("PURCHASE_ERROR"));
				}
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, AlertBox.class);
				Bundle extras = new Bundle();
				extras.putString("message", message);
				extras.putString("buttonYellow", getResources().getString(AppSettings.getIDString("OK")));
				extras.putString("imageTop", "alert_top5");
				i.putExtras(extras);
				// The screen stays open behind the alert, so the user can retry or close.
				startActivityForResult(i, 0);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When there is a helper and it claims the result for its purchase flow, the activity's
		// default handling is skipped.
		if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Destroys the helper only if onCreate got far enough to make one.
		if (inAppsHelper != null) {
			inAppsHelper.destroy();
		}
	}
}
