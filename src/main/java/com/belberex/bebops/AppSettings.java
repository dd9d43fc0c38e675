/*
 * Holds app-wide mutable state in static fields, such as the context, font, database manager,
 * screen and stage scaling, and loaded packs, plus helpers that use it. The getID* lookups resolve
 * resource names through the stored context, so context must be set before they run or before any
 * view code that calls them runs. Error reports go to a background thread through sendMail.
 * Analytics calls share lazily created, cached trackers: view and event hits go to the app
 * tracker, while commerce transactions and items go to both the app and ecommerce trackers.
 */
package com.belberex.bebops;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.belberex.bebops.core.DbManager;
import com.belberex.bebops.model.Pack;
import com.belberex.bebops.model.TransitionSpriteInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppSettings {

	public static final long SPOTLIGHT_SPEED = 60;

	public static final int TAG_SPOTLIGHT_DIM = 0;
	public static final int TAG_SPOTLIGHT_1 = 1;
	public static final int TAG_SPOTLIGHT_2 = 2;
	public static final int TAG_SPOTLIGHT_3 = 3;

	public static final String logName = "BEBOPS";
	public static Context context;
	public static Typeface font;
	public static DbManager dbManager;
	public static File dataRoot;
	public static Main main;

	public static HashMap<String, String> validLangs = new HashMap<String, String>();

	public static boolean isTab = false;
	public static String pushDisplayMessageAction = "com.belberex.bebops.DISPLAY_MESSAGE";

	public static String urlBase = "http://www.studio.example/CDN/bebops/";
	public static String urlFeedback = "http://203.0.113.10/API/Feedback/message.php";

	public static boolean isKindle = false;

	public static String appVersion;
	public static float density = 1.0f;
	public static int currentPack = -1;
	/**
	 * Multiplies sp text sizes, so AlertBox's 14 sp message becomes 21 sp at a ratio of 1.5.
	 */
	public static float sizeRatio = 1.0f;

	public static int sWidth = 0;
	public static float backgroundW =1363;
	public static float backgroundH = 768;
	/**
	 * Multiplies design-unit sizes into pixels, as AlertBox does for its 484x370 box. The default
	 * of 1 leaves sizes unscaled.
	 */
	public static float stageScale = 1;
	public static int stageH = 630;
	public static float backTranslation = 0;
	public static final Point personSize = new Point(180,235);

	public static float scrollHeight = 130;
	public static float categoryItemHeight = 130;

	public static float sampleItemHeight=130;
	public static float sampleItemWidth=106;
	public static float scrollTolerance = 160;

	public static float personCenterVerticalOffset = 25;

	public static int screenWidth;
	public static int screenHeight;

	public static float volumeWidth = 110;
	public static float volumeHeight = 432;

	public static float curtainsHeight = 330;
	public static float stageDraggableHeight = 230;

	public static Bitmap transitionSheet;
	public static TransitionSpriteInfo transitionInfo;

	/**
	 * Packs are indexed two ways, by integer key and by string key, plus a separate list of
	 * integers whose order the maps do not keep.
	 */
	public static HashMap<Integer, Pack> packs = new HashMap<Integer, Pack>();
	public static HashMap<String, Pack> packsByInApp = new HashMap<String, Pack>();
	public static ArrayList<Integer> packsOrded = new ArrayList<Integer>();

	/**
	 * Returns immediately. Each call starts a fresh thread, with no queue and no limit on
	 * concurrent sends.
	 */
	public static void sendMail(final String error){

		Thread t = new Thread(new AppSettings$1(error));
		t.start();

	}
	
	/**
	 * Every getID* variant looks the name up through getIdentifier in the stored context's package
	 * and returns 0 when no resource of that type matches. The variants differ only in the
	 * resource type string.
	 */
	public static int getIDDrawable(String res){
		return context.getResources().getIdentifier(res, "drawable",context.getPackageName());
	}
	
	public static int getIDString(String res){
		return context.getResources().getIdentifier(res, "string",context.getPackageName());
	}

	public static int getID(String res){
		return context.getResources().getIdentifier(res, "id",context.getPackageName());
	}

	public static int getIDLayout(String res){
		return context.getResources().getIdentifier(res, "layout",context.getPackageName());
	}

	public static int getIDAnim(String res){
		return context.getResources().getIdentifier(res, "anim",context.getPackageName());
	}
	
	public static int getIDAnimator(String res){
		return context.getResources().getIdentifier(res, "animator",context.getPackageName());
	}
	
	public static int getIDStyle(String res){
		return context.getResources().getIdentifier(res, "style", context.getPackageName());
	}
	
	public static int getIDRaw(String res){
		return context.getResources().getIdentifier(res, "raw", context.getPackageName());
	}

	/**
	 * Reflects over the generated R$styleable class of the given context's package and returns the
	 * static int[] field with exactly that name. It returns null when the class or field is absent
	 * or when any Throwable occurs, including a field that is not an int[].
	 */
	public static final int[] getResourceDeclareStyleableIntArray(Context context, String name) {
		try {
			//use reflection to access the resource class
			Field[] fields2 = Class.forName(context.getPackageName() + ".R$styleable").getFields();

			//browse all fields
			for (Field f : fields2) {
				//pick matching field
				if (f.getName().equals(name)) {
					//return as int array
					int[] ret = (int[]) f.get(null);
					return ret;
				}
			}
		} catch (Throwable t) {
		}

		//return null if not found
		return null;
	}

	public static int GENERAL_TRACKER = 0; //app tracker

	/**
	 * Holds one tracker per tracker name, filled on first request. The synchronized getTracker
	 * guards access so concurrent first calls cannot create two trackers.
	 */
	private static HashMap<AppSettings$TrackerName, Tracker> trackers = new HashMap<AppSettings$TrackerName, Tracker>();

	// get tracker used to track app analytics
	private synchronized static Tracker getTracker(AppSettings$TrackerName trackerId, Activity a) {
		// A tracker is created only on the first request for its name. Later calls, even from
		// other activities, get the cached instance.
		if (!trackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(a);
			analytics.getLogger().setLogLevel(0);

			Tracker t;

			// The app tracker uses a fixed property id, while the other two load their
			// configuration from the XML resources global_tracker and ecommerce_tracker.
			if(trackerId == AppSettings$TrackerName.APP_TRACKER){
				t = analytics.newTracker("UA-00000000-0");
			}else if(trackerId == AppSettings$TrackerName.GLOBAL_TRACKER) {
				int resId = a.getResources().getIdentifier("global_tracker", "xml", a.getPackageName());
				t = analytics.newTracker(resId);
			}else{//ECOMMERCE_TRACKER
				int resId = a.getResources().getIdentifier("ecommerce_tracker", "xml", a.getPackageName());
				t = analytics.newTracker(resId);
			}

			// Advertising id collection is switched on for every tracker before it is cached.
			t.enableAdvertisingIdCollection(true);
			trackers.put(trackerId, t);
		}
		return trackers.get(trackerId);
	}

	// track views of the app
	public static void sendAnalyticsView(Activity a, String screenName) {
		Tracker ti = getTracker(AppSettings$TrackerName.APP_TRACKER, a);
		// The screen name stays set on the shared app tracker, so later hits from it carry the
		// same name until it is set again.
		ti.setScreenName(screenName);
		ti.send(new HitBuilders.AppViewBuilder().build());
	}

	// track events in app or custom dimensions
	// e.g. click a button, play sound, show an image etc
	public static void sendAnalyticsEvent(Activity a, String cat, String action, String label) {
		Tracker ti = getTracker(AppSettings$TrackerName.APP_TRACKER, a);
		ti.send(new HitBuilders.EventBuilder()
		.setCategory(cat)
		.setAction(action)
		.setLabel(label)
		.build());

	}

	// track ecommerce transactions made in app
	public static void sendAnalyticsCommerceTransaction(Activity a, String oId, String name, double qty) {

		// The order id becomes the transaction id and the name becomes the affiliation. qty is
		// sent as revenue, with tax and shipping at 0 and currency USD.
		Map<String, String> paramsT = (new HitBuilders.TransactionBuilder().setTransactionId(oId)
				.setAffiliation(name)
				.setRevenue(qty)
				.setTax(0D)
				.setShipping(0D)
				.setCurrencyCode("USD")).build();
		// The same hit map goes to both trackers, so each transaction is recorded in both.
		Tracker appTracker = getTracker(AppSettings$TrackerName.APP_TRACKER, a);
		Tracker ecTracker = getTracker(AppSettings$TrackerName.ECOMMERCE_TRACKER, a);
		// send to app tracker
		appTracker.send(paramsT);
		// send to ecommerce tracker
		ecTracker.send(paramsT);

	}

	// track ecommerce items linked to transactions or parts of transactions
	public static void sendAnalyticsCommerceItem(Activity a, String tag, String productTitle, String sku, String cat, double fixedPrice) {
		// Each item is sent as quantity 1 at fixedPrice under transaction id tag, which links it
		// to a transaction sent with the same id.
		Map<String, String> param = (new HitBuilders.ItemBuilder().setTransactionId(tag)
				.setName(productTitle)
				.setSku(sku)
				.setCategory(cat)
				.setPrice(fixedPrice)
				.setQuantity(1l)
				.setCurrencyCode("USD")).build();
		Tracker appTracker = getTracker(AppSettings$TrackerName.APP_TRACKER, a);
		Tracker ecTracker = getTracker(AppSettings$TrackerName.ECOMMERCE_TRACKER, a);
		// send to app tracker
		appTracker.send(param);
		// send to ecommerce tracker
		ecTracker.send(param);
	}
}
