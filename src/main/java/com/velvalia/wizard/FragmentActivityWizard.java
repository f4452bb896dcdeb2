/*
 * Runs a setup wizard that adds a camera by joining the camera's own Wi-Fi access point. A static
 * SSID prefix selects one of two modes, "HD-" or "ZenreLin-". Fragment screens report user choices
 * through onAction. From there the code scans for matching access points, joins the chosen one and
 * waits for a Wi-Fi broadcast. It then searches the LAN for a device ID. In HD mode it opens a P2P
 * session, reads the camera's Wi-Fi list, sends the new password and Wi-Fi credentials, and
 * finishes with a result Intent. In ZenreLin mode it hands the device ID to a web controller and
 * opens SelectWifiNetworkActivity. Camera callbacks and background work are turned into Messages
 * for two main-thread Handlers. Static fields expose the scan list, the selected SSID and the
 * credentials to the fragments.
 */
package com.velvalia.wizard;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import util.timer.countdown.SnapshotCountDownTimer;
import com.dialog.CustomDialogBuilder;
import com.vallenor.security.gcm.ActivityMain;
import com.vallenor.security.gcm.ActivitySetting;
import com.vallenor.security.gcm.CameraClient;
import com.vallenor.security.gcm.R;
import com.p2p.device.ByteUtils;
import com.p2p.device.FixedPacket;
import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchLAN_Result;
import com.velvalia.DataCallback;
import com.velvalia.MediaCallback;
import com.velvalia.VelvaLia;
import com.zenrelin.OmguardWebController;
import com.zenrelin.WebAccountHelper;
import com.zenrelin.wizard.SelectWifiNetworkActivity;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Serves as the fragment host and as the listener for fragment actions (WizardCallback) and camera
 * data and media callbacks, so every step of the flow ends up in methods of this one activity.
 */
public class FragmentActivityWizard extends FragmentActivity implements MediaCallback, DataCallback, WizardCallback {
    /**
     * Static so the static Wi-Fi helpers can reach it; it is set to the activity itself in
     * onCreate, so it holds the last created instance.
     */
    private static Context appContext;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    private ProgressDialog wifiProgressDialog = null;
    /**
     * The passphrase used when a camera access point has no saved configuration and must be added
     * as a new network in onAction case 4.
     */
    private final String defaultPassword = "12345678";
    /**
     * Holds the network the phone was on before joining a camera AP, so onDestroy can switch back;
     * -1 means nothing to restore.
     */
    private int savedNetworkId = -1;

    // Wifi objects
    private static String selectedSsid;
    /**
     * These three public statics are only read here, in sendCredentials and in the SETPASSWORD
     * reply; a null value skips that part of the setup.
     */
    public static String wifiPassword;
    public static FixedPacket authInfo;
    public static String devicePassword;
    private static WifiManager wifiManager;
    /**
     * Holds only entries whose SSID matches the current prefix after scanCameraAps; fragments read
     * it through getScanResults and return an index into it.
     */
    private static List<ScanResult> scanResults = new ArrayList<ScanResult>();
    /**
     * Rebuilt from each Wi-Fi list reply the camera sends; it is cleared first, so it never mixes
     * entries from two replies.
     */
    private static ArrayList<FixedPacket> wifiApList = new ArrayList<FixedPacket>();

    // Fragment objects
    private MenuFragment devicesMenuFragment;
    private AddDeviceFragment addDevicesFragment;
    private GuideFragment sensorDevicesFragment;
    private SearchingFragment searchDevicesFragment;
    private FoundDeviceFragment foundDevicesFragment;
    private NoDeviceFragment devicesNotFoundFragment;


    // Device setup objects
    private VelvaLia p2pConnection;
    /**
     * Both flags must be true (or wifiPassword null) before finishIfConfigured ends the wizard;
     * each is set only by the camera's reply to the matching request.
     */
    private boolean passwordSet = false;
    private boolean wifiSetupDone = false;
    /**
     * Cleared only when the ZenreLin path hands off to SelectWifiNetworkActivity. That way onDestroy
     * leaves the phone on the camera AP for the next screen.
     */
    private boolean shouldRestoreNetwork = true;

    private IntentFilter wifiIntentFilter;
    private WifiStateReceiver ssidReceiver;
    /**
     * Selects the mode: "HD-" for isHdMode, "ZenreLin-" for isZenreLinMode. Because it is
     * static, a later wizard instance starts in whichever mode was chosen last.
     */
    private static String ssidPrefix = "HD-";

    /**
     * One timer is shared by the search wait and the connect wait; every start is preceded by
     * cancelCountdown so two timers never tick into countdownText at once.
     */
    private SnapshotCountDownTimer countDownTimer;

    FrameLayout mainContainer;
    RelativeLayout debugLayout;
    TextView debugText;
    TextView countdownText;
    private ImageView progressImage;
    private AnimationDrawable progressAnimation = null;

    // Some constants
    private static final String TAG = "Wizard";
    /**
     * These codes go only to wizardHandler, while camera callback types go to ioCtrlHandler, so
     * the value 6 here does not clash with device-info type 6 there.
     */
    private static final int MSG_SEARCHING_TIMEOUT = 6;
    private static final int MSG_WIFI_ENABLED = 1001;
    private static final int MSG_WIFI_FAILED = 1002;
    private static final int MSG_SSID_CONNECTED = 1003;
    private static final int MSG_AUTHENTICATION_ERROR = 1005;
    private static final int MSG_START_SEARCHING = 1006;

