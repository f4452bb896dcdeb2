package com.vallenor.security.gcm;

import android.app.Activity;

/** Plain Activity base of the sensor-camera and web-account screens. */
public class BaseActivity extends Activity {
}
