/*
 * Shows up to four camera streams in a landscape grid, starting from the camera whose position in
 * ActivityMain.cameras comes in the intent and filling the other cells with the next three cameras
 * in that list. onCreate builds and binds the cells and reads the extras. onResume picks hardware
 * or software rendering and starts every cell that has a camera. onPause stops the cells and the
 * timer. Camera callbacks are packed into Messages for messageHandler, which finds the cell by
 * camera and updates its views. Every second tick of the timer recomputes each cell's frame rate,
 * byte rate and session text.
 */
package com.vallenor.security.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dialog.CustomDialogBuilder;
import com.p2p.device.ByteUtils;
import com.p2p.device.FileEntry;
import com.velvalia.DataCallback;
import com.velvalia.MediaCallback;
import com.velvalia.VelvaLia;
import com.velvalia.liveview.TouchedTextureView;
import com.velvalia.liveview.TouchedView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One instance is the timer's tick listener and also the media and data listener registered with
 * every camera, so it gets the events for all four cells.
 */
public class ActivityLiveViewFour extends Activity implements RepeatingTimer.TickListener, MediaCallback, DataCallback {
	private String logTag = ActivityLiveViewFour.class.getSimpleName();
	private boolean debug = true;
	private Context context;
	
	/**
	 * True selects hardware-decoded texture rendering and false selects the software view; it is
	 * re-read on each resume and passed to both playCell and stopCell.
	 */
	private boolean previewEnabled = true;
	
	// View cell members
	public class LiveCell {
		// Parameters
		private int viewType = 1;
		/**
		 * Stays -1 until a session-info message sets it, and updateSessionInfo writes text only
		 * for 0 or 1, so the session text stays empty until then.
		 */
		private int connType = -1;
		private int peerCount = 0;
		/**
		 * Zero means the size is unknown; the resolution text is shown only when both width and
		 * height are non-zero.
		 */
		private int videoWidth = 0;
		private int videoHeight = 0;
		/**
		 * Only firstCell's index is read, from the intent; the other cells take the positions that
		 * follow it.
		 */
		private int index = -1;
		private int camIndex = 0;
		/**
		 * Incremented once per counted frame and reset by computeFps at each two-tick window.
		 */
		private int frameCount = 0;
		private double fps = 0.0;
		/**
		 * Bytes per second over the last two-second window, worked out from the change in the
		 * camera's received byte total.
		 */
		private long rate = 0;
		private long prevSample = 0;
		private long lastSample;
		private long playbackTime = 0;
		private int recordingState = 0;
		
		// Runtime objects
		private VelvaLia camera = null;
		/**
		 * Only one of liveView and hwDecodeView is visible at a time, depending on the decode mode
		 * passed to playCell.
		 */
		private TouchedView liveView = null;
		private TouchedTextureView hwDecodeView = null;
		
		// Views
		private RelativeLayout frameRoot = null;
		private LinearLayout offlineView = null;
		private LinearLayout recordingView = null;
		private TextView resolutionText = null;
		private TextView sessionInfoText = null;
		/**
		 * Its tag holds the owning cell, so the long-click listener can find the cell again.
		 */
		private LinearLayout sessionInfoLayout;
	}
	private LiveCell firstCell;
	private LiveCell secondCell;
	private LiveCell thirdCell;
	private LiveCell fourthCell;
	
