/*
 * Runs the stage screen: a nine-spot concert where a sample dragged from the bottom panel becomes
 * a performer with its own sound on the spot it is dropped on. onCreate writes screen-derived
 * sizes into static AppSettings fields, sizes the views to them, and builds the stage 500 ms later
 * in setupStage. Until setupStage has run and ready is set, touches are ignored. Touches then go
 * either to the bottom panel or to the stage layers, and a drop is placed through addPerson. Sound
 * frame ticks redraw performers, lights and download progress on the UI thread. Server responses
 * and purchase results start pack tasks, and at most one pack download starts at a time, gated by
 * queueLive.
 */
package com.belberex.bebops;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;

import com.google.android.gcm.GCMRegistrar;
import com.belberex.bebops.core.ConfigUtils;
import com.belberex.bebops.core.DbManager;
import com.belberex.bebops.core.PackUtils;
import com.belberex.bebops.core.ServerListener;
import com.belberex.bebops.core.ServerManager;
import com.belberex.bebops.core.ServerManager.QueueEntry;
import com.belberex.bebops.core.TopExceptionHandler;
import com.belberex.bebops.model.Pack;
import com.belberex.bebops.model.Promo;
import com.belberex.bebops.model.Sample;
import com.belberex.bebops.model.TransitionSpriteInfo;
import com.belberex.bebops.stage.BottomManager;
import com.belberex.bebops.stage.JanitorManager;
import com.belberex.bebops.stage.JanitorManager.SoundListener;
import com.belberex.bebops.stage.LightsManager;
import com.belberex.bebops.stage.MPSoundManager;
import com.belberex.bebops.stage.MPSoundManager.MPSoundManagerListener;
import com.belberex.bebops.stage.PersonManager;
import com.belberex.bebops.stage.SpotManager;
import com.belberex.bebops.stage.Transition;
import com.zenrodor.util.Decompress.DecompressListener;
import com.zenrodor.util.MiscUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * The activity also serves as the listener for server responses, janitor and sound-manager
 * callbacks, and unzip progress, so the managers it creates report back here.
 */
