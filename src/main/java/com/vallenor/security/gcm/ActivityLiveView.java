/*
 * Shows the live stream of one camera taken from ActivityMain.cameras and offers that camera's
 * controls: snapshot, sound, SD recording, PTZ presets, intercom, door locks, light and
 * arm/disarm. onCreate reads the intent extras, looks up the views and decides whether the
 * spherical player is used. Each onResume calls displayAV, which binds curCamera to one of three
 * renderers, registers this activity as listener, connects if needed and starts the stream;
 * onPause undoes this in quitView. Camera callbacks only wrap their arguments in Messages for
 * uiHandler, whose handleMessage applies status, resolution, preset, recording and alarm updates
 * on the UI thread. A one-second RepeatingTimer drives onTick, and state is also shared through
 * static fields of ActivityMain and VelvaLia such as liveViewMode, netInfoEnabled, hwDecoding and
 * audioMuted.
 */
package com.vallenor.security.gcm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Animatable;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.AVS360.Avisonic.player.SphericalVideoPlayer;
import com.dialog.CustomDialogBuilder;
import com.melvenia.quickaction.QuickActionItem;
import com.melvenia.quickaction.QuickActionPopup;
import com.p2p.device.ByteUtils;
import com.p2p.device.ControlState;
import com.p2p.device.FileEntry;
import com.p2p.device.SensorData;
import com.p2p.device.SensorParser;
import com.velvalia.DataCallback;
import com.velvalia.MediaCallback;
import com.velvalia.VelvaLia;
import com.velvalia.liveview.TouchedTextureView;
import com.velvalia.liveview.TouchedView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The three interfaces are the activity's inputs: TickListener receives the periodic onTick from
 * sessionHandler, while MediaCallback and DataCallback receive camera events that are repacked as
 * Messages for uiHandler, so all view updates happen in handleMessage rather than in the
 * callbacks.
 */
public class ActivityLiveView extends Activity implements RepeatingTimer.TickListener, MediaCallback, DataCallback {

    String tag = ActivityLiveView.class.getSimpleName();

    /**
     * Public and static, so other classes can read the current orientation; applyOrientationLayout
     * is the only writer shown and sets it to the negation of its portrait flag.
     */
    public static boolean isLandscape = false;
    /**
     * Static handle to the loading dialog opened in onCreate; it is closed by the countdown in
     * onCreate, or earlier by the first accepted resolution change in handler case 5112.
     */
    public static ProgressDialog loadingDialog;

    /**
     * Fixed at false here; it gates extra logging, the debug copy captured by two listeners when
     * they are constructed, and whether the camera info area gets its long-click listener.
     */
    boolean debugMode = false;
    /**
     * Re-read from MainApplication on every onResume; when the spherical player is not used, true
     * selects TouchedTextureView and false selects TouchedView for rendering and for snapshots.
     */
    private boolean useTextureMode = false;
    /**
     * Set once the low-frame-rate alert has fired so onTick fires it at most once, and cleared
     * again in handler case 5112 when a new resolution arrives.
     */
    private boolean ringPlayed = false;
    /**
     * Mirrors the camera's alarm state: case 189 copies it from the device, case 187 flips it
     * after an accepted change, and armListener requests the opposite of its current value.
     */
    private boolean alarmArmed = false;
    /**
     * Tracks the light mode toggled by lightListener; it decides which byte the next light command
     * sends and which icon and label updateLightButton shows.
     */
    private boolean lightAuto = true;
    /**
     * Taken from the "LiveViewType" extra, default 1; it is passed to startAv, copied into
     * ActivityMain.liveViewMode, and refreshUi only configures the feature controls when it is 1.
     */
    private int liveViewType = 1;
    /**
     * Starts at -1 but onCreate replaces it with the "CamIndex" extra, default 0; it becomes the
     * spinner selection and the byte-sized channel argument of startAv.
     */
    private int camIndex = -1;

    private final int maxRetries = 5;

    /**
     * Counts timer ticks so onTick can run the frame-rate and net-speed step on every second tick;
     * it is reset to 0 there and in displayAV.
     */
    private int frameCounter = 0;
    /**
     * Counts timer ticks towards the ten-tick check in onTick; the adjust-video dialog also resets
     * it so the next check is a full ten ticks away.
     */
    private int tickCounter = 0;
    private int sessionCount = 0;

    /**
     * Filled from the device's reply in handler case 181; element i is treated as preset slot i,
     * whose isActive flag decides whether the go-to row for that preset is usable and whether the
     * back prompt appears.
     */
    private List<SensorData> sensorList = null;

    private RelativeLayout   titleLayout = null;
    private LinearLayout viewAreaLayout = null;
    private LinearLayout    offlineLayout = null;
    private LinearLayout    cameraIndexLayout = null;
    private LinearLayout    backgroundLayout = null;
    private LinearLayout    functionsLayout = null;
    private RelativeLayout conversationLayout = null;
    private LinearLayout cameraInfoLayout = null;
    private LinearLayout recordingNowLayout = null;
    private TouchedView touchedView = null;
    private TouchedTextureView textureView = null;

    /**
     * Position of the camera in ActivityMain.cameras, from the "index" extra; -1 or an
     * out-of-range value makes displayAV finish the activity.
     */
    private int curIndex = -1;
    /**
     * The camera being shown; set by displayAV and used by nearly every listener and handler case,
     * most of which check it for null first.
     */
    VelvaLia curCamera = null;
    /**
     * Built once from the camera list and reused, so later refreshUi calls only reattach it to the
     * spinner.
     */
    private ArrayAdapter<String> cameraIndexAdapter;

    private TextView    cameraNameText = null;
    private TextView    connectStatusText = null;
    private TextView    resolutionText = null;
    private TextView    sessionInfoText = null;
    private TextView    soundText = null;
    private Button  snapshotButton = null;
    private Button  soundButton = null;
    private Button  recButton = null;
    private Button  ptzZeroButton = null;
    private Button  intercomButton = null;
    private Button  doorLock1Button = null;
    private Button  doorLock2Button = null;
    private Button  backButton = null;
    private Button  videoButton = null;
    private Button  adjustVideoButton = null;
    private LinearLayout intercomLayout = null;
    private LinearLayout doorLock1Layout = null;
    private LinearLayout doorLock2Layout = null;
    private Spinner cameraIndexSpinner;

    private ImageView armImage;

    private ImageView   intercomBigImage = null;
    private ImageView   ptArrowUp = null;
    private ImageView   ptArrowDown = null;
    private ImageView   ptArrowLeft = null;
    private ImageView   ptArrowRight = null;
    private ImageView   usingIntercomImage = null;

    private RelativeLayout autoRegulationLayout = null;
    private LinearLayout adjustVideoLayout;
    private LinearLayout ptzLayout = null;
    private LinearLayout armDisarmLayout;

    private TextView    titleText = null;

    /**
     * Starts false, is forced true for device type 33 in initialSetup, and is flipped by
     * soundToggleListener; when false, displayAV stops audio playback after starting the stream.
     */
    private boolean soundOn = false;
    private boolean ptzActive = false;

    /**
     * Portrait size of the video area; computeViewSize replaces these ActivityMain defaults from
     * the screen width and device type, and handler case 5112 recomputes the height from the real
     * video aspect.
     */
    private int fullWidth = ActivityMain.displayWidth;
    private int     fullHeight = ActivityMain.displayHeight169;
    /**
     * Direction byte from handler case 9; values 1 to 4 select the up, down, left or right arrow
     * in showPtzArrow and any other value shows none.
     */
    private int     ptzDirection = 0;
    /**
     * -1 until handler case 5111 delivers it; updateSessionInfo shows a direct-connection label
     * for 0, a relay label for 1, and returns without output for anything else.
     */
    private int     connectionType = -1;
    private int     connectionCount = 0;
    private int     videoWidth = 0;
    private int     videoHeight = 0;
    /**
     * Frames counted by increaseAvCount since the last updateFrameRate; any value above 0 lets the
     * countdown in onCreate close the loading dialog.
     */
    private int     frameCountInterval = 0;
    /**
     * Number of consecutive frame-rate windows below 5 fps; onTick fires the alert once it exceeds
     * 5, so six slow two-tick windows in a row are needed.
     */
    private int     lowFrameRateCount = 0;
    private double  frameRate = 0.0D;

    /**
     * Holds the camera's received byte total at the previous two-tick step, despite the name;
     * onTick subtracts it from the new total to get the speed.
     */
    private long    lastFrameBytesTime = 0;
    private long    currentBytesTime = 0;
    private long    netSpeed = 0;
    /**
     * Taken from the "PlaybackTime" extra, default 0, and passed unchanged to startAv.
     */
    private long    playbackTime = 0;

    /**
     * Calls back into onTick; displayAV starts it with 1000 and onPause stops it, so ticks only
     * run while the activity is resumed.
     */
    protected RepeatingTimer sessionHandler = new RepeatingTimer(this);

    /**
     * Last recording status from handler case 5114; recordListener refuses to start recording
     * while it is 1, 2 or 3.
     */
    private int recordingState = 0;

    /**
     * Preset slot numbers; the same values serve as sensorList indexes and as the parameter of
     * channel controls 13 and 12.
     */
    private int       ptzPoint1 = 0;
    private int       ptzPoint2 = 1;
    private int       ptzPoint3 = 2;

    /**
     * Popups for the PTZ preset menus built by setupRecordMenus; which ones exist depends on
     * ActivityMain.listColumns, and onConfigurationChanged dismisses any that are set.
     */
    private QuickActionPopup menuRecordMenu = null;
    private QuickActionPopup menuPrimary = null;
    private QuickActionPopup menuSecondary = null;

    /**
     * Counts taps on the camera info area; infoClickListener toggles ActivityMain.netInfoEnabled
     * when it reaches 10 and starts over.
     */
    public long   adminTapCount = 0;
    /**
     * Kept so that handler case 187 can dismiss the password dialog once the device accepts the
     * arm/disarm change; a rejected change leaves it open.
     */
    private CustomDialogBuilder adminPasswordDialog = null;

    Context context;

