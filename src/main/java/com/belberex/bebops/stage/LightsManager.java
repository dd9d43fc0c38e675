/*
 * Drives 84 stage lights as image views laid over a parent view, cycling through six timed
 * patterns. Light positions come from a JSON object and are scaled and centred on the screen. Each
 * tick call, while not idle, posts the current pattern method to the handler; that method advances
 * the shared step counter by one and changes light alphas. When a pattern finishes it sets idle,
 * resets step and one second later calls turnAllOff, which blanks every light and four seconds
 * later calls startTick to pick the next pattern and leave idle.
 */
package com.belberex.bebops.stage;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belberex.bebops.AppSettings;

import java.util.ArrayList;
import java.util.Random;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

@SuppressLint("NewApi")
public class LightsManager {
	/**
	 * One view per light, index i holding the JSON entry for light i+1; all views share one
	 * decoded bitmap.
	 */
	private ImageView[] lights;
	private Handler handler;
	
	/**
	 * True from construction until the first startTick, and again from a pattern's last step until
	 * the next startTick, so tick does nothing in those gaps.
	 */
	private boolean idle;
	/**
	 * pattern selects the runPattern case, 0 to 5; step counts ticks within the current pattern
	 * and is reset to 0 when the pattern ends.
	 */
	private int pattern, step; 
	
	/**
	 * Indexes randomFlash has not lit yet; refilled only when startTick selects pattern 5.
	 */
	private ArrayList<Integer> pendingLights;
	
	public LightsManager(FrameLayout parentView, JSONObject posArray) {
		this.lights = new ImageView[84];
		this.handler =  new Handler();
		
		this.idle = true;
		
		Resources res = AppSettings.context.getResources();
		int drawID = AppSettings.getIDDrawable("logolight");
		Bitmap drawable = BitmapFactory.decodeResource(res, drawID);
		
		int lw = (int) (32 * AppSettings.stageScale);
		int lh = (int) (32 * AppSettings.stageScale);
		
		// Positions are given in a 1024-wide stage scaled by stageScale, and paddingX centres that
		// width: screenWidth 1280 with stageScale 1 gives paddingX 128, so a light at x 100 sits
		// at 228.
		float reqWidth = 1024 * AppSettings.stageScale;
		float paddingX = (AppSettings.screenWidth - reqWidth)/2;


		for(int i = 1; i<= 84; i++){
			// Each entry must be a two-element array of x and y held as Double values, or the
			// casts below throw.
			JSONArray pos = (JSONArray) posArray.get("light"+i);
			
			ImageView img = new ImageView(parentView.getContext());
			img.setImageBitmap(drawable);
			parentView.addView(img);
			// Lights start hidden; patterns show them by setting alpha to 1.
			img.setAlpha(0f);
			
			this.lights[i-1] = img;
			
			float px = ((Double) pos.get(0)).floatValue();
			float py = ((Double) pos.get(1)).floatValue();
			
			img.setLayoutParams(new FrameLayout.LayoutParams(lw, lh));
			img.setX(px * AppSettings.stageScale + paddingX);
			img.setY(py * AppSettings.stageScale);
		}
		
		this.step = 0;
		// Starting at 2 means the first startTick selects pattern 3, after which the order is 4,
		// 5, 0, 1, 2.
		this.pattern = 2;
	}
	
	public void startTick(){
		this.idle = false;
		
		this.pattern += 1;
		
		if(pattern == 6){
			pattern = 0;
		}
		
		if(pattern == 5){
			// randomFlash removes indexes as it lights them, so the list is refilled with all 84
			// before each run.
			pendingLights = new ArrayList<Integer>();
			for(int i = 0; i<this.lights.length; i++ ){
				pendingLights.add(i);
			}
		}
	}
	
	public void tick(){
		if(!this.idle){
			runPattern();
		}
	}
	
