/*
 * Plays back one camera recording on a TextureView, or on a SphericalVideoPlayer for spherical
 * devices on newer Android, through an Android MediaPlayer. Type 4 plays a finished file in the
 * camera's record directory. Other types ask the camera to stream the recording, track download
 * progress from its callbacks, and open the download temp file once enough has arrived. Device
 * callbacks, UI clicks and a self-rescheduling one-second tick all go through messageHandler, so
 * the shared flags (prepared, playbackBlocked, stopped, paused) are read and written on one
 * thread. An orientation listener and a full-screen button share flags that decide when the screen
 * rotates on its own.
 */
package com.velvalia.liveview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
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

import com.AVS360.Avisonic.player.SphericalVideoPlayer;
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
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class VideoPlayback extends Activity implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, DataCallback {
	/**
	 * Set to this activity in onCreate; used for toasts, dialogs and data-source calls.
	 */
	private Context context;
	private VelvaLia camera = null;
	/**
	 * Position of the camera in ActivityMain.cameras; -1 or out of range leaves camera null.
	 */
	private int index = -1;
	private int camIndex = 0;
	/**
	 * Recording start time, used both to name the local file and as the start argument to startAv.
	 */
	private long playbackTime = 0L;
	/**
	 * 4 means a local file; any other value means a device stream. onCreate overwrites it from the
	 * intent, where the default is 1.
	 */
	private int liveViewType = 4;

	private MediaPlayer mediaPlayer;
	private Surface surface;

	private boolean isLandscape = false;
	/**
	 * True from a full-screen tap until the sensor reports the orientation that was forced, so the
	 * listener does not undo the tap.
	 */
	private boolean orientationRequested = false;
	private boolean keepLandscape = true;
	private boolean keepPortrait = true;
	private OrientationEventListener orientationListener;

	private boolean videoSizeKnown = false;
	/**
	 * While true, resumePlayer refuses to start the player; the tick clears it once enough is
	 * downloaded, and type 4 clears it at once.
	 */
	private boolean playbackBlocked = true;
	private boolean prepared = false;
	private boolean completed = false;
	/**
	 * Set once by stopDeviceStream; ends the one-second tick and keeps startPlayback from opening
	 * a local file.
	 */
	private boolean stopped = false;
	private boolean soundOn = true;
	/**
	 * paused follows the activity lifecycle, while pausedByUser follows the play/pause button;
	 * either one stops the tick from resuming.
	 */
	private boolean paused = false;
	private boolean pausedByUser = false;
	private boolean useLocalServer = false;
	/**
	 * Lets startPlayback act only on its first call, although a surface can become available more
	 * than once.
	 */
	private boolean playbackStarted = false;

	private TextView titleView;
	private TextView cameraNameView;
	private TextView connectStatusView;
	private TextView resolutionView;
	private TextView timeStartView;
	private TextView timeEndView;
	private TextView soundTextView;
	private TextureView textureView;
	private SphericalVideoPlayer sphericalPlayer;
	private Button snapshotButton;
	private Button soundButton;
	private Button backButton;
	private ImageView statusImageView;
	private ImageView fullScreenImageView;
	private ProgressBar playProgressBar;
	private CircleProgressBar bufferProgressBar;
	private AudioManager audioManager;

	/**
	 * Both are byte counts taken from device progress packets; their ratio gives downloadPercent.
	 */
	private int totalSize = 0;
	private int downloadedSize = 0;
	/**
	 * Starts at 1 and is later set to the real duration plus 1, so the percentage division never
	 * divides by zero.
	 */
	private int duration = 1, currentPosition;
	private int bufferPercent = 0;
	private double playPercent = 0, downloadPercent = 0;
	private LinearLayout backgroundLayout = null;
	private LinearLayout viewArea = null;
	private RelativeLayout bufferFrameLayout;
	private LinearLayout controllerLayout = null;

	private boolean useSphericalPlayer = false;

	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			byte[] data = null;
			String status = null;
			Bundle bundle = message.getData();
			if (bundle != null)
				data = bundle.getByteArray("data");

			switch (message.what) {
				case 1:
					// Spherical player's decode surface is ready.
					surface = sphericalPlayer.getVideoDecodeSurface();
					startPlayback();
					break;

				case 8:
					// Download progress of the recording.
					if (ActivityMain.liveViewMode != 1
							&& ActivityMain.liveViewMode != 3
							&& data != null && data.length >= 12) {
						PacketHeader2 header = new PacketHeader2(data, 0);

						if (header.getCommand() == 15) {
							// For command 15 the downloaded byte count is carried in the session
							// field, while the channel field feeds the secondary (download) bar
							// directly.
							downloadedSize = header.getSession();

							if (playProgressBar != null) {
								playProgressBar.setSecondaryProgress(header.getChannel());
							}
						} else if (header.getCommand() == 0) {
							totalSize = header.getSequence();
							Log.i("MP4 PlayBack", "RECORD_PLAYCONTROL_RESP, PLAY_START total size:" + totalSize);
						} else if (header.getCommand() == 4) {
							Log.i("MP4 PlayBack", "RECORD_PLAYCONTROL_RESP, PLAY_END");
						} else if (header.getCommand() == 21) {
							Log.e("MP4 PlayBack", "RECORD_PLAYCONTROL_RESP, DOWNLOAD_FAILURE");
						}
					}
					break;

				case 101:
					// Device reports that no more connections are allowed.
					if (data != null && data.length >= 32) {
						FileEntry record = new FileEntry(data, 0);
						if (record.getActiveUserCount() >= 3) {
							new CustomDialogBuilder(context)
									.setCanceledOnTouchOutside(false)
									.setContent(getText(R.string.tips_connection_full))
									.setLeftButton(getText(R.string.btn_ok), null)
									.show();
						}
					}
					break;

				// These cases fall through on purpose: each sets the message only if an earlier
				// case has not, so 5003 shows the wrong-DID text and 5006 alone shows
				// session-closed. Every one of them then updates the status view, shows a toast
				// and finishes.
				case 5003:
					status = getText(R.string.info_connect_wrong_did).toString();
				case 5004:
					if (status == null) status = getText(R.string.info_connect_wrong_pwd).toString();
				case 5005:
					if (status == null) status = getText(R.string.info_connect_fail).toString();
				case 5002:
					if (status == null) status = getText(R.string.tips_no_network).toString();
				case 5006:
					if (status == null) status = getText(R.string.info_session_closed).toString();
					Log.w("MP4 PlayBack", "Connect failure, status:" + status);
					if (connectStatusView != null) {
						connectStatusView.setTextColor(getResources()
								.getColor(R.color.status_disconnected));
						connectStatusView.setText(status);
					}

					// Toast after disconnect event.
					Toast.makeText(VideoPlayback.this.context, status, Toast.LENGTH_LONG).show();
					VideoPlayback.this.finish();
					break;

				// Both codes are accepted and ignored.
				case 5009:
				case 5111:
					break;
				case 5213:
					// Device went offline.
					findViewById(R.id.linoutOffline).setVisibility(View.VISIBLE);
					break;

				case 2001:
					// Close the playback screen.
					finish();
					break;

				case 2002:
					// Refresh playback and buffering progress once a second.
					if (stopped) {
						break;
					}

					if (mediaPlayer != null && prepared) {
						// With a 60000 ms clip, duration becomes 60001, so a position of 60000
						// gives 99.998 and the bar shows 99; onCompletion later forces it to 100.
						duration = mediaPlayer.getDuration() + 1;
						currentPosition = mediaPlayer.getCurrentPosition();
						playPercent = (currentPosition * 100.0) / (duration * 1.0);

						if (playProgressBar != null) {
							if (playPercent <= 100) {
								playProgressBar.setProgress ((int)playPercent);
							}
						}

						// The minutes wrap at one hour. A position of 3725000 ms gives 3725 s,
						// which is 62 min 5 s, displayed as "02:05".
						int seconds = currentPosition / 1000;
						int minutes = seconds / 60;
						seconds = seconds % 60;
						minutes = minutes % 60;
						timeStartView.setText(String.format("%02d:%02d", minutes, seconds));
					}

					if (liveViewType == 2 && !completed) {
						// Only device streams buffer. For example, with totalSize 1000 and
						// downloadedSize 300, downloadPercent is 30.
						downloadPercent = (downloadedSize * 100.0) / (totalSize);
						// No player yet, so the buffer ring shows progress toward 40 percent
						// downloaded. At 30 percent it reads (30 - 0) * 100 / 40 = 75; at 40 the
						// download file is opened and the controller replaces the ring.
						if (mediaPlayer == null && !prepared) {
							bufferPercent = (int) ((downloadPercent - playPercent) * 100.0 / 40);
							bufferProgressBar.setProgress(bufferPercent);
							if (downloadPercent >= 40) {
								String path;
								if (useLocalServer) {
									path = "http://127.0.0.1:8080/video.mp4";
								} else {
									path = camera.getRecordDir() + camera.getDownloadTempName();
								}

								playVideo(path);
								Log.d("MP4 PlayBack", "Auto start play video:" + path);
								controllerLayout.setVisibility(View.VISIBLE);
								bufferFrameLayout.setVisibility(View.INVISIBLE);
							}
						} else if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
							// Player exists but is paused. The lead of download over playback
							// above 15 points fills the ring, with 5 points equal to 100. A 50 vs
							// 30 lead gives (20 - 15) * 100 / 5 = 100.
							double bufferSize = 15;
							if ((downloadPercent - playPercent) - bufferSize > 0) {
								bufferSize = (downloadPercent - playPercent) - bufferSize;
							} else {
								bufferSize = 0;
							}

							bufferPercent = (int) ((bufferSize * 100.0) / 5);
							bufferProgressBar.setProgress(bufferPercent);
							if (bufferFrameLayout.getVisibility() != View.VISIBLE) {
								bufferFrameLayout.setVisibility(View.VISIBLE);
							}

							// Unblock when the download is complete or leads by at least 20
							// points; resume only if nothing else (completion, lifecycle or user)
							// holds the player paused.
							if (((int) downloadPercent) == 100 || (downloadPercent - playPercent) >= 20) {
								playbackBlocked = false;
								bufferFrameLayout.setVisibility(View.INVISIBLE);

								if (!completed && !paused && !pausedByUser && prepared) {
									resumePlayer();
								}
							}
						} else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
							// Playing with a lead of 15 points or less blocks and pauses. Together
							// with the 20-point unblock above, this 5-point gap stops the player
							// from toggling every tick.
							if (((int) downloadPercent) < 100 && (downloadPercent - playPercent) <= 15) {
								playbackBlocked = true;
								pausePlayer();
							}
						}
					}

					// Reschedules itself every second until stopDeviceStream sets stopped;
					// startPlayback sends the first tick.
					if (!stopped) {
						messageHandler.sendEmptyMessageDelayed(2002, 1000);
					}
					break;

				default:
					break;
			}

			super.handleMessage(message);
		}
	};

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Closing goes through message 2001 after half a second instead of calling finish
			// directly.
			messageHandler.sendEmptyMessageDelayed(2001, 500);
		}
	};

	private View.OnClickListener snapshotListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (ActivityLiveView.isExternalStorageMounted()) {
				//try to create it, if already exists, it will not create again
				String fileName;
				// If the directory cannot be created because of a SecurityException, the tap does
				// nothing; any other mkdir failure shows up later as a failed save.
				File pictureDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/snapshot");
				if (!pictureDir.exists()) {
					try {
						pictureDir.mkdir();
					} catch (SecurityException se) {
						return;
					}
				}

				fileName = pictureDir.getAbsoluteFile().toString() + "/" + ActivityLiveView.getSnapshotFileName();
				// Grabs the frame from whichever view is visible; a null bitmap counts as failure.
				Bitmap bitmap = useSphericalPlayer ? sphericalPlayer.getBitmap() : textureView.getBitmap();
				boolean success = (bitmap != null) ? ActivityLiveView.saveBitmap(fileName, bitmap) : false;

				if (success) {
					// Registers the saved file with the media scanner so that media apps can list
					// it; the completion callback is empty.
					MediaScannerConnection.scanFile(VideoPlayback.this, new String[] { fileName }, null, new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
						}
					});

					ToastUtil.showToast(VideoPlayback.this, getText(R.string.tips_snapshot1).toString());
				} else {
					ToastUtil.showToast(VideoPlayback.this, getText(R.string.tips_snapshot0).toString());
				}
			} else {
				ToastUtil.showToast(VideoPlayback.this, getText(R.string.tips_save1).toString());
			}
		}
	};

	// Play/pause for the custom controller
	private View.OnClickListener playPauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Does nothing until a player exists.
			if (camera == null || mediaPlayer == null) {
				return;
			}

			if (mediaPlayer.isPlaying()) {
				// Marks the pause as the user's, so the download tick will not resume it on its
				// own.
				pausedByUser = true;
				pausePlayer();
			} else {
				pausedByUser = false;
				resumePlayer();
			}
		}
	};

	private View.OnClickListener soundListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (camera == null) {
				return;
			}

			soundOn = !soundOn;
			applySoundState(soundOn);
		}
	};

	private View.OnClickListener fullScreenListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The requested orientation is set here, and the matching keep flag is cleared so the
			// listener keeps this orientation until the device is physically turned to match it.
			orientationRequested = true;
			if (isLandscape) {//force portrait
				VideoPlayback.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				isLandscape = false;
				keepPortrait = false;
			} else {//force landscape
				VideoPlayback.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				isLandscape = true;
				keepLandscape = false;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole playback.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;

		// The orientation listener is enabled before the layout exists; it only requests
		// orientations and touches no views.
		initOrientationListener();
		// Reuses the live-view layout: the live-only controls are hidden below and the video
		// player container is shown.
		setContentView(R.layout.liveview_portrait);

		// Hide sub views.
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

		backgroundLayout = (LinearLayout) findViewById(R.id.llLiveviewBackground);
		controllerLayout = (LinearLayout) findViewById(R.id.videoPlayerController);
		// Stays hidden until playback can start: onPrepared or onVideoSizeChanged shows it for
		// type 4, and the tick shows it for streams.
		controllerLayout.setVisibility(View.INVISIBLE);

		titleView = (TextView) findViewById(R.id.txvTitle);
		cameraNameView = (TextView) findViewById(R.id.txvCameraName);
		connectStatusView = (TextView) findViewById(R.id.txvConnectStatus);
		resolutionView = (TextView) findViewById(R.id.txvReso);

		timeStartView = (TextView) findViewById(R.id.videoPlayerTvTimeStart);
		timeEndView = (TextView) findViewById(R.id.videoPlayerTvTimeEnd);
		textureView = (TextureView) findViewById(R.id.videoPlayerTextureView);
		sphericalPlayer = (SphericalVideoPlayer) findViewById(R.id.videoPlayerSpherical);
		viewArea = (LinearLayout) findViewById(R.id.linoutViewArea);
		bufferFrameLayout = (RelativeLayout) findViewById(R.id.videoBufferFrameLayout);
		playProgressBar = (ProgressBar) findViewById(R.id.videoPlayerProgressBar);
		bufferProgressBar = (CircleProgressBar) findViewById(R.id.videoBufferProgressBar);

		backButton = (Button) findViewById(R.id.btnBack_Liveview);
		snapshotButton = (Button) findViewById(R.id.btnSnapshot);
		soundButton = (Button) findViewById(R.id.btnSound);
		soundTextView = (TextView) findViewById(R.id.txvSound);

		statusImageView = (ImageView) findViewById(R.id.videoPlayerIvStatus);
		fullScreenImageView = (ImageView) findViewById(R.id.videoPlayerIvFullScreen);
		
		playProgressBar.setMax(100);

		backButton.setOnClickListener(backListener);
		statusImageView.setOnClickListener(playPauseListener);
		fullScreenImageView.setOnClickListener(fullScreenListener);
		snapshotButton.setOnClickListener(snapshotListener);
		soundButton.setOnClickListener(soundListener);

		// Get parameter from extras.
		Intent intent = getIntent();
		index = intent.getIntExtra("index", -1);
		camIndex = intent.getIntExtra("CamIndex", 0);
		playbackTime = intent.getLongExtra("PlaybackTime", 0);
		liveViewType = intent.getIntExtra("LiveViewType", 1);
		titleView.setText(String.format("%s(%s)",
				getText(R.string.app_name).toString(),
				getText(R.string.liveview_type_playback).toString()));
		connectStatusView.setText(getText(R.string.playback_playing) + " "
				+ VelvaLia.formatTime(playbackTime, "yyyyMMddHHmmss"));

		// camera stays null when index is out of range; many later steps dereference it.
		if (index >= 0 && index < ActivityMain.cameras.size()) {
			camera = ActivityMain.cameras.get(index);
			// The spherical player is used only when the device config says spherical and the SDK
			// level is above 21.
			useSphericalPlayer = camera.deviceConfig.isSpherical() && Build.VERSION.SDK_INT > 21;
			// Published globally so that the progress handler for message 8 can filter on it.
			ActivityMain.liveViewMode = liveViewType;
			// Only device streams need device callbacks; local playback never registers a
			// listener.
			if (camera != null && liveViewType != 4) {
				camera.addIoListener(this);
			}

			cameraNameView.setText(camera.getDeviceName());
		}

		// Exactly one of the two views is visible. The chosen view's surface callback is what
		// eventually calls startPlayback.
		if(useSphericalPlayer) {
			textureView.setVisibility(View.GONE);
			sphericalPlayer.setVisibility(View.VISIBLE);
			setupSphericalPlayer();
		} else {
			sphericalPlayer.setVisibility(View.GONE);
			textureView.setVisibility(View.VISIBLE);
			setupTextureView();
		}
		
		timeStartView.setText("00:00");
		// Both branches show the same end-time text; the tick updates only the start time.
		if (liveViewType == 4) {
			timeEndView.setText("01:00");
			bufferFrameLayout.setVisibility(View.GONE);
		} else {
			if (useLocalServer) {
				noOpInfo(8080, camera.getRecordDir());
			}
			timeEndView.setText("01:00");
		}

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Runs last because applySoundState needs audioManager and the sound views.
		applySoundState(soundOn);
	}

	private void setupSphericalPlayer() {
		// Loads the player's parameters from a raw resource; a read failure is only printed, and
		// setup continues.
		InputStream is = this.getApplicationContext().getResources().openRawResource(R.raw.setting_single);
		try {
			this.sphericalPlayer.setParameter(is);
		} catch (IOException e) {
			e.printStackTrace();
		}

		sphericalPlayer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
				// Hands over messageHandler; message 1 then reads the decode surface and starts
				// playback.
				sphericalPlayer.initRenderer(surfaceTexture, width, height, messageHandler);
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
				// Returning false leaves the SurfaceTexture unreleased by the view.
				sphericalPlayer.releaseRenderer();
				return false;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
			}
		});

		this.sphericalPlayer.setVisibility(View.VISIBLE);
	}

	private void setupTextureView() {
		textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
				Log.i("MP4 PlayBack", "onSurfaceTextureAvailable, is local video?" + (liveViewType == 4));
				// The new surface is attached to any existing player before the old one is
				// released, so the player never holds a released surface.
				Surface oldSurface = surface;
				surface = new Surface(surfaceTexture);
				if (mediaPlayer != null) {
					mediaPlayer.setSurface(surface);
				}
				if (oldSurface != null) {
					oldSurface.release();
				}
				// Safe to call every time the texture appears, because startPlayback acts only
				// once.
				startPlayback();
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
				// Returning false means the TextureView does not release the SurfaceTexture
				// itself; the Surface made from it is released in onDestroy.
				return false;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture texture) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		// Reapplies the layout for the current orientation, which ActivityMain.isPortrait decides,
		// because the rotation may have changed while the activity was paused.
		applyOrientationLayout(ActivityMain.isPortrait(this));
		if (audioManager != null) {
			applySoundState(soundOn);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		// Pausing here does not set pausedByUser; onResume does not restart the player, but the
		// download tick may once paused is false again.
		pausePlayer();
		// Unmutes the music stream whenever the screen leaves the foreground, so a mute chosen
		// here does not persist; onResume applies soundOn again.
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		orientationListener.disable();
		// Releases the player and stops the device stream before the surface is released.
		onPlaybackEnded();

		if (surface != null) {
			surface.release();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (action == KeyEvent.ACTION_DOWN) {
					// Back uses the same delayed close as the back button, then still reaches
					// super.dispatchKeyEvent.
					messageHandler.sendEmptyMessageDelayed(2001, 500);
				}
				break;

			case KeyEvent.KEYCODE_VOLUME_UP:
				if (action == KeyEvent.ACTION_DOWN && audioManager != null) {
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				}
				// Volume keys are consumed on both down and up, and only the music stream is
				// changed.
				return true;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (action == KeyEvent.ACTION_DOWN && audioManager != null) {
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				}
				return true;

			default:
				break;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

		// Reads the orientation from the resources rather than from the config argument.
		int orientation = getResources().getConfiguration().orientation;
		applyOrientationLayout(orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	private void applyOrientationLayout(boolean isPortrait) {
		int visibility = isPortrait ? View.VISIBLE : View.GONE;
		// In portrait the icon offers full screen; in landscape it offers the normal view.
		int fullScreenImage = isPortrait ? R.drawable.btn_fullversion_playback : R.drawable.btn_normalversion_playback;
		int backgroundColor = isPortrait ? R.color.yellow_bg : R.color.black;

		android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
		if (isPortrait) {
			// Landscape sets FLAG_FULLSCREEN to hide the status bar; portrait clears it again.
			lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		getWindow().setAttributes(lp);

		findViewById(R.id.llLiveViewTitle).setVisibility(visibility);
		findViewById(R.id.linoutCameraInfoSet).setVisibility(visibility);
		findViewById(R.id.linoutCameraInfoSet).setBackgroundColor(getResources().getColor(R.color.yellow_bg));
		findViewById(R.id.linoutFunctionsSet).setVisibility(visibility);

		fullScreenImageView.setImageResource(fullScreenImage);
		backgroundLayout.setBackgroundColor(getResources().getColor(backgroundColor));

		ViewGroup.LayoutParams layoutParam = viewArea.getLayoutParams();
		// The view area size comes from ActivityMain's static screen values; the spherical
		// viewport is given the same size so its rendering matches the new area.
		layoutParam.width = isPortrait ? ActivityMain.screenHeight : ActivityMain.displayWidth;
		layoutParam.height = isPortrait ? ActivityMain.screenWidth : ActivityMain.displayHeight169;
		viewArea.setLayoutParams(layoutParam);
		viewArea.invalidate();
		if(useSphericalPlayer) {
			sphericalPlayer.setViewportSize(layoutParam.width, layoutParam.height);
		}
	}

	private void playVideo(final String path) {
		Log.d("MP4 PlayBack", "playVideo, path:" + path);
		// Also returns if a player is already prepared, so the tick cannot open a second player
		// over a prepared one.
		if (null == path || path.equals("") || prepared) {
			Log.e("MP4 PlayBack", "playVideo, get video path failure. => " + path);
			return;
		}

		mediaPlayer = new MediaPlayer();
		try {
			if (useLocalServer) {
				mediaPlayer.setDataSource(context, Uri.parse(path));
			} else {
				setMediaPlayerDataSource(context, mediaPlayer, path);
			}

			mediaPlayer.setSurface(surface);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
			// Asynchronous preparation ends in onPrepared or onError. Any exception here releases
			// the player and is reported through onError.
			mediaPlayer.prepareAsync();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		} catch (Exception e) {
			e.printStackTrace();
			releasePlayer();
			// An error of the unknown type shows a generic message and closes after one second;
			// the device stream is then stopped by onDestroy through onPlaybackEnded.
			onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void onPlaybackEnded() {
		// Releases the player first, then stops the stream and announces that playback ended.
		releasePlayer();
		stopDeviceStream();
		Toast.makeText(context, R.string.playback_play_end, Toast.LENGTH_LONG).show();
	}

	/**
	 * Called each time a decode surface becomes available; only the first call acts. Type 4 plays
	 * the local file directly and clears the block. Other types ask the device to stream and wait
	 * for download progress.
	 */
	private void startPlayback() {
		// The file name is shown on every call, including the repeated ones ignored below.
		resolutionView.setText(VelvaLia.buildVideoFileName(playbackTime));
		if (playbackStarted) {
			return;
		}
		playbackStarted = true;
		if (liveViewType == 4) {
			// The local file is the record directory, then the name built from playbackTime, then
			// the device's file extension.
			String path = camera.getRecordDir() + VelvaLia.buildVideoFileName(playbackTime) + camera.deviceConfig.getFileExtension();
			if (!stopped) {
				playbackBlocked = false;
				playVideo(path);
			}
		} else {
			// For streams, the device starts sending, and the tick waits for the 40 percent
			// threshold before opening a player.
			camera.startAv(liveViewType, 0, (byte) camIndex, playbackTime, false);
		}

		messageHandler.sendEmptyMessage(2002);
	}

	private void stopDeviceStream() {
		// The stopped flag makes repeated calls harmless and also ends the one-second tick.
		if (!stopped) {
			stopped = true;
			if (camera != null) {
				// stopAv and the listener removal run on a new thread, so the caller returns at
				// once; failures are only logged.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							camera.stopAv();
							camera.removeIoListener(VideoPlayback.this);
						} catch (Exception e) {
							Log.e("LiveView", "Fail to stop AV while Back To Device List");
						}
					}
				});

				thread.start();
			}
		}
	}

	//----------------------------------------------
	// Interfaces for MediaPlayer
	//----------------------------------------------
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.d("MP4 PlayBack", "onBufferingUpdate percent:" + percent);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("MP4 PlayBack", "onCompletion called");
		completed = true;
		statusImageView.setImageResource(R.drawable.btn_pause_playback);

		// The progress bar tops out at 99 because duration carries the +1, so completion snaps it
		// to 100.
		if (playProgressBar != null && playProgressBar.getProgress() == 99) {
			playProgressBar.setProgress (100);
		}
		// Closes the screen 1.5 seconds after the end is reached.
		messageHandler.sendEmptyMessageDelayed(2001, 1500);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v("MP4 PlayBack", "onVideoSizeChanged called " + "width(" + width + ") height(" + height + ")");
		// Size and prepare events can arrive in either order; whichever arrives second starts the
		// player. firstSize keeps later size changes from restarting it.
		if (0 != width && 0 != height) {
			boolean firstSize = !videoSizeKnown;
			videoSizeKnown = true;
			if (firstSize && prepared && !paused) {
				if (liveViewType == 4) {
					controllerLayout.setVisibility(View.VISIBLE);
				}

				resumePlayer();
			}
		} else {
			Log.e("MP4 PlayBack", "invalid video width(" + width + ") or height(" + height + ")");
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d("MP4 PlayBack", "onPrepared called");
		completed = false;
		prepared = true;

		// Playback starts only when the video size is known and the activity is not paused. In
		// download mode playbackBlocked is usually still true, so the 2002 tick starts playback later.
		if (prepared && videoSizeKnown && !paused) {
			if (liveViewType == 4) {
				controllerLayout.setVisibility(View.VISIBLE);
			}

			resumePlayer();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("MP4 PlayBack", "onError, what:" + what + " extra:" + extra);
		// Any specific error also stops the device stream and closes after 100 ms; the unknown
		// type shows a generic string instead.
		if (what != MediaPlayer.MEDIA_ERROR_UNKNOWN) {
			Toast.makeText(context, "onMediaPlayerError:" + what + ":" + extra, Toast.LENGTH_LONG)
					.show();
			messageHandler.sendEmptyMessageDelayed(2001, 100);
			stopDeviceStream();
			return true;
		}

		String title = getText(R.string.playback_unknow_error).toString();
		Toast.makeText(context, title, Toast.LENGTH_LONG).show();
		messageHandler.sendEmptyMessageDelayed(2001, 1000);
		return true;
	}

	@Override
	public void onDataReceived(int messageId, Object object, byte[] data) {
		// Repackages the callback as a Message; the payload goes into the "data" key that
		// handleMessage reads, so all processing happens on the handler's thread.
		Message msg = messageHandler.obtainMessage();
		msg.what = messageId;
		msg.obj = object;

		if (null != data) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}

		messageHandler.sendMessage(msg);
	}

	/**
	 * The parameter shadows the field; callers pass the field, which onClick toggles first.
	 */
	private void applySoundState(boolean soundOn) {
		if (soundOn) {
			soundButton.setBackground(getResources().getDrawable(R.drawable.btn_selor_sound_on));
			soundTextView.setText(R.string.unmute);
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		} else {
			soundButton.setBackground(getResources().getDrawable(R.drawable.btn_selor_sound_off));
			soundTextView.setText(R.string.mute);
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		}
	}

	private void pausePlayer() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			statusImageView.setImageResource(R.drawable.btn_play_playback);
		}
	}

	private void resumePlayer() {
		// Starts only if a player exists and playback is not blocked; otherwise the tick or a
		// prepare/size event retries later.
		if (mediaPlayer != null && !playbackBlocked) {
			mediaPlayer.start();
			statusImageView.setImageResource(R.drawable.btn_pause_playback);
		}
	}

	private void releasePlayer() {
		// Clearing prepared first lets playVideo run again and keeps the tick from reading a
		// released player.
		resetFlags();
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}

			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void resetFlags() {
		videoSizeKnown = false;
		prepared = false;
		completed = false;
	}

	public void setMediaPlayerDataSource(Context context, MediaPlayer mediaPlayer, String fileInfo) throws IOException {
		// A content URI is converted to a file path first; if that fails, the original string is
		// kept silently.
		if (fileInfo.startsWith("content://")) {
			try {
				fileInfo = getFilePathFromUri(context, Uri.parse(fileInfo));
			} catch (Exception ex) {
			}
		}

		Log.i("MP4 PlayBack", "setMediaPlayerDataSource, fileInfo:" + fileInfo);

		// A chain of fallbacks: path then URI below Honeycomb, URI alone on later versions, then a
		// file descriptor, then a MediaStore lookup. Only an exception from the last step reaches
		// playVideo.
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				try {
					setDataSourceByPath(context, mediaPlayer, fileInfo);
				} catch (Exception exce) {
					setDataSourceByUri(context, mediaPlayer, fileInfo);
				}
			} else {
				setDataSourceByUri(context, mediaPlayer, fileInfo);
			}
		} catch (Exception ignore) {
			try {
				setDataSourceByFileDescriptor(context, mediaPlayer, fileInfo);
			} catch (Exception ignore2) {
				String realPath = resolveContentUri(context, fileInfo);
				mediaPlayer.reset();
				mediaPlayer.setDataSource(realPath);
			}
		}
	}

	private void setDataSourceByPath(Context context, MediaPlayer mediaPlayer, String fileInfo) throws IOException {
		// Each setter resets first, returning the player to the idle state that setDataSource
		// requires after an earlier attempt failed.
		mediaPlayer.reset();
		mediaPlayer.setDataSource(fileInfo);
	}

	private void setDataSourceByUri(Context context, MediaPlayer mediaPlayer, String fileInfo) throws IOException {
		mediaPlayer.reset();
		mediaPlayer.setDataSource(context, Uri.fromFile(new File(fileInfo)));
	}

	private void setDataSourceByFileDescriptor(Context context, MediaPlayer mediaPlayer, String fileInfo) throws IOException {
		File mediaFile = new File(fileInfo);
		FileInputStream fis = new FileInputStream(mediaFile);

		mediaPlayer.reset();
		mediaPlayer.setDataSource(fis.getFD());
		// MediaPlayer does not need the descriptor kept open after setDataSource returns, so the
		// stream is closed at once.
		fis.close();
	}

	private String resolveContentUri(Context context, String pathOrUriString) {
		// Looks up the audio row whose DATA column equals the given path. If no _ID column is
		// found, id stays 0 and the bare table URI is returned.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(pathOrUriString);
		String where = MediaStore.Audio.Media.DATA + "=?";
		Cursor cursor = context.getContentResolver().query(uri, null, where, new String[] { pathOrUriString }, null);
		long id = 0;
		cursor.moveToFirst();
		int idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
		if (idIndex != -1) {
			id = cursor.getLong(idIndex);
		}

		cursor.close();
		// Appends the row id unless the URI already ends with it; with id 42 the result is the
		// table URI followed by "/42".
		if (id != 0 && !uri.toString().endsWith(String.valueOf(id))) {
			return uri + "/" + id;
		}
		return uri.toString();
	}

	public static String getFilePathFromUri(Context context, Uri fileUri) {
		String path = "";
		String[] projection = { MediaStore.Images.Media.DATA};
		Cursor cursor = context.getContentResolver().query(fileUri, projection,null, null, null);

		cursor.moveToFirst();
		// Reads the DATA column of the first row; getColumnIndexOrThrow throws if that column is
		// missing, which setMediaPlayerDataSource catches.
		path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		cursor.close();

		return path;
	}

