/*
 * Checks the Settings, Tips and AlertBox screens as Main opens them: store links, the feedback
 * form, purchase restore, tip cycling and alert buttons. Each screen is built from the intent its
 * opener started, and links are read from the data of the next started intent. After each test the
 * feedback address and both stores' states go back to what they were.
 */
package com.belberex.bebops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.amazon.device.iap.AmazonStoreAccess;
import com.sun.net.httpserver.HttpServer;
import com.zenrodor.inapps.StoreAccess;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1366dp-h768dp-land-mdpi")
public class ScreensTest extends StageTestBase {

	private final String feedbackAddress = AppSettings.urlFeedback;

	@After
	public void resetScreens() {
		AppSettings.urlFeedback = feedbackAddress;
		StoreAccess.setGooglePlayPaid(false);
		AmazonStoreAccess.reset();
	}

	private static String uriStarted(Activity from) {
		// Takes the next started activity off the list, so each call reads the next link in turn.
		return shadowOf(from).getNextStartedActivity().getData().toString();
	}

	private Settings openSettings() {
		view("btSettings").performClick();
		settle();
		// Settings is built from the intent Main started for it, since Robolectric does not launch
		// started activities by itself.
		Settings settings = Robolectric.buildActivity(Settings.class, started(main, Settings.class)).setup().get();
		settle();
		return settings;
	}

	private static String text(Activity a, String id) {
		return ((TextView) a.findViewById(AppSettings.getID(id))).getText().toString();
	}

