/*
 * An account screen with sign-in and sign-out, and links to the create-account, forgot-password,
 * device-list and account pages. Like WebLoginActivity, it registers itself as the shared
 * controller's listener and switches between signed-in and signed-out layouts in updateViews on
 * each resume. A successful login saves the credentials, starts an enroll, clears the controller's
 * device id and opens WebDevListActivity without waiting for the enroll result; both enroll
 * callbacks are empty here. Sign-out logs out, clears the saved credentials and refreshes the
 * views at once.
 */
package com.zenrelin;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vallenor.security.gcm.ActivityMain;
import com.vallenor.security.gcm.BaseActivity;
import com.vallenor.security.gcm.R;

public class WebManageActivity extends BaseActivity implements WebControllerListener {
	private EditText passwordField;
	private EditText mailField;
	private ImageButton signInButton;
	private Button forgetButton;
	private Button createButton;
	private ImageButton manageButton;
	private ImageButton accountButton;
	private Button signOutButton;
	private OmguardWebController webAccount;
	
	ProgressDialog progressDialog = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sc_webmanage);
		webAccount = WebAccountHelper.getInstance(this);
		// This replaces the listener set by any other web screen, so login results go to this
		// activity from now on.
		webAccount.setListener(this);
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
		
		TextView tv = (TextView)v.findViewById(R.id.textTitle);
		tv.setText(R.string.sc_title_storage);
		
		android.app.ActionBar.LayoutParams params = new android.app.ActionBar.LayoutParams(android.app.ActionBar.LayoutParams.MATCH_PARENT, android.app.ActionBar.LayoutParams.MATCH_PARENT);
		ab.setCustomView(v, params);
		ab.setDisplayShowCustomEnabled(true);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(this, ActivityMain.class);
		// Back returns to ActivityMain with FLAG_ACTIVITY_CLEAR_TOP and no extras, unlike the back
		// action in WebLoginActivity.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void setupViews() {
		passwordField = (EditText)findViewById(R.id.editPassword);
		mailField = (EditText)findViewById(R.id.editMail);
		signInButton = (ImageButton)findViewById(R.id.btnSignin);
		signInButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String mail = mailField.getText().toString();
				String password = passwordField.getText().toString();
				// Empty input is ignored without a message. Otherwise the waiting dialog stays up
				// until onLoginSuccess or onLoginError hides it.
				if((mail.length()>0) && (password.length()>0)) {
					Log.d("ZenreLinTst", "Login mail=" + mail);
					showProgress();
					webAccount.login(mail, password);
				}
			}
		});
		
		createButton = (Button)findViewById(R.id.btnCreate);
		createButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(WebManageActivity.this, WebCreateActivity.class);
				startActivity(intent);
			}
		});

		forgetButton = (Button)findViewById(R.id.btnForget);
		forgetButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(WebManageActivity.this, WebForgetActivity.class);
				startActivity(intent);
			}
		});

		signOutButton = (Button)findViewById(R.id.btnSignout);
		signOutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The steps run in order. Logout happens first, so isLoggedIn in updateViews sees
				// the signed-out state. Saving empty strings clears the stored pair, and the empty
				// account skips the login call inside saveCredentials.
				webAccount.logout();
				WebAccountHelper.saveCredentials(WebManageActivity.this, "", "");
				updateViews();
			}
		});

		manageButton = (ImageButton)findViewById(R.id.btnManage);
		manageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the device id means WebAccountHelper.getDeviceUid returns an empty
				// string until the controller is given a new one.
				webAccount.setDeviceId("");
				Intent intent = new Intent();
				intent.setClass(WebManageActivity.this, WebDevListActivity.class);
				startActivity(intent);
			}
		});

		accountButton = (ImageButton)findViewById(R.id.btnAccount);
		accountButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(WebManageActivity.this, WebAccountActivity.class);
				startActivity(intent);
			}
		});
	}
	
	private void showSignInFailDialog() {
			SpannableStringBuilder ssb = new SpannableStringBuilder();
		String sz = getResources().getString(R.string.sc_skip_setup);
		SpannableString ss1=  new SpannableString(sz);
		ss1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, sz.length(), 0);
			ssb.append(ss1);
			AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom)).setMessage(R.string.sc_signin_fail)
						   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
			    			public void onClick(DialogInterface dialog, int which) {
			    				dialog.dismiss();
			    			}
						   })
			               .create();
			
			// The button colour is set after show, because getButton returns nothing before the
			// dialog is shown.
			dlg.setCanceledOnTouchOutside(false);
			dlg.show();
	        int color = getResources().getColor(R.color.light_blue);
	        Button b = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
	        if(b!=null) {
	        	b.setTextColor(color);
	        	b.invalidate();
	        }
	}


	@SuppressLint("NewApi")
	private void updateViews() {
		// Same switch as in WebLoginActivity. Here the signed-in state also shows the sign-out and
		// account buttons, and the signed-out state hides them.
		if(webAccount.isLoggedIn()) {
			passwordField.setText(webAccount.getWebPassword());
			passwordField.setBackgroundColor(getResources().getColor(R.color.sc_light_gray));
			passwordField.setTextColor(getResources().getColor(R.color.sc_dark_gray));
			mailField.setText(webAccount.getWebAccount());
			mailField.setBackgroundColor(getResources().getColor(R.color.sc_light_gray));
			mailField.setTextColor(getResources().getColor(R.color.sc_dark_gray));
			passwordField.setEnabled(false);
			mailField.setEnabled(false);
			signInButton.setVisibility(View.GONE);
			manageButton.setVisibility(View.VISIBLE);
			signOutButton.setVisibility(View.VISIBLE);
			createButton.setVisibility(View.GONE);
			forgetButton.setVisibility(View.GONE);
			accountButton.setVisibility(View.VISIBLE);
		} else {
			passwordField.setText("");
			mailField.setText("");
			signOutButton.setVisibility(View.GONE);
			passwordField.setBackground(getResources().getDrawable(R.drawable.edittext_layer_gray));
			passwordField.setTextColor(getResources().getColor(R.color.black));
			mailField.setBackground(getResources().getDrawable(R.drawable.edittext_layer_gray));
			mailField.setTextColor(getResources().getColor(R.color.black));
			passwordField.setEnabled(true);
			mailField.setEnabled(true);
			signInButton.setVisibility(View.VISIBLE);
			manageButton.setVisibility(View.GONE);
			accountButton.setVisibility(View.GONE);
			createButton.setVisibility(View.VISIBLE);
			forgetButton.setVisibility(View.VISIBLE);
		}
	}
	
		private void showProgress(){
		// Each call replaces the stored dialog, so only the most recent one can be dismissed by
		// hideProgress.
		progressDialog = ProgressDialog.show(this, "", "Waiting", true);
		progressDialog.setProgressStyle(R.style.AlertDialogCustom);
	}
	
	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateViews();
	}

	@Override
	public void onLoginSuccess() {
		Log.d("ZenreLinTst", "Login Success");
		// Because the account is non-empty, saveCredentials also calls login on the controller
		// again.
		WebAccountHelper.saveCredentials(this, webAccount.getWebAccount(), webAccount.getWebPassword());
		// The enroll result is not awaited. onEnrollSuccess and onEnrollError are empty in this
		// class.
		webAccount.startEnroll();
		runOnUiThread(new Runnable(){
			public void run (){
				updateViews();
				// This block already runs on the UI thread, so runOnUiThread executes the inner
				// runnable at once, right after updateViews.
				runOnUiThread(new Runnable(){
					public void run (){
						// Does the same as the manage button: clears the device id, then dismisses
						// the waiting dialog and opens the device list.
						webAccount.setDeviceId("");
						hideProgress();
						Intent intent = new Intent();
						intent.setClass(WebManageActivity.this, WebDevListActivity.class);
						startActivity(intent);					}
		    	});				
			}
		});
	}

	@Override
	public void onLoginError(ApiResult result) {
		runOnUiThread(new Runnable(){
			public void run (){
				hideProgress();
				showSignInFailDialog();
			}
		});
		// The log line runs after the failure handling is posted, so it may print before the
		// dialog appears.
		Log.d("ZenreLinTst", "Login Fail  " + result.toString());
	}

	@Override
	public void onEnrollSuccess() {
	}

	@Override
	public void onEnrollError(ApiResult result) {
	}
}
