/*
 * Brings a pack's files up to the version described by the given Pack, then switches the database
 * to that version. In the background it fetches and unzips the free archive into the folder for
 * the new version. When the database marks the pack as bought, it also fetches and unzips the full
 * archive into that same folder. On success the UI-thread callback deletes the folder of the
 * version still stored in the database, then stores the new version and refreshes the packs and
 * categories if that update reports success.
 */
package com.belberex.bebops;

import android.os.AsyncTask;

import com.belberex.bebops.model.Pack;
import com.zenrodor.MyLog;
import com.zenrodor.util.Decompress;
import com.zenrodor.util.MiscUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class PackPreviewTask extends AsyncTask {

	PackPreviewTask(final Main main) {
		this.main = main;
	}

    protected Object doInBackground(Object params[]){
        return downloadPackPreview((Pack[])params);
    }

    protected void onPostExecute(Object result)
    {
    	onPackPreviewFinished((Boolean)result);
    }


    protected Boolean downloadPackPreview(Pack packArray[]){
    	FileOutputStream fileoutputstream;
    	InputStream inputstream;
   		try{
   	    	 pack = packArray[0];
   	    	 
   	    	 
   	    	 URL url = new URL(AppSettings.urlBase + "p" + pack.packIdentifier + "_free.zip");
   	    	 MyLog.d("PREVIEW PACK:" + url.toString());
   	    	 URLConnection urlconnection = url.openConnection();
   	    	 urlconnection.connect();
   	    	 
   	    	 inputstream = new BufferedInputStream(url.openStream());
   	    	 
   	    	 String dirString = AppSettings.dataRoot.getAbsolutePath() + "/p" + pack.packIdentifier + "v" + pack.packVersion + "/";
   	    	 File dir = new File(dirString);
   	    	 if(!dir.exists()){
   	    		 dir.mkdir();
   	    	 }
   	    	 
   	    	 String local = main.getFilesDir().getAbsolutePath() + "/p" + pack.packIdentifier + "v" + pack.packVersion + "tmp";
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

   	    	 Decompress dec = new Decompress(local, AppSettings.dataRoot.getAbsolutePath() + "/p" + pack.packIdentifier + "v" + pack.packVersion +  "/", null, pack.packIdentifier);
   	    	 dec.unzip();
   	    	 File arquivo = new File(local);
   	    	 arquivo.delete();

   	    	 // getBuy is checked only after the free files are in place, so a bought pack gets the
   	    	 // full archive unpacked into the same folder afterwards.
   	    	 if(AppSettings.dbManager.getBuy(pack.packIdentifier)){
   	    		 url = new URL(AppSettings.urlBase + "p" + pack.packIdentifier + ".zip");
   	    		 MyLog.d("FULL PACK:" + url.toString());
   		    	 urlconnection = url.openConnection();
   		    	 urlconnection.connect();
   		    	 
   		    	 inputstream = new BufferedInputStream(url.openStream());
   		    	 
   		    	 dirString = AppSettings.dataRoot.getAbsolutePath() + "/p" + pack.packIdentifier + "v" + pack.packVersion + "/";
   		    	 dir = new File(dirString);
   		    	 if(!dir.exists()){
   		    		 dir.mkdir();
   		    	 }
   		    	 
   		    	 // The temporary path from the free archive can be reused because that file was
   		    	 // deleted above after its unzip.
   		    	 local = main.getFilesDir().getAbsolutePath() + "/p" + pack.packIdentifier + "v" + pack.packVersion + "tmp";
   		    	 tempFile = new File(local);
   		    	 fileoutputstream = new FileOutputStream(tempFile);
   		    	 
   		    	 buffer = new byte[1024];
   		    	 do{
   		    		 int bytesRead = inputstream.read(buffer);
   		    		 if (bytesRead == -1)
   		    			 break;
   		    		 fileoutputstream.write(buffer, 0, bytesRead);
   		    	 }while(true);
   		    	 
   		    	 fileoutputstream.flush();
   		    	 fileoutputstream.close();
   		    	 inputstream.close();

   		    	 dec = new Decompress(local, AppSettings.dataRoot.getAbsolutePath() + "/p" + pack.packIdentifier + "v" + pack.packVersion +  "/", null, pack.packIdentifier);
   		    	 dec.unzip();
   		    	 arquivo = new File(local);
   		    	 arquivo.delete();
   	    	 }
   	    	 
   	    	 return true;
      		 
   		}catch (Exception e){
   			e.printStackTrace();
   			return false;
   		}
     }

    protected void onPackPreviewFinished(Boolean finished){
        super.onPostExecute(finished);
        if(finished){
        	// localPack is read before setPackVersion runs, so it still holds the old version. For
        	// an update from version 2 to 3, the folder ending v2 is deleted while the new files
        	// sit in the v3 folder.
        	Pack localPack = AppSettings.dbManager.getPack(pack.packIdentifier);
        	String dirString = AppSettings.dataRoot.getAbsolutePath() + "/p" + localPack.packIdentifier + "v" + localPack.packVersion + "/";
        	
	    	MiscUtils.deleteRecursive(new File(dirString));
	    	// The list and categories refresh only when setPackVersion returns true; the old
	    	// folder has been deleted either way.
	    	if(AppSettings.dbManager.setPackVersion(pack.packIdentifier, pack.packVersion)){
	        	main.refreshPacks();
	        	main.bottomManager.updateCats();
	    	}
    	}
    }

    private Pack pack;

    final Main main;

}