	private int tickCount = 0;
	/**
	 * The same four cells in grid order; findCell searches this list and onTick walks it.
	 */
	private List<LiveCell> cells = null;
	/**
	 * Calls onTick; startPlayback starts it with 1000 and onPause stops it.
	 */
	protected RepeatingTimer refreshTimer = new RepeatingTimer(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.liveview_landscape);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		context = this;
		// initViews must run before readIntentExtras, because readIntentExtras writes into
		// firstCell, which initViews creates.
		initViews();
		readIntentExtras();
	}

	@Override
    protected void onResume() {
		super.onResume();
		Log.i(logTag, "onResume");
		
		// Read again on every resume, so a setting changed while the screen was hidden applies
		// when it returns.
		previewEnabled = ((MainApplication)getApplication()).isLiveviewHwDecodeOn();
		
		startPlayback();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(logTag, "onPause");
		
		stopPlayback();
		refreshTimer.stop();
	}

	@Override
	protected void onStop() {
		Log.v(logTag, "onStop()");
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		Log.v(logTag, "onDestroy()");
		super.onDestroy();
	}

	private void readIntentExtras() {
		Intent it = getIntent();
		
		// The default of -1 makes startPlayback finish the activity when no index was passed.
		firstCell.index = it.getIntExtra("index", -1);
		firstCell.viewType = it.getIntExtra("LiveViewType", 1);
		firstCell.camIndex = it.getIntExtra("CamIndex", 0);
		firstCell.playbackTime = it.getLongExtra("PlaybackTime", 0);
	}
	
	private void initViews() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		
		firstCell = new LiveCell();
		secondCell = new LiveCell();
		thirdCell = new LiveCell();
		fourthCell = new LiveCell();
		
		bindCellViews(firstCell, findViewById(R.id.liveViewCell1));
		bindCellViews(secondCell, findViewById(R.id.liveViewCell2));
		bindCellViews(thirdCell, findViewById(R.id.liveViewCell3));
		bindCellViews(fourthCell, findViewById(R.id.liveViewCell4));
		
		cells = new ArrayList<LiveCell>();
		cells.add(firstCell);
		cells.add(secondCell);
		cells.add(thirdCell);
		cells.add(fourthCell);
	}
	
	private void bindCellViews(LiveCell cell, View v) {
		// On early return the cell's view fields stay null.
		if (cell == null || v == null) {
			return;
		}
		
		cell.frameRoot = (RelativeLayout)v.findViewById(R.id.liveCellFrameRoot);
		cell.recordingView = (LinearLayout)v.findViewById(R.id.liveCellRecordingNow);
		cell.offlineView = (LinearLayout)v.findViewById(R.id.liveCellOffline);
		cell.resolutionText = (TextView)v.findViewById(R.id.liveCellResolution);
		cell.sessionInfoText = (TextView)v.findViewById(R.id.liveCellSessionInfo);
		cell.liveView = (TouchedView)v.findViewById(R.id.liveCellTochvLiveView);
		cell.hwDecodeView = (TouchedTextureView)v.findViewById(R.id.liveCellTochvHwDecodeLiveView);
		cell.sessionInfoLayout = (LinearLayout)v.findViewById(R.id.liveCellSessionInfoSet);
		
		cell.sessionInfoLayout.setTag(cell);
		
		if (debug) {
			// The long-click toggle is wired only when debug is set.
			cell.sessionInfoLayout.setOnLongClickListener(longClickListener);
		}
		
		cell.frameRoot.setBackgroundColor(getResources().getColor(R.color.black));
	}
	
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			LiveCell cell = (LiveCell)v.getTag();
			// netInfoEnabled is a shared static flag, so this switches detailed text for every
			// cell and changes the audio codec choice on the next start; only the tapped cell
			// refreshes now, and the others refresh on the next tick.
			ActivityMain.netInfoEnabled = !ActivityMain.netInfoEnabled;
			updateSessionInfo(cell);
			return true;
		}
	};
	
	private void startPlayback() {
		int index = firstCell.index;
		// An index outside the camera list closes the screen before any cell is touched.
		if (index < 0 || index >= ActivityMain.cameras.size()) {
			finish();
			return;
		}

		// Counts are cleared so the first rate after a resume doesn't include frames from before
		// the pause.
		firstCell.frameCount = 0;
		secondCell.frameCount = 0;
		thirdCell.frameCount = 0;
		fourthCell.frameCount = 0;
		
		// Stored globally; the recording-state case in messageHandler acts only when this mode is
		// 1.
		ActivityMain.liveViewMode = firstCell.viewType;

		firstCell.camera = ActivityMain.cameras.get(index);

		// Example: with four cameras and index 2, cells one and two get positions 2 and 3, while
		// cells three and four keep no camera and playCell skips them.
		index++;
		if (index < ActivityMain.cameras.size()) {
			secondCell.camera = ActivityMain.cameras.get(index);
		}

		index++;
		if (index < ActivityMain.cameras.size()) {
			thirdCell.camera = ActivityMain.cameras.get(index);
		}

		index++;
		if (index < ActivityMain.cameras.size()) {
			fourthCell.camera = ActivityMain.cameras.get(index);
		}

		playCell(firstCell, previewEnabled);
		playCell(secondCell, previewEnabled);
		playCell(thirdCell, previewEnabled);
		playCell(fourthCell, previewEnabled);
		
		refreshTimer.start(1000);
		tickCount = 0;
	}
	
	/**
	 * Makes exactly one render view visible, attaches the camera to it and then starts the stream;
	 * a cell with no camera is left as it is.
	 */
	private void playCell(LiveCell cell, boolean hwDecode) {
		if (cell.camera == null) {
			return;
		}

		if (hwDecode) {
			if (cell.liveView != null) {
				cell.liveView.setVisibility(View.GONE);
			}
			
			if (cell.hwDecodeView != null) {
				cell.hwDecodeView.setVisibility(View.VISIBLE);
				// A new surface listener is created for each start, and stopCell clears it again.
				cell.hwDecodeView.setSurfaceTextureListener(new TouchedTextureView.SurfaceListener(cell.hwDecodeView));
				cell.hwDecodeView.bind(cell.camera, 0);
			}
		} else {
			if (cell.liveView != null) {
				cell.liveView.setVisibility(View.VISIBLE);
				cell.liveView.attachCamera(cell.camera, 0);
			}
			
			if (cell.hwDecodeView != null) {
				cell.hwDecodeView.setVisibility(View.GONE);
				cell.hwDecodeView.setSurfaceTextureListener(null);
			}
		}
		
		startPlayVideo(
				cell.camera, 
				cell.viewType, 
				cell.camIndex, 
				cell.playbackTime);
	}
	
	/**
	 * Undoes playCell: it detaches the render view that matches hwDecode, unregisters this
	 * activity from both listener lists, stops AV and clears the camera so findCell no longer
	 * matches the cell.
	 */
	private void stopCell(LiveCell cell, boolean hwDecode) {		
		if (cell.camera == null) {
			return;
		}
		
		if (hwDecode) {
			if (cell.hwDecodeView != null) {
				cell.hwDecodeView.unbind();
				cell.hwDecodeView.setSurfaceTextureListener(null);
			}
		} else {
			if (cell.liveView != null) {
				cell.liveView.detachCamera();
			}
		}
		
		cell.camera.removeIoListener(this);
		cell.camera.removeAvListener(this);
		// A failed stopAv is only logged, so mediaPaused is still reset and the camera reference
		// is still dropped.
		try {
			cell.camera.stopAv();
		} catch (Exception e) {
			Log.e(logTag, "Fail to stop AV while Back To Device List");
		}
		cell.camera.mediaPaused = false;
		cell.camera = null;
	}
	
	private void startPlayVideo(
			VelvaLia camera, 
			int viewType, 
			int camIndex, 
			long playbackTime) {
		if (camera != null) {
			camera.addAvListener(this);
			camera.addIoListener(this);
			
			// Starts a connection first when needed, so startAv runs on a connecting or connected
			// camera.
			if (!camera.isConnected()) {
				camera.startConnect(0);
			}
			
			camera.mediaPaused = true;
			// The audio codec argument is 3 unless net info is on or the session mode is 0, in
			// which case it is 0.
			int audioCodec = 3;
			if (ActivityMain.netInfoEnabled || camera.sessionMode == 0) {
				audioCodec = 0;
			}
			// camIndex is narrowed to a byte for startAv.
			camera.startAv(viewType, audioCodec, (byte)camIndex, playbackTime, false);
		} else {
			Log.w(logTag, "startPlayVideo, camera == null");
		}
	}
	
	private void stopPlayback() {
		if (debug) {
			Log.d(logTag, "quit(): ");
		}
		
		// Uses the current previewEnabled, the value read at the last resume, so each cell is torn
		// down with the same view it started on.
		stopCell(firstCell, previewEnabled);
		stopCell(secondCell, previewEnabled);
		stopCell(thirdCell, previewEnabled);
		stopCell(fourthCell, previewEnabled);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (debug) {
				Log.d(logTag, "onKeyDown(): KeyEvent.KEYCODE_BACK");
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onSnapshot(Bitmap bitmap, Object cookie) {
		// Posts 5212 without setting msg.obj, so no camera is attached to the message.
		Message msg = messageHandler.obtainMessage();
		msg.what = 5212;
		messageHandler.sendMessage(msg);
	}
	
	/**
	 * Created when the activity is constructed, so it runs on the main thread's looper; every view
	 * update for camera events goes through it.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// c is null when no cell holds this camera, for example after stopCell cleared it, and
			// most cases then do nothing.
			final LiveCell c = findCell((VelvaLia)msg.obj);
			byte[] response = null;
			Bundle data = msg.getData();
			if (data != null) {
				response = data.getByteArray("data");
			}
			
			switch (msg.what) {
			// These codes and the two below all call updateCellStatus, which reads the camera's
			// own statusCode rather than msg.what.
			case 5002:
			case 5003:
			case 5004:
			case 5005:
				if (c != null) {
					updateCellStatus(c, msg.what);
				}
				break;
			case 5009: // connected
				if (c != null) {
					updateCellStatus(c, msg.what);
					Log.d(logTag, "handler, CONN_INFO_CONNECTED");
				}
				break;
			case 5006: // session closed
				if (c != null) {
					updateCellStatus(c, msg.what);
					Log.e(logTag, "handler, CONN_INFO_SESSION_CLOSED");
					if (c.camera != null) {
						c.camera.onAbnormalDisconnect();
					}
				}
				break;
				
			case 5111: // session info: arg1 = peer count, arg2 = connection type
				if (c != null) {
					c.peerCount = msg.arg1;
					c.connType = msg.arg2;
					
					// When the size is known, only the resolution text is refreshed here; the
					// session text waits for the next tick.
					if (c.videoWidth != 0 && c.videoHeight != 0) {
						String ls = String.format(Locale.US, "%dX%d", c.videoWidth, c.videoHeight);
						c.resolutionText.setText(ls);
					} else {
						updateSessionInfo(c);
					}
				}
				break;
				
			case 5112: // resolution changed: arg1 = width, arg2 = height
				if (c == null) {
					break;
				}
				
				// Both dimensions must be positive and both must differ from the stored ones;
				// going from 1280x720 to 1280x960 changes only the height, so the stored size
				// stays as it is.
				if (msg.arg1 > 0 && msg.arg1 != c.videoWidth && msg.arg2 > 0 && msg.arg2 != c.videoHeight) {
					Log.i(logTag, "AV_RESOLUTION changed, current:" + c.videoWidth + "x" + c.videoHeight
							+ " new:" + msg.arg1 + "x" + msg.arg2);
					c.videoWidth = msg.arg1;
					c.videoHeight = msg.arg2;
				}
				
				if (c.videoWidth != 0 && c.videoHeight != 0) {
					String ls = String.format(Locale.US, "%dX%d", c.videoWidth, c.videoHeight);
					if (ls != null) {
						c.resolutionText.setText(ls);
					}
				}
				break;
				
			case 5115:
				if (c != null) {
					// Hides the offline overlay and adds one frame to the count that computeFps
					// turns into a rate.
					if (c.offlineView.getVisibility() == View.VISIBLE) {
						c.offlineView.setVisibility(View.GONE);
					}
					countFrame(c);
				}
				break;

			case 5213:
				if (c != null) {
					c.offlineView.setVisibility(View.VISIBLE);
				}
				break;
				
			case 101: // connection limit of the device
				// The response must have at least 32 bytes before FileEntry reads it; the dialog
				// appears when 3 or more users are active, and its button stops all four cells.
				if (response != null && response.length >= 32
						&& new FileEntry(response, 0).getActiveUserCount() >= 3) {
					new CustomDialogBuilder(context)
					.setCanceledOnTouchOutside(false)
					.setContent(getText(R.string.tips_connection_full))
					.setRightButton(getText(R.string.btn_ok), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							stopPlayback();
						}
					}).show();
				}
				break;
				
			case 5212:
				if (c != null && c.camera != null) {
					c.camera.deviceConfig.isSdRecordSupported();
				}
				break;
				
			case 5114: // recording state in arg2
				// Ignored unless the shared live view mode is 1.
				if (ActivityMain.liveViewMode != 1 || c == null) {
					break;
				}
				
				c.recordingState = msg.arg2;
				if (c.recordingView == null) {
					break;
				}
				
				// arg2 of 0 hides the indicator. arg2 of 1 shows it if the device supports SD
				// recording or recording is on, and leaves it as it is if the cell has no camera.
				// Any other value hides it.
				if (msg.arg2 == 0) {
					c.recordingView.setVisibility(View.INVISIBLE);
				} else if (msg.arg2 == 1) {
					if (c.camera != null) {
						if (c.camera.deviceConfig.isSdRecordSupported()) {
							c.recordingView.setVisibility(View.VISIBLE);
						} else if (c.camera.isRecordOn()) {
							c.recordingView.setVisibility(View.VISIBLE);
						} else {
							c.recordingView.setVisibility(View.INVISIBLE);
						}
					}
				} else {
					c.recordingView.setVisibility(View.INVISIBLE);
				}
				break;
				
			case 5116:
				Log.w(logTag, "handler, INFO_TRY_AGAIN_LATER");
				break;

			case 143: // door lock action result in response[2]
				if (response == null || response.length < 3) {
					break;
				}
				// A status byte of 0 shows the rejected toast and 1 shows the granted toast; any
				// other value shows nothing.
				if (response[2] == 0) {
					Toast.makeText(context, R.string.toast_rvdp_door_lock_action_rejected, Toast.LENGTH_SHORT).show();
				} else if (response[2] == 1) {
					Toast.makeText(context, R.string.toast_rvdp_door_lock_action_granted, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
	
	/**
	 * Compares by object identity and returns the first matching cell in grid order.
	 */
	protected LiveCell findCell(VelvaLia camera) {
		for (LiveCell cell : cells) {
			if (cell.camera == camera) {
				return cell;
			}
		}
		return null;
	}
	
	@Override
	public void onVideoData(int dataId, Object cookie, int sessionMode, int reserved) {
		// onVideoData and onAudioData pack the same fields the same way, so the handler treats
		// both alike; what arg1 and arg2 mean depends on the case that reads them.
		Message msg = messageHandler.obtainMessage();
		msg.what = dataId;
		msg.arg1 = sessionMode;
		msg.arg2 = reserved;
		msg.obj = cookie;
		
		messageHandler.sendMessage(msg);
	}
	
	@Override
	public void onAudioData(int dataId, Object cookie, int sessionMode, int reserved) {
		Message msg = messageHandler.obtainMessage();
		msg.what = dataId;
		msg.arg1 = sessionMode;
		msg.arg2 = reserved;
		msg.obj = cookie;
		
		messageHandler.sendMessage(msg);
	}
	
	@Override
	public void onDataReceived(int dataId, Object tag, byte[] response) {
		Message msg = messageHandler.obtainMessage();
		msg.what = dataId;
		msg.obj = tag;
		// The bytes go in the message bundle under "data", which is where the handler reads them
		// from.
		if (response != null) {
			Bundle data = new Bundle();
			data.putByteArray("data", response);
			msg.setData(data);
		}
		messageHandler.sendMessage(msg);
	}
	
	@Override
	public void onTick() {
		// The timer fires every 1000 ms, so the body runs every two seconds and the divisor 2
		// gives per-second values. Example: 48 frames and 600000 bytes in a window give 24.0 FPS
		// and 300000 bytes per second.
		tickCount++;
		if (tickCount % 2 == 0) {
			tickCount = 0;
			
			for (LiveCell c : cells) {
				if (c == null) {
					continue;
				}
				// Called before computeFps and the byte sampling, so the text shows the rates from
				// the previous window.
				updateSessionInfo(c);
				computeFps(c, 2);

				if (c.camera != null) {
					c.lastSample = c.camera.getRecvAvBytes();
					c.rate = (c.lastSample - c.prevSample) / 2;
					c.prevSample = c.lastSample;
				}
			}
		}
	}
	
	private void updateCellStatus(final LiveCell bundle, final int type) {
		if (bundle.camera != null) {
			// A camera status below 5009 shows the offline overlay and clears the texts; 5009 or
			// above hides the overlay, and a cell with no camera is left unchanged.
			if (bundle.camera.statusCode < 5009) {
				bundle.resolutionText.setText("");
				bundle.sessionInfoText.setText("");
				bundle.offlineView.setVisibility(View.VISIBLE);
				bundle.recordingView.setVisibility(View.INVISIBLE);
			} else {
				bundle.offlineView.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateSessionInfo(LiveCell c) {
		if (c == null) {
			return;
		}
		
		String lc = null;
		if (c.connType == 0) {
			lc = getText(R.string.Direct_Connection).toString();
		} else if (c.connType == 1) {
			lc = getText(R.string.Relay_Connection).toString();
		} else {
			// Nothing is written until a session-info message sets connType to 0 or 1.
			return;
		}
		String ls = null;
		
		// The detailed line adds the numeric FPS, the byte rate, the network speed and the FIFO
		// counts; otherwise a quality word replaces the numbers and the layout is hidden.
		if (ActivityMain.netInfoEnabled || debug) {
			c.sessionInfoLayout.setVisibility(View.VISIBLE);
			String sps = ByteUtils.formatSize(c.rate, true);
			
			ls = String.format(Locale.US, "%s, N=%d, %sFPS, %s/s", 
					lc, 
					Integer.valueOf(c.peerCount), 
					formatFps(c.fps), 
					sps);
			
			if (c.camera != null) {
				ls += "\n" + "Net speed:" + ByteUtils.formatSize(c.camera.getRecvAvRate(), true);
				ls += "\n" + "FIFO video:" + c.camera.getVideoFifoCount()
						+ " audio:" + c.camera.getAudioFifoCount();
			}
		} else {
			c.sessionInfoLayout.setVisibility(View.INVISIBLE);
			ls = String.format(Locale.US, "%s, N=%d, %s", 
					lc, Integer.valueOf(c.peerCount), qualityLabel(c.fps));
		}
		
		c.sessionInfoText.setText(ls);
	}
	
	/**
	 * countFrame and computeFps both lock the activity, so a frame counted while computeFps reads
	 * and resets frameCount is not lost.
	 */
	private synchronized void countFrame(LiveCell c) {
		c.frameCount++;
	}

	private synchronized void computeFps(LiveCell c, int times) {
		if (times <= 0) {
			return;
		}
		c.fps = c.frameCount * 1.0 / times;
		c.frameCount = 0;
	}
	
	private String formatFps(double fps) {
		return String.format(Locale.US, "%.1f", Double.valueOf(fps));
	}
	
	/**
	 * 5 FPS or less is Poor, above 5 and below 15 is Normal, and 15 or more is Good; for example,
	 * 12.5 gives Normal.
	 */
	private String qualityLabel(double fps) {
		String q = getText(R.string.Poor).toString();
		if (fps > 5 && fps < 15) {
			q = getText(R.string.Normal).toString();
		} else if (fps >= 15) {
			q = getText(R.string.Good).toString();
		}
		return q;
	}
}
