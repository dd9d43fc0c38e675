/*
 * Controls one spot on the stage: a hit rectangle scaled from stage coordinates, a light image
 * moved to follow a point, and a base image that rotates to aim at it. While a person is dragged,
 * checkPointInSpot lights the spot in the colour of that person's variation and aims it at the
 * touch, or turns it off and swings it back under the spot when the touch leaves. A locked spot
 * only pulses its alpha. setSpotState maps 0 to the off images and 1 to 3 to the coloured ones.
 */
package com.belberex.bebops.stage;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belberex.bebops.AppSettings;

import java.util.ArrayList;

import net.minidev.json.JSONArray;

public class SpotManager {
    public PersonManager currentPerson;

    /**
     * When true, a touch over the spot only pulses the light instead of aiming and recolouring it;
     * removePerson clears it.
     */
    public boolean isLocked = false;
    /**
     * Set when the spot switches on for a touch, so switchSpotlight(true) runs once per entry
     * rather than on every move.
     */
    public boolean isFollowingTouch;
    /**
     * True while the alpha pulse runs, so checkPointInSpot does not start another one.
     */
    public boolean isFading;

    private int spotNum;

    private RectF spotBounds;

    /**
     * Half of what remains of the screen width after subtracting 1024 times the stage scale: width
     * 1280 at scale 1 gives 128.
     */
    private int centerOffsetX;

    private ImageView lightView;
    private ImageView holofoteView;

    private Bitmap lightOn1;
    private Bitmap lightOn2;
    private Bitmap lightOn3;
    private Bitmap lightOff;

    private Bitmap holofoteOn1;
    private Bitmap holofoteOn2;
    private Bitmap holofoteOn3;
    private Bitmap holofoteDim;

    private int state;

    private Point lightSize;

    private Activity activity;
    

    /**
     * Decodes the spotlight bitmaps, scales the light size and spot rectangle by the stage scale,
     * sizes and places the base view from lightBaseOrigin, and starts with the light off and aimed
     * under the spot.
     */
    @SuppressLint("NewApi")
	public SpotManager(Activity activity, FrameLayout container, int spotNum, JSONArray spotRect, JSONArray lightBaseOrigin,
                       JSONArray lightBaseSize) {
        this.spotNum = spotNum;
        this.activity = activity;
        
        this.centerOffsetX = (int) (AppSettings.screenWidth - 1024.0 * AppSettings.stageScale) / 2;

        // decode bitmaps for each state
        lightOn1 = BitmapFactory.decodeResource(AppSettings.context.getResources(), AppSettings.getIDDrawable("spotlight_on1"));
        lightOn2 = BitmapFactory.decodeResource(AppSettings.context.getResources(), AppSettings.getIDDrawable("spotlight_on2"));
        lightOn3 = BitmapFactory.decodeResource(AppSettings.context.getResources(), AppSettings.getIDDrawable("spotlight_on3"));

        lightOff = BitmapFactory.decodeResource(AppSettings.context.getResources(), AppSettings.getIDDrawable("spotlight_off"));

        holofoteOn1 = BitmapFactory.decodeResource(AppSettings.context.getResources(), AppSettings.getIDDrawable("holofote_on1"));
        holofoteOn2 = BitmapFactory.decodeResource(AppSettings.context.getResources(), AppSettings.getIDDrawable("holofote_on2"));
        holofoteOn3 = BitmapFactory.decodeResource(AppSettings.context.getResources(), AppSettings.getIDDrawable("holofote_on3"));

        holofoteDim = BitmapFactory.decodeResource(AppSettings.context.getResources(), AppSettings.getIDDrawable("holofote_dim"));

        lightSize = new Point((int)lightBaseSize.get(0), (int)lightBaseSize.get(1));

        // The Point fields are ints, so the scaled size is truncated: 50 at scale 1.5 gives 75,
        // while 51 gives 76.
        lightSize.x *= AppSettings.stageScale;
        lightSize.y *= AppSettings.stageScale;


		// A spotRect of 100, 200, 80, 60 at scale 1 with an offset of 128 gives left 164, top 200,
		// right 244 and bottom 260.
		float left = (int) spotRect.get(0) * AppSettings.stageScale + centerOffsetX/2 ;
		float top = (int) spotRect.get(1) * AppSettings.stageScale;
		spotBounds =  new RectF(left, top, left + (int) spotRect.get(2) * AppSettings.stageScale, top + (int) spotRect.get(3) * AppSettings.stageScale);

        // Views are found by name with the spot number appended, such as light3 and lightBase3.
        lightView = ((ImageView) container.findViewById(AppSettings.getID("light" + spotNum)));

        // update size according to stage scale
        FrameLayout.LayoutParams lightLP = (FrameLayout.LayoutParams) lightView.getLayoutParams();
        lightLP.width = lightSize.x;
        lightLP.height = lightSize.y;
        lightView.setLayoutParams(lightLP);

        holofoteView = ((ImageView) container.findViewById(AppSettings.getID("lightBase" + spotNum)));
        holofoteView.setX((int) lightBaseOrigin.get(0) * AppSettings.stageScale + centerOffsetX);
        holofoteView.setY((int) lightBaseOrigin.get(1) * AppSettings.stageScale);

        // update size according to stage scale
        FrameLayout.LayoutParams holofoteLP = (FrameLayout.LayoutParams) holofoteView.getLayoutParams();
        holofoteLP.width = (int) ((int) lightBaseOrigin.get(2) * AppSettings.stageScale);
        holofoteLP.height = (int) ((int) lightBaseOrigin.get(3) * AppSettings.stageScale);
        holofoteView.setLayoutParams(holofoteLP);

        lightView.setImageBitmap(lightOff);
        holofoteView.setImageBitmap(holofoteDim);

        // The same point getCenterPoint returns: middle and bottom of the spot, less half the
        // light size, plus centerOffsetX.
        PointF pointDirectlyUnderneath = new PointF(spotBounds.left + spotBounds.width() / 2 - lightSize.x / 2 + centerOffsetX, spotBounds.top
                + spotBounds.height() - lightSize.y / 2);
        rotateHolofoteToPoint(pointDirectlyUnderneath, false);

    }

