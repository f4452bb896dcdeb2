/*
 * Plays back a recorded camera event from a start time, using a camera picked from ActivityMain's
 * list by the index in the starting intent. onResume registers the activity as the camera's AV and
 * IO listener, starts the stream and a repeating ticker, and turns audio on; onPause, the back
 * paths and the end of playback all call stopPlayback, which unregisters and stops on a worker
 * thread. Camera callbacks are turned into messages for messageHandler, where status codes and
 * playback packets update the labels, the playback position and the controls. onTick recomputes
 * frames per second on every second tick from frames counted by onSnapshot, checks the keyguard,
 * and while playing posts a message that advances playbackTime by 1000.
 */
package com.vallenor.security.gcm;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dialog.CustomDialogBuilder;
import com.p2p.device.PacketHeader2;
import com.velvalia.DataCallback;
import com.velvalia.MediaCallback;
import com.velvalia.VelvaLia;
import com.velvalia.liveview.TouchedTextureView;
import com.velvalia.liveview.TouchedView;

import java.util.Locale;

/**
 * Acts as the ticker's listener for periodic work and as the media and data callbacks the camera
 * uses to report frames, status and playback packets. countFrame and updateFps touch
 * framesInWindow under the activity's monitor, and playEnded and connectionLost are volatile
 * because they are read from more than one thread.
 */
