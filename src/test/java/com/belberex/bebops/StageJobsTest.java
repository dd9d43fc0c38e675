/*
 * Drives the running stage with the base class's simulated touches and looper clock. It checks
 * sample placement, person variations, volume, sprite frames, logo light patterns and the pause
 * and resume life cycle. Each test first taps a pack so the sample row fills, then taps or drags
 * thumbnails onto spots. It reads results back from Main's person managers, sound players and
 * views, and reaches private fields through StageAccess. The helpers spotPoint and shownFrame work
 * out where to drop a sample and which sprite frame is on screen, so the assertions don't
 * hard-code layout.
 */
package com.belberex.bebops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belberex.bebops.stage.StageAccess;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1366dp-h768dp-land-mdpi")
public class StageJobsTest extends StageTestBase {

	/**
	 * Reads one pixel of the light image at a 1-based spot, for comparison with the colour a
	 * person's state should give; the cast fails if the drawable is not a BitmapDrawable.
	 */
	private int lightColor(int spot) {
		ImageView light = (ImageView) view("light" + spot);
		return ((BitmapDrawable) light.getDrawable()).getBitmap().getPixel(80, 30);
	}

	private ImageView thumbnail(int index) {
		return (ImageView) group("scrollPanelSamples").getChildAt(index);
	}

	/** The middle of the points that drop on that spot. */
	private PointF spotPoint(int spot) {
		float sx = 0, sy = 0;
		int n = 0;
		// Scans the screen on a 10 px grid and averages every grid point whose spot lookup
		// matches; if no point matches, n stays 0 and both coordinates come out NaN.
		for (int x = 0; x < AppSettings.screenWidth; x += 10) {
			for (int y = 0; y < AppSettings.screenHeight; y += 10) {
				if (main.getSpotNumByPoint(new PointF(x, y)) == spot) {
					sx += x;
					sy += y;
					n++;
				}
			}
		}
		return new PointF(sx / n, sy / n);
	}

	/** Pulls a sample up out of the row and drops it at a point. */
	private void dragSample(int index, PointF to) {
		float x = centerX(thumbnail(index));
		touch(MotionEvent.ACTION_DOWN, x, rowY());
		// The same 30 px lift is sent twice before any sideways motion, so the path first leaves
		// the row straight up.
		touch(MotionEvent.ACTION_MOVE, x, rowY() - 30);
		touch(MotionEvent.ACTION_MOVE, x, rowY() - 30);
		for (int i = 1; i <= 10; i++) {
			// Interpolates in ten steps from the lifted point (x, rowY() - 30) to the target; at i
			// = 10 the terms reduce to exactly to.x and to.y.
			touch(MotionEvent.ACTION_MOVE, x + (to.x - x) * i / 10, rowY() - 30 + (to.y - rowY() + 30) * i / 10);
		}
		touch(MotionEvent.ACTION_UP, to.x, to.y);
		settle();
	}

	private void tapPerson(int spot) {
		// The spot here is 1-based, matching the person view ids person1 to person9.
		tap(personCenter(spot).x, personCenter(spot).y);
	}

	@Test
	public void aTappedSampleTakesTheFirstFreeSpotOnce() {
		// Sample 0 goes to the first free spot, view person1 and manager index 0. It starts player
		// 0 and dims its thumbnail to alpha 200.
		tapPack(0);
		tapSample(0);

		assertEquals(View.VISIBLE, view("person1").getVisibility());
		assertEquals(1, main.personManagers[0].currentSample.sampleIdentifier);
		assertTrue(main.soundManager.players[0].isPlaying());
		assertEquals(0xFFFF4F4F, lightColor(1));
		assertEquals(200, thumbnail(0).getImageAlpha());
		assertEquals(View.GONE, group("janitor").getChildAt(0).getVisibility());

		// A second tap of the same sample must not fill spot 2, so one sample takes at most one
		// spot.
		tapSample(0);
		assertEquals(View.GONE, view("person2").getVisibility());
		assertEquals(null, main.personManagers[1].currentSample);
	}

	@Test
	public void noPaidSampleOfAPackStillDownloadingLeavesTheRow() {
		// Marking pack 1 bought while its download progress is at 10 puts it in the state the test
		// name describes. Thumbnail 2 must then not start a drag, even after a 60 px lift.
		AppSettings.dbManager.setBuy(1);
		main.downloadingPacksProgress.put(1, 10);
		tapPack(0);
		float x = centerX(thumbnail(2));
		touch(MotionEvent.ACTION_DOWN, x, rowY());
		touch(MotionEvent.ACTION_MOVE, x, rowY() - 30);
		touch(MotionEvent.ACTION_MOVE, x, rowY() - 60);
		assertFalse(main.dragging);
		touch(MotionEvent.ACTION_UP, x, rowY() - 60);
	}

