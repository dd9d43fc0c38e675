/*
 * Runs Main's network work against a local server on port 80 and checks the results on disk, in
 * the database and on screen. Each test waits for the store update Main starts on launch, and
 * waits again after it ends, so every test begins from the updated packs and promos. Uncaught
 * exceptions go to a recording default handler, which the crash report test reads.
 */
package com.belberex.bebops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.belberex.bebops.core.PackUtils;
import com.belberex.bebops.core.ServerListener;
import com.belberex.bebops.core.ServerManager;
import com.belberex.bebops.core.TopExceptionHandler;
import com.belberex.bebops.stage.StageAccess;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

/**
 * The network jobs against the stand-in store and content server on this machine; stubs/hosts
 * sends the app's fixed host names to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1366dp-h768dp-land-mdpi")
public class NetworkTest extends StageTestBase {

	private static StandInServer server;
	/**
	 * Synchronized because the default handler may be called from any thread.
	 */
	private static final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());

	@BeforeClass
	public static void startServer() throws Exception {
		// Static, so one server serves every test in the class.
		server = new StandInServer().start(80);
		// the platform's own handler, which the app's crash report hands on to
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		// Removes the recording handler so that later test classes do not get it.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/** No task of this test's may finish in the next one's database. */
	@After
	public void finishTheStoreUpdate() throws InterruptedException {
		waitForStoreUpdate();
	}

	private static List<String> posted(String path) {
		// A path with nothing posted gives an empty list instead of null.
		return StandInServer.posted.getOrDefault(path, Collections.<String>emptyList());
	}

	/** Main asks the store at start; its answer updates pack 1 and promo 1 and adds pack 2 and promo 2. */
	private void waitForStoreUpdate() throws InterruptedException {
		// waitFor polls until all four conditions hold: pack 1 at version 2, pack 2 present, promo
		// 1 at version 2 and promo 2 at version 1.
		waitFor(() -> AppSettings.dbManager.getPackVersion(1) == 2 && AppSettings.dbManager.getPack(2) != null
				&& AppSettings.dbManager.getPromoVersion(1) == 2 && AppSettings.dbManager.getPromoVersion(2) == 1);
	}

	@Test
	public void theStoresAnswerInstallsNewPacksAndPromosAndUpdatesTheOthers() throws Exception {
		waitForStoreUpdate();
		// The store answer also raises the saved config version to 2.
		assertEquals(2, main.getSharedPreferences("settings", 0).getInt("config_version", 0));
		// The new pack adds a second category, whose view id is its pack id, 2.
		assertEquals(2, group("scrollPanelCat").getChildCount());
		assertEquals(2, group("scrollPanelCat").getChildAt(1).getId());
		assertEquals(main.getString(AppSettings.getIDString("PACK_NEW")), started(main, AlertBox.class).getStringExtra("message"));
		assertTrue(new File(AppSettings.dataRoot, "p2v1/t2_s13.png").exists());
		assertTrue(new File(AppSettings.dataRoot, "b2v1_promo.png").exists());
		assertTrue(new File(AppSettings.dataRoot, "b1v2_promo.png").exists());
		// the downloaded zips are gone once unzipped
		assertEquals(0, main.getFilesDir().listFiles((dir, name) -> name.endsWith("tmp")).length);

		// the updated pack, not bought, keeps its free samples
		tapPack(0);
		// Sample index 0 still plays: it is sample identifier 1 of the updated pack, whose version
		// 2 files are on disk.
		tapSample(0);
		assertEquals(1, main.personManagers[0].currentSample.sampleIdentifier);
		assertTrue(new File(AppSettings.dataRoot, "p1v2/p1_s1_v2.json").exists());
	}

	@Test
	public void boughtPacksDownloadOneAfterTheOtherWithTheirPercentage() throws Exception {
		waitForStoreUpdate();
		AppSettings.dbManager.setBuy(1);
		AppSettings.dbManager.setBuy(2);
		tapPack(0);
		// Built as Purchase's result after buying the bundle, listing both packs in order.
		Intent bought = new Intent().putExtra("buy", true)
				.putStringArrayListExtra("packs", new ArrayList<String>(List.of("com.belberex.bebops.p1", "com.belberex.bebops.p2")));
		// Purchase stopped Main; its result comes back as Main does, and with nobody on stage the
		// janitor's ticks move the curtain
		controller.pause().stop();
		// Delivered while Main is stopped, as happens on return from Purchase; the resume then
		// lets the janitor's timer drive the download display.
		main.onActivityResult(Main.ACTION_INAPP, Activity.RESULT_OK, bought);
		controller.restart().resume();
		assertTrue(StageAccess.isJanitorPlaying(main.janitorManager));

		List<String> order = new ArrayList<String>();
		List<Integer> percents = new ArrayList<Integer>();
		List<String> shown = new ArrayList<String>();
		// Polls at most 2000 times, each a 2 ms sleep plus an idle, until nothing is live or
		// queued. Each new queueLive is recorded once, so order lists the packs in the order they
		// went live.
		for (int i = 0; i < 2000 && (main.queueLive != null || !main.queueDownload.isEmpty()); i++) {
			if (main.queueLive != null && !main.queueLive.equals(order.isEmpty() ? null : order.get(order.size() - 1))) {
				order.add(main.queueLive);
			}
			// Only pack 1's progress is sampled, and the label shown at the same moment is kept
			// beside it.
			if (main.downloadingPacksProgress.get(1) != null) {
				percents.add(main.downloadingPacksProgress.get(1));
				shown.add(((TextView) view("progressText")).getText().toString());
			}
			Thread.sleep(2);
			idle();
		}
		assertEquals(List.of("com.belberex.bebops.p1", "com.belberex.bebops.p2"), order);
		// 0-70 downloading, 70-100 unzipping, and the curtain shows it
		assertTrue(percents.stream().anyMatch(p -> p > 0 && p < 70));
		assertTrue(percents.stream().anyMatch(p -> p > 70 && p < 100));
		// The label must show a percentage from 1 to 99.
		assertTrue(shown.stream().anyMatch(t -> t.matches("Downloading [1-9][0-9]?%")));
		// Each pack is on disk at its updated version: pack 1 at 2 and pack 2 at 1.
		assertTrue(PackUtils.isPackOnDisk(1, 2));
		assertTrue(PackUtils.isPackOnDisk(2, 1));

		// every sample of the pack is usable now
		tapSample(12);
		// Index 12 is the thirteenth sample, which is usable only when the whole pack is on disk.
		assertEquals(13, main.personManagers[0].currentSample.sampleIdentifier);
	}

	@Test
	public void yesInTheBoughtButNotOnDiskAlertDownloadsThePack() throws Exception {
		waitForStoreUpdate();
		AppSettings.dbManager.setBuy(1);
		tapPack(0);
		// With pack 1 bought but its full download absent, a locked sample asks to download
		// instead of opening Purchase.
		tapSample(5);
		ShadowActivity.IntentForResult alert = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Main.ACTION_ALERT_DOWNLOAD, alert.requestCode);
		assertEquals(main.getString(AppSettings.getIDString("PACK_ALREADY_PURCHASED")), alert.intent.getStringExtra("message"));

		// Answering YES starts the download; waitFor ends when nothing is live and version 2 is on
		// disk.
		shadowOf(main).receiveResult(alert.intent, Activity.RESULT_OK, new Intent().putExtra("button", AlertBox.OPTION_YES));
		waitFor(() -> main.queueLive == null && PackUtils.isPackOnDisk(1, 2));
	}

	@Test
	public void theServerManagerHandsEachAnswerToItsListeners() throws Exception {
		ServerManager manager = new ServerManager();
		final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
		// a listener that removes itself when told costs the next one none of the answers
		manager.registerListener(new ServerListener() {
			public void ServerEvent(ServerManager.QueueEntry entry) {
				manager.removeListener(this);
			}
		});
		// This listener must still get all five answers.
		manager.registerListener(entry -> answers.add(entry.response));
		manager.doGetJSONCats(1, "en");
		manager.doGetJSONCats(2, "en");
		manager.enqueue(new ServerManager.QueueEntry(manager, ServerManager.METHOD_GET, ServerManager.GET_JSON,
				"http://www.studio.example/BeBops/iOS/missing.php", null, false));
		manager.enqueue(new ServerManager.QueueEntry(manager, ServerManager.METHOD_GET, ServerManager.GET_JSON,
				"http://127.0.0.1:9/closed", null, false));
		manager.doSendMail("Mary", "mj@example.com", "More drums & bass", "Hello there");
		waitFor(() -> answers.size() == 5);
		manager.stop();

		assertTrue(answers.get(0).contains("\"Night Club\""));
		// Answers arrive in enqueue order: pack 2's categories give NORESULTS, the missing page
		// ERROR, the closed port TIMEOUT and the mail OK.
		assertEquals(List.of(ServerManager.NORESULTS, ServerManager.ERROR, ServerManager.TIMEOUT, "OK"), answers.subList(1, 5));
		Map<String, String> mail = new HashMap<String, String>();
		// The mail is posted form-encoded. Splitting on & and =, then URL-decoding each side,
		// recovers the fields, including the & inside the text, which travels encoded.
		for (String field : posted("/FuntasticFace/app/sendmail.asp").get(0).split("&")) {
			mail.put(URLDecoder.decode(field.split("=")[0], "UTF-8"), URLDecoder.decode(field.split("=")[1], "UTF-8"));
		}
		assertEquals(Map.of("sender", "Mary", "email", "mj@example.com", "text", "More drums & bass", "subject", "Hello there"), mail);
	}

	@Test
	public void anUncaughtExceptionPostsItsReportThenTheDefaultHandlerRuns() throws Exception {
		// Main starts a second time in the same process
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof TopExceptionHandler);
		RuntimeException boom = new RuntimeException("boom at the stage");
		handler.uncaughtException(Thread.currentThread(), boom);

		// The throwable reaches the recording handler unchanged.
		assertSame(boom, crashes.get(crashes.size() - 1));
		// Spaces arrive as + in the form-encoded report.
		waitFor(() -> posted("/Android/ErrorMailLog.asp").stream().anyMatch(r -> r.contains("boom+at+the+stage")));
		Thread.sleep(500);
		// After a further 500 ms the report has still been posted exactly once.
		assertEquals(1, posted("/Android/ErrorMailLog.asp").stream().filter(r -> r.contains("boom+at+the+stage")).count());
	}
}
