/*
 * Shows the live audio and video stream of one camera taken from ActivityMain.cameras and gives
 * its controls: sound, SD recording, snapshots, preset menus, door commands, push-to-talk and
 * channel choice. onCreate binds the views, sizes the video area, shows only the buttons the
 * device supports, stops streaming on every other connected camera and starts this one. The camera
 * library reports through onSnapshot, onVideoData, onAudioData and onDataReceived; each wraps the
 * event in a Message for the handler, which changes the views on the main thread. onTick and
 * updateStatus work out the frame rate and the connection status line. stopLiveView removes the
 * listeners and stops the stream on a worker thread, guarded by finishing, and onResume recreates
 * the activity once that has run.
 */
package com.vallenor.security.gcm;

import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvenia.quickaction.QuickActionItem;
import com.melvenia.quickaction.QuickActionPopup;
import com.velvalia.DataCallback;
import com.velvalia.MediaCallback;
import com.velvalia.VelvaLia;
import com.velvalia.liveview.TouchedView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The callback methods below are the only way the camera library reaches this activity, and only
 * the handler touches the views, so anything arriving off the main thread is posted there first.
 */
public class ActivityScLiveView extends BaseActivity implements RepeatingTimer.TickListener, MediaCallback, DataCallback {

    /**
     * Static, so it is shared by every instance; flashArrow sets it true and hideArrows sets it
     * false.
     */
    private static boolean arrowsVisible;

    /**
     * Written only by onConfigurationChanged; the layout code in this class asks
     * ActivityMain.isPortrait instead of reading this flag.
     */
    public static boolean isLandscape = false;

    /**
     * Set to the preset slot (0, 1 or 2) just before each preset command, because the send calls
     * here pass only the command number 13 or 12.
     */
    public static int presetGroup = -1;

    /**
     * Static; shown by onCreate and dismissed one second later by a CountDownTimer, whatever the
     * stream state is then.
     */
    public static ProgressDialog loadingDialog;

    private Spinner cameraSpinner;

    private ArrayAdapter<String> cameraAdapter;

    private LinearLayout cameraInfoLayout = null;

    /**
     * Cancelled by stopLiveView whenever it is not null.
     */
    CountDownTimer overlayTimer = null;

    CountDownTimer backupTimer = null;

    private RelativeLayout titleLayout;
    private TextView       titleText;
    private LinearLayout   functionsLayout;

    /**
     * Comes from the "LiveViewType" extra, default 1; bindCameraState sets up the feature buttons
     * only when it is 1.
     */
    private int liveViewType = 1;

    /**
     * Position in ActivityMain.cameras from the "index" extra; with the default -1 no camera is
     * chosen and every camera step is skipped.
     */
    private int index    = -1;
    /**
     * Channel passed to startAudioVideo and used as the spinner selection; the spinner has four
     * entries, so 0 to 3 are the values it can show.
     */
    private int camIndex = -1;

    /**
     * Counts onTick calls; every second call resets it to 0 and triggers the frame-rate and
     * screen-lock checks.
     */
    private int tickCounter = 0;

    private int holdCount = 0;

    private LinearLayout viewArea      = null;
    private LinearLayout offlineLayout = null;

    private LinearLayout cameraIndexLayout = null;
    private RelativeLayout parentLayout    = null;
    private TouchedView liveView = null;

    /**
     * The preset button set by ptzZeroListener, so that in column mode 2 the second popup opens at
     * the same anchor as the first.
     */
    public View lastClickedView;

    /**
     * The camera this screen streams; stopLiveView's worker thread sets it to null, which is why
     * the listeners and handler cases check it.
     */
    private CameraClient camera = null;

    private TextView cameraNameText   = null;
    private TextView connectStatusText = null;
    private TextView resolutionText   = null;
    private TextView sessionInfoText  = null;

    private Button snapshotButton        = null;
    private Button soundButton           = null;
    private Button recButton             = null;
    private Button ptzZeroButton         = null;
    private Button intercomButton        = null;
    private Button doorOpenButton        = null;
    private Button doorOpenWithoutPowerButton = null;
    private Button backButton            = null;

    private ImageView arrowUpImage    = null;
    private ImageView arrowDownImage  = null;
    private ImageView arrowLeftImage  = null;
    private ImageView arrowRightImage = null;
    private ImageView intercomImage   = null;

    private LinearLayout recordingNowLayout = null;

    /**
     * Whether local audio playback is wanted; the sound button shows the opposite state, the
     * sound_off drawable while this is true.
     */
    private boolean soundOn       = false;
    /**
     * Follows whether the recording indicator is visible.
     */
    private boolean recordingShown = false;

    /**
     * Taken from the first byte of a code 9 payload; 1 to 4 pick the up, down, left or right arrow
     * in flashArrow.
     */
    private int  ptDirection    = 0;
    /**
     * arg2 of code 5111; updateStatus shows the direct label for 0, the relay label for 1 and an
     * empty label for anything else.
     */
    private int  connectionType = -1;

    /**
     * arg1 of code 5111, shown as "N=" in the session line.
     */
    private int    frameCount    = 0;
    /**
     * Last size from code 5112; while both are 0 the first 1280x720 report resizes the video area.
     */
    private int    videoWidth    = 0;
    private int    videoHeight   = 0;
    /**
     * Frames since the last computeFps; countFrame increments it and computeFps reads and clears
     * it under the same lock.
     */
    private int    frameTotal    = 0;
    /**
     * Hundredths-formatted rate such as "20.00", or a Poor/Normal/Good label once updateStatus
     * replaces it.
     */
    private String fpsText       = "0.00";
    private long playbackTime = 0;
    /**
     * Volatile because the handler writes it on the main thread while other threads may read it.
     */
    private volatile boolean ready = false;

    /**
     * SD state from arg2 of code 5114; -1 means no report has arrived yet, and recListener refuses
     * to record while it is -1, 1, 2 or 3.
     */
    private int sdStatus = -1;

    /**
     * listColumns mode 2 only: the first popup, which asks whether to record or reset.
     */
    private QuickActionPopup presetMenuTop = null;
    /**
     * The per-slot preset popup; modes 0 and 1 open it straight from the button, mode 2 reaches it
     * from presetMenuTop.
     */
    private QuickActionPopup presetMenu    = null;
    /**
     * listColumns mode 2 only: the popup holding the three reset items.
     */
    private QuickActionPopup presetMenuAlt = null;

    /**
     * Taps on the camera info area; reaching 10 flips ActivityMain.netInfoEnabled and starts the
     * count again.
     */
    public long clickCount = 0;

    /**
     * Numeric value of fpsText, parsed in computeFps; updateStatus turns it into a quality label.
     */
    public float fps = 0;

    /**
     * Set once by stopLiveView so teardown runs a single time; onResume recreates the activity
     * when it finds it set.
     */
    public boolean finishing = false;

    /**
     * At most one intercom polling timer; the touch threads, the handler, PollTask and onPause
     * each cancel the old one before replacing or dropping it.
     */
    Timer pollTimer;

    /**
     * Chooses between polled intercom start and stop through PollTask (true) and direct
     * startIntercom/stopIntercom calls (false).
     */
    boolean useTimer = true;

