package com.belberex.bebops.stage;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belberex.bebops.AppSettings;
import com.belberex.bebops.Main;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import net.minidev.json.JSONObject;

/**
 * The janitor who sweeps the empty stage. He shows only while nobody is on stage, his frames follow
 * his own looping sound, and each tick of his timer also ticks the listener, which runs the logo
 * lights and the download progress while the stage is empty.
 */
public class JanitorManager {

	public interface SoundListener {
		void onSoundFrameTick();
	}

	MediaPlayer player;
	int frame;
	SoundListener listener;

	private Main main;
	private ImageView janitorView;
	private Timer timer;
	private boolean prepared = false;
	private boolean janitorIn = false;

	private Bitmap sheet;
	private Canvas canvas;
	private Paint paint = new Paint();
	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();
	/**
	 * Frame rectangles from janitorJson, index frame - 1, stored as edges like PersonManager's.
	 */
	private int[][] src = new int[289][];
	private int[][] dst = new int[289][];

	public JanitorManager(Main main, FrameLayout janitorLayout, JSONObject janitorJson, SoundListener listener) {
		this.main = main;
		this.listener = listener;

		JSONObject frames = (JSONObject) janitorJson.get("frames");
		for (int i = 1; i <= 289; i++) {
			JSONObject f = (JSONObject) frames.get(String.format("janitor_%05d.png", i));
			JSONObject fr = (JSONObject) f.get("frame");
			JSONObject ss = (JSONObject) f.get("spriteSourceSize");
			int x = (Integer) fr.get("x"), y = (Integer) fr.get("y");
			src[i - 1] = new int[] { x, y, x + (Integer) fr.get("w"), y + (Integer) fr.get("h") };
			int dx = (Integer) ss.get("x"), dy = (Integer) ss.get("y");
			dst[i - 1] = new int[] { (int) (dx * AppSettings.stageScale), (int) (dy * AppSettings.stageScale),
					(int) ((dx + (Integer) ss.get("w")) * AppSettings.stageScale),
					(int) ((dy + (Integer) ss.get("h")) * AppSettings.stageScale) };
		}

		try {
			InputStream in = main.getAssets().open("janitor.png");
			sheet = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The janitor is person-sized and stands at the middle of the stage floor.
		Bitmap b = Bitmap.createBitmap(AppSettings.personSize.x, AppSettings.personSize.y, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(b);
		paint.setFilterBitmap(true);
		janitorView = new ImageView(main);
		janitorView.setImageBitmap(b);
		janitorView.setLayoutParams(new FrameLayout.LayoutParams(AppSettings.personSize.x, AppSettings.personSize.y));
		janitorView.setX((AppSettings.screenWidth - AppSettings.personSize.x) / 2);
		janitorView.setY(AppSettings.stageH - AppSettings.personSize.y);
		janitorView.setVisibility(View.GONE);
		janitorLayout.addView(janitorView);

		player = new MediaPlayer();
		player.setLooping(true);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				if (janitorIn) {
					play();
				}
			}
		});
		try {
			AssetFileDescriptor afd = main.getAssets().openFd("janitor.wav");
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Brings the janitor in when nobody is on stage and he is not already in; fromIni is true for the
	 * first call, when the stage is ready.
	 */
	public void startJanitorFromIni(boolean fromIni) {
		if (!main.isAnyoneOnStage() && !janitorIn) {
			janitorIn = true;
			janitorView.setVisibility(View.VISIBLE);
			if (prepared) {
				play();
			}
		}
	}

	private void play() {
		player.start();
		stopTimer();
		timer = new Timer();
		timer.scheduleAtFixedRate(new JanitorProgressTask(this), 0, 66);
	}

	public void takeOutJanitor() {
		stopJanitor();
		janitorView.setVisibility(View.GONE);
	}

	public void stopJanitor() {
		janitorIn = false;
		stopTimer();
		if (prepared && player.isPlaying()) {
			player.pause();
		}
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Called from the timer thread; the frame is drawn on the UI thread.
	 */
	void updateImageJanitor(final int frame) {
		main.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (sheet == null || !janitorIn) {
					return;
				}
				int[] s = src[frame - 1];
				int[] d = dst[frame - 1];
				srcRect.set(s[0], s[1], s[2], s[3]);
				dstRect.set(d[0], d[1], d[2], d[3]);
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				canvas.drawBitmap(sheet, srcRect, dstRect, paint);
				janitorView.invalidate();
			}
		});
	}
}