//----------------------------------------------
// Orientation listener
//----------------------------------------------
	private final void initOrientationListener() {
		// Auto rotate screen.
		orientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(final int orientation) {
				// Angles from 0 to 30 and from 330 upward count as portrait, and 230 to 310 as
				// landscape; all other angles are ignored, which gives some slack before rotating.
				if ((orientation >= 0 && orientation <= 30) || orientation >= 330) {//Portrait
					if (orientationRequested) {
						// After a tap forced landscape, a portrait reading is ignored until the
						// device has been held in landscape, which sets keepLandscape.
						if (!isLandscape || keepLandscape) {
							keepPortrait = true;
							orientationRequested = false;
							isLandscape = false;
						}
					} else {
						// With no pending tap, the sensor rotates the screen freely.
						if (isLandscape) {
							VideoPlayback.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							isLandscape = false;
							orientationRequested = false;
						}
					}
				} else if (orientation >= 230 && orientation <= 310) {//Landscape
					if (orientationRequested) {
						// After a tap forced portrait, landscape readings are ignored until a
						// portrait reading restores keepPortrait and ends the request.
						if (isLandscape || keepPortrait) {
							keepLandscape = true;
							orientationRequested = false;
							isLandscape = true;
						}
					} else {
						if (!isLandscape) {
							VideoPlayback.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							isLandscape = true;
							orientationRequested = false;
						}
					}
				}
			}
		};

		// Disabled in onDestroy.
		orientationListener.enable();
	}

	private void noOpInfo(int showTime, String text) {
	}
}
