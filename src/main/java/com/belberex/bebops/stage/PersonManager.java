/*
 * Manages one person on the stage: it draws frames of a sample's sheet into an off-screen bitmap
 * shown by an ImageView, and turns touches on that view into sample actions. setupPersonWithID
 * shows the thumbnail and calls prepare, which clears frameReady and starts a SheetLoadTask on
 * this manager; update draws nothing while frameReady is false. Taps cycle the sample variation
 * and swap the sound, scrolls lift the sample into a drag and remove the person, and a long press
 * opens a volume slider that vertical drags adjust. removePerson resets the state and hides the
 * view.
 */
package com.belberex.bebops.stage;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belberex.bebops.AppSettings;
import com.belberex.bebops.Main;
import com.belberex.bebops.core.PackUtils;
import com.belberex.bebops.model.Sample;

import java.io.File;

public class PersonManager implements GestureDetector.OnGestureListener, View.OnTouchListener {
	
	/**
	 * Set by a tap; once true, onScroll no longer starts a drag for this person.
	 */
	boolean sampleTapped;	
	public PointF currentLocation;
	public Sample currentSample;
	public int categoryNumber;
	public int currentSpotNum;
	private int personId;
	/**
	 * Per-frame source and destination rectangle edges, indexed by the frame passed to update;
	 * each array has 289 entries.
	 */
	int[] srcLeft = new int[289];
	int[] srcTop = new int[289];
	int[] srcRight = new int[289];
	int[] srcBottom = new int[289];
	int[] dstLeft = new int[289];
	int[] dstTop = new int[289];
	int[] dstRight = new int[289];
	int[] dstBottom = new int[289];
	
	/**
	 * Sheet that update copies from; it is read only when frameReady is true.
	 */
	Bitmap sourceBitmap;
	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();
	
	private Canvas canvas;
	private Paint paint;
	
	private Transition transition;
	
	private ImageView personView;
	private Main main;
	
	private GestureDetector gestureDetector;
	
	public int activeSampleVariationIndex = 0;

	/**
	 * Kept within 0 to 1; loaded from the sound manager when the slider opens and changed by
	 * vertical drags.
	 */
	private float volumeLevel;
	
	boolean frameReady = false;
	
	FrameLayout volumeLayout;
	private boolean volumeDragging;
	// volume slider 
	float touchStartY;
	
	/**
	 * Sizes both the person view and the transition view to AppSettings.personSize, gives the
	 * person view a mutable bitmap that all later drawing goes to, and routes the view's touches
	 * through onTouch into a GestureDetector.
	 */
	public PersonManager(Main main, ImageView personView, Transition transition, FrameLayout volumeLayout) {
		
		this.personView = personView;
		
		this.transition = transition;
		
		this.main = main;
		this.volumeLayout = volumeLayout;
		// initialize draw objects
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		
		FrameLayout.LayoutParams personLP = (FrameLayout.LayoutParams) this.personView.getLayoutParams();
		personLP.width = AppSettings.personSize.x;
		personLP.height = AppSettings.personSize.y;

		this.personView.setLayoutParams(personLP);
		
		FrameLayout.LayoutParams transitionLP = (FrameLayout.LayoutParams) transition.getLayoutParams();
		transitionLP.width = AppSettings.personSize.x;
		transitionLP.height = AppSettings.personSize.y;
		
		transition.setLayoutParams(transitionLP);

		
		Bitmap b = Bitmap.createBitmap(AppSettings.personSize.x,  AppSettings.personSize.y, Bitmap.Config.ARGB_8888);
		this.personView.setImageBitmap(b);
		// The canvas wraps the bitmap the view displays, so every draw through it changes what is
		// shown.
		canvas = new Canvas(b);
		
		this.personView.setOnTouchListener(this);
		gestureDetector = new GestureDetector(main, this);
	}
	
	public void removePerson() {
		
		personId = -1;
		currentSample = null;
		
		categoryNumber = -1;
		currentSpotNum = -1;

		frameReady = false;
		// Hidden, so the empty person's view takes no touches meant for the persons beneath it.
		personView.setVisibility(View.GONE);
		
		// Fresh zeroed arrays, so a later person cannot draw with this one's rectangles.
		srcLeft = new int[289];
		srcTop = new int[289];
		srcRight = new int[289];
		srcBottom = new int[289];
		dstLeft = new int[289];
		dstTop = new int[289];
		dstRight = new int[289];
		dstBottom = new int[289];
		
		activeSampleVariationIndex = 0;
		
		// need to explicitly clear screen
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
	}
	
	
	/**
	 * Shows the sample's thumbnail, scaled to the person size, as a placeholder, then calls
	 * prepare to load the animation frames.
	 */
	public void setupPersonWithID(int id, Sample sample, int category) {

		this.personId = id;
		this.currentSample = sample;
		this.categoryNumber = category;
		
		Bitmap thumbnail = PackUtils.getSampleThumbnail(this.categoryNumber, this.currentSample.sampleIdentifier, AppSettings.packs.get(category).packVersion);
		Bitmap scaledThumbnail = Bitmap.createScaledBitmap(thumbnail, AppSettings.personSize.x, AppSettings.personSize.y, false);
		
		// Clearing first keeps the previous drawing from showing through transparent parts of the
		// thumbnail.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.drawBitmap(scaledThumbnail, 0, 0, paint);
		
		prepare();
		
	}
	
