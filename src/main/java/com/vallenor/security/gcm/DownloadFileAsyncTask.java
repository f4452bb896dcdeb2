/*
 * Downloads the URL given as the first execute argument into the file path passed to the
 * constructor, on a background thread. doInBackground returns 0 on success, the HTTP status when
 * the server does not answer 200, or -1 after an exception or when the byte count differs from a
 * reported length, deleting the partial file in that last case. cancelDownload stops the task from
 * the caller's side and removes the file.
 */
package com.vallenor.security.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFileAsyncTask extends AsyncTask<String, Integer, Integer>{

	protected String filePath;
	
	public DownloadFileAsyncTask(Context context, String filePath){
		this.filePath = filePath;
	}

   @Override
   protected Integer doInBackground(String... sUrl) {
       InputStream input = null;
       OutputStream output = null;
       HttpURLConnection connection = null;
       // stays at Integer.MAX_VALUE when the download fails before the length is known
       int fileLength = Integer.MAX_VALUE;
       // Stays -1 when the task fails before the copy loop; otherwise it counts bytes as a long,
       // so 100 * total cannot overflow int.
       long total = -1;
       boolean failed = false;
       try {
           URL url = new URL(sUrl[0]);
           Log.d("hsc", "Start download "+url);
           connection = (HttpURLConnection) url.openConnection();
           connection.setConnectTimeout(5000);
           connection.connect();
           Log.d("hsc", "Start download 1");

           // expect HTTP 200 OK, so we don't mistakenly save error report
           // instead of the file
           if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        	   Log.d("hsc", "Start download fail : connect" + connection.getResponseCode());
        	   // Returns the status itself, for example 404, which callers can tell apart from 0
        	   // and -1; the finally block still disconnects.
        	   return connection.getResponseCode();
           }

           Log.d("hsc", "Start download 2");
           // might be -1: server did not report the length
           fileLength = connection.getContentLength();
           Log.d("hsc", "Start download 2-1, contentLengthStr = "+connection.getHeaderField("content-length"));

           // download the file
           input = connection.getInputStream();
           output = new FileOutputStream(filePath);

           Log.d("hsc", "Start download 3, fileLength = "+fileLength);
           byte data[] = new byte[4096];
           total = 0;
           int count;
   		Log.d("hsc", "Start download 4");
           while ((count = input.read(data)) != -1) {
               // A cancelled task leaves the loop early, so total falls short of a known length
               // and the check below deletes the file.
               if (isCancelled()) {
                   input.close();
                   break;
               }
               total += count;
               // publishing the progress....
               if (fileLength > 0) // only if total length is known
                   publishProgress((int)(100 * total / fileLength));
               output.write(data, 0, count);
           }
       } catch (Exception e) {
           failed = true;
           Log.d("hsc", "Start download fail : Exception" + e.toString());
       } finally {
           try {
               if (output != null)
                   output.close();
               if (input != null)
                   input.close();
           } catch (IOException ignored) {
          
           }
           
           if (connection != null)
               connection.disconnect();
       }
   		Log.d("hsc", "Start download 5, total = "+total);
       // With an unknown length (-1), only an exception leads to deletion.
       if (failed || (fileLength>0 && total != fileLength)) {
    	   // 判定文件長度是不是一致.
   			File f = new File(filePath);
   			if( f!=null && f. exists()) 
                f.delete();
    	   return -1;
       }
       return 0;
   }
   
   @Override
   protected void onPreExecute() { 
       super.onPreExecute();
   }
   @Override
   protected void onProgressUpdate(Integer... values) {
       super.onProgressUpdate(values);
   }
   @Override
   protected void onPostExecute(Integer results) {
       super.onPostExecute(results);
       Log.d("hsc","DownloadFileAsyncTask onPostExecute");
   }
   
   /**
    * Requests cancellation with interrupt, then deletes the file; the copy loop sees isCancelled
    * on its next chunk.
    */
   protected void cancelDownload(){
 	  if( !isCancelled() )
 	      this.cancel( true );
 	    File f = new File(filePath);
 	    if( f!=null && f. exists()) {
 	  	  f.delete();
 	    }
   }
}
