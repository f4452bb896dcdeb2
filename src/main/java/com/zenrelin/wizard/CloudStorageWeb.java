/*
 * Shows a cloud-storage page in a WebView and steers the wizard from the pages the service
 * navigates to. onCreate needs loadUrl and exitString extras, sets up the WebView, starts the load
 * and shows a spinner. shouldOverrideUrlLoading matches each URL, ignoring case, against page
 * paths under the cloudservice.url base, then saves credentials from the query, opens the
 * completion screen or returns to ActivityMain. The pageLoaded and urlRedirected flags shared by
 * the client callbacks hold the spinner until a page finishes without a redirect in between. Back
 * asks for confirmation, with exitString as the question.
 */
package com.zenrelin.wizard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dialog.CustomDialogBuilder;
import com.lorsatec.utility.AesCipher;
import com.vallenor.security.gcm.ActivityMain;
import com.vallenor.security.gcm.R;
import com.zenrelin.WebAccountHelper;

public class CloudStorageWeb extends Activity {
    private WebView webView;
    private String loadUrl;
    private String exitString;
    private String userAgent;
    private Boolean clearHistoryPending                     = false;
    private Boolean pageLoaded                              = false;
    private Boolean urlRedirected                           = false;

    private ProgressDialog loadingDialog = null;