public class Main extends Activity implements ServerListener, SoundListener,
        MPSoundManagerListener, DecompressListener {

    /**
     * Request code checked in onActivityResult. A purchase result with "buy" set queues every pack
     * in its "packs" extra for download.
     */
    public static final int ACTION_INAPP = 257;
    /**
     * Request code checked in onActivityResult. A YES answer queues AppSettings.currentPack for
     * download.
     */
    public static final int ACTION_ALERT_DOWNLOAD = 258;

    /**
     * Progress per pack identifier. A pack is put in with 0 when queued. Only packs already
     * present are moved by onZipPercent, and the value is shown in the panel on each sound tick.
     */
    public SparseArray<Integer> downloadingPacksProgress = new SparseArray<Integer>();
    /**
     * In-app ids waiting to download, first in first out: startNextDownload always takes index 0
     * and removes it.
     */
    public ArrayList<String> queueDownload = new ArrayList<String>();
    /**
     * In-app id of the download in progress. While it is non-null, startNextDownload starts
     * nothing.
     */
    public String queueLive;

    BottomManager bottomManager;
    JanitorManager janitorManager;
    LightsManager lightsManager;

    /**
     * Index i holds spot number i + 1 (views "spot1" to "spot9"). Every loop in this class
     * hard-codes 9 entries, and each slot is null until setupStage fills it.
     */
    SpotManager[] spotManagers = new SpotManager[9];
    /**
     * Index i is the performer for spot index i, and its view is "person" + (i + 1). Each entry is
     * paired with spotManagers at the same index.
     */
    PersonManager[] personManagers = new PersonManager[9];

    public MPSoundManager soundManager;

    /**
     * Both knob positions are negative Y values computed in onCreate, so most of the knob sits
     * above the top edge. The open position shows 30 design pixels more than the rest position.
     */
    float knobOpenY;
    float knobRestY;
    ImageView settingsKnob;

    /**
     * True from startDragSample until the finger is lifted. While true, every touch moves or drops
     * the drag image instead of reaching the panel or the stage.
     */
    boolean dragging = false;
    /**
     * Set to -1 by resetDrag. While dragging, it holds the sample to place on drop.
     */
    int dragSampleId;
    /**
     * Holds the pack or category id of the dragged sample. addPerson receives it as
     * categoryNumber.
     */
    int dragPackId;
    ImageView dragView;
    /**
     * A point far outside any screen. resetDrag checks it against every spot after a cancelled
     * drag.
     */
    private final PointF offscreenPoint = new PointF(-6000, -6000);

    private ServerManager serverManager;

    SharedPreferences settings;

    private View mainTouchView;
    private FrameLayout volumeLayout;
    FrameLayout personsLayout;
    FrameLayout janitorLayout;
    /**
     * Created in a field initializer, so it belongs to the thread that builds the activity.
     * ServerEvent and the no-argument onSoundFrameTick post work through it.
     */
    private Handler handler = new Handler();
    /**
     * Set only at the end of the delayed stage setup. Until then touchListener consumes touches
     * and does nothing with them.
     */
    boolean ready = false;
    
    private boolean resumeSoundPending = false;

    /**
     * Fills AppSettings with sizes scaled from a 768-pixel-high design, then sizes the splash,
     * background, knob, panel, speakers, volume control and drag image. Construction of the
     * managers is left to a one-shot timer, so the splash is drawn first.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Push registration is skipped on Kindle builds. Any exception from the checks or from
        // registration is swallowed, so startup goes on without it.
        if(!AppSettings.isKindle) {
	        try {
	        	 GCMRegistrar.checkDevice(this);
	        	 GCMRegistrar.checkManifest(this);
	        	
	        	 final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
	        	if (regId.equals("")) {
	        		GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
	        	} else {
	        		Log.d("BEBOPS", "Already registered");
	        	}
	        } catch(Exception e) {}
        }

        // The screen stays on for as long as this window is shown.
        Main.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        AppSettings.context = this;
        // Installed once per process, so a second start does not report a crash twice.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof TopExceptionHandler)) {
            // Replaced only when another kind of handler is installed.
            Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler());
        }
        try {
            // If the lookup fails, appVersion keeps whatever value it had before.
            AppSettings.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        AppSettings.font = Typeface.createFromAsset(getAssets(), "russa.ttf");
        AppSettings.sendAnalyticsView(this, "Stage");

        // Registering before setupStage matters: the request sent at the end of setupStage is
        // answered through ServerEvent.
        serverManager = new ServerManager();
        serverManager.registerListener(this);

        Display display = getWindowManager().getDefaultDisplay();

        // Display.getSize needs API 13. Older versions fall back to the deprecated getWidth and
        // getHeight.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            AppSettings.screenWidth = display.getWidth();
            AppSettings.screenHeight = display.getHeight();
        } else {
            Point size = new Point();
            display.getSize(size);
            AppSettings.screenWidth = size.x;
            AppSettings.screenHeight = size.y;
        }

        // Other classes reach this activity through AppSettings.main.
        AppSettings.main = this;

        // Layout is designed for a 768-high stage: a 1080-high screen gives stageScale 1.40625 and
        // stageH = 630 * 1.40625 = 885.
        // A start after another in the same process finds the sizes below already scaled, so
        // they are scaled by the change of stageScale: by stageScale itself on the first start.
        float rescale = AppSettings.screenHeight / 768.0F / AppSettings.stageScale;
        AppSettings.stageScale = AppSettings.screenHeight
                / 768.0F;
        // Screen size relative to a 4.8-inch diagonal; a 6.0-inch screen gives 1.25.
        AppSettings.sizeRatio = (float) MiscUtils.getScreenInches(this)
                / 4.8F;
        // Read from MiscUtils and stored for other screens; nothing here uses it.
        AppSettings.sWidth = MiscUtils.getSmallestWidth(this);
        AppSettings.stageH = (int) (630.0F * AppSettings.stageScale);
        AppSettings.scrollHeight = AppSettings.scrollHeight
                * rescale;
        AppSettings.categoryItemHeight = AppSettings.categoryItemHeight
                * rescale;
        AppSettings.sampleItemHeight = AppSettings.sampleItemHeight
                * rescale;
        AppSettings.sampleItemWidth = AppSettings.sampleItemWidth
                * rescale;
        // A quarter of the screen width: 480 on a 1920-wide screen.
        AppSettings.scrollTolerance = AppSettings.screenWidth / 4;
        AppSettings.personCenterVerticalOffset = AppSettings.personCenterVerticalOffset
                * rescale;
        AppSettings.volumeWidth = AppSettings.volumeWidth
                * rescale;
        AppSettings.volumeHeight = AppSettings.volumeHeight
                * rescale;
        // Cast to int after each scaling, so fractions are dropped every time the sizes are
        // rescaled.
        AppSettings.personSize.x = (int) (AppSettings.personSize.x * rescale);
        AppSettings.personSize.y = (int) (AppSettings.personSize.y * rescale);

        // Lets the window lay out past the screen decorations, so the height-based scaling uses
        // the whole screen.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        setContentView(AppSettings.getIDLayout("main"));
        AppSettings.density = getResources().getDisplayMetrics().density;

        // Kept static, so one database helper serves every start of the activity within the
        // process.
        if (AppSettings.dbManager == null) {
            AppSettings.dbManager = new DbManager(this, DbManager.DATABASE_NAME, null, DbManager.DATABASE_VERSION);
        }


        // SPLASH RESIZE

        FrameLayout.LayoutParams splashLayoutParams = (LayoutParams) findViewById(
                AppSettings.getID("splash")).getLayoutParams();

        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no bitmap is
        // allocated.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(this.getResources(),
                AppSettings.getIDDrawable("splash"), o);

        // The image is fitted to the screen height, then widened if it would leave gaps at the
        // sides. For a 1920×1080 screen and a 1280×800 image: 1080 × 1280 / 800 = 1728, which is
        // less than 1920, so the size becomes 1920 × (1920 × 800 / 1280) = 1920 × 1200.
        splashLayoutParams.width = AppSettings.screenHeight * o.outWidth / o.outHeight;
        splashLayoutParams.height = AppSettings.screenHeight;

        if (splashLayoutParams.width < AppSettings.screenWidth) {
            splashLayoutParams.width = AppSettings.screenWidth;
            splashLayoutParams.height = AppSettings.screenWidth * o.outHeight / o.outWidth;
        }

        findViewById(AppSettings.getID("splash")).setLayoutParams(
                splashLayoutParams);

        // BACKGROUND RESIZE

        FrameLayout.LayoutParams backLayoutParams = (LayoutParams) findViewById(
                AppSettings.getID("background")).getLayoutParams();

        o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(this.getResources(),
                AppSettings.getIDDrawable("background"), o);

        // Uses the same cover fit as the splash. Integer arithmetic truncates each result.
        backLayoutParams.width = AppSettings.screenHeight * o.outWidth / o.outHeight;
        backLayoutParams.height = AppSettings.screenHeight;

        if (backLayoutParams.width < AppSettings.screenWidth) {
            backLayoutParams.width = AppSettings.screenWidth;
            backLayoutParams.height = AppSettings.screenWidth
                    * o.outHeight / o.outWidth;
        }

        AppSettings.backgroundW = backLayoutParams.width;
        AppSettings.backgroundH = backLayoutParams.height;
        // Half of the horizontal overflow. A 2000-wide background on a 1920-wide screen gives 40,
        // and the negative translation below centres the image.
        AppSettings.backTranslation = (backLayoutParams.width - AppSettings.screenWidth) / 2;

        findViewById(AppSettings.getID("background")).setLayoutParams(
                backLayoutParams);

        findViewById(AppSettings.getID("background")).setTranslationX(
                -AppSettings.backTranslation);

        // SETTINGS KNOB RESIZE

        settingsKnob = (ImageView) findViewById(AppSettings.getID("btSettings"));
        LayoutParams lp = (FrameLayout.LayoutParams) settingsKnob.getLayoutParams();

        // The knob design is 80 × 382 pixels, scaled like the rest of the stage.
        lp.width = (int) (80.0F * AppSettings.stageScale);
        lp.height = (int) (382.0F * AppSettings.stageScale);

        settingsKnob.setLayoutParams(lp);


        // 130 design pixels of the knob show at rest and 160 when open. With stageScale 1.40625
        // the height is 537, so rest is -(537 - 182.8) ≈ -354.2 and open is -(537 - 225) = -312.
        knobRestY = -(lp.height - 130.0F * AppSettings.stageScale);
        knobOpenY = -(lp.height - 160.0F * AppSettings.stageScale);

        // A tap plays the knob's down-and-up animation, and Settings opens only when both parts
        // have finished.
        settingsKnob.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                animateSettingsKnob();
            }
        });

        settingsKnob.setY(knobRestY);

        // SCROLLS RESIZE

        FrameLayout.LayoutParams scrollLayoutParams = (LayoutParams) findViewById(
                AppSettings.getID("scrolls")).getLayoutParams();

        // scrollHeight is a float; the cast drops its fraction.
        scrollLayoutParams.height = (int) AppSettings.scrollHeight;

        findViewById(AppSettings.getID("scrolls")).setLayoutParams(
                scrollLayoutParams);

        // SPEAKERS RESIZE

        FrameLayout.LayoutParams speakerLp = new FrameLayout.LayoutParams(
                (int) (86.0F * AppSettings.stageScale),
                (int) (272.0F * AppSettings.stageScale));

        ImageView speakerLeft = (ImageView) findViewById(AppSettings
                .getID("speakerLeft"));
        speakerLeft.setLayoutParams(speakerLp);
        speakerLeft.setX(0);

        // Puts the bottom of the speakers 5 design pixels above the bottom panel. On a 1080-high
        // screen with stageScale 1.40625 that is 1080 - scrollHeight - 7 - 382.
        float speakerTop = AppSettings.screenHeight
                - AppSettings.scrollHeight
                - (int) (5.0F * AppSettings.stageScale)
                - speakerLp.height;
        speakerLeft.setY(speakerTop);

        ImageView speakerRight = (ImageView) findViewById(AppSettings
                .getID("speakerRight"));
        speakerRight.setLayoutParams(speakerLp);
        speakerRight.setX(AppSettings.screenWidth - speakerLp.width);
        speakerRight.setY(speakerTop);

        // The speakers are made visible only when MiscUtils.isWide is true. Otherwise they keep
        // the visibility the layout gives them.
        if (MiscUtils.isWide(AppSettings.screenWidth, AppSettings.screenHeight)) {
            speakerLeft.setVisibility(View.VISIBLE);
            speakerRight.setVisibility(View.VISIBLE);
        }

        // VOLUME LAYOUT RESIZE

        volumeLayout = (FrameLayout) findViewById(AppSettings.getID("volume"));
        FrameLayout.LayoutParams volumeLp = (FrameLayout.LayoutParams) volumeLayout
                .getLayoutParams();

        volumeLp.width = (int) AppSettings.volumeWidth;
        volumeLp.height = (int) AppSettings.volumeHeight;

        volumeLayout.setLayoutParams(volumeLp);

        FrameLayout.LayoutParams volumeNubLp = (FrameLayout.LayoutParams) volumeLayout
                .findViewById(AppSettings.getID("volumeIcon"))
                .getLayoutParams();

        // The volume icon is a square of 102 design pixels.
        volumeNubLp.width = (int) (AppSettings.stageScale * 102.0F);
        volumeNubLp.height = (int) (AppSettings.stageScale * 102.0F);

        volumeLayout.findViewById(AppSettings.getID("volumeIcon")).setLayoutParams(volumeNubLp);

        // DRAG VIEW RESIZE

        dragView = (ImageView) findViewById(AppSettings.getID("dragView"));
        // The drag image has the same size as a performer, so its bottom centre marks where the
        // performer would stand.
        FrameLayout.LayoutParams dragViewLp = new FrameLayout.LayoutParams(
                AppSettings.personSize.x, AppSettings.personSize.y);

        dragView.setLayoutParams(dragViewLp);

        // OTHER STUFF

        mainTouchView = findViewById(AppSettings.getID("mainTouch"));
        // One full-screen view takes every touch, and touchListener decides which layer receives
        // it.
        mainTouchView.setOnTouchListener(touchListener);

        personsLayout = (FrameLayout) findViewById(AppSettings
                .getID("persons"));
        janitorLayout = (FrameLayout) findViewById(AppSettings
                .getID("janitor"));

        // TimerTask runs on the Timer's own thread, so the stage work is handed to the UI thread.
        // setupStage has to run first because it creates lightsManager and janitorManager, which
        // are used next.
        TimerTask task = new TimerTask() {
            public void run() {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Nothing is built for an activity already closed in these 500 ms.
                        if (isDestroyed()) {
                            return;
                        }
                        setupStage();
                        lightsManager.startTick();
                        janitorManager.startJanitorFromIni(true);
                        findViewById(AppSettings.getID("splash"))
                                .setVisibility(View.GONE);
                        ready = true;
                    }
                });
            }
        };

        Timer timer = new Timer();
        // The delay is 500 ms, giving the splash time to show before the heavy setup.
        timer.schedule(task, 500);
    }

    protected void onStart() {
        super.onStart();
    }

    /**
     * Sounds are paused in onStop rather than onPause. The flag is set even before soundManager
     * exists, so onResume resumes only after an onStop, never on first start. Coming back also
     * brings the janitor back when nobody is on stage.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (soundManager != null) {
        	soundManager.pauseAll();
        }
        resumeSoundPending = true;
        if (janitorManager != null) {
            janitorManager.stopJanitor();
        }
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * soundManager is non-null only after setupStage, which also creates janitorManager. The flag
     * set in onStop makes sure resuming follows a real stop.
     */
    protected void onResume() {
    	super.onResume();
    	if (soundManager != null && resumeSoundPending) {
        	soundManager.resumerAll();
        	janitorManager.startJanitorFromIni(false);
        	resumeSoundPending = false;
        }
    }

    /**
     * Chains two 80 ms animations: rest to open, then back to rest, and Settings is started from
     * the end of the second. setPropertyName swaps "y" for "translationY", so the two knob values
     * are applied as translations.
     */
    final void animateSettingsKnob() {
        ObjectAnimator o = ObjectAnimator.ofFloat(settingsKnob, "y", knobRestY, knobOpenY);

        o.setDuration(80L);
        o.setPropertyName("translationY");
        o.addListener(new AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                ObjectAnimator o = ObjectAnimator.ofFloat(settingsKnob, "y",
                        knobOpenY, knobRestY);
                o.setDuration(80L);
                o.setPropertyName("translationY");
                o.addListener(new AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        // An explicit intent to the Settings activity; the action and empty Uri
                        // are only carried along.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY,
                                Main.this, Settings.class);
                        startActivity(i);
                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {
                    }
                });

                o.start();
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });

        o.start();
    }

    /**
     * While dragging, UP drops the sample and MOVE shifts the image. Otherwise the panel strip or
     * the stage layers receive the event. It always returns true, so this view keeps receiving the
     * rest of each gesture even before the stage is ready.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        // The finger position of the previous MOVE. It is null at the start of each drag, so the
        // first MOVE only records a position and does not shift the image.
        private PointF lastTouchPoint;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (ready) {

                if (dragging) {

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_UP:
                            lastTouchPoint = null;
                            dragging = false;

                            // The drop point is the bottom centre of the drag image, where a
                            // performer's feet would be.
                            PointF lightPoint = new PointF(
                                    dragView.getX()
                                            + dragView.getWidth()
                                            / 2,
                                    dragView.getY()
                                            + dragView.getHeight());

                            int lightSpot = getSpotNumByPoint(lightPoint);

                            // An occupied spot is cleared first, returning its old sample to the
                            // panel, and then takes the dropped sample.
                            if (lightSpot >= 0) {
                                if (spotManagers[lightSpot].currentPerson != null) {
                                    removePerson(lightSpot);
                                }

                                addPerson(dragSampleId, lightSpot, lightPoint,
                                        dragPackId);
                            }

                            // A drop outside every spot tells the panel to reset its drag, then
                            // clears this activity's drag state and spot highlights.
                            if (lightSpot < 0) {
                                bottomManager.resetDrag();
                                resetDrag();
                            }

                            // Runs for every drop, placed or not. It hides the image and brings
                            // back the janitor.
                            stopDragSample();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (lastTouchPoint != null) {
                                // The offset is negated because offsetDragImage subtracts it: a
                                // finger moving 10 pixels right passes -10, and the image's x
                                // grows by 10.
                                offsetDragImage(-(event.getX() - lastTouchPoint.x),
                                        -(event.getY() - lastTouchPoint.y));

                            } else {
                                lastTouchPoint = new PointF();
                            }

                            lastTouchPoint.set(event.getX(), event.getY());
                            break;
                    }
                    // Runs after every event while dragging, including DOWN and any other action
                    // that falls through the switch.
                    bottomManager.correctScroll();

                } else {
                    // Touches in the bottom strip of height scrollHeight belong to the panel. On a
                    // 1080-high screen with scrollHeight 200, that is y ≥ 880.
                    if (event.getY() >= AppSettings.screenHeight
                            - AppSettings.scrollHeight) {
                        bottomManager.panelTouch.dispatchTouchEvent(event);

                    } else {
                        bottomManager.correctScroll();
                        // The same event goes to the janitor layer first and then to the
                        // performers' layer.
                        janitorLayout.dispatchTouchEvent(event);
                        personsLayout.dispatchTouchEvent(event);
                    }
                }
            }
            return true;
        }
    };

    /**
     * Places the image so that its bottom centre sits at the finger. For point (500, 600) and a
     * 150 × 300 person, that is x = 425 and y = 300. type is kept as dragPackId.
     */
    public void startDragSample(int type, int sampleid, PointF point,
                                 Bitmap bitmap) {
        dragView.setX(point.x - AppSettings.personSize.x / 2);
        dragView.setY(point.y - AppSettings.personSize.y);
        dragView.setImageBitmap(bitmap);
        dragView.setVisibility(View.VISIBLE);

        dragSampleId = sampleid;
        dragPackId = type;
        dragging = true;

        // At this moment the image's bottom centre equals the finger point, so the same point is
        // checked against the spots.
        this.checkPointInSpots(point, null);
    }

    /**
     * Drops the bitmap reference and hides the image. The drag flags are left alone; ACTION_UP has
     * already cleared dragging.
     */
    public void stopDragSample() {
        dragView.setImageBitmap(null);
        dragView.setVisibility(View.GONE);
        callJanitor();
    }

    /**
     * Clears the ids to -1 and checks the off-screen point against the spots.
     */
    public void resetDrag() {
        dragSampleId = -1;
        dragPackId = -1;
        dragging = false;

        checkPointInSpots(offscreenPoint, null);
    }

    /**
     * Moves the image by subtracting the offsets, then checks the new bottom centre against every
     * spot.
     */
    public void offsetDragImage(float xOffset, float yOffset) {
        dragView.setX(dragView.getX() - xOffset);
        dragView.setY(dragView.getY() - yOffset);

        this.checkPointInSpots(new PointF(dragView.getX()
                + dragView.getWidth() / 2, dragView.getY() + dragView.getHeight()), null);
    }

    /**
     * Asks all nine spots about the point. Only when every spot returns false are all spot colours
     * refreshed at once.
     */
    public void checkPointInSpots(PointF point, PersonManager targetManager) {
        boolean someClear = false;
        for (int i = 0; i < 9; i++) {
            if (spotManagers[i].checkPointInSpot(point, targetManager)) {
                someClear = true;
            }
        }

        if (!someClear) {
            updateSpotlightColors();
        }
    }

    /**
     * Returns the lowest spot index whose area contains the point, so the lower index wins where
     * spots overlap. Returns -1 when no spot contains it.
     */
    public int getSpotNumByPoint(PointF point) {
        for (int i = 0; i < 9; i++) {
            if (spotManagers[i].isInPoint(point)) {
                return i;
            }
        }

        return -1;
    }

    public void updateSpotlightColors() {
        for (int i = 0; i < 9; i++) {
            spotManagers[i].updateSpotColor();
        }
    }

    /**
     * Called after every drop to bring the janitor back. The janitor manager gets false here,
     * while the first start after setup passes true.
     */
    public void callJanitor() {
        janitorManager.startJanitorFromIni(false);
    }

    /**
     * Precondition: the spot has a performer. Its sample and category are read first, to re-enable
     * that sample in the panel, before the spot, the performer and the spot's sound are cleared.
     */
    public void removePerson(int spotNum) {
        SpotManager spotManager = spotManagers[spotNum];
        bottomManager.activateSample(
                spotManager.currentPerson.currentSample.sampleIdentifier,
                spotManager.currentPerson.categoryNumber);

        spotManagers[spotNum].isLocked = false;

        spotManagers[spotNum].removePerson();

        personManagers[spotNum].removePerson();

        soundManager.removeSound(spotNum);
    }

    /**
     * Reports true for the whole time a drag is in progress, even with every spot empty. Otherwise
     * it reports whether any spot holds a performer.
     */
    public boolean isAnyoneOnStage() {
        boolean isAny = false;
        int indexAny = -1;
        if (!dragging) {
            for (int i = 0; i < 9; i++) {
                if (spotManagers[i].currentPerson != null) {
                    indexAny = i;
                    break;
                }
            }

            if (indexAny > -1) {
                isAny = true;
            } else {
                isAny = false;
            }
        } else {
            isAny = true;
        }

        return isAny;
    }

    /**
     * A match needs both the category and the sample id, so the same id in another category does
     * not count.
     */
    public boolean isSampleOnStage(int sampleId, int categoryNumber) {
        boolean isSample = false;
        for (int i = 0; i < 9; i++) {
            PersonManager manager = personManagers[i];
            if (manager.currentSample != null) {
                if (manager.categoryNumber == categoryNumber) {
                    if (manager.currentSample.sampleIdentifier == sampleId) {
                        isSample = true;
                        break;
                    }
                }
            }

        }

        return isSample;
    }

    /**
     * Picks the lowest-numbered empty spot. Nothing happens when all nine are full or the sample
     * is already on stage.
     */
    public void addPersonToAFreeSpace(int sampleId, int packId) {

        int freeSpotNum = -1;

        for (int i = 0; i < 9; i++) {
            if (spotManagers[i].currentPerson == null) {
                freeSpotNum = i;
                break;
            }
        }

        if (freeSpotNum != -1) {
            if (!isSampleOnStage(sampleId, packId)) {
                janitorManager.takeOutJanitor();

                PointF lightPoint = spotManagers[freeSpotNum].getLightPos();
                lightPoint.x -= AppSettings.personSize.x / 2;
                // Shifts the light centre to the person's top-left corner. Light at (400, 500),
                // person 150 × 300 and light height 90 give x = 400 - 75 = 325 and y = 500 - (300
                // - 30) = 230.
                lightPoint.y -= AppSettings.personSize.y - spotManagers[freeSpotNum].getLightSize().y / 3;

                // The spot is unlocked only for this check and locked again straight after. The
                // check uses the computed top-left point, not a drag position.
                spotManagers[freeSpotNum].isLocked = false;
                checkPointInSpots(lightPoint, null);
                spotManagers[freeSpotNum].isLocked = true;

                // The pack must be present in AppSettings.packs, or this dereference fails.
                int numSamples = AppSettings.packs.get(packId).packSamples
                        .size();

                Sample sample = null;

                // Linear search through the pack's samples. If no id matches, sample is left as
                // the pack's last entry, and it is null for an empty pack.
                for (int i = 0; i < numSamples; i++) {
                    sample = AppSettings.packs.get(packId).packSamples.get(i);
                    if (sample.sampleIdentifier == sampleId) {
                        break;
                    }
                }

                personManagers[freeSpotNum].setupPersonWithID(sampleId,
                        sample, packId);
                personManagers[freeSpotNum].currentSpotNum = freeSpotNum;
                personManagers[freeSpotNum].setLocation(lightPoint);

                spotManagers[freeSpotNum].currentPerson = personManagers[freeSpotNum];

                // Passes one more than activeSampleVariationIndex. The result is either an
                // AssetFileDescriptor or a File, and each form is handed to soundManager under the
                // spot's index.
                Object sound = PackUtils.getSampleSound(packId, sampleId,
                        personManagers[freeSpotNum].activeSampleVariationIndex + 1,
                        AppSettings.packs.get(packId).packVersion);

                // Compares exact classes; anything that is not exactly an AssetFileDescriptor is
                // cast to File.
                if (sound.getClass() == AssetFileDescriptor.class) {
                    soundManager.addSound((AssetFileDescriptor) sound, freeSpotNum);
                } else {
                    soundManager.addSound((File) sound, freeSpotNum);
                }

                spotManagers[freeSpotNum].updateSpotColor();

                // The sample is greyed out in the panel until removePerson re-activates it.
                bottomManager.inactivateSample(sampleId, packId);
            }
        }
    }

    /**
     * Reloads packs from the database in its order. packsOrded and packs are rebuilt from scratch,
     * while packsByInApp is not cleared, so its entries are only replaced by in-app id.
     */
    public void refreshPacks() {
        ArrayList<Pack> allPacks = AppSettings.dbManager.getOrdedPacks();

        AppSettings.packsOrded.clear();
        AppSettings.packs.clear();

        for (Pack p : allPacks) {
            AppSettings.packsOrded.add(p.packIdentifier);
            AppSettings.packsByInApp.put(p.inAppId, p);
            AppSettings.packs.put(p.packIdentifier, p);
        }
    }

    /**
     * Builds every manager and the transition sprite table, loads packs, picks the data root, and
     * then asks the server for config. When the "isFirst" key is missing, it first seeds the
     * database from the raw setup JSON and opens Tips.
     */
    final void setupStage() {
        settings = getSharedPreferences("settings", Context.MODE_PRIVATE);

        if (!settings.contains("isFirst")) {
            JSONObject json = (JSONObject) JSONValue.parse(getResources().openRawResource(AppSettings.getIDRaw("setup")));
            ConfigUtils.initDB(json, settings);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, Main.this, Tips.class));
        }

        // Created before the other managers so that sounds can be added as soon as the stage
        // accepts drops.
        soundManager = new MPSoundManager(this);

        bottomManager = new BottomManager(this, this,
                (FrameLayout) findViewById(AppSettings.getID("scrolls")));

        // setup stage
        JSONObject uiSetup = (JSONObject) JSONValue.parse(getResources().openRawResource(AppSettings.getIDRaw("uisetup")));

        lightsManager = new LightsManager(
                (FrameLayout) findViewById(AppSettings.getID("lights")),
                (JSONObject) uiSetup.get("logo"));

        JSONObject spotsJson = (JSONObject) uiSetup.get("spots");
        JSONObject spotlightsJson = (JSONObject) uiSetup.get("holofotes");

        // Each spot takes its number (1 to 9), its own area and spotlight arrays, and the shared
        // "spotlightSize" array.
        spotManagers[0] = new SpotManager(this, (FrameLayout) findViewById(AppSettings.getID("spot1")), 1,
                (JSONArray) spotsJson.get("spot1"),
                (JSONArray) spotlightsJson.get("holofote1"),
                (JSONArray) spotsJson.get("spotlightSize"));
        spotManagers[1] = new SpotManager(this, (FrameLayout) findViewById(AppSettings.getID("spot2")), 2,
                (JSONArray) spotsJson.get("spot2"),
                (JSONArray) spotlightsJson.get("holofote2"),
                (JSONArray) spotsJson.get("spotlightSize"));
        spotManagers[2] = new SpotManager(this, (FrameLayout) findViewById(AppSettings.getID("spot3")), 3,
                (JSONArray) spotsJson.get("spot3"),
                (JSONArray) spotlightsJson.get("holofote3"),
                (JSONArray) spotsJson.get("spotlightSize"));
        spotManagers[3] = new SpotManager(this, (FrameLayout) findViewById(AppSettings.getID("spot4")), 4,
                (JSONArray) spotsJson.get("spot4"),
                (JSONArray) spotlightsJson.get("holofote4"),
                (JSONArray) spotsJson.get("spotlightSize"));
        spotManagers[4] = new SpotManager(this, (FrameLayout) findViewById(AppSettings.getID("spot5")), 5,
                (JSONArray) spotsJson.get("spot5"),
                (JSONArray) spotlightsJson.get("holofote5"),
                (JSONArray) spotsJson.get("spotlightSize"));
        spotManagers[5] = new SpotManager(this, (FrameLayout) findViewById(AppSettings.getID("spot6")), 6,
                (JSONArray) spotsJson.get("spot6"),
                (JSONArray) spotlightsJson.get("holofote6"),
                (JSONArray) spotsJson.get("spotlightSize"));
        spotManagers[6] = new SpotManager(this, (FrameLayout) findViewById(AppSettings.getID("spot7")), 7,
                (JSONArray) spotsJson.get("spot7"),
                (JSONArray) spotlightsJson.get("holofote7"),
                (JSONArray) spotsJson.get("spotlightSize"));
        spotManagers[7] = new SpotManager(this, (FrameLayout) findViewById(AppSettings.getID("spot8")), 8,
                (JSONArray) spotsJson.get("spot8"),
                (JSONArray) spotlightsJson.get("holofote8"),
                (JSONArray) spotsJson.get("spotlightSize"));
        spotManagers[8] = new SpotManager(this, (FrameLayout) findViewById(AppSettings.getID("spot9")), 9,
                (JSONArray) spotsJson.get("spot9"),
                (JSONArray) spotlightsJson.get("holofote9"),
                (JSONArray) spotsJson.get("spotlightSize"));

        JSONObject janitorJson =
                (JSONObject) JSONValue.parse(getResources().openRawResource(
                        AppSettings.getIDRaw("janitorjson")));

        // This activity is passed twice: once as the Activity and once as the SoundListener.
        janitorManager = new JanitorManager(this,
                (FrameLayout) findViewById(AppSettings.getID("janitor")),
                janitorJson, this);

        // All nine performers share the single volumeLayout.
        personManagers[0] = new PersonManager(this,
                (ImageView) findViewById(AppSettings.getID("person1")),
                (Transition) findViewById(AppSettings.getID("personTransition1")),
                volumeLayout);

        personManagers[1] = new PersonManager(this,
                (ImageView) findViewById(AppSettings.getID("person2")),
                (Transition) findViewById(AppSettings.getID("personTransition2")),
                volumeLayout);

        personManagers[2] = new PersonManager(this,
                (ImageView) findViewById(AppSettings.getID("person3")),
                (Transition) findViewById(AppSettings.getID("personTransition3")),
                volumeLayout);

        personManagers[3] = new PersonManager(this,
                (ImageView) findViewById(AppSettings.getID("person4")),
                (Transition) findViewById(AppSettings.getID("personTransition4")),
                volumeLayout);

        personManagers[4] = new PersonManager(this,
                (ImageView) findViewById(AppSettings.getID("person5")),
                (Transition) findViewById(AppSettings.getID("personTransition5")),
                volumeLayout);

        personManagers[5] = new PersonManager(this,
                (ImageView) findViewById(AppSettings.getID("person6")),
                (Transition) findViewById(AppSettings.getID("personTransition6")),
                volumeLayout);

        personManagers[6] = new PersonManager(this,
                (ImageView) findViewById(AppSettings.getID("person7")),
                (Transition) findViewById(AppSettings.getID("personTransition7")),
                volumeLayout);

        personManagers[7] = new PersonManager(this,
                (ImageView) findViewById(AppSettings.getID("person8")),
                (Transition) findViewById(AppSettings.getID("personTransition8")),
                volumeLayout);

        personManagers[8] = new PersonManager(this,
                (ImageView) findViewById(AppSettings.getID("person9")),
                (Transition) findViewById(AppSettings.getID("personTransition9")),
                volumeLayout);

        // If the asset cannot be read, transitionSheet keeps its earlier value and the error is
        // only printed.
        try {
            AppSettings.transitionSheet = BitmapFactory
                    .decodeStream(getAssets().open("transition.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        AppSettings.transitionInfo = new TransitionSpriteInfo(10);
        JSONObject transitionJson = (JSONObject) JSONValue.parse(getResources()
                .openRawResource(AppSettings.getIDRaw("transitionjson")));
        JSONObject frames = (JSONObject) transitionJson.get("frames");

        // Reads 3 variants × 9 frames, keyed "transition_v1_00001.png" to
        // "transition_v3_00009.png". The _w and _h arrays hold right and bottom edges, not sizes:
        // frame x 10 and w 50 give 60. Source sizes are scaled by stageScale, so x 4 becomes 5 and
        // right edge 24 becomes 33 at 1.40625.
        for (int v = 1; v < 4; v++) {
            for (int i = 1; i < 10; i++) {
                JSONObject f = (JSONObject) frames.get(String.format(
                        "transition_v%d_%05d.png", v, i));
                JSONObject frame = (JSONObject) f.get("frame");
                AppSettings.transitionInfo.frame_x[v - 1][i - 1] = (Integer) frame
                        .get("x");
                AppSettings.transitionInfo.frame_y[v - 1][i - 1] = (Integer) frame
                        .get("y");
                AppSettings.transitionInfo.frame_w[v - 1][i - 1] = (Integer) frame
                        .get("x") + (Integer) frame.get("w");
                AppSettings.transitionInfo.frame_h[v - 1][i - 1] = (Integer) frame
                        .get("y") + (Integer) frame.get("h");

                JSONObject spriteSourceSize = (JSONObject) f
                        .get("spriteSourceSize");
                int x = (Integer) spriteSourceSize.get("x");
                int y = (Integer) spriteSourceSize.get("y");
                int w = x + (Integer) spriteSourceSize.get("w");
                int h = y + (Integer) spriteSourceSize.get("h");
                AppSettings.transitionInfo.spriteSourceSize_x[v - 1][i - 1] = (int) (x * AppSettings.stageScale);
                AppSettings.transitionInfo.spriteSourceSize_y[v - 1][i - 1] = (int) (y * AppSettings.stageScale);
                AppSettings.transitionInfo.spriteSourceSize_w[v - 1][i - 1] = (int) (w * AppSettings.stageScale);
                AppSettings.transitionInfo.spriteSourceSize_h[v - 1][i - 1] = (int) (h * AppSettings.stageScale);
            }

        }

        // Packs must be loaded before updateCats fills the panel's categories.
        refreshPacks();
        bottomManager.updateCats();

        // Each folder level is made with its own mkdir, because mkdir creates only the last path
        // component. Failures are ignored. Without mounted external storage, the app's internal
        // files directory is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File direct = new File(Environment.getExternalStorageDirectory(),
                    "Android/data/" + getPackageName());

            if (!direct.exists()) {
                direct.mkdir();
            }

            direct = new File(Environment.getExternalStorageDirectory(),
                    "Android/data/" + getPackageName() + "/files");

            if (!direct.exists()) {
                direct.mkdir();
            }

            direct = new File(Environment.getExternalStorageDirectory(),
                    "Android/data/" + getPackageName() + "/files/.bebops");

            if (!direct.exists()) {
                direct.mkdir();
            }

            AppSettings.dataRoot = new File(
                    Environment.getExternalStorageDirectory(),
                    "Android/data/" + getPackageName() + "/files/.bebops/");
        } else {
            AppSettings.dataRoot = getFilesDir();
        }

        // Sends the stored config version, which defaults to 1 here, with language "en". The
        // answer arrives in ServerEvent.
        serverManager.doGetJSONCats(settings.getInt("config_version", 1), "en");
    }

    /**
     * Only RESULT_OK results are handled, and data is then used without a null check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            switch (requestCode) {

                case ACTION_ALERT_DOWNLOAD:
                    // The extra defaults to NO, so a result without "button" never starts a
                    // download; only YES does.
                    if (data.getIntExtra("button", AlertBox.OPTION_NO) == AlertBox.OPTION_YES) {
                        // The pack queued is the one shown in the panel, AppSettings.currentPack.
                        Pack pack = AppSettings.packs.get(AppSettings.currentPack);

                        // Recorded at 0 so the progress display and onZipPercent treat the pack as
                        // downloading.
                        downloadingPacksProgress.put(pack.packIdentifier, 0);
                        bottomManager.startDownload(pack.packIdentifier);

                        queueDownload.add(pack.inAppId);

                        // Starts the download at once if none is running; otherwise the pack waits
                        // in the queue.
                        startNextDownload();
                    }

                    break;

                case ACTION_INAPP:


                    // Every in-app id in the "packs" extra must be present in packsByInApp, and
                    // each is queued in order.
                    if (data.getBooleanExtra("buy", false)) {
                        ArrayList<String> packInApps = data
                                .getStringArrayListExtra("packs");

                        for (String inApp : packInApps) {
                            Pack pack = AppSettings.packsByInApp.get(inApp);

                            downloadingPacksProgress.put(pack.packIdentifier, 0);
                            bottomManager.startDownload(pack.packIdentifier);

                            queueDownload.add(inApp);

                        }
                        // Called once after the loop. Only the first queued pack can start now,
                        // and the rest wait for queueLive to clear.
                        startNextDownload();
                    }
                    break;
            }

        }
    }

    /**
     * Places the dragged sample on the given spot, with categoryNumber as the pack id. Unlike
     * addPersonToAFreeSpace, the spot is chosen by the drop and highlighted from the drag image's
     * bottom centre. A sample already on stage is ignored, though any old performer was already
     * removed by the caller.
     */
    public void addPerson(int sampleId, int spotNum, PointF point, int categoryNumber) {

        if (!isSampleOnStage(sampleId, categoryNumber)) {
            janitorManager.takeOutJanitor();

            spotManagers[spotNum].isLocked = false;
            checkPointInSpots(new PointF(dragView.getX() + dragView.getWidth() / 2, dragView.getY() + dragView.getHeight()), null);
            spotManagers[spotNum].isLocked = true;
            int numSamples = AppSettings.packs.get(categoryNumber).packSamples.size();
            Sample sample = null;

            // Same search as in addPersonToAFreeSpace: with no match the pack's last sample is
            // used.
            for (int i = 0; i < numSamples; i++) {
                sample = AppSettings.packs.get(categoryNumber).packSamples.get(i);
                if (sample.sampleIdentifier == sampleId) {
                    break;
                }
            }

            personManagers[spotNum].setupPersonWithID(sampleId, sample, categoryNumber);
            personManagers[spotNum].currentSpotNum = spotNum;

            // The same shift from light centre to the person's top-left corner as in
            // addPersonToAFreeSpace.
            PointF lightPoint = spotManagers[spotNum].getLightPos();
            lightPoint.x -= AppSettings.personSize.x / 2;
            lightPoint.y -= AppSettings.personSize.y - spotManagers[spotNum].getLightSize().y / 3;

            personManagers[spotNum].setLocation(lightPoint);

            spotManagers[spotNum].currentPerson = personManagers[spotNum];

            Object sound = PackUtils.getSampleSound(categoryNumber, sampleId,
                    personManagers[spotNum].activeSampleVariationIndex + 1,
                    AppSettings.packs.get(categoryNumber).packVersion);

            if (sound.getClass() == AssetFileDescriptor.class) {
                soundManager.addSound((AssetFileDescriptor) sound, spotNum);
            } else {
                soundManager.addSound((File) sound, spotNum);
            }

            spotManagers[spotNum].updateSpotColor();

            bottomManager.inactivateSample(sampleId, categoryNumber);
        }

    }

    public void updateSpotlightColorsForSpotNum(int spotNum) {
        spotManagers[spotNum].updateSpotColor();
    }

    /**
     * Posted through handler so that the lights and panel are changed on the UI thread.
     */
    public void onSoundFrameTick() {

        handler.post(new Runnable() {

            @Override
            public void run() {

                lightsManager.tick();

                // Only the pack currently shown in the panel gets its progress refreshed.
                if (downloadingPacksProgress.get(AppSettings.currentPack) != null) {
                    bottomManager.updateDownloading(downloadingPacksProgress.get(AppSettings.currentPack));
                }
            }
        });
    }

    /**
     * The frame index goes to each occupied performer. personsLayout is then invalidated so the
     * new frames are drawn, before lights and progress are updated.
     */
    public void onSoundFrameTick(final int index) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                for (int i = 0; i < 9; i++) {
                    if (personManagers[i].currentSample != null) {
                        personManagers[i].update(index);
                    }
                }
                personsLayout.invalidate();
                lightsManager.tick();

                if (downloadingPacksProgress.get(AppSettings.currentPack) != null) {
                    bottomManager.updateDownloading(downloadingPacksProgress.get(AppSettings.currentPack));
                }
            }
        });

    }

    /**
     * Starts the oldest queued pack only when nothing is running. queueLive is set before the task
     * starts, and until it is cleared again no other download starts from here.
     */
    final void startNextDownload() {
        if (queueDownload.size() > 0 && queueLive == null) {

            final Pack pack = AppSettings.packsByInApp.get(queueDownload.get(0));
            queueDownload.remove(0);

            queueLive = pack.inAppId;

            PackDownloadTask t = new PackDownloadTask(this);

            // From API 11 the pool executor is named explicitly; older versions have only execute.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                t.executeOnExecutor(PackDownloadTask.THREAD_POOL_EXECUTOR, new Pack[] { pack });
            } else {
                t.execute(new Pack[] { pack });
            }
        }
    }

    /**
     * Maps unzip percent into the 70–100 range: 50 gives 30 × 50 / 100 + 70 = 85, and 33 gives 9 +
     * 70 = 79 through integer division. Packs with no entry in the map are ignored.
     */
    @Override
    public void onZipPercent(int percent, int packId) {

        if (downloadingPacksProgress.get(packId) != null) {
            downloadingPacksProgress.put(packId, 30 * percent / 100 + 70);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null checks cover an activity destroyed before the delayed setupStage ran.
        if (janitorManager != null) {
            janitorManager.stopJanitor();
        }
        if (soundManager != null) {
            soundManager.stopAll();
            soundManager.destroy();
        }
        if(!AppSettings.isKindle) {
	        try {
	        	// Skipped on Kindle, as registration was. An IllegalArgumentException from it is
	        	// logged and ignored.
	        	GCMRegistrar.onDestroy(getApplicationContext());
	        } catch(IllegalArgumentException e) {
	        	Log.d("BEBOPS","GCM IllegalArgumentException");
	        }
        }
    }

    /**
     * ERROR, TIMEOUT and NORESULTS responses are dropped. Any other response is parsed on the UI
     * thread and starts one task per new pack, updated pack, updated promo and new promo.
     */
    @Override
    public void ServerEvent(final QueueEntry queueEntry) {
        if(!queueEntry.response.equals(ServerManager.ERROR)
                && !queueEntry.response.equals(ServerManager.TIMEOUT)
                && !queueEntry.response.equals(ServerManager.NORESULTS)) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {

                        // settings was set in setupStage, which sent the request this responds to.
                        SharedPreferences.Editor edit = settings.edit();

                        JSONObject json = (JSONObject) JSONValue.parse(queueEntry.response);
                        JSONObject config = (JSONObject) json.get("config");

                        if (config != null) {
                            int nextVersion = (Integer) config.get("version");

                            // The stored version defaults to 0 here, unlike the 1 sent in the
                            // request. The base URL is stored and applied only when the server's
                            // version is higher.
                            if (settings.getInt("config_version", 0) < nextVersion) {
                                edit.putInt("config_version", (Integer) config.get("version"));
                                edit.putString("contentBaseUrl", (String) config.get("contentBaseUrl"));
                                AppSettings.urlBase = (String) config.get("contentBaseUrl");
                                edit.commit();
                            }
                        }

                        JSONArray packs = (JSONArray) json.get("packs");

                        // Each new pack gets its own install task. A failure anywhere in this
                        // block skips every later section, since a single catch covers it all.
                        ArrayList<Pack> newPacks = ConfigUtils.getIfExistsNewPacks(packs);
                        if (newPacks.size() > 0) {
                            for (Pack pack : newPacks) {
                                PackInstallTask t = new PackInstallTask(Main.this);
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                    t.executeOnExecutor(PackInstallTask.THREAD_POOL_EXECUTOR, new Pack[] { pack });
                                } else {
                                    t.execute(new Pack[] { pack });
                                }

                            }
                        }

                        // Packs that need updating each get a preview task.
                        ArrayList<Pack> updatePacks = ConfigUtils.getUpdatePacks(packs);
                        if (updatePacks.size() > 0) {
                            for (Pack pack : updatePacks) {
                                PackPreviewTask t = new PackPreviewTask(Main.this);
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                    t.executeOnExecutor(PackPreviewTask.THREAD_POOL_EXECUTOR, new Pack[] { pack });
                                } else {
                                    t.execute(new Pack[] { pack });
                                }

                            }
                        }

                        // The same "promos" array feeds both the update check and the new-promo
                        // check below.
                        JSONArray packPromos = (JSONArray) json.get("promos");

                        ArrayList<Promo> updatePromos = ConfigUtils.getUpdatePromos(packPromos);
                        if (updatePromos.size() > 0) {
                            for (Promo promo : updatePromos) {
                                PromoPreviewTask t = new PromoPreviewTask(Main.this);
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                    t.executeOnExecutor(PromoPreviewTask.THREAD_POOL_EXECUTOR, new Promo[] { promo });
                                } else {
                                    t.execute(new Promo[] { promo });
                                }

                            }
                        }

                        // New promos each start an image download.
                        ArrayList<Promo> newPromos = ConfigUtils.getIfExistsNewPromos(packPromos);
                        if (newPromos.size() > 0) {
                            for (Promo promo : newPromos) {
                                PromoImageDownloadTask t = new PromoImageDownloadTask(Main.this);
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                    t.executeOnExecutor(PromoImageDownloadTask.THREAD_POOL_EXECUTOR, new Promo[] { promo });
                                } else {
                                    t.execute(new Promo[] { promo });
                                }

                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            });
        }
    }
}