    /**
     * Keeps the screen on, shows the loading dialog, reads the intent extras and builds the views;
     * the stream itself is started later by onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;

        // Show Loading progress
        loadingDialog = ProgressDialog.show(context, getString(R.string.btn_load), getString(R.string.btn_load) + "...", true);
        // Checks every 100 ms for five seconds: the first tick after a frame has been counted
        // closes the loading dialog, and onFinish closes it anyway if no frame ever arrived.
        new CountDownTimer(5000, 100) {
            public void onTick(long millisUntilFinished) {
                if(frameCountInterval > 0 && loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
            public void onFinish() {
                if(loadingDialog != null) loadingDialog.dismiss();
            }
        }.start();

        Intent intent = getIntent();
        // With the default -1, or any index outside ActivityMain.cameras, initialSetup skips the
        // camera setup and displayAV finishes the activity.
        curIndex = intent.getIntExtra("index", -1);
        liveViewType = intent.getIntExtra("LiveViewType", 1);
        camIndex = intent.getIntExtra("CamIndex", 0);
        playbackTime = intent.getLongExtra("PlaybackTime", 0);

        // initViews must run first, because initialSetup and setupSphericalPlayer use
        // sphericalPlayer, which initViews looks up.
        initViews();
        initialSetup();

    }

    /**
     * Decides, from the camera's config, whether the spherical player is used and sizes the video
     * area; an invalid index leaves useSphericalPlayer false.
     */
    private void initialSetup() {
        if(debugMode) Log.d(tag, "initialSetup(): ");

        if(curIndex >= 0 && ActivityMain.cameras.size() > curIndex) {
            // The spherical path needs both a spherical device config and an SDK level above 21;
            // otherwise the texture or plain view is used.
            useSphericalPlayer = ActivityMain.cameras.get(curIndex).deviceConfig.isSpherical()
                    && Build.VERSION.SDK_INT > 21;
            // Device type 33 starts with sound on, and refreshUi and applyOrientationLayout show
            // the conversation layout instead of the camera info for it.
            if(ActivityMain.cameras.get(curIndex).getDeviceType() == 33) {
                soundOn = true;
            }
            computeViewSize();
        }

        if (useSphericalPlayer){
            setupSphericalPlayer();
        }
    }

    private boolean useSphericalPlayer;
    /**
     * Looked up in initViews; shown and bound only when useSphericalPlayer is true, but also
     * null-checked in several places.
     */
    private SphericalVideoPlayer sphericalPlayer;