	@Test
	public void theSampleRowHoldsEveryThumbnailAndScrollsToTheLast() {
		tapPack(0);
		// One thumbnail per sample of the first pack, 13 in all, each sampleItemWidth wide.
		assertEquals(13 * (int) AppSettings.sampleItemWidth, group("scrollPanelSamples").getWidth());

		// A right-to-left drag scrolls the row, and the test expects it to stop at content width
		// minus viewport width.
		drag(AppSettings.screenWidth - 100, rowY(), 100, rowY());
		int end = group("scrollPanelSamples").getWidth() - view("scrollSamples").getWidth();
		assertTrue(end > 0);
		assertEquals(end, view("scrollSamples").getScrollX());
	}

	@Test
	public void aDraggedSampleLandsOnTheChosenSpotAndReplacesItsPerson() {
		tapPack(0);
		dragSample(0, spotPoint(2));
		// getSpotNumByPoint numbers spots like the manager index, so spot 2 is personManagers[2]
		// and view person3; the first spot stays empty.
		assertEquals(1, main.personManagers[2].currentSample.sampleIdentifier);
		assertEquals(View.VISIBLE, view("person3").getVisibility());
		assertEquals(null, main.personManagers[0].currentSample);

		// Dropping sample 1 on the same spot swaps sample identifier 1 for 2. The dimmed alpha 200
		// moves from thumbnail 0 to thumbnail 1.
		dragSample(1, spotPoint(2));
		assertEquals(2, main.personManagers[2].currentSample.sampleIdentifier);
		assertEquals(255, thumbnail(0).getImageAlpha());
		assertEquals(200, thumbnail(1).getImageAlpha());

		// dropped off every spot, the sample goes back to the row
		dragSample(0, new PointF(600, 40));
		assertFalse(main.isSampleOnStage(1, 1));
		assertEquals(255, thumbnail(0).getImageAlpha());
		assertEquals(View.GONE, main.dragView.getVisibility());
	}

	@Test
	public void aSampleDroppedOnStageStaysDimmedWhenAnotherPersonIsDraggedOff() {
		tapPack(0);
		dragSample(0, spotPoint(2));
		// The tap puts sample 1 at the first free spot, person1. Dragging that person off must
		// undim only thumbnail 1, leaving sample 0 at spot index 2 dimmed.
		tapSample(1);
		PointF bass = personCenter(1);
		drag(bass.x, bass.y, bass.x, 40);

		assertTrue(main.isSampleOnStage(1, 1));
		assertEquals(200, thumbnail(0).getImageAlpha());
		assertEquals(255, thumbnail(1).getImageAlpha());
	}

	@Test
	public void aTappedPersonMovesToItsNextVariationAndWraps() throws Exception {
		tapPack(0);
		tapSample(0);
		tapPerson(1);

		// tick lets the timer threads apply the variation change. The transition view and a new
		// light colour show the switch while player 0 keeps playing.
		tick();
		assertEquals(1, main.personManagers[0].activeSampleVariationIndex);
		assertEquals(View.VISIBLE, view("personTransition1").getVisibility());
		assertEquals(0xFF4FFF6A, lightColor(1));
		assertTrue(main.soundManager.players[0].isPlaying());
		// the second variation's sheet is amber
		assertEquals(0xFFFFB300, ((Bitmap) StageAccess.field(main.personManagers[0], "sourceBitmap")).getPixel(18, 23));
		assertTrue((Boolean) StageAccess.field(main.personManagers[0], "frameReady"));

		// A second tap wraps from variation 1 back to 0 and restores the first light colour, so
		// this sample has two variations.
		tapPerson(1);
		assertEquals(0, main.personManagers[0].activeSampleVariationIndex);
		assertEquals(0xFFFF4F4F, lightColor(1));
	}

	/** Where a player is in its 2 s loop. */
	private int loopPosition(int spot) {
		// Takes the position modulo the 2000 ms media length set in the base class, giving the
		// offset within the loop.
		return main.soundManager.players[spot].getCurrentPosition() % 2000;
	}

