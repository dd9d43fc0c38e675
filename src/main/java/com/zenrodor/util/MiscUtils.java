package com.zenrodor.util;

import android.app.Activity;
import android.util.DisplayMetrics;

import java.io.File;

public class MiscUtils {

	/**
	 * The screen's diagonal in inches, from its pixel size and its physical densities.
	 */
	public static double getScreenInches(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		double x = dm.widthPixels / dm.xdpi;
		double y = dm.heightPixels / dm.ydpi;
		return Math.sqrt(x * x + y * y);
	}

	/**
	 * The smaller side of the screen in dp.
	 */
	public static int getSmallestWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return (int) (Math.min(dm.widthPixels, dm.heightPixels) / dm.density);
	}

	/**
	 * True when the screen is wider than the 4:3 stage, so the speakers fit beside it.
	 */
	public static boolean isWide(int width, int height) {
		return width * 3 > height * 4;
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}
}