    /**
     * Loads the player's parameters from the raw setting_single resource and ties the renderer's
     * life to the player's surface; an IOException while reading is printed and setup continues.
     */
    private void setupSphericalPlayer(){
        InputStream inputStream = getApplicationContext()
                .getResources().openRawResource(R.raw.setting_single);
        try {
            sphericalPlayer.setParameter(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        sphericalPlayer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
                // uiHandler is handed to the renderer; handler case 1 then gives curCamera the
                // player's decode surface.
                sphericalPlayer.initRenderer(surface, w, h,
                        ActivityLiveView.this.uiHandler);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            // Returning false leaves release of the SurfaceTexture to the caller, per the
            // TextureView contract, after the renderer has been released.
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                sphericalPlayer.releaseRenderer();
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(tag, "onStart");
    }

    /**
     * Order matters: hwDecoding and useTextureMode must be settled before displayAV picks a
     * renderer, and refreshUi needs the curCamera that displayAV sets.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(tag, "onResume");
        MainApplication mApp = (MainApplication) getApplication();
        // Read on every resume, so a setting changed elsewhere takes effect the next time the
        // activity comes to the front.
        useTextureMode = mApp.isLiveviewHwDecodeOn();

        if (useSphericalPlayer){
            // VelvaLia.hwDecoding is static and shared by all cameras. quitView restores it to the
            // texture-mode setting.
            VelvaLia.hwDecoding = true;
        }

        displayAV();

        // Runs after displayAV so curCamera is set for the device-type and spherical sizing in
        // applyOrientationLayout.
        applyOrientationLayout(ActivityMain.isPortrait(this));

        refreshUi();
    }

    /**
     * Starts the live session: resolves curCamera, registers listeners, connects, binds the
     * renderer, starts AV and the tick timer. It runs on every resume and again from handler case
     * 5009, so the whole sequence repeats when the connection comes up.
     */
    private void displayAV() {
        Log.v(tag, "displayAV, m_curIndex=" + curIndex + " m_curCamera=" + curCamera);
        if(curIndex >= 0 && curIndex < ActivityMain.cameras.size()) {
            curCamera = ActivityMain.cameras.get(curIndex);
        }else{
            this.finish();
            return;
        }

        // Zeroing the frame count keeps the loading-dialog countdown and frame rate from using
        // frames of an earlier session.
        frameCountInterval = 0;
        // Shared with other classes; the spinner listener and handler case 5114 only act while it
        // is 1.
        ActivityMain.liveViewMode = liveViewType;
        cameraIndexSpinner.setEnabled(true);
        cameraIndexSpinner.setSelection(camIndex);
        // The listeners are registered before startConnect, so connection status messages from the
        // new attempt reach uiHandler.
        curCamera.addAvListener(this);
        curCamera.addIoListener(this);
        if (curCamera != null && !curCamera.isConnected()) {
            curCamera.startConnect(0);
        }
        // The device answers with message 189, which shows the arm/disarm control and sets its
        // image.
        if(curCamera.deviceConfig.isAlarmEnabled() ) curCamera.fetchArmSetting();

        // Exactly one renderer is visible: the spherical player, the texture view bound with its
        // surface listener, or the plain view attached to the camera; the other two are hidden.
        if(useSphericalPlayer){
            sphericalPlayer.setVisibility(View.VISIBLE);
            touchedView.setVisibility(View.GONE);
            textureView.setVisibility(View.GONE);
        }else{
            sphericalPlayer.setVisibility(View.GONE);
            //Bind View

            if(useTextureMode){
                touchedView.setVisibility(View.GONE);
                textureView.setVisibility(View.VISIBLE);
                textureView.setSurfaceTextureListener(
                        new TouchedTextureView.SurfaceListener(textureView));
                textureView.bind(curCamera, 0);
            }else{
                touchedView   .setVisibility(View.VISIBLE);
                touchedView   .attachCamera(curCamera, 0);

                textureView.setVisibility(View.GONE);
                textureView.setSurfaceTextureListener(null);
            }
        }

        // Started after the renderer is bound, so decoded frames have a target from the first
        // frame.
        startPlayVideo();

        // The reply arrives as message 181 and fills sensorList, which the PTZ dialog and the back
        // prompt depend on.
        if(curCamera.deviceConfig.isPtzSupported()) curCamera.fetchSensorList();

        // Drives onTick. It is stopped again in onPause.
        sessionHandler.start(1000);

        // With sound off, the calling thread waits 500 ms after starting AV and then stops audio
        // playback.
        if(!soundOn) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            curCamera.stopAudioPlayback();
        }

        frameCounter = 0;

    }

    /**
     * Asks the camera to start streaming with the live-view type, lite mode, channel and playback
     * time; does nothing but log when no camera is set.
     */
    private void startPlayVideo() {
        if(curCamera == null) {
            Log.w(tag, "startPlayVideo, camera == null");
            return;
        }
        // Set before startAv; quitView sets it back to false when the view is left.
        curCamera.mediaPaused = true;

        // Lite mode 3 while the network info is hidden and a stream mode is set
        int enableLite = 0;
        // For example, with network info hidden and sessionMode 2, lite mode 3 is requested; with
        // network info shown, or sessionMode 0, it stays 0.
        if (!ActivityMain.netInfoEnabled &&
                curCamera.sessionMode != 0) {
            enableLite = 3;
        }
        curCamera.startAv(liveViewType, enableLite, (byte) camIndex, playbackTime, true);

    }

    /**
     * Tears down in reverse of onResume: quitView detaches the renderer and stops AV, then the
     * tick timer is stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(tag, "onPause");
        quitView();

        sessionHandler.stop();
    }
    /**
     * Builds the PTZ preset popups according to ActivityMain.listColumns: 0 gives one record/reset
     * pair, 1 gives a flat menu of three pairs, and 2 gives a chooser that opens a record menu or
     * a go-to menu. Control 13 is the one recordPreset sends and 12 the one goToPreset sends.
     */
    public void setupRecordMenus() {
        if(ActivityMain.listColumns == 0) {
            QuickActionItem record       = new QuickActionItem(1, getText(R.string.tips_record_pt).toString(), getResources().getDrawable(android.R.drawable.ic_menu_save));
            QuickActionItem reset        = new QuickActionItem(2, getText(R.string.tips_reset_pt).toString(), getResources().getDrawable(android.R.drawable.ic_menu_revert));

            menuPrimary = new QuickActionPopup(context, 1);

            menuPrimary.addItem(record);
            menuPrimary.addItem(reset);

            menuPrimary.setOnActionSelectedListener(new QuickActionPopup.OnActionSelectedListener() {
                @Override
                public void onActionSelected(QuickActionPopup quickActionPopup, int pos, int actionId) {
                    if(pos == 0) {
                        // In the single-pair layout the preset parameter is fixed at 1, not taken
                        // from ptzPoint1.
                        if(curCamera != null) curCamera.sendChannelControl(13, 1);
                    } else if(pos == 1) {
                        if(curCamera != null) curCamera.sendChannelControl(12, 1);
                    }
                }
            });
        } else
        if(ActivityMain.listColumns == 1) {
            // Six items in record/go-to pairs: even positions send control 13 and odd positions
            // send control 12, for presets ptzPoint1 to ptzPoint3 in turn.
            QuickActionItem record       = new QuickActionItem(1, getText(R.string.tips_record_pt1).toString(), getResources().getDrawable(android.R.drawable.ic_menu_save));
            QuickActionItem reset        = new QuickActionItem(2, getText(R.string.tips_reset_pt1).toString(), getResources().getDrawable(android.R.drawable.ic_menu_revert));
            QuickActionItem record2      = new QuickActionItem(3, getText(R.string.tips_record_pt2).toString(), getResources().getDrawable(android.R.drawable.ic_menu_save));
            QuickActionItem reset2       = new QuickActionItem(4, getText(R.string.tips_reset_pt2).toString(), getResources().getDrawable(android.R.drawable.ic_menu_revert));
            QuickActionItem record3      = new QuickActionItem(5, getText(R.string.tips_record_pt3).toString(), getResources().getDrawable(android.R.drawable.ic_menu_save));
            QuickActionItem reset3       = new QuickActionItem(6, getText(R.string.tips_reset_pt3).toString(), getResources().getDrawable(android.R.drawable.ic_menu_revert));

            menuPrimary = new QuickActionPopup(context, 1);

            menuPrimary.addItem(record);
            menuPrimary.addItem(reset);
            menuPrimary.addItem(record2);
            menuPrimary.addItem(reset2);
            menuPrimary.addItem(record3);
            menuPrimary.addItem(reset3);

            menuPrimary.setOnActionSelectedListener(new QuickActionPopup.OnActionSelectedListener() {
                @Override
                public void onActionSelected(QuickActionPopup quickActionPopup, int pos, int actionId) {
                    if(curCamera != null) {
                        if(pos == 0) {
                            curCamera.sendChannelControl(13, ptzPoint1);
                        } else if(pos == 1) {
                            curCamera.sendChannelControl(12, ptzPoint1);
                        } else if(pos == 2) {
                            curCamera.sendChannelControl(13, ptzPoint2);
                        } else if(pos == 3) {
                            curCamera.sendChannelControl(12, ptzPoint2);
                        } else if(pos == 4) {
                            curCamera.sendChannelControl(13, ptzPoint3);
                        } else if(pos == 5) {
                            curCamera.sendChannelControl(12, ptzPoint3);
                        }
                    }
                }
            });
        }

        if(ActivityMain.listColumns == 2) {
            QuickActionItem recordPri       = new QuickActionItem(1, getText(R.string.tips_record_pt).toString(), getResources().getDrawable(android.R.drawable.ic_menu_save));
            QuickActionItem resetPri        = new QuickActionItem(2, getText(R.string.tips_reset_pt).toString(), getResources().getDrawable(android.R.drawable.ic_menu_revert));
            menuRecordMenu = new QuickActionPopup(context, 1);
            menuRecordMenu.addItem(recordPri);
            menuRecordMenu.addItem(resetPri);
            // Dispatches on actionId, not position: 1 opens menuPrimary and 2 opens menuSecondary,
            // both anchored at lastClickedView, which menuClickListener sets before showing this
            // popup.
            menuRecordMenu.setOnActionSelectedListener(new QuickActionPopup.OnActionSelectedListener() {
                @Override
                public void onActionSelected(QuickActionPopup quickActionPopup, int pos, int actionId) {
                    if(actionId == 1) {
                        menuRecordMenu.dismiss();
                        menuPrimary.showAtAnchor(lastClickedView);
                        menuPrimary.setAnimationMode(4);
                    } else
                    if(actionId == 2) {
                        menuRecordMenu.dismiss();
                        menuSecondary.showAtAnchor(lastClickedView);
                        menuSecondary.setAnimationMode(4);
                    }
                }
            });

            QuickActionItem record1      = new QuickActionItem(1, getText(R.string.tips_record_pt1).toString(), getResources().getDrawable(android.R.drawable.ic_menu_save));
            QuickActionItem reset1       = new QuickActionItem(2, getText(R.string.tips_reset_pt1).toString(), getResources().getDrawable(android.R.drawable.ic_menu_revert));
            QuickActionItem record2      = new QuickActionItem(3, getText(R.string.tips_record_pt2).toString(), getResources().getDrawable(android.R.drawable.ic_menu_save));
            QuickActionItem reset2       = new QuickActionItem(4, getText(R.string.tips_reset_pt2).toString(), getResources().getDrawable(android.R.drawable.ic_menu_revert));
            QuickActionItem record3      = new QuickActionItem(5, getText(R.string.tips_record_pt3).toString(), getResources().getDrawable(android.R.drawable.ic_menu_save));
            QuickActionItem reset3       = new QuickActionItem(6, getText(R.string.tips_reset_pt3).toString(), getResources().getDrawable(android.R.drawable.ic_menu_revert));

            // Holds only the three record items; their actionIds are 1, 3 and 5, but the listener
            // goes by position 0 to 2.
            menuPrimary = new QuickActionPopup(context, 1);

            menuPrimary.addItem(record1);
            menuPrimary.addItem(record2);
            menuPrimary.addItem(record3);
            menuPrimary.setOnActionSelectedListener(new QuickActionPopup.OnActionSelectedListener() {
                @Override
                public void onActionSelected(QuickActionPopup quickActionPopup, int pos, int actionId) {
                    if(curCamera != null) {
                        if(pos == 0) {
                            curCamera.sendChannelControl(13, ptzPoint1);
                        } else if(pos == 1) {
                            curCamera.sendChannelControl(13, ptzPoint2);
                        } else if(pos == 2) {
                            curCamera.sendChannelControl(13, ptzPoint3);
                        }
                    }
                }
            });

            // Holds the three go-to items, sending control 12 for the preset at each position.
            menuSecondary = new QuickActionPopup(context, 1);
            menuSecondary.addItem(reset1);
            menuSecondary.addItem(reset2);
            menuSecondary.addItem(reset3);
            menuSecondary.setOnActionSelectedListener(new QuickActionPopup.OnActionSelectedListener() {
                @Override
                public void onActionSelected(QuickActionPopup quickActionPopup, int pos, int actionId) {
                    if(curCamera != null) {
                        if(pos == 0) {
                            curCamera.sendChannelControl(12, ptzPoint1);
                        } else if(pos == 1) {
                            curCamera.sendChannelControl(12, ptzPoint2);
                        } else if(pos == 2) {
                            curCamera.sendChannelControl(12, ptzPoint3);
                        }
                    }
                }
            });
        }
    }

    /**
     * Undoes displayAV: detaches the renderer that was bound, removes the listeners, clears the
     * decode surface and stops AV. It also serves the connection-full dialog, which stops the
     * stream without finishing the activity.
     */
    private void quitView() {
        if(debugMode) Log.d(tag, "quit(): ");

        // The spherical player keeps its own binding, so only the texture or plain view is
        // detached, chosen by the same useTextureMode flag that bound it.
        if (!useSphericalPlayer){
            if(useTextureMode){
                if(textureView != null){
                    textureView.unbind();
                    textureView.setSurfaceTextureListener(null);
                }
            }else{
                if(touchedView != null) touchedView.detachCamera();
            }
        }

        if(curCamera != null) {
            curCamera.removeIoListener(this);
            curCamera.removeAvListener(this);

            try {
                // Clearing the surface also drops one that handler case 1 may have given the
                // camera from the spherical player.
                curCamera.setSurface((Surface)null);
                curCamera.stopAv();
            } catch(Exception e) {
                // Failures while stopping are only logged; mediaPaused is still cleared below.
                Log.e(tag, "Fail to stop AV while " + "Back" + " To Device List");
            }

            curCamera.mediaPaused = false;
        }

        // Puts the static hwDecoding flag back to the texture-mode setting after onResume forced
        // it true for the spherical player.
        if (useSphericalPlayer){
            VelvaLia.hwDecoding = useTextureMode;
        }

    }

    /**
     * Anchor for the second-level popups when listColumns is 2.
     */
    public View lastClickedView;
    /**
     * If the first preset slot is not yet set, asks whether to save the current position as preset
     * 0 (control 13 with 0) before leaving; both buttons finish the activity. A null or empty
     * sensor list, or an active first slot, finishes at once.
     */
    private void onBackPressedAction() {
        if(sensorList != null && !sensorList.isEmpty() && !sensorList.get(0).isActive()) {
            CustomDialogBuilder dialog = new CustomDialogBuilder(context);
            dialog.setTitle(getText(R.string.tips));
            dialog.setTitleIcon(R.drawable.btn_normal_point01_liveview);
            dialog.setContent(getText(R.string.tips_set_ptz_home_position));
            dialog.setRightButton(getText(R.string.btn_save), new OnClickListener() {
                @Override
                public void onClick(View view) {
                    curCamera.sendChannelControl(13, 0);
                    finish();
                }
            });
            dialog.setLeftButton(getText(R.string.btn_cancel), new OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            dialog.show();
        } else {
            finish();
        }
    }
    @Override
    protected void onStop() {
        Log.v(tag, "onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.v(tag, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Relayouts for the configuration's current orientation; orientations other than landscape and
     * portrait leave the layout as it is. Preset popups are dismissed only for PTZ-capable
     * cameras.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(tag, "onConfigurationChanged(): orientation=" + getRequestedOrientation());

        Configuration config = getResources().getConfiguration();

        // applyOrientationLayout takes "is portrait", so landscape passes false.
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyOrientationLayout(false);
        }else if(config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            applyOrientationLayout(true);
        }
        if(curCamera != null && curCamera.deviceConfig.isPtzSupported()) {
            if(menuRecordMenu != null) menuRecordMenu.dismiss();
            if(menuPrimary != null) menuPrimary.dismiss();
            if(menuSecondary != null) menuSecondary.dismiss();
        }
    }

    /**
     * Picks the arm or disarm image; with anim the animated drawable is set and started through
     * Animatable. Every call shown passes false, so the static images are used.
     */
    private void setArmImage(boolean armed, boolean anim) {

        if(armed) {
            if (anim) {
                armImage.setImageResource(R.drawable.animation_arm);
            } else {
                armImage.setImageResource(R.drawable.img_animate_disarm01_setting); // Arm
            }
        } else {
            if(anim) {
                armImage.setImageResource(R.drawable.animation_disarm);
            } else {
                armImage.setImageResource(R.drawable.img_animate_disarm05_setting); // Disarm
            }
        }

        if(anim) {
            Animatable img = (Animatable)armImage.getDrawable();
            img.start();
        }

    }

    /**
     * Inflates the portrait layout once; landscape is produced later by resizing and hiding parts
     * of it in applyOrientationLayout. It wires all listeners and must run before initialSetup,
     * which needs sphericalPlayer.
     */
    private void initViews() {
        setContentView(R.layout.liveview_portrait);

        conversationLayout = (RelativeLayout)findViewById(R.id.relayoutConversation);
        backgroundLayout = (LinearLayout)findViewById(R.id.llLiveviewBackground);
        viewAreaLayout = (LinearLayout)findViewById(R.id.linoutViewArea);
        offlineLayout = (LinearLayout)findViewById(R.id.linoutOffline);
        functionsLayout = (LinearLayout)findViewById(R.id.linoutFunctionsSet);
        cameraIndexLayout = (LinearLayout)findViewById(R.id.linoutCameraIndex);
        armDisarmLayout = (LinearLayout)findViewById(R.id.liveViewLlArmDisarm);
        adjustVideoLayout = (LinearLayout)findViewById(R.id.liveAdjustVideo);

        cameraNameText = (TextView)findViewById(R.id.txvCameraName);
        connectStatusText = (TextView)findViewById(R.id.txvConnectStatus);
        resolutionText = (TextView)findViewById(R.id.txvReso);
        soundText = (TextView)findViewById(R.id.txvSound);
        sessionInfoText = (TextView)findViewById(R.id.txvSessionInfo);

        armImage = (ImageView)findViewById(R.id.imageViewArmLiveView);
        soundButton = (Button)findViewById(R.id.btnSound);
        recButton = (Button)findViewById(R.id.btnRec);
        ptzLayout = (LinearLayout)findViewById(R.id.linoutPTZ);
        intercomLayout = (LinearLayout)findViewById(R.id.linoutIntercomm);
        doorLock1Layout = (LinearLayout)findViewById(R.id.linoutDoorLock1);
        doorLock2Layout = (LinearLayout)findViewById(R.id.linoutDoorLock2);

        ptzZeroButton = (Button)findViewById(R.id.btnPtzZero);
        intercomButton = (Button)findViewById(R.id.btnIntercomm);
        doorLock1Button = (Button)findViewById(R.id.btnDoorLock1);
        doorLock2Button = (Button)findViewById(R.id.btnDoorLock2);
        backButton = (Button)findViewById(R.id.btnBack_Liveview);
        snapshotButton = (Button)findViewById(R.id.btnSnapshot);
        videoButton = (Button)findViewById(R.id.btnVideo);
        adjustVideoButton = (Button)findViewById(R.id.btnLiveAdjustVideo);

        intercomBigImage = (ImageView)findViewById(R.id.btnIntercommBig);
        ptArrowUp = (ImageView)findViewById(R.id.pt_arrow_up);
        ptArrowDown = (ImageView)findViewById(R.id.pt_arrow_down);
        ptArrowLeft = (ImageView)findViewById(R.id.pt_arrow_left);
        ptArrowRight = (ImageView)findViewById(R.id.pt_arrow_right);
        usingIntercomImage = (ImageView)findViewById(R.id.imgvUsingIntercom);
        autoRegulationLayout = (RelativeLayout)findViewById(R.id.autoregulation);
        cameraIndexSpinner = (Spinner)findViewById(R.id.spnCameraIndex);

        titleLayout = (RelativeLayout)findViewById(R.id.llLiveViewTitle);
        titleText = (TextView)findViewById(R.id.txvTitle);
        touchedView = (TouchedView)findViewById(R.id.tochvLiveView);
        textureView = (TouchedTextureView) findViewById(R.id.tochvHwDecodeLiveView);

        cameraInfoLayout = (LinearLayout)findViewById(R.id.linoutCameraInfoSet);
        // The tap counter that toggles the network details is always attached; the long-click
        // shortcut is attached only in debug mode.
        cameraInfoLayout.setOnClickListener(infoClickListener);
        if(debugMode) {
            cameraInfoLayout.setOnLongClickListener(infoLongClickListener);
        }

        functionsLayout = (LinearLayout)findViewById(R.id.linoutFunctionsSet);
        recordingNowLayout = (LinearLayout)findViewById(R.id.linoutRecordingNow);

        videoButton.setOnClickListener(videoToggleListener);

        snapshotButton.setBackgroundResource(R.drawable.btn_selor_snapshot);

        soundButton.setOnClickListener(soundToggleListener);
        recButton.setOnClickListener(recordListener);
        intercomButton.setOnTouchListener(intercomTouchListener);
        doorLock1Button.setOnClickListener(doorLockListener);
        doorLock2Button.setOnClickListener(doorLockListener);
        backButton.setOnClickListener(backListener);
        snapshotButton.setOnClickListener(snapshotListener);
        intercomBigImage.setOnTouchListener(intercomBigTouchListener);

        armImage.setOnClickListener(armListener);
        adjustVideoButton.setOnClickListener(adjustVideoListener);

        // The PTZ arrows start hidden and only appear briefly through showPtzArrow when direction
        // messages arrive.
        ptArrowUp.setVisibility(View.INVISIBLE);
        ptArrowDown.setVisibility(View.INVISIBLE);
        ptArrowLeft.setVisibility(View.INVISIBLE);
        ptArrowRight.setVisibility(View.INVISIBLE);

        findViewById(R.id.videoPlayerView_re_layout_parent).setVisibility(View.GONE);
        sphericalPlayer = (SphericalVideoPlayer) findViewById(R.id.spherical_video_player);
    }

    /**
     * Switches between a windowed portrait layout with title and function bar and a fullscreen
     * black landscape layout showing only the video. Landscape sizes the video area to
     * ActivityMain.screenHeight by screenWidth, the swapped pair, and portrait to fullWidth by
     * fullHeight.
     */
    private void applyOrientationLayout(boolean isPortrait) {
        isLandscape = !isPortrait;

        if(isPortrait==false) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            backgroundLayout.setBackgroundColor(getResources().getColor(R.color.black));
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            backgroundLayout.setBackgroundColor(0xFFF8BA00);
        }

        // The title and function bars are hidden in landscape; for device type 33 the same
        // visibility goes to the conversation layout instead of the camera info.
        int visibility = isPortrait?View.VISIBLE:View.GONE;

        titleLayout.setVisibility(visibility);
        functionsLayout.setVisibility(visibility);

        // The view area and its parent layout get the same size; for example with fullWidth 1080
        // and a 16:9 camera both become 1080 by 607 in portrait.
        ViewGroup.LayoutParams linoutViewAreaLP = viewAreaLayout.getLayoutParams();
        linoutViewAreaLP.width = isPortrait?fullWidth:ActivityMain.screenHeight;
        linoutViewAreaLP.height = isPortrait?fullHeight:ActivityMain.screenWidth;

        viewAreaLayout.setLayoutParams(linoutViewAreaLP);
        viewAreaLayout.invalidate();

        RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.view_re_layout_parent);
        ViewGroup.LayoutParams lp = relativeLayout.getLayoutParams();
        lp.width = isPortrait?fullWidth:ActivityMain.screenHeight;
        lp.height = isPortrait?fullHeight:ActivityMain.screenWidth;
        relativeLayout.setLayoutParams(lp);
        relativeLayout.invalidate();

        // Needs curCamera, so the spherical viewport is only resized after displayAV has set it.
        if (useSphericalPlayer && sphericalPlayer!=null && curCamera != null){
            sphericalPlayer.setViewportSize(linoutViewAreaLP.width, linoutViewAreaLP.height);
            sphericalPlayer.setRatio(
                    isPortrait? 2 : 2);
        }

        if(curCamera != null) {
            if(curCamera.getDeviceType() != 33) {
                cameraInfoLayout.setVisibility(visibility);
            } else {
                conversationLayout.setVisibility(visibility);
            }
            // For a connected camera the buttons and status text are refreshed from its statusCode
            // after the relayout.
            if (curCamera.isConnected()) updateConnectionStatus(curCamera.statusCode);
        }
    }

