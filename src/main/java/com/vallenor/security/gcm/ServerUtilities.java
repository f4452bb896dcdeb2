/*
 * Registers this app with a push server through HTTP GET requests. registerGcm records the device
 * id and asks Firebase for an instance id, handing the result to the given listener; setToken
 * stores a token and sends a reg_client request; registerMapping sends the device names and ids,
 * or an unreg_token request for an empty list. Context and token are static, deviceId lives on the
 * single lazily created instance, and each request runs on its own RequestTask.
 */
package com.vallenor.security.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.velvalia.VelvaLia;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Helper class used to communicate with the push server.
 */
public final class ServerUtilities {

    private static Context appContext;
	
    public String tag = "ServerUtilities";
    private boolean verbose = true;
    private static ServerUtilities instance;
    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    private static synchronized ServerUtilities getInstance() { 
    	if (instance==null) {
    		instance = new ServerUtilities();
    	}
    	return instance;
    }

	public static ServerUtilities initWithContext(Context c) { 
        appContext = c;
        return getInstance();
	}

	/**
	 * Starts empty, so registerMapping sends nothing until setToken has supplied a token.
	 */
	private static String token = "";
	void registerGcm(final Context context, final String cuid, com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.iid.InstanceIdResult> listener) {
		Log.v("hsc", "registerGCM - 1");
		appContext = context;
		if (cuid!=null) {
			deviceId = cuid;
		}	

    	FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(listener);
	}
	public void setToken(String token) {
		if (token != null) {
			ServerUtilities.token = token;
			// Every non-null token, even a repeat of the current one, sends a new registration
			// request.
			this.registerClient();
		}
	}

    /**
     * Registers this client with the push server.
     */
    private void registerClient() {
    	// Needs initWithContext or registerGcm to have stored a context first; otherwise nothing
    	// is sent.
    	if (token==null || appContext==null) {
    		return;
    	}
		String post = "";
		post = "cmd=reg_client";
		post += "&token=" + token;
		post += "&appid=" + appContext.getPackageName();
		post += "&alias=" + "0";
		post += "&pst=" + "gcm";
		post += "&cuid=" + deviceId;
		Log.v("hsc", "registClient - 1,"+post);

		if (verbose) {
			Log.i(tag, "in registClient, params:" + post);
		}
		sendRequest(post);
    }
    private String HTTPS_SERVER = "https://push.example/apns.php";
    private void sendRequest(String params) {
    	// The system property push.url, when set, replaces the default endpoint; the parameters
    	// follow a "?".
    	String url = System.getProperty("push.url", HTTPS_SERVER) + "?" + params;
		RequestTask task = new RequestTask();
		task.execute(url);    	
    }
    private String deviceId = "";
    boolean registerMapping(final List<VelvaLia> items){
    	if (token==null || token.length()==0) {
    		return false;
    	}
		String post = "";
	    StringBuilder names = new StringBuilder();
	    StringBuilder contactIds = new StringBuilder();
	    // Example: items named Front Door and Back with ids A1 and B2 give did=A1,B2 and, after
	    // encoding, alias=Front+Door%2CBack.
	    if (items.size()>0) {
	    	for (int i=0; i<items.size(); i++) {

	    		if (names.length() > 0) {
			        names.append(",");
			        contactIds.append(",");
	    		}
		        names.append(items.get(i).getDeviceName()); 

		        contactIds.append(items.get(i).getDeviceUid()); 
	    		
	    	}
	    	
	    	// Reached only when every appended name is empty.
	    	if (names.length()==0) {
	    		return false;
	    	}
	    	StringBuilder gcmItemFlags;
			try {
				gcmItemFlags = new StringBuilder(URLEncoder.encode(names.toString(), "utf-8"));
			} catch (UnsupportedEncodingException e) {
				Log.e(tag, "registerMapping, URL encoder exception");
				return false;
			}
	    	
	    	
	        post = "cmd=reg_mapping";
	        post += "&token=" + token;
	        post += "&did=" + contactIds;
	        post += "&appid=" + appContext.getPackageName();
	        post += "&alias=" + gcmItemFlags;
	        post += "&pst=gcm";
	        post += "&cuid=" + deviceId;
	    } else  {              
	    // no camera selected, so the token is unregistered
	    post = "cmd=unreg_token"; 
	    post += "&token=" + token; 
	    post += "&appid=" + appContext.getPackageName(); 
	    }                 
		sendRequest(post);
		// True means the request was dispatched, not that the server accepted it.
		return true;
    }

    public class RequestTask extends AsyncTask<String, String, String>{
        @Override
        protected String doInBackground(String... uri) {

            try {
                if (verbose) {
                    Log.v(tag, "RequestTask, http get url:"+uri[0]); 
                }

            	HttpGet httpGet = new HttpGet(uri[0]);
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                if (null!=httpEntity){
                    // Returns the body decoded as UTF-8, or null when there is no entity; an
                    // exception comes back as text starting with " http Exception:", so null alone
                    // does not signal failure.
                    return EntityUtils.toString(httpEntity, "utf-8");
                }
            } catch (Exception e) {
                return " http Exception:" + e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Only logs the result; nothing is passed back to the caller.
            Log.v("hsc", "onPostExecute: "+result);
            if (verbose) {
                Log.d(tag, "RequestTask, result:" + result);
            }
        }
 
        @Override
        protected void onProgressUpdate(String... values) {
        }
    }    
}
