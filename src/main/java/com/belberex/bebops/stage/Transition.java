/*
 * Image view that draws into its own bitmap, sized to the person size, and plays a transition for
 * a variation by scheduling a FrameDrawTask on this view every 200 ms on a Timer created on first
 * use.
 */
package com.belberex.bebops.stage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.belberex.bebops.AppSettings;

import java.util.Timer;

public class Transition extends ImageView {
	
	Timer timer;
	int frameIndex = 1;
	Rect srcRect = new Rect();
	Rect dstRect = new Rect();
	int activeVariation;

	Paint paint = new Paint();
	Canvas canvas;
	
	
	public Transition(Context context) {
		super(context);
		initCanvas();
	}

	public Transition(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    initCanvas();
	}    
	
	public Transition(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    initCanvas();
	}
	
	/**
	 * Each constructor calls this, so the canvas always draws straight into the bitmap the view
	 * shows.
	 */
	private void initCanvas(){
		Bitmap b = Bitmap.createBitmap(AppSettings.personSize.x,  AppSettings.personSize.y, Bitmap.Config.ARGB_8888);
		setImageBitmap(b);
		canvas = new Canvas(b);
				
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
	}
	
	
	public void playTransition(int activeVariationIndex){
			
		this.setVisibility(View.VISIBLE);
		
		activeVariation = activeVariationIndex;
		
		FrameDrawTask task = new FrameDrawTask(this);
		
		if (timer == null){
			timer = new Timer();
		}
		
		// The timer is kept between calls, so each call adds one more repeating task to the same
		// timer.
		timer.scheduleAtFixedRate(task,  0, 200);
		
	}

}
