/*
 * Shows a cloud-service page in a WebView and reacts to where the service navigates. onCreate
 * reads loadUrl and exitString, configures the WebView and its two clients, starts the load and
 * shows a spinner. shouldOverrideUrlLoading matches each URL, ignoring case, against page paths
 * under the cloudservice.url base; matching pages save the account from the URL query and may end
 * the screen or start the next wizard step. The pageLoaded and urlRedirected flags, shared by the
 * client callbacks, hold the spinner until a page finishes without a redirect in between.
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
import com.vallenor.security.gcm.R;
import com.zenrelin.WebAccountHelper;

import java.util.Locale;

public class CloudSettingWeb extends Activity {
	String logTag = "CloudSettingWeb";
	private WebView webView;
	private String loadUrl;
	private String exitString = "";
	private String userAgent;
	private Boolean clearHistoryPending                     = false;
	private Boolean pageLoaded                              = false;
	private Boolean urlRedirected                           = false;
	/**
	 * Set false by onReceivedError and never set back to true, so after one failed load the back
	 * key always closes the screen.
	 */
	private Boolean loadOk = true;

	private ProgressDialog loadingDialog = null;

	@JavascriptInterface
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 不锁屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web);

		final Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			loadUrl = bundle.getString("loadUrl");
			// A missing exitString key defaults to "exit"; without any extras loadUrl stays null
			// and exitString stays empty.
			exitString = bundle.getString("exitString", "exit");
		}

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
				Log.v(logTag, "on Url loading, url = " + url);
				// Setup finished: save the account from the URL, then either hand RESULT_OK back
				// to a caller that asked for backToSetting or move on to the completion screen;
				// this screen finishes in both cases.
				if (startsWithIgnoreCase(url, System.getProperty("cloudservice.url", "https://web.cloudservice.example") + "/Portal/PortalCloudSetUpDone.aspx")) {
					Log.d(logTag, "on Url loading, CLOUD_SETUP_DONE");

					saveWebInfo(url);
					if (exitString.equals("backToSetting")) {
						setResult(RESULT_OK);
					}
					else {
						final Intent intent = new Intent();
						intent.setClass(CloudSettingWeb.this, CloudSetupCompleteActivity.class);
						CloudSettingWeb.this.startActivity(intent);
					}
					finish();
					return false;

				}

				else if (startsWithIgnoreCase(url, System.getProperty("cloudservice.url", "https://web.cloudservice.example") + "/Portal/PortalUserDIDList.aspx")
						|| startsWithIgnoreCase(url, System.getProperty("cloudservice.url", "https://web.cloudservice.example") + "/wapp/WAPPUserDIDList.aspx")) {

					Log.d(logTag, "on Url loading, DEVLIST");

					// Device list pages only store the credentials; the URL then falls through and
					// is loaded normally below.
					saveWebInfo(url);

				}

				else if (startsWithIgnoreCase(url, System.getProperty("cloudservice.url", "https://web.cloudservice.example") + "/SetUpLater.aspx")) {
					Log.d(logTag, "on Url loading, CLOUD_SETUP_LATER");

					saveWebInfo(url);

					final Intent intent = new Intent();
					intent.setClass(CloudSettingWeb.this, AdvGuideStorageActivity.class);
					// CLEAR_TOP brings an existing AdvGuideStorageActivity in the task forward and
					// removes the activities above it; backToSetting is forwarded as its
					// exitString extra.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

					if (exitString.equals("backToSetting")) {
						final Bundle bundle = new Bundle();
						bundle.putString("exitString", "backToSetting");
						intent.putExtras(bundle);
					}

					CloudSettingWeb.this.startActivity(intent);
					finish();
					return true;
				}

				else if (startsWithIgnoreCase(url, System.getProperty("cloudservice.url", "https://web.cloudservice.example") + "/CloseWebView.aspx")) {
					Log.d(logTag, "on Url loading, CLOSE_WEBVIEW");

					finish();
				}

				// A navigation that starts before the previous page finished counts as a redirect.
				// Example: page A requests B before onPageFinished(A), so urlRedirected is true,
				// the next finish leaves the spinner up, and that finish resets the flag.
				if (!pageLoaded) urlRedirected = true;
				pageLoaded = false;

				// Google pages get a desktop browser user agent
				if (url.contains("google.com")) {
					webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.117 Safari/537.36");
				} else {
					webView.getSettings().setUserAgentString(userAgent);
				}

				// Loading the URL here and returning true keeps all navigation inside this
				// WebView, with the user agent chosen above.
				view.loadUrl(url);
				return true;
			}

			private boolean startsWithIgnoreCase(String url, String target) {
				if (url == null || target == null) return false;

				// Both sides are lowered with Locale.US, so the match does not change with the
				// device language, for example with the Turkish dotted and dotless i.
				return url.toLowerCase(Locale.US).startsWith(target.toLowerCase(Locale.US));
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

				// Runs only after a finish that was not a redirect; otherwise the redirect flag is
				// reset for the next page.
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
				loadOk = false;
			}

			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				final CustomDialogBuilder builder = new CustomDialogBuilder(CloudSettingWeb.this);
				// Not cancelable, so the page's confirm() waits until one of the two buttons
				// settles the JsResult; returning true tells the WebView that the app shows its
				// own dialog.
				builder.setCancelable(false);
				builder.setContent(message);
				builder.setRightButton(getText(R.string.btn_ok), new OnClickListener() {
					@Override
					public void onClick(View v) {
						result.confirm();
					}
				});
				builder.setLeftButton(getText(R.string.btn_cancel), new OnClickListener() {
					@Override
					public void onClick(View v) {
						result.cancel();
					}
				});
				builder.show();
				return true;
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				final CustomDialogBuilder builder = new CustomDialogBuilder(CloudSettingWeb.this);
				builder.setCancelable(false);
				builder.setContent(message);
				builder.setRightButton(getText(R.string.btn_ok), new OnClickListener() {
					@Override
					public void onClick(View v) {
						result.cancel();
					}
				});
				builder.show();
				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}

		});

		Log.v("hsc", "loadURL = " + loadUrl);

			webView.loadUrl(loadUrl);

        // Built after loadUrl is called. This works because WebViewClient callbacks, including
        // onPageFinished, which reads loadingDialog, arrive on the main thread after onCreate
        // returns.
        loadingDialog = new ProgressDialog(this, android.R.style.Theme_Holo_Light_Dialog);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setCancelable(false);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();


	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		} else {
			return super.onKeyDown(keyCode, keyEvent);
		}
	}

	@Override
	public void onBackPressed() {
		// backToSetting yields RESULT_OK and the login exit text yields RESULT_CANCELED; any other
		// exit text leaves the result unset.
		if (exitString.equals("backToSetting")) {
			setResult(RESULT_OK);
		}

		else if (exitString.equals(getString(R.string.exit_cloud_setting_login))) {
			setResult(RESULT_CANCELED);
		}

		if (!loadOk) finish(); // Only leave after a page failed to load
	}

	private void saveWebInfo(final String url) {

		String uid = "";
		String pwd = "";

		// Example: "...?uid=ABC&otp=123&did=9" gives uid "ABC" and pwd "123". Without &did= the
		// password runs to the end of the URL, and without &otp= after uid= nothing is saved.
		if (!url.contains("uid=")) return;
		int start = url.indexOf("uid=") + "uid=".length();
		uid = url.substring(start);
		start = uid.indexOf("&otp=");
		if (start == -1) return;
		uid = uid.substring(0, start);

		start = url.indexOf("&otp=") + "&otp=".length();
		pwd = url.substring(start);
		start = pwd.indexOf("&did=");
		if (start != -1) {
			pwd = pwd.substring(0, start);
		}

		final AesCipher encrypt = new AesCipher("YOUR_CIPHER_KEY", 256, "YOUR_CIPHER_SALT");
		// The uid value is decrypted before saving, while the password is stored exactly as cut
		// from the URL.
		uid = encrypt.decrypt(uid);

		Log.i("CloudSettingWeb", "saveWebInfo, account:" + uid);
		WebAccountHelper.saveCredentials(this, uid, pwd);
	}

}
