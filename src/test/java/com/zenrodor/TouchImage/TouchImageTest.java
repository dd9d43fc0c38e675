package com.zenrodor.TouchImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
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
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private float value(int index) {
		float[] v = new float[9];
		image.matrix.getValues(v);
		return v[index];
	}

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

	private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	@Test
	public void oneFingerPansAndTwoFingersZoomAndRotate() {
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_MOVE, 40, 30);
		assertEquals(31, value(2), 0.01);
		assertEquals(21, value(5), 0.01);
		touch(MotionEvent.ACTION_UP, 40, 30);
		assertEquals(1, stops);

		// fingers twice as far apart: twice the size
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(SECOND_DOWN, 100, 100, 200, 100);
		touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100);
		assertEquals(2, image.getZoom(), 0.001);

		// the line between them turned by a quarter
		touch(MotionEvent.ACTION_MOVE, 150, 50, 150, 150);
		assertEquals(0, value(0), 0.001);
		assertEquals(1, Math.abs(value(3)), 0.001);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 50, 150, 150);
		assertEquals(2, stops);
	}

	@Test
	public void theOneFingerToolsPanZoomAndRotate() {
		image.setMode(TouchImage.MODE_UNITOUCH);
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_MOVE, 40, 30);
		assertEquals(31, value(2), 0.01);

		image.reset();
		image.setTool(TouchImage.TOOL_ZOOM);
		touch(MotionEvent.ACTION_DOWN, 40, 60);
		touch(MotionEvent.ACTION_MOVE, 90, 110);
		assertEquals(Math.sqrt(2), image.getZoom(), 0.001);

		image.reset();
		image.setTool(TouchImage.TOOL_ROTATE);
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_MOVE, 47.8f, 10);
		assertEquals(3, image.currentRotate, 0);
		assertEquals(Math.cos(Math.toRadians(3)), value(0), 0.001);
	}

	private float[] filter() {
		ColorMatrix m = new ColorMatrix();
		image.getCurrentColorFilter().getColorMatrix(m);
		assertSame(image.getCurrentColorFilter(), image.getColorFilter());
		return m.getArray();
	}

	@Test
	public void theFiltersSetBrightnessContrastSaturationAndHue() {
		image.setBrightness(80);
		assertEquals(30, filter()[4], 0);
		image.setContrast(100);
		assertEquals(2, filter()[0], 0);
		assertEquals(0, filter()[4], 0);
		image.setSaturation(0);
		assertEquals(0.213f, filter()[0], 0.001);
		assertEquals(0.213f, filter()[5], 0.001);
		// 63 turns the hue by 46 degrees
		image.setColor(63);
		double c = Math.cos(Math.toRadians(46)), s = Math.sin(Math.toRadians(46));
		assertEquals(0.213 + 0.787 * c - 0.213 * s, filter()[0], 0.001);
		image.setColor(100);
		assertEquals(0.213 + 0.787 * Math.cos(Math.PI), filter()[0], 0.001);
	}

	@Test
	public void flipsMirrorTheImageInPlace() {
		RectF before = image.getImageRect();
		image.flipH();
		assertEquals(-1, value(0), 0);
		assertEquals(before, image.getImageRect());
		image.flipV();
		assertEquals(-1, value(4), 0);
		assertEquals(before, image.getImageRect());
	}

	@Test
	public void zoomCallsScaleAboutTheirPivots() {
		image.zoom(2);
		assertEquals(2, image.getZoom(), 0);
		assertEquals(2 - 200, value(2), 0.01);

		image.reset();
		image.zoomanchor(2, 10, 20);
		assertEquals(-10, value(2), 0.01);
		assertEquals(-20, value(5), 0.01);

		image.reset();
		image.pan(-5, -7);
		image.zoomlefttop(3);
		assertEquals(5, value(2), 0.01);
		assertEquals(7, value(5), 0.01);
		assertEquals(3, image.getZoom(), 0);

		RectF before = image.getImageRect();
		image.zoomcenter(0.5f);
		assertEquals(before.centerX(), image.getImageRect().centerX(), 0.01);
		assertEquals(before.centerY(), image.getImageRect().centerY(), 0.01);

		image.resetPan();
		assertEquals(0, image.getPan().x, 0.01);
		assertEquals(0, image.getPan().y, 0.01);
		assertEquals(1.5, image.getZoom(), 0.001);
	}

	@Test
	public void popGrowsTheImageAndBringsItBack() throws Exception {
		image.zoom(2);
		image.pop();
		float largest = 0;
		for (int i = 0; i < 200 && image.popping; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
			largest = Math.max(largest, image.getZoom());
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2 * 1.12, largest, 0.001);
		assertEquals(2, image.getZoom(), 0.001);
	}

	@Test
	public void theColorAtAPointIsTheImagesInsideItAndNoneOutside() {
		image.setDrawingCacheEnabled(true);
		assertEquals(0xFFFF0000, image.getColorTouch(50, 40));
		assertEquals(0, image.getColorTouch(300, 200));
	}
}
