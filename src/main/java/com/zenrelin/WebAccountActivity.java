/*
 * Shows the member account page in a full-screen WebView. onCreate builds the action bar and then
 * hides it, enables JavaScript and loads the URL from session.buildUpdateMemberUrl.
 * AccountUrlClient intercepts every navigation the page starts, so no link loads inside the view;
 * each one opens WebManageActivity instead.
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

import com.vallenor.security.gcm.BaseActivity;
import com.vallenor.security.gcm.R;

/***************************************************************************
*
* Activity: Web Account
*
***************************************************************************/
public class WebAccountActivity extends BaseActivity {
	private OmguardWebController session;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);
        
        session = WebAccountHelper.getInstance(this);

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
		// Hidden right after setup, so the back arrow configured above is never seen and the page
		// fills the screen.
		actionBar.hide();
	}

    private void exitApp() {
		WebView searchKw = (WebView) findViewById(R.id.webview);
		
		// Set before loadUrl so that navigations from the first page are already intercepted.
		searchKw.setWebViewClient(new AccountUrlClient());
		
		WebSettings webSet = searchKw.getSettings();
		webSet.setJavaScriptEnabled(true);
		webSet.setJavaScriptCanOpenWindowsAutomatically(true);
		searchKw.setWebChromeClient(new WebChromeClient());
		
		// The URL comes from the shared session obtained in onCreate.
		String url = session.buildUpdateMemberUrl();
		Log.d("JswZenreLinTst", "URL:" + url);
		searchKw.loadUrl(url);
    }
    
    @Override
	public void onResume() {
		super.onResume();
	}


	private class AccountUrlClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("JswZenreLinTst", "Handle URL=" + url);
	    	
			// This callback already runs on the UI thread, where runOnUiThread runs the action at
			// once.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
			  		Intent intent = new Intent();
					intent.setClass(WebAccountActivity.this, WebManageActivity.class);
					startActivity(intent);
				}
			});
			
			// Returning true stops the WebView from loading the URL; the URL itself is only logged
			// and is not passed to the next screen.
			return true;
		}
	};
	
}
