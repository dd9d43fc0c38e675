/*
 * Launches the app's launcher activity under Robolectric and drives it until its stage is drawn.
 * Before the launch it starts a local server on port 80, aims the feedback address at it, and
 * gives ShadowMediaPlayer a provider that answers each sound's duration from the WAV data. Bundled
 * assets are measured up front, and downloaded files under AppSettings.dataRoot are searched only
 * when asked for. After the launch it alternates real sleeps with main-looper idling, so
 * background threads and timed tasks both move on, then captures the decor view and prints the
 * packs in the category row.
 */
package com.belberex.bebops;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/**
 * The start command: runs the app in its host, Robolectric, as Android would start it, with the
 * stand-in servers from stubs/ on this machine, lets the stage come up, writes target/stage.png and
 * prints the packs in the row. It does the host's part only: it tells Robolectric's MediaPlayer how
 * long each of the app's sounds is, and points the feedback address at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		StandInServer server = new StandInServer().start(80);
		// Loopback with no port means HTTP's port 80, the one the server above listens on.
		AppSettings.urlFeedback = "http://127.0.0.1/API/Feedback/message.php";
		final Map<DataSource, Integer> lengths = new HashMap<DataSource, Integer>();
		// Each asset descriptor's key then depends only on its start offset, so a descriptor the
		// app opens later for the same asset gives a DataSource equal to the one stored below.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The empty name is the assets root; only it and p1v1 are scanned, and neither
		// recursively.
		for (String dir : new String[] { "", "p1v1" }) {
			for (String name : RuntimeEnvironment.getApplication().getAssets().list(dir)) {
				String path = dir.isEmpty() ? name : dir + "/" + name;
				if (path.endsWith(".wav")) {
					AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(path);
					lengths.put(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
							wavLength(afd.createInputStream()));
				}
			}
		}
		// Asked whenever the shadow player gets a data source: bundled assets first, then a walk
		// of dataRoot, read at call time so files fetched after launch are found; the answer is
		// the duration in milliseconds with no preparation delay, or null for an unknown sound.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			Integer ms = lengths.get(dataSource);
			if (ms == null && AppSettings.dataRoot != null) {
				ms = findDownloaded(AppSettings.dataRoot, dataSource);
			}
			return ms == null ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
		});

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// asSubclass throws ClassCastException unless the launcher activity is Main or extends it;
		// setup takes the activity through create, start, resume and visible.
		Main main = (Main) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Main.class), launch).setup().get();
		// Waits at most ten seconds of wall time for Main.ready, then carries on whether or not it
		// was set; the sleep gives background threads time, and each idle runs what they posted to
		// the main thread.
		long end = System.currentTimeMillis() + 10000;
		while (!main.ready && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fifty steps of 20 ms advance the main looper's clock by one second, running the tasks
		// scheduled in that span.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// the store's answer installs new packs; the janitor's timer draws his frame
		for (int i = 0; i < 100; i++) {
			// Each round sleeps 20 ms for the threads and advances the clock 16 ms, about one
			// frame, so 1.6 seconds of looper time in all.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}

		View window = main.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		// The path is relative to the working directory; the target folder must already exist, or
		// FileOutputStream throws.
		File png = new File("target/stage.png");
		FileOutputStream out = new FileOutputStream(png);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		System.out.println("Stage up: " + window.getWidth() + "x" + window.getHeight() + ", picture in " + png.getPath());
		// Each child's view id must also be a key in AppSettings.packs, or the title lookup below
		// has no pack to read.
		ViewGroup row = (ViewGroup) main.findViewById(AppSettings.getID("scrollPanelCat"));
		for (int i = 0; i < row.getChildCount(); i++) {
			System.out.println("pack " + row.getChildAt(i).getId() + ": " + AppSettings.packs.get(row.getChildAt(i).getId()).packTitle);
		}
		server.stop();
	}

	/**
	 * Searches dir depth first, recursing into a subfolder before testing its own name, and
	 * returns the duration of the first WAV whose path-based DataSource equals the one asked for.
	 * A folder that cannot be listed counts as empty; a read error on the matching file ends the
	 * whole search with null.
	 */
	private static Integer findDownloaded(File dir, DataSource dataSource) {
		File[] files = dir.listFiles();
		for (File f : files == null ? new File[0] : files) {
			Integer ms = f.isDirectory() ? findDownloaded(f, dataSource) : null;
			if (ms == null && f.getName().endsWith(".wav") && DataSource.toDataSource(f.getAbsolutePath()).equals(dataSource)) {
				try {
					ms = wavLength(new java.io.FileInputStream(f));
				} catch (IOException e) {
					return null;
				}
			}
			if (ms != null) {
				return ms;
			}
		}
		return null;
	}

	/**
	 * Duration is frames × 1000 / frames per second, truncated: 66150 frames at 44100 Hz give 1500
	 * ms. The buffer supplies the mark and reset AudioSystem needs to read the header.
	 */
	private static int wavLength(InputStream in) throws IOException {
		try (AudioInputStream audio = AudioSystem.getAudioInputStream(new java.io.BufferedInputStream(in))) {
			AudioFormat format = audio.getFormat();
			return (int) (audio.getFrameLength() * 1000 / format.getFrameRate());
		} catch (javax.sound.sampled.UnsupportedAudioFileException e) {
			throw new IOException(e);
		}
	}
}
