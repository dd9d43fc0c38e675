/*
 * Checks what Main sets up at launch and a few stage interactions. These are the seeded database
 * and pack row, the logged config request, screen-size scaling, logged push and analytics calls,
 * the swap between the pack row and the sample row, and the janitor whose frame follows its sound.
 * Each test relies on the base class having built the activity and waited until the stage is
 * ready.
 */
package com.belberex.bebops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.belberex.bebops.stage.StageAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1366dp-h768dp-land-mdpi")
public class StageTest extends StageTestBase {

	@Test
	public void firstRunSeedsTheDatabaseShowsEveryPackAndAsksForTheConfig() {
		assertEquals("Street Band", AppSettings.dbManager.getPack(1).packTitle);
		assertEquals(13, AppSettings.dbManager.getPack(1).packSamples.size());
		assertEquals(1, AppSettings.dbManager.getPromoByInApp("com.belberex.bebops.b1").promoIdentifier);
		// The stored config_version of 1 records that the seeding has run.
		assertEquals(1, main.getSharedPreferences("settings", 0).getInt("config_version", 0));

		assertEquals(AppSettings.packsOrded.size(), group("scrollPanelCat").getChildCount());
		for (int i = 0; i < AppSettings.packsOrded.size(); i++) {
			// Pack tiles follow packsOrded, and each tile's id is its pack id.
			assertEquals((int) AppSettings.packsOrded.get(i), group("scrollPanelCat").getChildAt(i).getId());
		}
		// The config request is checked through the log message it writes, not through a network
		// result.
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals(
				"Manager add entry request: http://www.studio.example/BeBops/iOS/store.php?v=1&l=en")));
		assertEquals(View.GONE, view("splash").getVisibility());
		// a screen wider than the 4:3 stage has room for the speakers
		assertEquals(View.VISIBLE, view("speakerLeft").getVisibility());
		assertTrue(StageAccess.isJanitorPlaying(main.janitorManager));
	}

	@Test
	@Config(qualifiers = "w2732dp-h1536dp-land-mdpi")
	public void aSecondStartInTheSameProcessScalesTheStageOnce() {
		// At 1536 dp high the stage scale is 2 and the sample item width is 212.
		assertEquals(2f, AppSettings.stageScale, 0f);
		assertEquals(212f, AppSettings.sampleItemWidth, 0f);
		controller.pause().stop().destroy();
		// AppSettings fields are static and outlive the destroyed activity. A second setup in the
		// same process must leave width and person size as they were, not scale them again.
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		assertEquals(212f, AppSettings.sampleItemWidth, 0f);
		assertEquals(360, AppSettings.personSize.x);
	}

	@Test
	public void pushRegistrationAndAnalyticsGoThroughTheStandIns() {
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.tag.equals("GCMRegistrar") && l.msg.startsWith("register")));
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.tag.equals("GAv4") && l.msg.contains("&t=screenview")
				&& l.msg.contains("&cd=Stage")));
	}

	@Test
	public void aPackTapFillsTheSampleRowAndASwipeBackShowsThePacks() {
		// The pack tap selects pack id 1 and fills 13 sample tiles with 1-based ids, so child 2
		// has id 3. It also slides the sample row to x 0; a rightward drag later returns it to x =
		// screenWidth.
		tapPack(0);
		assertEquals(1, AppSettings.currentPack);
		assertEquals(13, group("scrollPanelSamples").getChildCount());
		assertEquals(3, group("scrollPanelSamples").getChildAt(2).getId());
		assertEquals(0f, view("scrollSamples").getX(), 0.5f);
		assertEquals(View.VISIBLE, view("samplesLock").getVisibility());

		drag(100, rowY(), 700, rowY());
		assertEquals(0f, view("scrollCat").getX(), 0.5f);
		assertEquals(AppSettings.screenWidth, view("scrollSamples").getX(), 0.5f);
	}

	@Test
	public void theJanitorFollowsItsSoundAndLeavesWhileSomeoneIsOnStage() throws Exception {
		View janitor = group("janitor").getChildAt(0);
		assertEquals(View.VISIBLE, janitor.getVisibility());
		// as the sound moves on, so does his frame: a second of sound is 144.5 frames of 289
		int previous = -1;
		for (int i = 0; i < 2; i++) {
			settle();
			tick();
			int frame = StageAccess.janitorFrame(main.janitorManager);
			// The frame must be within 3 of ceil(position * 289 / 2000), and it must change
			// between the two ticks.
			assertEquals(Math.ceil(StageAccess.janitorPosition(main.janitorManager) * 289 / 2000f), frame, 3);
			assertNotEquals(previous, frame);
			previous = frame;
		}

		tapPack(0);
		// Putting any sample on stage hides the janitor and stops its sound.
		tapSample(0);
		assertEquals(View.GONE, janitor.getVisibility());
		assertFalse(StageAccess.isJanitorPlaying(main.janitorManager));

		// the app stops: so does the janitor
		tapPack(0);
		// After the pause and stop, the janitor's sound must still not be playing.
		controller.pause().stop();
		assertFalse(StageAccess.isJanitorPlaying(main.janitorManager));
	}
}
