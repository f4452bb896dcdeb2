/*
 * Reads device network settings. It reports whether mobile data is on by calling
 * ConnectivityManager's hidden getMobileDataEnabled through reflection. It checks whether the
 * system Settings package has the watchdog connectivity-check string, and reads that string's
 * label. It also reads the auto-switch value from Settings.Global, falling back to a reflected
 * default.
 */
package com.lorsatec.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NetworkSettingsUtil {

    public static boolean hasMobileDataEnabled(Context context){
        // Stays false when there is no phone hardware, no SIM, or the reflective call fails.
        boolean mobileDataEnabled = false; // Assume disabled
        TelephonyManager telephonyService = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        if (hasPhoneHardware(telephonyService) && hasSimCard(telephonyService)) {
            Log.v("hsc", "has a sim card" );
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                // getDeclaredMethod finds only methods declared on this exact runtime class, not
                // inherited ones; any failure is swallowed.
                Class clazz = Class.forName(cm.getClass().getName());
                Method method = clazz.getDeclaredMethod("getMobileDataEnabled");
                method.setAccessible(true); // Make the method callable
                // get the setting for "mobile data"
                mobileDataEnabled = (Boolean)method.invoke(cm);
            } catch (Exception e) {
                // Some problem accessible private API
            }
        }else{
            Log.v("hsc", "no sim card" );
        }
        return mobileDataEnabled;

    }
   private static boolean hasPhoneHardware(TelephonyManager tm){
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean hasSimCard(TelephonyManager tm){
        // Any state other than absent, such as unknown or locked, counts as having a SIM.
        return tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
    }


    public static boolean hasAutoSwitchSetting(Context context){
        final int autoSwitch = getAutoSwitchSettingResId(context);
        boolean isAutoSwitch = false;
        // getIdentifier returns 0 when the resource is not found.
        if(autoSwitch!=0){
            isAutoSwitch =true;
        }
        return isAutoSwitch ;
    }


    public static String getAutoSwitchSettingName(Context context){
        final int autoSwitch = getAutoSwitchSettingResId(context);
        String autoStrName="Unknow";
        if(autoSwitch!=0){
            // A nonzero id implies these resources were loaded before, so this lookup is not
            // expected to be null here.
            final Resources resources= getPackageResources(context, "com.android.settings");
            autoStrName=resources.getString(autoSwitch);
            Log.d("hsc", "Device setting name: " + autoStrName);

        }else{
            Log.e("hsc", "resId = "+ autoSwitch);
        }
        return autoStrName;
    }



    /**
     * Returns 0 when the Settings package cannot be loaded or lacks the string.
     */
    public static int getAutoSwitchSettingResId(Context context){
        final Resources res=getPackageResources(context, "com.android.settings");
        int autoname=0;

        if(res!=null){
            autoname= res.getIdentifier("wifi_watchdog_connectivity_check", "string", "com.android.settings");
        }
            Log.e("hsc", "resId = "+ autoname);
        return autoname;
    }



    public static int getAutoSwitchValue(Context context){
        int value = -1;
        value = readAutoSwitchValue(context);
        Log.d("hsc", "getCurrentAutoNetworkSwitchValue: " + value);
        // -1 marks a missing global setting; the default lookup can also yield -1, so callers may
        // still receive -1.
        if (value == -1) {
            value = getDefaultAutoSwitchValue();
        }
        return  value;
    }

    /**
     * Returns null instead of throwing when the package manager is missing or the package is not
     * installed.
     */
    private static Resources getPackageResources(Context context, String packageName){
        Resources res;
        PackageManager pm = context.getPackageManager();
        if ( pm == null ) {
            res = null;
        } else {
            try {
                res = pm.getResourcesForApplication( packageName );
            } catch ( final PackageManager.NameNotFoundException nnfe ) {
                res = null;
            }
        }
        return res;
    }

    private static int readAutoSwitchValue(Context context ) {
        Log.d("hsc", "Looking up current Auto Network Switch value");
        final ContentResolver cv = context.getContentResolver();
        return Settings.Global.getInt(cv,
                "wifi_watchdog_poor_network_test_enabled", -1);
    }

    private static int getDefaultAutoSwitchValue() {
        final String watchDogClassName = "android.net.wifi.WifiWatchdogStateMachine";
        int autoSwitchValue = -1;
    try {
            Field defaultValue;
            Class<?> wifiWatchdogStateMachineClass = Class
                    .forName(watchDogClassName);

            // getField finds public fields, including inherited ones; the static field is read
            // with a null instance.
            defaultValue = wifiWatchdogStateMachineClass
                    .getField("DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED");
            if (!defaultValue.isAccessible())
                defaultValue.setAccessible(true);
            // Maps the boolean to 1 or 0 to match the integer form of the setting.
            autoSwitchValue = defaultValue.getBoolean(null) == true ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }

        return autoSwitchValue;
    }
}
