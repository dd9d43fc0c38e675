/*
 * Downloads the free archive of a pack, unpacks it into that pack's versioned folder in the data
 * root, and announces the pack on success. downloadFreePack runs in the background and keeps the
 * pack in a field for the UI-thread callback. It streams the archive to a temporary file, unzips
 * it and deletes the file, returning false on any exception. onInstallFinished then adds the pack
 * to the database, refreshes the pack list and the bottom categories, and opens an AlertBox; on
 * false it does nothing.
 */
package com.belberex.bebops;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.belberex.bebops.model.Pack;
import com.zenrodor.util.Decompress;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class PackInstallTask extends AsyncTask {

	PackInstallTask(final Main main) {
		this.main = main;
	}

    protected Object doInBackground(Object params[]){
        return downloadFreePack((Pack[])params);
    }

    protected void onPostExecute(Object result)
    {
    	onInstallFinished((Boolean)result);
    }


    protected Boolean downloadFreePack(Pack packArray[]){
    	FileOutputStream fileoutputstream;
    	InputStream inputstream;
    	File tempFile;
   		try{
   	    	 pack = packArray[0];
   	    	 
   	    	 
   	    	 URL url = new URL(AppSettings.urlBase + "/p" + pack.packIdentifier + "_free.zip");
   	    	 URLConnection urlconnection = url.openConnection();
   	    	 urlconnection.connect();
   	    	 
   	    	 inputstream = new BufferedInputStream(url.openStream());
   	    	 
   	    	 String dirString = AppSettings.dataRoot.getAbsolutePath() + "/p" + pack.packIdentifier + "v" + pack.packVersion + "/";
   	    	 File dir = new File(dirString);
   	    	 if(!dir.exists()){
   	    		 // mkdir creates only the last folder, so this step needs the data root to exist
   	    		 // already.
   	    		 dir.mkdir();
   	    	 }
   	    	 
   	    	 String local = main.getFilesDir().getAbsolutePath() + "/p" + pack.packIdentifier + "v" + pack.packVersion + "tmp";
   	    	 tempFile = new File(local);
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
   	    	 Decompress dec = new Decompress(local, AppSettings.dataRoot.getAbsolutePath() + "/p" + pack.packIdentifier + "v" + pack.packVersion +  "/", null, pack.packIdentifier);
   	    	 dec.unzip();
   	    	 File arquivo = new File(local);
   	    	 arquivo.delete();

   	    	 return true;
      		 
   		 }catch (Exception e){
   			e.printStackTrace();
   			return false;
   		 }
     }

    protected void onInstallFinished(Boolean finished){
        super.onPostExecute(finished);
        if(finished){
        	// The pack is stored in the database before refreshPacks runs, so the refreshed list
        	// can include it.
        	AppSettings.dbManager.addPack(pack);
        	main.refreshPacks();
        	main.bottomManager.updateCats();
        	
			// The message, the green button label and the top image name travel as string extras;
			// the result comes back to Main with request code 0.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, main, AlertBox.class);
			Bundle b = new Bundle();
			
			b.putString("message", main.getResources().getString(AppSettings.getIDString("PACK_NEW")));
			b.putString("buttonGreen", main.getResources().getString(AppSettings.getIDString("OK")));
			b.putString("imageTop", "alert_top3");

			intent.putExtras(b);
			
			main.startActivityForResult(intent, 0);
      	}
    }

    private Pack pack;

    final Main main;

}