	public void prepare() {
		// deactivate at first frame until finished loading
		this.frameReady = false;
		
		// start loading frames in the background
		personView.setVisibility(View.VISIBLE);
		SheetLoadTask loader = new SheetLoadTask(this);
		
		// use the thread pool executor where available
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			loader.executeOnExecutor(SheetLoadTask.THREAD_POOL_EXECUTOR, 0);
		} else {
			loader.execute(0);
		}
		
	}
	
	/**
	 * The transition view is moved with the person view so a transition plays exactly over the
	 * person.
	 */
	public void setLocation(PointF pos) {
		
		this.currentLocation = pos;
		
		this.personView.setX(pos.x);
		this.personView.setY(pos.y);
		
		this.transition.setX(pos.x);
		this.transition.setY(pos.y);
		
	}
	
	/**
	 * Clears the canvas, then copies the frame's source rectangle into its destination rectangle;
	 * a frame of 289 or more is ignored.
	 */
	public void update(int frame) {
		if (this.frameReady && frame < dstBottom.length) {
			
			dstRect.set(dstLeft[frame], dstTop[frame], dstRight[frame], dstBottom[frame]);
			srcRect.set(srcLeft[frame], srcTop[frame], srcRight[frame], srcBottom[frame]);
			
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			canvas.drawBitmap(sourceBitmap, srcRect, dstRect, paint);

		}

	}


	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
		
	}

	/**
	 * Moves to the next variation and wraps to 0 after the last: with 3 variations the index runs
	 * 0, 1, 2, 0. It then plays the transition, reloads frames, swaps this spot's sound and
	 * recolours the spotlight; with no sample it returns false.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		
		boolean consumeEvent = false;
		if (this.currentSample != null) {
			
			consumeEvent = true;
			
			this.sampleTapped = true;
			int currentVariationIndex = this.activeSampleVariationIndex;
			int nextVariationIndex;
			
			if (currentVariationIndex < this.currentSample.sampleVariations - 1) {
				nextVariationIndex = currentVariationIndex + 1;
			} else {
				nextVariationIndex = 0;
			}
			
			this.activeSampleVariationIndex = nextVariationIndex;
			
			
			this.transition.playTransition(this.activeSampleVariationIndex);
			this.prepare();
			
			// Sound variations are numbered from 1, so index 0 asks for variation 1.
			Object newSoundReference = PackUtils.getSampleSound(this.categoryNumber, this.currentSample.sampleIdentifier, this.activeSampleVariationIndex + 1, AppSettings.packs.get(this.categoryNumber).packVersion);
			
			// The reference is handled either as an AssetFileDescriptor or as a File, picked by
			// its exact class, and the matching changeSound overload is called.
			if (newSoundReference.getClass() == AssetFileDescriptor.class) {
				
				this.main.soundManager.changeSound((AssetFileDescriptor)newSoundReference, this.currentSpotNum);
				
			} else {
				
				this.main.soundManager.changeSound((File)newSoundReference, this.currentSpotNum);
				
			}
			
			this.main.updateSpotlightColorsForSpotNum(this.currentSpotNum);
		}
		
		return consumeEvent;
		
	}

	/**
	 * A scroll on a person that has not been tapped stops its sound, hands the sample to Main as a
	 * drag and removes the person from its spot; it always reports the scroll as handled.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
		if ((!this.sampleTapped) && (this.currentSample != null)) {
			
			this.main.soundManager.stop(this.currentSpotNum);
			
			// Bottom centre of the view: at x 100 with width 80, the drag starts at x 140.
			float x = this.personView.getX() + this.personView.getWidth() / 2;
			float y = this.personView.getY() + this.personView.getHeight();
			PointF centerOfPerson = new PointF(x, y);
			
			Bitmap thumbnail = PackUtils.getSampleThumbnail(this.categoryNumber, this.currentSample.sampleIdentifier, AppSettings.packs.get(this.categoryNumber).packVersion);
			
			this.main.startDragSample(this.categoryNumber, this.currentSample.sampleIdentifier, centerOfPerson, thumbnail);
			this.main.removePerson(this.currentSpotNum);
		}
		
		return true;
	}

	/**
	 * Enters volume mode; the touch Y recorded here is the reference onTouch measures drags from.
	 */
	@Override
	public void onLongPress(MotionEvent event) {
		
		volumeDragging = true;
		touchStartY = event.getY();
		
		showVolumeSlider();
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}
	
		
	/**
	 * Handles the volume drag before passing every event on to the gesture detector; returning
	 * true keeps the view receiving the rest of the gesture.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
		// Lifting the finger always ends volume mode, but hides the slider only if it was shown.
		if (event.getAction() == MotionEvent.ACTION_UP){
			if (volumeDragging){
				hideVolumeSlider();
			}
			
			volumeDragging = false;
		} else if (volumeDragging && touchStartY != event.getY()){
			// Dragging up raises the volume, and 100 scaled pixels span the whole range: at
			// stageScale 1, volume 0.5 moved up 25 pixels becomes 0.75.
			float fadeRange = 100 * AppSettings.stageScale;
			
			float calculated = volumeLevel + (touchStartY - event.getY())/fadeRange;

			if (calculated < 0){
				calculated = 0;
			}
			
			if (calculated > 1){
				calculated = 1;
			}
			
			volumeLevel = calculated;
			
			// Icon number is ceil(volume * 4): 0.75 gives 3, 0.01 gives 1, and only 0 gives 0.
			int vol = (int)Math.ceil(volumeLevel*4);
			// Resetting the reference makes each step relative to the previous event rather than
			// the press.
			touchStartY = event.getY();
			
			ImageView volIcon = (ImageView)volumeLayout.findViewById(AppSettings.getID("volumeIcon"));
            volIcon.setImageDrawable(AppSettings.context.getResources().getDrawable(AppSettings.getIDDrawable("volume"+vol)));
			
			main.soundManager.setVolume(volumeLevel, currentSpotNum);
				
		}
		gestureDetector.onTouchEvent(event);
		
		return true;
	}
	
	/**
	 * Places the slider above the person and centred on it, shows the icon for the spot's current
	 * volume, then animates translationY to compressedY over 350 ms and back to uncompressedY over
	 * 200 ms.
	 */
	private void showVolumeSlider(){
		
		final float uncompressedY = personView.getY() - AppSettings.volumeHeight;
		// compressedY lies 40 scaled pixels below uncompressedY, so the slider moves past its
		// resting place and then back up.
		final float compressedY =  uncompressedY + 40 * AppSettings.stageScale ;
		
		volumeLayout.setX(personView.getX() - AppSettings.volumeWidth / 2.0F + AppSettings.personSize.x / 2);
		volumeLayout.setY(-personView.getY() - AppSettings.volumeHeight);
		volumeLayout.setVisibility(View.VISIBLE);
		
		volumeLevel = main.soundManager.getVolume(currentSpotNum);
		
		int vol = (int)Math.ceil(volumeLevel*4);
		
		ImageView volIcon = (ImageView)volumeLayout.findViewById(AppSettings.getID("volumeIcon"));
        volIcon.setImageDrawable(AppSettings.context.getResources().getDrawable(AppSettings.getIDDrawable("volume"+vol)));
		
		ObjectAnimator moveDownAnimation = 
	    ObjectAnimator.ofFloat(volumeLayout, "y", volumeLayout.getY(), compressedY);
		moveDownAnimation.setDuration(350);
		
		moveDownAnimation.setPropertyName("translationY");
		moveDownAnimation.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {

				// after animation ends restore original state
				ObjectAnimator moveUpAnimation = 
			    ObjectAnimator.ofFloat(volumeLayout, "y", compressedY, uncompressedY);
				moveUpAnimation.setDuration(200);
				moveUpAnimation.setPropertyName("translationY");
				
				// launch animation
				moveUpAnimation.start();
				
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
				
			}
		});
		
		moveDownAnimation.start();			
	}
	/**
	 * Animates translationY up by volumeHeight over 300 ms, then sets the layout GONE so it takes
	 * no space or touches.
	 */
	private void hideVolumeSlider(){
		
		final float y = volumeLayout.getY() - AppSettings.volumeHeight;
		
		ObjectAnimator moveUpAnimation = 
	    ObjectAnimator.ofFloat(volumeLayout, "y", volumeLayout.getY(), y);
		moveUpAnimation.setDuration(300);
		
		moveUpAnimation.setPropertyName("translationY");
		moveUpAnimation.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				volumeLayout.setVisibility(View.GONE);
				
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
				
			}
		});
		
		moveUpAnimation.start();
		
	}
	
}
