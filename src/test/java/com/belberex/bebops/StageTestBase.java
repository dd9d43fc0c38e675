package com.belberex.bebops;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts Main as Android would, on a landscape tablet 768 px high (stage scale 1), with every sound
 * 2 s long, lets the stage come up, and sends touches where a finger would land: on Main's
 * full-screen touch view.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class StageTestBase {

	protected ActivityController<Main> controller;
	protected Main main;
	private long downTime;
	private Thread.UncaughtExceptionHandler defaultHandler;

	@Before
	public void startStage() throws Exception {
		// animations move on only as the test advances the clock, so a touch takes no time
		ShadowChoreographer.setPaused(true);
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		// setupStage runs on a Timer 500 ms after onCreate
		long end = System.currentTimeMillis() + 5000;
		while (!main.ready && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			idle();
		}
		settle();
	}

	@After
	public void resetAppSettings() {
		if (!main.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		AppSettings.dbManager = null;
		AppSettings.packs.clear();
		AppSettings.packsByInApp.clear();
		AppSettings.packsOrded.clear();
		AppSettings.currentPack = -1;
		AppSettings.isKindle = false;
	}

	/** Runs what is due in the next frame (a pending layout holds back other posts until then). */
	protected static void idle() {
		idleFor(16);
	}

	/** Moves the main looper's clock on by that many milliseconds, running what falls due. */
	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets animations, layout and posted work finish. */
	protected static void settle() {
		for (int i = 0; i < 60; i++) {
			idle();
		}
	}

	/** Waits, running the main looper, until background work makes the condition true. */
	protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		org.junit.Assert.assertTrue(condition.getAsBoolean());
	}

	/** Lets the timer threads tick against the current clock, then runs what they posted. */
	protected static void tick() throws InterruptedException {
		Thread.sleep(300);
		idle();
	}

	protected View view(String id) {
		return main.findViewById(AppSettings.getID(id));
	}

	protected void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = now;
		}
		MotionEvent e = MotionEvent.obtain(downTime, now, action, x, y, 0);
		view("mainTouch").dispatchTouchEvent(e);
		e.recycle();
		// a finger's events come a frame apart
		idle();
	}

	protected void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		settle();
	}

	/** A finger pressed at the start, moved in steps to the end, and lifted there. */
	protected void drag(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 10; i++) {
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		}
		touch(MotionEvent.ACTION_UP, x1, y1);
		settle();
	}

	/** The y of the bottom row, where the pack and sample tiles are. */
	protected float rowY() {
		return AppSettings.screenHeight - AppSettings.scrollHeight / 2;
	}

	protected ViewGroup group(String id) {
		return (ViewGroup) view(id);
	}

	protected void tapPack(int index) {
		tap(centerX(group("scrollPanelCat").getChildAt(index)), rowY());
	}

	protected void tapSample(int index) {
		tap(centerX(group("scrollPanelSamples").getChildAt(index)), rowY());
	}

	/** The next activity that a screen started of that class, skipping others. */
	protected static Intent started(Activity from, Class<?> type) {
		Intent i;
		while ((i = shadowOf(from).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
				return i;
			}
		}
		return null;
	}

	/** The middle of the person at that spot (1 to 9). */
	protected PointF personCenter(int spot) {
		View person = view("person" + spot);
		return new PointF(centerX(person), person.getY() + person.getHeight() / 2f);
	}

	protected static float centerX(View v) {
		return v.getX() + v.getWidth() / 2f;
	}
}
