/*
 * Runs the bottom strip of the stage screen, where one horizontal row of pack tiles and one row of
 * the chosen pack's sample thumbnails slide in and out of view. Every touch lands on panelTouch.
 * onTouch passes down and up events to whichever row is showing, then feeds all events to a
 * GestureDetector whose onSingleTapUp and onScroll callbacks pick a pack, slide between the rows,
 * start dragging a sample to the stage, or open the purchase or download prompt. The shared state
 * is categoryShown, isAnimating and three flags for AppSettings.currentPack (bought, downloading,
 * on disk), which gate what each gesture may do. Main keeps the row in step through startDownload,
 * updateDownloading, stopDownload and the activate and inactivate methods. updateCats must fill
 * the category row before any tap can choose a pack.
 */
package com.belberex.bebops.stage;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belberex.bebops.AlertBox;
import com.belberex.bebops.AppSettings;
import com.belberex.bebops.Main;
import com.belberex.bebops.Purchase;
import com.belberex.bebops.core.PackUtils;
import com.belberex.bebops.model.Pack;
import com.belberex.bebops.model.Sample;

/**
 * Serves both as panelTouch's touch listener and as the GestureDetector's listener, so raw events
 * given to onTouch come back to this same object as onSingleTapUp and onScroll calls.
 */
public class BottomManager implements GestureDetector.OnGestureListener, View.OnTouchListener {
    /**
     * This class only clears it, when either row slide starts.
     */
    public boolean intercept = false;

    private Main mainActivity;
    private Context context;

    private GestureDetector gestureDetector;

    /**
     * Tint that marks a thumbnail as unavailable. It is used with image alpha 200, or view alpha
     * 0.7 on older platforms, for locked samples, samples on stage and the one being dragged.
     */
    private ColorFilter dimColorFilter;

    /**
     * Tile backgrounds: packOnBitmap marks the tile of AppSettings.currentPack and packOffBitmap
     * all the others (see updateCategoryBackgrounds).
     */
    private Bitmap packOffBitmap, packOnBitmap;

    private HorizontalScrollView categoryScroll;
    private HorizontalScrollView sampleScroll;

    private LinearLayout categoryPanel;
    private FrameLayout samplePanel;
    private ImageView samplesLock;

    private FrameLayout curtainFrame;
    private ImageView curtainImage;
    private ImageView curtainShadowImage;
    /**
     * Pixel height of the download curtain. Progress moves the curtain up by this height times
     * progress/100.
     */
    private int curtainHeight;

    private ProgressBar progressBar;
    private TextView progressText;

    /**
     * Transparent layer that receives the strip's touches; onTouch routes them.
     */
    public View panelTouch;

    /**
     * True while a row slide runs. onTouch drops every event until the category animator ends.
     */
    boolean isAnimating = false;
    /**
     * Changes only when a slide's animation ends, so during a slide it still names the row that
     * was showing before.
     */
    boolean categoryShown = true;

    /**
     * Index in samplePanel of the thumbnail dimmed by a drag started in onScroll, or -1 when there
     * is none. resetDrag restores that child.
     */
    private int dragIndex = -1;

    /**
     * Describe AppSettings.currentPack. onSingleTapUp sets them when a pack is tapped, and
     * startDownload and stopDownload change them. They decide which samples can be added or
     * dragged.
     */
    private boolean packBought = false;
    private boolean packDownloading = false;
    private boolean packOnDisk = false;

