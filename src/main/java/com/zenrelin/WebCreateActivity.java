/*
 * Shows the account registration page from session.getRegisterUrl in a WebView with JavaScript
 * enabled and the action bar hidden. CreateUrlClient takes over every navigation the page starts:
 * the target URL is only logged and WebLoginActivity opens instead, so the user leaves
 * registration at the first navigation.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.app.Activity;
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

import com.vallenor.security.gcm.R;

/***************************************************************************
*
* Activity: Web account creation
*
***************************************************************************/
public class WebCreateActivity extends Activity {
	/**
	 * Obtained from WebAccountHelper in onCreate and used only to build the registration URL.
	 */
	private OmguardWebController session;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);
        
        session = WebAccountHelper.getInstance(this);
        
    	setupActionBar();
        setupWebView();
    }
    
    private void setupActionBar() {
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
		// The custom title view is set, but the bar is then hidden, so the back arrow stays
		// unseen; the system back key uses Activity's default, which finishes this screen.
		actionBar.hide();
    }

    private void setupWebView() {
		WebView searchKw = (WebView) findViewById(R.id.webview);
		
		// Set before loadUrl so that links on the first page are intercepted too.
		searchKw.setWebViewClient(new CreateUrlClient());
		
		WebSettings webSet = searchKw.getSettings();
		webSet.setJavaScriptEnabled(true);
		webSet.setJavaScriptCanOpenWindowsAutomatically(true);
		searchKw.setWebChromeClient(new WebChromeClient());
		
		String url = session.getRegisterUrl();
		Log.d("JswZenreLinTst", "URL:" + url);
		searchKw.loadUrl(url);
    }
    
    @Override
	public void onResume() {
		super.onResume();
	}
	
	private class CreateUrlClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("JswZenreLinTst", "Handle URL=" + url);
	    	
			// No URL is checked; whatever the page navigates to leads to the login screen.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
			  		Intent intent = new Intent();
					intent.setClass(WebCreateActivity.this, WebLoginActivity.class);
					startActivity(intent);
				}
			});
			
			// true tells the WebView not to load the URL itself.
			return true;
		}
	};
	
}
