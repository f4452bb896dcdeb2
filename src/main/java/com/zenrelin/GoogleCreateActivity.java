/*
 * Shows a web page for creating a Google account inside the wizard. onCreate sets the layout,
 * fetches the shared helper instance, builds the custom action bar, then configures and loads the
 * WebView. The action-bar back arrow and the system back key both go through onBackPressed, which
 * opens the Google guide screen.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.vallenor.security.gcm.R;
import com.vallenor.security.gcm.TopActivityGuard;

public class GoogleCreateActivity extends TopActivityGuard
{
	private OmguardWebController	sessionManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web);

		sessionManager = WebAccountHelper.getInstance(this);

		cancelNotifications();

		exitApp();
	}

	// Sets up the custom action bar with a back button.
	private void cancelNotifications()
	{
		android.app.ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		// -1 is MATCH_PARENT for width and height, so the bar view fills the whole action bar.
		// Explicit params are needed because inflating with a null parent drops the root layout's
		// own size attributes.
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(-1, -1);

		LayoutInflater l = LayoutInflater.from(this);
		View j = l.inflate(R.layout.actionbar_sc_title, null);

		ImageButton btnBack = (ImageButton) j.findViewById(R.id.imgBtnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		actionBar.setCustomView(j, lp);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	@Override
	public void onBackPressed()
	{
		// Starts GuideGoogleActivity without calling super or finishing, so this screen stays on
		// the back stack below the new guide screen.
		Intent intent = new Intent();
		intent.setClass(this, GuideGoogleActivity.class);

		this.startActivity(intent);
	}

	// Sets up the web view and loads the Google accounts page.
	private void exitApp()
	{
		WebView webview = (WebView) findViewById(R.id.webview);

		// Setting any WebViewClient, even this empty subclass, keeps page navigation inside the
		// WebView instead of handing links to a browser.
		webview.setWebViewClient(new GoogleWebViewClient());
		WebSettings webSettings = webview.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		webview.setWebChromeClient(new WebChromeClient());

		// The system property "google.accounts.url" overrides the page to load; when it is unset,
		// the default address is used.
		String strUrl = System.getProperty("google.accounts.url", "https://accounts.google.com");
		Log.d("ZenreLinTst", "URL:" + strUrl);
		webview.loadUrl(strUrl);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	private class GoogleWebViewClient extends WebViewClient
	{
	
	}
}
