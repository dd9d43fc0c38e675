/*
 * Exercises TouchImage inside a plain Robolectric activity: each test starts from a 100 by 80 red
 * bitmap in a 400 by 300 frame, drives it with synthetic MotionEvents or direct calls, then checks
 * the outcome. Most checks read the view's matrix through value, whose indexes follow
 * Matrix.getValues: 0 and 4 are the x and y scale, 3 the y skew, and 2 and 5 the x and y
 * translation. The listener counts gesture ends, and the counts after each lifting show one per
 * gesture. Drawing tests render the view into a bitmap and sample one pixel.
 */
package com.zenrodor.TouchImage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchImageTest {

	private TouchImage image;
	private int stops;

	@Before
	public void placeImage() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		image = new TouchImage(activity);
		Bitmap red = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
		red.eraseColor(0xFFFF0000);
		image.setImageBitmap(red);
		FrameLayout root = new FrameLayout(activity);
		root.addView(image, new FrameLayout.LayoutParams(400, 300));
		activity.setContentView(root);
		image.listener = () -> stops++;
		// Advancing the looper lets layout run, so the view has its 400 by 300 size before any
		// touch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private float value(int index) {
		float[] v = new float[9];
		image.matrix.getValues(v);
		return v[index];
	}

	/**
	 * Builds one event from x, y pairs, one pointer per pair with ids 0, 1 and so on, all at time
	 * 0, and sends it through dispatchTouchEvent as a real touch arrives; the event is recycled
	 * after dispatch.
	 */
	private void touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
		}
		MotionEvent e = MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		image.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * ACTION_POINTER_DOWN with pointer index 1 in the index bits, the second finger landing: 5 | 1
	 * << 8 = 261.
	 */
	private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	@Test
	public void oneFingerPansAndTwoFingersZoomAndRotate() {
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_MOVE, 40, 30);
		// The finger moved 30 right and 20 down; added to the one-pixel translation the image has
		// on placement, that gives 31 and 21.
		assertEquals(31, value(2), 0.01);
		assertEquals(21, value(5), 0.01);
		touch(MotionEvent.ACTION_UP, 40, 30);
		assertEquals(1, stops);

		// fingers twice as far apart: twice the size, about the image's centre
		RectF before = image.getImageRect();
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(SECOND_DOWN, 100, 100, 200, 100);
		// The fingers go from 100 to 200 apart with their midpoint held at (150, 100), hence zoom
		// 2 with an unmoved centre.
		touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100);
		assertEquals(2, image.getZoom(), 0.001);
		assertEquals(before.centerX(), image.getImageRect().centerX(), 0.01);
		assertEquals(before.centerY(), image.getImageRect().centerY(), 0.01);

		// the line between them turned by a quarter
		touch(MotionEvent.ACTION_MOVE, 150, 50, 150, 150);
		// Back to 100 apart, the starting distance, so the scale is 1 again; the quarter turn then
		// gives cos 90° = 0 and sin 90° = ±1.
		assertEquals(0, value(0), 0.001);
		assertEquals(1, Math.abs(value(3)), 0.001);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 50, 150, 150);
		assertEquals(2, stops);
	}

	/** One finger with a tool, on the image as it was placed, from one point to another in that many moves. */
	private float[] oneFinger(int tool, int moves, float x0, float y0, float x1, float y1) {
		// reset restores the placement, so each call measures a single gesture from the same
		// start.
		image.reset();
		image.setTool(tool);
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= moves; i++) {
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / moves, y0 + (y1 - y0) * i / moves);
		}
		float[] v = new float[9];
		image.matrix.getValues(v);
		return v;
	}

	@Test
	public void theOneFingerToolsPanZoomAndRotate() {
		image.setMode(TouchImage.MODE_UNITOUCH);
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_MOVE, 40, 30);
		assertEquals(31, value(2), 0.01);

		// where the finger is counts, not how many moves brought it there
		assertArrayEquals(oneFinger(TouchImage.TOOL_ZOOM, 1, 40, 60, 90, 110),
				oneFinger(TouchImage.TOOL_ZOOM, 5, 40, 60, 90, 110), 0.001f);
		assertEquals(Math.sqrt(2), image.getZoom(), 0.001);

		assertArrayEquals(oneFinger(TouchImage.TOOL_ROTATE, 1, 10, 10, 110, 10),
				oneFinger(TouchImage.TOOL_ROTATE, 10, 10, 10, 110, 10), 0.001f);
		// reset restores the matrix, so it shows only the last gesture's 10 degrees, while
		// currentRotate keeps the sum of both runs.
		assertEquals(Math.cos(Math.toRadians(10)), value(0), 0.001);
		// two turns of 10 degrees
		assertEquals(20, image.currentRotate, 0);
	}

	/** The colour the view draws inside the image. */
	private int drawn() {
		// (50, 40) lies inside the image as placed, so the sample is the image colour after the
		// view's filters.
		Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		image.draw(new Canvas(shot));
		return shot.getPixel(50, 40);
	}

	/**
	 * Alpha is not compared, and each channel may be off by one from rounding in the colour
	 * filter.
	 */
	private static void assertColor(int expected, int actual) {
		assertEquals(Color.red(expected), Color.red(actual), 1);
		assertEquals(Color.green(expected), Color.green(actual), 1);
		assertEquals(Color.blue(expected), Color.blue(actual), 1);
	}

	@Test
	public void theFiltersSetBrightnessContrastSaturationAndHue() {
		Bitmap brown = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
		brown.eraseColor(0xFF604020);
		image.setImageBitmap(brown);
		assertColor(0xFF604020, drawn());

		// 80 adds 30 to each channel; 100 doubles them
		image.setBrightness(80);
		// 0x60 + 30 = 0x7E, 0x40 + 30 = 0x5E and 0x20 + 30 = 0x3E.
		assertColor(0xFF7E5E3E, drawn());
		image.setContrast(100);
		// 0xC0, 0x80 and 0x40 double the original brown, not the brightened one, so the contrast
		// filter takes the place of the brightness filter instead of adding to it.
		assertColor(0xFFC08040, drawn());
		// no saturation: a grey
		image.setSaturation(0);
		int grey = drawn();
		assertEquals(Color.red(grey), Color.green(grey), 1);
		assertEquals(Color.green(grey), Color.blue(grey), 1);
		// half a turn of the hue: the brown turns blue
		image.setColor(100);
		assertTrue(Color.blue(drawn()) > Color.red(drawn()));
		image.setColor(50);
		// 50 is the unturned hue, and the expected colour is the plain brown, with none of the
		// earlier settings left.
		assertColor(0xFF604020, drawn());
	}

	@Test
	public void flipsMirrorTheImageInPlace() {
		RectF before = image.getImageRect();
		image.flipH();
		assertEquals(-1, value(0), 0);
		// A negative x scale with an unchanged rectangle means the mirror is about the image's own
		// centre.
		assertEquals(before, image.getImageRect());
		image.flipV();
		assertEquals(-1, value(4), 0);
		assertEquals(before, image.getImageRect());
	}

	@Test
	public void zoomCallsScaleAboutTheirPivots() {
		image.zoom(2);
		assertEquals(2, image.getZoom(), 0);
		// Expected as 2 × 1 + 200 × (1 − 2): the placement's one-pixel translation doubled, with
		// the view's centre x of 200 held fixed.
		assertEquals(2 - 200, value(2), 0.01);

		image.reset();
		image.zoomanchor(2, 10, 20);
		// After reset there is no translation, so scaling by 2 about (10, 20) moves the origin to
		// (−10, −20).
		assertEquals(-10, value(2), 0.01);
		assertEquals(-20, value(5), 0.01);

		image.reset();
		image.pan(-5, -7);
		image.zoomlefttop(3);
		// The translation the pan left stays at 5 and 7 while the scale triples, so the left-top
		// corner does not move.
		assertEquals(5, value(2), 0.01);
		assertEquals(7, value(5), 0.01);
		assertEquals(3, image.getZoom(), 0);

		RectF before = image.getImageRect();
		image.zoomcenter(0.5f);
		assertEquals(before.centerX(), image.getImageRect().centerX(), 0.01);
		assertEquals(before.centerY(), image.getImageRect().centerY(), 0.01);

		// resetPan clears only the translation; the scale 3 × 0.5 = 1.5 stays.
		image.resetPan();
		assertEquals(0, image.getPan().x, 0.01);
		assertEquals(0, image.getPan().y, 0.01);
		assertEquals(1.5, image.getZoom(), 0.001);
	}

	@Test
	public void popGrowsTheImageAndBringsItBackAfterAQuarterTurn() throws Exception {
		image.zoom(2);
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(SECOND_DOWN, 100, 100, 200, 100);
		// Still 100 apart but upright: a quarter turn with the zoom left at 2.
		touch(MotionEvent.ACTION_MOVE, 150, 50, 150, 150);
		RectF turned = image.getImageRect();
		image.pop();
		float largest = 0;
		// Polls for at most 200 rounds of 5 ms real time, idling the main looper each round and
		// keeping the largest zoom seen while popping is set; the idle after the loop runs
		// whatever the animation left posted.
		for (int i = 0; i < 200 && image.popping; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
			largest = Math.max(largest, image.getZoom());
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The peak is 12 percent above zoom 2, and the end rectangle matches the turned one, so
		// the pop keeps the rotation.
		assertEquals(2 * 1.12, largest, 0.001);
		assertEquals(2, image.getZoom(), 0.001);
		assertEquals(turned.width(), image.getImageRect().width(), 0.01);
		assertEquals(turned.height(), image.getImageRect().height(), 0.01);
	}

	@Test
	public void theColorAtAPointIsTheImagesInsideItAndNoneOutside() {
		image.setDrawingCacheEnabled(true);
		// Inside the image the red pixel comes back; (300, 200) lies outside the 100 by 80 image,
		// which gives 0.
		assertEquals(0xFFFF0000, image.getColorTouch(50, 40));
		assertEquals(0, image.getColorTouch(300, 200));
	}
}
