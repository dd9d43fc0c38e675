package com.belberex.bebops.stage;

import java.lang.reflect.Field;

/**
 * Reads the stage managers' inner state for the tests.
 */
public class StageAccess {

	public static boolean isJanitorPlaying(JanitorManager janitor) {
		return janitor.player.isPlaying();
	}

	public static int janitorPosition(JanitorManager janitor) {
		return janitor.player.getCurrentPosition();
	}

	public static int janitorFrame(JanitorManager janitor) {
		return janitor.frame;
	}

	/** The sheet rectangle that the person draws for a frame, as left, top, right, bottom. */
	public static int[] personFrame(PersonManager person, int frame) {
		return new int[] { person.srcLeft[frame], person.srcTop[frame], person.srcRight[frame], person.srcBottom[frame] };
	}

	public static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