	@Test
	public void aNewVariationOfTheFirstPersonStartsInTimeWithTheOthers() {
		tapPack(0);
		tapSample(0);
		tapSample(1);
		// After 700 ms both loops are part way through. Switching person 1's variation must
		// restart player 0 within 20 ms of player 1's loop offset.
		idleFor(700);
		tapPerson(1);

		assertTrue(main.soundManager.players[0].isPlaying());
		assertEquals(loopPosition(1), loopPosition(0), 20);
	}

	@Test
	public void aPersonWithANewVariationPlaysAgainAfterComingBack() {
		tapPack(0);
		tapSample(1);
		tapSample(0);
		tapPerson(2);

		// Stopping and restarting the activity must bring player 1 back even after its variation
		// changed.
		controller.pause().stop();
		controller.restart().resume();
		settle();
		assertTrue(main.soundManager.players[1].isPlaying());
	}

	@Test
	public void aPersonDraggedOffTheStageStopsAndEmptiesItsSpot() {
		tapPack(0);
		tapSample(0);
		PointF person = personCenter(1);
		float x = person.x, y = person.y;
		// Dragging from the person's centre up to y 40, off the stage, silences player 0, empties
		// the spot, resets light and thumbnail, and brings the janitor back.
		drag(x, y, x, 40);

		assertFalse(main.soundManager.players[0].isPlaying());
		assertEquals(null, main.personManagers[0].currentSample);
		assertEquals(0xFF555566, lightColor(1));
		assertEquals(255, thumbnail(0).getImageAlpha());
		assertEquals(View.VISIBLE, group("janitor").getChildAt(0).getVisibility());
	}

	@Test
	public void anEmptiedSpotLetsTapsThroughToThePersonUnderIt() {
		tapPack(0);
		tapSample(0);
		dragSample(1, spotPoint(2));
		// a point of the first person's that the third one, drawn over it, covers
		View first = view("person1"), third = view("person3");
		// x lies inside the third person and y inside the first; the assertion checks that the
		// point falls where both overlap.
		float x = third.getX() + 10, y = first.getY() + 10;
		assertTrue(x < first.getX() + first.getWidth() && y < third.getY() + third.getHeight());
		PointF off = personCenter(3);
		drag(off.x, off.y, off.x, 40);

		// With person3 gone, this tap must reach person1 and move it to variation 1.
		tap(x, y);
		assertEquals(1, main.personManagers[0].activeSampleVariationIndex);
	}

	@Test
	public void aLongPressAndSlideSetsTheSpotsVolume() {
		tapPack(0);
		tapSample(0);
		PointF person = personCenter(1);
		float x = person.x, y = person.y;
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Holding for 700 ms without moving counts as a long press and shows the volume overlay.
		idleFor(700);
		assertEquals(View.VISIBLE, view("volume").getVisibility());

		// Sliding up 25 px sets volume 0.95 and the volume4 icon. Sliding 150 px down clamps the
		// volume at 0 and shows volume0.
		touch(MotionEvent.ACTION_MOVE, x, y - 25);
		assertEquals(0.95f, main.soundManager.getVolume(0), 0.001f);
		assertEquals(AppSettings.getIDDrawable("volume4"), org.robolectric.Shadows.shadowOf(((ImageView) view("volumeIcon")).getDrawable()).getCreatedFromResId());
		touch(MotionEvent.ACTION_MOVE, x, y + 150);
		assertEquals(0f, main.soundManager.getVolume(0), 0.001f);
		assertEquals(AppSettings.getIDDrawable("volume0"), org.robolectric.Shadows.shadowOf(((ImageView) view("volumeIcon")).getDrawable()).getCreatedFromResId());
		touch(MotionEvent.ACTION_UP, x, y + 150);
		settle();
		assertEquals(View.GONE, view("volume").getVisibility());
	}

	/** Which frame near the expected one the person's view shows, or -1 (the sheet repeats every 17). */
	private int shownFrame(int spot, int expected) throws Exception {
		// Redraws each candidate frame's source rectangle from the sheet at personSize, with the
		// same filtering, and compares it pixel for pixel with the shown bitmap. Searching plus or
		// minus 8 spans one 17-frame repeat, and (f + 289) % 289 wraps indices below 0 or past
		// 288.
		Bitmap shown = ((BitmapDrawable) ((ImageView) view("person" + (spot + 1))).getDrawable()).getBitmap();
		Bitmap sheet = (Bitmap) StageAccess.field(main.personManagers[spot], "sourceBitmap");
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		for (int f = expected - 8; f <= expected + 8; f++) {
			int[] src = StageAccess.personFrame(main.personManagers[spot], (f + 289) % 289);
			Bitmap drawn = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
			new Canvas(drawn).drawBitmap(sheet, new Rect(src[0], src[1], src[2], src[3]),
					new Rect(0, 0, AppSettings.personSize.x, AppSettings.personSize.y), paint);
			if (drawn.sameAs(shown)) {
				return f;
			}
		}
		return -1;
	}