	@Test
	public void theKnobOpensSettingsAndCloseEndsIt() {
		Settings settings = openSettings();
		assertEquals(View.VISIBLE, settings.findViewById(AppSettings.getID("all")).getVisibility());
		settings.findViewById(AppSettings.getID("btClose")).performClick();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void rateOpensTheStorePage() {
		Settings settings = openSettings();
		settings.findViewById(AppSettings.getID("btYes")).performClick();
		// Rating opens the app's market link first.
		assertEquals("market://details?id=com.belberex.bebops", uriStarted(settings));

		// with no app for market links, the web page
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		String web = "https://play.google.com/store/apps/details?id=com.belberex.bebops";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(settings.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		settings.findViewById(AppSettings.getID("btYes")).performClick();
		assertEquals(web, uriStarted(settings));

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		// isKindle is read on each tap, so the same screen now opens the Amazon page.
		AppSettings.isKindle = true;
		settings.findViewById(AppSettings.getID("btYes")).performClick();
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.belberex.bebops.kindle", uriStarted(settings));
	}

	@Test
	public void theOtherAppsButtonsOpenTheirStorePages() {
		// Under the German locale the bedtime link carries the .de package, while the Kindle link
		// below carries .en.
		RuntimeEnvironment.setQualifiers("+de-rDE");
		Settings settings = openSettings();
		settings.findViewById(AppSettings.getID("btFiH")).performClick();
		assertEquals("market://details?id=com.belberex.faceinhole", uriStarted(settings));
		settings.findViewById(AppSettings.getID("btChibi")).performClick();
		assertEquals("market://details?id=com.belberex.chibi", uriStarted(settings));
		settings.findViewById(AppSettings.getID("btFuntastic")).performClick();
		assertEquals("market://details?id=com.belberex.funtastic", uriStarted(settings));
		settings.findViewById(AppSettings.getID("btBedtime")).performClick();
		assertEquals("market://details?id=com.belberex.bedtime.de", uriStarted(settings));

		AppSettings.isKindle = true;
		settings.findViewById(AppSettings.getID("btBedtime")).performClick();
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.belberex.bedtime.en.kindle", uriStarted(settings));
	}

	private void fillFeedback(Settings settings, String name, String email, String message) {
		((TextView) settings.findViewById(AppSettings.getID("txtName"))).setText(name);
		((TextView) settings.findViewById(AppSettings.getID("txtEmail"))).setText(email);
		((TextView) settings.findViewById(AppSettings.getID("txtMsg"))).setText(message);
		// The fields are checked when send is tapped.
		settings.findViewById(AppSettings.getID("btSend")).performClick();
	}

	private void waitForFeedback(Settings settings) throws InterruptedException {
		// Waits while the progress view shows, at most 250 rounds of 20 ms, about 5 seconds.
		for (int i = 0; i < 250 && settings.findViewById(AppSettings.getID("progress")).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(20);
			idle();
		}
	}

	@Test
	public void feedbackChecksItsFieldsAndPostsAGoodForm() throws Exception {
		final List<String> posted = new ArrayList<String>();
		// An array, so the handler sends whatever answer the test sets later.
		final String[] answer = { "{result:\"ok\"}" };
		// Port 0 takes any free port, and the port actually bound goes into urlFeedback.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/API/Feedback/message.php", exchange -> {
			posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		AppSettings.urlFeedback = "http://127.0.0.1:" + server.getAddress().getPort() + "/API/Feedback/message.php";
		try {
			Settings settings = openSettings();
			settings.findViewById(AppSettings.getID("btNo")).performClick();
			assertEquals(View.VISIBLE, settings.findViewById(AppSettings.getID("feedbackPanel")).getVisibility());

			// An incomplete email and an empty message turn all three labels orange, show
			// FEEDBACK_CHECK_FIELDS and post nothing.
			fillFeedback(settings, "R2D2", "r2d2@", "");
			int orange = Color.parseColor("#fff26522");
			assertEquals(orange, ((TextView) settings.findViewById(AppSettings.getID("lblName"))).getCurrentTextColor());
			assertEquals(orange, ((TextView) settings.findViewById(AppSettings.getID("lblEmail"))).getCurrentTextColor());
			assertEquals(orange, ((TextView) settings.findViewById(AppSettings.getID("lblMsg"))).getCurrentTextColor());
			assertEquals(settings.getString(AppSettings.getIDString("FEEDBACK_CHECK_FIELDS")), text(settings, "feedback_txt"));
			assertTrue(posted.isEmpty());

			// A valid form, with punctuation and Cyrillic, is posted as UTF-8 JSON and read back
			// field by field.
			fillFeedback(settings, "Mary-Jane O'Neil", "mj@example.com", "More drums, please! Больше барабанов");
			waitForFeedback(settings);
			// A good send returns the labels to white.
			assertEquals(Color.WHITE, ((TextView) settings.findViewById(AppSettings.getID("lblName"))).getCurrentTextColor());
			assertEquals(settings.getString(AppSettings.getIDString("FEEDBACK_THANK_YOU")), text(settings, "feedback_txt"));
			JSONObject form = (JSONObject) JSONValue.parse(posted.get(0));
			assertEquals("Mary-Jane O'Neil", form.get("name"));
			assertEquals("mj@example.com", form.get("from"));
			assertEquals("More drums, please! Больше барабанов", form.get("body"));
			// The app's id and version are added to the user's fields.
			assertEquals("com.belberex.bebops", form.get("app_id"));
			assertEquals("1.0", form.get("app_version"));
			assertTrue(form.containsKey("app_device"));

			// A result other than "ok" shows FEEDBACK_ERROR.
			answer[0] = "{result:\"nok\"}";
			fillFeedback(settings, "Mary", "mj@example.com", "Again");
			waitForFeedback(settings);
			assertEquals(settings.getString(AppSettings.getIDString("FEEDBACK_ERROR")), text(settings, "feedback_txt"));

			settings.findViewById(AppSettings.getID("btCancel")).performClick();
			assertEquals(View.GONE, settings.findViewById(AppSettings.getID("feedbackPanel")).getVisibility());
		} finally {
			// Stopped even when an assertion fails, so the port is freed.
			server.stop(0);
		}
	}

	private Intent restore(Settings settings) {
		settings.findViewById(AppSettings.getID("btRestore")).performClick();
		return started(settings, AlertBox.class);
	}

	@Test
	public void restoringGooglePlayPurchasesMarksTheOwnedPacksBought() {
		Settings settings = openSettings();
		// With nothing owned, restore still ends in RESTORE_DONE under alert_top3 and marks
		// nothing bought.
		Intent done = restore(settings);
		assertEquals(settings.getString(AppSettings.getIDString("RESTORE_DONE")), done.getStringExtra("message"));
		assertEquals("alert_top3", done.getStringExtra("imageTop"));
		assertFalse(AppSettings.dbManager.getBuy(1));

		// a bundle owned: every pack it lists
		StoreAccess.ownOnGooglePlay("com.belberex.bebops.b1");
		// Owning bundle b1 marks every pack it lists as bought, pack 1 among them, in both the
		// database and memory.
		restore(settings);
		assertTrue(AppSettings.dbManager.getBuy(1));
		assertTrue(AppSettings.packsByInApp.get("com.belberex.bebops.p1").isBuy);
	}

	@Test
	public void restoringAmazonPurchasesMarksTheOwnedPacksBought() {
		AppSettings.isKindle = true;
		Settings settings = openSettings();
		Intent done = restore(settings);
		assertEquals(settings.getString(AppSettings.getIDString("RESTORE_DONE")), done.getStringExtra("message"));
		assertFalse(AppSettings.dbManager.getBuy(1));

		// On Amazon the pack's own SKU is owned, and restore marks that pack bought.
		AmazonStoreAccess.own("com.belberex.bebops.p1");
		restore(settings);
		assertTrue(AppSettings.dbManager.getBuy(1));
	}

	@Test
	public void tipsComeOnTheFirstRunShowTheNextTipAndCloseOnATapOutside() {
		Tips tips = Robolectric.buildActivity(Tips.class, started(main, Tips.class)).setup().get();
		settle();
		// The first tip is not fixed, so later indexes are counted from it.
		int first = tips.tipIndex;
		for (int i = 1; i <= 3; i++) {
			tips.findViewById(AppSettings.getID("tipBack")).performClick();
			// Tips run 1, 2, 3 and wrap: from a first tip of 3, one tap gives (3 + 0) % 3 + 1 = 1.
			assertEquals((first + i - 1) % 3 + 1, tips.tipIndex);
			assertEquals(tips.getString(AppSettings.getIDString("TIPS_" + tips.tipIndex)), text(tips, "tip"));
		}
		// The whole-screen view takes the outside tap and finishes Tips.
		tips.findViewById(AppSettings.getID("all")).performClick();
		assertTrue(tips.isFinishing());
	}

	private AlertBox alert(String green, String red, String yellow) {
		Intent i = new Intent(main, AlertBox.class);
		i.putExtra("message", "Download it now?");
		i.putExtra("buttonGreen", green);
		i.putExtra("buttonRed", red);
		i.putExtra("buttonYellow", yellow);
		i.putExtra("imageTop", "alert_top5");
		AlertBox box = Robolectric.buildActivity(AlertBox.class, i).setup().get();
		settle();
		return box;
	}

	@Test
	public void anAlertShowsOnlyItsButtonsAndReturnsTheChoice() {
		// An empty label hides that button.
		AlertBox box = alert("YES", "", "LATER");
		assertEquals("Download it now?", text(box, "alertTxt"));
		assertEquals(View.VISIBLE, box.findViewById(AppSettings.getID("buttonGreen")).getVisibility());
		assertEquals(View.GONE, box.findViewById(AppSettings.getID("buttonRed")).getVisibility());
		assertEquals(View.VISIBLE, box.findViewById(AppSettings.getID("buttonYellow")).getVisibility());

		String[] buttons = { "btGreen", "btRed", "btYellow" };
		int[] options = { AlertBox.OPTION_YES, AlertBox.OPTION_NO, AlertBox.OPTION_LATER };
		// Each button returns RESULT_OK with its option in "button": green gives YES, red NO and
		// yellow LATER.
		for (int b = 0; b < 3; b++) {
			box = alert("YES", "NO", "LATER");
			box.findViewById(AppSettings.getID(buttons[b])).performClick();
			assertEquals(Activity.RESULT_OK, shadowOf(box).getResultCode());
			assertEquals(options[b], shadowOf(box).getResultIntent().getIntExtra("button", -1));
		}
	}
}
