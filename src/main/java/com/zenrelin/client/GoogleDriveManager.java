/*
 * Talks to the Drive v2 REST API to find camera-named folders at the root, list their image and
 * video files, download one file, and delete files. A refresh token is first exchanged for an
 * access token on a worker thread, and listing requests are refused until that succeeds. Folder
 * and file listings each run on their own thread, and downloads run on an AsyncTask. A
 * worker-reference field acts as a busy flag for each job, and every result is reported through
 * the single listener field. The access token is shared by all requests and replaced on each
 * successful refresh.
 */
package com.zenrelin.client;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveManager extends DriveClient
{
    
    /**
     * OAuth client credentials, fixed at construction and sent with every token refresh.
     */
    private final String clientId;
    private final String clientSecret;
    /**
     * Bearer token attached to every listing, download and delete request; it is replaced only
     * when a refresh parses a new one.
     */
    private String accessToken = null;
    private String refreshToken = null;
    /**
     * Gate for folder and file listing: it is false from the start of each refresh until an access
     * token has been parsed from the response.
     */
    private boolean tokenValid = false;
    private DriveListener listener = null;
    private final Context context;
    
    /**
     * Each worker reference is non-null only while its job runs and serves as a busy flag; the
     * matching start method returns without starting anything while it is set, and the worker
     * clears it at the end.
     */
    TokenThread tokenThread = null;
    FolderFetchThread folderThread = null;
    FileFetchThread fileThread = null;
    DownloadTask downloadTask = null;


    private static GoogleDriveManager instance;
    /**
     * Creates the single manager on first call; later calls return that same instance, and the
     * arguments they pass are not used.
     */
    public static GoogleDriveManager getInstance( Context context, String clientId, String clientSecret)
    {
        if( instance == null )
            instance = new GoogleDriveManager( context, clientId, clientSecret );

        return instance;
    }

    private GoogleDriveManager( Context context, String ClientId, String ClientSecret)
    {
        this.clientId = ClientId;
        this.clientSecret = ClientSecret;
        this.context = context;
    }



    /**
     * Ignored while a refresh thread is running; otherwise it marks the token invalid before the
     * thread starts, so listing calls made during the refresh are dropped.
     */
    @Override
    public void startTokenRefresh( String refreshToken )
    {
        if( tokenThread != null )
            return;

        this.tokenValid = false;
        this.refreshToken = refreshToken;
        this.tokenThread = new TokenThread();
        this.tokenThread.start();
    }

    /**
     * Exchanges the stored refresh token for an access token with a form-encoded POST; it runs on
     * the token thread and returns whether a token was stored.
     */
    private boolean refreshAccessToken()
    {
        // The base address can be redirected through the googleapis.url system property, which
        // every request URL in this class reads the same way.
        final String tokenURL = System.getProperty("googleapis.url", "https://www.googleapis.com") + "/oauth2/v3/token";

        final HttpPost post = new HttpPost( tokenURL );

        final List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("client_id", clientId));
        list.add(new BasicNameValuePair("client_secret", clientSecret));
        list.add(new BasicNameValuePair("refresh_token", refreshToken));
        list.add(new BasicNameValuePair("grant_type", "refresh_token"));

        post.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        try {
            post.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }

        final JSONObject json = executePost(post);
        if (json != null) {
            try {
                // A response without access_token, such as an error object, throws here and the
                // method returns false with the old token left in place.
                this.accessToken = json.getString("access_token");
                this.tokenValid = true;
                Log.d("JswGoogleDrive", "AccessToken received");
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Does nothing when a listing is already running or no valid token exists, so no listener
     * callback fires in either case.
     */
    @Override
    public void startFolderListing()
    {
        if( folderThread != null )
            return;

        if( this.tokenValid == false )
            return;

        this.folderThread = new FolderFetchThread();
        this.folderThread.start();
    }

    /**
     * Lists non-trashed folders directly under the Drive root, keeps those whose title matches the
     * camera pattern, and reports either the list or a failure to the listener.
     */
    private void listFolders()
    {
        URI url = null;

        final List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("q", "mimeType='application/vnd.google-apps.folder' and trashed=false  and 'root' in parents"));

        try {
            url = new URI(System.getProperty("googleapis.url", "https://www.googleapis.com") + "/drive/v2/files" + "?" + URLEncodedUtils.format(param, "utf-8"));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        Log.d("JswGoogleDrive", "URL=" + url );

        final HttpGet get = new HttpGet(url);
        get.setHeader("Authorization", "Bearer " + this.accessToken );
        get.setHeader("Content-Type", "application/json");



        final JSONObject json = executeGet(get);
        if (json != null) {
            try {
                List<DriveFile2> folders = new ArrayList<DriveFile2>();
                // A response that parses but has no items array, for example an error body, falls
                // to the catch below and ends in onFolderListFailed.
                JSONArray filters = json.getJSONArray("items");

                for (int i = 0; i < filters.length(); i++) {
                    JSONObject obj = filters.getJSONObject(i);
                    String name = obj.getString("title");
                    String id = obj.getString("id");

                    // only keep folders named like a camera
                    if( isCameraFileName(name) )
                    {
                        Log.d("JswGoogleDrive", "Get Title=" + name );
                        folders.add(new DriveFile2(name, id));
                    }

                }
                this.listener.onFoldersLoaded(folders);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.listener.onFolderListFailed();
    }

    /**
     * The whole title must match, ignoring case: "abc-123456-xyz" passes, while
     * "ABC-123456-XYZ.jpg" fails on the suffix and "ABCDEF-1-A" fails because it has six leading
     * letters.
     */
    boolean isCameraFileName( String str )
    {
        Pattern ptn = Pattern.compile("[A-Z]{1,5}-[0-9]{1,6}-[A-Z]{1,5}", Pattern.CASE_INSENSITIVE);
        Matcher mat = ptn.matcher(str);

        if(mat.matches())
        {
            Log.d("JswGoogleDrive", "Cam check success " + str);
            return true;
        }
        else
            return false;

    }

    /**
     * Like startFolderListing, it is silently ignored while a fetch is running or before a token
     * is valid; the folder argument is handed to the new thread.
     */
    @Override
    public void startFileFetch( DriveFile2 df )
    {
        if( fileThread != null )
            return;

        if( this.tokenValid == false )
            return;

        this.fileThread = new FileFetchThread( df );
        this.fileThread.start();
    }


    /**
     * Lists non-trashed image and video files whose parent is the given folder, turns each into a
     * DriveFile, and reports the list or a failure to the listener.
     */
    private void fetchFolderFiles(DriveFile2 df )
    {
        URI url = null;
        // The folder id is placed inside single quotes in the query text, and the whole query is
        // URL-encoded as the q parameter below.
        final String imageexpr =  "(mimeType contains 'image/' or mimeType contains 'video/') and trashed=false  and '" + df.getId()  + "' in parents";

        final List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("q", imageexpr));

        try {
            url = new URI(System.getProperty("googleapis.url", "https://www.googleapis.com") + "/drive/v2/files" + "?" + URLEncodedUtils.format(param, "utf-8"));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        Log.d("JswGoogleDrive", "URL=" + url);

        final HttpGet get = new HttpGet(url);
        get.setHeader("Authorization", "Bearer " + this.accessToken);
        get.setHeader("Content-Type", "application/json");



        final JSONObject json = executeGet(get);
        if (json != null) {
            try {

                List<DriveFile> images = new ArrayList<DriveFile>();
                JSONArray imageseek = json.getJSONArray("items");

                for (int i = 0; i < imageseek.length(); i++) {
                    // Errors are caught per item, so an entry missing title, id, mimeType or
                    // downloadUrl is skipped and the remaining entries are still reported.
                    try {
                        DriveFile df2 = null;
                        JSONObject obj = imageseek.getJSONObject(i);
                        String name = obj.getString("title");
                        String id = obj.getString("id");
                        String mimetype = obj.getString("mimeType");
                        String http = obj.getString("downloadUrl");
                        String thumbnailLink = "";
                        // Falls back to iconLink when there is no thumbnailLink, and to an empty
                        // string when neither is present.
                        try {
                            thumbnailLink = obj.getString("thumbnailLink");
                        } catch (JSONException ex) {
                            try {
                                thumbnailLink = obj.getString("iconLink");
                            } catch (JSONException ex2) {
                                // consumes this exception
                            }
                        }
                        // Only the exact type video/mp4 is tagged VIDEO; every other MIME type,
                        // including other video types, is tagged IMAGE.
                        DriveFileType type = DriveFileType.IMAGE;
                        if (mimetype.equals("video/mp4")) {
                            type = DriveFileType.VIDEO;
                        }

                        df2 = new DriveFile(name, id, http, thumbnailLink, type);

                        if (df2 != null) {
                            images.add(df2);
                        }
                    } catch (JSONException ex) {
                        Log.d("JswGoogleDrive", "Json Exception");
                        ex.printStackTrace();
                    }
                }
                this.listener.onMediaLoaded(images);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.listener.onMediaListFailed();
    }

    /**
     * Sends the request on the calling thread and parses the body as a JSON object; it returns
     * null on a transport error or a body that is not JSON. The HTTP status is not checked, so an
     * error reply with a JSON body is returned like any other.
     */
    private JSONObject executePost(HttpPost post) {
        String charset;
        final HttpClient client = new DefaultHttpClient();
        try {
            final HttpResponse resp = client.execute(post);
            charset = EntityUtils.getContentCharSet(resp.getEntity());
            // The body is decoded with the charset declared in the response, or with UTF-8 when
            // none is declared.
            if (charset == null) {
                charset = HTTP.UTF_8;
            }
            final InputStream stream = resp.getEntity().getContent();
            // The length -1 marks the content length as unknown, so the whole stream is read until
            // it ends.
            final HttpEntity entity = new InputStreamEntity(stream, -1);
            final String data = EntityUtils.toString(entity, charset);

            JSONObject json = null;

            try {
                json = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same flow as executePost for a GET: a blocking call that returns null on transport failure
     * or non-JSON content, without checking the status.
     */
    private JSONObject executeGet(HttpGet get) {
        String charset;
        final HttpClient client = new DefaultHttpClient();
        try {
            final HttpResponse resp = client.execute(get);
            charset = EntityUtils.getContentCharSet(resp.getEntity());
            if (charset == null) {
                charset = HTTP.UTF_8;
            }
            final InputStream stream = resp.getEntity().getContent();
            final HttpEntity entity = new InputStreamEntity(stream, -1);
            final String data = EntityUtils.toString(entity, charset);

            JSONObject json = null;

            try {
                json = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * Runs one token refresh and reports the result to the listener if one is set, then clears
     * tokenThread so another refresh can start.
     */
    class TokenThread extends Thread
    {
        @Override
        public void run()
        {
            super.run();


            Log.d("JswGoogleDrive", "Enter refresh token thread");

            if( refreshAccessToken() )
            {
                if( listener != null )
                    listener.onTokenReady();
            }
            else
            {
                if( listener != null )
                    listener.onTokenFailed();
            }

            tokenThread = null;
            Log.d("JswGoogleDrive", "Leave  refresh token  thread");
        }
    }

    /**
     * Runs one folder listing, then clears folderThread so that startFolderListing accepts the
     * next request.
     */
    class FolderFetchThread extends Thread
    {
        @Override
        public void run()
        {
            super.run();


            Log.d("JswGoogleDrive", "Enter getFolder thread");

            listFolders();

            folderThread = null;
            Log.d("JswGoogleDrive", "Leave  getFolder  thread");
        }
    }

    /**
     * Carries the chosen folder into fetchFolderFiles on its own thread and clears fileThread when
     * done.
     */
    class FileFetchThread extends Thread
    {
        DriveFile2 file;

        FileFetchThread( DriveFile2 DF )
        {
            file = DF;
        }

        @Override
        public void run()
        {
            super.run();


            Log.d("JswGoogleDrive", "Enter getFile thread");

            fetchFolderFiles( file );

            fileThread = null;
            Log.d("JswGoogleDrive", "Leave  getFile  thread");
        }
    }


    /**
     * Downloads one URL to destPath. doInBackground returns null on success or cancellation and an
     * error description otherwise, and onPostExecute turns that into the listener callback.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private String destPath;

        public DownloadTask( Context context, String destPath ) {
            this.context = context;
            this.destPath = destPath;
        }

        /**
         * Only the first URL argument is used, and the access token is read when the download
         * starts.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            try {
                URL url = new URL(sUrl[0]);
                Log.d( "JswGoogleDrive","Start download " + url );
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                connection.connect();


                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.d( "JswGoogleDrive","Start download fail : connect" + connection.getResponseCode() );
                    return "Server returned HTTP " + connection.getResponseCode()  + " "
                            + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                // Opening the output creates or overwrites the file at destPath before any bytes
                // are read.
                output = new FileOutputStream( destPath );

                byte data[] = new byte[4096];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    // stop when the task was cancelled
                    if (isCancelled()) {
                        // Returning null on cancellation means onPostExecute does not report a
                        // failure; its isCancelled check also stops it from reporting completion.
                        input.close();
                        return null;
                    }
                    // The running total is a long, so total * 100 cannot overflow an int. For
                    // example, with fileLength 8192, the first 4096-byte read publishes 50 and the
                    // second publishes 100.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                Log.d( "JswGoogleDrive","Start download fail : Exception" + e.toString() );
                return e.toString();
            } finally {
                // The streams and the connection are closed on every exit path, including the
                // error returns above.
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
            Log.d( "JswGoogleDrive","Finish download" );
            return null;
        }

        /**
         * Requests cancellation with interruption, then deletes whatever has been written at
         * destPath so far.
         */
        public void cancelAndDelete()
        {
            if (!isCancelled())
                cancel(true);

            File f = new File( destPath );
            if( f!= null && f.exists() )
                f.delete();

        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * AsyncTask delivers progress on the main thread, so the listener receives percentages
         * from 0 to 100 there, and only when the server reported a length.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if( GoogleDriveManager.this.listener != null )
                GoogleDriveManager.this.listener.onProgress( progress[0] );
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null)
            {
                if( GoogleDriveManager.this.listener != null )
                    GoogleDriveManager.this.listener.onDownloadFailed();
            }
            else
            {
                if( !isCancelled() )
                    if( GoogleDriveManager.this.listener != null )
                        GoogleDriveManager.this.listener.onDownloadComplete(destPath);
            }

            // Clearing the reference lets startDownload accept a new download.
            downloadTask = null;
        }
    }

    /**
     * Sets the single callback target for every job; threads check it for null only in some paths.
     */
    @Override
    public void setListener(DriveListener listener)
    {
        this.listener = listener;
    }

    /**
     * Ignored while a download is in progress; otherwise it saves the file's download URL to path.
     */
    @Override
    public void startDownload( String path, DriveFile file )
    {
        if( this.downloadTask != null )
            return;

        this.downloadTask = new DownloadTask( context, path );
        this.downloadTask.execute( file.getDownloadUrl() );
    }

    /**
     * Drops the task reference straight away, so a new download can start before the cancelled one
     * has stopped.
     */
    @Override
    public void cancelDownload()
    {
        if( downloadTask != null )
        {
            this.downloadTask.cancelAndDelete();
            this.downloadTask = null;
        }

    }

    /**
     * Returns true only when the request was sent and the server answered with a 2xx status.
     */
    @Override
    public boolean deleteFile( String fileId )
    {
        // Runs on the calling thread and blocks until the DELETE request completes.
        final String deleteURL = System.getProperty("googleapis.url", "https://www.googleapis.com") + "/drive/v2/files/";

        URI url = null;

        final List<NameValuePair> param = new ArrayList<NameValuePair>();

        try {
            // The parameter list is empty, so the query part after the question mark is empty too.
            url = new URI(deleteURL + fileId + "?" + URLEncodedUtils.format(param, "utf-8"));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        Log.d("JswGoogleDrive", "URL=" + url );

        final HttpDelete delete = new HttpDelete( url );
        delete.setHeader("Authorization", "Bearer " + this.accessToken );

        executeDelete( delete );

        return deleteSucceeded;
    }

    /**
     * Result slot written by executeDelete and read by deleteFile right after the call returns.
     */
    private boolean deleteSucceeded = false;

    private void executeDelete( HttpDelete delete)
    {
        // The result is reset first, so a protocol or I/O exception leaves it false.
        deleteSucceeded = false;
        final HttpClient client = new DefaultHttpClient();
        try {
            final HttpResponse resp = client.execute(delete);
            final int status = resp.getStatusLine().getStatusCode();
            // Any 2xx status counts as success; for example, 204 gives true and 404 gives false.
            deleteSucceeded = status >= 200 && status < 300;
            if( !deleteSucceeded )
                Log.d("JswGoogleDrive", "Delete failed : HTTP " + status );

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
