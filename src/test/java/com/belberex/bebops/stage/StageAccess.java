package com.belberex.bebops.stage;

/**
 * Reads the stage managers' package-private state for the tests.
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
}
