/*
 * An ImageView whose image matrix is driven by touch and by public transform methods, with color
 * filters for brightness, contrast, saturation and hue. In MODE_MULTITOUCH one finger pans and two
 * fingers pinch-scale and rotate. Any other mode makes one finger act as the selected tool. Every
 * gesture copies matrix into savedMatrix when a finger goes down, then rebuilds matrix from that
 * copy on each move with the total change since then, so moves never compound. The programmatic
 * methods post transforms to the current matrix and push it with setImageMatrix. Most of them cast
 * the drawable to BitmapDrawable, so they expect a bitmap drawable to be set.
 */
package com.zenrodor.TouchImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * TouchImage: ImageView with pinch-zoom, pan and rotate.
 */
public class TouchImage extends ImageView implements View.OnTouchListener {

    /**
     * View height recorded by the last onSizeChanged.
     */
    public int actualH;
    /**
     * Modes are only compared for equality with touchMode; any value other than MODE_MULTITOUCH
     * takes the single-finger branch.
     */
    public static final int MODE_MULTITOUCH = 528;
    public static final int MODE_UNITOUCH = 529;
    /**
     * onTouch tests TOOL_PAN and TOOL_ZOOM; any other tool value rotates.
     */
    public static final int TOOL_ZOOM = 1;
    public static final int TOOL_PAN = 2;
    public static final int TOOL_ROTATE = 3;
    public RectF clipArea;
    Handler handler = new Handler();
    /**
     * mode in which the touch image is operating
     */
    private int touchMode = MODE_MULTITOUCH;
    private int tool = TOOL_PAN;
    /**
     * the scaling, translate and rotate matrix is the object
     */
    public Matrix matrix = new Matrix();
    /**
     * reference used to perform calculations
     */
    Matrix savedMatrix = new Matrix();

    /**
     * 0: no touch, 1: one finger down, 2: two fingers down
     */
    int touchState = 0;

    /**
     * startPoint is the first finger's position at ACTION_DOWN; pans and the rotate tool measure
     * from it.
     */
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    /**
     * Finger spacing at the second finger's down, used as the pinch denominator; a newDist of 300
     * against 200 scales by 1.5.
     */
    float startDistance = 1f;

    /**
     * Non-null only between a second finger going down and any finger lifting; MOVE rotates only
     * while it is set.
     */
    float[] pointerCoords = null;
    /**
     * Angle of the finger line at the second finger's down; MOVE rotates by currentAngle minus
     * this.
     */
    float startAngle = 0;
    float currentAngle = 0;
    /**
     * When false, onTouch returns false and the event is not consumed.
     */
    public boolean canDrag = true;
    /**
     * Only the single-finger rotate tool updates this; two-finger rotation leaves it unchanged.
     */
    public float currentRotate = 0;
    float baseZoomDistance = 0;
    /**
     * currentRotate when the finger went down; a one-finger rotate adds to it.
     */
    float startRotate = 0;
    /**
     * Enables two-finger rotation and moves the pinch pivot from the view centre to the image
     * centre.
     */
    public boolean useRotate = true;
    /**
     * Holds the filter from the most recent color setter; each setter replaces it, so a later
     * setContrast discards an earlier setBrightness.
     */
    private ColorMatrixColorFilter colorFilter;
    boolean popping = true;
    boolean popEnabled = true;
    /**
     * Told when a finger lifts in multitouch mode; may be null.
     */
    public TouchImageListener listener;
    /**
     * Base and target scales set by pop() for the PopRunnable it starts.
     */
    float popTargetScale, popBaseScale;