    /**
     * Spots 3, 4, 6 and 7 are in row 2; any other number, including unexpected ones, gives row 1.
     */
    public int getRowNum() {
        if (spotNum == 3 || spotNum == 6 || spotNum == 4 || spotNum == 7) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Only a bounds test; unlike checkPointInSpot it changes no light state.
     */
    public boolean isInPoint(PointF point) {
        if (spotBounds.contains(point.x, point.y)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the lock and both flags and shows the light off; the base image keeps its last bitmap
     * and rotation.
     */
    public void removePerson() {
        isLocked = false;
        isFading = false;
        isFollowingTouch = false;

        currentPerson = null;

        lightView.setImageBitmap(lightOff);

    }

    public PointF getCenterPoint() {
        return new PointF(spotBounds.left + spotBounds.width() / 2 - lightSize.x / 2 + centerOffsetX, spotBounds.top + spotBounds.height() - lightSize.y / 2);
    }

    /**
     * Called for drag points: reports whether the point is inside the spot and updates the light
     * along the way.
     */
    public boolean checkPointInSpot(PointF point, PersonManager person) {
        boolean check = false;

        if (spotBounds.contains(point.x, point.y)) {
            check = true;
        }
  
        // A locked spot only pulses, and not while a pulse is already running; nothing else
        // changes.
        if (isLocked && (check) && !isFading) {
            // fade light up to show it can be dropped
            fadeSpotlight();
        } else if (!isLocked) {
            // Inside: switch on once on entry, then recolour for the dragged person and aim
            // instantly at the point on each call.
            if (check) {
                if (!isFollowingTouch) {
                    switchSpotlight(true);
                    isFollowingTouch = true;
                }

                updateSpotColorForPerson(person);
                rotateHolofoteToPoint(point, false);

            } else {
                // Outside: turn off, swing back under the spot, and clear isFollowingTouch so the
                // next entry switches on again.
                switchSpotlight(false);
                PointF pointDirectlyUnderneath = new PointF(spotBounds.left + spotBounds.width() / 2 - lightSize.x / 2 + centerOffsetX, spotBounds.top + spotBounds.height() - lightSize.y / 2);
                rotateHolofoteToPoint(pointDirectlyUnderneath, true);
                isFollowingTouch = false;
            }
        }

        return check;
    }

    /**
     * Centre of the light view, from its top-left corner plus half the scaled size.
     */
    public PointF getLightPos() {
        return new PointF(lightView.getX() + lightSize.x / 2, lightView.getY() + lightSize.y / 2);
    }

    public Point getLightSize() {
        // Returns this spot's own Point, so a caller that changes it changes the size used here.
        return lightSize;
    }

    /**
     * Variation index 0 to 2 becomes state 1 to 3; a null person shows state 1.
     */
    public void updateSpotColorForPerson(PersonManager person) {
    	
        if (person == null) {
            setSpotState(1);
        } else {
            setSpotState(person.activeSampleVariationIndex + 1);
        }
    }

    /**
     * Without a current person nothing is redrawn, leaving the images as they were.
     */
    public void updateSpotColor() {
        if (currentPerson != null) {
            setSpotState(currentPerson.activeSampleVariationIndex + 1);
        } 
    }

    /**
     * A state outside 0 to 3, such as 4 from a fourth variation, is stored but leaves both images
     * unchanged.
     */
    private void setSpotState(int state) {
        this.state = state;

        // state defines which spotlight color to show (match with person)
        if (state == 1) {
            lightView.setImageBitmap(lightOn1);
            holofoteView.setImageBitmap(holofoteOn1);
        } else if (state == 2) {
            lightView.setImageBitmap(lightOn2);
            holofoteView.setImageBitmap(holofoteOn2);
        } else if (state == 3) {
            lightView.setImageBitmap(lightOn3);
            holofoteView.setImageBitmap(holofoteOn3);
        } else if (state == 0) {
            lightView.setImageBitmap(lightOff);
            holofoteView.setImageBitmap(holofoteDim);
        }

    }

    

    /**
     * Aims the base view from its top-left corner toward the point and centres the light on it;
     * when animated, rotation and move run together over 60 ms, otherwise they are set at once.
     */
    public void rotateHolofoteToPoint(PointF point, boolean animated) {

        float desiredRotation = degreesToRotateObjectWithPosition(new PointF(holofoteView.getX(), holofoteView.getY()), point);

        if (animated) {
    		ArrayList<Animator> anims = new ArrayList<Animator>();
    		
    		ObjectAnimator rotation = ObjectAnimator.ofFloat(holofoteView, "rotation", holofoteView.getRotation(), desiredRotation);
    		rotation.setPropertyName("rotation");
    		anims.add(rotation);
    				
            // These animators get only an end value, so they start from the light's current x and
            // y.
            anims.add(ObjectAnimator.ofFloat(lightView, "y", point.y - lightSize.y / 2));
            anims.add(ObjectAnimator.ofFloat(lightView, "x", point.x - lightSize.x / 2));

            ObjectAnimator[] animArray = anims.toArray(new ObjectAnimator[anims.size()]);

            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(animArray);
            animSet.setDuration(60);
            animSet.start();

        } else {
            lightView.setX(point.x - lightSize.x / 2);
            lightView.setY(point.y - lightSize.y / 2);
            holofoteView.setRotation(desiredRotation);
        }

    }

    /**
     * A target straight to the right gives 277; straight below gives 90 plus 277, so 367, since
     * the result is not wrapped into 0 to 360.
     */
    public float degreesToRotateObjectWithPosition(PointF myPosition, PointF targetPosition) {

        float xDiff = targetPosition.x - myPosition.x;
        float yDiff = targetPosition.y - myPosition.y;
        // angle towards the target in degrees, shifted by a fixed offset
        float degreesDifference = (float) Math.toDegrees((float) Math.atan2(yDiff, xDiff)) + 277;

        return degreesDifference;
    }

    /**
     * Off always shows state 0; on recolours only when a person is present, through
     * updateSpotColor.
     */
    public void switchSpotlight(boolean state) {
        if (state) {
            updateSpotColor();
        } else {
            setSpotState(0);
        }
    }
    
    /**
     * Pulses the alpha of both light and base from 0 through 0.3 to 1 over 300 ms; only the
     * light's animator clears isFading when it ends.
     */
    public void fadeSpotlight(){
        isFading = true;
        ObjectAnimator animation = ObjectAnimator.ofFloat(lightView, "alpha", 0, 0.3f, 1);
        animation.setDuration(300);
        
        ObjectAnimator animation2 = ObjectAnimator.ofFloat(holofoteView, "alpha", 0, 0.3f, 1);
        animation2.setDuration(300);
        
        animation.start();
        
        animation.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				isFading = false;
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
        
        animation2.start();
        
    }

}
