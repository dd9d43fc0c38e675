/*
 * Downloads a promo image and registers the promo once the file is saved. downloadPromoImage runs
 * in the background, keeps the promo in a field for the UI-thread callback and writes the image
 * straight into the data root, returning false on any exception. onPromoImageFinished adds the
 * promo to the database only on success.
 */
package com.belberex.bebops;

import android.os.AsyncTask;

import com.belberex.bebops.model.Promo;
import com.zenrodor.MyLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class PromoImageDownloadTask extends AsyncTask {

	PromoImageDownloadTask(final Main main) {
		this.main = main;
	}

    protected Object doInBackground(Object params[]){
        return downloadPromoImage((Promo[])params);
    }

    protected void onPostExecute(Object result)
    {
    	onPromoImageFinished((Boolean)result);
    }


    protected Boolean downloadPromoImage(Promo promoArray[]){
    	FileOutputStream fileoutputstream;
    	InputStream inputstream;
   		try{
   	    	promo = promoArray[0];
   	    	 
   	    	 
   	    	// The URL carries only the identifier, while the saved name also carries the version.
   	    	// A promo 7 at version 2 is fetched from b7_promo.png and stored as b7v2_promo.png.
   	    	URL url = new URL(AppSettings.urlBase + "b" + promo.promoIdentifier + "_promo.png");
   	    	MyLog.d("PROMO:" + url.toString());
	   	    URLConnection urlconnection = url.openConnection();
	   	    urlconnection.connect();
	   	    	 
	   	    inputstream = new BufferedInputStream(url.openStream());
	   	    	 
	   	    String local = AppSettings.dataRoot.getAbsolutePath() + "/b" + promo.promoIdentifier + "v" + promo.promoVersion + "_promo.png";
	   	    File tempFile = new File(local);
	   	    fileoutputstream = new FileOutputStream(tempFile);
	   	    	 
	   	    byte buffer[] = new byte[1024];
	   	    do{
	   	    	int bytesRead = inputstream.read(buffer);
	   	    	if (bytesRead == -1)
	   	    		break;
	   	    	fileoutputstream.write(buffer, 0, bytesRead);
	   	    }while(true);
	   	    	 
	   	    fileoutputstream.flush();
	   	    fileoutputstream.close();
	   	    inputstream.close();

	   	    return true;
      		 
   		 }catch (Exception e){
   			e.printStackTrace();
   			return false;
   		 }
     }

    protected void onPromoImageFinished(Boolean finished){
        super.onPostExecute(finished);
        if(finished){
        	AppSettings.dbManager.addPromo(promo);
      	}
    }

    private Promo promo;

    final Main main;

}
