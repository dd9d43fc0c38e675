/*
 * Shows a modal alert activity whose message, top image and up to three button labels come from
 * the launching intent's extras, with sizes scaled by AppSettings.stageScale. onCreate builds and
 * sizes the views, shows only the buttons whose labels are non-empty, gives them equal width
 * weights, and hides everything before posting AlertBox$4 to reveal it 100 ms later. The reveal
 * fades in the "all" view and grows the box, and AlertBox$5 then calls shrinkBox. A pressed button
 * hands its option code back through setResult and finishes the activity.
 */
package com.belberex.bebops;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertBox extends Activity{

	/**
	 * Result codes that the green, red and yellow handlers put under the "button" extra.
	 */
	public static final int OPTION_YES = 18;
	public static final int OPTION_NO = 19;
	public static final int OPTION_LATER = 20;
	
	/**
	 * Dialog panel, kept package-visible so that AlertBox$4 can make it visible after the delay.
	 */
	LinearLayout box;
	
	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		
		// Precondition: the intent carries extras with "message" and "imageTop", because extras is
		// dereferenced without a null check.
		Bundle extras = getIntent().getExtras();
		
		setContentView(AppSettings.getIDLayout("alertbox"));
		
		//build UI
		ImageView alertTop = (ImageView) findViewById(AppSettings.getID("alertTop"));
		
		TextView txt = (TextView) findViewById(AppSettings.getID("alertTxt"));
		txt.setTypeface(AppSettings.font);
		txt.setText(extras.getString("message"));
		txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 * AppSettings.sizeRatio);
		
		box = (LinearLayout) findViewById(AppSettings.getID("box")); 
		FrameLayout.LayoutParams boxLP = (FrameLayout.LayoutParams)box.getLayoutParams(); 
		// The box is a 484x370 design box times stageScale. For example, a scale of 1.5 gives
		// 726x555 pixels, truncated by the int cast.
		boxLP.width = (int) (484 * AppSettings.stageScale);
		boxLP.height = (int) (370 * AppSettings.stageScale);
		box.setLayoutParams(boxLP);
		
		//build UI
		alertTop.setImageDrawable(getResources().getDrawable(AppSettings.getIDDrawable(extras.getString("imageTop"))));
		
		// imageTop names a drawable looked up by name. The top strip is 484x186 design units,
		// scaled the same way as the box.
		LinearLayout.LayoutParams ap = (LinearLayout.LayoutParams)alertTop.getLayoutParams(); 
		ap.width = (int) (484 * AppSettings.stageScale);
		ap.height = (int) (186 * AppSettings.stageScale);
		alertTop.setLayoutParams(ap);
		
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)txt.getLayoutParams(); 
		lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
		lp.height = (int) (88 * AppSettings.stageScale) ;
		txt.setLayoutParams(lp);
		
		// The text backing view reuses the same params object, so it gets the same full width and
		// 88-unit height as the text.
		findViewById(AppSettings.getID("alertTxtBack")).setLayoutParams(lp);
		
		FrameLayout buttonGreen = (FrameLayout) findViewById(AppSettings.getID("buttonGreen"));
		FrameLayout buttonRed = (FrameLayout) findViewById(AppSettings.getID("buttonRed"));
		FrameLayout buttonYellow = (FrameLayout) findViewById(AppSettings.getID("buttonYellow"));
		
		TextView tGreen = (TextView) findViewById(AppSettings.getID("textGreen"));
		TextView tRed = (TextView) findViewById(AppSettings.getID("textRed"));
		TextView tYellow = (TextView) findViewById(AppSettings.getID("textYellow"));
		
		// Counts the labels that are non-null and non-empty. The same checks decide below which
		// buttons are made visible.
		int numBtns = 0;
		
		if(extras.getString("buttonGreen") != null && !extras.getString("buttonGreen").equals(""))
			numBtns++;
		if(extras.getString("buttonRed") != null && !extras.getString("buttonRed").equals(""))
			numBtns++;
		if(extras.getString("buttonYellow") !=  null && !extras.getString("buttonYellow").equals(""))
			numBtns++;
		
		// Each shown button gets weight 1/numBtns, so two labels give 0.5 each. With no labels,
		// numBtns is 0 and the float weight is infinite, but no button then uses it.
		LinearLayout.LayoutParams buttonLp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f/numBtns);
		
		if(extras.getString("buttonGreen") != null && !extras.getString("buttonGreen").equals("")){
			buttonGreen.setVisibility(View.VISIBLE);
			tGreen.setText(extras.getString("buttonGreen"));
			tGreen.setTypeface(AppSettings.font);
			tGreen.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20 * AppSettings.sizeRatio);
			buttonGreen.setLayoutParams(buttonLp);
			findViewById(AppSettings.getID("btGreen")).setOnClickListener(new AlertBox$1(this));
		}
		if(extras.getString("buttonRed") != null && !extras.getString("buttonRed").equals("")){
			buttonRed.setVisibility(View.VISIBLE);
			tRed.setText(extras.getString("buttonRed"));
			tRed.setTypeface(AppSettings.font);
			tRed.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20 * AppSettings.sizeRatio);
			buttonRed.setLayoutParams(buttonLp);
			findViewById(AppSettings.getID("btRed")).setOnClickListener(new AlertBox$2(this));
		}
		if(extras.getString("buttonYellow") != null && !extras.getString("buttonYellow").equals("")){
			buttonYellow.setVisibility(View.VISIBLE);
			tYellow.setText(extras.getString("buttonYellow"));
			tYellow.setTypeface(AppSettings.font);
			tYellow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20 * AppSettings.sizeRatio);
			buttonYellow.setLayoutParams(buttonLp);
			findViewById(AppSettings.getID("btYellow")).setOnClickListener(new AlertBox$3(this));
		}
		
		// Both views start hidden and are revealed by the delayed post, so the entrance animations
		// run after onCreate rather than during it.
		findViewById(AppSettings.getID("all")).setVisibility(View.GONE);
		box.setVisibility(View.GONE);
		new Handler().postDelayed(new AlertBox$4(this), 100);
	}
	
	/**
	 * Fades in the "all" view while the box grows. The grow listener calls shrinkBox when it ends.
	 */
	final void playEntrance(){
		
		Animation grow_middle = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("grow_middle"));
		grow_middle.setAnimationListener(new AlertBox$5(this));
		
		Animation fade_in = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("fade_in"));
		
		findViewById(AppSettings.getID("all")).startAnimation(fade_in);
		box.startAnimation(grow_middle);
		
	}
	
	/** Animações **/
	final void shrinkBox(){
		// The 300 ms set here overrides whatever duration the shrink_100 resource declares.
		Animation shrink_100 = AnimationUtils.loadAnimation(this, AppSettings.getIDAnim("shrink_100"));
		shrink_100.setDuration(300);
		box.startAnimation(shrink_100);
	}
	
}