    public TouchImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setOnTouchListener(this);
        // MATRIX scale type makes the view draw with the matrix given to setImageMatrix; each
        // constructor also starts the image 1 pixel right and down.
        this.setScaleType(ScaleType.MATRIX);
        matrix.setTranslate(1f, 1f);
        this.setImageMatrix(matrix);

    }

    public TouchImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnTouchListener(this);
        this.setScaleType(ScaleType.MATRIX);
        matrix.setTranslate(1f, 1f);
        this.setImageMatrix(matrix);

    }

    public TouchImage(Context context) {
        super(context);
        //Initialize images and view
        this.setOnTouchListener(this);
        this.setScaleType(ScaleType.MATRIX);
        matrix.setTranslate(1f, 1f);
        this.setImageMatrix(matrix);


    }

    public void setMatrix(Matrix m) {
        // Keeps a reference to m, so later gestures and transforms modify the caller's Matrix
        // object.
        this.matrix = m;
        this.setImageMatrix(matrix);
    }

    /**
     * Set the operation mode of the ImageView
     */
    public void setMode(int newMode) {
        // Takes effect on the next touch event; the current snapshot in savedMatrix is kept.
        touchMode = newMode;

    }


    public void setTool(int newTool) {
        tool = newTool;
    }

    public int getMode() {

        return (touchMode);
    }

    /**
     * Handle touch interaction.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Stays false only when canDrag is off; both touch branches report the event as handled.
        boolean retVal = false;
        if (canDrag) {

            WrapMotionEvent wrapEvent = WrapMotionEvent.wrap(event);

            // Multi touch mode. Pan using one finger, zoom and rotate using two fingers
            if (touchMode == MODE_MULTITOUCH) {

                // ACTION_MASK strips the pointer-index bits, so POINTER_DOWN and POINTER_UP match
                // for any finger.
                switch (wrapEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // when the event is just starting, record the base matrix
                        savedMatrix.set(matrix);
                        startPoint.set(wrapEvent.getX(), wrapEvent.getY());
                        touchState = 1;
                        pointerCoords = null;
                        break;
                    case MotionEvent.ACTION_UP:
                    // Any finger lifting ends the gesture: with touchState 0, the remaining
                    // finger's moves are ignored until a new ACTION_DOWN.
                    case MotionEvent.ACTION_POINTER_UP:
                        touchState = 0;
                        pointerCoords = null;
                        if (listener != null)
                            listener.didStopTouching();
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        // when second pointer touches base the Scaling distance
                        startDistance = spacing(wrapEvent);
                        // Re-snapshot so the pinch starts from the current matrix, including any
                        // one-finger pan made before it.
                        savedMatrix.set(matrix);
                        midpoint(midPoint, wrapEvent);
                        touchState = 2;
                        pointerCoords = new float[4];
                        pointerCoords[0] = wrapEvent.getX(0);
                        pointerCoords[1] = wrapEvent.getX(1);
                        pointerCoords[2] = wrapEvent.getY(0);
                        pointerCoords[3] = wrapEvent.getY(1);
                        startAngle = rotationAngle(wrapEvent);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchState == 1) {
                            float x = wrapEvent.getX();
                            float y = wrapEvent.getY();

                            // A finger moving from (100,100) to (130,90) translates the snapshot
                            // by (30,-10), whatever moves came between.
                            matrix.set(savedMatrix);
                            matrix.postTranslate(x - startPoint.x, y - startPoint.y);
                        } else if (touchState == 2) {
                            // Only exactly two pointers transform; with a third finger down, moves
                            // change nothing.
                            if (wrapEvent.getPointerCount() == 2) {
                                if (getDrawable() != null) {
                                    float newDist = spacing(wrapEvent);

                                    matrix.set(savedMatrix);

                                    // In Android Matrix order, entries 0 and 4 are the x and y
                                    // scales and entries 2 and 5 the x and y translations.
                                    float[] buff = new float[9];
                                    matrix.getValues(buff);

                                    Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();

                                    // Below 10 pixels of spacing the scale is skipped, and the
                                    // matrix keeps the snapshot's scale.
                                    if (newDist > 10f) {
                                        float scale = (newDist / startDistance);
                                        // do the scale
                                        if (useRotate) {


                                            // The pivot is the translation plus the scaled
                                            // half-size of the bitmap, which is the image centre
                                            // while the matrix has no rotation.
                                            matrix.postScale(scale, scale, buff[2] + buff[0] * bitmap.getWidth() / 2, buff[5] + buff[4] * bitmap.getHeight() / 2);

                                        } else
                                            matrix.postScale(scale, scale, getWidth() / 2, getHeight() / 2);


                                    }
                                    if (useRotate && pointerCoords != null) {
                                        // rotate by the change of the angle between the two fingers
                                        currentAngle = rotationAngle(wrapEvent);
                                        // Rotation is applied after the scale, about the centre of
                                        // the scaled image; fingers going from 30 to 45 degrees
                                        // rotate it 15 degrees.
                                        rotateAroundCenter(currentAngle - startAngle);

                                    }


                                }
                            }
                        }
                        break;
                }
                // Applied on every multitouch event, including down and up, where matrix is
                // unchanged.
                setImageMatrix(matrix);

                // indicate event was handled
                retVal = true;
            } else {

                // The action is not masked here, so only plain ACTION_DOWN and ACTION_MOVE match;
                // the snapshot stays until the next ACTION_DOWN.
                int action = wrapEvent.getAction();
                float touchx = wrapEvent.getX();
                float touchy = wrapEvent.getY();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        savedMatrix.set(matrix);
                        startPoint.set(wrapEvent.getX(), wrapEvent.getY());

                        // For the zoom tool this is the baseline, so a DOWN at (40,60) gives
                        // sqrt(100) = 10.
                        baseZoomDistance = FloatMath.sqrt(touchx + touchy);
                        // The rotate tool adds its offset to this value, so currentRotate keeps
                        // adding up across gestures.
                        startRotate = currentRotate;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Each tool branch breaks out of the switch after applying its transform.
                        if (tool == TOOL_PAN) { // TOOL_PAN: Pan
                            matrix.set(savedMatrix);
                            matrix.postTranslate(wrapEvent.getX() - startPoint.x, wrapEvent.getY() - startPoint.y);
                            setImageMatrix(matrix);
                            break;
                        } else if (tool == TOOL_ZOOM) { // TOOL_ZOOM: Zoom
                            matrix.set(savedMatrix);
                            // A move to (90, 110) gives sqrt(200) / 10 ≈ 1.41, applied to the
                            // snapshot from DOWN, however many moves led there.
                            float scale = (FloatMath.sqrt(touchx + touchy)) / baseZoomDistance;
                            matrix.postScale(scale, scale, getWidth() / 2, getHeight() / 2);
                            setImageMatrix(matrix);
                            break;
                        } else {  //TOOL_ROTATE: Rotate
                            matrix.set(savedMatrix);
                            // The int cast happens before dividing by 10. For example, dx 37.8
                            // becomes 37, then 3 degrees, applied to the snapshot from DOWN;
                            // currentRotate keeps the running total over gestures.
                            int rotate = (int) (wrapEvent.getX() - startPoint.x) / 10;
                            currentRotate = startRotate + rotate;
                            // The rotate tool turns about the view's centre, not the image's
                            // centre.
                            matrix.postRotate(rotate, v.getWidth() / 2, v.getHeight() / 2);
                            setImageMatrix(matrix);
                            break;
                        }


                }
                retVal = true;
            }

        }
        return retVal;
    }

    public ColorMatrixColorFilter getCurrentColorFilter() {
        return colorFilter;
    }

    public void setBrightness(int brightness) {
        // Brightness 50 is neutral; 80 adds 30 to each of red, green and blue on the 0–255 scale,
        // and alpha is untouched.
        float[] mat = new float[]
                {
                        1, 0, 0, 0, brightness - 50,
                        0, 1, 0, 0, brightness - 50,
                        0, 0, 1, 0, brightness - 50,
                        0, 0, 0, 1, 0
                };
        colorFilter = new ColorMatrixColorFilter(mat);
        setColorFilter(null);
        setColorFilter(colorFilter);

    }


    public void setContrast(int contrast) {
        // Contrast 50 gives factor 1; 100 doubles each color channel and 25 halves it. There is no
        // offset, so values scale away from black.
        float[] mat = new float[]
                {
                        (1.0f * contrast) / 50f, 0, 0, 0, 0,
                        0, (1.0f * contrast) / 50f, 0, 0, 0,
                        0, 0, (1.0f * contrast) / 50f, 0, 0,
                        0, 0, 0, 1, 0
                };
        colorFilter = new ColorMatrixColorFilter(mat);
        setColorFilter(null);
        setColorFilter(colorFilter);

    }

    public void setSaturation(int sat) {
        ColorMatrix cm = new ColorMatrix();  //get cm
        // Saturation 50 maps to 1.0 (unchanged), 0 to grayscale and 100 to 2.0.
        cm.setSaturation((sat * 2.0f) / 100f);
        colorFilter = new ColorMatrixColorFilter(cm);
        setColorFilter(null); //disable filter
        setColorFilter(colorFilter);  //apply colorFilter

    }

    public void setColor(int colorRotation) {
        ColorMatrix newColor = new ColorMatrix();  //get cm

        // The int arithmetic maps 50 to 0 degrees, 75 to 90 and 0 to -180; 51 truncates 360/100 to
        // 3 degrees, and the result is clamped to ±180.
        float val = cleanValue((colorRotation - 50) * 360 / 100, 180);

        final float LUMA_R = 0.213f;
        final float LUMA_G = 0.715f;
        final float LUMA_B = 0.072f;

        float radians = (val / 180f) * (float) Math.PI;
        float cosVal = (float) Math.cos(radians);
        float sinVal = (float) Math.sin(radians);


        // This is a luminance-weighted hue rotation; at 0 degrees (cos 1, sin 0) the first row
        // becomes 1, 0, 0, giving the identity. ColorMatrix uses the first 20 values, so the fifth
        // row has no effect.
        float[] mat = new float[]
                {
                        LUMA_R + (1 - LUMA_R) * cosVal + (-LUMA_R) * sinVal, LUMA_G + (-LUMA_G) * cosVal + (-LUMA_G) * sinVal, LUMA_B + (-LUMA_B) * cosVal + (1 - LUMA_B) * sinVal, 0, 0,
                        LUMA_R + (-LUMA_R) * cosVal + 0.143f * sinVal, LUMA_G + (1 - LUMA_G) * cosVal + 0.140f * sinVal, LUMA_B + (-LUMA_B) * cosVal + -0.283f * sinVal, 0, 0,
                        LUMA_R + (-LUMA_R) * cosVal + (-(1 - LUMA_R)) * sinVal, LUMA_G + (-LUMA_G) * cosVal + (LUMA_G) * sinVal, LUMA_B + (1 - LUMA_B) * cosVal + (LUMA_B) * sinVal, 0, 0,
                        0, 0, 0, 1, 0,
                        0, 0, 0, 0, 1
                };


        newColor.postConcat(new ColorMatrix(mat));
        colorFilter = new ColorMatrixColorFilter(newColor);
        setColorFilter(null); //disable filter
        setColorFilter(colorFilter);  //apply colorFilter

    }

    public static float cleanValue(float p_val, float p_limit) {
        // Clamps into [-p_limit, p_limit]; 200 with limit 180 gives 180.
        return Math.min(p_limit, Math.max(-p_limit, p_val));
    }

    public void reset() {
        // Resets to the identity, which also drops the constructor's 1-pixel offset and stops
        // modifying any Matrix passed to setMatrix.
        this.matrix = new Matrix();
        savedMatrix.set(matrix);
        this.setImageMatrix(matrix);
    }

    public void resetPan() {
        // Subtracting the current translation brings entries 2 and 5 to zero while keeping scale,
        // rotation and flip.
        PointF pan = getPan();
        pan(pan.x, pan.y);
    }

    public void pan(float x, float y) {
        // Moves the image by the negated amounts; pan(10, 0) shifts it 10 pixels left.
        matrix.postTranslate(-x, -y);
        setImageMatrix(matrix);
    }


    /**
     * Get pan values relative to original image
     */

    public PointF getPan() {
        // Translation entries in view pixels: where the bitmap's (0,0) lands.
        PointF ret = new PointF();
        float[] buff = new float[9];
        this.matrix.getValues(buff);
        ret.x = buff[2];
        ret.y = buff[5];
        return ret;

    }

    /**
     * Get Size values relative to original image
     */

    public PointF getImageSize() {

        // Reads only entries 0 and 4; while unrotated, a 200x100 bitmap at scale 1.5 gives
        // 300x150.
        float[] buff = new float[9];
        matrix.getValues(buff);

        Drawable d = getDrawable();
        Bitmap bitmap = ((BitmapDrawable) d).getBitmap();

        PointF ret = new PointF();
        ret.x = bitmap.getWidth() * buff[0];
        ret.y = bitmap.getHeight() * buff[4];
        return ret;

    }

    public void zoom(float s) {
        // Scales about the view centre, in integer pixels.
        matrix.postScale(s, s, getWidth() / 2, getHeight() / 2);
        setImageMatrix(matrix);

    }

    public void zoomanchor(float s, float anchorx, float anchory) {

        // Scales about a point in view coordinates, which stays fixed on screen.
        matrix.postScale(s, s, anchorx, anchory);
        setImageMatrix(matrix);

    }

    public void zoomlefttop(float s) {
        float[] buff = new float[9];
        matrix.getValues(buff);
        // The pivot is where the bitmap's origin lands, so that corner stays in place.
        matrix.postScale(s, s, buff[2], buff[5]);

        setImageMatrix(matrix);

    }

    /**
     * Rotate matrix around the center of the transformed image
     *
     * @param degrees
     */
    private void rotateAroundCenter(float degrees) {

        // mapRect gives the axis-aligned bounds of the transformed bitmap. The centre of those
        // bounds is the image centre at any rotation, since an affine map sends the rectangle's
        // centre to the centre of its parallelogram.
        Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        RectF l_rectangle = new RectF(0.0f, 0.0f, bitmap.getWidth(), bitmap.getHeight());

        matrix.mapRect(l_rectangle);
        matrix.postRotate(degrees, l_rectangle.left + l_rectangle.width() / 2.0f, l_rectangle.top + l_rectangle.height() / 2.0f);


    }

    /**
     * Get the ImageRect with affected transformations
     */
    public RectF getImageRect() {
        // In view coordinates; for a rotated image these bounds are larger than the image itself.
        Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        RectF l_rectangle = new RectF(0.0f, 0.0f, bitmap.getWidth(), bitmap.getHeight());

        matrix.mapRect(l_rectangle);

        return l_rectangle;
    }


    public void zoomcenter(float s) {
        Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();

        RectF l_rectangle = new RectF(0.0f, 0.0f, bitmap.getWidth(), bitmap.getHeight());

        matrix.mapRect(l_rectangle);
        // Scales about the centre of the transformed image's bounds, so the image grows or shrinks
        // in place.
        matrix.postScale(s, s, l_rectangle.left + l_rectangle.width() / 2.0f, l_rectangle.top + l_rectangle.height() / 2.0f);
        setImageMatrix(matrix);

    }

    public void pop() {
        popping = true;

        // Target is 12% above the current scale. For example, 2.0 gives 2.24.
        popBaseScale = getZoom();
        popTargetScale = popBaseScale * 1.12f;

        popEnabled = true;

        // Each call starts a new thread that runs a PopRunnable over this view's pop fields.
        new Thread(new PopRunnable(this)).start();


    }

    /**
     * Records the new height in actualH after the view resizes.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        actualH = h;
    }

    public int getColorTouch(int x, int y) {
        int retVal = 0;

        RectF imageRect = this.getImageRect();
        // Returns 0 for points outside the transformed image bounds or when no drawing cache is
        // available.
        if (imageRect.contains(x, y)) {
            float[] buff = new float[9];
            matrix.getValues(buff);


            // Destroying first forces a fresh cache with the current matrix and color filter; the
            // cache is in view pixels, so x and y index it directly.
            this.destroyDrawingCache();
            Bitmap bmp = this.getDrawingCache();

            if (bmp != null) {

                retVal = bmp.getPixel(x, y);

            }
            this.destroyDrawingCache();
        }


        return retVal;
    }

    public float getZoom() {
        float zoom = 1;
        float[] buff = new float[9];
        matrix.getValues(buff);

        // The length of the first column is the scale at any rotation or flip: entry 0 alone is 0
        // at a quarter turn.
        zoom = (float) Math.hypot(buff[0], buff[3]);

        return zoom;
    }

    public void flipH() {
        if (this.getDrawable() != null) {

            // preScale then preTranslate make a bitmap point x land where w - x did, so a 100-wide
            // image mirrors onto its own area (0 goes to 100). Two flips restore the original.
            matrix.preScale(-1, 1);

            Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
            matrix.preTranslate(-bitmap.getWidth(), 0);

            setImageMatrix(matrix);
        }
    }

    public void flipV() {

        // The same mirroring as flipH on the y axis, using the bitmap height.
        matrix.preScale(1, -1);

        Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();

        matrix.preTranslate(0, -bitmap.getHeight());

        setImageMatrix(matrix);

    }

    /**
     * Determine the space between the first two fingers
     */
    private float spacing(WrapMotionEvent event) {
        // Euclidean distance between pointers 0 and 1, in view pixels.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void midpoint(PointF point, WrapMotionEvent event) {
        // Average of pointers 0 and 1.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Calculate the angle of the line between the first two fingers.
     *
     * @param event
     * @return Degrees
     */

    private float rotationAngle(WrapMotionEvent event) {

        // atan2 gives -180 to 180 degrees; a delta of (10,10) gives 45. Crossing ±180 makes the
        // difference jump by 360, which is a full turn and looks the same.
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);

    }


}
