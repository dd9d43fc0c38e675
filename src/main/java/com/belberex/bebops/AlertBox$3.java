/*
 * Click handler for the yellow alert button: it returns OPTION_LATER (20) under the "button" extra
 * with RESULT_OK, then closes the alert activity.
 */
package com.belberex.bebops;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class AlertBox$3 implements View.OnClickListener{
	final AlertBox alertBox;
	
	AlertBox$3(AlertBox paramAlertBox){
		alertBox = paramAlertBox;
	}
	
	@Override
	public void onClick(View v) {
		Intent result = new Intent();
		result.putExtra("button", AlertBox.OPTION_LATER);
		alertBox.setResult(Activity.RESULT_OK, result);
		alertBox.finish();
	}
}
