/*
 * Shows the controller's forgot-password page in a WebView with JavaScript enabled. As soon as the
 * page tries to navigate anywhere, the user is sent to WebLoginActivity. A custom action bar with
 * a back button is built and then hidden, so the page fills the screen.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.vallenor.security.gcm.BaseActivity;
import com.vallenor.security.gcm.R;

public class WebForgetActivity extends BaseActivity{
	private OmguardWebController webAccount;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		
		// Uses the same shared controller as the other web screens, but only its forgot-password
		// URL is read here.
		webAccount = WebAccountHelper.getInstance(this);
		setupActionBar();
		setupViews();
    }

	private void setupActionBar() {
		ActionBar ab = getActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowTitleEnabled(false);
		View v = LayoutInflater.from(this).inflate(R.layout.actionbar_sc_title, null);
		ImageButton ibtn = (ImageButton)v.findViewById(R.id.imgBtnBack);
		ibtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		android.app.ActionBar.LayoutParams params = new android.app.ActionBar.LayoutParams(android.app.ActionBar.LayoutParams.MATCH_PARENT, android.app.ActionBar.LayoutParams.MATCH_PARENT);
		ab.setCustomView(v, params);
		ab.setDisplayShowCustomEnabled(true);
		// hide runs after the custom view is installed, so the back button is wired up but never
		// shown while the bar stays hidden.
		ab.hide();
	}

	private void setupViews() {
		WebView web = (WebView)findViewById(R.id.webview);
		// The client is installed before loadUrl, so every later link or redirect from the page
		// reaches LoginRedirectClient.
		web.setWebViewClient(new LoginRedirectClient());
		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		web.setWebChromeClient(new WebChromeClient());
		String url = webAccount.getForgotPwdUrl();
		Log.d("ZenreLinTst", "URL:" + url);
		web.loadUrl(url);
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	// Any navigation inside the page leads back to the login screen.
	private class LoginRedirectClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("ZenreLinTst", "Handle URL=" + url);
	    	runOnUiThread(new Runnable(){
	    		public void run() {
	    			Intent intent = new Intent();
					intent.setClass(WebForgetActivity.this, WebLoginActivity.class);
					startActivity(intent);
	    		}
	    	});
	    	// Returning true stops the WebView from loading the URL itself. The requested URL is
	    	// only logged, never opened.
	    	return true;
		}
		
	}
	
}
