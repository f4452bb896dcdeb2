/*
 * Plays back a recorded camera video, either a local recording file (type 4) or a remote recording
 * that the camera downloads into a temporary file while it plays (type 2). onCreate wires the
 * views and the BVideoView player, and for remote playback it registers this activity as the
 * camera's data listener. onResume either opens the local file or asks the camera to start
 * streaming, then starts a one-second progress tick on the main-thread messageHandler. Opening a
 * source is posted as MSG_START to a background PlayerHandler, which waits on stateLock until the
 * player's completion or error callback returns the state to idle. For remote playback the tick
 * compares downloaded and played percentages to start, pause and resume the player, while camera
 * responses arriving through onDataReceived update sizes, dialogs and failure status.
 */
package com.velvalia.liveview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.cyberplayer.core.BVideoView;
import com.dialog.CustomDialogBuilder;
import com.lorsatec.utility.CircleProgressBar;
import com.vallenor.security.gcm.ActivityLiveView;
import com.vallenor.security.gcm.ActivityMain;
import com.vallenor.security.gcm.R;
import com.vallenor.security.gcm.ToastUtil;
import com.p2p.device.FileEntry;
import com.p2p.device.PacketHeader2;
import com.velvalia.DataCallback;
import com.velvalia.VelvaLia;

import java.io.File;

