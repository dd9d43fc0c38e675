/*
 * Runs 100 ms after AlertBox.onCreate. It makes the hidden box and the "all" view visible, then
 * starts their entrance animations through playEntrance.
 */
package com.belberex.bebops;

import android.view.View;

class AlertBox$4 implements Runnable{
	final AlertBox alertBox;

	AlertBox$4(AlertBox paramAlertBox){
		alertBox = paramAlertBox;
	}

	@Override
	public void run() {
		alertBox.box.setVisibility(View.VISIBLE);
		alertBox.findViewById(AppSettings.getID("all")).setVisibility(View.VISIBLE);

		alertBox.playEntrance();
	}
}
