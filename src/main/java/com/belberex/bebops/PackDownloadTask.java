/*
 * Downloads a purchased pack archive, unpacks it into the data root and then starts the next
 * queued download. The background step saves the stream to a temporary file under the app's files
 * directory and reports progress through publishProgress into main.downloadingPacksProgress. It
 * then unzips into a folder named from the pack id and version and deletes the temporary file. Its
 * String result is always null, and onDownloadFinished runs on the UI thread even after a failure,
 * clearing the pack from main before asking it for the next download.
 */
package com.belberex.bebops;

import android.os.AsyncTask;

import com.belberex.bebops.model.Pack;
import com.zenrodor.util.Decompress;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class PackDownloadTask extends AsyncTask {

	PackDownloadTask(final Main main) {
		this.main = main;
	}

     protected Object doInBackground(Object[] params) {
         return downloadPack((Pack[])params);
     }

     protected void onPostExecute(Object result) {
         onDownloadFinished((String)result);
     }

     protected void onProgressUpdate(Object values[]) {
         updateProgress((Integer[])values);
     }

     protected String downloadPack(Pack packArray[]){
    	 Pack pack;
    	 String local;
    	 byte buffer[];
    	 FileOutputStream fileoutputstream;
    	 InputStream inputstream;
    	 File tempFile;
    	 
  		AppSettings.sendAnalyticsEvent(main, "Purchase", "StoreAction", "DownloadStarted");

   		 try{
   	    	 pack = packArray[0];
   	    	 // packId goes into a field because the progress and finish callbacks run later on the
   	    	 // UI thread and need it.
   	    	 packId = pack.packIdentifier;
   	    	 packVersion = pack.packVersion;
   	    	 
   	    	 URL url = new URL(AppSettings.urlBase + "p" + packId + ".zip");
   	    	 URLConnection urlconnection = url.openConnection();
   	    	 urlconnection.connect();
   	    	 // this will be useful so that you can show a tipical 0-100% progress bar; -1 when
   	    	 // the server sends no length, and the bar then stays at 0 until the unzip
   	    	 int filesize = urlconnection.getContentLength();
   	    	 
   	    	 inputstream = new BufferedInputStream(url.openStream());
   	    	 
   	    	 local = main.getFilesDir().getAbsolutePath() + "/p" + packId + "v" + packVersion + "tmp";
   	    	 tempFile = new File(local);
   	    	 fileoutputstream = new FileOutputStream(tempFile);
   	    	 buffer = new byte[1024];
   	    	 long total = 0;
   	    	 
   	    	 do{
   	    		 int bytesRead = inputstream.read(buffer);
   	    		 if (bytesRead == -1)
   	    			 break;
   	    		 total += bytesRead;
   	    		 // total is a long, so 70*total cannot overflow on large files. For a 2000-byte
   	    		 // file after 1000 bytes this gives 70*1000/2000 = 35, so the download alone fills
   	    		 // 0 to 70.
   	    		 publishProgress(new Integer[]{filesize > 0 ? (int)(70*total/filesize) : 0});
   	    		 fileoutputstream.write(buffer, 0, bytesRead);
   	    	 }while(true);
   	    	 
   	    	 fileoutputstream.flush();
   	    	 fileoutputstream.close();
   	    	 inputstream.close();
   	    	 Decompress dec = new Decompress(local, AppSettings.dataRoot.getAbsolutePath() + "/p" + packId + "v" + packVersion +  "/", main, packId);
   	    	 dec.unzip();
   	    	 File arquivo = new File(local);
   	    	 arquivo.delete();
      		
   	    	 AppSettings.sendAnalyticsEvent(main, "Purchase", "StoreAction", "UnzipComplete");
   		 }catch (Exception e){
   			 AppSettings.sendAnalyticsEvent(main, "Purchase", "StoreAction", "DownloadError");
   			 e.printStackTrace();
   		 }
   		return null;
     }
     
     protected void onDownloadFinished(String s){
    	super.onPostExecute(s);
    	// Clearing the entry and queueLive before startNextDownload lets main treat the queue as
    	// free again.
    	main.downloadingPacksProgress.remove(packId);
    	main.bottomManager.stopDownload(packId);
    	main.queueLive = null;
    	main.startNextDownload();
    }

    protected void updateProgress(Integer integers[]){
        super.onProgressUpdate(integers);
        // Writes only while the pack still has an entry, so a late update never puts back an entry
        // that was removed.
        if (main.downloadingPacksProgress.get(packId) != null){
        	main.downloadingPacksProgress.put(packId, integers[0]);
        }
    }
    
    private int packId;
    private int packVersion;

    final Main main;

}