    /**
     * Sets the portrait video size from the screen width: device types 0 to 3 get a 4:3 area and
     * all others 16:9. With a width of 1080 that gives 810 or 607, the multiplication coming first
     * so integer division only drops the fraction.
     */
    private void computeViewSize() {
        fullWidth =     com.lorsatec.utility.ScreenUtil.getDisplayMetrics(this).widthPixels;

        switch (ActivityMain.cameras.get(curIndex).getDeviceType()) {
            case 0:
            case 1:
            case 2:
            case 3:
                fullHeight =     fullWidth * 3/4;
                break;
            default:
                fullHeight =     fullWidth * 9/16;
                break;
        }
    }

    /**
     * Shows the controls the camera's config supports and fills the camera-index spinner. Feature
     * visibility is only set when liveViewType is 1, while the spinner listener and adapter are
     * set for any type once a camera is present.
     */
    private void refreshUi() {
        if(curCamera != null) {
            titleText.setText(getText(R.string.app_name).toString());
            cameraNameText.setText(String.format("%s(%s)", curCamera.getDeviceName(), getText(R.string.liveview_type_realav).toString()));

            if (liveViewType == 1) {
                if(curCamera.deviceConfig.isSnapshotSupported()) {
                    findViewById(R.id.liveviewSnapshot).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.liveviewSnapshot).setVisibility(View.GONE);
                }
                if(curCamera.deviceConfig.isSdRecordSupported()) {
                    findViewById(R.id.linoutManualRecord).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.linoutManualRecord).setVisibility(View.GONE);
                }

                if(curCamera.deviceConfig.isSoundEnabled()) {
                    findViewById(R.id.liveviewSound).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.liveviewSound).setVisibility(View.GONE);
                }
                if(curCamera.deviceConfig.isPtzSupported()) {
                    ptzLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.pt_linear_layout).setVisibility(View.VISIBLE);
                } else {
                    ptzLayout.setVisibility(View.GONE);
                    findViewById(R.id.pt_linear_layout).setVisibility(View.GONE);
                }
                if(curCamera.deviceConfig.isTalkSupported()) {
                    intercomLayout.setVisibility(View.VISIBLE);
                } else {
                    intercomLayout.setVisibility(View.GONE);
                }
                if(curCamera.deviceConfig.getCameraCount() > 1) {
                    cameraIndexLayout.setVisibility(View.VISIBLE);
                    cameraIndexSpinner.setVisibility(View.VISIBLE);
                } else {
                    cameraIndexLayout.setVisibility(View.GONE);
                    cameraIndexSpinner.setVisibility(View.GONE);
                }
                // The auto-regulation area is only ever hidden here; playAlertRing is what makes
                // it visible again.
                if(!curCamera.deviceConfig.isAutoFocus()) {
                    autoRegulationLayout.setVisibility(View.GONE);
                }

                if(curCamera.getDeviceType() == 33) {
                    if(soundOn) soundButton.setBackground(getResources().getDrawable(R.drawable.btn_selor_sound_on));
                    // show conversation layout
                    conversationLayout.setVisibility(View.VISIBLE);
                    cameraInfoLayout.setVisibility(View.GONE);
                } else {
                    conversationLayout.setVisibility(View.GONE);
                }

                if(curCamera.deviceConfig.hasDoorLock1()) {
                    doorLock1Layout.setVisibility(View.VISIBLE);
                } else {
                    doorLock1Layout.setVisibility(View.GONE);
                }
                if(curCamera.deviceConfig.hasDoorLock2()) {
                    doorLock2Layout.setVisibility(View.VISIBLE);
                } else {
                    doorLock2Layout.setVisibility(View.GONE);
                }

                // The light and preset branches both set the same button's click listener, so when
                // presets or PTZ are also supported the later assignment replaces lightListener.
                if(curCamera.deviceConfig.isLightSupported()) {
                    // show control light button
                    ptzLayout.setVisibility(View.VISIBLE);
                    ptzZeroButton.setOnClickListener(lightListener);
                    updateLightButton();
                }

                if(curCamera.deviceConfig.isPresetSupported()) {
                    // show PTZ set button
                    ptzZeroButton.setOnClickListener(ptzListener);
                } else if(curCamera.deviceConfig.isPtzSupported()) {
                    // show PTZ set button
                    ptzZeroButton.setOnClickListener(menuClickListener);
                    setupRecordMenus();
                }

                // These two start hidden: case 189 shows the arm control, and playAlertRing shows
                // the adjust-video control.
                armDisarmLayout.setVisibility(View.GONE);
                adjustVideoLayout.setVisibility(View.GONE);
            }

        // Selections are ignored unless liveViewMode is 1; programmatic setSelection calls from
        // displayAV and handler case 5113 may also reach this listener.
        cameraIndexSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                        int position, long id) {
                    Log.d(tag, curCamera.getDeviceUid() + " on camera index select, m_nConnInfo=" + curCamera.statusCode);

                    if(ActivityMain.liveViewMode != 1) return;

                    if (curCamera != null) {
                        curCamera.changeCamIndex(position,soundOn);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            String[] cameraText = curCamera.deviceConfig.getCameraList();

            if (cameraIndexAdapter == null) {
                cameraIndexAdapter = new ArrayAdapter<String>(
                        this, R.layout.simple_spinner_item, cameraText);
            }
            cameraIndexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            cameraIndexSpinner.setAdapter(cameraIndexAdapter);
        }
    }

    /**
     * When lightAuto is true the button shows the light-off drawable and label, otherwise the
     * light-on ones.
     */
    private void updateLightButton() {
        if(lightAuto) {
            ptzZeroButton.setBackground(getResources().getDrawable(R.drawable.btn_selor_light_off));
            ((TextView)findViewById(R.id.txvPTZ)).setText(getText(R.string.light_off).toString());
        } else {
            ptzZeroButton.setBackground(getResources().getDrawable(R.drawable.btn_selor_light_on));
            ((TextView)findViewById(R.id.txvPTZ)).setText(getText(R.string.light_on).toString());
        }
    }

    /**
     * Toggles the button's selected state and starts or pauses the stream to match, on a new
     * thread each time so the camera call is off the UI thread.
     */
    private OnClickListener videoToggleListener = new OnClickListener() {
        private boolean debug = debugMode;

        @Override
        public void onClick(View v) {
            if(debug) Log.d(tag, "onVideoOnClick(): " + v);
            v.setSelected(!v.isSelected());

            if (v.isSelected()){
                if(curCamera!=null){
                    //Start stream
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            curCamera.startStream();
                        }
                    }).start();
                }
            }else{
                //Pause stream
                if(curCamera!=null){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            curCamera.pauseStream();
                        }
                    }).start();
                }
            }
        }
    };

    /**
     * Saves the frame currently shown as a JPEG in the "snapshot" folder of external storage,
     * taking it from whichever renderer is active, then adds it to the media store and reports the
     * result.
     */
    private OnClickListener snapshotListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(isExternalStorageMounted()) {
                // A SecurityException from mkdir aborts silently; a false return from mkdir is not
                // checked, and any later write failure ends in the failure toast.
                File sD = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/snapshot");
                if (!sD.exists()) {
                    try{
                        sD.mkdir();
                    }catch (SecurityException e){
                        return;
                    }
                }
                String path = sD.getAbsoluteFile().toString() + "/" + getSnapshotFileName();

                Bitmap bmp = null;

                if (useSphericalPlayer){
                    if (sphericalPlayer!=null){
                        bmp = sphericalPlayer.getBitmap();
                    }
                }else if(useTextureMode){
                    if (textureView!=null){
                        bmp = textureView.getBitmap();
                    }
                }else{
                    if (touchedView!=null){
                        bmp = touchedView.getLastFrame();
                    }
                }

                // A null frame and a failed write both end in the snapshot-failed toast.
                if((bmp != null ? saveBitmap(path, bmp) : false)) {
                    MediaScannerConnection.scanFile(context, new String[] { path }, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });

                    ToastUtil.showToast(context, getText(R.string.tips_snapshot1).toString());
                } else {
                    ToastUtil.showToast(context, getText(R.string.tips_snapshot0).toString());
                }
            } else {
                ToastUtil.showToast(context, getText(R.string.tips_save1).toString());
            }
        }
    };

    /**
     * Flips soundOn, tells the camera, updates the icon and label, and starts or stops audio
     * playback on a new thread.
     */
    private OnClickListener soundToggleListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(curCamera == null) return;

            soundOn = !soundOn;

            if(curCamera != null) curCamera.setAudioEnabled(soundOn);

            if (soundOn) {
                soundButton.setBackground(getResources().getDrawable(R.drawable.btn_selor_sound_on));
                soundText.setText(R.string.unmute);

                if (curCamera != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            curCamera.startAudioPlayback();
                        }
                    }).start();
                }
            } else {
                soundButton.setBackground(getResources().getDrawable(R.drawable.btn_selor_sound_off));
                soundText.setText(R.string.mute);

                if (curCamera != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            curCamera.stopAudioPlayback();
                        }
                    }).start();
                }
            }
        }
    };

    /**
     * Starts SD recording only when the camera reports recording available and recordingState from
     * case 5114 is not 1, 2 or 3; each refusal gets its own toast.
     */
    private OnClickListener recordListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(curCamera == null) {
                Log.e(tag, "btnRecOnClickListener, camera not exist.");
            } else if(!curCamera.isRecordOn()) {
                ToastUtil.showToast(context, getText(R.string.tips_format_no_sdcard).toString());
            } else
                if(recordingState == 1) {
                    // Tell user recording is in progress, cant record
                    ToastUtil.showToast(context, getText(R.string.tips_sdcard_recording).toString());
                } else if(recordingState == 2) {
                    // Tell user sd card is formating, so can't record
                    ToastUtil.showToast(context, getText(R.string.tips_sdcard_formating).toString());
                } else if(recordingState == 3) {
                    ToastUtil.showToast(context, getText(R.string.tips_format_no_sdcard).toString());
                } else {
                    curCamera.startSdRecord();
                }
        }
    };

    /**
     * Opens the preset dialog once sensorList has arrived. Record buttons are always wired, while
     * a go-to row is wired and highlighted only if the matching sensor entry exists and is active;
     * calibration sends control 16 and shows a ten-second progress dialog.
     */
    private OnClickListener ptzListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if(sensorList == null) {
                Log.w(tag, "btnPtzOnClickListener, sensor list not ready.");
                return;
            }

            int colorBlack = getResources().getColor(R.color.black);
            final Dialog dialog = new Dialog(context, R.style.ptzDialog);

            dialog.setContentView(R.layout.ptz_control);

            dialog.findViewById(R.id.btnRecordPoint1).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    recordPreset(ptzPoint1);
                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.btnRecordPoint2).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    recordPreset(ptzPoint2);
                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.btnRecordPoint3).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    recordPreset(ptzPoint3);
                    dialog.dismiss();
                }
            });

            // A size check guards each row, so a list with fewer than three entries leaves the
            // extra go-to rows unwired.
            if(sensorList.size() > 0 && sensorList.get(0).isActive()) {
                // Display the PTZ set point info
                ((ImageView) dialog.findViewById(R.id.ivPtzPoint1)).setImageResource(R.drawable.btn_selor_point1);
                ((TextView) dialog.findViewById(R.id.tvPtzPoint1)).setTextColor(colorBlack);

                dialog.findViewById(R.id.ptzLlGoToPoint1).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToPreset(ptzPoint1);
                        dialog.dismiss();
                    }
                });
            }

            if(sensorList.size() > 1 && sensorList.get(1).isActive()) {
                // Display the PTZ set point info
                ((ImageView) dialog.findViewById(R.id.ivPtzPoint2)).setImageResource(R.drawable.btn_selor_point2);
                ((TextView) dialog.findViewById(R.id.tvPtzPoint2)).setTextColor(colorBlack);

                dialog.findViewById(R.id.ptzLlGoToPoint2).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToPreset(ptzPoint2);
                        dialog.dismiss();
                    }
                });
            }

            if(sensorList.size() > 2 && sensorList.get(2).isActive()) {
                // Display the PTZ set point info
                ((ImageView) dialog.findViewById(R.id.ivPtzPoint3)).setImageResource(R.drawable.btn_selor_point3);
                ((TextView) dialog.findViewById(R.id.tvPtzPoint3)).setTextColor(colorBlack);

                dialog.findViewById(R.id.ptzLlGoToPoint3).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToPreset(ptzPoint3);
                        dialog.dismiss();
                    }
                });
            }

            dialog.findViewById(R.id.btnCalibration).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Inside this block the name dialog refers to the new progress dialog, not the
                    // preset dialog dismissed above.
                    if(curCamera != null) {
                        // PTZ calibration
                        curCamera.sendChannelControl(16, 0);

                        // Wait 10 seconds
                        final ProgressDialog dialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
                        dialog.setTitle("System Calibration");
                        dialog.setMessage("Please wait a moment...");
                        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        dialog.setMax(10);
                        dialog.setProgress(1);
                        dialog.setCancelable(false);
                        dialog.setProgressNumberFormat(null);
                        dialog.setProgressPercentFormat(null);
                        dialog.show();

                        // The counter starts at 1 and rises once per second; setMax(10) bounds the
                        // bar, and onFinish closes the dialog after ten seconds.
                        new CountDownTimer(10000, 1000) {
                            int count = 1;
                            public void onTick(long millisUntilFinished) {
                                count++;
                                if(debugMode) Log.v(tag, "Calibration countdown " + (10000 - (int)millisUntilFinished) + " " + count);
                                dialog.setProgress(count);
                            }
                            public void onFinish() {
                                dialog.dismiss();
                            }
                        }.start();
                    }
                }
            });

            dialog.findViewById(R.id.btnCancelPtzSetting).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }

        // Marks the slot active only when the send returned a positive result and the slot exists
        // in sensorList, so its go-to row becomes usable the next time the dialog opens.
        private void recordPreset(int param1) {
            if(curCamera != null) {
                int result = curCamera.sendChannelControl(13, param1);
                if(sensorList != null && param1 < sensorList.size() && result > 0) {
                    sensorList.get(param1).setActive(true);
                }
            }
        }

        private void goToPreset(int param1) {
            if(curCamera != null) {
                curCamera.sendChannelControl(12, param1);
            }
        }
    };

    /**
     * Shows the popup built by setupRecordMenus for the current listColumns; for 2 it opens the
     * chooser, whose choice then reopens a menu at the saved anchor.
     */
    private OnClickListener menuClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            lastClickedView = v;

            if(ActivityMain.listColumns == 0) {
                menuPrimary.showAtAnchor(v);
                menuPrimary.setAnimationMode(4);
            } else
            if(ActivityMain.listColumns == 1) {
                menuPrimary.showAtAnchor(v);
                menuPrimary.setAnimationMode(4);
            } else
            if(ActivityMain.listColumns == 2) {
                menuRecordMenu.showAtAnchor(v);
                menuRecordMenu.setAnimationMode(4);
            }
        }
    };

    /**
     * Push-to-talk: a press shows the indicator, sets the shared audioMuted flag and starts the
     * intercom; a release stops it and clears audioMuted after half a second, provided a camera is
     * still set.
     */
    private OnTouchListener intercomTouchListener = new OnTouchListener() {
        private Activity activity = ActivityLiveView.this;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if(curCamera != null) {
                    Log.v(tag, "MotionEvent.ACTION_DOWN");
                    usingIntercomImage.setVisibility(View.VISIBLE);
                    // audioMuted is set before startIntercom and cleared 500 ms after release, provided
                    // curCamera is still set. A return of -5004 is shown as system busy.
                    VelvaLia.audioMuted = true;
                    // On the busy code the press is consumed and audioMuted stays set until a
                    // release arrives.
                    if (curCamera.startIntercom() == -5004){
                        Toast.makeText(activity, R.string.toast_systembusy, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if(curCamera != null) {
                    Log.v(tag, "MotionEvent.ACTION_UP");
                    curCamera.stopIntercom();
                    usingIntercomImage.setVisibility(View.INVISIBLE);
                }

                new CountDownTimer(500,500) {
                    public void onTick(long millisUntilFinished) {

                    }

                    public void onFinish() {
                        if(curCamera != null) {
                            VelvaLia.audioMuted = false;
                        }
                    }
                }.start();
            }

            return false;

        }
    };


    /**
     * Push-to-talk on the large image: orientation is locked to portrait while talking and
     * unlocked on release. Returning true on a press keeps the later events of that gesture coming
     * to this listener.
     */
    private OnTouchListener intercomBigTouchListener = new OnTouchListener() {
        private Activity activity = ActivityLiveView.this;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if(curCamera != null) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    VelvaLia.audioMuted = true;
                    if (curCamera.startIntercom() == -5004){
                        Toast.makeText(activity, R.string.toast_systembusy, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    intercomBigImage.setSelected(true);
                    return true;
                }

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if(curCamera != null) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    intercomBigImage.setSelected(false);
                    curCamera.stopIntercom();
                }


                new CountDownTimer(500 ,500) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        if (curCamera != null){
                            VelvaLia.audioMuted = false;
                        }
                    }
                }.start();
            }

            // Reached for every event except a press that returned early, so release and other
            // events also count as a click.
            v.performClick();
            return false;

        }
    };

    /**
     * Asks for the admin password and sends it to open door lock 1 or 2, chosen by the id of the
     * pressed button. The result comes back as message 143.
     */
    private OnClickListener doorLockListener = new OnClickListener() {
        private boolean debug = debugMode;
        // Shared by each click; a new click replaces it, and the inner listener dismisses
        // whichever dialog it currently holds.
        private CustomDialogBuilder dialog;

        @Override
        public void onClick(View v) {
            if(debug) Log.d(tag, "onClick(): " + v);

            final int id = v.getId();
            View view = getLayoutInflater().inflate(R.layout.auth_admin_passwd_sub, null);
            final EditText text = (EditText)view.findViewById(R.id.edtAdminPassword);

            dialog = new CustomDialogBuilder(context).setTitle(getText(R.string.dialog_AuthAdminPasswd))
                    .setTitleIcon(android.R.drawable.ic_menu_more)
                    .setCustomView(view)
                    .setLeftButton(R.drawable.icon_canceln_w, null)
                    .setRightButton(R.drawable.icon_okn_w, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The password is sent as the bytes of the platform default charset,
                            // with no length check.
                            byte[] data = text.getText().toString().getBytes();
                            int retCode;
                            int relayId = 1;

                            // Get the pressed button
                            switch(id) {
                                case R.id.btnDoorLock1:
                                    relayId = 1;
                                    break;
                                case R.id.btnDoorLock2:
                                    relayId = 2;
                                    break;
                                default:
                                    Log.w(tag, "onClick(): Undefine! Cancel!");
                                    dialog.dismiss();
                                    return;
                            }

                            // Dismiss the old dialog
                            new CountDownTimer(500,500) {
                                public void onTick(long millisUntilFinished) { }

                                public void onFinish() {
                                    dialog.dismiss();
                                }
                            }.start();

                            // The dialog is closed 500 ms after the request is sent, and the
                            // return code is only logged.
                            if(curCamera != null) {
                                retCode = curCamera.openDoorLock(relayId, data);
                                if(debug) Log.d(tag, "onClick(): retCode=" + retCode);
                            }
                        }
                    }, false).show();
        }
    };

    /**
     * Sends command 192 with an 8-byte payload whose first byte is 0 when lightAuto is true and 1
     * otherwise. Only a non-negative return flips lightAuto; for example true sends 0 and, on
     * success, the button switches to the light-on look.
     */
    private OnClickListener lightListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(curCamera == null) return;

            byte[] status = new byte[8];
            Arrays.fill(status, (byte)0);
            status[0] = (byte)(lightAuto?0:1);
            int retCode = curCamera.sendRawIOCtrl(192, status, status.length);

            if(retCode >= 0) {
                lightAuto = !lightAuto;
                updateLightButton();
            } else {
                Log.e(tag, "btnLightClickListener, send cmmand failure nRet = " + retCode + " bLightAuto?" + lightAuto);
            }

            Log.i(tag, "Send Light control, status:" + (int)status[0] + " nRet:" + retCode);
        }
    };

    /**
     * Routes the on-screen back button through the same preset-save prompt as the hardware back
     * key.
     */
    private OnClickListener backListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(tag, "btnBackOnClickListener...!!!");
            onBackPressedAction();
        }
    };

    /**
     * Confirms a lower video quality: at a width of 1920 OK sends setVideoQuality(0, 2), at 1280
     * it sends (0, 3), and any other width sends nothing. Both buttons hide the prompt and restart
     * the ten-tick count.
     */
    private OnClickListener adjustVideoListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            CustomDialogBuilder dialog = new CustomDialogBuilder(context)
                .setContent(getString(R.string.tips_adjust_video_msg))
                .setRightButton(getText(R.string.btn_ok), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(videoWidth == 1920) {
                            curCamera.setVideoQuality(0, 2);
                        } else if(videoWidth == 1280) {
                            curCamera.setVideoQuality(0, 3);
                        }
                        tickCounter = 0;
                        adjustVideoLayout.setVisibility(View.GONE);
                    }
                });
            dialog.setLeftButton(getText(R.string.btn_cancel), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tickCounter = 0;
                    adjustVideoLayout.setVisibility(View.GONE);
                }
            });
            dialog.show();
        }
    };

    /**
     * Requests the opposite of the current alarm state with the entered password. alarmArmed is
     * not changed here; the device's reply in case 187 flips it and closes the password dialog on
     * success.
     */
    private View.OnClickListener armListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            LayoutInflater mInflater = LayoutInflater.from(context);
            View view = mInflater.inflate(R.layout.auth_admin_passwd_sub, null);
            final EditText passwordField = (EditText)view.findViewById(R.id.edtAdminPassword);

            adminPasswordDialog = new CustomDialogBuilder(context)
                .setCancelable(false)
                .setTitle(getText(R.string.dialog_AuthAdminPasswd))
                .setCustomView(view)
                .setLeftButton(R.drawable.icon_canceln_w, null)
                .setRightButton(R.drawable.icon_okn_w, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String password = passwordField.getText().toString();
                        // An empty password shows a hint and returns, keeping the password dialog
                        // open.
                        if(password.length() == 0) {
                            Toast.makeText(context, R.string.tips_input_password, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        final ProgressDialog dialog = new ProgressDialog(context);
                        dialog.setCancelable(false);

                         if(curCamera != null) {
                            dialog.show();
                            if(curCamera.setArmSetting(!alarmArmed, password) < 0) {
                                Log.e(tag, "Set alarm status failured.");
                            }

                            // The progress dialog closes after one second whatever the device
                            // answers; the answer is handled separately in case 187.
                            new Handler().postDelayed(new Runnable(){
                                public void run() {
                                    if(dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }
                            }, 1000);
                        }
                     }
                }, false).show();
        }
    };

    /**
     * Ten taps on the camera info area toggle the shared netInfoEnabled flag and reset the count,
     * for example taps 1 to 9 do nothing and the tenth switches the detailed session info on or
     * off. The flag also changes the lite mode of the next startAv.
     */
    private OnClickListener infoClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            adminTapCount++;
            if(!ActivityMain.netInfoEnabled) {
                if(adminTapCount == 10) {
                    adminTapCount = 0;
                    ActivityMain.netInfoEnabled = true;
                }
            } else {
                if(ActivityMain.netInfoEnabled && adminTapCount == 10) {
                    adminTapCount = 0;
                    ActivityMain.netInfoEnabled = false;
                }
            }
        }
    };

    /**
     * Debug-only shortcut that toggles the detailed session info at once and redraws it.
     */
    private OnLongClickListener infoLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            ActivityMain.netInfoEnabled = !ActivityMain.netInfoEnabled;
            updateSessionInfo();
            return true;
        }
    };

    /**
     * Writes the bitmap as a JPEG at quality 80 and returns true on success. A null or empty path
     * returns false, and any exception closes the stream if it was opened and returns false.
     */
    public static boolean saveBitmap(String path, Bitmap bitmap) {
        if ((path != null) && (path.length() > 0)) {
            FileOutputStream fileOutputStream = null;
            try
            {
                fileOutputStream = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                return true;
            } catch (Exception e) {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Builds a name of the form yyyyMMdd_HHmmss_millis.jpg from the current local time. Field
     * numbers 1, 2, 5 and 11 to 14 are Calendar's YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE,
     * SECOND and MILLISECOND, and MONTH is zero-based, hence the added 1.
     */
    public static String getSnapshotFileName()
    {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(1);
        int month = 1 + calendar.get(2);
        int day = calendar.get(5);
        int hour = calendar.get(11);
        int minute = calendar.get(12);
        int second = calendar.get(13);
        int millis = calendar.get(14);
        StringBuffer buffer = new StringBuffer();
        buffer.append(year);
        if (month < 10)
            buffer.append('0');
        buffer.append(month);
        if (day < 10)
            buffer.append('0');
        buffer.append(day);
        buffer.append('_');
        if (hour < 10)
            buffer.append('0');
        buffer.append(hour);
        if (minute < 10)
            buffer.append('0');
        buffer.append(minute);
        if (second < 10)
            buffer.append('0');
        buffer.append(second);
        // Milliseconds are not zero-padded, so 7 ms gives "_7.jpg".
        buffer.append("_").append(millis).append(".jpg");
        return buffer.toString();
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so this is true only while external
     * storage is readable and writable.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals("mounted");
    }

    /**
     * The back key is consumed and sent to the same prompt as the on-screen back button; other
     * keys keep their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(debugMode) Log.d(tag, "onKeyDown(): KeyEvent.KEYCODE_BACK");
            onBackPressedAction();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Created on the activity's thread, so every message posted by the camera callbacks, the
     * renderer and the timers is handled on the UI thread. Payload bytes, when present, come in
     * the bundle under "data".
     */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            byte[] data  = null;

            // Only onDataReceived with a non-null result attaches a bundle, so for all other
            // messages data stays null.
            Bundle bundle = msg.getData();
            if(bundle != null) {
                data = bundle.getByteArray("data");
            }

            switch (msg.what) {
                case 8:
                    break;

                // The first payload byte is the direction; showPtzArrow shows the matching arrow
                // for 300 ms.
                case 9: // PTZ direction
                    ptzDirection = data[0];
                    showPtzArrow();
                    break;

                case 5001:
                case 5002:
                case 5003:
                case 5004:
                case 5005:
                    updateConnectionStatus(msg.what);
                    break;

                // Also tells the session in msg.obj about the abnormal disconnect, after the
                // status text has been updated.
                case 5006: {
                    updateConnectionStatus(msg.what);
                    Log.e(tag, "handler, CONN_INFO_SESSION_CLOSED");
                    VelvaLia session = (VelvaLia)msg.obj;
                    if(session!=null) session.onAbnormalDisconnect();
                    break;
                }

                // arg1 is stored as the count shown after "N=" and arg2 as the connection type;
                // once a resolution is known it is shown instead of refreshing the session text.
                case 5111: { // network updated
                    connectionCount = msg.arg1;
                    connectionType = msg.arg2;

                    if(videoWidth != 0 && videoHeight != 0){
                        String resolution = String.format(Locale.US, "%dX%d", videoWidth, videoHeight);
                        if(resolutionText != null) resolutionText.setText(resolution);
                    }else{
                        updateSessionInfo();
                    }
                    break;
                }

                // A new size is accepted only when both dimensions are positive and both differ
                // from the current ones: 1280x720 to 1920x1080 is taken, but 1280x720 to 1280x960
                // is ignored because the width is unchanged.
                case 5112: { // resolution updated
                    if(msg.arg1 > 0 && msg.arg1 != videoWidth && msg.arg2 > 0 && msg.arg2 != videoHeight) {
                        if(loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();

                        Log.d(tag, "AV_RESOLUTION changed, current:" + videoWidth + "x" + videoHeight + " new:" + msg.arg1 + "x" + msg.arg2);
                        // A new resolution rearms the low-frame-rate alert, which onTick plays at
                        // most once per resolution.
                        ringPlayed = false;

                        videoWidth = msg.arg1;
                        videoHeight = msg.arg2;
                        // Follows the real video aspect, for example fullWidth 1080 with 1920x1080
                        // gives 607; the layout is only resized the next time
                        // applyOrientationLayout runs.
                        fullHeight = fullWidth * videoHeight / videoWidth;
                    }
                    if(videoWidth != 0 && videoHeight != 0){
                        String resolution = String.format(Locale.US, "%dX%d", videoWidth, videoHeight);
                        if(resolutionText != null && resolution!=null) resolutionText.setText(resolution);
                    }
                    break;
                }

                // Keeps the spinner in step with the channel the device reports.
                case 5113: // channel updated
                    if(curCamera != null && curCamera.camIndex != msg.arg2) {
                        curCamera.camIndex = msg.arg2;
                        cameraIndexSpinner.setSelection(msg.arg2);
                    }
                    break;

                // Recorded only in live mode 1; the indicator shows for status 1 when the camera
                // supports SD recording or recording is on, and hides for every other status.
                case 5114: // remote recording status
                    if(ActivityMain.liveViewMode == 1) {
                        recordingState = msg.arg2;
                        if(recordingNowLayout != null) {
                            if(msg.arg2 == 0) {
                                recordingNowLayout.setVisibility(View.INVISIBLE);
                            } else if(msg.arg2 == 1) {
                                if(curCamera != null) {
                                    if(curCamera.deviceConfig.isSdRecordSupported()) {
                                        recordingNowLayout.setVisibility(View.VISIBLE);
                                    } else if(curCamera.isRecordOn()) {
                                        recordingNowLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        Log.v(tag, "STATUS_INFO_REMOTE_RECORDING, linoutRecordingNow  INVISIBLE");
                                        recordingNowLayout.setVisibility(View.INVISIBLE);
                                    }
                                }
                            } else {
                                recordingNowLayout.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    break;

                // Each received frame hides the offline overlay and feeds the frame counter read
                // by updateFrameRate and by the loading countdown.
                case 5115: // frame received
                    if(offlineLayout.getVisibility() == View.VISIBLE) offlineLayout.setVisibility(View.GONE);

                    increaseAvCount();
                    break;

                case 5116:
                    Log.w(tag, "handler, INFO_TRY_AGAIN_LATER");
                    break;

                // Sent by onSnapshot; it re-enables the record button for cameras that support SD
                // recording.
                case 5212: // snapshot taken
                    if(curCamera != null && curCamera.deviceConfig.isSdRecordSupported()) {
                        recButton.setEnabled(true);
                    }
                    break;

                case 5213:
                    offlineLayout.setVisibility(View.VISIBLE);
                    break;

                // Posted once the spherical player has its decode surface, which is then handed to
                // curCamera.
                case 1: // spherical player decode surface ready
                    curCamera.setSurface(sphericalPlayer.getVideoDecodeSurface());
                    break;

                case 101:
                    // Needs at least 32 bytes to parse a FileEntry at offset 0. An activeUserCount of 3 or
                    // more shows the connection-full dialog, whose OK stops the stream without
                    // finishing the activity.
                    if(data != null && data.length >= 32 && new FileEntry(data, 0).getActiveUserCount() >= 3) {
                        new CustomDialogBuilder(context).setCanceledOnTouchOutside(false)
                                .setContent(getText(R.string.tips_connection_full))
                                .setRightButton(getText(R.string.btn_ok), new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        quitView();
                                    }
                                }).show();
                    }
                    break;

                // The third payload byte is the door lock result: 0 shows the rejected toast, 1
                // the granted toast, and other values or payloads shorter than 3 bytes are
                // ignored.
                case 143: // door lock result
                    if(data == null || data.length < 3) break;
                    if(data[2] == 0) {
                        Toast.makeText(context, R.string.toast_rvdp_door_lock_action_rejected, Toast.LENGTH_SHORT).show();
                    } else if(data[2] == 1) {
                        Toast.makeText(context, R.string.toast_rvdp_door_lock_action_granted, Toast.LENGTH_SHORT).show();
                    }
                    break;

                // Replaces sensorList with the parsed preset list, which the PTZ dialog and back
                // prompt read.
                case 181:
                    if(data != null) {
                        SensorParser parser = new SensorParser();
                        sensorList = parser.parseFirst(data);
                        Log.d(tag, "GET_RF_DEVICE_LIST_RESP:, data length:" + data.length + " list size:" + sensorList.size());
                    }
                    break;

                case 187: // arm/disarm response
                    if(data != null) {
                        ControlState state = new ControlState();
                        state.parse(data);
                        // An accepted change flips alarmArmed, since the request asked for its
                        // opposite, and closes the password dialog; a refusal only shows the
                        // wrong-password toast.
                        if(state.isAccepted()) {
                            alarmArmed = !alarmArmed;
                            setArmImage(alarmArmed, false);
                            if(adminPasswordDialog != null) {
                                adminPasswordDialog.dismiss();
                                adminPasswordDialog = null;
                            }
                        } else {
                            ToastUtil.showToast(context, getText(R.string.toast_wrong_admin_passwd).toString());
                        }
                    }
                    break;

                // Shows the arm control and sets alarmArmed from the device, only for cameras
                // whose config enables alarms.
                case 189: // alarm status
                    if(curCamera != null && data != null && curCamera.deviceConfig.isAlarmEnabled()) {
                        ControlState state = new ControlState();
                        state.parse(data);
                        armDisarmLayout.setVisibility(View.VISIBLE);
                        alarmArmed = state.isEnabled();
                        setArmImage(alarmArmed, false);
                    }
                    break;

                // On connect the whole displayAV sequence runs again, rebinding the renderer and
                // restarting AV.
                case 5009:
                    updateConnectionStatus(msg.what);
                    Log.d(tag, "handler, CONN_INFO_CONNECTED");
                    displayAV();
                    break;

                default:
                    break;

            }

            super.handleMessage(msg);
        }
    };


    /**
     * The bitmap is not used; the event only becomes message 5212.
     */
    @Override
    public void onSnapshot(Bitmap bitmap, Object obj) {
        Message msg = uiHandler.obtainMessage();
        msg.what = 5212;
        uiHandler.sendMessage(msg);
    }

    /**
     * The event type becomes msg.what and the two components arg1 and arg2, which handler cases
     * such as 5111 and 5112 read as counts, type, width and height.
     */
    @Override
    public void onVideoData(int dataType, Object data, int nVideoConponent, int nAudioConponent) {
        Message msg = uiHandler.obtainMessage();
        msg.what = dataType;
        msg.arg1 = nVideoConponent;
        msg.arg2 = nAudioConponent;
        msg.obj = data;
        uiHandler.sendMessage(msg);
    }
    /**
     * Same packing as onVideoData, so audio events reach the same handler cases.
     */
    @Override
    public void onAudioData(int dataType, Object data, int nVideoConponent, int nAudioConponent) {
        Message msg = uiHandler.obtainMessage();
        msg.what = dataType;
        msg.arg1 = nVideoConponent;
        msg.arg2 = nAudioConponent;
        msg.obj = data;
        uiHandler.sendMessage(msg);
    }

    /**
     * The event object goes in msg.obj and any result bytes in the "data" bundle entry that
     * handleMessage reads.
     */
    @Override
    public void onDataReceived(int dataType, Object data, byte[] result) {
        Message msg = uiHandler.obtainMessage();
        msg.what = dataType;
        msg.obj = data;

        if(result != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", result);
            msg.setData(bundle);
        }

        uiHandler.sendMessage(msg);
    }

    /**
     * Runs once per timer period, 1000 as passed to sessionHandler.start. Every second tick it
     * updates frame rate and net speed; every tenth tick it may fire the low-frame-rate alert.
     */
    @Override
    public void onTick() {
        frameCounter++;
        tickCounter++;
        updateSessionInfo();

        if(frameCounter%2 == 0) {
            // Every 2 ticks
            frameCounter = 0;

            // Frames since the last call divided by 2, for example 30 frames give 15.0.
            updateFrameRate(2);

            if(curCamera != null) {
                // Net speed is bytes received since the previous step divided by 2, for example
                // 400000 new bytes give 200000 per tick.
                currentBytesTime = curCamera.getRecvAvBytes();
                netSpeed = (currentBytesTime - lastFrameBytesTime) / 2L;  // Calculate the net speed
                lastFrameBytesTime = currentBytesTime;
            }
        }

        if(tickCounter%10 == 0) {
            // Every 10 ticks
            tickCounter = 0;

            // The alert needs no earlier alert at this resolution, a connected camera and more
            // than five slow windows in a row; it then also requires a video larger than 640x480
            // in both dimensions.
            if(!ringPlayed && curCamera != null && curCamera.isConnected() && lowFrameRateCount > 5) {
                if(videoWidth > 640 && videoHeight > 480) {
                    lowFrameRateCount = 0;
                    ringPlayed = true;
                    // The counter is cleared and ringPlayed set even for cameras without
                    // autofocus, which get no sound or prompt.
                    if(curCamera.deviceConfig.isAutoFocus()) {
                        playAlertRing();
                    }
                }
            } else {
                // Whenever the alert condition fails, including after ringPlayed has been set, the
                // next ten-tick check hides the adjust-video prompt that playAlertRing showed.
                adjustVideoLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs when showPtzArrow's 300 ms timer ends and clears ptzActive.
     */
    public void hideArrows() {
        ptArrowUp.setVisibility(View.GONE);
        ptArrowDown.setVisibility(View.GONE);
        ptArrowLeft.setVisibility(View.GONE);
        ptArrowRight.setVisibility(View.GONE);
        ptzActive = false;
    }

    /**
     * Shows at most one arrow for ptzDirection and hides all of them again after 300 ms; a new
     * direction message starts another timer rather than extending the old one.
     */
    public void showPtzArrow() {
        ptArrowUp.setVisibility(View.GONE);
        ptArrowDown.setVisibility(View.GONE);
        ptArrowLeft.setVisibility(View.GONE);
        ptArrowRight.setVisibility(View.GONE);

        if(ptzDirection == 1) {
            ptArrowUp.setVisibility(View.VISIBLE);
        } else if(ptzDirection == 2) {
            ptArrowDown.setVisibility(View.VISIBLE);
        } else if(ptzDirection == 3) {
            ptArrowLeft.setVisibility(View.VISIBLE);
        } else if(ptzDirection == 4) {
            ptArrowRight.setVisibility(View.VISIBLE);
        }

        ptzActive = true;
        new CountDownTimer(300,100) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                hideArrows();
            }
        }.start();

    }

    /**
     * Shows the status text and colour for type, then enables or disables the controls from the
     * camera's own statusCode; nothing happens without a camera.
     */
    private void updateConnectionStatus(int type) {
        if(curCamera != null) {
            connectStatusText.setText(ActivityMain.getStatusText(context, type));
            connectStatusText.setTextColor(ActivityMain.getStatusColor(context, type));

        // Any statusCode below 5009 counts as not connected. This reads the camera's own statusCode,
        // not the type passed in, which only picks the status text and colour.
        if(curCamera.statusCode < 5009) {
            resolutionText.setText("");
            sessionInfoText.setText("");
            snapshotButton.setEnabled(false);
            soundButton.setEnabled(false);
            recButton.setEnabled(false);
            ptzZeroButton.setEnabled(false);
            intercomButton.setEnabled(false);
            doorLock1Button.setEnabled(false);
            doorLock2Button.setEnabled(false);
            videoButton.setEnabled(false);
            intercomBigImage.setEnabled(false);

            // Besides the overlay, the recording indicator is hidden while disconnected.
            offlineLayout.setVisibility(View.VISIBLE); // Show image we are offline
            recordingNowLayout.setVisibility(View.INVISIBLE);
            } else {
                snapshotButton.setEnabled(true);
                soundButton.setEnabled(true);
                recButton.setEnabled(true);
                ptzZeroButton.setEnabled(true);
                intercomButton.setEnabled(true);
                doorLock1Button.setEnabled(true);
                doorLock2Button.setEnabled(true);
                videoButton.setEnabled(true);
                intercomBigImage.setEnabled(true);
                cameraIndexSpinner.setEnabled(true);

                offlineLayout.setVisibility(View.GONE); // Hide image we are offline
            }
        }
    }
    /**
     * Builds the session line once connectionType is 0 or 1. With network info or debug on it
     * lists connection count, frame rate, speed, receive rate and FIFO counts; otherwise it shows
     * only the count and a quality label.
     */
    private void updateSessionInfo() {
        String info;

        if(connectionType == 0) {
            info = getText(R.string.Direct_Connection).toString();
        } else if(connectionType == 1) {
            info = getText(R.string.Relay_Connection).toString();
        } else {
            return;
        }

        if(ActivityMain.netInfoEnabled || debugMode) {
            findViewById(R.id.linoutSessionInfoSet).setVisibility(View.VISIBLE);
            String speed  = ByteUtils.formatSize(netSpeed, true);
            String totals = ByteUtils.formatSize(curCamera.getRecvAvRate(), true);
            info = String.format(Locale.US, "%s, N=%d, %sFPS, %s/s", info, connectionCount, formatFrameRate(frameRate), speed);
            info += "\nNet speed:" + totals;
            info += "\nFIFO video:" + curCamera.getVideoFifoCount() + " audio:" + curCamera.getAudioFifoCount();
        } else {
            findViewById(R.id.linoutSessionInfoSet).setVisibility(View.INVISIBLE);
            // In the short form the frame rate becomes a Poor, Normal or Good label from
            // getQualityLabel.
            info = String.format(Locale.US, "%s, N=%d, %s", info, connectionCount, getQualityLabel(frameRate));
        }
        sessionInfoText.setText(info);
    }

    /**
     * Synchronized on the activity, the same lock updateFrameRate takes, so a frame counted during
     * a reset is not lost.
     */
    private synchronized void increaseAvCount() {
        frameCountInterval++;
    }

    /**
     * Plays the default notification sound, shows the adjust-video prompt and blinks the
     * auto-regulation area every 400 ms for 2.1 s before hiding it. A failure to play the sound is
     * printed and the rest still runs.
     */
    private void playAlertRing() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

        adjustVideoLayout.setVisibility(View.VISIBLE);
        autoRegulationLayout.setVisibility(View.INVISIBLE);

        new CountDownTimer(2100,400) {
            public void onTick(long millisUntilFinished) {
                // flick the layout
                if(autoRegulationLayout.getVisibility() == View.VISIBLE) {
                    autoRegulationLayout.setVisibility(View.INVISIBLE);
                } else if(autoRegulationLayout.getVisibility() == View.INVISIBLE) {
                    autoRegulationLayout.setVisibility(View.VISIBLE);
                }
            }
            public void onFinish() {
                // hide the auto regulation layout
                autoRegulationLayout.setVisibility(View.GONE);
                cancel();
            }
        }.start();
    }

    private void updateFrameRate(int interval) {
        if(interval <= 0) {
            return;
        }

        synchronized (this) {
            // Reading and resetting the counter under the lock pairs with increaseAvCount, which
            // holds the same lock.
            frameRate = frameCountInterval * 1D / interval;
            frameCountInterval = 0;

            // Rates below 5 fps extend the run of slow windows and anything else ends it, for
            // example 4.5 adds one and 5.0 resets to 0.
            if(frameRate < 5) {
                lowFrameRateCount++;
            } else {
                lowFrameRateCount = 0;
            }
        }
    }

    /**
     * Locale.US keeps a dot as the decimal separator, so 12.345 shows as "12.3".
     */
    private String formatFrameRate(double rate) {
        return String.format(Locale.US, "%.1f", rate);
    }

    /**
     * Rates up to and including 5 are Poor, above 5 and below 15 Normal, and 15 or more Good; for
     * example 5.0 is Poor and 15.0 Good.
     */
    private String getQualityLabel(double rate) {
        String qualityText = getText(R.string.Poor).toString();
        if(rate > 5 && rate < 15) {
            qualityText = getText(R.string.Normal).toString();
        } else if(rate >= 15) {
            qualityText = getText(R.string.Good).toString();
        }
        return qualityText;
    }
}