    /**
     * True between ACTION_DOWN and ACTION_UP on the intercom button; code 5006 reads it to stop a
     * talk still in progress.
     */
    private boolean touching = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on while the stream is open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Turns off StrictMode's thread checks, so the snapshot's disk write and the camera calls
        // made from handler code on the main thread do not trigger policy violations.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        loadingDialog = ProgressDialog.show(this, getString(R.string.btn_load), getString(R.string.btn_load) + "...", true);

        // One-second countdown whose only job is to dismiss the loading dialog; the 100 ms ticks
        // do nothing.
        CountDownTimer cdt = new CountDownTimer(1000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                loadingDialog.dismiss();
            }
        };
        cdt.start();

        Intent curIntent = getIntent();
        index = curIntent.getIntExtra("index", -1);

        liveViewType = curIntent.getIntExtra("LiveViewType", 1);
        camIndex = curIntent.getIntExtra("CamIndex", 0);
        playbackTime = curIntent.getLongExtra("PlaybackTime", 0);
        // When true, onStop leaves the stream running; onDestroy clears it again.
        ActivityMain.busy = curIntent.getBooleanExtra("FromEventNotify", false);

        // With no cameras at all, return to the main list before any view is bound, so nothing
        // below runs.
        if (ActivityMain.cameras.size() == 0) {
            Intent intent = new Intent();
            intent.setClass(ActivityScLiveView.this, ActivityMain.class);
            startActivity(intent);
            finish();
            return;
        }

        // Must come before applyLayout and bindCameraState, which use the view fields it fills.
        bindViews();

        if (index >= 0) {
            // index has to be a valid position in the list, or the get call throws.
            camera = (CameraClient) ActivityMain.cameras.get(index);
        }

        // With a camera set, this also registers the listeners and attaches the live view on a
        // worker thread.
        applyLayout();

        bindCameraState();

        if (camera != null) {
            // Devices matching isDevModeExcludingBasic start with sound on, and the button is
            // switched to its "off" drawable.
            if (camera.isDevModeExcludingBasic()) {
                Log.d("JswTest", "SetSoundOn");
                soundOn = true;
                camera.setAudioEnabled(soundOn);

                if (soundOn) {
                    soundButton.setBackground(getResources().getDrawable(R.drawable.btn_selor_sound_off));
                } else {
                    soundButton.setBackground(getResources().getDrawable(R.drawable.btn_selor_sound_on));
                }
            }

            camera.setContext(this);

            // Clears the ready flag and the frame counter before the new stream begins.
            ready = false;
            frameTotal = 0;
            camera.mediaPaused = true;
            ActivityMain.liveViewMode = liveViewType;
            cameraSpinner.setEnabled(true);

            // Stops AV on every connected camera, this one included, so that only the stream
            // started below is running.
            for (VelvaLia tmp : ActivityMain.cameras) {
                if (tmp.isConnected()) {
                    tmp.stopAv();
                }
            }

            // Listeners are added before startAudioVideo so no callback sent during start is lost.
            camera.addAvListener(this);
            camera.addIoListener(this);
            camera.startAudioVideo(ActivityMain.liveViewMode, (byte) camIndex, playbackTime);

            if (soundOn) {
                // Audio playback starts on its own thread so onCreate does not wait on it.
                Thread tt = new Thread(new Runnable() {

                    public void run() {
                        camera.startAudioPlayback();
                    }
                });
                tt.start();
            }

            tickCounter = 0;
        }

        cameraSpinner.setEnabled(true);
        // The spinner listener set in bindCameraState is already in place, so this selection can
        // reach changeCamIndex when liveViewMode is 1.
        cameraSpinner.setSelection(camIndex);

        // Needs the camera field set, since the menu actions send commands through it.
        setupMenus();
    }


    /**
     * Builds the preset popups for ActivityMain.listColumns: mode 0 gives one record/reset pair
     * for slot 0, mode 1 one popup with a pair for each of three slots, and mode 2 a
     * record-or-reset popup leading to a record popup or a reset popup. Any other value builds
     * nothing, and ptzZeroListener then opens nothing.
     */
    public void setupMenus() {
      if (ActivityMain.listColumns == 0) {
        QuickActionItem recordPresetAction = new QuickActionItem(1,
                getText(R.string.tips_record_pt).toString(), getResources()
                .getDrawable(android.R.drawable.ic_menu_save));

        QuickActionItem resetPresetAction = new QuickActionItem(2,
                getText(R.string.tips_reset_pt).toString(), getResources()
                .getDrawable(android.R.drawable.ic_menu_revert));

            presetMenu = new QuickActionPopup(this, 1);

            presetMenu.addItem(recordPresetAction);
            presetMenu.addItem(resetPresetAction);

            presetMenu.setOnActionSelectedListener(new QuickActionPopup.OnActionSelectedListener() {

                @Override
                public void onActionSelected(QuickActionPopup source, int pos, int actionId) {

                    // pos 0 is the record item and sends 13, pos 1 the reset item and sends 12,
                    // both for slot 0 through sendChannelSetting.
                    if (pos == 0) {
                        if (camera != null) {
                            presetGroup = 0;
                            camera.sendChannelSetting(13);
                        }
                    } else if (pos == 1) {
                        if (camera != null) {
                            presetGroup = 0;
                            camera.sendChannelSetting(12);
                        }
                    }
                }
            });
        } else if (ActivityMain.listColumns == 1) {
            QuickActionItem recordPresetAction1 = new QuickActionItem(1,
                    getText(R.string.tips_record_pt1).toString(), getResources()
                    .getDrawable(android.R.drawable.ic_menu_save));

            QuickActionItem resetPresetAction1 = new QuickActionItem(2,
                    getText(R.string.tips_reset_pt1).toString(), getResources()
                    .getDrawable(android.R.drawable.ic_menu_revert));

            QuickActionItem recordPresetAction2 = new QuickActionItem(3,
                    getText(R.string.tips_record_pt2).toString(), getResources()
                    .getDrawable(android.R.drawable.ic_menu_save));

            QuickActionItem resetPresetAction2 = new QuickActionItem(4,
                    getText(R.string.tips_reset_pt2).toString(), getResources()
                    .getDrawable(android.R.drawable.ic_menu_revert));

            QuickActionItem recordPresetAction3 = new QuickActionItem(5,
                    getText(R.string.tips_record_pt3).toString(), getResources()
                    .getDrawable(android.R.drawable.ic_menu_save));

            QuickActionItem resetPresetAction3 = new QuickActionItem(6,
                    getText(R.string.tips_reset_pt3).toString(), getResources()
                    .getDrawable(android.R.drawable.ic_menu_revert));

            presetMenu = new QuickActionPopup(this, 1);
            presetMenu.addItem(recordPresetAction1);
            presetMenu.addItem(resetPresetAction1);

            presetMenu.addItem(recordPresetAction2);
            presetMenu.addItem(resetPresetAction2);

            presetMenu.addItem(recordPresetAction3);
            presetMenu.addItem(resetPresetAction3);

            presetMenu.setOnActionSelectedListener(new QuickActionPopup.OnActionSelectedListener() {

              @Override
              public void onActionSelected(QuickActionPopup source, int pos, int actionId) {
                // Items run record/reset per slot, so slot is pos / 2 and even positions send 13,
                // odd ones 12; pos 3, for example, gives slot 1 and command 12.
                if (pos == 0) {
                  if (camera != null) {
                    presetGroup = 0;
                    camera.sendChannelSettingMode(13);
                  }
                } else if (pos == 1) {
                  if (camera != null) {
                    presetGroup = 0;
                    camera.sendChannelSettingMode(12);
                  }
                } else if (pos == 2) {
                  if (camera != null) {
                    presetGroup = 1;
                    camera.sendChannelSettingMode(13);
                  }
                } else if (pos == 3) {
                  if (camera != null) {
                    presetGroup = 1;
                    camera.sendChannelSettingMode(12);
                  }
                } else if (pos == 4) {
                  if (camera != null) {
                    presetGroup = 2;
                    camera.sendChannelSettingMode(13);
                  }
                } else if (pos == 5) {
                    if (camera != null) {
                        presetGroup = 2;
                        camera.sendChannelSettingMode(12);
                    }
                }
              }
            });
        }

        // A plain if instead of else-if; listColumns cannot match both tests, so at most one
        // branch builds menus.
        if (ActivityMain.listColumns == 2) {
            QuickActionItem popupList = new QuickActionItem(1,
                getText(R.string.tips_record_pt).toString(), getResources()
                    .getDrawable(android.R.drawable.ic_menu_save));

            QuickActionItem popupList2 = new QuickActionItem(2,
                getText(R.string.tips_reset_pt).toString(), getResources()
                    .getDrawable(android.R.drawable.ic_menu_revert));

            presetMenuTop = new QuickActionPopup(this, 1);

            presetMenuTop.addItem(popupList);
            presetMenuTop.addItem(popupList2);

            presetMenuTop.setOnActionSelectedListener(new QuickActionPopup.OnActionSelectedListener() {
                @Override
                public void onActionSelected(QuickActionPopup source, int pos, int actionId) {

                    // Uses actionId rather than pos: 1 (record) opens presetMenu, 2 (reset) opens
                    // presetMenuAlt, each anchored at the button stored in lastClickedView.
                    if (actionId == 1) {
                        presetMenuTop.dismiss();
                        presetMenu.showAtAnchor(lastClickedView);
                        presetMenu.setAnimationMode(4);
                    } else if (actionId == 2) {
                        presetMenuTop.dismiss();
                        presetMenuAlt.showAtAnchor(lastClickedView);
                        presetMenuAlt.setAnimationMode(4);
                    }
                }
            });

            QuickActionItem recordPresetAction1 = new QuickActionItem(1,
                getText(R.string.tips_record_pt1).toString(), getResources()
                    .getDrawable(android.R.drawable.ic_menu_save));

            QuickActionItem resetPresetAction1 = new QuickActionItem(2,
                getText(R.string.tips_reset_pt1).toString(), getResources()
                    .getDrawable(android.R.drawable.ic_menu_revert));

            QuickActionItem recordPresetAction2 = new QuickActionItem(3,
                getText(R.string.tips_record_pt2).toString(), getResources()
                    .getDrawable(android.R.drawable.ic_menu_save));

            QuickActionItem resetPresetAction2 = new QuickActionItem(4,
                getText(R.string.tips_reset_pt2).toString(), getResources()
                    .getDrawable(android.R.drawable.ic_menu_revert));

            QuickActionItem recordPresetAction3 = new QuickActionItem(5,
                getText(R.string.tips_record_pt3).toString(), getResources()
                    .getDrawable(android.R.drawable.ic_menu_save));

            QuickActionItem resetPresetAction3 = new QuickActionItem(6,
                getText(R.string.tips_reset_pt3).toString(), getResources()
                    .getDrawable(android.R.drawable.ic_menu_revert));

            // In this mode presetMenu holds only the three record items, so pos is the slot and
            // the command is always 13.
            presetMenu = new QuickActionPopup(this, 1);

            presetMenu.addItem(recordPresetAction1);
            presetMenu.addItem(recordPresetAction2);
            presetMenu.addItem(recordPresetAction3);

            presetMenu.setOnActionSelectedListener(new QuickActionPopup.OnActionSelectedListener() {

                @Override
                public void onActionSelected(QuickActionPopup source, int pos, int actionId) {
                    if (pos == 0) {
                        if (camera != null) {
                            presetGroup = 0;
                            camera.sendChannelSettingMode(13);
                        }
                    } else if (pos == 1) {
                        if (camera != null) {
                            presetGroup = 1;
                            camera.sendChannelSettingMode(13);
                        }
                    } else if (pos == 2) {
                        if (camera != null) {
                            presetGroup = 2;
                            camera.sendChannelSettingMode(13);
                        }
                    }
                }
            });


            // Holds the three reset items with ids 2, 4 and 6; pos is again the slot, and the
            // command is always 12.
            presetMenuAlt = new QuickActionPopup(this, 1);
            presetMenuAlt.addItem(resetPresetAction1);
            presetMenuAlt.addItem(resetPresetAction2);
            presetMenuAlt.addItem(resetPresetAction3);

            presetMenuAlt.setOnActionSelectedListener(new QuickActionPopup.OnActionSelectedListener() {

                @Override
                public void onActionSelected(QuickActionPopup source, int pos, int actionId) {
                    if (pos == 0) {
                        if (camera != null) {
                            presetGroup = 0;
                            camera.sendChannelSettingMode(12);
                        }
                    } else if (pos == 1) {
                        if (camera != null) {
                            presetGroup = 1;
                            camera.sendChannelSettingMode(12);
                        }
                    } else if (pos == 2) {
                        if (camera != null) {
                            presetGroup = 2;
                            camera.sendChannelSettingMode(12);
                        }
                    }
                }
            });
        }
    }

    /**
     * True while the keyguard restricts input; onTick checks it every second tick and posts code
     * 6000 to close the screen.
     */
    public static final boolean isScreenLocked(Context c) {
        KeyguardManager myKM = (KeyguardManager) c
        .getSystemService(Context.KEYGUARD_SERVICE);
        if (myKM.inKeyguardRestrictedInputMode()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tears down on a new thread so stopAv does not block the caller. The order matters: timers
     * stop, the live view detaches, and the listeners are removed before stopAv so no callback
     * arrives during teardown. A failing stopAv is only logged. finishing is set first, so a
     * second call does nothing, even when camera was already null.
     */
    private void stopLiveView() {
        Runnable r = new Runnable() {

            public void run() {
                if (!finishing) {
                    finishing = true;

                    if (overlayTimer != null) {
                        overlayTimer.cancel();
                    }

                    if (backupTimer != null) {
                        backupTimer.cancel();
                    }

                    if (liveView != null) {
                        liveView.detachCamera();
                    }

                    if (camera == null) {
                        return;
                    }

                    // Listeners go first, so the handler gets no more codes from this camera.
                    if (camera != null) {
                        camera.removeIoListener(ActivityScLiveView.this);
                        camera.removeAvListener(ActivityScLiveView.this);
                        try {
                            camera.stopAv();
                        } catch (Exception e) {
                            Log.e("LiveView",
                                    "Fail to stop AV while Back To Device List");
                        }
                    }

                    if (camera != null) {
                        System.out
                                .println(" ActivityLiveView::quit(),m_curCamera.m_bEnterLiveView="
                                        + camera.mediaPaused);
                        // Clears the flag onCreate set before nulling the reference, so the camera
                        // object is not left marked paused.
                        camera.mediaPaused = false;
                        camera = null;
                    }
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Skips teardown when the screen came from an event notification, so the stream keeps running
     * in the background.
     */
    @Override
    protected void onStop() {
        if (ActivityMain.busy == false) {
            stopLiveView();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStop tore the stream down: coming back opens the live view again as at the start
        if (finishing) {
            recreate();
        }
    }

    /**
     * Clears the notification flag so the next live view opened normally tears down on stop.
     */
    @Override
    protected void onDestroy() {
        ActivityMain.busy = false;
        super.onDestroy();
    }

    /**
     * Dismisses any open popup, then sets isLandscape and runs applyLayout again for portrait or
     * landscape; any other orientation leaves the layout as it is.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Configuration config = getResources().getConfiguration();

        // menus that were not built for the current column mode stay null
        if (presetMenuTop != null) {
            presetMenuTop.dismiss();
        }
        if (presetMenu != null) {
            presetMenu.dismiss();
        }
        if (presetMenuAlt != null) {
            presetMenuAlt.dismiss();
        }

        // Each layout pass registers the listeners and attaches the live view again.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
            applyLayout();
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandscape = false;
            applyLayout();
        }
    }

    /**
     * One portrait layout file serves both orientations; applyLayout hides the title, info and
     * function areas for landscape.
     */
    private void bindViews() {
        setContentView(R.layout.liveview_portrait_sc);

        // Opens out of fullscreen; applyLayout switches to fullscreen for landscape.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        parentLayout = (RelativeLayout) findViewById(R.id.relaoutViewParent);
        viewArea = (LinearLayout) findViewById(R.id.linoutViewArea);
        offlineLayout = (LinearLayout) findViewById(R.id.linoutOffline);
        functionsLayout = (LinearLayout) findViewById(R.id.linoutFunctionsSet);
        cameraIndexLayout = (LinearLayout) findViewById(R.id.linoutCameraIndex);

        cameraNameText = (TextView) findViewById(R.id.txvCameraName);
        connectStatusText = (TextView) findViewById(R.id.txvConnectStatus);
        resolutionText = (TextView) findViewById(R.id.txvReso);
        sessionInfoText = (TextView) findViewById(R.id.txvSessionInfo);

        soundButton = (Button) findViewById(R.id.btnSound);
        recButton = (Button) findViewById(R.id.btnRec);
        ptzZeroButton = (Button) findViewById(R.id.btnPtzZero);
        intercomButton = (Button) findViewById(R.id.btnIntercomm);
        doorOpenButton = (Button) findViewById(R.id.btnDoorOpen);
        doorOpenWithoutPowerButton = (Button) findViewById(R.id.btnDoorOpenWithoutPower);
        backButton = (Button) findViewById(R.id.btnBack);
        snapshotButton = (Button) findViewById(R.id.btnSnapshot);

        arrowUpImage = (ImageView) findViewById(R.id.pt_arrow_up);
        arrowDownImage = (ImageView) findViewById(R.id.pt_arrow_down);
        arrowLeftImage = (ImageView) findViewById(R.id.pt_arrow_left);
        arrowRightImage = (ImageView) findViewById(R.id.pt_arrow_right);
        intercomImage = (ImageView) findViewById(R.id.imgvUsingIntercom);
        cameraSpinner = (Spinner) findViewById(R.id.spnCameraIndex);

        titleLayout = (RelativeLayout) findViewById(R.id.linoutTitle);
        titleText = (TextView) findViewById(R.id.txvTitle);

        liveView = (TouchedView) findViewById(R.id.tochvLiveView);

        cameraInfoLayout = (LinearLayout) findViewById(R.id.linoutCameraInfoSet);
        // Only the info area gets infoListener; ten taps on it flip the network detail setting.
        cameraInfoLayout.setOnClickListener(infoListener);
        functionsLayout = (LinearLayout) findViewById(R.id.linoutFunctionsSet);

        recordingNowLayout = (LinearLayout) findViewById(R.id.linoutRecordingNow);

        soundButton.setOnClickListener(soundListener);
        recButton.setOnClickListener(recListener);
        ptzZeroButton.setOnClickListener(ptzZeroListener);
        // Push-to-talk needs press and release events, so this button gets a touch listener
        // instead of a click listener.
        intercomButton.setOnTouchListener(touchListener);
        doorOpenButton.setOnClickListener(doorOpenListener);
        doorOpenWithoutPowerButton.setOnClickListener(doorOpenWithoutPowerListener);
        backButton.setOnClickListener(backListener);
        snapshotButton.setOnClickListener(snapshotListener);
        // The arrows stay hidden until a code 9 message makes flashArrow show one.
        arrowUpImage.setVisibility(View.INVISIBLE);
        arrowDownImage.setVisibility(View.INVISIBLE);
        arrowLeftImage.setVisibility(View.INVISIBLE);
        arrowRightImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Portrait sizes the video area to the display width, with height from the camera's aspect
     * ratio or 3:4 when no camera is set; a width of 1080 with no camera gives 810. Landscape
     * hides the side panels and takes the width from screenHeight and the height from screenWidth.
     * Each call with a camera also registers the listeners and attaches the live view.
     */
    private void applyLayout() {
        if (ActivityMain.isPortrait(this)) {
            // portrait
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            titleLayout.setVisibility(View.VISIBLE);
            cameraInfoLayout.setVisibility(View.VISIBLE);
            functionsLayout.setVisibility(View.VISIBLE);

            parentLayout.setBackgroundColor(0xfff8ba00);

            ViewGroup.LayoutParams pp = viewArea.getLayoutParams();
            pp.width = ActivityMain.displayWidth;

            if (camera != null) {
                // getAspectRatio is multiplied by the width, so it is read as height over width.
                pp.height = (int) (ActivityMain.displayWidth * camera.getAspectRatio());
            } else {
                pp.height = (int) (ActivityMain.displayWidth * 3.0f / 4.0f);
            }

            viewArea.setLayoutParams(pp);
        } else {
            // landscape

            // switch to fullscreen
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            titleLayout.setVisibility(View.GONE);
            cameraInfoLayout.setVisibility(View.GONE);
            functionsLayout.setVisibility(View.GONE);

            parentLayout.setBackgroundColor(0xff000000);

            ViewGroup.LayoutParams pp = viewArea.getLayoutParams();
            // The two values are swapped against their names so the area covers the screen turned
            // on its side.
            pp.width = ActivityMain.screenHeight;
            pp.height = ActivityMain.screenWidth;
            viewArea.setLayoutParams(pp);
        }

        // no camera (none given, or torn down in onStop): nothing to listen to or attach
        if (camera == null) return;
        camera.addIoListener(this);
        camera.addAvListener(this);

        // attachCamera runs on its own thread with channel 0; calls made after stopLiveView nulled
        // camera are already cut off by the return above.
        Thread tt = new Thread(new Runnable() {

            public void run() {
                liveView.attachCamera(camera, 0);
            }
        });
        tt.start();
    }

    /**
     * When liveViewType is 1, shows or hides each control and its surrounding layout using the
     * camera's model and mode checks; other types keep the layout's defaults. The spinner listener
     * and its four-entry adapter are set in every case.
     */
    private void bindCameraState() {
        if (camera != null) {
            cameraNameText.setText(camera.getDeviceName());

            if (liveViewType == 1) {
                LinearLayout snapShotLayout = (LinearLayout) findViewById(R.id.linoutSnapshot);

                if (camera.isDevModeOutsideBasic()) {
                    snapshotButton.setVisibility(View.VISIBLE);
                    snapShotLayout.setVisibility(View.VISIBLE);
                } else {
                    snapshotButton.setVisibility(View.GONE);
                    snapShotLayout.setVisibility(View.GONE);
                }

                LinearLayout soundLayout = (LinearLayout) findViewById(R.id.linoutSound);

                if (camera.isDevModeExcludingBasic()) {
                    soundButton.setVisibility(View.VISIBLE);
                    soundLayout.setVisibility(View.VISIBLE);
                } else {
                    soundButton.setVisibility(View.GONE);
                    soundLayout.setVisibility(View.GONE);
                }

                LinearLayout recLayout = (LinearLayout) findViewById(R.id.linoutRec);

                if (camera.isDevModeExtended()) {
                    recButton.setVisibility(View.VISIBLE);
                    recLayout.setVisibility(View.VISIBLE);
                } else {
                    recButton.setVisibility(View.GONE);
                    recLayout.setVisibility(View.GONE);
                }

                LinearLayout intercommLayout = (LinearLayout) findViewById(R.id.linoutIntercomm);

                if (camera.isNonSappasModel()) {
                    intercomButton.setVisibility(View.VISIBLE);
                    intercommLayout.setVisibility(View.VISIBLE);
                } else {
                    intercomButton.setVisibility(View.GONE);
                    intercommLayout.setVisibility(View.GONE);
                }

                if (camera.isDevModeOneOrTwo()) {
                    cameraIndexLayout.setVisibility(View.VISIBLE);
                    cameraSpinner.setVisibility(View.VISIBLE);
                } else {
                    cameraIndexLayout.setVisibility(View.GONE);
                    cameraSpinner.setVisibility(View.INVISIBLE);
                }

                LinearLayout ptzLayout = (LinearLayout) findViewById(R.id.linoutPtz);

                if (!camera.hasExtendedFeatures()) {
                    ptzZeroButton.setVisibility(View.GONE);
                    ptzLayout.setVisibility(View.GONE);
                } else {
                    ptzZeroButton.setVisibility(View.VISIBLE);
                    ptzLayout.setVisibility(View.VISIBLE);
                }

                LinearLayout doorOpenLayout = (LinearLayout) findViewById(R.id.linoutDoorOpen);

                if (!camera.isRvdpGsoModel()) {
                    doorOpenButton.setVisibility(View.GONE);
                    doorOpenLayout.setVisibility(View.GONE);
                } else {
                    doorOpenButton.setVisibility(View.VISIBLE);
                    doorOpenLayout.setVisibility(View.VISIBLE);
                }

                LinearLayout doorOpenWithoutPowerLayout = (LinearLayout) findViewById(R.id.linoutDoorOpenWithoutPower);

                if (!camera.isRvdpGsoFirmware()) {
                    doorOpenWithoutPowerButton.setVisibility(View.GONE);
                    doorOpenWithoutPowerLayout.setVisibility(View.GONE);
                } else {
                    doorOpenWithoutPowerButton.setVisibility(View.VISIBLE);
                    doorOpenWithoutPowerLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        cameraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Channel changes are sent only when liveViewMode is 1; in other modes a selection
                // changes the spinner and nothing else.
                if (ActivityMain.liveViewMode != 1)
                {
                    return;
                }

                if (camera != null) {
                    // soundOn is passed along with the new channel.
                    camera.changeCamIndex(position, soundOn);
                    Log.e("LUDA",
                            " m_curCamera.m_nConnInfo=" + camera.statusCode);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        String[] channelArray = new String[] {
                "Camera 1", "Camera 2", "Camera 3", "Camera 4"
        };

        // The adapter is built once per activity and reused if this runs again.
        if (cameraAdapter == null) {
            cameraAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, channelArray);
        }

        cameraAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cameraSpinner.setAdapter(cameraAdapter);
    }

    /**
     * Saves the live view's last frame as a JPEG under a "snapshot" folder on external storage and
     * registers it with the media scanner. It stops with a toast when storage is not mounted, and
     * shows the failure toast when there is no frame or the write fails.
     */
    private View.OnClickListener snapshotListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isExternalStorageMounted() == false) {
                ToastUtil.showToast(ActivityScLiveView.this,
                        getText(R.string.tips_save1).toString());

                return;
            }

            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/snapshot");

            if (!dir.exists()) {
                try {
                    // A SecurityException ends the click with no toast; any other failure to
                    // create the folder shows up later as a failed save.
                    dir.mkdir();
                } catch (SecurityException se) {
                    return;
                }
            }

            String fullPath = dir.getAbsoluteFile().toString() + "/" + buildSnapshotName();

            final Bitmap bmp;

            if (liveView != null) {
                bmp = liveView.getLastFrame();
            } else {
                bmp = null;
            }

            boolean result = false;

            if (bmp != null) {
                result = saveBitmap(fullPath, bmp);
            }

            if (result) {
                // The scan lets gallery apps see the new file; the completion callback is empty.
                MediaScannerConnection.scanFile(ActivityScLiveView.this, new String[] {
                        fullPath
                }, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
                ToastUtil.showToast(ActivityScLiveView.this,
                        getText(R.string.tips_snapshot1).toString());
            } else {
                ToastUtil.showToast(ActivityScLiveView.this,
                        getText(R.string.tips_snapshot0).toString());
            }
        }
    };

    /**
     * Toggles soundOn, passes it to setAudioEnabled, swaps the drawable, and starts or stops
     * playback on a worker thread.
     */
    private View.OnClickListener soundListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (camera == null)
                return;

            soundOn = !soundOn;

            if (camera != null) {
                camera.setAudioEnabled(soundOn);
            }

            if (soundOn) {
                soundButton.setBackground(getResources()
                        .getDrawable(R.drawable.btn_selor_sound_off));

                if (camera != null) {
                    Thread tt = new Thread(new Runnable() {
                        public void run() {
                            camera.startAudioPlayback();
                        }
                    });

                    tt.start();
                }
            } else {
                soundButton.setBackground(getResources()
                        .getDrawable(R.drawable.btn_selor_sound_on));

                if (camera != null) {
                    Thread tt = new Thread(new Runnable() {

                        public void run() {
                            camera.stopAudioPlayback();
                        }
                    });
                    tt.start();
                }
            }
        }
    };

    /**
     * Only starts SD recording when sdStatus is none of 1, 2, 3 or -1; each of those gets its own
     * toast (already recording, formatting, no card, busy), so 0 or any other value goes through.
     */
    private View.OnClickListener recListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (camera == null)
                return;

            if (sdStatus == 1) {
                ToastUtil.showToast(ActivityScLiveView.this,
                        getText(R.string.tips_sdcard_recording).toString());
                return;
            } else if (sdStatus == 2) {
                ToastUtil.showToast(ActivityScLiveView.this,
                        getText(R.string.tips_sdcard_formating).toString());
                return;
            } else if (sdStatus == 3) {
                ToastUtil.showToast(ActivityScLiveView.this,
                        getText(R.string.tips_format_no_sdcard).toString());
                return;
            } else if (sdStatus == -1) {
                ToastUtil.showToast(ActivityScLiveView.this,
                        getText(R.string.toast_systembusy).toString());
                return;
            }

            if (camera != null) {
                camera.startSdRecord();
            }

        }
    };

    /**
     * Stores the button for the later popups, then opens presetMenu in column modes 0 and 1 or
     * presetMenuTop in mode 2.
     */
    private View.OnClickListener ptzZeroListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            lastClickedView = v;
            if (ActivityMain.listColumns == 0) {
              presetMenu.showAtAnchor(v);
              presetMenu.setAnimationMode(4);
            } else if (ActivityMain.listColumns == 1) {
              presetMenu.showAtAnchor(v);
              presetMenu.setAnimationMode(4);
            } else if (ActivityMain.listColumns == 2) {
                presetMenuTop.showAtAnchor(v);
                presetMenuTop.setAnimationMode(4);
            }
        }
    };

    /**
     * Sends sendZenreLinCommand208; the button is visible only when isRvdpGsoModel holds.
     */
    private View.OnClickListener doorOpenListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (camera == null)
                return;

            if (camera != null) {
                camera.sendZenreLinCommand208();
            }
        }
    };

    /**
     * Sends sendZenreLinCommand210; the button is visible only when isRvdpGsoFirmware holds.
     */
    private View.OnClickListener doorOpenWithoutPowerListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (camera == null)
                return;

            if (camera != null) {
                camera.sendZenreLinCommand210();
            }
        }
    };

    /**
     * Push-to-talk. Holding the intercom button locks the screen to portrait so no configuration
     * change occurs mid-press, and sets VelvaLia.audioMuted. Releasing it restores free
     * orientation and clears the mute after 500 ms.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        // Returns false so the button's own touch handling still runs; a clickable button accepts
        // the press and so keeps getting events, which is how this listener sees ACTION_UP.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touching = true;

                if (camera != null) {
                    intercomImage.setVisibility(View.VISIBLE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    VelvaLia.audioMuted = true;

                    Thread tt = new Thread(new Runnable() {

                        public void run() {
                            // With the timer, requestIntercomStart is called 30 ms after the press
                            // and then every second, until code 196 cancels the timer.
                            if (useTimer) {
                                // A release-time timer still polling is cancelled first.
                                if (pollTimer != null) {
                                    pollTimer.cancel();
                                }
                                pollTimer = new Timer();
                                pollTimer.schedule(new PollTask(true), 30, 1000);
                            } else {
                                camera.startIntercom();
                            }
                        }
                    });
                    tt.start();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                touching = false;

                if (camera != null) {
                    intercomImage.setVisibility(View.GONE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                    Thread tt = new Thread(new Runnable() {

                        public void run() {
                            if (useTimer) {
                                if (pollTimer != null) {
                                    pollTimer.cancel();
                                    pollTimer = null;
                                }

                                pollTimer = new Timer();
                                // Calls stopIntercom 30 ms after release and then every second.
                                // This ends when the call returns a negative value or when message
                                // 197 cancels the timer.
                                pollTimer.schedule(new PollTask(false), 30, 1000);
                            } else {
                                camera.stopIntercom();
                            }
                        }
                    });
                    tt.start();
                }

                // A single 500 ms countdown; the mute is cleared only if a camera is still set
                // when it ends.
                CountDownTimer timer = new CountDownTimer(500, 500) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        if (camera != null) {
                            VelvaLia.audioMuted = false;
                        }
                    }
                };
                timer.start();
            }

            return false;
        }
    };

    /**
     * Tears down and closes, the same steps the back key takes.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            stopLiveView();
            finish();
        }
    };

    /**
     * Ten taps flip ActivityMain.netInfoEnabled either way and reset the count; updateStatus then
     * shows the numeric frame rate or a quality label.
     */
    private View.OnClickListener infoListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            clickCount += 1;

            if (ActivityMain.netInfoEnabled != true) {
                if (clickCount == 10) {
                    clickCount = 0;
                    ActivityMain.netInfoEnabled = true;
                }
            } else {
                if (ActivityMain.netInfoEnabled == true) {
                    if (clickCount == 10) {
                        clickCount = 0;
                        ActivityMain.netInfoEnabled = false;
                    }
                }
            }
        }
    };

    /**
     * Created during construction on the main thread, so it runs on the main looper; every
     * callback sends its code here, making this the only place those events change views. A
     * payload is in the "data" bundle entry when one was sent.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            byte[] bytes;

            if (data != null) {
                bytes = data.getByteArray("data");
            } else {
                bytes = null;
            }

            switch (msg.what) {
                case 9: {
                    // Needs a payload; a code 9 message without one leaves bytes null.
                    ptDirection = bytes[0];
                    flashArrow();

                    break;
                }
                // Stops the start poll, begins the intercom thread and, if sound is on, stops
                // local playback; a stop-poll run of PollTask starts it again.
                case 196:
                    if (useTimer) {
                        if (pollTimer != null) {
                            pollTimer.cancel();
                            pollTimer = null;
                        }

                        camera.startIntercomThread();

                        if (soundOn) {
                            if (camera != null) {
                                Thread tt = new Thread(new Runnable() {
                                    public void run() {
                                        camera.stopAudioPlayback();
                                    }
                                });
                                tt.start();
                            }
                        }
                    }
                    break;
                // Cancels whatever polling timer is running, which ends the stop poll started on
                // release.
                case 197:
                    if (useTimer) {
                        if (pollTimer != null) {
                            pollTimer.cancel();
                            pollTimer = null;
                        }
                    }
                    break;
                // Marks ready and sets the no-network text before updateStatus.
                case 5002: {
                    ready = true;
                    if (connectStatusText != null) {
                        connectStatusText.setText(getText(R.string.tips_no_network));
                    }
                    updateStatus(msg.what);
                    break;
                }
                case 5003:
                    connectStatusText.setText(getText(R.string.info_connect_wrong_did));
                    updateStatus(msg.what);
                    break;
                case 5004:
                    connectStatusText.setText(getText(R.string.info_connect_wrong_pwd));
                    updateStatus(msg.what);
                    break;
                // The message text depends on the device: power saving for isSensorOrRvdpDevice,
                // connect failure otherwise.
                case 5005:
                    if (camera != null && camera.isSensorOrRvdpDevice()) {
                        connectStatusText.setText(getText(R.string.info_power_saving_mode));
                    } else {
                        connectStatusText.setText(getText(R.string.info_connect_fail));
                    }

                    ready = true;
                    updateStatus(msg.what);
                    break;
                case 5006: {
                    // For this code, msg.obj is the camera passed as the callback cookie. A
                    // talk still held by touch is stopped before the status is refreshed.
                    CameraClient cam = (CameraClient) msg.obj;
                    if (cam != null) {
                        if (touching) {
                            cam.stopIntercom();
                            touching = false;
                        }

                        ready = true;
                    }
                    updateStatus(msg.what);
                    break;
                }
                // Starts the stream again with the same mode, channel and playback time, and
                // restarts playback when sound is on.
                case 5009:
                    camera.startAudioVideo(ActivityMain.liveViewMode, (byte) camIndex, playbackTime);
                    updateStatus(msg.what);

                    if (soundOn) {
                        Thread tt = new Thread(new Runnable() {

                            public void run() {
                                camera.startAudioPlayback();
                            }
                        });
                        tt.start();
                    }
                    break;
                // Here arg1 and arg2 carry the frame count and connection type, not the width and
                // height named in onVideoData.
                case 5111:
                    frameCount = msg.arg1;
                    connectionType = msg.arg2;

                    if (videoWidth != 0 && videoHeight != 0) {
                        String str = String.format("%dX%d", videoWidth, videoHeight);

                        if (resolutionText != null) {
                            resolutionText.setText(str);
                        }
                    }

                    updateStatus(msg.what);
                    break;
                case 5112:
                    // Only the first size report, and only if it is exactly 1280x720, resizes the
                    // area. Portrait keeps the width and scales the height: width 1080 gives 1080
                    // * 720 / 1280 = 607. Landscape keeps height at screenWidth and widens: 1080
                    // gives 1920.
                    if (videoWidth == 0 && videoHeight == 0 && msg.arg1 == 1280
                            && msg.arg2 == 720) {
                        functionsLayout.getLayoutParams();
                        ViewGroup.LayoutParams rr = viewArea.getLayoutParams();

                        if (ActivityMain.isPortrait(ActivityScLiveView.this)) {
                            rr.width = ActivityMain.screenWidth;
                            rr.height = ActivityMain.screenWidth * msg.arg2 / msg.arg1;
                        } else {
                            rr.width = ActivityMain.screenWidth * msg.arg1 / msg.arg2;
                            rr.height = ActivityMain.screenWidth;
                        }

                        viewArea.setLayoutParams(rr);
                    }

                    videoWidth = msg.arg1;
                    videoHeight = msg.arg2;

                    if (videoWidth != 0 && videoHeight != 0) {
                        String str = String.format("%dX%d", videoWidth, videoHeight);

                        if (resolutionText != null) {
                            resolutionText.setText(str);
                        }
                    }
                    break;
                // Follows a channel change from the device; setSelection can fire the spinner
                // listener, which then sends the index just stored.
                case 5113:
                    if (camera != null) {
                        if (camera.camIndex != msg.arg2) {
                            camera.camIndex = msg.arg2;
                            cameraSpinner.setSelection(msg.arg2);
                        }
                    }
                    break;
                // Used only in live mode 1; sdStatus is kept even when there is no indicator view.
                case 5114:
                    if (ActivityMain.liveViewMode == 1)
                    {
                        sdStatus = msg.arg2;

                        if (recordingNowLayout == null) {
                            break;
                        }

                        if (msg.arg2 == 0) {
                            recordingNowLayout.setVisibility(View.INVISIBLE);
                            recordingShown = false;
                        } else if (msg.arg2 == 1) {
                            // Status 1 shows the indicator when the device supports SD recording
                            // or isRecordOn is true; without a camera the indicator stays as it
                            // was.
                            if (camera != null) {
                                if (camera.deviceConfig.isSdRecordSupported()) {
                                    recordingNowLayout.setVisibility(View.VISIBLE);
                                    recordingShown = true;
                                } else if (camera.isRecordOn()) {
                                    recordingNowLayout.setVisibility(View.VISIBLE);
                                    recordingShown = true;
                                } else {
                                    recordingNowLayout.setVisibility(View.INVISIBLE);
                                    recordingShown = false;
                                }
                            }
                        } else {
                            recordingNowLayout.setVisibility(View.INVISIBLE);
                            recordingShown = false;
                        }
                    }
                    break;
                // Sent for each frame by onSnapshot: hides the offline overlay and enables the
                // record button for extended-mode devices.
                case 5212: {
                    ready = false;
                    offlineLayout.setVisibility(View.GONE);

                    if (camera != null && camera.isDevModeExtended())
                        recButton.setEnabled(true);
                    break;
                }
                // Shows the offline overlay; updateStatus always takes its failure branch for
                // 5213.
                case 5213:
                    recordingShown = true;
                    ready = true;
                    offlineLayout.setVisibility(View.VISIBLE);

                    updateStatus(msg.what);
                    break;
                case 6000:
                    // Posted by onTick when the screen is locked.
                    stopLiveView();
                    finish();
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Makes a local-time name like yyyyMMdd_HHmmss_ms.jpg; every field but the milliseconds is
     * zero-padded, so 7 ms becomes "_7.jpg", not "_007.jpg".
     */
    private static String buildSnapshotName() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // Calendar months start at 0, hence the + 1.
        int month = now.get(Calendar.MONTH) + 1;

        int day = now.get(Calendar.DAY_OF_MONTH);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        int millisecond = now.get(Calendar.MILLISECOND);
        StringBuffer sb = new StringBuffer();
        sb.append(year);
        if (month < 10)
            sb.append('0');
        sb.append(month);
        if (day < 10)
            sb.append('0');
        sb.append(day);
        sb.append('_');
        if (hour < 10)
            sb.append('0');
        sb.append(hour);
        if (minute < 10)
            sb.append('0');
        sb.append(minute);
        if (second < 10)
            sb.append('0');
        sb.append(second).append("_").append(millisecond).append(".jpg");
        return sb.toString();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Writes the bitmap as JPEG at quality 80 and returns true, or false for a null or empty name
     * or any exception, closing the stream on that path.
     */
    private boolean saveBitmap(String fileName, Bitmap bmp) {
        if (fileName == null || fileName.length() <= 0) {
            return false;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName);
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();
            return true;
        } catch (Exception e) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key tears down and finishes before the default handling runs.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            stopLiveView();
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each frame adds to the frame-rate count and posts 5212, which clears the offline overlay.
     */
    @Override
    public void onSnapshot(Bitmap bitmap, Object cookie) {
        countFrame();

        Message msg = handler.obtainMessage();
        msg.what = 5212;
        handler.sendMessage(msg);
    }

    /**
     * Moves the event to the handler; arg1 and arg2 mean different things per code, for example
     * 5112 reads them as width and height while 5111 reads them as frame count and connection
     * type.
     */
    @Override
    public void onVideoData(int type, Object cookie, int width, int height) {
        FilteredLog.verbose(
                "JswTest",
                "ActivityLiveView - updateAVInfo, codeInfo = "
                        + MessageCodeNames.describeCode(type));

        Message msg = handler.obtainMessage();
        msg.what = type;
        msg.arg1 = width;
        msg.arg2 = height;
        msg.obj = cookie;

        handler.sendMessage(msg);
    }

    /**
     * Same path as onVideoData, with channels and sample rate in arg1 and arg2.
     */
    @Override
    public void onAudioData(int type, Object cookie, int channels, int sampleRate) {
        FilteredLog.verbose(
                "JswTest",
                "ActivityLiveView - updateAVInfo2, codeInfo = "
                        + MessageCodeNames.describeCode(type));

        Message msg = handler.obtainMessage();
        msg.what = type;
        msg.arg1 = channels;
        msg.arg2 = sampleRate;
        msg.obj = cookie;

        handler.sendMessage(msg);
    }

    /**
     * Puts the payload in the message bundle under "data"; with a null payload no bundle is set,
     * and the handler sees no bytes.
     */
    @Override
    public void onDataReceived(int type, Object cookie, byte[] data) {
        FilteredLog.verbose(
                "JswTest",
                "ActivityLiveView - onRecvIOCtrlData, codeInfo = "
                        + MessageCodeNames.describeCode(type));

        Message msg = handler.obtainMessage();
        msg.what = type;
        msg.obj = cookie;

        if (data != null) {
            Bundle b = new Bundle();
            b.putByteArray("data", data);
            msg.setData(b);
        }

        handler.sendMessage(msg);
    }

    /**
     * Static arrowsVisible is cleared here, so all instances see the arrows as hidden.
     */
    public void hideArrows() {
        arrowUpImage.setVisibility(View.GONE);
        arrowDownImage.setVisibility(View.GONE);
        arrowLeftImage.setVisibility(View.GONE);
        arrowRightImage.setVisibility(View.GONE);

        arrowsVisible = false;
    }

    /**
     * Shows the arrow for ptDirection, up to down to left to right for 1 to 4, none for other
     * values, and hides it after 300 ms.
     */
    public void flashArrow() {
        arrowUpImage.setVisibility(View.GONE);
        arrowDownImage.setVisibility(View.GONE);
        arrowLeftImage.setVisibility(View.GONE);
        arrowRightImage.setVisibility(View.GONE);

        if (ptDirection == 1) {
            arrowUpImage.setVisibility(View.VISIBLE);
        } else if (ptDirection == 2) {
            arrowDownImage.setVisibility(View.VISIBLE);
        } else if (ptDirection == 3) {
            arrowLeftImage.setVisibility(View.VISIBLE);
        } else if (ptDirection == 4) {
            arrowRightImage.setVisibility(View.VISIBLE);
        }

        arrowsVisible = true;

        CountDownTimer timer = new CountDownTimer(300, 100) {
            public void onFinish() {
                hideArrows();
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        };
        timer.start();
    }

    /**
     * Shows connected or connecting with the session line and enables the controls, unless the
     * camera's statusCode is 5003, 5004, 5005 or 5006 or infoCode is 5213; then it shows the
     * failure text, disables the controls and shows the offline overlay. The healthy path also
     * calls onTick, so ticks come from status messages too.
     */
    public void updateStatus(int infoCode) {
        String connType = "";

        if (connectionType == 0) {
            connType = getText(R.string.Direct_Connection).toString();
        } else if (connectionType == 1) {
            connType = getText(R.string.Relay_Connection).toString();
        }

        if (camera != null) {
            if (camera.statusCode != 5005 &&
                camera.statusCode != 5006 &&

                infoCode != 5213 &&

                camera.statusCode != 5003 &&
                camera.statusCode != 5004) {
                onTick();

                // 5001 shows the connecting text in black; any other healthy code shows connected
                // in green.
                if (camera.statusCode == 5001) {
                    connectStatusText.setText(R.string.info_connecting);
                    connectStatusText.setTextColor(Color.BLACK);
                } else {
                    connectStatusText.setText(R.string.info_connected);
                    connectStatusText.setTextColor(0xff04bc09);
                }

                String sessionInfo = null;

                if (ActivityMain.netInfoEnabled == true) {
                    sessionInfo = String.format("%s, N=%d, %sFPS", connType, frameCount, fpsText);
                } else if (ActivityMain.netInfoEnabled != true) {
                    // Bands: 0 to 5 is Poor, above 5 up to 15 Normal, above 15 Good; a negative
                    // value keeps fpsText unchanged.
                    if (fps >= 0 && fps <= 5) {
                        fpsText = getText(R.string.Poor).toString();
                    } else if (fps > 5 && fps <= 15) {
                        fpsText = getText(R.string.Normal).toString();
                    } else if (fps > 15) {
                        fpsText = getText(R.string.Good).toString();
                    }

                    sessionInfo = String.format("%s, N=%d, %s", connType, frameCount, fpsText);
                }

                sessionInfoText.setText(sessionInfo);

                snapshotButton.setEnabled(true);
                soundButton.setEnabled(true);
                recButton.setEnabled(true);
                ptzZeroButton.setEnabled(true);
                intercomButton.setEnabled(true);
                cameraSpinner.setEnabled(true);
            } else {
                if (camera.isSensorOrRvdpDevice()) {
                    connectStatusText.setText(getText(R.string.info_power_saving_mode));
                } else {
                    connectStatusText.setText(R.string.info_connect_fail);
                }

                connectStatusText.setTextColor(0xffff0000);
                resolutionText.setText(getText(R.string.Unknown).toString());

                String sessionInfo = getText(R.string.Unknown).toString() + ", N=" + "0"
                        + ", 0.00FPS";
                sessionInfoText.setText(sessionInfo);

                snapshotButton.setEnabled(false);
                soundButton.setEnabled(false);
                recButton.setEnabled(false);
                ptzZeroButton.setEnabled(false);
                intercomButton.setEnabled(false);
                intercomImage.setVisibility(View.GONE);

                offlineLayout.setVisibility(View.VISIBLE);

                recordingNowLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    private long frameStartTime = 0;
    private long frameEndTime   = 0;

    /**
     * Synchronized with computeFps's reset; the first frame after a reset sets the start time, so
     * the window runs from that frame to the latest one.
     */
    public synchronized void countFrame() {
        if (frameTotal == 0) {
            frameStartTime = System.nanoTime();
        }

        frameEndTime = System.nanoTime();
        frameTotal++;
    }

    /**
     * Every second call resets the counter, computes the frame rate and, if the screen is locked,
     * posts 6000 with the camera as obj.
     */
    @Override
    public void onTick() {
        tickCounter++;

        if (tickCounter % 2 == 0) {
            tickCounter = 0;

            computeFps(2);

            if (isScreenLocked(this)) {
                Message msg = handler.obtainMessage();
                msg.what = 6000;
                msg.obj = camera;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Takes and clears the frame count under the lock, then gets hundredths of fps from the time
     * between the first and last counted frames; duration is checked only for being above zero.
     * Example: 30 frames over 1.5e9 ns gives 30 * 1e9 * 100 / 1.5e9 = 2000, which is "20.00". A
     * single frame gives equal times, so 0 and "0.00".
     */
    public void computeFps(long duration) {
        if (duration <= 0) {
            return;
        }

        int frames = 0;

        synchronized (this) {
            frames = frameTotal;
            frameTotal = 0;
        }

        long fpsi = 0;

        if (frameEndTime != frameStartTime) {
            fpsi = frames * 1000000000L * 100 / (frameEndTime - frameStartTime);
        }

        fpsText = formatFps(fpsi);
        fps = Float.valueOf(fpsText).floatValue();
    }

    /**
     * Places a decimal point two digits from the right: 2000 becomes "20.00", 45 becomes "0.45", 7
     * becomes "0.07".
     */
    protected String formatFps(long value) {
        StringBuffer buf = new StringBuffer(Long.toString(value));
        int len = buf.length();

        if (len > 2) {
            buf.insert(len - 2, '.');
        } else if (len == 2) {
            buf.insert(0, "0.");
        } else {
            buf.insert(0, "0.0");
        }

        return buf.toString();
    }

    @Override
    protected void onPause() {
        // Stops any intercom polling so no start or stop requests keep running while the screen is
        // not in front.
        if (useTimer) {
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
            }
        }
        super.onPause();
    }

    /**
     * Run by pollTimer 30 ms after it is scheduled and then once a second; sendOn picks a start
     * request or a stop attempt for each run.
     */
    public class PollTask extends TimerTask {

        boolean sendOn = false;

        PollTask(boolean on) {
            sendOn = on;
        }

        @Override
        public void run() {
            if (sendOn) {
                camera.requestIntercomStart();
            } else {
                // A stop attempt runs on each tick until stopIntercom returns a negative value,
                // which cancels this task and clears pollTimer.
                int r = camera.stopIntercom();

                if (r < 0) {
                    cancel();
                    pollTimer = null;
                }

                // Each stop run, including the one that cancels, restarts local playback when
                // sound is on.
                if (soundOn) {
                    if (camera != null) {
                        Thread tt = new Thread(new Runnable() {

                            public void run() {
                                camera.startAudioPlayback();
                            }
                        });
                        tt.start();
                    }
                }
            }
        }
    }
}