    /**
     * Finds the strip's views inside lay and sizes them from AppSettings values, so AppSettings
     * must already hold the screen width, stage scale, scroll height and font.
     */
    public BottomManager(Context c, Main act, FrameLayout lay) {
        mainActivity = act;
        context = c;

        gestureDetector = new GestureDetector(context, this);

        // LightingColorFilter multiplies each colour channel by the first colour and then adds the
        // second. It ignores the alpha byte of both, so the 200 alpha has no effect here.
        dimColorFilter = new LightingColorFilter(Color.argb(200, 23, 29, 107), Color.argb(200, 23, 29, 107));

        packOffBitmap = BitmapFactory.decodeResource(c.getResources(), AppSettings.getIDDrawable("pack_off"));
        packOnBitmap = BitmapFactory.decodeResource(c.getResources(), AppSettings.getIDDrawable("pack_on"));

        categoryScroll = (HorizontalScrollView) lay.findViewById(AppSettings.getID("scrollCat"));
        // Both rows share this one LayoutParams object, set to the screen width. The sample row
        // starts at x = screenWidth, just past the right edge, so the category row shows first.
        FrameLayout.LayoutParams paramsPanelCats = (FrameLayout.LayoutParams) categoryScroll.getLayoutParams();
        paramsPanelCats.width = AppSettings.screenWidth;
        categoryScroll.setLayoutParams(paramsPanelCats);

        sampleScroll = (HorizontalScrollView) lay.findViewById(AppSettings.getID("scrollSamples"));
        sampleScroll.setX(AppSettings.screenWidth);
        sampleScroll.setLayoutParams(paramsPanelCats);

        categoryPanel = (LinearLayout) lay.findViewById(AppSettings.getID("scrollPanelCat"));
        samplePanel = (FrameLayout) lay.findViewById(AppSettings.getID("scrollPanelSamples"));
        samplesLock = (ImageView) lay.findViewById(AppSettings.getID("samplesLock"));

        FrameLayout.LayoutParams forLock = (FrameLayout.LayoutParams)samplesLock.getLayoutParams();
        // Sizes are design pixels times stageScale, truncated to int. With a stageScale of 0.5 the
        // lock is 688 by 69 px (1377 * 0.5 = 688.5, truncated).
        forLock.width = (int)(1377 * AppSettings.stageScale);
        forLock.height = (int)(138 * AppSettings.stageScale);
        samplesLock.setLayoutParams(forLock);

        curtainFrame = (FrameLayout) lay.findViewById(AppSettings.getID("curtainFrame"));
        curtainImage = (ImageView) lay.findViewById(AppSettings.getID("curtain"));
        curtainShadowImage = (ImageView) lay.findViewById(AppSettings.getID("curtainShadow"));

        FrameLayout.LayoutParams forCurtain = (FrameLayout.LayoutParams) curtainImage.getLayoutParams();
        forCurtain.width = (int)(1377 * AppSettings.stageScale);
        // The curtain is as tall as the scrolling rows, so at 100% progress it has moved fully out
        // of view.
        forCurtain.height = (int)AppSettings.scrollHeight;

        curtainHeight = forCurtain.height;

        Bitmap originalBitmap = BitmapFactory.decodeResource(act.getResources(), AppSettings.getIDDrawable("downloadcurtain"));
        // Both curtain images are prescaled to exactly the curtain's width and height, with
        // filtering off.
        Bitmap curtainBitmap = Bitmap.createScaledBitmap(originalBitmap, forCurtain.width, forCurtain.height, false);

        curtainImage.setLayoutParams(forCurtain);
        curtainImage.setImageBitmap(curtainBitmap);

        originalBitmap = BitmapFactory.decodeResource(act.getResources(), AppSettings.getIDDrawable("downloadcurtainshadow"));
        Bitmap curtainShadowBitmap = Bitmap.createScaledBitmap(originalBitmap, forCurtain.width, forCurtain.height, false);

        curtainShadowImage.setLayoutParams(forCurtain);
        curtainShadowImage.setImageBitmap(curtainShadowBitmap);

        progressBar = (ProgressBar) lay.findViewById(AppSettings.getID("progress"));
        FrameLayout.LayoutParams forProgress = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
        // The spinner is a 45 design px square, placed 92 px from the left and 25 px from the top
        // of its frame, scaled.
        forProgress.width = (int)(45 * AppSettings.stageScale);
        forProgress.height = forProgress.width;
        forProgress.leftMargin = (int)(92 * AppSettings.stageScale);
        forProgress.topMargin = (int)(25 * AppSettings.stageScale);
        progressBar.setLayoutParams(forProgress);

        FrameLayout.LayoutParams forProgressBack = (FrameLayout.LayoutParams) lay.findViewById(AppSettings.getID("progressBack")).getLayoutParams();
        forProgressBack.width = (int)(237 * AppSettings.stageScale);
        forProgressBack.height = (int)(138 * AppSettings.stageScale);
        lay.findViewById(AppSettings.getID("progressBack")).setLayoutParams(forProgressBack);

        progressText = (TextView) lay.findViewById(AppSettings.getID("progressText"));
        progressText.setTypeface(AppSettings.font);
        FrameLayout.LayoutParams forProgressText = (FrameLayout.LayoutParams) progressText.getLayoutParams();
        forProgressText.bottomMargin = (int)(30 * AppSettings.stageScale);
        progressText.setLayoutParams(forProgressText);
        // Text size follows the screen's size ratio, so 9 sp at a ratio of 2 becomes 18 sp.
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9 * AppSettings.sizeRatio);