	@JavascriptInterface
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 不锁屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_web);
        final Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras, since getExtras returns null without them and
        // this line dereferences the result.
        loadUrl = bundle.getString("loadUrl");
        exitString = bundle.getString("exitString", "exit");

        webView = (WebView) findViewById(R.id.webview);

    	webView.setVerticalScrollBarEnabled(false);

        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        // 扩大比例的缩放
        webView.getSettings().setUseWideViewPort(true);
        webView.setInitialScale(100);
        webView.setDrawingCacheEnabled(true);
        webView.clearCache(true);

        userAgent = webView.getSettings().getUserAgentString();
        
        webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        		Log.v("hsc", "url = " + url);

				// Setup finished: save the account from the URL and move to the completion screen,
				// ending this one.
				if (url.toLowerCase().startsWith((System.getProperty("cloudservice.url", "https://web.cloudservice.example") + "/Portal/PortalCloudSetUpDone.aspx").toLowerCase())) {
					saveWebInfo(url);
					final Intent intent = new Intent();
			        intent.setClass(CloudStorageWeb.this, CloudSetupCompleteActivity.class);
			        CloudStorageWeb.this.startActivity(intent);
					finish();

					return false;

				}
				else if (url.toLowerCase().startsWith((System.getProperty("cloudservice.url", "https://web.cloudservice.example") + "/Portal/PortalUserDIDList.aspx").toLowerCase())) {
				// The device list page only stores credentials and is then loaded normally below.
				saveWebInfo(url);

				}

				else if (url.toLowerCase().startsWith((System.getProperty("cloudservice.url", "https://web.cloudservice.example") + "/SetUpLater.aspx").toLowerCase())) {
					saveWebInfo(url);

					final Intent intent = new Intent();
					// The set-up-later and close pages both return to ActivityMain with device
					// index 0 and needReconnect, clearing the screens above it; only set up later
					// saves credentials first.
					intent.setClass(CloudStorageWeb.this, ActivityMain.class);
					intent.putExtra("P2PDev_index", 0);
					intent.putExtra("EqualsDefaultPWD", false);
					intent.putExtra("needReconnect", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

					CloudStorageWeb.this.startActivity(intent);
					finish();
					return false;
				}

				else if (url.toLowerCase().startsWith((System.getProperty("cloudservice.url", "https://web.cloudservice.example") + "/CloseWebView.aspx").toLowerCase())) {
					final Intent intent = new Intent();
					intent.setClass(CloudStorageWeb.this, ActivityMain.class);
					intent.putExtra("P2PDev_index", 0);
					intent.putExtra("EqualsDefaultPWD", false);
					intent.putExtra("needReconnect", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					CloudStorageWeb.this.startActivity(intent);
					finish();
					return false;
				}

				// A request made before the previous page finished marks a redirect, so the next
				// onPageFinished leaves the spinner up and only resets the flag.
				if (!pageLoaded) urlRedirected = true;
				pageLoaded = false;
				// Google pages get a desktop browser user agent
				if (url.contains("google.com")) {
					webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.117 Safari/537.36");
				} else {
					webView.getSettings().setUserAgentString(userAgent);
				}
				// The URL is loaded here with the chosen user agent, and true is returned, keeping
				// navigation inside this WebView.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				pageLoaded = false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (!urlRedirected) {
    				pageLoaded = true;
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
    			}
				if (pageLoaded && !urlRedirected) {
					if (clearHistoryPending) {
                        clearHistoryPending = false;
                        webView.clearHistory();
					}
				} else {
					urlRedirected = false;
				}
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			}
			
			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			}

        });

        webView.setWebChromeClient(new WebChromeClient() {
        	
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            	// Confirm and alert fall back to WebChromeClient's default handling.
            	return super.onJsConfirm(view, url, message, result);                
            }

            @Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
            
        });


        Log.v("hsc", "loadURL = " + loadUrl);
        webView.loadUrl(loadUrl);

        // Built after loadUrl; onPageFinished, which dismisses it, is called on the main thread
        // only after onCreate has returned.
        loadingDialog = new ProgressDialog(this, android.R.style.Theme_Holo_Light_Dialog);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setCancelable(false);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
    }
    
    @Override
	public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		onBackPressed();
    		return true;
    	}

    	else {
            return super.onKeyDown(keyCode, keyEvent);
        }
    }

	@Override
	public void onBackPressed() {

		// Back never finishes this screen by itself; leaving goes through the dialog's Yes button.
		showExitConfirm(exitString);
	}

	private void saveWebInfo(final String url) {
        String uid = "";
        String pwd = "";

		// When uid= is absent, start is -1 + 4 = 3, so the check below catches a missing uid= as
		// well as a missing &otp= after it. Example: "x?uid=ABC&otp=123" gives start 6, uid "ABC"
		// and pwd "123".
		int start = url.indexOf("uid=") + "uid=".length();
		if (start < "uid=".length() || url.indexOf("&otp=", start) == -1) {
			return;
		}
		uid = url.substring(start);
		start = uid.indexOf("&otp=");
		uid = uid.substring(0, start);

		start = url.indexOf("&otp=") + "&otp=".length();
		pwd = url.substring(start);
		// The password ends at &did= when present, otherwise at the end of the URL.
		start = pwd.indexOf("&did=");
		if (start != -1) {
			pwd = pwd.substring(0, start);
		}

		final AesCipher encrypt = new AesCipher("YOUR_CIPHER_KEY", 256, "YOUR_CIPHER_SALT");
		// Only the uid is decrypted; the password is saved as cut from the URL.
		uid = encrypt.decrypt(uid);

		WebAccountHelper.saveCredentials(this, uid, pwd);
    }

    private void showExitConfirm(final String exitString) {
    	new CustomDialogBuilder(this)
		.setCanceledOnTouchOutside(false)      
		.setCancelable(false)
		.setContent(exitString)
		.setLeftButton(getText(R.string.btn_yes), new OnClickListener() {        			
			@Override
			public void onClick(View v) {
				// Yes returns to ActivityMain the same way as the close page; the No button is
				// given no listener.
				final Intent intent = new Intent();
		        intent.setClass(CloudStorageWeb.this, ActivityMain.class);
				intent.putExtra("P2PDev_index", 0);
				intent.putExtra("EqualsDefaultPWD", false);
				intent.putExtra("needReconnect", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        CloudStorageWeb.this.startActivity(intent);

			}
		}).setRightButton(getText(R.string.btn_no), null).show();
	}


}