	public void turnAllOff(){
		for(int i =1; i <= 84; i++){
			this.lights[i-1].setAlpha(0f);
		}
		
		// Reset so the pattern chosen by the delayed startTick begins at its first step.
		this.step = 0;
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startTick();
			}
		}, 4000);
	}
	
	//PATTERNS
	private void runPattern(){
	    switch(pattern) {
	        case 0 :
	        	// Each pattern runs as a message on the handler's looper, that of the thread the
	        	// manager was constructed on, rather than inside tick itself.
	        	handler.post( new Runnable() {
            		public void run() {
            			sequentialFill();
            		}
            	});
	            break;
	        case 1 :
	            handler.post( new Runnable() {
            		public void run() {
            			chaseSweep();
            		}
            	});
	            break; 
	        case 2 :
	        	handler.post( new Runnable() {
            		public void run() {
            			fillGroups();
            		}
            	});
	            break; 
	             
	        case 3 :
	        	handler.post( new Runnable() {
            		public void run() {
            			blinkAll();
            		}
            	});
	            break; 
	        case 4 :
	        	handler.post( new Runnable() {
            		public void run() {
            			rowSweep();
            		}
            	});
	            break; 
	             
	        case 5 :
	        	handler.post( new Runnable() {
            		public void run() {
            			randomFlash();
            		}
            	});
	            break; 
	    }
	}
	
	/**
	 * Lights one more light per tick in index order; on tick 84 the last light comes on and the
	 * pattern ends.
	 */
	final void sequentialFill(){
		this.step += 1;  
		
		if(this.step-1  <= lights.length ){
				this.lights[this.step-1].setAlpha(1f);
				
				if(this.step ==84){
					this.step = 0;
					idle = true;
					
					// Holds the lit state for one second before turnAllOff; every pattern ends
					// this way.
					this.handler.postDelayed(new Runnable() {
						public void run() {
							turnAllOff();
						}
					}, 1000);
					return;
				}
		}
	}
	
	/**
	 * Moves a single light along the indexes: each tick lights index step-1 and darkens step-2, so
	 * at tick 3 only index 2 is on, and the last light stays on through the hold.
	 */
	final void chaseSweep(){
		this.step += 1;  

		if(this.step <= 84 ){
			this.lights[this.step-1].setAlpha(1f);
	    }
		
		if(this.step > 1 && this.step <= 84){
			this.lights[this.step -2].setAlpha(0f);
		}else if(this.step > 84){
			this.step = 84;
		}
		
		if(this.step == 84 ){
			this.step = 0;
			idle = true;
			
			this.handler.postDelayed(new Runnable() {
				public void run() {
					turnAllOff();
				}
			}, 1000);
			return;
		}
	
	}
	
	// 2
	final void fillGroups(){
		this.step += 1;  
		
		if(this.step == 1){
			for(int i = 0; i < 16; i++){
				this.lights[i].setAlpha(1f);
			}
			
		}else if(this.step == 10){
			for(int i = 16; i < 28; i++){
				this.lights[i].setAlpha(1f);
			}
			
		}else if(this.step == 20){
			for(int i = 28; i < 44; i++){
				this.lights[i].setAlpha(1f);
			}
			
		}else if(this.step == 30){
			for(int i = 44; i < 60; i++){
				this.lights[i].setAlpha(1f);
			}
			
		}else if(this.step == 40){
			for(int i = 60; i < 73; i++){
				this.lights[i].setAlpha(1f);
			}
			
		}else if(this.step == 50){
			for(int i = 73; i < 84; i++){
				this.lights[i].setAlpha(1f);
			}
			
		}else if(this.step == 60){
			this.step = 0;
			idle = true;
			
			this.handler.postDelayed(new Runnable() {
				public void run() {
					turnAllOff();
				}
			}, 1000);
			return;
		}

	}
	
	// 3
	final void blinkAll(){
		this.step += 1;  
	 
		if(this.step == 1){
			for(int i = 0; i < 84; i++){
				this.lights[i].setAlpha(1f);
			}
			
		}else if(this.step == 10){
			for(int i = 0; i < 84; i++){
				this.lights[i].setAlpha(0f);
			}
			
		}else if(this.step == 20){
			for(int i = 0; i < 84; i++){
				this.lights[i].setAlpha(1f);
			}
			
		}else if(this.step == 30){
			for(int i = 0; i < 84; i++){
				this.lights[i].setAlpha(0f);
			}
			
		}else if(this.step == 40){
			for(int i = 0; i < 84; i++){
				this.lights[i].setAlpha(1f);
			}
			
		}else if(this.step == 60){
			this.step = 0;
			idle = true;

			this.handler.postDelayed(new Runnable() {
				public void run() {
					turnAllOff();
				}
			}, 1000);
			return;
		}

	}
	
	// 4
	final void rowSweep(){
		this.step += 1;  
	
		if(this.step < 20){
			
			if(this.step < 17){
				this.lights[this.step -1 ].setAlpha(1f);	
			}
	
			if(this.step < 16){
				this.lights[this.step +16 -1 ].setAlpha(1f);	
			}
	
			if(this.step < 17){
				this.lights[this.step +28 -1 ].setAlpha(1f);	
			}
	
			if(this.step < 17){
				this.lights[this.step +44 -1 ].setAlpha(1f);	
			}
	
			if(this.step < 14){
				this.lights[this.step +60 -1 ].setAlpha(1f);	
			}
	
			if(this.step < 12){
				this.lights[this.step +73 -1 ].setAlpha(1f);	
			}
	
	
		}else if(this.step == 60){
			this.step = 0;
			idle = true;

			this.handler.postDelayed(new Runnable() {
				public void run() {
					turnAllOff();
				}
			}, 1000);
			return;
		}

	}

	//5
	final void randomFlash(){
		this.step += 1;  
				
			if(this.step <= lights.length /2){
		        Random rand = new Random();
		         
		        int num = pendingLights.size();
		        // These empty checks end a tick early if the list runs out before both picks.
		        if(num == 0){
		        	return;
		        }
		        int index = rand.nextInt(num);
		        int light = pendingLights.get(index);
		        // remove with an int argument drops the entry at that position, so the same light
		        // cannot be picked again.
		        pendingLights.remove(index);
	
				this.lights[light].setAlpha(1f);
				
				num = pendingLights.size();
				if(num == 0){
		        	return;
		        }
				index = rand.nextInt(num);
				light = pendingLights.get(index);
		        pendingLights.remove(index);
				this.lights[light].setAlpha(1f);
			
				
			}else if(this.step == lights.length /2 +1){
				this.step = 0;
				idle = true;
				
				this.handler.postDelayed(new Runnable() {
					public void run() {
						turnAllOff();
					}
				}, 1000);
				return;
			}

	}
	

}
