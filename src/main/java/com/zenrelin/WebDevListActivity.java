/*
 * Decides where to send the user based on device binding. If the session has no device id, the
 * device list page from buildDidListUrl loads and is browsed normally. Otherwise a background
 * thread calls session.checkDidBinding. A result of 0 opens ActivityMain; any other result loads
 * the user's device list page and shows a tap-to-dismiss cover the first time. On that page, any
 * link containing the list page name repeats the check, and other links load in the same view.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.vallenor.security.gcm.ActivityMain;
import com.vallenor.security.gcm.BaseActivity;
import com.vallenor.security.gcm.R;

/***************************************************************************
*
* Activity: Web Device List
*
***************************************************************************/
public class WebDevListActivity extends BaseActivity {
	private OmguardWebController session;
	
	/**
	 * Makes the cover appear only on the first failed check; read and written only inside
	 * UI-thread runnables.
	 */
	private boolean firstLoad = true;
	/**
	 * Fixed in onCreate, then read by both exitApp and the URL client.
	 */
	private boolean noDevices = false;
	private RelativeLayout coverLayout;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webdevlist);
        
        session = WebAccountHelper.getInstance(this);
        // A zero-length id selects the plain list page; any non-empty id triggers the binding
        // check instead.
        if (session.getDeviceId().length() <= 0) {
        	noDevices = true;
        } else {
        	noDevices = false;
        }
        
		cancelNotifications();

    	exitApp();
    }
    
	private void cancelNotifications() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View tv = inflater.inflate(R.layout.actionbar_sc_title, null);
		ImageButton backBtn = (ImageButton)tv.findViewById(R.id.imgBtnBack);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		
		actionBar.setCustomView(tv, new ActionBar.LayoutParams(
									LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.hide();
	}

    // Opens the main screen when the binding check succeeds, otherwise loads the page
    private void checkDeviceAndNavigate(final WebView view, final String url) {
    	Log.d("JswZenreLinTst", "Run check is finish");
    	// Computed on the calling background thread; only the navigation step goes through
    	// runOnUiThread.
    	final boolean flag = session.checkDidBinding() == 0;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (flag) {
					Intent intent = new Intent();
					intent.setClass(WebDevListActivity.this, ActivityMain.class);
					// Extras for ActivityMain: device index 0, the default-password flag set to
					// false and a reconnect request.
					intent.putExtra("P2PDev_index", 0);
					intent.putExtra("EqualsDefaultPWD", false);
					intent.putExtra("needReconnect", true);
					// If ActivityMain is already on the stack, the activities above it, including
					// this one, are closed rather than having a new one stacked over them.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					if (firstLoad) {
					    firstLoad = false;
					    coverLayout.setVisibility(View.VISIBLE);
					}
					view.loadUrl(url);
				}
			}
		});
    }
    
    private void exitApp() {
    	coverLayout = (RelativeLayout)findViewById(R.id.layoutCover);
    	coverLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The cover hides itself on any tap.
				arg0.setVisibility(View.GONE);
			}
    	});
    	
    	// Starts hidden; checkDeviceAndNavigate shows it on the first failed check.
    	coverLayout.setVisibility(View.GONE);
    	final WebView searchKw = (WebView) findViewById(R.id.webview);
		
		searchKw.setWebViewClient(new DevListUrlClient());
		
		WebSettings webSet = searchKw.getSettings();
		webSet.setJavaScriptEnabled(true);
		webSet.setJavaScriptCanOpenWindowsAutomatically(true);
		searchKw.setWebChromeClient(new WebChromeClient());
		
		if (noDevices) {
			String url = session.buildDidListUrl();
			Log.d("JswZenreLinTst", "URL:" + url);
			searchKw.loadUrl(url);
		} else {
			final String url = session.buildUserDidListUrl();
			Log.d("JswZenreLinTst", "URL:" + url);
			// The check runs on its own thread, and the page loads only if the check does not
			// return 0.
			new Thread(new Runnable() {
				@Override
				public void run() {
					checkDeviceAndNavigate(searchKw, url);
				}
			}).start();
		}
    }
    
    @Override
	public void onResume() {
		super.onResume();
	}
	
	private class DevListUrlClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			Log.d("JswZenreLinTst", "Handle URL=" + url);
	    	
			if (noDevices) {
				// With no devices, the default client behaviour lets the view load every link
				// itself.
				return super.shouldOverrideUrlLoading(view, url);
			}
			
			Log.d("JswZenreLinTst", "Find= " + session.getDidListPageName());
			// A substring match, so any URL containing the page name, whatever its query, triggers
			// another binding check.
			if (url.contains(session.getDidListPageName())) {
				Log.d("JswZenreLinTst", "Go to check ");
		  		new Thread(new Runnable() {
					@Override
					public void run() {
						checkDeviceAndNavigate(view, url);
					}
				}).start();
		  		
		  		return true;
			}
			
			// Other links are loaded into the same view by hand; returning true keeps the WebView
			// from also loading them itself.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
			  		view.loadUrl(url);
				}
			});
			
			return true;
		}
	};
	
}
