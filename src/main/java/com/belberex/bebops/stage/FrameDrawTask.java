/*
 * Draws one frame of a sprite-sheet transition per timer tick onto the transition's canvas. Frame
 * geometry comes from AppSettings.transitionInfo arrays, indexed by the active variation and the
 * 1-based frameIndex. Each run clears the canvas, draws the frame and advances frameIndex; frames
 * 1 to 9 are drawn before the timer stops.
 */
package com.belberex.bebops.stage;

import android.graphics.Color;
import android.graphics.PorterDuff;

import com.belberex.bebops.AppSettings;

import java.util.TimerTask;

class FrameDrawTask extends TimerTask {
    final Transition transition;

    FrameDrawTask(Transition newTransition) {
        super();
        this.transition = newTransition;
    }

    @Override
    public void run() {
        // frameIndex counts from 1, so the array slot is frameIndex - 1; frame 1 reads slot 0.
        transition.dstRect.set(AppSettings.transitionInfo.spriteSourceSize_x[transition.activeVariation][transition.frameIndex - 1],
                AppSettings.transitionInfo.spriteSourceSize_y[transition.activeVariation][transition.frameIndex - 1],
                AppSettings.transitionInfo.spriteSourceSize_w[transition.activeVariation][transition.frameIndex - 1],
                transition.getHeight());

        transition.srcRect.set(AppSettings.transitionInfo.frame_x[transition.activeVariation][transition.frameIndex - 1],
                AppSettings.transitionInfo.frame_y[transition.activeVariation][transition.frameIndex - 1],
                AppSettings.transitionInfo.frame_w[transition.activeVariation][transition.frameIndex - 1],
                AppSettings.transitionInfo.frame_h[transition.activeVariation][transition.frameIndex - 1]);

        transition.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        transition.canvas.drawBitmap(AppSettings.transitionSheet, transition.srcRect, transition.dstRect, transition.paint);

        // A run that draws frame 9 (slot 8) increments frameIndex to 10, cancels the timer,
        // rewinds to 1 and clears the canvas, leaving it blank after the last frame.
        if (++transition.frameIndex == 10) {
            transition.timer.cancel();
            transition.timer = null;
            transition.frameIndex = 1;
            transition.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
    }
}
