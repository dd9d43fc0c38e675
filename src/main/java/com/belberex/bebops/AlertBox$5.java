/*
 * Chains the entrance to a follow-up. When the box's grow animation ends, shrinkBox plays a 300 ms
 * shrink on the same box.
 */
package com.belberex.bebops;

import android.view.animation.Animation;

class AlertBox$5 implements Animation.AnimationListener{
	final AlertBox alertBox;

	AlertBox$5(AlertBox paramAlertBox){
		alertBox = paramAlertBox;
	}

	@Override public void onAnimationStart(Animation animation) {}

	@Override public void onAnimationEnd(Animation animation) {
		alertBox.shrinkBox();
	}

	@Override public void onAnimationRepeat(Animation animation) {}
}
