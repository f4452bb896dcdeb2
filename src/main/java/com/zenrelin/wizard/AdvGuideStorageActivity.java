/*
 * Guides the user through a storage choice screen: each of two image buttons opens CloudSettingWeb
 * on a different cloud-service page, and a sign-out button logs the account out and closes the
 * screen. onCreate picks a layout, binds the buttons, reads an optional exitString extra and only
 * then gets the account controller that the button handlers use. Binding the handlers before
 * cloudAccount is assigned still works, because they read it only when clicked, which can happen
 * only after onCreate returns.
 */
package com.zenrelin.wizard;

import android.app.ActionBar;
import android.app.ActionBar.LayoutParams;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vallenor.security.gcm.BaseActivity;
import com.vallenor.security.gcm.R;
import com.zenrelin.OmguardWebController;
import com.zenrelin.WebAccountHelper;

public class AdvGuideStorageActivity extends BaseActivity {

    private String                exitString   = "";
    /**
     * Always true in the shown code, so onCreate hides the action bar and never builds the custom
     * title bar in cancelNotifications.
     */
    private boolean               hideActionBar = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hideActionBar) {
            getActionBar().hide();
            setContentView(R.layout.activity_sc_adv_guidestorage);
        }
        else {
            setContentView(R.layout.activity_sc_adv_guidestorage);

            cancelNotifications();
        }
        // Must follow setContentView, since exitApp looks its buttons up in the inflated layout
        // and findViewById would return null before it.
        exitApp();

        final Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            // With no extras at all the field stays empty; with extras but no such key it becomes
            // "exit".
            exitString = bundle.getString("exitString", "exit");
        }

        cloudAccount                     = WebAccountHelper.getInstance(this);
    }

    /**
     * Replaces the default action bar title with a custom view whose back arrow routes to
     * onBackPressed and whose title shows the storage title string.
     */
    private void cancelNotifications() {
        // Set up actionbar
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        final View actionView = LayoutInflater.from(this).inflate(R.layout.actionbar_sc_title, null);
        final ImageButton imgBtnBack = (ImageButton) actionView.findViewById(R.id.imgBtnBack);
        imgBtnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final TextView textTitle = (TextView) actionView.findViewById(R.id.textTitle);
        textTitle.setText(R.string.sc_title_storage);

        actionBar.setCustomView(actionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Only closes this screen; the sign-out handler relies on this to leave after logging out.
        finish();
    }
    private OmguardWebController cloudAccount;
    private ImageButton yesButton;
    private ImageButton noButton;

    private void exitApp() {
        yesButton = (ImageButton) findViewById(R.id.btnYes);
        yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent();
                intent.setClass(AdvGuideStorageActivity.this, CloudSettingWeb.class);

                final Bundle bundle = new Bundle();
                // The Yes path opens the account-editing page; the URL is built by the controller
                // at click time, and the exit text travels as the exitString extra that
                // CloudSettingWeb reads in its onCreate.
                bundle.putString("loadUrl", cloudAccount.buildUpdateMemberUrl());
                bundle.putString("exitString", getString(R.string.exit_cloud_setting_edit_account));
                intent.putExtras(bundle);
                AdvGuideStorageActivity.this.startActivity(intent);
            }
        });


        noButton = (ImageButton) findViewById(R.id.btnNo);
        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent();
                intent.setClass(AdvGuideStorageActivity.this, CloudSettingWeb.class);

                final Bundle bundle = new Bundle();
                // The No path opens the device-list page through the same web screen, with its own
                // exit text.
                bundle.putString("loadUrl", cloudAccount.buildWappDidListUrl());
                bundle.putString("exitString", getString(R.string.exit_cloud_setting_device_management));
                intent.putExtras(bundle);
                AdvGuideStorageActivity.this.startActivity(intent);
            }
        });

        Button btnSignout = (Button) findViewById(R.id.btnSignout);
        btnSignout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 清除帐号密码
                cloudAccount.logout();
                // Logout comes first, then empty account and password strings go to
                // saveCredentials, and only then does the screen close.
                WebAccountHelper.saveCredentials(AdvGuideStorageActivity.this, "", "");
                onBackPressed();
            }
        });


    }




    @Override
    public void onResume() {
        super.onResume();


    }

}