	@Test
	public void theSoundsFrameTicksDriveThePersonsFramesFromItsSheet() throws Exception {
		tapPack(0);
		tapSample(0);
		tick();
		// Turns the sound position in ms into a frame, rounded up: at 500 ms, 284 * 500 / 2000 =
		// 71.
		int first = (int) Math.ceil(284 * main.soundManager.getPosition() / 2000f);
		assertTrue(shownFrame(0, first) >= 0);

		// half a second on, the person shows the frame of the sound's new position
		for (int i = 0; i < 30; i++) {
			// Thirty 16 ms idles move the looper clock on by 480 ms.
			idle();
		}
		tick();
		int later = (int) Math.ceil(284 * main.soundManager.getPosition() / 2000f);
		// The later frame must exceed the first by more than one 17-frame repeat, so a match can't
		// be the earlier image again.
		assertTrue(later > first + 17);
		assertTrue(shownFrame(0, later) >= 0);
	}

	@Test
	public void theLogoLightsRunTheirSixPatternsInTurn() throws Exception {
		// the janitor's ticks stop with the app; here the test ticks by hand
		controller.pause().stop();
		ViewGroup lights = group("lights");
		List<Integer> patterns = new ArrayList<Integer>();
		// Records each pattern change until seven are seen, within 3000 rounds. While the manager
		// is idle, 1100 ms passes so it can start the next pattern; otherwise one sound frame tick
		// moves it a step.
		for (int n = 0; n < 3000 && patterns.size() < 7; n++) {
			int pattern = (Integer) StageAccess.field(main.lightsManager, "pattern");
			if (patterns.isEmpty() || patterns.get(patterns.size() - 1) != pattern) {
				patterns.add(pattern);
			}
			if ((Boolean) StageAccess.field(main.lightsManager, "idle")) {
				idleFor(1100);
				continue;
			}
			main.onSoundFrameTick();
			idle();
			if (pattern == 0 && (Integer) StageAccess.field(main.lightsManager, "step") == 2) {
				// sequentialFill leaves the earlier lights lit
				assertEquals(1f, lights.getChildAt(0).getAlpha(), 0f);
				assertEquals(1f, lights.getChildAt(1).getAlpha(), 0f);
			}
		}
		// Starting from pattern 3, all six run in turn and wrap back to 3.
		assertEquals(List.of(3, 4, 5, 0, 1, 2, 3), patterns);
	}

	@Test
	public void theFillAndChasePatternsLightTheLastLight() throws Exception {
		// the janitor's ticks stop with the app; the test ticks by hand once what is pending has run
		controller.pause().stop();
		idleFor(5100);
		// Child 83 is taken as the last of the logo lights.
		View last = group("lights").getChildAt(83);
		for (int pattern = 0; pattern < 2; pattern++) {
			// startTick is called until the manager's pattern field reaches the pattern under
			// test.
			while ((Integer) StageAccess.field(main.lightsManager, "pattern") != pattern) {
				main.lightsManager.startTick();
			}
			// Ticks up to 90 times, or until the pattern finishes and goes idle. The last light
			// must then be fully lit, and 1100 ms passes before the next pattern.
			for (int n = 0; n < 90 && !(Boolean) StageAccess.field(main.lightsManager, "idle"); n++) {
				main.onSoundFrameTick();
				idle();
			}
			assertEquals(1f, last.getAlpha(), 0f);
			idleFor(1100);
		}
	}

	@Test
	public void leavingTheAppPausesEverySoundAndComingBackResumesThem() {
		tapPack(0);
		tapSample(0);
		tapSample(1);
		assertTrue(main.soundManager.players[1].isPlaying());

		controller.pause().stop();
		assertFalse(main.soundManager.players[0].isPlaying());
		assertFalse(main.soundManager.players[1].isPlaying());

		controller.restart().resume();
		settle();
		assertTrue(main.soundManager.players[0].isPlaying());
		assertTrue(main.soundManager.players[1].isPlaying());

		// closing the stage releases every player
		controller.pause().stop().destroy();
		// END is the shadow player's state once it has been released.
		assertEquals(ShadowMediaPlayer.State.END, org.robolectric.Shadows.shadowOf(main.soundManager.players[0]).getState());
	}
}

