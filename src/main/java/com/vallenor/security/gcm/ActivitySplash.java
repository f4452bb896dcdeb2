/*
 * Launch screen that shows the app version, makes sure the listed runtime permissions are granted
 * on Android 6.0 and later, then opens ActivityMain, forwarding the "Notif" extra. Permission
 * results arrive through EasyPermissions callbacks, which either continue the start or retry.
 * Every delayed start or retry is posted on delayHandler, and finish and onDestroy clear it. The
 * static firstLaunch decides both whether the splash image is shown and how long it stays.
 */
package com.vallenor.security.gcm;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.velvalia.liveview.ViewSplash;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class ActivitySplash extends Activity implements
        EasyPermissions.PermissionCallbacks {

    public static String packageName;
    public static String appVersion;
    /**
     * Cleared once the main activity starts or a permission round finishes. Being static, it keeps
     * later splash screens in the same process short and hidden.
     */
    public static boolean firstLaunch = true;
    public static boolean initialized = false;

    /**
     * The notification payload from the launching intent, passed on to ActivityMain only when
     * present.
     */
    private String notifExtra;

    private String[] requiredPermissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.GET_ACCOUNTS
    };

    private Handler delayHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.view_splash);

        Intent intent = this.getIntent();
        this.notifExtra = intent.getStringExtra("Notif");

        Log.i("ActivitySplash", "onCreate, Notif:" + this.notifExtra);

        packageName = this.getApplicationContext().getPackageName();

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        PackageManager packageManager = this.getPackageManager();
        PackageInfo packageInfo;
        // Stays empty if the package lookup fails, and that empty string is passed to the splash
        // view.
        String version = "";

        try {
            packageInfo = packageManager
                    .getPackageInfo(this.getPackageName(), 0);
            version = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {

        }

        // Version
        final ViewSplash splashView = (ViewSplash) this.findViewById(R.id.splash);
        splashView.setVersion(version);

        if(!firstLaunch) {
            splashView.setVisibility(View.INVISIBLE);
        }

        requestPermissionsOrStart();
    }

    private void requestPermissionsOrStart() {
        // Runtime permissions exist only from API 23 (M); older versions start straight away.
        boolean shouldDisplayPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if(shouldDisplayPermissions) {
            if (EasyPermissions.hasPermissions(this, requiredPermissions)) {
                this.scheduleMainStart();
            } else {
                // Request code 100; the answer comes back through onRequestPermissionsResult to
                // the callbacks below.
                EasyPermissions.requestPermissions(this, "This app may not work correctly with out the requested permissions.", 100, requiredPermissions);
            }
        } else {
            this.scheduleMainStart();
        }
    }

    private void scheduleMainStart() {
        // give time to see splashscreen only for first launch.
        int delay = firstLaunch ? 3000 : 500;

        // Posted on delayHandler, so finish() and onDestroy() cancel this start.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivitySplash.this.startMainActivity();
            }
        }, delay);
    }

    private void startMainActivity() {
        firstLaunch = false;

        Intent intent = new Intent(this, ActivityMain.class);
        if (this.notifExtra != null) {
            intent.putExtra("Notif", this.notifExtra);
        }
        this.startActivity(intent);

        this.finish();
        this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public void finish() {
        // Cancels the pending main start and any permission retry posted on delayHandler.
        this.delayHandler.removeCallbacksAndMessages(null);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        this.delayHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            // On a result with this request code, the permissions are checked again without the
            // long first-launch delay.
            case 16061: {
                firstLaunch = false;
                requestPermissionsOrStart();
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted and/or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int i, List<String> list) {
        firstLaunch = false;
        // This callback may report only some of the requested permissions, so the main activity
        // starts only once every required permission is held.
        if (EasyPermissions.hasPermissions(this, requiredPermissions)) {
            requestPermissionsOrStart();
        }
    }

    @Override
    public void onPermissionsDenied(int i, List<String> list) {

        // A permanently denied permission can no longer be requested, so a dialog pointing the
        // user to the app's settings is shown instead.
        if(EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            new AppSettingsDialog.Builder(this).build().show();
        } else {
            // Otherwise the request is repeated after 3 seconds; because it is posted on
            // delayHandler, finishing the activity cancels the retry.
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestPermissionsOrStart();
                }
            }, 3000);
        }
    }
}