public class BdVideoPlayback extends Activity implements BVideoView.a_2, 
	BVideoView.c, BVideoView.d, BVideoView.f, BVideoView.h, DataCallback {
	
	private final String TAG = "MP4 PlayBack";
	private final boolean ASYNC_START = false;
	/**
	 * MSG_START is handled only by the background PlayerHandler, while MSG_FINISH and
	 * MSG_PROGRESS_TICK go to messageHandler, whose switch also receives camera data types (8,
	 * 101, 5002–5006, 5213), so these values must stay distinct from those.
	 */
	private final int MSG_START 		= 0;
	private final int MSG_FINISH 		= 2001;
	private final int MSG_PROGRESS_TICK = 2002;
	
	private String apiKey = "YOUR_BAIDU_AK";
	private String playbackUrl = null;
	/**
	 * Set by pausePlayer from the current position and consumed once by MSG_START, which seeks
	 * there before starting and then resets it to 0.
	 */
	private int seekPosition = 0;
	/**
	 * Passed to setDecodeMode as 0 when true and 1 when false.
	 */
	private boolean hardwareDecode = true;
	private BVideoView videoView = null;
	private PlayerHandler eventHandler;
	private HandlerThread handlerThread;
	private enum PlayerState {
		PLAYER_IDLE, PLAYER_PREPARING, PLAYER_PREPARED
	}
	/**
	 * Moves to PREPARING when MSG_START opens a source, to PREPARED in the prepared callback, and
	 * back to IDLE on completion or error; pausePlayer acts only in PREPARED.
	 */
	private PlayerState playerState = PlayerState.PLAYER_IDLE;
	/**
	 * The completion and error callbacks notify this lock so that a MSG_START blocked until the
	 * player is idle can continue.
	 */
	private final Object stateLock = new Object();
	private PowerManager.WakeLock wakeLock = null;
	
	private VelvaLia camera = null;
	private Context context;
	/**
	 * landscape tracks the orientation last requested; rotationRequested and the two Ready flags
	 * let a button-forced rotation hold until the sensor reports a matching angle.
	 */
	private boolean landscape = false;
	private boolean rotationRequested = false;
	private boolean landscapeReady = true;
	private boolean portraitReady = true;
	/**
	 * While true, resumePlayer does nothing; it is cleared when a local file starts or the remote
	 * buffer is large enough, and set again when the remote buffer runs low.
	 */
	private boolean holdPlayback = true;
	private boolean prepared = false;
	/**
	 * Makes remote playback post MSG_START only once, when the download first reaches 20 percent.
	 */
	private boolean startSent = false;
	private boolean completed = false;
	/**
	 * Set once by stopStreaming; it ends the progress tick and turns later stopStreaming calls
	 * into no-ops.
	 */
	private boolean stopped = false;
	private boolean soundOn = true;
	/**
	 * pausedByLifecycle is set in onPause and pausedByUser by the status button; either one keeps
	 * the buffering logic from resuming the player by itself.
	 */
	private boolean pausedByLifecycle = false;
	private boolean pausedByUser = false;
	
	private int index = -1;
	private int camIndex = 0;
	private long playbackTime = 0;
	// 2: remote playback, 4: local recording
	private int liveViewType = 2;
	/**
	 * totalSize comes from the camera's play-start response (command 0) and downloadedSize from
	 * command 15; their ratio is the download percentage.
	 */
	private int totalSize = 0;
	private int downloadedSize = 0;
	/**
	 * Recomputed on each tick as the player duration plus one, which keeps the played-percent
	 * divisor above zero even for a zero duration.
	 */
	private int duration = 1;
	private int currentPosition;
	private int bufferLevel = 0;
	private double playedPercent = 0;
	private double downloadedPercent = 0;

	private TextView titleView;
	private TextView cameraNameView;
	private TextView statusTextView;
	private TextView resolutionView;
	private TextView timeStartView;
	private TextView timeEndView;
	private TextView soundTextView;
	private ImageView statusImageView;
	private ImageView fullScreenImageView;
	private Button backButton;
	private Button snapshotButton;
	private Button soundButton;
	private ProgressBar playerProgressBar;
	private CircleProgressBar bufferProgressBar;
	private RelativeLayout bufferFrameLayout;
	
	private LinearLayout backgroundLayout = null;
	private LinearLayout viewArea = null;
	private LinearLayout controllerLayout = null;
	
	private AudioManager audioManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the screen on for as long as this activity's window is shown.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		context = this;
		setContentView(R.layout.liveview_portrait);

		initOrientationListener();

		// A separate thread runs MSG_START because that step may block on stateLock, which must
		// not happen on the UI thread.
		handlerThread = new HandlerThread("event handler thread", Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		eventHandler = new PlayerHandler(handlerThread.getLooper());
		
		// The shared live-view layout is reused, so every live-only control is hidden and only the
		// video player area is shown.
		findViewById(R.id.linoutCameraIndex).setVisibility(View.GONE);
		findViewById(R.id.view_re_layout_parent).setVisibility(View.GONE);
		findViewById(R.id.pt_linear_layout).setVisibility(View.GONE);
		findViewById(R.id.liveViewLlArmDisarm).setVisibility(View.GONE);
		findViewById(R.id.linoutManualRecord).setVisibility(View.GONE);
		findViewById(R.id.linoutPTZ).setVisibility(View.GONE);
		findViewById(R.id.liveAdjustVideo).setVisibility(View.GONE);
		findViewById(R.id.linoutIntercomm).setVisibility(View.GONE);
		findViewById(R.id.linoutDoorLock1).setVisibility(View.GONE);
		findViewById(R.id.linoutDoorLock2).setVisibility(View.GONE);
		
		findViewById(R.id.videoPlayerView_re_layout_parent).setVisibility(View.VISIBLE);	
		findViewById(R.id.videoPlayerTextureView).setVisibility(View.GONE);
		findViewById(R.id.videoPlayerSurface).setVisibility(View.GONE);
		
		backgroundLayout = (LinearLayout) findViewById(R.id.llLiveviewBackground);
		controllerLayout = (LinearLayout) findViewById(R.id.videoPlayerController);
		
		// The controller stays invisible until a local file is prepared or a remote download
		// reaches the start threshold.
		controllerLayout.setVisibility(View.INVISIBLE);
		
		titleView = (TextView)findViewById(R.id.txvTitle);
		cameraNameView = (TextView)findViewById(R.id.txvCameraName);
		statusTextView = (TextView)findViewById(R.id.txvConnectStatus);
		resolutionView = (TextView)findViewById(R.id.txvReso);
		timeStartView = (TextView)findViewById(R.id.videoPlayerTvTimeStart);
		timeEndView = (TextView)findViewById(R.id.videoPlayerTvTimeEnd);
		viewArea = (LinearLayout) findViewById(R.id.linoutViewArea);
		bufferFrameLayout = (RelativeLayout) findViewById(R.id.videoBufferFrameLayout);
		
		playerProgressBar = (ProgressBar) findViewById(R.id.videoPlayerProgressBar);		
		bufferProgressBar = (CircleProgressBar) findViewById(R.id.videoBufferProgressBar);
		
		backButton = (Button)findViewById(R.id.btnBack_Liveview);
		snapshotButton = (Button)findViewById(R.id.btnSnapshot);
		soundButton = (Button)findViewById(R.id.btnSound);
		soundTextView = (TextView)findViewById(R.id.txvSound);
		statusImageView = (ImageView) findViewById(R.id.videoPlayerIvStatus);
		fullScreenImageView = (ImageView) findViewById(R.id.videoPlayerIvFullScreen);
		playerProgressBar.setMax(100);
		
		backButton.setOnClickListener(backClickListener);
		statusImageView.setOnClickListener(statusClickListener);
		fullScreenImageView.setOnClickListener(fullScreenClickListener);
		snapshotButton.setOnClickListener(snapshotClickListener);
		soundButton.setOnClickListener(soundClickListener);
		
		initVideoView();
		
		Intent intent = this.getIntent();
		index = intent.getIntExtra("index", -1);
		camIndex = intent.getIntExtra("CamIndex", 0);
		playbackTime = intent.getLongExtra("PlaybackTime", 0);
		liveViewType = intent.getIntExtra("LiveViewType", 2);
		
		titleView.setText(String.format("%s(%s)", 
				getText(R.string.app_name).toString(), 
				getText(R.string.liveview_type_playback).toString()));
		statusTextView.setText(getText(R.string.playback_playing) + " " + 
				VelvaLia.formatTime(playbackTime, "yyyyMMddHHmmss"));
	
		if(index >= 0)
		{
			camera = ActivityMain.cameras.get(index);

			// messageHandler checks this global mode before it handles record play-control
			// responses.
			ActivityMain.liveViewMode = liveViewType;
			
			// Local recordings (type 4) are not registered as a listener, so camera data reaches
			// only remote playback.
			if(camera != null && liveViewType != 4) {
				camera.addIoListener(this);
			}
			
			cameraNameView.setText(camera.getDeviceName());
		}
		
		timeStartView.setText("00:00");
		// Local files need no download buffer, so the buffer frame is hidden for type 4.
		if (liveViewType == 4) {
			timeEndView.setText("01:00");
			
			bufferFrameLayout.setVisibility(View.GONE);
		} else {
			timeEndView.setText("01:00");
		}
		
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		updateSoundButton(soundOn);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
		
		pausedByLifecycle = false;
		
		setFullScreenLayout(ActivityMain.isPortrait(this));
		
		if (audioManager != null) {
			updateSoundButton(soundOn);
		}
		
		Log.i(TAG, "onResume, is local video?" + (liveViewType == 4));
		
		resolutionView.setText(VelvaLia.buildVideoFileName(playbackTime));
		// Local path example: record directory plus the file name built from playbackTime plus the
		// configured extension. When already prepared it resumes unless the user paused; otherwise
		// it posts MSG_START to open the file.
		if (liveViewType == 4) {
			playbackUrl = camera.getRecordDir() + VelvaLia.buildVideoFileName(playbackTime) + camera.deviceConfig.getFileExtension();
			if (!stopped) {
				holdPlayback = false;
				if (playerState == PlayerState.PLAYER_PREPARED) {
					if (!pausedByUser) resumePlayer();
				} else {
					eventHandler.sendEmptyMessage(MSG_START);
				}
			}
		} else {
			// Remote playback only asks the camera to start sending; the player is started later
			// by the progress tick once enough has been downloaded.
			camera.startAv(liveViewType, 
					0, 
					(byte)camIndex, 
					playbackTime, 
					false);	
		}
		
		// Removing any pending tick first keeps repeated resumes from running two parallel tick
		// chains.
		messageHandler.removeMessages(MSG_PROGRESS_TICK);
		messageHandler.sendEmptyMessage(MSG_PROGRESS_TICK);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		pausedByLifecycle = true;
		
		pausePlayer();
		
		// Unmutes the music stream so that the mute chosen with the sound button does not stay in
		// effect after leaving the activity.
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the background looper, the sensor listener, the player and the camera stream, in
		// that order.
		handlerThread.quit();
		orientationListener.disable();
		onPlaybackEnd();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		
		switch (keyCode) {
			// Volume keys change the music stream on key down and are consumed on both down and
			// up, so the default handling never sees them.
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (action == KeyEvent.ACTION_DOWN && audioManager != null) {
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
							AudioManager.ADJUST_RAISE, 1);
				}
				
				return true;
				
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (action == KeyEvent.ACTION_DOWN && audioManager != null) {
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
							AudioManager.ADJUST_LOWER, 1);
				}
				
				return true;
				
			case KeyEvent.KEYCODE_BACK:
				if (action == KeyEvent.ACTION_DOWN) {
					// Schedules the finish 500 ms later and still falls through to super, so
					// default back handling also runs.
					messageHandler.sendEmptyMessageDelayed(MSG_FINISH, 500);
				}
				
				break;
				
			default: 
				break;
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		int orientation = getResources().getConfiguration().orientation;
		setFullScreenLayout((orientation == Configuration.ORIENTATION_PORTRAIT));
	}
	
	/**
	 * Portrait shows the title, info and function bars, clears FLAG_FULLSCREEN and sizes the view
	 * to display width by the 16:9 height; landscape hides the bars, sets fullscreen and swaps
	 * screen height and width to fill the rotated screen.
	 */
	private void setFullScreenLayout(boolean screenPortrait) {
		int visibility = screenPortrait?View.VISIBLE:View.GONE;
		int drawableId = screenPortrait?R.drawable.btn_fullversion_playback:R.drawable.btn_normalversion_playback;
		int colorId = screenPortrait?R.color.yellow_bg:R.color.black;
		
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
        if (screenPortrait) {
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        getWindow().setAttributes(attrs);
		
        findViewById(R.id.llLiveViewTitle).setVisibility(visibility);
		findViewById(R.id.linoutCameraInfoSet).setVisibility(visibility);
		findViewById(R.id.linoutCameraInfoSet).setBackgroundColor(getResources().getColor(R.color.yellow_bg));
		findViewById(R.id.linoutFunctionsSet).setVisibility(visibility);
		
		fullScreenImageView.setImageResource(drawableId);
		backgroundLayout.setBackgroundColor(getResources().getColor((colorId)));
		
		ViewGroup.LayoutParams params = viewArea.getLayoutParams();
		params.width = screenPortrait?ActivityMain.displayWidth:ActivityMain.screenHeight;
		params.height = screenPortrait?ActivityMain.displayHeight169:ActivityMain.screenWidth;
		viewArea.setLayoutParams(params);
		viewArea.invalidate();
	}
	
	/**
	 * Releases the player before stopping the camera stream, then shows the end-of-playback toast.
	 */
	private void onPlaybackEnd() {
		releasePlayer();
		stopStreaming();
		
		Toast.makeText(context, R.string.playback_play_end, Toast.LENGTH_LONG).show();
	}
	
	private final View.OnClickListener backClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			messageHandler.sendEmptyMessageDelayed(MSG_FINISH, 500);
		}
	};
	
	/**
	 * Writes the current frame from the static BVideoView.getBitmap into a snapshot folder on
	 * external storage. A failed folder creation returns silently, a null bitmap counts as
	 * failure, and a saved file is passed to the media scanner.
	 */
	private final View.OnClickListener snapshotClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean ret = false;
			if (ActivityLiveView.isExternalStorageMounted()) {
				File fileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()	+ "/snapshot");
				if (!fileDir.exists()) {
					try {
						fileDir.mkdir();
					} catch (SecurityException e) {
						return;
					}
				}
				
				String strFilePath = fileDir.getAbsoluteFile().toString() + "/" + ActivityLiveView.getSnapshotFileName();

				Bitmap currentBitmap = BVideoView.getBitmap();
				if (currentBitmap != null) {
					ret = ActivityLiveView.saveBitmap(strFilePath, currentBitmap);
				}
				if(ret)
				{
					MediaScannerConnection.scanFile(BdVideoPlayback.this, 
	                        new String[] {strFilePath}, 
	                        null,
	                        new MediaScannerConnection.OnScanCompletedListener() 
	                        {
				                @Override
				                public void onScanCompleted(String path, Uri uri) 
				                {
	
				                }
	                 });
					
					ToastUtil.showToast(BdVideoPlayback.this, getText(R.string.tips_snapshot1).toString());
				}
				else
					ToastUtil.showToast(BdVideoPlayback.this, getText(R.string.tips_snapshot0).toString());
			}
			else
			{
				ToastUtil.showToast(BdVideoPlayback.this, getText(R.string.tips_save1).toString());
			}
		}
	};
	
	/**
	 * Chooses pause or resume from videoView.a(); resumePlayer still does nothing while
	 * holdPlayback is set by low buffering.
	 */
	private final View.OnClickListener statusClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (camera == null || videoView == null) return;
			
			if (videoView.a()) {
				pausedByUser = true;
				pausePlayer();
			} else {
				pausedByUser = false;
				resumePlayer();
			}
		}
	};
	
	private final View.OnClickListener soundClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (camera == null) return;
			
			// Flips the flag, and updateSoundButton applies the matching mute state to the music
			// stream.
			soundOn = !soundOn;
			updateSoundButton(soundOn);
		}
	};
	
	/**
	 * Requests the opposite orientation and clears the Ready flag for the target. Example: pressed
	 * in portrait, it sets landscape with landscapeReady false, so the orientation listener
	 * ignores portrait angles until the device reaches 230–310 degrees, after which the sensor
	 * controls rotation again.
	 */
	private final View.OnClickListener fullScreenClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			rotationRequested = true;
			
			if(landscape){
				BdVideoPlayback.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				landscape = false;
				portraitReady = false;
			}else{
				BdVideoPlayback.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				landscape = true;
				landscapeReady = false;
			}
		}
	};
	
	/**
	 * stopAv and removeIoListener run on a new thread so that the caller does not block; any
	 * exception is only logged.
	 */
	private void stopStreaming() {
		if (stopped) {
			return;
		}
		
		stopped = true;
		if(camera != null)
		{
			new Thread(new Runnable(){
				@Override
				public void run() {
					try
					{
						camera.stopAv();  
						camera.removeIoListener(BdVideoPlayback.this);
					}
					catch(Exception e)
					{
						Log.e("LiveView", "Fail to stop AV while Back To Device List");
					}
				}
			}).start();
		}
	}
	
	// Completion callback of the player.
	@Override
	public void a() {
		// Wakes a waiting MSG_START, marks the player idle and completed, and finishes the
		// activity after 1.5 seconds.
		Log.i(TAG, "onCompletion");
		synchronized (stateLock) {
			stateLock.notify();
		}
		
		playerState = PlayerState.PLAYER_IDLE;
		completed = true;
		
		// Note: To finish current activity when video play completed.
		messageHandler.sendEmptyMessageDelayed(MSG_FINISH, 1500);
	}

	// Prepared callback of the player.
	@Override
	public void b() {
		Log.i(TAG, "onPrepared");
		
		// Resets completed and sets prepared, which lets the progress tick read position and
		// duration from the player.
		completed = false;
		prepared = true;
		playerState = PlayerState.PLAYER_PREPARED;
		
		if (liveViewType == 4) {
			// The controller is shown through runOnUiThread, because views must be changed on the
			// UI thread.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					controllerLayout.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	// Error callback of the player.
	@Override
	public boolean a(int what, int extra) {
		// Wakes a waiting MSG_START, returns the state to idle and stops streaming, which also
		// ends the progress tick; returning true reports the error as handled.
		synchronized (stateLock) {
			stateLock.notify();
		}
		
		playerState = PlayerState.PLAYER_IDLE;
		
		stopStreaming();
		Log.e(TAG, "onMediaPlayerError:" + what + ":" + extra);
		
		return true;
	}
	
	@Override
	public void a(int percent) {
	}
	
	// Info callback of the player.
	@Override
	public boolean b(int what, int extra) {
		return true;
	}
	
	@Override
	public void onDataReceived(int type, Object message, byte[] bytes) {
		// Repackages the camera data as a messageHandler message so that it is handled on the main
		// thread, with the bytes stored under "data" in the bundle.
		Message msg = messageHandler.obtainMessage();
		msg.what = type;
		msg.obj = message;
		if(bytes != null) {
			Bundle bdl = new Bundle();
			bdl.putByteArray("data", bytes);
			msg.setData(bdl);
		}
		
		messageHandler.sendMessage(msg);
	}
	
	@SuppressLint("HandlerLeak") private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			byte[] data = null;
			if(bundle != null)
			{
				data = bundle.getByteArray("data");
			}
			String status = null;
			
			switch (msg.what) {
			case 8:
				// Record play control response
				if (ActivityMain.liveViewMode == 1 || ActivityMain.liveViewMode == 3) break;
				if (data != null && data.length >= 12) {
					PacketHeader2 info = new PacketHeader2(data, 0);
					if (info.getCommand() == 15) {
						// Command 15 carries the downloaded size in its session field and a
						// secondary-progress value in its channel field.
						downloadedSize = info.getSession();
						if (playerProgressBar != null) playerProgressBar.setSecondaryProgress(info.getChannel());
					} else if (info.getCommand() == 0) {
						totalSize = info.getSequence();
						Log.i(TAG, "RECORD_PLAYCONTROL_RESP, PLAY_START total size:" + totalSize);
					} else if (info.getCommand() == 4) {
						Log.i(TAG, "RECORD_PLAYCONTROL_RESP, PLAY_END");
					} else if (info.getCommand() == 21) {
						Log.e(TAG, "RECORD_PLAYCONTROL_RESP, DOWNLOAD_FAILURE");
					}
				}
				break;
				
			case 101:
				// At least 32 bytes are needed for FileEntry. Three or more connections show
				// the "connection full" dialog.
				if (data != null && data.length >= 32 && new FileEntry(data, 0).getActiveUserCount() >= 3) {
					new CustomDialogBuilder(context).setCancelable(false)
							.setContent(getText(R.string.tips_connection_full))
							.setRightButton(getText(R.string.btn_ok), null).show();
				}
				break;
				
			case 5213:
				// Shows the offline banner without finishing the activity.
				findViewById(R.id.linoutOffline).setVisibility(View.VISIBLE);
				break;
				
			case MSG_FINISH:
				finish();
				
				break;
				
			case MSG_PROGRESS_TICK:
				if (stopped) break;
				
				Log.d(TAG, "mVV is null?" + (videoView == null) + " playback?" + (liveViewType == 2)
						+ " prepared?" + prepared
						+ " isCompletion?" + completed);
				
				// Played percent example: position 30 with duration 119+1=120 gives 25. The time
				// text from position 75 is "01:15"; minutes wrap modulo 60.
				if (videoView != null && prepared) {
					duration = videoView.getDuration() + 1;
					currentPosition = videoView.getCurrentPosition();
					playedPercent = ((currentPosition * 100.0) / duration) * 1.0;
					if (playerProgressBar != null && playedPercent <= 100) {
						playerProgressBar.setProgress((int)playedPercent);
					}
					
					int videoTime = currentPosition;
					int minutes = videoTime / 60;
					int seconds = videoTime % 60;
					int minute = minutes % 60;
					timeStartView.setText(String.format("%02d:%02d", minute, seconds));
				}
	
				if (liveViewType == 2 && !completed) {
					// Compare download progress with playback progress
					downloadedPercent = 1.0 * ((downloadedSize * 100.0) / totalSize);
					
					// Before preparation, the buffer bar is the lead over playback scaled to the
					// 20-percent start point, so 10 percent downloaded shows 50. At 20 percent the
					// temporary download file is opened once.
					if (videoView != null && !videoView.a() && ! prepared) {
						bufferLevel = (int)((downloadedPercent - playedPercent) * 100.0 / 20);
						bufferProgressBar.setProgress(bufferLevel);
						
						if (downloadedPercent >= 20 && !startSent) {
							startSent = true;
							playbackUrl = camera.getRecordDir() + camera.getDownloadTempName();
							eventHandler.sendEmptyMessage(MSG_START);
							
							Log.i(TAG, "Auto start play video:" + playbackUrl);
							
							controllerLayout.setVisibility(View.VISIBLE);
							
							bufferFrameLayout.setVisibility(View.INVISIBLE);
						}
					} else if (videoView != null && videoView.a()) {
						// When videoView.a() is true, playback is held and paused if the download
						// is under 100 percent and leads by at most 15 points.
						if ((int)downloadedPercent < 100 && (downloadedPercent - playedPercent) <= 15) {
							holdPlayback = true;
							pausePlayer();
						}
					} else if (videoView != null && !videoView.a()) {
						// While held, the bar shows the lead above 15 scaled over 5 points (a lead
						// of 18 gives 60). Resuming needs a full download or a lead of at least
						// 20, so the 15/20 gap keeps pause and resume from alternating on every
						// tick.
						double downloadPlayedDiff = (double)(downloadedPercent - playedPercent);
						double newDfference = downloadPlayedDiff - 15 > 0?(downloadedPercent - playedPercent - 15):0.0;
						bufferLevel = (int)(newDfference * 100.0 / 5);
						bufferProgressBar.setProgress(bufferLevel);
						
						if (bufferFrameLayout.getVisibility() != View.VISIBLE) {
							bufferFrameLayout.setVisibility(View.VISIBLE);
						}
						
						if ((int)downloadedPercent == 100 || (downloadedPercent - playedPercent) >= 20) {
							holdPlayback = false;
							bufferFrameLayout.setVisibility(View.INVISIBLE);
							if (!completed && !pausedByLifecycle && !pausedByUser) resumePlayer();
						}
					}
				}
				
				// The tick reschedules itself every second until streaming is stopped.
				if (!stopped) messageHandler.sendEmptyMessageDelayed(MSG_PROGRESS_TICK, 1000);
				break;
				
			// The cases fall through, and each sets status only if it is still null, so 5003 keeps
			// the wrong-DID text while 5006 alone gives session closed. Every path colours the
			// status, shows a toast and finishes.
			case 5003:
				status = getText(R.string.info_connect_wrong_did).toString();
			case 5004:
				if (status == null) status = getText(R.string.info_connect_wrong_pwd).toString();
			case 5005:
				if (status == null) status = getText(R.string.info_connect_fail).toString();
			case 5002:
				if (status == null) status = getText(R.string.tips_no_network).toString();
			case 5006:
				{
					if (status == null) status = getText(R.string.info_session_closed).toString();
					Log.w(TAG, "Connect failure, status:" + status);
					
					if (statusTextView != null) {
						statusTextView.setTextColor(getResources().getColor(R.color.status_disconnected));
						statusTextView.setText(status);
					}
					
					Toast.makeText(context, status, Toast.LENGTH_LONG).show();
					finish();
				}
				break;
				
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Reads the soundOn field: when true it shows the sound-on drawable and unmutes STREAM_MUSIC,
	 * otherwise it shows the off drawable and mutes.
	 */
	private void updateSoundButton(boolean soundOn) {
		if (this.soundOn) {
			soundButton.setBackground(getResources().getDrawable(R.drawable.btn_selor_sound_on));
			soundTextView.setText(R.string.unmute);
			
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		} else {
			soundButton.setBackground(getResources().getDrawable(R.drawable.btn_selor_sound_off));
			soundTextView.setText(R.string.mute);
			
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		}
	}
	
	/**
	 * Only a prepared player is paused; the position is stored in seekPosition before
	 * videoView.b() so a later MSG_START can seek back to it.
	 */
	private void pausePlayer() {
		if (playerState == PlayerState.PLAYER_PREPARED) {
			seekPosition = videoView.getCurrentPosition();
			videoView.b();
			statusImageView.setImageResource(R.drawable.btn_play_playback);
		}
	}
	
	/**
	 * Does nothing without a view or while holdPlayback is set; otherwise it calls videoView.d()
	 * and switches the icon to pause.
	 */
	private void resumePlayer() {
		if (videoView == null || holdPlayback) return;
		
		videoView.d();
		statusImageView.setImageResource(R.drawable.btn_pause_playback);
	}
	
	/**
	 * Calls videoView.e() if videoView.a() is true or the state is not idle, then drops the
	 * reference so later ticks and the status button skip the player.
	 */
	private void releasePlayer() {
		resetPlayerFlags();
		if (videoView != null) {
			if (videoView.a() || playerState != PlayerState.PLAYER_IDLE) {
				videoView.e();
			}
			
			videoView = null;
		}
	}
	
	private void resetPlayerFlags() {
		prepared = false;
		completed = false;
	}
	
	class PlayerHandler extends Handler {
		public PlayerHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Blocks until a completion or error callback notifies stateLock, then sets the path,
			// applies any pending seek once and starts with a() and c(). The prepared callback
			// later moves the state from PREPARING to PREPARED.
			case MSG_START:
				// Wait until the player is idle before opening the next source
				if (playerState != PlayerState.PLAYER_IDLE) {
					synchronized (stateLock) {
						try {
							stateLock.wait();
							Log.v(TAG, "wait player status to idle");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				videoView.setVideoPath(playbackUrl);
				if (seekPosition > 0) {
					videoView.a((double)seekPosition);
					seekPosition = 0;
				}
				videoView.a(true);
				videoView.c();
				playerState = PlayerState.PLAYER_PREPARING;
				
				break;
			default:
				break;
			}
		}
	}
	
	private void initVideoView() {
		// The static key is set before the view is looked up; this activity is then registered for
		// the prepared, completion, error and info callbacks.
		BVideoView.setAK(apiKey);
		
		videoView = (BVideoView) findViewById(R.id.bd_video_view);
		videoView.setVisibility(View.VISIBLE);
		
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnInfoListener(this);
		
		videoView.setDecodeMode((!hardwareDecode) ? 1 : 0);
	}
	
	private final void initOrientationListener() {
		orientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int rotation) {
				// Angles 0–30 and from 330 count as portrait and 230–310 as landscape; other
				// angles, including the unknown value -1, match neither range and change nothing.
				// During a requested rotation the Ready flags decide when to hand control back to
				// the sensor; otherwise the sensor requests the orientation directly.
				if(((rotation>=0) && (rotation<=30)) || (rotation>=330)){
					if (rotationRequested) {
						if (landscape && !landscapeReady) {
							return;
						}
						
						portraitReady = true;
						rotationRequested = false;
						landscape = false;
					} else if (landscape) {
						BdVideoPlayback.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						landscape = false;
						rotationRequested = false;
					}
				}else if(((rotation>=230) && (rotation<=310))){
					if (rotationRequested) {
						if (!landscape && !portraitReady) {
							return;
						}
						
						landscapeReady = true;
						rotationRequested = false;
						landscape = true;
					} else if (!landscape) {
						BdVideoPlayback.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						landscape = true;
						rotationRequested = false;
					}
				}
			}
		};
        orientationListener.enable();
    }
	
	/**
	 * Created and enabled in initOrientationListener, and disabled in onDestroy.
	 */
	private OrientationEventListener orientationListener;
}
