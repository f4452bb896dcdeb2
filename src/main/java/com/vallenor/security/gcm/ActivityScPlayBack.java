/*
 * Plays back one recorded camera clip or photo, fetched in one of three ways chosen by the "type"
 * extra. Type 1 asks the camera over its IO channel and then starts a device download; type 2
 * downloads through DriveClient; type 3 opens a file already saved under /record. All three paths
 * end in onDownloadComplete, which shows the image or starts the video and sizes the view to the
 * media's aspect ratio. Device callbacks arrive as Messages on handler, which updates status text,
 * progress and buttons. startTime, eventType, photoNumber and localFilePath are set during setup
 * and read later by the handler, the download button and onStop.
 */
package com.vallenor.security.gcm;

import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dialog.CustomDialogBuilder;
import com.p2p.device.PacketHeader2;
import com.p2p.device.RecordPacket;
import com.velvalia.DataCallback;
import com.velvalia.MediaCallback;
import com.zenrelin.client.DriveClient;
import com.zenrelin.client.DriveFile;
import com.zenrelin.client.DriveFile2;
import com.zenrelin.client.DriveFileType;
import com.zenrelin.client.DriveListener;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ActivityScPlayBack extends BaseActivity implements RepeatingTimer.TickListener, MediaCallback, DataCallback,
        DriveListener
{
    public static int playbackIndex = -1;
    private RelativeLayout titleLayout;
    private TextView titleView;
    private ProgressDialog loadingDialog;
    private LinearLayout cameraInfoLayout;
    private LinearLayout functionsLayout;
    CountDownTimer hideTimer = null;
    CountDownTimer tickTimer = null;

    private int displayMode = 1;
    private int camIndex = 0;
    /**
     * Counts onTick calls; every second call triggers an fps computation and resets it to 0.
     */
    private int tickCounter = 0;
    private LinearLayout viewArea = null;
    private LinearLayout offlineLayout = null;
    private RelativeLayout parentLayout = null;
    private VideoView videoView = null;

    private int deviceIndex = -1;
    private CameraClient device = null;
    private TextView cameraNameView = null;
    private TextView connectStatusView = null;
    private TextView resolutionView = null;
    private TextView sessionInfoView = null;
    private Button pauseButton = null;
    private Button soundButton = null;
    private Button backButton = null;
    private Button downloadButton = null;
    private ImageView imageView = null;
    private boolean playable = true;
    private boolean soundOff = false;
    private int connectionType = -1;
    private int frameCount = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Frames since the last fps computation; countFrame increments it and computeFps reads and
     * zeroes it, both under this object's lock.
     */
    private int receivedFrames = 0;
    /**
     * Holds either a formatted number such as "15.00" or, when netInfoEnabled is off, a quality
     * label written by updateStatus.
     */
    private String fpsText = "0.00";
    /**
     * Playback position in milliseconds, advanced by 1000 for each 6001 message and shown through
     * ActivityScEventListSD.formatTimestamp.
     */
    private long playbackTime = 0L;
    /**
     * Volatile so that a write from handler case 5211 is seen by onTick, whichever thread calls
     * it; once true, onTick stops posting 6001.
     */
    private volatile boolean playEnded = false;
    public long lastTickTime = 0L;
    /**
     * Last computed frames per second, parsed from fpsText; updateStatus uses its range to pick
     * status and quality text.
     */
    public float fps = 0.0F;
    public boolean running = false;

    /**
     * Remote location passed into the DriveFile for type 2 playback.
     */
    private String url = "";
    /**
     * Recording time in epoch milliseconds; used for the status line, the device query and every
     * generated file name.
     */
    private long startTime = 0;
    private DriveClient zenreLinClient = null;
    /**
     * Path of the file on screen; onStop deletes it unless playbackType is 3, and the download
     * button copies it.
     */
    private String localFilePath = "";
    /**
     * Together with playCompleted, selects the action of togglePlayPause; playCompleted is checked
     * first.
     */
    private boolean videoPaused = false;
    private boolean playCompleted = false;

    private String bindingDrive = "";
    /**
     * 1 means device download, 2 DriveClient download, 3 a file already on storage; any other
     * value starts nothing.
     */
    private int playbackType = -1;
    /**
     * 1 means a photo, anything else a video; this picks the file prefix, extension and the view
     * used.
     */
    private int eventType = 0;
    /**
     * Appended as "-number" to photo file names and passed on to the device query and download.
     */
    private int photoNumber = 0;

    /**
     * Height divided by width of the media. The default 0.75 gives a 1080-pixel-wide view a height
     * of 810. The device value replaces it at start, and onDownloadComplete replaces it once the
     * real size is known.
     */
    private float aspectRatio = 0.75f;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Keeps the screen on for as long as this window is shown.
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Without an initialized Vitamio this returns before any layout is set, so nothing is
        // shown and no playback starts.
        if (!Vitamio.isInitialized(getApplicationContext()))
            return;
        if (loadingDialog != null)
            loadingDialog.dismiss();
        // A horizontal progress dialog with no number text and no back-key cancel. onProgress
        // (DriveClient) and device command 15 feed its progress.
        loadingDialog = new ProgressDialog(this, android.R.style.Theme_Holo_Light_Dialog);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        loadingDialog.setProgressNumberFormat(null);
        loadingDialog.setCancelable(false);
        loadingDialog.setProgress(0);
        // The cancel button stops the device's AV threads and hides the playback controls; the
        // dialog closes with the click.
        loadingDialog.setButton(getResources().getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                        device.stopAvThreads(true);
                        hideControls();
                    }
                });
        loadingDialog.setMessage(getResources().getString(R.string.tips_waiting));
        loadingDialog.show();
        TextView messageView = (TextView) loadingDialog.findViewById(android.R.id.message);
        if (messageView != null)
            messageView.setGravity(Gravity.CENTER);
        // Reads the launch extras; eventType and photoNumber default to 0 and type to -1 when
        // absent.
        Bundle params = getIntent().getExtras();
        url = params.getString("url");
        startTime = params.getLong("time");
        deviceIndex = params.getInt("index");
        camIndex = params.getInt("CamIndex");
        eventType = params.getInt("eventType", 0);
        photoNumber = params.getInt("photoNumber", 0);
        playbackType = params.getInt("type", -1);
        bindingDrive = params.getString("bindingDrive");

        // The device comes from ActivityMain.cameras by index. Its aspect ratio is read before
        // initViews, so the first layout already uses it.
        if (deviceIndex >= 0)
        {
            Log.d("JswPlayback", "Device Index"+deviceIndex);
            device = (CameraClient) ActivityMain.cameras.get(deviceIndex);
            aspectRatio = device.getAspectRatio();
        }

        // Must run before showStartTime, which writes to connectStatusView found here.
        initViews(displayMode);
        showStartTime(startTime);

        // Picks the fetch path; the loading dialog stays up until a path dismisses it.
        switch (playbackType)
        {
            case 1:
                playFromDevice(eventType, photoNumber);
                break;
            case 2:
                startZenreLinPlayback();
                break;
            case 3:
                // event type 1 is a photo, anything else a video
                if (eventType == 1)
                    playPhotoAt(startTime, photoNumber);
                else
                    playVideoAt(startTime);
                break;
            default:
                break;
        }
    }

    /**
     * Shows "Playing " followed by the start time as yyyy-MM-dd HH:mm:ss in the device's default
     * time zone, in green.
     */
    private void showStartTime(long startTime)
    {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.setTimeInMillis(startTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getDefault());
        connectStatusView.setText("Playing "+sdf.format(c.getTime()));
        connectStatusView.setTextColor(Color.GREEN);
    }

    /**
     * Registers this activity for AV and IO callbacks so device replies reach onVideoData and
     * onDataReceived. If isDevModeNotMulti is false it shows a failure toast and stops, and the
     * listeners stay registered until onDestroy or handler command 20 removes them.
     */
    private void playFromDevice(int evtType, int index)
    {
        if (deviceIndex >= 0)
        {
            device.addAvListener(this);
            device.addIoListener(this);

            if (!device.isDevModeNotMulti())
            {
                Toast.makeText(this, getText(R.string.playback_download_fail), Toast.LENGTH_SHORT).show();
                return;
            }

            requestPlaybackData(evtType, index);
        }
    }

    private void requestPlaybackData(int evtType, int index)
    {
        // Queries only when external storage is mounted, because the finished file is read back
        // from /record on it (handler command 20).
        if (android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // The query packs camera index, start time, event type and photo number. Handler cases
            // 1 and 173 then expect a packet count in the returned bytes.
            byte[] cmd = RecordPacket.buildQueryCmd(camIndex, startTime, evtType, index);
            device.sendRawIOCtrl(188, cmd, cmd.length);
        }
        else
            Toast.makeText(this, R.string.tips_save1, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a DriveFile named photo_ or video_ plus the start time as yyyyMMddHHmmss, with no
     * extension. It downloads that file into /record, and progress and results come back through
     * onProgress, onDownloadComplete and onDownloadFailed.
     */
    private void startZenreLinPlayback()
    {
        zenreLinClient = DriveClient.newInstance(this, bindingDrive, "", "");
        zenreLinClient.setListener(this);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startTime);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        dateFormat.setTimeZone(TimeZone.getDefault());
        DriveFile file = null;
        if (eventType == 1)
        {
            file = new DriveFile("photo_" + dateFormat.format(cal.getTime()), "",
                    url, "", DriveFileType.IMAGE);
        }
        else
        {
            file = new DriveFile("video_" + dateFormat.format(cal.getTime()), "",
                    url, "", DriveFileType.VIDEO);
        }
        // Creates /record if needed; a SecurityException aborts the download and leaves the
        // loading dialog open, while a false result from mkdir is not checked.
        File targetFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/record");
        if (!targetFolder.exists())
        {
            try
            {
                targetFolder.mkdir();
            }
            catch (SecurityException e)
            {
                return;
            }
        }
        localFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/record/" + file.getFileName();
        zenreLinClient.startDownload(localFilePath, file);
        Log.d("JswPlayback", "Url =   "+url);
    }

    /**
     * Builds /record/video_<yyyyMMddHHmmss>.mp4, the same name handler command 20 uses, and shows
     * it directly without any download.
     */
    private void playVideoAt(long startTime)
    {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTimeInMillis(startTime);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        dateFormat.setTimeZone(TimeZone.getDefault());

        localFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/record/video_"
                + dateFormat.format(cal.getTime()) + ".mp4";
        onDownloadComplete(localFilePath);
    }

    /**
     * Builds /record/photo_<yyyyMMddHHmmss>-<number>.jpg; for example, number 3 ends the name in
     * "-3.jpg".
     */
    private void playPhotoAt(long startTime, int number)
    {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTimeInMillis(startTime);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        dateFormat.setTimeZone(TimeZone.getDefault());

        localFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/record/photo_"
                + dateFormat.format(cal.getTime()) + "-" + number + ".jpg";
        onDownloadComplete(localFilePath);
    }

    /**
     * True while the keyguard restricts input; onTick uses it to post message 6000, which finishes
     * the activity.
     */
    public static final boolean isKeyguardLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km.inKeyguardRestrictedInputMode();
    }

    @Override
    protected void onStop()
    {
        // Removes the downloaded copy for types 1 and 2 on every stop, not only when finishing;
        // files opened by type 3 are kept.
        if (playbackType != 3)
            new File(localFilePath).delete();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Clears the shared busy flag in ActivityMain and detaches this activity from the device
        // so no further callbacks are posted to it.
        ActivityMain.busy = false;
        if (device != null)
        {
            device.removeAvListener((MediaCallback) this);
            device.removeIoListener((DataCallback) this);
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Both orientations rerun updateLayout, which checks the orientation again and picks the
        // matching layout.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            updateLayout();
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            updateLayout();
        }
    }

    /**
     * Copies a whole file through channels; empty input produces an empty target.
     */
    public void copyFile(File sourceF, File targetF) throws IOException
    {
        FileInputStream fi = new FileInputStream(sourceF);
        FileOutputStream fo = new FileOutputStream(targetF);
        FileChannel in = fi.getChannel();// 得到对应的文件通道
        FileChannel out = fo.getChannel();// 得到对应的文件通道
        long size = 0;
        long pos = 0;

        // Loops because transferTo may move fewer bytes than asked; pos advances by each returned
        // count until it reaches the source size.
        while (pos < in.size())
        {
            size = in.size() - pos;
            pos += in.transferTo(pos, size, out);
        }
        fi.close();
        fo.close();
    }

    private void initViews(int mode)
    {
        // Inflates the layout and binds every view that later methods use. It must finish before
        // updateLayout, updateStatus or the handler touch those fields.
        setContentView(R.layout.scplayback);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        parentLayout = (RelativeLayout) findViewById(R.id.relaoutViewParent);
        viewArea = (LinearLayout) findViewById(R.id.linoutViewArea);
        offlineLayout = (LinearLayout) findViewById(R.id.linoutOffline);
        functionsLayout = (LinearLayout) findViewById(R.id.linoutFunctionsSet);
        cameraNameView = (TextView) findViewById(R.id.txvCameraName);
        connectStatusView = (TextView) findViewById(R.id.txvConnectStatus);
        resolutionView = (TextView) findViewById(R.id.txvReso);
        sessionInfoView = (TextView) findViewById(R.id.txvSessionInfo);
        soundButton = (Button) findViewById(R.id.btnSound);
        videoView = (VideoView) findViewById(R.id.videoView);
        imageView = (ImageView) findViewById(R.id.imageView);
        backButton = (Button) findViewById(R.id.btnBack);
        pauseButton = (Button) findViewById(R.id.btnPause);
        downloadButton = (Button) findViewById(R.id.btnDownload);
        titleLayout = (RelativeLayout) findViewById(R.id.linoutTitle);
        titleView = (TextView) findViewById(R.id.txvTitle);
        cameraInfoLayout = (LinearLayout) findViewById(R.id.linoutCameraInfoSet);
        soundButton.setOnClickListener(soundClickListener);
        backButton.setOnClickListener(backClickListener);
        pauseButton.setOnClickListener(pauseClickListener);
        downloadButton.setOnClickListener(downloadClickListener);
        // The download button starts hidden here.
        downloadButton.setVisibility(View.GONE);
        updateLayout();
    }

    private void updateLayout()
    {
        // Portrait shows the title, info and function bars. The video area takes the full screen
        // width with height width × aspectRatio, for example 1080 × 0.75 = 810.
        if (ActivityMain.isPortrait(this))
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            titleLayout.setVisibility(View.VISIBLE);
            cameraInfoLayout.setVisibility(View.VISIBLE);
            functionsLayout.setVisibility(View.VISIBLE);
            parentLayout.setBackgroundColor(-476672);
            resizeViews(ActivityMain.screenWidth, (int) (ActivityMain.screenWidth * aspectRatio));
        }
        else
        {
            // Landscape goes full screen, hides the bars on a black background, and swaps
            // ActivityMain's screenHeight and screenWidth as the area's width and height.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            titleLayout.setVisibility(View.GONE);
            cameraInfoLayout.setVisibility(View.GONE);
            functionsLayout.setVisibility(View.GONE);
            parentLayout.setBackgroundColor(Color.BLACK);
            resizeViews(ActivityMain.screenHeight, ActivityMain.screenWidth);
        }
        String title = String.format("%s(%s)", getText(R.string.app_name).toString(),
                getText(R.string.liveview_type_playback).toString());
        titleView.setText(title);
        // The sound button is hidden on every layout pass.
        soundButton.setVisibility(View.GONE);
        if (device != null)
            cameraNameView.setText(device.getDeviceName());
    }

    /**
     * Gives the area, the video view and the image view the same size, so whichever of the two
     * media views stays visible fills the area.
     */
    private void resizeViews(int width, int height)
    {
        ViewGroup.LayoutParams areaParams = viewArea.getLayoutParams();
        areaParams.width = width;
        areaParams.height = height;
        viewArea.setLayoutParams(areaParams);
        ViewGroup.LayoutParams videoParams = videoView.getLayoutParams();
        videoParams.width = width;
        videoParams.height = height;
        videoView.setLayoutParams(videoParams);
        ViewGroup.LayoutParams imageParams = imageView.getLayoutParams();
        imageParams.width = width;
        imageParams.height = height;
        imageView.setLayoutParams(imageParams);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is consumed and routed to onBackPressed, which only finishes the activity.
        if (keyCode != KeyEvent.KEYCODE_BACK)
            return super.onKeyDown(keyCode, event);
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    public void updateStatus()
    {
        String connectionName = "";
        // connectionType comes from message 5111's arg2; 0 is shown as direct, 1 as relay, and any
        // other value as an empty label.
        if (connectionType == 0)
            connectionName = getText(R.string.Direct_Connection).toString();
        else if (connectionType == 1)
            connectionName = getText(R.string.Relay_Connection).toString();
        if (device != null)
        {
            // Unless the device status is 5005, 5006 or 5213, this calls onTick, so each status
            // refresh also counts as a tick. It then picks text from fps: 0–5 shows connecting,
            // and 6–15 or 16 and above shows playing plus the formatted playbackTime.
            if (device.statusCode != 5005 && device.statusCode != 5006 && device.statusCode != 5213)
            {
                onTick();
                if (fps >= 0.0F && fps <= 5.0F)
                {
                    connectStatusView.setText(R.string.info_connecting);
                }
                else if (fps >= 6.0F && fps <= 15.0F)
                {
                    String timing = ActivityScEventListSD.formatTimestamp(playbackTime);
                    String displayStr = String.format("%s, %s", getText(R.string.playback_playing), timing);
                    connectStatusView.setText(displayStr);
                }
                else if (fps >= 16.0F)
                {
                    String timing = ActivityScEventListSD.formatTimestamp(playbackTime);
                    String displayStr = String.format("%s, %s", getText(R.string.playback_playing), timing);
                    connectStatusView.setText(displayStr);
                }
                // With network info on, the numeric fps text is shown; with it off, fpsText
                // becomes a quality label until computeFps overwrites it.
                if (ActivityMain.netInfoEnabled)
                {
                    String info = String.format("%s, N=%d, %sFPS", connectionName, Integer.valueOf(frameCount), fpsText);
                    if (sessionInfoView != null)
                        sessionInfoView.setText(info);
                }
                else
                {
                    // Without netInfoEnabled, fpsText is replaced by a quality label. computeFps writes
                    // the number back on its next run.
                    if (fps >= 0.0F && fps <= 5.0F)
                        fpsText = getText(R.string.Poor).toString();
                    else if (fps >= 6.0F && fps <= 15.0F)
                        fpsText = getText(R.string.Normal).toString();
                    else if (fps >= 16.0F)
                        fpsText = getText(R.string.Good).toString();
                    String info = String.format("%s, N=%d, %s", connectionName, Integer.valueOf(frameCount), fpsText);
                    sessionInfoView.setText(info);
                }
                pauseButton.setEnabled(true);
                soundButton.setEnabled(true);
            }
            else
            {
                // For the listed statuses the resolution and session info reset to Unknown with
                // zero frames, and the play and sound buttons are disabled.
                resolutionView.setText(getText(R.string.Unknown).toString());
                String info = getText(R.string.Unknown).toString() + ", N=0, 0.00FPS";
                sessionInfoView.setText(info);
                pauseButton.setEnabled(false);
                soundButton.setEnabled(false);
            }
        }
    }

    @Override
    public void onSnapshot(Bitmap bitmap, Object obj)
    {
        // Snapshots only feed the frame counter used for fps; the bitmap itself is not used.
        countFrame();
    }

    @Override
    public void onVideoData(int what, Object obj, int arg1, int arg2)
    {
        // Device threads call this, so the arguments are copied into a Message and handled on
        // handler's thread.
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    @Override
    public void onAudioData(int what, Object obj, int arg1, int arg2)
    {
        // Forwarded the same way as video data, under the same what codes.
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    @Override
    public void onDataReceived(int what, Object obj, byte[] data)
    {
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.obj = obj;
        // Raw bytes travel in the Message's Bundle under "data", which handleMessage reads back.
        // With null data no key is set and the handler sees null.
        if (data != null)
        {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        handler.sendMessage(msg);
    }

    @Override
    public void onTick()
    {
        // Every second call computes fps over 2 seconds, so one tick per second is assumed. On
        // that call a locked keyguard posts 6000, which finishes the activity.
        tickCounter++;
        if (tickCounter % 2 == 0)
        {
            tickCounter = 0;
            computeFps(2L);
            if (isKeyguardLocked(this))
            {
                Message msg = handler.obtainMessage();
                msg.what = 6000;
                msg.obj = device;
                handler.sendMessage(msg);
            }
        }
        // In liveViewMode 2, while playback has not ended and is still playable, each tick posts
        // 6001, which advances playbackTime by one second.
        if (ActivityMain.liveViewMode == 2 && !playEnded && playable)
        {
            Message msg = handler.obtainMessage();
            msg.what = 6001;
            msg.obj = device;
            handler.sendMessage(msg);
        }
    }

    public synchronized void countFrame()
    {
        receivedFrames++;
    }

    public void computeFps(long seconds)
    {
        // A zero or negative interval returns at once and leaves fps unchanged, avoiding a
        // division by zero.
        if (seconds <= 0L)
            return;
        long rate;
        synchronized (this)
        {
            // Frames since the last call are multiplied by 100 and divided by the elapsed seconds,
            // and formatFps reads the last two digits as decimals. For example, 30 frames over 2
            // seconds gives 1500, which is shown as "15.00" and parsed back to an fps of 15.0.
            rate = receivedFrames * 100 / seconds;
            receivedFrames = 0;
        }
        // fps is parsed back from the formatted text, so it always carries exactly two decimals.
        fpsText = formatFps(rate);
        fps = Float.valueOf(fpsText);
    }

    // inserts a decimal point before the last two digits
    protected String formatFps(long value)
    {
        // Examples: 1500 becomes "15.00", 50 becomes "0.50", 5 becomes "0.05", and 0 becomes
        // "0.00".
        StringBuffer buffer = new StringBuffer(Long.toString(value));
        int length = buffer.length();
        if (length > 2)
            buffer.insert(length - 2, '.');
        else if (length == 2)
            buffer.insert(0, "0.");
        else
            buffer.insert(0, "0.0");
        return buffer.toString();
    }

    @Override
    public void onProgress(int progress)
    {
        // DriveClient download progress goes straight to the dialog; the dialog may already be
        // null after handler case 1/173 failed.
        if (loadingDialog != null)
            loadingDialog.setProgress(progress);
    }

    @Override
    public void onDownloadComplete(final String filePath)
    {
        // Reached from DriveClient, from playVideoAt and playPhotoAt, and from handler command 20.
        // The work is posted to the UI thread because the views are touched.
        Log.d("JswPlaybck", "Filename=" + filePath);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                int height;
                int width;
                // A photo is decoded and shown in the image view, and the video view and pause
                // button are hidden.
                if (eventType == 1)
                {
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    height = bitmap.getHeight();
                    width = bitmap.getWidth();
                    imageView.setImageBitmap(bitmap);
                    videoView.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.GONE);
                }
                else
                {
                    // For video, one frame is pulled only to learn its size. Any failure leaves
                    // width 0, which skips the resize, but playback still starts.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    height = 0;
                    try
                    {
                        retriever.setDataSource(filePath);
                        Bitmap frame = retriever.getFrameAtTime();
                        height = frame.getHeight();
                        width = frame.getWidth();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        width = 0;
                    }
                    videoView.setVideoPath(filePath);
                    // The completion listener marks the clip finished so the next pause press
                    // replays it from the start.
                    videoView.setOnCompletionListener(completionListener);
                    videoView.start();
                    imageView.setVisibility(View.GONE);
                }
                // Example: a 1280×720 frame gives aspectRatio 0.5625, so a 1080-pixel-wide
                // portrait view becomes 607 pixels high. Landscape keeps its full-screen size.
                if (height != 0 && width != 0)
                {
                    aspectRatio = (float) height / width;
                    if (ActivityMain.isPortrait(ActivityScPlayBack.this))
                        resizeViews(ActivityMain.screenWidth, (int) (ActivityMain.screenWidth * aspectRatio));
                }
                if (loadingDialog != null)
                    loadingDialog.dismiss();
            }
        });
    }

    @Override
    public void onDownloadFailed()
    {
        // Only closes the dialog; no message is shown and the status line keeps its text.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (loadingDialog != null)
                    loadingDialog.dismiss();
            }
        });
    }

    private void togglePlayPause()
    {
        // A finished clip seeks to 0 and restarts; otherwise the button toggles between resume and
        // pause. The icon and label always show the next action.
        if (playCompleted)
        {
            Log.d("JswPlayback", "Replay file=" + localFilePath);
            playCompleted = false;
            videoView.seekTo(0L);
            videoView.start();
            pauseButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_selor_playback_pause, 0, 0);
            pauseButton.setText(R.string.pause);
        }
        else if (videoPaused)
        {
            Log.d("JswPlayback", "Video Resume");
            videoPaused = false;
            videoView.start();
            pauseButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_selor_playback_pause, 0, 0);
            pauseButton.setText(R.string.pause);
        }
        else
        {
            Log.d("JswPlayback", "Video Pause");
            videoPaused = true;
            videoView.pause();
            pauseButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_selor_playback_play, 0, 0);
            pauseButton.setText(R.string.play);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    private void hideControls()
    {
        // Each view is null-checked because the dialog's cancel button can call this.
        if (loadingDialog != null)
            loadingDialog.dismiss();
        if (pauseButton != null)
            pauseButton.setVisibility(View.GONE);
        if (soundButton != null)
            soundButton.setVisibility(View.GONE);
        if (downloadButton != null)
            downloadButton.setVisibility(View.GONE);
    }

    /**
     * The remaining DriveListener callbacks need no action here, because this activity only
     * downloads a single known file.
     */
    @Override
    public void onFoldersLoaded(List<DriveFile2> list)
    {
    }

    @Override
    public void onMediaLoaded(List<DriveFile> list)
    {
    }

    @Override
    public void onTokenReady()
    {
    }

    @Override
    public void onTokenFailed()
    {
    }

    @Override
    public void onFolderListFailed()
    {
    }

    @Override
    public void onMediaListFailed()
    {
    }

    private View.OnClickListener pauseClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Delegates to togglePlayPause, which holds the replay, resume and pause logic.
            togglePlayPause();
        }
    };

    private View.OnClickListener soundClickListener = new View.OnClickListener()
    {
        @SuppressWarnings("deprecation")
        @Override
        public void onClick(View v)
        {
            // Flips soundOff and swaps only the button's background drawable to match.
            soundOff = !soundOff;
            if (soundOff)
                soundButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selor_sound_off));
            else
                soundButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selor_sound_on));
        }
    };

    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Copies the shown file into DCIM/Camera; if the folder cannot be created because of a
            // SecurityException, the click does nothing.
            File targetFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera");
            if (!targetFolder.exists())
            {
                try
                {
                    targetFolder.mkdir();
                }
                catch (SecurityException e)
                {
                    return;
                }
            }
            String filename;
            if (eventType == 1)
            {
                // The name is taken from "photo_" or "video_" onward, and an extension is added if
                // missing, because DriveClient files are saved without one. For example,
                // ".../record/video_<ts>" becomes "video_<ts>.mp4".
                filename = localFilePath.substring(localFilePath.indexOf("photo_"));
                if (!filename.contains(".jpg"))
                    filename = filename + ".jpg";
            }
            else
            {
                filename = localFilePath.substring(localFilePath.indexOf("video_"));
                if (!filename.contains(".mp4"))
                    filename = filename + ".mp4";
            }

            File file = new File(localFilePath);
            File target = new File(targetFolder, filename);
            try
            {
                // Any IOException during the copy shows the failure toast and skips the success
                // toast.
                copyFile(file, target);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                Toast.makeText(ActivityScPlayBack.this, getText(R.string.playback_download_fail), Toast.LENGTH_SHORT).show();
                return;
            }

            Toast.makeText(ActivityScPlayBack.this, getText(R.string.playback_download_success), Toast.LENGTH_SHORT).show();
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Same path as the back key: the activity finishes.
            onBackPressed();
        }
    };

    /**
     * Created on the main thread with the activity, so every forwarded device callback is handled
     * on the UI thread.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // msg.getData() yields an empty Bundle when none was set, so data is null for messages
            // without bytes.
            Bundle bundle = msg.getData();
            byte[] data = null;
            if (bundle != null)
                data = bundle.getByteArray("data");
            switch (msg.what)
            {
                case 1:
                case 173:
                {
                    // packet count is stored little-endian in bytes 1 and 2
                    final int totalPacketNumber = (data[2] & 0xFF) << 8 | (data[1] & 0xFF);
                    // A count of zero dismisses and clears the dialog, so later progress updates
                    // skip it, and a failure toast is shown.
                    if (totalPacketNumber <= 0)
                    {
                        if (loadingDialog != null)
                        {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        ToastUtil.showToast(ActivityScPlayBack.this, getText(R.string.playback_fail).toString());
                        break;
                    }
                    // The device calls run on a new thread so they do not block the UI thread. The
                    // channel is cleared, control 173 is sent, and the download starts with the
                    // packet count.
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            device.clearChannel(10);
                            device.sendControlData(173, null, 0, eventType);
                            device.startZenreLinDownload(camIndex, startTime, eventType, totalPacketNumber, photoNumber);
                        }
                    }.start();
                    break;
                }
                case 8:
                    // PacketHeader2 needs at least a 12-byte header; shorter or missing data is
                    // ignored.
                    if (data == null || data.length < 12)
                        break;
                    PacketHeader2 header2 = new PacketHeader2(data, 0);
                    if (header2.getCommand() == 1)
                    {
                        // Command 1 shows paused plus the playback time, or paused alone when the
                        // app is exiting.
                        String timing = ActivityMain.exitRequested ? "" : ActivityScEventListSD.formatTimestamp(playbackTime);
                        String displayStr = String.format("%s, %s", getText(R.string.playback_paused), timing);
                        connectStatusView.setText(displayStr);
                    }
                    else if (header2.getCommand() == 2)
                    {
                        String timing = ActivityMain.exitRequested ? "" : ActivityScEventListSD.formatTimestamp(playbackTime);
                    }
                    else if (header2.getCommand() == 4)
                    {
                        // Command 4 stops the device's AV threads.
                        if (device != null)
                            device.stopAvThreads(true);
                        break;
                    }
                    else if (header2.getCommand() == 15)
                    {
                        // Command 15 carries download progress in the header's channel field.
                        if (loadingDialog != null)
                            loadingDialog.setProgress(header2.getChannel());
                        break;
                    }
                    else if (header2.getCommand() == 240)
                    {
                        // Commands 240, 241 and 255 each mark playback unplayable, which also
                        // stops 6001 ticks, and disable the play and sound buttons before showing
                        // their own message.
                        playable = false;
                        if (pauseButton != null)
                            pauseButton.setEnabled(false);
                        if (soundButton != null)
                            soundButton.setEnabled(false);
                        connectStatusView.setText(getText(R.string.playback_void_file));
                        break;
                    }
                    else if (header2.getCommand() == 241)
                    {
                        playable = false;
                        if (pauseButton != null)
                            pauseButton.setEnabled(false);
                        if (soundButton != null)
                            soundButton.setEnabled(false);
                        connectStatusView.setText(getText(R.string.tips_connection_full));
                        connectStatusView.setTextColor(Color.RED);
                        // A full connection also raises an alert dialog with a single OK button.
                        new CustomDialogBuilder(ActivityScPlayBack.this)
                        .setTitleIcon(android.R.drawable.ic_dialog_alert)
                        .setContent(getText(R.string.tips_connection_full))
                        .setLeftButton(getText(R.string.btn_ok), null)
                        .show();
                        break;
                    }
                    else if (header2.getCommand() == 255)
                    {
                        playable = false;
                        if (pauseButton != null)
                            pauseButton.setEnabled(false);
                        if (soundButton != null)
                            soundButton.setEnabled(false);
                        connectStatusView.setText(getText(R.string.playback_unknow_error));
                        break;
                    }
                    else if (header2.getCommand() == 20)
                    {
                        // Command 20 is treated as the end of the device download. It rebuilds the
                        // same /record path as playVideoAt or playPhotoAt and detaches from the
                        // device so no later device messages arrive. It then shows the file.
                        Calendar c = Calendar.getInstance(TimeZone.getDefault());
                        c.setTimeInMillis(startTime);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                        dateFormat.setTimeZone(TimeZone.getDefault());
                        String filePath = "";
                        if (eventType == 1)
                            filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/record/photo_" + dateFormat.format(c.getTime())
                                    + "-" + photoNumber + ".jpg";
                        else
                            filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/record/video_" + dateFormat.format(c.getTime()) + ".mp4";
                        localFilePath = filePath;
                        device.removeAvListener((MediaCallback) ActivityScPlayBack.this);
                        device.removeIoListener((DataCallback) ActivityScPlayBack.this);
                        onDownloadComplete(filePath);
                    }
                    break;
                case 5002:
                    // The status text is set first, but updateStatus may overwrite it when the
                    // device status is outside 5005, 5006 and 5213.
                    if (connectStatusView != null)
                        connectStatusView.setText(getText(R.string.tips_no_network));
                    updateStatus();
                    break;
                case 5005:
                    if (connectStatusView != null)
                        connectStatusView.setText(getText(R.string.info_connect_fail));
                    updateStatus();
                    break;
                // A closed session resets resolution and session info to Unknown. All of this
                // happens only when the views exist.
                case 5006:
                {
                    CameraClient closedDevice = (CameraClient) msg.obj;
                    if (connectStatusView != null)
                    {
                        connectStatusView.setText(getText(R.string.info_session_closed));
                        resolutionView.setText(getText(R.string.Unknown).toString());
                        String info = getText(R.string.Unknown).toString() + ", N=0, 0.00FPS";
                        sessionInfoView.setText(info);
                        updateStatus();
                    }
                    break;
                }
                case 5111:
                    // arg1 carries the frame count and arg2 the connection type that updateStatus
                    // turns into a label.
                    frameCount = msg.arg1;
                    connectionType = msg.arg2;
                    if (videoWidth != 0 && videoHeight != 0)
                    {
                        String resolutionValue = String.format("%dX%d", Integer.valueOf(videoWidth), Integer.valueOf(videoHeight));
                        if (resolutionView != null)
                            resolutionView.setText(resolutionValue);
                    }
                    updateStatus();
                    break;
                case 5112:
                    // Stores the video size and shows it, for example 1280 and 720 as "1280X720";
                    // a zero in either dimension leaves the old text.
                    videoWidth = msg.arg1;
                    videoHeight = msg.arg2;
                    if (videoWidth != 0 && videoHeight != 0)
                    {
                        String resolutionValue = String.format("%dX%d", Integer.valueOf(videoWidth), Integer.valueOf(videoHeight));
                        if (resolutionView != null)
                            resolutionView.setText(resolutionValue);
                    }
                    break;
                case 5113:
                    // Keeps the device's camera index in step with the index reported in arg2.
                    if (device != null && device.camIndex != msg.arg2)
                        device.camIndex = msg.arg2;
                    break;
                case 5211:
                {
                    // Playback end stops 6001 ticks. In liveViewMode 1 nothing else happens;
                    // otherwise the end is shown and toasted, and the activity finishes.
                    playEnded = true;
                    if (ActivityMain.liveViewMode == 1)
                        break;
                    String timing = ActivityMain.exitRequested ? "" : ActivityScEventListSD.formatTimestamp(playbackTime);
                    String displayStr = String.format("%s, %s", getText(R.string.playback_play_end), timing);
                    connectStatusView.setText(displayStr);
                    playable = false;
                    Toast.makeText(ActivityScPlayBack.this, getText(R.string.playback_play_end), Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                }
                case 5213:
                    // Shows the offline overlay, then refreshes status, which for this device
                    // status resets info and disables the buttons.
                    offlineLayout.setVisibility(View.VISIBLE);
                    updateStatus();
                    break;
                case 5215:
                    // A playback timeout closes the dialog and toasts, but the activity stays
                    // open.
                    if (loadingDialog != null) loadingDialog.dismiss();
                    Toast.makeText(ActivityScPlayBack.this, R.string.tips_playback_timeout, Toast.LENGTH_SHORT).show();
                    break;
                case 6000:
                    // Posted by onTick while the keyguard is locked.
                    finish();
                    break;
                case 6001:
                    // Advances playbackTime by one second even while exiting.
                    playbackTime += 1000;
                    if (ActivityMain.exitRequested)
                        break;
                    ActivityScEventListSD.formatTimestamp(playbackTime);
                    break;
                default:
                    break;
            }
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mp)
        {
            Log.d("JswPlayback", "Play finish ");
            // Set on the player's callback thread; the next pause press reads it and replays from
            // the start. The button update is posted to the UI thread.
            playCompleted = true;
            runOnUiThread(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run()
                {
                    pauseButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_selor_playback_play, 0, 0);
                    pauseButton.setText(R.string.play);
                }
            });
        }
    };
}
