/*
 * Shows a screen of numbered tips, each made of a string and an image looked up by index. onCreate
 * scales the box, title and panel by AppSettings.stageScale, then picks a random starting tip and
 * shows it. The whole screen and the tip box start hidden and are revealed 100 ms later with fade
 * and push animations. The tipBack button steps to the next tip and wraps after tipCount; taps
 * that reach the outer view close the activity.
 */
package com.belberex.bebops;

import android.app.Activity;
import android.graphics.Paint.Join;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qwerjk.better_text.MagicTextView;

import java.util.Random;

public class Tips extends Activity {
	
	private MagicTextView tipText;
	private ImageView tipImage;
	private FrameLayout frameBox;
	LinearLayout tipBox;
	/**
	 * Kept between 1 and tipCount; showTip uses it to build the resource names TIPS_n and tip_n.
	 */
	int tipIndex;
	/**
	 * Raising tipCount needs a matching TIPS_n string and tip_n drawable for each new index.
	 */
	int tipCount = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        setContentView(AppSettings.getIDLayout("tips"));
        
		tipImage = (ImageView)this.findViewById(AppSettings.getID("tipImage"));
		
		tipText = (MagicTextView)this.findViewById(AppSettings.getID("tip"));
		tipText.setTypeface(AppSettings.font);
		tipText.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.sizeRatio * 10);

		((TextView)this.findViewById(AppSettings.getID("tipNext"))).setTypeface(AppSettings.font);
		((TextView)this.findViewById(AppSettings.getID("tipNext"))).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.sizeRatio * 12);
		
		tipBox = (LinearLayout)this.findViewById(AppSettings.getID("bigBox"));
		
		frameBox = (FrameLayout)this.findViewById(AppSettings.getID("box"));
		LinearLayout.LayoutParams boxparams = (LinearLayout.LayoutParams) frameBox.getLayoutParams();
		// With stageScale 1.5 the box becomes 708 by 546 pixels.
		boxparams.width = (int)(472 * AppSettings.stageScale);
		boxparams.height = (int)(364 * AppSettings.stageScale);
		frameBox.setLayoutParams(boxparams);
	    
	    MagicTextView title = (MagicTextView)this.findViewById(AppSettings.getID("title"));
	    title.setTypeface(AppSettings.font);
	    title.setText(this.getResources().getString(AppSettings.getIDString("TIPS_TITLE")));
		title.setStroke(5f, 0xFF000000, Join.ROUND, 1f);
	    FrameLayout.LayoutParams titleparams = (FrameLayout.LayoutParams) title.getLayoutParams();
	    titleparams.topMargin = (int) (130 * AppSettings.stageScale);
	    titleparams.height = (int) (40 * AppSettings.stageScale);
	    title.setLayoutParams(titleparams);	    
	    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.sizeRatio * 18);

	    // Kept GONE until the delayed reveal, so the fade-in starts from an invisible screen.
	    this.findViewById(AppSettings.getID("all")).setVisibility(View.GONE);
	    this.findViewById(AppSettings.getID("all")).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Tips.this.finish();
			}
		});
	    
		tipBox.setVisibility(View.GONE);
	    
		LinearLayout tipsPanel = (LinearLayout)this.findViewById(AppSettings.getID("tipPanel"));
	    FrameLayout.LayoutParams tipsparams = (FrameLayout.LayoutParams) tipsPanel.getLayoutParams();
	    tipsparams.topMargin = (int) (175 * AppSettings.stageScale);
	    tipsparams.height = (int) (108 * AppSettings.stageScale);
	    tipsPanel.setLayoutParams(tipsparams);	    
		
	    this.findViewById(AppSettings.getID("tipBack")).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				tipIndex++;
				// Wraps after the last tip: at tipIndex 3 with tipCount 3, a click gives 4, which
				// becomes 1.
				if(tipIndex > tipCount){
					tipIndex = 1;
				}
				showTip();
			}
		});

	    Random rand = new Random();
	    // nextInt(tipCount) returns 0 to tipCount-1, so adding 1 lands in the 1-based range that
	    // showTip expects.
	    tipIndex = rand.nextInt(tipCount)+1;
	    showTip();

	    // play animations when the UI is ready
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// Both views are made visible before the animations start, because animating a
				// GONE view shows nothing.
				Tips.this.findViewById(AppSettings.getID("all")).setVisibility(View.VISIBLE);
				tipBox.setVisibility(View.VISIBLE);
				playEntranceAnimation();
			}
		}, 100);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	final void playEntranceAnimation(){
		// fade in from completely transparent to completely opaque:
		Animation fadeIn = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("fade_in"));
		this.findViewById(AppSettings.getID("all")).startAnimation(fadeIn);

		Animation pushin = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("push_in"));
		// Setting the duration in code fixes the push-in at 500 ms, whatever the animation
		// resource declares.
		pushin.setDuration(500);
		tipBox.startAnimation(pushin);
	}

	final void showTip(){
		// The string and the image come from the same index, so each tip needs both resources for
		// its number.
		tipText.setText(this.getResources().getString(AppSettings.getIDString("TIPS_" + tipIndex)));
		tipImage.setImageDrawable(this.getResources().getDrawable(AppSettings.getIDDrawable("tip_" + tipIndex)));
	}
	
}