        progressBar = (ProgressBar) lay.findViewById(AppSettings.getID("progress"));

        panelTouch = lay.findViewById(AppSettings.getID("panelTouch"));
        // Registers this object as the listener, so onTouch sees every touch on the strip.
        panelTouch.setOnTouchListener(this);
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Returning false leaves the down unclaimed by the detector. onTouch returns true for
        // downs anyway, so the gesture keeps coming.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) { }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        if(categoryShown) {
            for (int i = 0; i < categoryPanel.getChildCount(); i++) {
                View view = categoryPanel.getChildAt(i);
                if (view != null) {
                    float view_x = motionEvent.getX() + categoryScroll.getScrollX();
                    if (view_x >= view.getX() && view_x <= (view.getX() + view.getWidth())) {
                        // The tile id is the pack identifier set in updateCats. It becomes the
                        // current pack and the key into AppSettings.packs and Main's download
                        // progress.
                        AppSettings.currentPack = view.getId();
                        Pack tempPack = AppSettings.packs.get(AppSettings.currentPack);

                        // Refreshes all three flags for the new pack: on disk by identifier and
                        // version, bought when a packs_buy row exists, downloading when Main holds
                        // a progress entry for it.
                        packOnDisk = PackUtils.isPackOnDisk(tempPack.packIdentifier, tempPack.packVersion);
                        packBought = AppSettings.dbManager.existsRow("packs_buy", "idPack", AppSettings.currentPack);
                        packDownloading = mainActivity.downloadingPacksProgress.indexOfKey(view.getId()) >= 0;

                        if (packDownloading) {
                            curtainFrame.setVisibility(View.VISIBLE);
                        } else {
                            curtainFrame.setVisibility(View.GONE);
                        }

                        if(packBought) {
                            samplesLock.setVisibility(View.GONE);
                        } else {
                            samplesLock.setVisibility(View.VISIBLE);
                        }

                        Pack pack = AppSettings.packs.get(view.getId());
                        // loadSamples rebuilds the sample row and starts the slide to it, so
                        // tapping a pack opens its samples.
                        loadSamples(pack);

                        updateCategoryBackgrounds();

                        // Stops at the first tile hit, so at most one pack is chosen per tap.
                        return false;
                    }
                }
            }
        } else {
            // Unlike the category branch, this loop does not stop at the first hit.
            for (int i = 0; i < samplePanel.getChildCount(); i++) {
                View view = samplePanel.getChildAt(i);
                if(view != null) {
                    float view_x = motionEvent.getX() + sampleScroll.getScrollX();
                    if(view_x >= view.getX() && view_x <= (view.getX() + view.getWidth())) {
                        // The first two samples are added regardless of purchase. A bought pack
                        // not yet on disk asks through AlertBox, an unbought one opens Purchase,
                        // and while downloading, paid samples do nothing.
                        if(i < 2) {
                            mainActivity.addPersonToAFreeSpace(view.getId(), AppSettings.currentPack);
                        } else if(packBought && !packDownloading) {
                            if(!packOnDisk) {
                                // The extras name the buttons: green for yes, red for no, and an
                                // empty yellow label. The answer goes back to Main under
                                // ACTION_ALERT_DOWNLOAD.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, mainActivity, AlertBox.class);

                                Bundle params = new Bundle();
                                params.putString("message", mainActivity.getResources().getString(AppSettings.getIDString("PACK_ALREADY_PURCHASED")));
                                params.putString("buttonGreen", mainActivity.getResources().getString(AppSettings.getIDString("YES")));
                                params.putString("buttonYellow", "");
                                params.putString("buttonRed", mainActivity.getResources().getString(AppSettings.getIDString("NO")));
                                params.putString("imageTop", "alert_top5");
                                intent.putExtras(params);

                                mainActivity.startActivityForResult(intent, Main.ACTION_ALERT_DOWNLOAD);
                            } else {
                                mainActivity.addPersonToAFreeSpace(view.getId(), AppSettings.currentPack);
                            }
                        } else if(!packDownloading) {
                            //ir para comprar o pack
                            AppSettings.sendAnalyticsView(AppSettings.main, "InAppScreen_" + AppSettings.currentPack);
                            // Passes the current pack as the extra, and the result returns to Main
                            // under ACTION_INAPP. The same fade_in animation is used both for the
                            // screen coming in and the one going out.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, mainActivity, Purchase.class);
                            intent.putExtra("pack", AppSettings.currentPack);

                            mainActivity.startActivityForResult(intent, Main.ACTION_INAPP);
                            mainActivity.overridePendingTransition(AppSettings.getIDAnim("fade_in"), AppSettings.getIDAnim("fade_in"));
                        }
                    }
                }
            }
        }

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) {
        boolean ret = false;

        // Moves made with more than one finger are left unhandled.
        if(motionEvent2.getPointerCount() > 1) {
            return false;
        }

        if(categoryShown) {
            View v_end_cat = categoryScroll.getChildAt(categoryScroll.getChildCount() - 1);
            // How far the last child's right edge lies beyond the visible right edge. 0 means the
            // row is scrolled to its end, and -1 stands in when the scroll view has no child.
            int offset_end_cat = (v_end_cat != null) ? v_end_cat.getRight() - (categoryScroll.getWidth() + categoryScroll.getScrollX()) : -1;

            // distanceX >= 0 means the finger is moving left. The sample row can only be pulled in
            // once a pack's samples are loaded.
            if (offset_end_cat == 0 && distanceX >= 0 && samplePanel.getChildCount() > 0) {
                if (categoryScroll.getScrollX() >= AppSettings.scrollHeight - categoryScroll.getWidth()) {
                    categoryScroll.setX(categoryScroll.getX() - distanceX);
                }

                // Moves the sample row with the finger: a distanceX of 15 shifts it 15 px left.
                sampleScroll.setX(sampleScroll.getX() - distanceX);

                // Once the sample row has come in more than scrollTolerance from the right edge,
                // the animation finishes the slide. With screenWidth 1080 and tolerance 100, any x
                // below 980 calls showSamples.
                if (sampleScroll.getX() < (AppSettings.screenWidth - AppSettings.scrollTolerance)) {
                    showSamples();
                }

                ret = true;
            } else {
                // Otherwise the move goes to the category row itself, so it scrolls as usual.
                categoryScroll.dispatchTouchEvent(motionEvent2);
            }
        } else {
            // More than 20 px vertical against at most 10 px horizontal counts as pulling a sample
            // up out of the row, not scrolling it. GestureDetector distances are previous minus
            // current, so a positive distanceY means the finger moved up.
            if(distanceY > 20 && distanceX >= -10 && distanceX <= 10) {
                for(int i=0; i<samplePanel.getChildCount(); i++) {
                    View v_cat = samplePanel.getChildAt(i);
                    if(v_cat != null) {

                        // While downloading, reaching a child at index 2 or more ends the search
                        // with ret still false, so only the first two samples can be dragged
                        // during a download.
                        if(i >= 2 && packDownloading) {
                            return ret;
                        }

                        float view_x = motionEvent2.getX() + sampleScroll.getScrollX();
                        if(view_x >= v_cat.getX() && view_x <= (v_cat.getX() + v_cat.getWidth())) {
                            // A sample already on stage is not dragged, and a paid one needs the
                            // pack bought. The dragged thumbnail is dimmed like one on stage, and
                            // its index is kept so resetDrag can undo that.
                            if(!mainActivity.isSampleOnStage(v_cat.getId(), AppSettings.currentPack) && (i < 2 || packBought)) {
                                ((ImageView)v_cat).setColorFilter(dimColorFilter);
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    ((ImageView)v_cat).setImageAlpha(200);
                                } else {
                                    v_cat.setAlpha(0.7f);
                                }

                                // The drag starts at the finger's point in panelTouch coordinates
                                // and uses the sample's thumbnail for this pack version.
                                mainActivity.startDragSample(AppSettings.currentPack, v_cat.getId(),
                                        new PointF(motionEvent2.getX(), motionEvent2.getY()), PackUtils.getSampleThumbnail(AppSettings.currentPack, v_cat.getId(), AppSettings.packs.get(AppSettings.currentPack).packVersion));

                                dragIndex = i;

                                ret = true;
                                break;
                            }
                        }
                    }
                }
                // An upward pull is consumed even when it hits no sample, so the row does not
                // scroll on it.
                ret = true;
            } else {
                // At the left end of the sample row, a rightward move (distanceX <= 0) shifts both
                // rows right by the same amount, bringing the category row back in beside it.
                if (sampleScroll.getScrollX() == 0 && distanceX <= 0) {
                    categoryScroll.setX(categoryScroll.getX() - distanceX);
                    sampleScroll.setX(sampleScroll.getX() - distanceX);

                    // Slides back to categories once the category row's right edge is past
                    // scrollTolerance. With tolerance 100 and width 1080, x -1000 gives an edge at
                    // 80 and waits; x -960 gives 120 and calls showCategories.
                    if (categoryScroll.getX() + categoryScroll.getWidth() > AppSettings.scrollTolerance) {
                        showCategories();
                    }

                    ret = true;
                } else {
                    // Any other move scrolls the sample row itself.
                    sampleScroll.dispatchTouchEvent(motionEvent2);
                }
            }
        }

        return ret;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) { }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
        return false;
    }


    /**
     * Snaps the rows into place: a sample row near the right edge returns to categories, and one
     * near the left edge goes to samples. Any x in between leaves both rows where they are. It
     * also brings a negative scroll offset back to 0.
     */
    public void correctScroll() {
        if(sampleScroll.getX() >= (AppSettings.screenWidth - AppSettings.scrollTolerance)) {
            showCategories();
        } else if(sampleScroll.getX() < AppSettings.scrollTolerance) {
            showSamples();
        }

        if(categoryScroll.getScrollX() < 0) {
            categoryScroll.smoothScrollTo(0, 0);
        }

        if(sampleScroll.getScrollX() < 0) {
            sampleScroll.smoothScrollTo(0, 0);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean ret = true;

        if(!isAnimating) {
            // Down and up events also go to the visible row, so its own scrolling starts and stops
            // with the finger.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if(categoryShown) {
                    categoryScroll.dispatchTouchEvent(motionEvent);
                } else {
                    sampleScroll.dispatchTouchEvent(motionEvent);
                }

                // The snap check runs before the detector gets the up, so a tap that also snaps
                // still reaches onSingleTapUp, and categoryShown has not yet changed by then.
                if(sampleScroll.getX() >= (AppSettings.screenWidth - AppSettings.scrollTolerance)) {
                    showCategories();
                } else if(sampleScroll.getX() < AppSettings.scrollTolerance) {
                    showSamples();
                }

                gestureDetector.onTouchEvent(motionEvent);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if(categoryShown) {
                    categoryScroll.dispatchTouchEvent(motionEvent);
                } else {
                    sampleScroll.dispatchTouchEvent(motionEvent);
                }

                gestureDetector.onTouchEvent(motionEvent);
                ret = true;
            } else {
                // Move events go only to the detector, and its result (true when onScroll consumed
                // the move) is returned.
                ret = gestureDetector.onTouchEvent(motionEvent);
            }
        }
        return ret;
    }

    /**
     * Undoes the dim that onScroll applied to the dragged thumbnail. dragIndex stays set if no
     * child exists at that index.
     */
    public void resetDrag() {
        if(dragIndex >= 0) {
            ImageView view = (ImageView) samplePanel.getChildAt(dragIndex);

            if (view != null) {
                view.setColorFilter(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.setImageAlpha(255);
                } else {
                    view.setAlpha(1f);
                }

                dragIndex = -1;
            }
        }
    }

    /**
     * Slides the category row to x 0 and the sample row to screenWidth together, both over 500 ms.
     * Only the category animator has an end listener, which clears isAnimating and marks the
     * categories as shown.
     */
    private void showCategories() {
        isAnimating = true;
        intercept = false;

        ObjectAnimator animation = ObjectAnimator.ofFloat(categoryScroll, "x", categoryScroll.getX(), 0);
        animation.setDuration(500);
        animation.setPropertyName("translationX");
        animation.start();

        ObjectAnimator animation2 = ObjectAnimator.ofFloat(sampleScroll, "x", sampleScroll.getX(), AppSettings.screenWidth);
        animation2.setDuration(500);
        animation2.setPropertyName("translationX");
        animation2.start();

        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                isAnimating = false;
                categoryShown = true;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * Mirror of showCategories: the category row slides to minus its own width and the sample row
     * to 0. The end listener clears isAnimating and marks the samples as shown.
     */
    private void showSamples() {
        isAnimating = true;
        intercept = false;

        ObjectAnimator animation = ObjectAnimator.ofFloat(categoryScroll, "x", categoryScroll.getX(), -categoryScroll.getWidth());
        animation.setDuration(500);
        animation.setPropertyName("translationX");
        animation.start();

        ObjectAnimator animation2 = ObjectAnimator.ofFloat(sampleScroll, "x", sampleScroll.getX(), 0);
        animation2.setDuration(500);
        animation2.setPropertyName("translationX");
        animation2.start();

        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                categoryShown = false;
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * Gives every tile the off background first, then the on background to the tile whose id
     * matches AppSettings.currentPack.
     */
    private void updateCategoryBackgrounds() {
        for(int i=0; i<categoryPanel.getChildCount(); i++) {
            View v = categoryPanel.getChildAt(i);
            if(v != null) {
                ((ImageView) v.findViewById(AppSettings.getID("background"))).setImageBitmap(packOffBitmap);

                if (AppSettings.currentPack == v.getId()) {
                    ((ImageView) v.findViewById(AppSettings.getID("background"))).setImageBitmap(packOnBitmap);
                }
            }
        }
    }

    /**
     * Dims the thumbnail of sampleID, but only while packID is the pack shown in the row. Samples
     * of other packs have no view here. loadSamples dims them later through its isSampleOnStage
     * check.
     */
    public void inactivateSample(final int sampleID, final int packID) {
        // A sample going on stage ends any drag from the row, so resetDrag must not light it.
        dragIndex = -1;

        if(AppSettings.currentPack == packID) {
            int childCount = samplePanel.getChildCount();

            for(int i=0; i<childCount; i++) {
                ImageView v = (ImageView)samplePanel.getChildAt(i);
                if(v != null) {
                    if(v.getId() == sampleID) {
                        v.setColorFilter(dimColorFilter);
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            v.setImageAlpha(200);
                        } else {
                            v.setAlpha(0.7f);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reverse of inactivateSample: for the matching thumbnail of the pack shown, clears the filter
     * and restores full alpha.
     */
    public void activateSample(final int sampleID, final int packID) {
        if(AppSettings.currentPack == packID) {
            int childCount = samplePanel.getChildCount();

            for(int i=0; i<childCount; i++) {
                ImageView v = (ImageView)samplePanel.getChildAt(i);
                if(v != null) {
                    if(v.getId() == sampleID) {
                        v.setColorFilter(null);
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            v.setImageAlpha(255);
                        } else {
                            v.setAlpha(1f);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Restores one given view whatever its pack; null is ignored.
     */
    public void activateSample(final ImageView v) {
        if(v != null) {
            v.setColorFilter(null);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                v.setImageAlpha(255);
            } else {
                v.setAlpha(1f);
            }
        }
    }

    /**
     * Same dim as inactivateSample, but for a view loadSamples has just created.
     */
    private void inactivateView(final ImageView v) {
        if(v != null) {
            v.setColorFilter(dimColorFilter);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                v.setImageAlpha(200);
            } else {
                v.setAlpha(0.7f);
            }
        }
    }

    /**
     * Acts only for the pack shown. It sets the curtain at y 0, covering the row, and plays
     * push_in. It marks the pack bought and downloading, hides the lock and lights the paid
     * thumbnails from index 2 on.
     */
    public void startDownload(final int packID) {
        if(AppSettings.currentPack == packID) {
            curtainImage.setY(0);
            curtainShadowImage.setY(0);

            Animation pushIn = AnimationUtils.loadAnimation(mainActivity, AppSettings.getIDAnim("push_in"));
            curtainImage.startAnimation(pushIn);
            curtainShadowImage.startAnimation(pushIn);

            packDownloading = true;
            packBought = true;

            curtainFrame.setVisibility(View.VISIBLE);

            progressText.setText(mainActivity.getResources().getString(AppSettings.getIDString("BUY_DOWNLOADING")) + " 0%");
            samplesLock.setVisibility(View.GONE);

            for (int i = 2; i < samplePanel.getChildCount(); i++) {
                activateSample((ImageView) samplePanel.getChildAt(i));
            }
        }
    }

    /**
     * Hides the curtain, marks the pack as on disk and rebuilds the row, which lights the paid
     * samples and slides to the sample row again.
     */
    public void stopDownload(final int packID) {
        if(AppSettings.currentPack == packID) {
            curtainFrame.setVisibility(View.GONE);

            packDownloading = false;
            packOnDisk = true;
            loadSamples(AppSettings.packs.get(AppSettings.currentPack));
        }
    }

    /**
     * Moves the curtain up by a share of its height equal to progress. With a height of 138 at
     * 40%, -5520 / 100 truncates to y = -55. This version does not check which pack is shown.
     */
    public void updateDownloading(final int progress) {
        progressText.setText(mainActivity.getResources().getString(AppSettings.getIDString("BUY_DOWNLOADING")) + " " + progress + "%");
        curtainImage.setY(-curtainHeight * progress / 100);
        curtainShadowImage.setY(-curtainHeight * progress / 100);
    }

    /**
     * Same as the overload above, but only for the pack shown in the row.
     */
    public void updateDownloading(final int packID, final int progress) {
        if(AppSettings.currentPack == packID) {
            progressText.setText(mainActivity.getResources().getString(AppSettings.getIDString("BUY_DOWNLOADING")) + " " + progress + "%");
            curtainImage.setY(-curtainHeight * progress / 100);
            curtainShadowImage.setY(-curtainHeight * progress / 100);
        }
    }

    /**
     * Replaces every thumbnail with those of pack, placed side by side by absolute x, then slides
     * to the sample row. packOnDisk and packDownloading must already describe this pack.
     */
    private void loadSamples(Pack pack) {
        samplePanel.removeAllViews();
        // A new pack always opens at the start of its row.
        sampleScroll.scrollTo(0,0);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)AppSettings.sampleItemWidth, (int)AppSettings.sampleItemHeight);
        params.setMargins((int)(2 * AppSettings.stageScale), 0, (int)(2 * AppSettings.stageScale), 0);

        // The lock here follows packOnDisk. This replaces the visibility onSingleTapUp set from
        // packBought.
        if(packOnDisk) {
            samplesLock.setVisibility(View.GONE);
        } else {
            samplesLock.setVisibility(View.VISIBLE);
        }

        int count = 0;
        for(Sample s : pack.packSamples) {
            Bitmap bitmap = PackUtils.getSampleThumbnail(pack.packIdentifier, s.sampleIdentifier, pack.packVersion);

            ImageView imageSample = new ImageView(context);
            imageSample.setLayoutParams(params);
            imageSample.setImageBitmap(bitmap);
            // Places each thumbnail at x = index times sampleItemWidth, so with a width of 120 the
            // third one sits at 240. setY(-5) lifts each one 5 px.
            imageSample.setX(count * AppSettings.sampleItemWidth);
            imageSample.setY(-5);
            // The sample identifier becomes the view id, which the tap and drag code pass to Main
            // and activateSample matches.
            imageSample.setId(s.sampleIdentifier);

            samplePanel.addView(imageSample);

            // Paid samples stay dimmed until the pack is on disk, and any sample already on stage
            // is dimmed as well.
            if(s.sampleIsFree == 0) {
                if(!packOnDisk) {
                    inactivateView(imageSample);
                }
            }

            if(mainActivity.isSampleOnStage(s.sampleIdentifier, pack.packIdentifier)) {
                inactivateView(imageSample);
            }

            count++;
        }

        FrameLayout.LayoutParams panelParams = (FrameLayout.LayoutParams) samplePanel.getLayoutParams();
        // The panel's width is the count times the item width, so 10 samples at 120 give 1200,
        // letting the row scroll across all of them.
        panelParams.width = (int)(count * AppSettings.sampleItemWidth);
        samplePanel.setLayoutParams(panelParams);
        // The scroll view measures its child with no width limit, so the width is also the
        // panel's minimum.
        samplePanel.setMinimumWidth(panelParams.width);

        // While the pack downloads, puts the curtain and text back at the progress Main holds for
        // it, the same way updateDownloading does.
        if(packDownloading) {
            int progress = mainActivity.downloadingPacksProgress.get(AppSettings.currentPack);
            progressText.setText(mainActivity.getResources().getString(AppSettings.getIDString("BUY_DOWNLOADING")) + " " + progress + "%");

            curtainImage.setY(-curtainHeight * progress / 100);
            curtainShadowImage.setY(-curtainHeight * progress / 100);
        }

        showSamples();
    }

    /**
     * Rebuilds the category row in AppSettings.packsOrded order, one inflated tile per entry. Each
     * tile starts with the off background and uses the pack identifier as its id, which is how
     * taps find the pack.
     */
    public void updateCats() {
        categoryPanel.removeAllViews();
        categoryScroll.scrollTo(0,0);

        for(Integer packOrdered : AppSettings.packsOrded) {
            int packIdentifier = AppSettings.packs.get(packOrdered).packIdentifier;
            Bitmap bitmap = PackUtils.getPackThumbnail(packIdentifier, AppSettings.packs.get(packOrdered).packVersion);

            LayoutInflater li = LayoutInflater.from(context);
            FrameLayout fl = (FrameLayout)li.inflate(AppSettings.getIDLayout("pack"), null);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)AppSettings.categoryItemHeight, (int)AppSettings.categoryItemHeight);

            if(fl != null) {
                fl.setId(packIdentifier);

                ((ImageView)fl.findViewById(AppSettings.getID("preview"))).setImageBitmap(bitmap);
                fl.findViewById(AppSettings.getID("preview")).setLayoutParams(params);

                ((ImageView)fl.findViewById(AppSettings.getID("background"))).setImageBitmap(packOffBitmap);
                fl.findViewById(AppSettings.getID("background")).setLayoutParams(params);

                // Each tile is the item height wide plus 12 design px, giving a square image
                // followed by a gap.
                int extra_margin = (int)(12 * AppSettings.stageScale);

                FrameLayout.LayoutParams spacerParams = new FrameLayout.LayoutParams((int)AppSettings.categoryItemHeight + extra_margin, (int)AppSettings.categoryItemHeight);
                fl.findViewById(AppSettings.getID("spacer")).setLayoutParams(spacerParams);

                // The tile needs LinearLayout params because categoryPanel is a LinearLayout. setY
                // moves it 13 design px down.
                fl.setLayoutParams(new LinearLayout.LayoutParams((int)AppSettings.categoryItemHeight + extra_margin, (int)AppSettings.categoryItemHeight));
                fl.setY(13 * AppSettings.stageScale);

                categoryPanel.addView(fl);
            }
        }
    }

}
