/*
 * Opens Purchase from a locked sample in Main and drives it with the store states each test sets:
 * unpaid refuses, while paid confirms and returns the prices set. Confirmed results are handed
 * back to Main to check the queued download. The Google Play helper is used by default, and the
 * Amazon one when isKindle is set. After each test both stores return to unpaid.
 */
package com.belberex.bebops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.amazon.device.iap.AmazonStoreAccess;
import com.zenrodor.inapps.StoreAccess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1366dp-h768dp-land-mdpi")
public class PurchaseTest extends StageTestBase {

	@After
	public void unpaid() {
		StoreAccess.setGooglePlayPaid(false);
		AmazonStoreAccess.reset();
	}

	private Intent purchaseIntent;

	/** A tap on a locked sample opens Purchase for its pack, as Main starts it. */
	private Purchase openPurchase() {
		tapPack(0);
		tapSample(2);
		// The intent Main launched for a result is captured, so the same intent can build Purchase
		// and later carry its result back.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Main.ACTION_INAPP, started.requestCode);
		assertEquals(Purchase.class.getName(), started.intent.getComponent().getClassName());
		purchaseIntent = started.intent;
		Purchase purchase = Robolectric.buildActivity(Purchase.class, purchaseIntent).setup().get();
		// Lets the price request's answer arrive before the test reads the screen.
		settle();
		return purchase;
	}

	@Test
	public void aRefusedPurchaseShowsTheStoresMessageAndBuysNothing() {
		Purchase purchase = openPurchase();
		// Pack 0's title is shown, and its bundle offer is visible because the pack names a promo.
		assertEquals("Street Band", ((android.widget.TextView) purchase.findViewById(AppSettings.getID("packTitle"))).getText().toString());
		assertEquals(View.VISIBLE, purchase.findViewById(AppSettings.getID("bundleOffer")).getVisibility());

		// Unpaid, the store refuses the purchase with its own message.
		purchase.findViewById(AppSettings.getID("btBuyPack")).performClick();

		Intent alert = shadowOf(purchase).getNextStartedActivity();
		assertEquals(AlertBox.class.getName(), alert.getComponent().getClassName());
		// The store's own message is shown rather than PURCHASE_ERROR, under alert_top5.
		assertEquals("Billing unavailable", alert.getStringExtra("message"));
		assertEquals("alert_top5", alert.getStringExtra("imageTop"));
		// The refusal leaves Purchase open and pack 1 unbought.
		assertFalse(purchase.isFinishing());
		assertFalse(AppSettings.dbManager.getBuy(1));
	}

	@Test
	public void aConfirmedPurchaseMarksThePackBoughtAndMainQueuesItsDownload() {
		StoreAccess.setGooglePlayPaid(true);
		StoreAccess.priceOnGooglePlay("com.belberex.bebops.p1", "$0.99");
		StoreAccess.priceOnGooglePlay("com.belberex.bebops.b1", "$1.99");
		Purchase purchase = openPurchase();
		// Prices come from the store's answer as set above, currency text included.
		assertEquals("$0.99", ((android.widget.TextView) purchase.findViewById(AppSettings.getID("packPrice"))).getText().toString());
		assertEquals("$1.99", ((android.widget.TextView) purchase.findViewById(AppSettings.getID("bundlePrice"))).getText().toString());

		purchase.findViewById(AppSettings.getID("btBuyPack")).performClick();

		// A confirmed buy finishes at once, with RESULT_OK, the database flag and the Pack's isBuy
		// all set.
		assertTrue(purchase.isFinishing());
		ShadowActivity shadow = shadowOf(purchase);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertTrue(AppSettings.dbManager.getBuy(1));
		assertTrue(AppSettings.packs.get(1).isBuy);

		// Handing the result to Main makes pack 1 the live download and shows the curtain.
		shadowOf(main).receiveResult(purchaseIntent, Activity.RESULT_OK, shadow.getResultIntent());
		assertEquals("com.belberex.bebops.p1", main.queueLive);
		assertEquals(View.VISIBLE, view("curtainFrame").getVisibility());
	}

	@Test
	public void onKindleTheAmazonStoreSellsThePack() {
		// isKindle is read in onCreate, so it must be set before Purchase opens.
		AppSettings.isKindle = true;
		AmazonStoreAccess.setPaid(true);
		AmazonStoreAccess.price("com.belberex.bebops.p1", "0.99");
		AmazonStoreAccess.price("com.belberex.bebops.b1", "1.99");
		Purchase purchase = openPurchase();
		assertEquals("0.99", ((android.widget.TextView) purchase.findViewById(AppSettings.getID("packPrice"))).getText().toString());

		purchase.findViewById(AppSettings.getID("btBuyPack")).performClick();

		assertTrue(purchase.isFinishing());
		assertTrue(AppSettings.dbManager.getBuy(1));
		shadowOf(main).receiveResult(purchaseIntent, Activity.RESULT_OK, shadowOf(purchase).getResultIntent());
		assertEquals("com.belberex.bebops.p1", main.queueLive);
	}
}
