/*
 * Posts a feedback map as JSON on a background thread, then shows the outcome on the Settings
 * screen. doInBackground hands the maps to sendFeedback, and its Boolean result goes through
 * onPostExecute to showFeedbackResult on the UI thread. showFeedbackResult writes into views held
 * by the Settings instance given at construction. Success and failure both show the message panel,
 * hide the keyboard and hide the progress view; only the text, the image and feedbackVisible
 * differ.
 */
package com.belberex.bebops;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zenrodor.MyLog;

import java.util.HashMap;

class FeedbackSendTask extends AsyncTask {

	FeedbackSendTask(final Settings settings) {
		this.settings = settings;
	}

    protected Object doInBackground(Object params[]){
        return sendFeedback((HashMap[])params);
    }

    protected void onPostExecute(Object result)
    {
    	showFeedbackResult((Boolean)result);
    }


    @SuppressWarnings("unchecked")
    protected Boolean sendFeedback(HashMap data[]){
   		try{
   	    	 // Only data[0] is sent; any further maps passed to execute are ignored.
   	    	 String response = Settings.postJson(AppSettings.urlFeedback, data[0]);
   	    	 MyLog.d(response);
   	    	 // Any response without result:"nok" counts as success; a null response throws on
   	    	 // contains and lands in the catch, giving false.
   	    	 if(response.contains("result:\"nok\""))
   	    		 return false;
   	    	 return true;
      		 
   		 }catch (Exception e){
   			e.printStackTrace();
   			return false;
   		 }
     }

    protected void showFeedbackResult(Boolean finished){
        super.onPostExecute(finished);
        if(finished){
        	settings.feedbackVisible = true;
        	settings.feedbackText.setText(settings.getResources().getString(AppSettings.getIDString("FEEDBACK_THANK_YOU")));
        	settings.feedbackImage.setImageDrawable(settings.getResources().getDrawable(AppSettings.getIDDrawable("settings_send_ok")));
        	settings.feedbackMsgPanel.setVisibility(View.VISIBLE);
    		InputMethodManager imm = (InputMethodManager)settings.getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(settings.nameField.getWindowToken(), 0);
      	}else{
      		settings.feedbackVisible = false;
        	settings.feedbackText.setText(settings.getResources().getString(AppSettings.getIDString("FEEDBACK_ERROR")));
        	settings.feedbackImage.setImageDrawable(settings.getResources().getDrawable(AppSettings.getIDDrawable("settings_send_error")));
        	settings.feedbackMsgPanel.setVisibility(View.VISIBLE);
    		InputMethodManager imm = (InputMethodManager)settings.getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(settings.nameField.getWindowToken(), 0);
      	}
    	
		settings.findViewById(AppSettings.getID("progress")).setVisibility(View.GONE);
    }

    final Settings settings;

}