    /**
     * AP Mode：此模式將APP連到 camera 的 AP 來做camera的設定
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_main);
        // Must run before any static helper such as getCurrentSsid or isCameraNetwork, since those
        // rely on appContext and wifiManager set here.
        appContext = this;

        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        initIntentFilter();

        mainContainer = (FrameLayout) findViewById(R.id.main_container);
        debugLayout = (RelativeLayout) findViewById(R.id.wizard_debug_layout);
        debugText = (TextView) findViewById(R.id.wizard_debug);
        countdownText = (TextView) findViewById(R.id.wizard_countdown);
        progressImage = (ImageView) findViewById(R.id.wizard_progress_dialog);
        // The cast requires the layout's progress ImageView to hold an AnimationDrawable; the null
        // checks in show/hideSearchingProgress cover a drawable that is absent.
        progressAnimation = (AnimationDrawable) progressImage.getDrawable();
        countdownText.setText("");
        progressImage.setVisibility(View.INVISIBLE);
        debugText.setVisibility(View.INVISIBLE);

        fragmentManager = getSupportFragmentManager();
        // On recreation the fragment manager restores the screen that was showing, so the menu is
        // pushed only on a fresh start.
        if (savedInstanceState == null) {
            showDevicesMenu();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume. With Wi-Fi on, the current network is recorded for restoring
        // later. With Wi-Fi off, a dialog stays up until the background thread reports
        // MSG_WIFI_ENABLED or MSG_WIFI_FAILED.
        if (wifiManager.isWifiEnabled())
            saveNetworkStatus();
        else {
            // Open Wi-Fi dialog
            wifiProgressDialog =
                    ProgressDialog.show(FragmentActivityWizard.this, "Turn-on WiFi device",
                            "Wait turn-on WiFi device, please try again later.");
            enableWifiAndWait();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 comes only from onAction case 3. A successful ActivitySetting result is
        // passed on as RESULT_FIRST_USER, which keeps it apart from this wizard's own RESULT_OK.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_FIRST_USER, data);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver and timer are stopped first so neither can post work to the handlers while
        // the activity is torn down.
        unregisterSsidReceiver();
        cancelCountdown();

        // Listeners are removed before stopConnect, so callbacks raised by closing the session no
        // longer reach onDataReceived.
        if (p2pConnection != null) {
            p2pConnection.removeIoListener(this);
            p2pConnection.removeAvListener(this);
            p2pConnection.stopConnect(true);
        }
        if (isHdMode() && selectedSsid != null) {
            // The full selected SSID is used as the prefix filter, so the scan list keeps only
            // that access point, and its saved configuration is deleted only if the AP is still in
            // range.
            if (scanCameraAps(selectedSsid) > 0) {
                for (ScanResult r : scanResults) {
                    // Scan SSIDs may carry quotes, so they are stripped before comparing;
                    // removeSavedNetwork also disconnects through findNetworkId.
                    if (r.SSID.replaceAll("\"", "").equals(selectedSsid))
                        removeSavedNetwork(r.SSID);
                }
            }

        }

        // Skipped only in the ZenreLin hand-off, where the next screen still needs the camera AP.
        if (shouldRestoreNetwork)
            restoreNetworkStatus();
    }

    private void showDevicesMenu() {
        // A new fragment is created only when the field is null or its isAdded() is false. An
        // IllegalStateException from the transaction is swallowed, which leaves the current screen
        // in place. The other show* methods follow the same rule.
        if (devicesMenuFragment == null || !devicesMenuFragment.isAdded()) {
            try {
                devicesMenuFragment = new MenuFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, devicesMenuFragment, "addDevicesMenu");
                fragmentTransaction.commit();

            } catch (IllegalStateException e) {
            }
        }
    }

    private void showAddDevices() {
        if (addDevicesFragment == null || !addDevicesFragment.isAdded()) {
            try {
                addDevicesFragment = new AddDeviceFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, addDevicesFragment, "addDevices");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
            }
        }
    }

    private void showSensorDevices() {
        if (sensorDevicesFragment == null || !sensorDevicesFragment.isAdded()) {
            try {
                sensorDevicesFragment = new GuideFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, sensorDevicesFragment, "addSensorDevices");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
            }
        }
    }

    private void showSearchDevices() {
        if (searchDevicesFragment == null || !searchDevicesFragment.isAdded()) {
            try {
                searchDevicesFragment = new SearchingFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, searchDevicesFragment, "searchDevices");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * The SSID is passed under the "DID" key, so the found-device screen receives the access point
     * name, not the device ID that was searched.
     */
    private void showFoundDevices(String ssid) {
        if (foundDevicesFragment == null || !foundDevicesFragment.isAdded()) {
            try {
                Bundle bdl = new Bundle();
                bdl.putString("DID", ssid);

                foundDevicesFragment = new FoundDeviceFragment();
                foundDevicesFragment.setArguments(bdl);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, foundDevicesFragment, "foundDevices");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
            }
        }
    }

    private void showDevicesNotFound() {
        if (devicesNotFoundFragment == null || !devicesNotFoundFragment.isAdded()) {
            try {
                devicesNotFoundFragment = new NoDeviceFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, devicesNotFoundFragment,
                        "DevicesNotFound");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Returns the field itself, so callers see in-place filtering; scanCameraAps replaces the
     * reference on each scan, so a list held from before stays at its old contents.
     */
    public static List<ScanResult> getScanResults() {
        return scanResults;
    }

    public static ArrayList<FixedPacket> getWifiApList() {
        return wifiApList;
    }

    public static String getSelectedSsid() {
        return selectedSsid;
    }

    /**
     * Exactly one of isHdMode and isZenreLinMode is true for the two prefixes set in onAction; the
     * two are only checked in that order, HD first.
     */
    public static boolean isHdMode() {
        return ssidPrefix.equals("HD-");
    }

    public static boolean isZenreLinMode() {
        return ssidPrefix.equals("ZenreLin-");
    }

    /**
     * Returns the same literal that connectDevice uses as the session password and that
     * sendCredentials sends as the old password.
     */
    public static String getDefaultPassword() {
        return "123456";
    }

    /**
     * getCurrentSsid returns "" when there is no SSID or usable IP, so being disconnected counts
     * as not being on a camera network.
     */
    public static boolean isCameraNetwork() {
        return getCurrentSsid().startsWith("HD-") ||
                getCurrentSsid().startsWith("ZenreLin-");
    }

    /**
     * WiFi 相關程式
     * ==============================================================================================================================
     */
    private void initIntentFilter() {
        // Connectivity and Wi-Fi state actions are registered, but WifiStateReceiver only acts on
        // network-state and supplicant-state broadcasts.
        wifiIntentFilter = new IntentFilter();
        wifiIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        wifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
    }

    /**
     * Called from the SSID-connected search in HD mode. It opens a session authenticated with the
     * factory password and registers this activity for both data and media callbacks. The returned
     * start flag is only logged; real progress arrives later as connection-status messages on
     * ioCtrlHandler.
     */
    private boolean connectDevice(String did) {
        debugText.setText("Start connect to " + selectedSsid + " DID:" + did);

        p2pConnection = new CameraClient(appContext);
        p2pConnection.setDeviceUid(did);
        p2pConnection.setAuthPassword("123456");
        p2pConnection.setDeviceName(selectedSsid);
        p2pConnection.updateConnectUid();
        p2pConnection.addAvListener(this);
        p2pConnection.addIoListener(this);
        p2pConnection.setNetworkAvailable(true);
        return p2pConnection.startConnect(0);
    }

    /**
     * Triggered by onAction case 5. The password change and the Wi-Fi join are sent independently;
     * their replies come back as types 22 and 30 and set passwordSet and wifiSetupDone.
     */
    private void sendCredentials() {
        if (p2pConnection != null) {
            if (devicePassword != null)
                p2pConnection.changePassword("123456".getBytes(), devicePassword.getBytes());
            if (authInfo != null && wifiPassword != null)
                p2pConnection.connectWifiAp(authInfo, wifiPassword.getBytes());
        }
    }

    private void finishIfConfigured() {
        // Example: with devicePassword accepted and wifiPassword null, the wizard finishes at once
        // with waitApConnected false; with a wifiPassword it waits until the SETWIFI reply sets
        // wifiSetupDone.
        if (p2pConnection != null && passwordSet && (wifiSetupDone || wifiPassword == null)) {
            p2pConnection.stopConnect(true);
            Intent news = new Intent();
            news.putExtra("cam_name", selectedSsid);
            news.putExtra("dev_id1", p2pConnection.getDeviceUid());
            // By now the SETPASSWORD reply has replaced the auth password, so the caller receives
            // the new device password.
            news.putExtra("view_pwd", p2pConnection.getAuthPassword());
            news.putExtra("waitApConnected", wifiSetupDone);
            setResult(RESULT_OK, news);
            finish();
        }
    }

    /**
     * startScan only asks for a new scan, so getScanResults returns the results already available
     * and the list may lag one scan behind. Returns -1 when nothing was found at all, and 0 when
     * networks exist but none start with the prefix.
     */
    private int scanCameraAps(String ssidPrefix) {
        wifiManager.startScan();
        scanResults = wifiManager.getScanResults();
        if (scanResults != null && scanResults.size() > 0) {
            // Walks backwards so removing an entry does not shift entries not yet checked.
            for (int i = scanResults.size() - 1; i >= 0; i--) {
                ScanResult result = scanResults.get(i);
                if (!result.SSID.startsWith(ssidPrefix)) {
                    scanResults.remove(i);
                }
            }
            return scanResults.size();
        }

        return -1;
    }

    private void enableWifiAndWait() {
        // The wait runs off the main thread so polling the Wi-Fi state does not block the UI; the
        // result is sent back to wizardHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int i = 100;
                wifiManager.setWifiEnabled(true);
                while (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
                    try {
                        Thread.currentThread().sleep(100);
                    } catch (InterruptedException e) {
                    }
                    // The check is i-- < 0 starting at 100, so the loop stops on its 102nd pass,
                    // about 10.2 seconds of 100 ms sleeps, if Wi-Fi is still enabling.
                    if (i-- < 0)
                        break;
                }
                // Any state other than enabled after the wait, including still enabling, is
                // reported as failure.
                if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    wizardHandler.sendEmptyMessage(MSG_WIFI_ENABLED);
                } else {
                    wizardHandler.sendEmptyMessage(MSG_WIFI_FAILED);
                }
            }
        }).start();
    }

    private boolean isConnectedTo(String ssid) {
        if (!wifiManager.isWifiEnabled())
            return false;
        // Accepts the SSID with or without quotes; a null or empty SSID never counts as connected.
        if (ssid != null && ssid.length() > 0 &&
                (getCurrentSsid().equals(ssid) || getCurrentSsid().equals("\"" + ssid + "\"")))
            return true;
        return false;
    }

    private boolean enableSavedNetwork(String ssid) {
        boolean enabled = true;
        // Returns true without doing anything when already on that network, and false when no
        // saved configuration exists.
        if (!isConnectedTo(ssid)) {
            // Passing true makes findNetworkId drop the current connection before the saved entry
            // is enabled.
            int networkId = findNetworkId(ssid, true);
            if (networkId != -1) {
                enabled = wifiManager.enableNetwork(networkId, true);
                if (enabled)
                    enabled = wifiManager.reconnect();
                Log.i(TAG, "SavedSSID_Enable, " + ssid + " success:" + enabled);
            } else
                enabled = false;
        }
        return enabled;
    }

    private int connectToNewNetwork(String ssid, String pass) {
        if (!wifiManager.isWifiEnabled() || ssid == null || pass == null)
            return -1;
        int networkId = -1;
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + ssid + "\"";   //inner String is essential.
        // A key of 64 or more hex digits is stored raw as a hex key; anything else is quoted as a
        // passphrase, so "12345678" becomes "\"12345678\"".
        if (pass.matches("[0-9A-Fa-f]{64,}")) {
            // pass is a hexadecimal string
            wifiConfig.preSharedKey = pass;
        } else {
            wifiConfig.preSharedKey = "\"" + pass + "\"";
        }

        // updateNetwork runs first; a returned id is treated as an existing entry, otherwise the
        // configuration is added as a new network below.
        networkId = wifiManager.updateNetwork(wifiConfig);
        // Returns before disconnect when the phone is already on that SSID, so a working
        // connection is not dropped.
        if (isConnectedTo(ssid))
            return networkId;
        wifiManager.disconnect();
        boolean success = false;
        if (networkId != -1) {
            // network existed
            if (wifiManager.enableNetwork(networkId, true))
                success = wifiManager.reconnect();
        } else {
            networkId = wifiManager.addNetwork(wifiConfig);
            if (networkId != -1 && wifiManager.enableNetwork(networkId, true))
                success = wifiManager.reconnect();
        }
        Log.d(TAG, "connect wifi-ap SSID=" + wifiConfig.SSID +
                " netId:" + networkId + " succes=" + success);
        // The id is returned even when enabling or reconnecting failed; success is only logged.
        return networkId;
    }

    private void saveNetworkStatus() {
        ConnectivityManager connManager = (ConnectivityManager)
                appContext.getSystemService(appContext.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // Only an active Wi-Fi connection is recorded, and camera access points are skipped, so a
        // later resume while on a camera AP keeps the earlier home network id.
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            String ssid = wifiManager.getConnectionInfo().getSSID();
            ssid = ssid.replaceAll("\"", "");
            if (ssid != null && !ssid.equals("") &&
                    !ssid.startsWith("HD-") && !ssid.startsWith("ZenreLin-"))
                savedNetworkId = wifiManager.getConnectionInfo().getNetworkId();
            Log.i(TAG, "saveNetworkStatus, SSID:" + ssid + " Network Id:" + savedNetworkId);
        }
    }

    private boolean restoreNetworkStatus() {
        // With nothing saved this returns false at once; on success the id is cleared so a second
        // call does nothing.
        if (savedNetworkId == -1)
            return false;
        boolean success = wifiManager.enableNetwork(savedNetworkId, true);
        Log.i(TAG, "restoreNetworkStatus, Network Id:" + savedNetworkId + " success:" + success);
        if (success)
            savedNetworkId = -1;
        return success;
    }

    private static String getCurrentSsid() {
        String ssid = wifiManager.getConnectionInfo().getSSID();
        String ipAddress = null;
        int ipAddr = wifiManager.getConnectionInfo().getIpAddress();
        // WifiInfo gives the IPv4 address with its first octet in the low byte, so on
        // little-endian devices the bytes are reversed before building the address.
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
            ipAddr = Integer.reverseBytes(ipAddr);

        // toByteArray gives the shortest form, so an address of 0 (no IP yet) becomes one byte;
        // getByAddress rejects that length and the method returns "".
        byte[] ipByteArray = BigInteger.valueOf(ipAddr).toByteArray();

        try {
            ipAddress = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException ex) {
            Log.e("WIFIIP", "Unable to get host address.");
            ipAddress = null;
        }
        Log.v(TAG, "getNowSSID:" + ssid + " ip:" + ipAddress);
        // Quotes are stripped, so callers compare against a bare SSID.
        return !(ssid == null || ipAddress == null) ?
                ssid.replaceAll("\"", "") : "";
    }

    private boolean removeSavedNetwork(String ssid) {
        boolean success = false;
        int networkId = findNetworkId(ssid, true);
        if (networkId != -1)
            success = wifiManager.removeNetwork(networkId);
        Log.i(TAG, "disconnect & remove SSID:" + ssid + " id:" + networkId + " success:" + success);
        return success;
    }

    /**
     * Matches a saved entry by plain or quoted SSID and returns the first match. When disconnect
     * is true the current Wi-Fi link is dropped as soon as a match is found, which both callers
     * rely on before enabling or removing it.
     */
    private int findNetworkId(String ssid, boolean disconnect) {
        int networkId = -1;
        List<WifiConfiguration> wifiAps = wifiManager.getConfiguredNetworks();
        if (wifiAps != null && wifiAps.size() > 0) {
            Iterator<WifiConfiguration> itr = wifiAps.iterator();
            while (itr.hasNext()) {
                WifiConfiguration config = itr.next();
                if (config != null && (config.SSID.equals(ssid) ||
                        config.SSID.equals("\"" + ssid + "\""))) {
                    networkId = config.networkId;
                    if (disconnect)
                        wifiManager.disconnect();
                    break;
                }
            }
        }
        return networkId;
    }

    /**
     * Each registration builds a new receiver, so its connectedNotified flag starts false for
     * every connect attempt.
     */
    private void registerSsidReceiver() {
        ssidReceiver = new WifiStateReceiver();
        appContext.registerReceiver(ssidReceiver, wifiIntentFilter);
    }

    /**
     * Called from onDestroy, the search timeout and the receiver itself, so the null check and the
     * reset to null make repeated calls harmless.
     */
    private void unregisterSsidReceiver() {
        debugText.setText("");
        if (ssidReceiver != null)
            try {
                appContext.unregisterReceiver(ssidReceiver);
                ssidReceiver = null;
            } catch (IllegalStateException e) {
                Log.e(TAG, "unRegisterSsidReceiver IllegalStateException:" + e.toString());
            } catch (Exception e) {
                Log.e(TAG, "unRegisterSsidReceiver Exception:" + e.toString());
            }
    }

    /**
     * Three outcomes: a non-empty list goes straight to the search screen; an immediate rescan
     * that finds a match does the same; otherwise a countdown rescans every second until an AP
     * appears or time runs out.
     */
    private void searchDevices() {
        if (scanResults != null && scanResults.size() > 0)
            showSearchDevices();
        else {
            int count = scanCameraAps(ssidPrefix);

            Log.w(TAG, "searchDevices, scan result list not found. rescan soft ap:" + count);
            if (count > 0)
                showSearchDevices();
            else {
                cancelCountdown();
                showSearchingProgress();
                // An 11-second timer with 1-second ticks; the shown number starts at 10 and drops
                // by one per tick.
                countDownTimer = new SnapshotCountDownTimer(11 * 1000, 1000) {
                    int countdown = 10;

                    @Override
                    public void onTick(long millisUntilFinished) {
                        countdownText.setText(String.valueOf(countdown));
                        countdown--;
                        // Rescans on every tick; cancel stops the timer so onFinish does not send
                        // the timeout after a match.
                        if (scanCameraAps(ssidPrefix) > 0) {
                            hideSearchingProgress();
                            showSearchDevices();
                            cancel();
                        }
                    }

                    @Override
                    public void onFinish() {
                        hideSearchingProgress();
                        countdownText.setText("");
                        // The timeout unregisters the receiver and shows the not-found screen
                        // through wizardHandler.
                        wizardHandler.sendEmptyMessage(MSG_SEARCHING_TIMEOUT);
                    }
                }.start();
            }
        }
    }

    private void showSearchingProgress() {
        if (progressAnimation != null) {
            debugText.setText(getString(R.string.setting_wizard_searching_for_camera));
            debugLayout.setBackgroundColor(0xfff8ba00);
            progressAnimation.start();
            debugText.setVisibility(View.VISIBLE);
            progressImage.setVisibility(View.VISIBLE);
        }
    }

    private void hideSearchingProgress() {
        if (progressAnimation != null) {
            debugLayout.setBackgroundColor(0);
            progressAnimation.stop();
            debugText.setVisibility(View.INVISIBLE);
            progressImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Nulls the field after cancelling, so a later call is a no-op and a new timer can be started
     * safely.
     */
    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
            countdownText.setText("");
        }
    }

    /**
     * 此處是Camera 通訊的結果，CMD收到相關資訊後系統會通知這返回值
     * 看Camera目前的狀況
     * (ex:要求camera做什麼事情=>給CMD=>會回傳給這裏是否有成功等相關回應)
     */
    @Override
    public void onDataReceived(int type, Object source, byte[] data) {
        // The camera callback is packed into a Message so ioCtrlHandler handles it on the main
        // thread, where the views it touches may be changed.
        Message msg = ioCtrlHandler.obtainMessage();
        msg.what = type;
        msg.obj = source;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        ioCtrlHandler.sendMessage(msg);
    }

    @Override
    public void onVideoData(int type, Object source, int outType, int outSize) {
        // Uses the same handler as data callbacks, so video types not listed in its switch fall to
        // the default branch and only refresh the debug text.
        Message msg = ioCtrlHandler.obtainMessage();
        msg.what = type;
        msg.arg1 = outType;
        msg.arg2 = outSize;
        msg.obj = source;
        ioCtrlHandler.sendMessage(msg);
    }

    @Override
    public void onAction(Bundle bundle) {
        // Actions from the fragments: 1 add screen, 2 search, 3 existing-device settings, 4 join a
        // camera AP, 5 send credentials, 6 rescan and return to the mode's first screen, 7 scan
        // through the handler, 8 and 9 pick the HD or ZenreLin mode.
        int action = bundle.getInt("action");
        switch (action) {
            case 1:
                showAddDevices();
                break;
            case 2:
                searchDevices();
                break;
            case 3:
                startActivityForResult(new Intent(this, ActivitySetting.class), 0);
                Log.d(TAG, "fragmentCallBack ADD_EXIST_DEVICES");
                break;
            case 4:
                Log.d(TAG, "fragmentCallBack CONNECT_SOFT_AP");
                // The index must refer to the current filtered scanResults; a rescan between
                // listing and choosing can change which SSID it points to.
                selectedSsid = scanResults.get(bundle.getInt("index")).SSID;
                // A saved configuration for the AP is tried first; only when none exists, or
                // enabling it fails, is a new one added with defaultPassword.
                if (!enableSavedNetwork(selectedSsid))
                    connectToNewNetwork(selectedSsid, defaultPassword);
                // The receiver is registered after the connect request; its first CONNECTED
                // broadcast for selectedSsid sends MSG_SSID_CONNECTED.
                registerSsidReceiver();
                cancelCountdown();
                // 等待連上 camera 的 AP，逾時則視為找不到裝置
                countDownTimer = new SnapshotCountDownTimer(50 * 1000, 1000) {
                    int countdown = 49;

                    @Override
                    public void onTick(long millisUntilFinished) {
                        countdownText.setText(String.valueOf(countdown));
                        countdown--;
                    }

                    @Override
                    public void onFinish() {
                        countdownText.setText("");
                        wizardHandler.sendEmptyMessage(MSG_SEARCHING_TIMEOUT);
                    }
                }.start();
                break;
            case 5:
                sendCredentials();
                break;
            case 6:
                scanCameraAps(ssidPrefix);
                // Returns to the screen of the current mode after rescanning with the current
                // prefix.
                if (isHdMode()) {
                    showAddDevices();
                    break;
                }
                if (isZenreLinMode()) {
                    showSensorDevices();
                }
                break;
            case 7:
                wizardHandler.sendEmptyMessage(MSG_START_SEARCHING);
                break;
            case 8:
                // Writing the static prefix here changes the mode for this and any later wizard
                // instance, and for every later scan filter.
                ssidPrefix = "HD-";
                scanCameraAps(ssidPrefix);
                showAddDevices();
                break;
            case 9:
                ssidPrefix = "ZenreLin-";
                scanCameraAps(ssidPrefix);
                showSensorDevices();
                break;
            default:
                break;
        }
    }

    /**
     * Stops the running countdown so a timeout cannot replace the dialog's screen. The OK button
     * returns to the current mode's first screen.
     */
    protected void showErrorDialog(CharSequence title, String content) {
        cancelCountdown();
        new CustomDialogBuilder(this)
                .setTitle(title)
                .setContent(content)
                .setLeftButton(getText(R.string.btn_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isHdMode()) {
                            showAddDevices();
                        } else if (isZenreLinMode()) {
                            showSensorDevices();
                        }
                    }
                })
                .show();
    }

    @Override
    public void onSnapshot(Bitmap bitmap, Object source) {
        // ignores
    }

    @Override
    public void onAudioData(int type, Object source, int outType, int outSize) {
        // ignores
    }

    @SuppressLint("HandlerLeak")
    private Handler ioCtrlHandler = new Handler() {
        VelvaLia camera = null;
        private String message = "";

        @Override
        public void handleMessage(Message msg) {
            // The camera is taken from each message's source, so stopConnect in case 5005 acts on
            // the session that reported the failure.
            camera = (VelvaLia) msg.obj;
            Bundle data = msg.getData();
            byte[] result = null;
            if (data != null)
                result = data.getByteArray("data");

            switch (msg.what) {
                // 連接狀態(密碼錯誤)
                case 5004:
                    Log.d(TAG, "ioCtrlHandler, CONN_INFO_CONNECT_WRONG_PWD");
                    showErrorDialog(
                            getText(R.string.tips),
                            getText(R.string.info_connect_wrong_pwd).toString());
                    break;
                // 連接狀態(連線中)
                case 5001:
                    message = "ioCtrlHandler, CONN_INFO_CONNECTING";
                    break;
                // 連接狀態(不正確的DID)
                case 5003:
                    showErrorDialog(getText(R.string.tips), "CONNECT_WRONG_DID");
                    break;
                // 連接狀態(Fail)-> 直接結束
                case 5005:
                    if (camera != null)
                        camera.stopConnect(true);
                    showErrorDialog(getText(R.string.tips),
                            getText(R.string.Connect_Fail).toString());
                    break;
                // 連接狀態(Closed)
                case 5006:
                    message = "ioCtrlHandler, CONN_INFO_SESSION_CLOSED";
                    Log.w(TAG, message);
                    break;
                // 連接狀態(連上camera)
                // 當初始化CMD成功後系統會透過這裏來通知
                case 5009:
                    message = "Connected, fetching WiFi list";
                    // Asks the newly connected camera for its Wi-Fi status.
                    if (camera != null)
                        camera.fetchWifiStatus(true);
                    break;
                // 裝置資訊回應
                case 6:
                    message = "ioCtrlHandler, IOCTRL_TYPE_DEVINFO_RESP";
                    break;
                // camera 回傳的 WiFi AP 列表
                case 28:
                    // Reads the record count from the first 4 bytes; a missing or shorter payload
                    // counts as zero records.
                    final int count = (result != null && result.length >= 4) ?
                            ByteUtils.readInt(result, 0) : 0;
                    // Each record takes itemLength bytes after the 4-byte header, but only its
                    // first 36 bytes are read.
                    final int itemLength = FixedPacket.getPacketSize();
                    wifiApList.clear();
                    message = "IOCTRL_TYPE_LISTWIFIAP_RESP, count=" + count + ", data.length=" +
                            (result != null ? result.length : 0);
                    // 40 is the 4-byte header plus the 36 bytes read from the first record.
                    if (count > 0 && result.length >= 40) {
                        for (int i = 0; i < count; i++) {
                            // Example: record 0 starts at byte 4 and record 1 at 4 + itemLength;
                            // the loop stops at the first record whose 36 bytes would run past the
                            // payload.
                            int offset = 4 + i * itemLength;
                            if (offset < 0 || offset + 36 > result.length)
                                break;
                            byte[] bs = new byte[32];
                            Arrays.fill(bs, (byte) 0);
                            // Only 31 bytes go into the zeroed 32-byte buffer, so the name buffer
                            // always ends in a zero byte.
                            System.arraycopy(result, offset, bs, 0, 31);
                            // The four bytes after the name are passed to FixedPacket as separate
                            // values in payload order.
                            wifiApList.add(new FixedPacket(bs,
                                    result[offset + 32],
                                    result[offset + 33],
                                    result[offset + 34],
                                    result[offset + 35]));
                        }
                    }
                    // 收到WIFI資料後要停止Handler倒數
                    cancelCountdown();
                    // The found screen is shown only when a P2P session exists, which is the case
                    // only on the HD path.
                    if (p2pConnection != null) {
                        showFoundDevices((selectedSsid));
                    }

                    break;
                // 設定特徵碼後回傳狀態(SetPassword)
                case 22:
                    message = "SETPASSWORD_RESP";
                    // A first byte of zero counts as success; any other value leaves passwordSet
                    // false and the wizard keeps waiting.
                    if (result != null && result[0] == 0) {
                        passwordSet = true;
                        if (p2pConnection != null)
                            p2pConnection.setAuthPassword(devicePassword);
                        finishIfConfigured();
                    }
                    break;
                // 設定WIFI後回傳狀態(SetWIFI)
                case 30:
                    message = "SETWIFI_RESP";
                    if (result != null) {
                        Log.v(TAG, "ioCtrlHandler, IOCTRL_TYPE_SETWIFI_RESP result:" +
                                (result[0] & 0xFF));
                        // Any reply counts as done; the result byte is only logged.
                        wifiSetupDone = true;
                        finishIfConfigured();
                    }
                    break;
                default:
                    debugText.setText(message);
                    break;
            }
        }


    };

    @SuppressLint("HandlerLeak")
    private Handler wizardHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_SEARCHING:
                    scanCameraAps(ssidPrefix);
                    break;
                case MSG_SEARCHING_TIMEOUT:
                    unregisterSsidReceiver();
                    showDevicesNotFound();
                    break;
                case MSG_WIFI_ENABLED:
                    if (wifiProgressDialog != null && wifiProgressDialog.isShowing())
                        wifiProgressDialog.dismiss();
                    scanCameraAps(ssidPrefix);
                    break;
                case MSG_WIFI_FAILED:
                    if (wifiProgressDialog != null && wifiProgressDialog.isShowing())
                        wifiProgressDialog.dismiss();
                    return;
                case MSG_SSID_CONNECTED:
                    Log.d(TAG, "wizardHandler, device connected start search DID");
                    // The search is posted to the main thread; each searchLAN call blocks it until
                    // the call returns.
                    Handler mHandler = new Handler();
                    mHandler.post(new Runnable() {
                        // Up to 18 empty searches are retried; cnt drops only on an empty result.
                        int cnt = 18;

                        @Override
                        public void run() {
                            while (cnt > 0) {
                                boolean isDeviceStarted = false;
                                boolean sameDevice = false;
                                LinkedList<SearchLAN_Result> list = SearchDID.searchLAN(3, 150);
                                if (list.size() < 1) {
                                    Log.w(TAG, "Handler, SEARCH_DID result size:" + list.size() + " retry:" + cnt);
                                    cnt--;
                                    continue;
                                }
                                // Compares only the first device found with the cameras already
                                // listed in ActivityMain; on a match the dialog's OK ends the
                                // wizard with RESULT_CANCELED.
                                if (ActivityMain.cameras.size() > 0) {
                                    for (VelvaLia camera : ActivityMain.cameras) {
                                        if (camera.getDeviceUid().equalsIgnoreCase(list.get(0).getDevId())) {
                                            sameDevice = true;
                                            new CustomDialogBuilder(FragmentActivityWizard.this)
                                                    .setTitle(getText(R.string.tips))
                                                    .setContent(getText(R.string.tips_same_did))
                                                    .setLeftButton(getText(R.string.btn_ok),
                                                            new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    setResult(RESULT_CANCELED);
                                                                    finish();
                                                                }
                                                            })
                                                    .show();
                                            break;
                                        }
                                    }
                                } else
                                    VelvaLia.initPppp();

                                // The HD path opens the P2P session here. The ZenreLin path hands
                                // the DID to OmguardWebController and moves on to
                                // SelectWifiNetworkActivity.
                                if (sameDevice == false) {
                                    if (isHdMode()) {
                                        isDeviceStarted = connectDevice(list.get(0).getDevId());
                                    } else if (isZenreLinMode()) {
                                        // Keeping the phone on the camera AP matters because the
                                        // next activity talks to the device over that network.
                                        shouldRestoreNetwork = false;
                                        OmguardWebController command = WebAccountHelper.getInstance
                                                (FragmentActivityWizard.this);
                                        WebAccountHelper.setAccount(selectedSsid);
                                        command.setDeviceId(list.get(0).getDevId());
                                        command.setDeviceCode(getString(R.string.device_default_security_psw));
                                        Intent intent = new Intent();
                                        intent.setClass(FragmentActivityWizard.this,
                                                SelectWifiNetworkActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                                Log.d(TAG, "Handler, DID =" + list.get(0).getDevId() + " size:" + list.size() + " started?" + isDeviceStarted);
                                // Leaves the retry loop after the first non-empty result, whether
                                // or not a connection was started.
                                break;

                            }
                            Log.d(TAG, "Handler, SEARCH_DID End retry countdown:" + cnt);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Watches for the phone reaching the selected camera AP and shows supplicant progress in
     * debugText.
     */
    private class WifiStateReceiver extends BroadcastReceiver {
        boolean connectedNotified = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                    // The phone reported a connection to another network, so the saved entry for
                    // the camera AP is enabled again and the next broadcast is awaited.
                    if (!getCurrentSsid().equals(selectedSsid)) {
                        Log.w(TAG, (getCurrentSsid() + " Connect failure ip:" +
                                wifiManager.getConnectionInfo().getIpAddress()));
                        enableSavedNetwork(selectedSsid);
                        return;
                    }
                    // Only the first matching broadcast starts the device search;
                    // connectedNotified stops repeats before unregistering takes effect.
                    if (!connectedNotified) {
                        connectedNotified = true;
                        // The 1-second delay gives the new link time before the LAN search begins.
                        wizardHandler.sendEmptyMessageDelayed(MSG_SSID_CONNECTED, 1000);
                        unregisterSsidReceiver();
                    }
                    Log.i(TAG, (getCurrentSsid() + " CONNECTED ip:" +
                            wifiManager.getConnectionInfo().getIpAddress()));
                }
            }
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                WifiInfo ssid = wifiManager.getConnectionInfo();
                SupplicantState supplicantState = ssid.getSupplicantState();
                String s = "";
                if (supplicantState == SupplicantState.ASSOCIATED) {
                    s = "正在連結(ASSOCIATED)...";
                } else if (supplicantState.toString().equals("AUTHENTICATING")) {
                    s = "正在驗證(AUTHENTICATING)";
                } else if (supplicantState == SupplicantState.ASSOCIATING) {
                    s = "正在連接(ASSOCIATING)...";
                } else if (supplicantState == SupplicantState.COMPLETED) {
                    s = "正在獲取IP位址...";
                } else if (supplicantState == SupplicantState.DISCONNECTED) {
                    s = "已斷開(DISCONNECTED)";
                } else if (supplicantState == SupplicantState.DORMANT) {
                    s = "暫停活動";
                } else if (supplicantState == SupplicantState.FOUR_WAY_HANDSHAKE) {
                    s = "正在連接(FOUR_WAY_HANDSHAKE)...";
                } else if (supplicantState == SupplicantState.GROUP_HANDSHAKE) {
                    s = "正在連接(GROUP_HANDSHAKE)...";
                } else if (supplicantState == SupplicantState.INACTIVE) {
                    s = "已斷開(INACTIVE)";
                } else if (supplicantState == SupplicantState.INVALID) {
                    s = "無效(INVALID)";
                } else if (supplicantState == SupplicantState.SCANNING) {
                    s = "正在掃描(SCANNING)...";
                } else if (supplicantState == SupplicantState.UNINITIALIZED) {
                    s = "未初始化(UNINITIALIZED)";
                } else {
                    s = "unkown";
                }
                debugText.setText(s);

                Log.v(TAG, "SUPPLICANT_STATE_CHANGED_ACTION:" + ssid.getSSID() + ", state:" + s);
                // ERROR_AUTHENTICATING(wrong password)
                if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) ==
                        WifiManager.ERROR_AUTHENTICATING) {
                    Log.e(TAG, "***** SSID_ConncetReceiver, ERROR_AUTHENTICATING *****");
                    wizardHandler.sendEmptyMessage(MSG_AUTHENTICATION_ERROR);
                }
            }
        }
    }



}