public class ActivityPlayBack extends Activity implements
        RepeatingTimer.TickListener, MediaCallback, DataCallback {

    private final String logTag = "ActivityPlayBack";
    /**
     * Set only by onConfigurationChanged; updateLayout asks ActivityMain.isPortrait instead of
     * reading this.
     */
    public static boolean landscape;
    public static int lastIndex = -1;
    /**
     * Position in ActivityMain.cameras from the "index" extra; the default -1 leaves camera null,
     * so onResume and updateLayout skip their camera work.
     */
    private int listIndex = -1;
    /**
     * Passed to startAv as a byte, so values outside the byte range wrap. A 5113 message updates
     * the camera's own camIndex but not this field.
     */
    private int camIndex = 0;
    /**
     * Counts ticks within a two-tick fps window, so it runs 1, then 2 and is reset to 0.
     */
    private int tickCount = 0;
    CountDownTimer sessionTimer = null;
    CountDownTimer heartbeatTimer = null;

    private LinearLayout liveViewBackground = null;
    private LinearLayout viewArea = null;
    private LinearLayout offlineLayout = null;
    private TouchedView liveView = null;
    private TouchedTextureView textureView;
    private VelvaLia camera = null;
    private TextView cameraNameView = null;
    private TextView connectStatusView = null;
    private TextView resolutionView = null;
    private TextView sessionInfoView = null;

    private Button snapshotButton = null;
    private Button soundButton = null;
    private Button backButton = null;
    private TextView snapshotLabelView = null;
    private TextView soundLabelView = null;

    /**
     * Starts true to match the pause icon set in initViews. The pause button, the error packets
     * and the end of playback clear it, and while it is false onTick posts no 6001 messages, so
     * playbackTime stops advancing.
     */
    private boolean playing = true;
    private boolean soundOn = false;
    /**
     * Stays -1 until the first 5111 message. updateStatus labels 0 as direct and 1 as relay, and
     * gives any other value an empty label.
     */
    private int connectionType = -1;
    private int sessionCount = 0;
    /**
     * Both stay 0 until a 5112 message; updateLayout uses them to pick the view height.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int framesInWindow = 0;
    /**
     * Holds either a number such as "15.00" from updateFps or a worded rating that updateStatus
     * writes when network info is off.
     */
    private String fpsText = "0.00";
    private String timeText = "";
    /**
     * The start position from the "PlaybackTime" extra, advanced by 1000 for each 6001 message.
     * onResume passes the current value to startAv, so coming back to the screen restarts the
     * stream from the advanced position.
     */
    private long playbackTime = 0;
    /**
     * Set by 5211 and not cleared in this class, so once playback has ended onTick posts no more
     * 6001 messages.
     */
    private volatile boolean playEnded = false;
    /**
     * Set by the error status messages and reset only in onResume; while it is true, a 5009
     * message cannot put "connected" over the error text.
     */
    private volatile boolean connectionLost = false;

    /**
     * Keeps the screen on for the whole session. The "FromEventNotify" extra sets
     * ActivityMain.busy, and onDestroy clears it again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        listIndex = intent.getIntExtra("index", -1);
        camIndex = intent.getIntExtra("CamIndex", 0);
        playbackTime = intent.getLongExtra("PlaybackTime", 0L);
        ActivityMain.busy = intent.getBooleanExtra("FromEventNotify", false);

        // With no cameras, ActivityMain is started and this screen finishes without building
        // views. camera stays null, so onResume does nothing.
        if (ActivityMain.cameras.size() == 0) {
            Intent i = new Intent();
            i.setClass(ActivityPlayBack.this, ActivityMain.class);
            startActivity(i);
            finish();
            return;
        }
        timeText = ActivityEventList.formatTime(playbackTime);

        // With the default index of -1, camera stays null, but initViews still builds the screen,
        // so the activity shows an empty player.
        if (listIndex >= 0)
            camera = ActivityMain.cameras.get(listIndex);

        initViews();
    }

    /**
     * Runs on the first start and again after each pause, so every step here undoes what
     * stopPlayback did. Without a camera nothing is started.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(logTag, "onResume");
        stopping = false;
        if (camera != null) {
            connectionLost = false;
            framesInWindow = 0;
            // Clears the pause and end flags left from an earlier session, so returning to the
            // screen starts with playback running.
            camera.setPlaybackPaused(false);
            camera.setPlaybackEnded(false);
            // Set true here and back to false at the end of stopPlayback.
            camera.mediaPaused = true;
            // Mode 2 marks playback. pauseListener and onTick act only in this mode, and 5211
            // checks against mode 1.
            ActivityMain.liveViewMode = 2;
            // Both listeners are added before startAv is called, so the activity is already
            // listening when the stream starts.
            camera.addAvListener(this);
            camera.addIoListener(this);
            liveView.attachCamera(camera, 0);
            // Software decoding goes with the texture view being hidden in initViews, so frames
            // are drawn through liveView.
            VelvaLia.hwDecoding = false;

            camera.startAv(2, 0,
                    (byte) camIndex, playbackTime,
                    true);

            // Resetting the counter starts a new two-tick fps window with the restarted ticker.
            tickCount = 0;
            ticker.start(1000);

            // Audio is switched on at every resume, whatever state the sound button was last
            // toggled to.
            soundOn = true;
            camera.setAudioEnabled(soundOn);
            camera.startAudioPlayback();
        }
    }

    /**
     * Leaving the screen for any reason stops the stream. Because of the stopping flag, a later
     * back press or end-of-playback call does nothing until the next resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(logTag, "onPause");
        stopPlayback();
    }

    /**
     * Static so any context can use it; onTick calls it every second tick and posts 6000 while it
     * returns true.
     */
    public static final boolean isKeyguardLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        // This is true while the keyguard is showing. onTick uses it to leave playback when the
        // screen locks.
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Shutdown runs on a separate thread. The stopping flag makes only the first call after each
     * resume do any work: onPause, back and the end of playback can all call this, and the flag
     * is reset in onResume, never here.
     */
    private void stopPlayback() {
        // The stopping check runs on the new thread, not on the caller's.
        Runnable stopThread = new Runnable() {
            @Override
            public void run() {
                if (stopping)
                    return;
                stopping = true;
                if (sessionTimer != null)
                    sessionTimer.cancel();
                if (heartbeatTimer != null)
                    heartbeatTimer.cancel();
                if (liveView != null) {
                    liveView.detachCamera();
                }

                // The view is detached before this check, so even without a camera the live view
                // drops its camera.
                if (camera == null)
                    return;

                camera.removeIoListener(ActivityPlayBack.this);
                camera.removeAvListener(ActivityPlayBack.this);
                try {
                    camera.stopAv();
                    // Stopping the ticker ends both the fps updates and the 6001 position
                    // messages.
                    ticker.stop();
                } catch (Exception ex) {
                    Log.e("LiveView", "Fail to stop AV while Back To Device List");
                }
                camera.mediaPaused = false;
            }
        };
        new Thread(stopThread).start();
    }

    /**
     * Clears the busy flag that onCreate set from the intent.
     */
    @Override
    protected void onDestroy() {
        ActivityMain.busy = false;
        super.onDestroy();
    }

    /**
     * Only landscape and portrait change the static flag; any other orientation value keeps the
     * old one. updateLayout then resizes from ActivityMain.isPortrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(logTag, "onConfigurationChanged");
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscape = false;
        }
        updateLayout();
    }

    private RelativeLayout titleLayout;
    private TextView titleView;
    private LinearLayout functionsLayout;
    private LinearLayout cameraInfoLayout;

    /**
     * Reuses the live-view layout and hides its controls that have no use in playback. The
     * snapshot button becomes the pause and play button, and the sound button starts in the "on"
     * look to match onResume turning audio on.
     */
    private void initViews() {
        setContentView(R.layout.liveview_portrait);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        findViewById(R.id.videoPlayerView_re_layout_parent).setVisibility(View.GONE);
        findViewById(R.id.linoutCameraIndex).setVisibility(View.GONE);
        findViewById(R.id.pt_linear_layout).setVisibility(View.GONE);
        findViewById(R.id.liveViewLlArmDisarm).setVisibility(View.GONE);
        findViewById(R.id.linoutManualRecord).setVisibility(View.GONE);
        findViewById(R.id.linoutPTZ).setVisibility(View.GONE);
        findViewById(R.id.liveAdjustVideo).setVisibility(View.GONE);
        findViewById(R.id.linoutIntercomm).setVisibility(View.GONE);
        findViewById(R.id.linoutDoorLock1).setVisibility(View.GONE);
        findViewById(R.id.linoutDoorLock2).setVisibility(View.GONE);

        liveView = (TouchedView) findViewById(R.id.tochvLiveView);

        textureView = (TouchedTextureView) findViewById(R.id.tochvHwDecodeLiveView);
        liveViewBackground = (LinearLayout) findViewById(R.id.llLiveviewBackground);
        viewArea = (LinearLayout) findViewById(R.id.linoutViewArea);
        offlineLayout = (LinearLayout) findViewById(R.id.linoutOffline);
        functionsLayout = (LinearLayout) findViewById(R.id.linoutFunctionsSet);
        cameraNameView = (TextView) findViewById(R.id.txvCameraName);
        connectStatusView = (TextView) findViewById(R.id.txvConnectStatus);
        resolutionView = (TextView) findViewById(R.id.txvReso);
        sessionInfoView = (TextView) findViewById(R.id.txvSessionInfo);
        titleLayout = (RelativeLayout) findViewById(R.id.llLiveViewTitle);
        titleView = (TextView) findViewById(R.id.txvTitle);
        backButton = (Button) findViewById(R.id.btnBack_Liveview);
        cameraInfoLayout = (LinearLayout) findViewById(R.id.linoutCameraInfoSet);

        soundButton = (Button) findViewById(R.id.btnSound);
        soundButton.setBackgroundResource(R.drawable.btn_selor_sound_on);
        soundLabelView = (TextView) findViewById(R.id.txvSound);
        soundLabelView.setText(getString(R.string.unmute));
        snapshotButton = (Button) findViewById(R.id.btnSnapshot);
        snapshotButton.setBackgroundResource(R.drawable.btn_selor_playback_pause);
        snapshotLabelView = (TextView) findViewById(R.id.txvSnapshot);
        snapshotLabelView.setText(getString(R.string.playback_paused));
        // The hardware-decoding surface is hidden and gets no listener, because onResume turns
        // hardware decoding off.
        textureView.setVisibility(View.GONE);
        textureView.setSurfaceTextureListener(null);
        soundButton.setOnClickListener(soundListener);
        backButton.setOnClickListener(backListener);
        snapshotButton.setOnClickListener(pauseListener);
        cameraInfoLayout.setOnClickListener(infoListener);
        updateLayout();


    }

    /**
     * Called from initViews, on rotation and on each resolution change. It sets fullscreen flags
     * and background colour by orientation, sizes the video area, and resets the title and info
     * labels.
     */
    private void updateLayout() {

        final boolean isPortrait = ActivityMain.isPortrait(this);
        if (isPortrait) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            liveViewBackground.setBackgroundColor(0xFFF8BA00);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            liveViewBackground.setBackgroundColor(getResources().getColor(R.color.black));
        }
        // The title, camera info and function bars appear only in portrait, so landscape shows the
        // video alone.
        int visibility = isPortrait ? View.VISIBLE : View.GONE;
        titleLayout.setVisibility(visibility);
        cameraInfoLayout.setVisibility(visibility);
        functionsLayout.setVisibility(visibility);

        int screenWidth = ActivityMain.screenWidth;
        // The 16:9 height is used only when both sides are larger than 640x480. For example,
        // 1280x720 takes displayHeight169, while 640x480 and the starting 0x0 take
        // displayHeight43.
        int displayHeight = (videoWidth > 640 && videoHeight > 480) ? ActivityMain.displayHeight169
                : ActivityMain.displayHeight43;

        ViewGroup.LayoutParams lp = viewArea.getLayoutParams();
        // In landscape the screen's width and height are swapped, so the area fills the rotated
        // screen.
        lp.width = isPortrait ? screenWidth : ActivityMain.screenHeight;
        lp.height = isPortrait ? displayHeight : ActivityMain.screenWidth;
        viewArea.setLayoutParams(lp);
        viewArea.invalidate();

        // The video's parent gets the same size as the view area, so the two stay aligned.
        RelativeLayout liveViewSet = (RelativeLayout) findViewById(R.id.view_re_layout_parent);
        ViewGroup.LayoutParams lp2 = liveViewSet.getLayoutParams();
        lp2.width = isPortrait ? screenWidth : ActivityMain.screenHeight;
        lp2.height = isPortrait ? displayHeight : ActivityMain.screenWidth;
        liveViewSet.setLayoutParams(lp2);
        liveViewSet.invalidate();

        final String strTitle = String.format("%s(%s)",
                getText(R.string.app_name).toString(),
                getText(R.string.liveview_type_playback).toString());
        titleView.setText(strTitle);
        if (camera != null) {
            this.cameraNameView.setText(camera.getDeviceName());

            if(camera.deviceConfig.isSoundEnabled()){
                findViewById(R.id.liveviewSound).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.liveviewSound).setVisibility(View.GONE);
            }

            // status codes below 5009 are shown as text, connected states are not
            if (camera.statusCode < 5009) {
                this.connectStatusView.setText(ActivityMain.getStatusText(this, camera.statusCode));
            } else {
                if (ActivityMain.exitRequested == true)
                    timeText = "";
            }
            // Each call resets resolution and session info to Unknown; the 5112 handler writes the
            // resolution again right after its own call here.
            this.resolutionView.setText(getText(R.string.Unknown).toString());
            String strSession = getText(R.string.Unknown).toString() + ", N=0, 0.00FPS";
            sessionInfoView.setText(strSession);

        }

    }

    /**
     * Back stops playback and finishes first, and the key event is still passed to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopPlayback();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }    

    /**
     * Handles taps on the snapshot button, reused as pause and play. It acts only in playback mode
     * 2 and shows the action that the next tap will take.
     */
    private View.OnClickListener pauseListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (ActivityMain.liveViewMode == 2) // playback
            {
                // The flag flips even when camera is null; then nothing is sent and the button
                // keeps its look.
                playing = !playing;
                if (playing) {
                    if (camera != null) {
                        camera.setPlaybackPaused(false);
                        camera.sendPlaybackSeek(2);
                        snapshotButton.setBackgroundResource(R.drawable.btn_selor_playback_pause);
                        snapshotLabelView.setText(R.string.playback_paused);
                    }
                } else {
                    if (camera != null) {
                        camera.setPlaybackPaused(true);
                        camera.sendPlaybackSeek(1);
                        snapshotButton.setBackgroundResource(R.drawable.btn_selor_playback_play);
                        snapshotLabelView.setText(R.string.play);
                    }
                }
            }

        }
    };

    /**
     * Toggles audio on the camera and sets the static VelvaLia.audioMuted, which is shared by the
     * whole class and not only by this camera. The drawable and label follow soundOn.
     */
    private View.OnClickListener soundListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (camera == null)
                return;
            soundOn = !soundOn;
            if (camera != null) {
                camera.setAudioEnabled(soundOn);
                VelvaLia.audioMuted = !soundOn;
            }
            if (soundOn) {
                soundButton.setBackground(getResources().getDrawable(R.drawable.btn_selor_sound_on));
                soundLabelView.setText(R.string.unmute);
            } else {
                soundButton.setBackground(getResources().getDrawable(R.drawable.btn_selor_sound_off));
                soundLabelView.setText(R.string.mute);
            }
        }
    };

    /**
     * Does the same as the back key: stop, then finish.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopPlayback();
            finish();
        }
    };
    
    
    // ten taps on the camera info area toggle the network info display
    private View.OnClickListener infoListener = new View.OnClickListener() {

        // Both branches count the same way: every tenth tap resets the counter and flips
        // netInfoEnabled. For example, taps 1 to 9 only count, and tap 10 turns it on.
        @Override
        public void onClick(View v) {
            if (!ActivityMain.netInfoEnabled) {
                ActivityPlayBack.this.tapCount++;
                if (tapCount == 10) {
                    tapCount = 0;
                    ActivityMain.netInfoEnabled = true;
                }

            } else {
                ActivityPlayBack.this.tapCount++;
                if (tapCount == 10) {
                    tapCount = 0;
                    ActivityMain.netInfoEnabled = false;
                }
            }
        }
    };

    /**
     * Public and shared by both branches of infoListener; it is never reset except on the tenth
     * tap.
     */
    public long tapCount = 0;
    
    /**
     * Called from the status messages. It fills the status line, the session line and the enabled
     * state of both buttons from statusCode, fps and the session values from 5111.
     */
    public void updateStatus() {
        // Worked out before the null check; with connectionType still -1 the label stays empty.
        String conType = "";
        if (this.connectionType == 0) {
            conType = getText(R.string.Direct_Connection).toString();
        } else if (this.connectionType == 1) {
            conType = getText(R.string.Relay_Connection).toString();
        }

        if (camera == null) {
            return;
        }

        // connect failed, session closed or device offline
        if (camera.statusCode == 5005
                || camera.statusCode == 5006
                || camera.statusCode == 5213)
        {
            // In these states fps and the session are not shown, and pause and sound are disabled
            // until a later status message enables them again.
            resolutionView.setText(getText(R.string.Unknown).toString());
            String strSession = getText(R.string.Unknown).toString() + ", N=0, 0.00FPS";
            sessionInfoView.setText(strSession);
            snapshotButton.setEnabled(false);
            soundButton.setEnabled(false);
            return;
        }else{
            // Calling onTick here counts as an extra tick: it moves the two-tick fps window
            // forward and, while playing, posts another 6001 that adds 1000 to playbackTime.
            onTick();
            // fps is a float, so a value such as 5.5 falls between the first two ranges and leaves
            // the previous status text. The 6 to 15 range and the 16-and-up range show the same
            // text.
            if (this.fps >= 0 && this.fps <= 5) {
                connectStatusView.setText(R.string.info_connecting);
            } else if (this.fps >= 6 && this.fps <= 15) {
                String strTime = ActivityEventList.formatTime(playbackTime);
                String strStatus = String.format("%s, %s",
                        getText(R.string.playback_playing), strTime);
                connectStatusView.setText(strStatus);
            } else if (this.fps >= 16) {
                String strTime = ActivityEventList.formatTime(playbackTime);

                String strStatus = String.format("%s, %s",
                        getText(R.string.playback_playing), strTime);
                connectStatusView.setText(strStatus);
            }

            // With network info on, the numeric fpsText is shown, for example "Relay, N=2,
            // 15.00FPS" with the relay label in front.
            if (ActivityMain.netInfoEnabled) {
                String strSession = String.format(Locale.US, "%s, N=%d, %sFPS",
                        conType, sessionCount, fpsText);
                if (sessionInfoView != null) {
                    sessionInfoView.setText(strSession);
                }
            } else {
                // With network info off, fpsText is replaced by a worded rating, and it stays a
                // word until the next updateFps call.
                if (this.fps >= 0 && this.fps <= 5) {
                    fpsText = getText(R.string.Poor).toString();
                } else if (this.fps >= 6 && this.fps <= 15) {
                    fpsText = getText(R.string.Normal).toString();
                } else if (this.fps >= 16) {
                    fpsText = getText(R.string.Good).toString();
                }

                String strSession = String.format(Locale.US, "%s, N=%d, %s",
                        conType, sessionCount, fpsText);
                sessionInfoView.setText(strSession);
            }
            snapshotButton.setEnabled(true);
            soundButton.setEnabled(true);
            
        }
        
    }

    /**
     * Each snapshot callback counts as one frame in the current fps window; the bitmap is not
     * used.
     */
    @Override
    public void onSnapshot(Bitmap bitmap, Object param) {
        countFrame();
    }

    /**
     * Callbacks can come from camera threads, so each one is posted to messageHandler and the
     * views are only touched in handleMessage.
     */
    @Override
    public void onVideoData(int what, Object obj, int arg1, int arg2) {
        Message msg = messageHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onAudioData(int what, Object obj, int arg1, int arg2) {
        Message msg = messageHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        messageHandler.sendMessage(msg);
    }

    /**
     * The payload goes in a Bundle under "data", where handleMessage reads it back; a null payload
     * leaves the bundle empty.
     */
    @Override
    public void onDataReceived(int what, Object obj, byte[] data) {
        Message msg = messageHandler.obtainMessage();
        msg.what = what;
        msg.obj = obj;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        messageHandler.sendMessage(msg);
    }

    /**
     * Created with no Looper argument, so it is bound to the thread that builds the activity, the
     * main thread, and every message changes the views there.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] data = null;
            Bundle bundle = msg.getData();
            if (bundle != null) {
                data = bundle.getByteArray("data");
            }
            switch (msg.what) {

                case 8: {// playback packet carried in the data bundle
                    // Packets shorter than 12 bytes are dropped before a header is parsed from
                    // offset 0.
                    if (data != null && data.length >= 12) {
                        PacketHeader2 ph = new PacketHeader2(data, 0);
                        // Command 1 shows the paused text, with the playback time unless
                        // ActivityMain.exitRequested is set.
                        if (ph.getCommand() == 1) {
                            String strTime = ActivityMain.exitRequested ? ""
                                    : ActivityEventList.formatTime(playbackTime);
                            String strStatus = String.format("%s, %s", getText(R.string.playback_paused), strTime);
                            connectStatusView.setText(strStatus);
                            break;
                        }
                        if (ph.getCommand() == 2) {
                            if (ActivityMain.exitRequested)
                                break;
                            ActivityEventList.formatTime(playbackTime);
                            break;
                        }
                        // Command 4 only marks the camera's playback as ended; the end handling on
                        // screen is in case 5211.
                        if (ph.getCommand() == 4) {
                            if (camera != null)
                                camera.setPlaybackEnded(true);
                            break;
                        }
                        // The error commands 0xF0, 0xF1 and 0xFF clear playing, so onTick stops
                        // advancing the time, and they disable both controls.
                        if (ph.getCommand() == 0xF0) {// void file
                            playing = false;
                            if (snapshotButton != null)
                                snapshotButton.setEnabled(false);
                            if (soundButton != null)
                                soundButton.setEnabled(false);
                            connectStatusView.setText(getText(R.string.playback_void_file));
                            break;
                        }
                        if (ph.getCommand() == 0xF1) {// connection full
                            playing = false;
                            if (snapshotButton != null)
                                snapshotButton.setEnabled(false);
                            if (soundButton != null)
                                soundButton.setEnabled(false);
                            connectStatusView.setText(getText(R.string.tips_connection_full));
                            connectStatusView.setTextColor(Color.RED);
                            // OK stops playback but does not finish the activity, so the screen
                            // stays open with its controls disabled.
                            CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(ActivityPlayBack.this);
                            dialogBuilder.setTitleIcon(android.R.drawable.ic_dialog_alert);
                            dialogBuilder.setContent(getText(R.string.tips_connection_full));
                            dialogBuilder.setLeftButton(getText(R.string.btn_ok),
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            stopPlayback();
                                        }
                                    });
                            dialogBuilder.show();
                            break;
                        }
                        if (ph.getCommand() == 0xFF) {// unknown error
                            playing = false;
                            if (snapshotButton != null)
                                snapshotButton.setEnabled(false);
                            if (soundButton != null)
                                soundButton.setEnabled(false);
                            connectStatusView.setText(getText(R.string.playback_unknow_error));
                        }
                    }
                    break;
                }

                // Sets connectionLost before updateStatus, so a later 5009 does not replace the
                // no-network text.
                case 5002: {
                    connectionLost = true;
                    if (connectStatusView != null) {
                        connectStatusView.setText(getText(R.string.tips_no_network));
                    }
                    updateStatus();
                    break;
                }

                case 5005: {
                    if (connectStatusView != null) {
                        connectStatusView.setText(getText(R.string.info_connect_fail));
                    }
                    connectionLost = true;
                    updateStatus();
                    break;
                }

                case 5006: {
                    // Only a message carrying an object marks the connection as lost; the labels
                    // are reset either way.
                    if ((VelvaLia) msg.obj != null) {
                        connectionLost = true;
                    }
                    if (connectStatusView != null) {
                        connectStatusView.setText(getText(R.string.info_session_closed));
                        resolutionView.setText(getText(R.string.Unknown).toString());
                        String strSession = getText(R.string.Unknown).toString()
                                + ", N=0, 0.00FPS";
                        sessionInfoView.setText(strSession);
                        updateStatus();
                    }
                    break;
                }

                // Shows "connected" only while no error has been seen since the last resume.
                case 5009: {
                    if (connectStatusView != null && !connectionLost) {
                        connectStatusView.setText(getText(R.string.info_connected));
                    }
                    break;
                }

                case 5111: {

                    // arg1 carries the session count and arg2 the connection type, which
                    // updateStatus turns into the session line.
                    sessionCount = msg.arg1;
                    connectionType = msg.arg2;
                    if (videoWidth != 0 && videoHeight != 0) {
                        String strResolution = String.format(Locale.US, "%dX%d", videoWidth,
                                videoHeight);
                        if (resolutionView != null) {
                            resolutionView.setText(strResolution);
                        }

                    }
                    updateStatus();
                    break;
                }

                case 5112: {
                    // Both sides must be new and positive. For example, going from 640x480 to
                    // 1280x720 resizes, but 640x480 to 1280x480 does not, because the height is
                    // unchanged.
                    if (msg.arg1 > 0 && msg.arg1 != videoWidth && msg.arg2 > 0
                            && msg.arg2 != videoHeight) {

                        Log.d(logTag, "AV_RESOLUTION changed, current:" + videoWidth + "x"
                                + videoHeight + " new:" + msg.arg1 + "x" + msg.arg2);
                        videoWidth = msg.arg1;
                        videoHeight = msg.arg2;
                        updateLayout();
                    }

                    // Written after updateLayout, which had just reset the label to Unknown.
                    if (videoWidth != 0 && videoHeight != 0) {
                        String strResolution = String.format(Locale.US, "%dX%d", videoWidth,
                                videoHeight);
                        if (resolutionView != null && strResolution != null) {
                            resolutionView.setText(strResolution);
                        }
                    }

                    break;
                }

                case 5113: {
                    if (camera != null) {
                        // Keeps the camera's camIndex in line with the one the device reports in
                        // arg2.
                        if (camera.camIndex != msg.arg2) {
                            camera.camIndex = msg.arg2;
                        }
                    }
                    break;
                }

                case 5211: {
                    // This is set before the liveViewMode check so onTick stops posting time
                    // updates even in live mode.
                    playEnded = true;
                    if (ActivityMain.liveViewMode == 1)
                        break;
                    // An empty time is used when ActivityMain.exitRequested is set.
                    String strTime = "";

                    if (ActivityMain.exitRequested == false) {
                        strTime = ActivityEventList.formatTime(playbackTime);
                    }

                    String strStatus = String.format("%s, %s",
                            getText(R.string.playback_play_end), strTime);
                    connectStatusView.setText(strStatus);
                    playing = false;
                    Toast.makeText(ActivityPlayBack.this, getText(R.string.playback_play_end),
                            Toast.LENGTH_SHORT).show();
                    stopPlayback();
                    finish();
                    break;
                }

                case 5213: {

                    // Shows the offline panel; it is not hidden again in this class.
                    offlineLayout.setVisibility(View.VISIBLE);
                    connectionLost = true;

                    updateStatus();
                    break;
                }

                case 6000: {// screen locked
                    // Posted by onTick when the keyguard is showing, so locking the screen ends
                    // the session like the back button.
                    stopPlayback();
                    finish();
                    break;
                }

                case 6001: {// one second of playback elapsed
                    // The position advances even when exitRequested is set; only the step after it
                    // is skipped.
                    playbackTime = playbackTime + 1000L;
                    if (ActivityMain.exitRequested)
                        break;
                    ActivityEventList.formatTime(playbackTime);
                    break;
                }

                default:
                    break;
            }

            // Runs for every message, including the cases that break out early.
            super.handleMessage(msg);
        }
    };
        

    /**
     * Every second tick ends a two-tick fps window and checks the keyguard. While in playback mode
     * and playing, each tick also posts 6001, and the handler moves playbackTime forward by 1000.
     */
    @Override
    public void onTick() {
        tickCount++;

        // With tickCount reset here, this branch runs on every second tick, so updateFps is given
        // 2 as the window length.
        if (tickCount % 2 == 0)
        {
            tickCount = 0;
            updateFps(2);

            if (isKeyguardLocked(this)) {
                Message msg = messageHandler.obtainMessage();
                msg.what = 6000;
                msg.obj = camera;
                messageHandler.sendMessage(msg);
            }

        }

        // Only mode 2 moves the position on; 5211 and the pause button stop it by setting
        // playEnded or clearing playing.
        if (ActivityMain.liveViewMode == 2)// playback
        {
            if (!playEnded && playing) {
                Message msg = messageHandler.obtainMessage();
                msg.what = 6001;
                msg.obj = camera;
                messageHandler.sendMessage(msg);
            }
        }

    }

    /**
     * Set by the first stopPlayback thread and cleared only in onResume.
     */
    public boolean stopping = false;
    
    /**
     * Created with the activity as its listener, started with 1000 in onResume and stopped in
     * stopPlayback.
     */
    protected RepeatingTimer ticker = new RepeatingTimer(this);

    /**
     * Synchronized with the block in updateFps, so a frame counted while the window is being read
     * and reset is not lost.
     */
    public synchronized void countFrame() {
        framesInWindow++;
    }

    /**
     * A zero or negative window returns at once and keeps the frames counted so far.
     */
    public void updateFps(long seconds) {
        if (seconds <= 0)
            return;
        long fpsValue = 0;
        synchronized (this) {
            // The frame count is scaled by 100 and divided by the window length, and formatFps then
            // treats the last two digits as hundredths. For example, 30 frames over 2 seconds
            // gives 30 * 100 / 2 = 1500, shown as "15.00" and stored in fps as 15.0.
            fpsValue = framesInWindow * 100 / seconds;
            framesInWindow = 0;
        }
        fpsText = formatFps(fpsValue);
        fps = Float.valueOf(fpsText);

    }
        
    /**
     * Read by updateStatus to pick the status text and the rating. Float.valueOf parses formatFps
     * output, so it holds two decimals at most.
     */
    public float fps = 0;

    // inserts a decimal point before the last two digits
    protected String formatFps(long fps) {
        // Works on the value times 100. For example, 1500 becomes "15.00", 75 becomes "0.75", 5
        // becomes "0.05" and 0 becomes "0.00".
        StringBuffer fpsText = new StringBuffer(Long.toString(fps));
        int pos = fpsText.length();
        if (pos > 2) {
            fpsText.insert(pos - 2, '.');
        } else if (pos == 2) {
            fpsText.insert(0, "0.");
        } else {
            fpsText.insert(0, "0.0");
        }
        return fpsText.toString();
    }
}
