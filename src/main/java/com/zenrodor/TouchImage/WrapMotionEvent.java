/*
 * Passes a MotionEvent's action, pointer count and coordinates straight through, for the default
 * pointer or by index, so TouchImage reads them through one type.
 */
package com.zenrodor.TouchImage;

import android.view.MotionEvent;

/**
 * Wraps a MotionEvent so TouchImage reads single and multi pointer coordinates the same way.
 */
public class WrapMotionEvent {

    protected final MotionEvent event;

    protected WrapMotionEvent(MotionEvent event) {
        this.event = event;
    }

    public static WrapMotionEvent wrap(MotionEvent event) {
        return new WrapMotionEvent(event);
    }

    public int getAction() {
        return event.getAction();
    }

    public float getX() {
        return event.getX();
    }

    /**
     * pointerIndex must be below getPointerCount().
     */
    public float getX(int pointerIndex) {
        return event.getX(pointerIndex);
    }

    public float getY() {
        return event.getY();
    }

    public float getY(int pointerIndex) {
        return event.getY(pointerIndex);
    }

    public int getPointerCount() {
        return event.getPointerCount();
    }
}
