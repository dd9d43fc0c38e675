/*
 * Click handler for the red alert button: it returns OPTION_NO (19) under the "button" extra with
 * RESULT_OK, then closes the alert activity.
 */
package com.belberex.bebops;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class AlertBox$2 implements View.OnClickListener{
	final AlertBox alertBox;
	
	AlertBox$2(AlertBox paramAlertBox){
		alertBox = paramAlertBox;
	}
	
	@Override
	public void onClick(View v) {
		Intent result = new Intent();
		result.putExtra("button", AlertBox.OPTION_NO);
		alertBox.setResult(Activity.RESULT_OK, result);
		alertBox.finish();
	}
}
