/*
 * Lets the user position and color the time overlay that a camera draws on its video, then writes
 * those settings to the camera. onCreate wires the views and fills them either from intent extras
 * or from a settings request to the camera. Camera callbacks are reposted by onDataReceived and
 * onVideoData to one Handler, which applies settings replies, retries or ends snapshot waits, and
 * closes the screen. Placement lives in the alignLeft and alignTop flags and color in boardColor.
 * The drag, button, seek-bar and handler paths all write these fields, and submit reads them back
 * for the camera call and the returned result.
 */
package com.vallenor.security.gcm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import util.timer.countdown.SnapshotCountDownTimer;
import com.p2p.device.TimeOverlayConfig;
import com.velvalia.DataCallback;
import com.velvalia.MediaCallback;
import com.velvalia.VelvaLia;

public class ActivityTimeStamp extends Activity implements MediaCallback, DataCallback{
	/**
	 * -1 means no camera was picked: camera then stays null and every camera call below is
	 * skipped.
	 */
	private int cameraIndex = -1;
	private VelvaLia camera = null;

	private ProgressDialog progressDialog;

	/**
	 * These defaults give position code 3 through convertAlignPosition; boardColor holds a camera
	 * color code (1, 12, 6, 2 or 13), not a button index.
	 */
	private boolean alignLeft = true;
	private boolean alignTop = true;
	private int fontSize = 14;
	private int boardColor = 1;
	private int fontStyle = 0;
	/**
	 * Snapshot timeouts still allowed to trigger a new request before the timeout toast is shown.
	 */
	private int retryCount = 3;
	
	private RelativeLayout rootLayout;
	private LinearLayout timeStampLayout;
	private LinearLayout waitingLayout;
	private Button backButton;
	private ImageView snapshotView;
	private TextView osdTextView;
	private Button colorButton0;
	private Button colorButton1;
	private Button colorButton2;
	private Button colorButton3;
	private Button colorButton4;
	private TextView refreshButton;
	private TextView submitButton;
	private SeekBar frontColorSeekBar;
	private SeekBar backColorSeekBar;

	private SnapshotCountDownTimer snapshotTimer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.advancedsetting_timestamp);
		
		rootLayout = (RelativeLayout)findViewById(R.id.TimeStampRootLayout);
		timeStampLayout = (LinearLayout)findViewById(R.id.TimeStampLayout);
		waitingLayout = (LinearLayout)findViewById(R.id.tsWaitingSnapsoht);
		backButton = (Button)findViewById(R.id.TimeStampBtnBack);
		snapshotView = (ImageView)findViewById(R.id.TimeStampIvSnapshot);
		osdTextView = (TextView)findViewById(R.id.TimeStampTextView);
		colorButton0 = (Button)findViewById(R.id.TimeStampButton0);
		colorButton1 = (Button)findViewById(R.id.TimeStampButton1);
		colorButton2 = (Button)findViewById(R.id.TimeStampButton2);
		colorButton3 = (Button)findViewById(R.id.TimeStampButton3);
		colorButton4 = (Button)findViewById(R.id.TimeStampButton4);
		refreshButton = (TextView)findViewById(R.id.TimeStampBtnRefresh);
		submitButton = (TextView)findViewById(R.id.TimeStampBtnSubmit);
		frontColorSeekBar = (SeekBar)findViewById(R.id.TimeStampFrontColorSeekBar);
		backColorSeekBar = (SeekBar)findViewById(R.id.TimeStampBackColorSeekBar);
		
		// DragStartListener casts this tag to CharSequence for its ClipData, so the tag must stay
		// a String.
		timeStampLayout.setTag("The TimeStamp Tag");
		// The seek bars are hidden but still recolor the overlay, because the color buttons move
		// them with setProgress.
		frontColorSeekBar.setTag("front color Tag");frontColorSeekBar.setVisibility(View.INVISIBLE);
		backColorSeekBar.setTag("back color Tag"); backColorSeekBar.setVisibility(View.INVISIBLE);
		
		// The preview is sized to the screen width and a 16:9 item height; DragListener reads
		// these same params to find the halfway lines.
		ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
		params.width = ActivityMain.screenWidth;
		params.height = ActivityMain.itemImageHeight169;
		rootLayout.setLayoutParams(params);
		rootLayout.invalidate();
		
		backButton.setOnClickListener(backListener);
		rootLayout.setOnClickListener(toggleListener);
		rootLayout.setOnDragListener(new DragListener());
		timeStampLayout.setOnLongClickListener(new DragStartListener());
		colorButton0.setOnClickListener(colorButtonListener);
		colorButton1.setOnClickListener(colorButtonListener);
		colorButton2.setOnClickListener(colorButtonListener);
		colorButton3.setOnClickListener(colorButtonListener);
		colorButton4.setOnClickListener(colorButtonListener);
		refreshButton.setOnClickListener(refreshListener);
		submitButton.setOnClickListener(submitListener);

		frontColorSeekBar.setOnSeekBarChangeListener(seekBarListener);
		backColorSeekBar.setOnSeekBarChangeListener(seekBarListener);

		Intent intent = getIntent();
		// The index selects from ActivityMain.cameras; the two listeners added here are removed
		// again in onDestroy.
		cameraIndex = intent.getIntExtra("P2PDev_index", -1);
        if (cameraIndex >= 0) {
            camera = ActivityMain.cameras.get(cameraIndex);
    		camera.addAvListener(this);
    		camera.addIoListener(this);
    		
    		startGetSnapShot();
        }	
        
        // With "update" the caller supplies the current settings, so the camera is not asked; the
        // defaults are position 5 (right, alignTop true), color 1 and enabled, and a null format
        // leaves the text as it is.
        if (intent.getBooleanExtra("update", false)) {
        	alignByPosition(intent.getIntExtra("position", 5));
        	
        	setBackgroundColorByIndex(intent.getIntExtra("boardColor", 1));
        	
        	String osdFormat=intent.getStringExtra("osdFormat");
        	if (osdFormat!=null)
        		setTimeStampFormat(osdFormat);
        	
        	setTimeStampVisibility(intent.getBooleanExtra("enable", true));
        }
        else {
        	// The camera's reply arrives later as event 115 in the handler.
        	getTimeStampConfig();
        }
	}

	// Maps the alignment flags to the camera's position code
	private int convertAlignPosition() {
		// Worked cases: left+top gives 3, left only gives 0, neither gives 2, right+top gives 5;
		// alignByPosition turns these four codes back into the same flags.
		if (alignLeft && alignTop)
			return 3;
		else if (alignLeft && !alignTop)
			return 0;
		else if (!alignLeft && !alignTop)
			return 2;
		else
			return 5;
	}
	
    /**
     * Runs only when the camera is connected and its media is not paused: it shows the waiting
     * layout, asks for one frame and arms an 11 s timer that hides the layout if no 5215 event
     * comes first.
     */
    private void startGetSnapShot() {
    	if (camera != null && camera.isConnected() && !camera.mediaPaused) {
    		waitingLayout.setVisibility(View.VISIBLE);
    	
	       	if (camera!=null) 
	       		camera.getOnePicFromRealStream();
	
	       	// Cancelling the old timer makes a refresh during a wait restart the 11 s window
	       	// instead of leaving two timers pending.
	       	if (snapshotTimer!=null) {
	       		snapshotTimer.cancel();
	       	}
			snapshotTimer = new SnapshotCountDownTimer(11000, 1000) {
			     @Override
			     public void onTick(long millisUntilFinished) {}
	
			     @Override
			     public void onFinish() {
			    	 waitingLayout.setVisibility(View.INVISIBLE);
			     }
			}.start();
		}
		else {
			Log.w("TimeStamp", "startGetSnapShot, camera not connected or bEnterLiveview");
		}    	
    }
    
    /**
     * Places the overlay in whichever quadrant of the preview it is dropped in.
     */
    class DragListener implements View.OnDragListener {

		@Override
	    public boolean onDrag(View v, DragEvent event) {
	    	switch(event.getAction()) {
		    	case DragEvent.ACTION_DROP:
		    	// DRAG_EXITED is handled like a drop, so a drag that leaves the preview still
		    	// settles the flags and shows the view again.
		    	case DragEvent.ACTION_DRAG_EXITED:
		        	int viewWidth = rootLayout.getLayoutParams().width;
		        	int viewHeight = rootLayout.getLayoutParams().height;

		        	// Example with width 1080 and height 608: x=300 is under 540 so alignLeft is
		        	// true, and y=400 is over 304 so alignTop is true, which updateTimeStampLayout
		        	// turns into a bottom alignment.
		        	alignLeft = (event.getX()<viewWidth*1.0/2.0);
		        	alignTop = (event.getY()>viewHeight*1.0/2.0);
		            View view = (View) event.getLocalState();
		            updateTimeStampLayout();
		            // The dragged view was hidden when the drag began and is shown again here.
		            view.setVisibility(View.VISIBLE);
		        
			        Log.v("TimeStamp", "DragEvent.ACTION_DROP, view w:"+viewWidth+" h:"+viewHeight+" x:"+event.getX()+" y:"+event.getY());
		    		break;
		    
		        default:
		    	    break;
	    	}
	    	// Returning true for every action, ACTION_DRAG_STARTED included, keeps the preview
	    	// receiving the later drop events.
	    	return true;
	    }
	}

	/**
	 * A long press drags the overlay with the view itself as local state and hides the original,
	 * so only the shadow moves.
	 */
	private final class DragStartListener implements View.OnLongClickListener {

		@Override
	    public boolean onLongClick(View view) {
			ClipData.Item item = new ClipData.Item((CharSequence)view.getTag());
			String[] clipDescription = new String[1];
			clipDescription[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
			ClipData data = new ClipData(view.getTag().toString(), clipDescription, item);
			View.DragShadowBuilder shadow = new View.DragShadowBuilder(view);			
	        view.startDrag(data, shadow, view, 0);
	        view.setVisibility(View.INVISIBLE);
	        return true;
	    }
	}

	private void setTimeStampVisibility(boolean visible) {
		if (visible)
			timeStampLayout.setVisibility(View.VISIBLE);
		else
			timeStampLayout.setVisibility(View.INVISIBLE);
	}

	private void setTimeStampFormat(String format) {
		osdTextView.setText(format);
	}
	
	/**
	 * Codes other than 3, 5, 0 and 2 leave both flags unchanged, but the layout is still
	 * reapplied.
	 */
	private void alignByPosition(int position) {
		if (position==3) {
			alignLeft = true;
			alignTop = true;
		}
		else if (position==5) {
			alignLeft = false;
			alignTop = true;
		}
		else if (position==0) {
			alignLeft = true;
			alignTop = false;
		}
		else if (position==2) {
			alignLeft = false;
			alignTop = false;
		}
		
		updateTimeStampLayout();
	}
	
	private void updateTimeStampLayout() {
		// Fresh params on each call, with each axis setting one rule to TRUE and its opposite to
		// 0, so no earlier alignment lingers.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		if (alignLeft) {
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		}
		else {
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		}
		
		// alignTop true maps to ALIGN_PARENT_BOTTOM; this agrees with DragListener, which sets
		// alignTop for drops in the lower half.
		if (alignTop) {
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		}
		else {
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		}

		timeStampLayout.setLayoutParams(params);		
	}

	private void setBackgroundColorByIndex(int colorIndex) {
		// The code is stored even when it is unknown; unknown codes fall back to color0 for
		// display.
		boardColor=colorIndex;
		int color = getResources().getColor(R.color.timestamp_color0);
		if (colorIndex==1)
			color = getResources().getColor(R.color.timestamp_color0);
		else if (colorIndex==12)
			color = getResources().getColor(R.color.timestamp_color1);
		else if (colorIndex==6)
			color = getResources().getColor(R.color.timestamp_color2);
		else if (colorIndex==2)
			color = getResources().getColor(R.color.timestamp_color3);
		else if (colorIndex==13)
			color = getResources().getColor(R.color.timestamp_color4);

		osdTextView.setBackgroundColor(color);
	}
	
	/**
	 * Tapping the preview toggles the overlay; submit sends that visibility as the enable flag.
	 */
	private View.OnClickListener toggleListener = new View.OnClickListener() {
        public void onClick(View v) {
        	if (timeStampLayout.getVisibility()==View.VISIBLE) {
        		setTimeStampVisibility(false);
        		Toast.makeText(ActivityTimeStamp.this, getString(R.string.txtTimeStampDisable), Toast.LENGTH_SHORT).show();
        	}
        	else {
        		setTimeStampVisibility(true);
        		Toast.makeText(ActivityTimeStamp.this, getString(R.string.txtTimeStampEnable), Toast.LENGTH_SHORT).show();
        	}
        }
    };
    
	/**
	 * Each button sets its camera code and the matching seek-bar step (0 to 4). setProgress fires
	 * onProgressChanged when the step changes, and that recomputes the same code, so the two stay
	 * in step.
	 */
	private View.OnClickListener colorButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
        	int backColorIndex = 0;

        	if (v.getId()==R.id.TimeStampButton0) {
        		boardColor = 1;
        		backColorIndex = 0;
        	}
        	else if (v.getId()==R.id.TimeStampButton1) {
        		boardColor = 12;
        		backColorIndex = 1;
        	}
        	else if (v.getId()==R.id.TimeStampButton2) {
        		boardColor = 6;
        		backColorIndex = 2;
        	}
        	else if (v.getId()==R.id.TimeStampButton3) {
        		boardColor = 2;
        		backColorIndex = 3;
        	}
        	else if (v.getId()==R.id.TimeStampButton4) {
        		boardColor = 13;
        		backColorIndex = 4;
        	}
        	
        	backColorSeekBar.setProgress(backColorIndex);
        	
        	setBackgroundColorByIndex(boardColor);
        }
    };
    
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
	     public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser)
	     {
        	// Steps outside 0 to 4 keep code 1.
        	boardColor = 1;
	    	if (value==0)
	    		boardColor = 1;
	    	else if (value==1)
		    	boardColor = 12;
	    	else if (value==2)
		    	boardColor = 6;
	    	else if (value==3)
		    	boardColor = 2;
	    	else if (value==4)
		    	boardColor = 13;
	    	
	    	setBackgroundColorByIndex(boardColor);
	     }

	     public void onStartTrackingTouch(SeekBar seekBar)
	     {
	     }

	     public void onStopTrackingTouch(SeekBar seekBar)
	     {
	     }
	};
    
	private View.OnClickListener refreshListener = new View.OnClickListener() {
        public void onClick(View v) {
    		startGetSnapShot();
        }
    };
    
	private View.OnClickListener submitListener = new View.OnClickListener() {
        public void onClick(View v) {
	    	boolean visible =  timeStampLayout.getVisibility()==View.VISIBLE? true:false;
	    	// The layout's visibility is the enable flag, and the flags are turned into the
	    	// position code here.
	    	int ret = setTimeStampConfig(visible, convertAlignPosition(), boardColor, fontSize, fontStyle);
	    	// Any non-negative return counts as success; -1 comes back when no camera is set. On
	    	// failure the code only logs and the screen stays open.
	    	if (ret>=0) {
		    	Toast.makeText(ActivityTimeStamp.this, getString(R.string.tips_save8), Toast.LENGTH_LONG).show();
	            // After the toast, ACTION_FINISH builds the result and closes the activity 500 ms
	            // later.
	            handler.sendEmptyMessageDelayed(ACTION_FINISH, 500);
	    	}
	    	else {
	    		Log.w("TimeStamp", "onSubmitClickListener, time stamp write failure.");
	    	}
        }
    };
    
    View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Closes after 500 ms without setResult, so the caller gets the default cancelled
            // result.
            handler.sendEmptyMessageDelayed(ACTION_GO_BACK, 500);
        }
    };
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (camera!=null) {
			camera.removeIoListener(this);
			camera.removeAvListener(this);
		}
	}

    /**
     * Local message codes, distinct from the camera event codes handled in the same switch.
     */
    private final static int ACTION_GO_BACK = 2002;
    private final static int ACTION_FINISH = 2001;

    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
        // This field shadows the activity's camera and is overwritten from msg.obj on every
        // message, so it is null for the empty messages this class posts.
        private VelvaLia camera;
        @Override
        public void handleMessage(Message msg) {
        	camera = (VelvaLia)msg.obj;

			Bundle data = msg.getData();
			byte[] bData = null;

			// Byte payloads exist only when onDataReceived got non-null data.
			if (data != null)
				bData= data.getByteArray("data");

            switch (msg.what) {
	            // session closed
	            case 5006:
	            	if (camera!=null) {
	    		        Toast.makeText(ActivityTimeStamp.this, ActivityTimeStamp.this.getText(R.string.info_session_closed), Toast.LENGTH_LONG).show();
	    	            handler.sendEmptyMessageDelayed(ACTION_FINISH, 500);
	    	            Log.e("TimeStamp", "CONN_INFO_SESSION_CLOSED");	    				
	    			}
	                break; 
                
	            // time stamp settings response
	            case 115:
	            	// Replies shorter than 8 bytes are ignored, and in that case the progress
	            	// dialog stays open.
	            	if (bData!=null && bData.length>=8) {
	            		dismissProgressDialog();
	            		
	            		TimeOverlayConfig overlayConfig = new TimeOverlayConfig();
	            		overlayConfig.parse(bData);
	            		
	            		// Color goes first, then position (which re-lays out the overlay), then
	            		// the format text and visibility.
	            		setBackgroundColorByIndex(overlayConfig.getBoardColor());
	            		alignByPosition(overlayConfig.getPosition());
	        			setTimeStampFormat(overlayConfig.getFormatPattern());
	            		setTimeStampVisibility(overlayConfig.isEnabled());
						Log.v("TimeStamp", "GET_TIMESTAMP_RESP"+", pos:"+overlayConfig.getPosition()+" color board:"+overlayConfig.getBoardColor()+" font:"+overlayConfig.getFontSize());
	                }
	                break;
		
		        case ACTION_GO_BACK:
		            finish();
		            break; 
        
		        case ACTION_FINISH:
		        	Intent intent = new Intent();
		
			    	// "enable" carries the int from getVisibility; "timestamp" holds position
			    	// code, color code, font size and font style in that order.
			    	intent.putExtra("enable", timeStampLayout.getVisibility());
		        	intent.putExtra("timestamp", 
		        			new int[] {convertAlignPosition(), boardColor, fontSize, fontStyle});
		        	
			        ActivityTimeStamp.this.setResult(Activity.RESULT_OK, intent);
		            finish();
		            break; 
		
		        // snapshot timed out
		        case 5214:
		            // Postfix decrement: starting at 3, the check passes at 3, 2 and 1, giving
		            // three retries. The fourth timeout shows the toast, and later ones keep
		            // failing as the count goes negative.
		            if (retryCount-- > 0) {
		            	startGetSnapShot();
		            }
		            else
			            Toast.makeText(ActivityTimeStamp.this, ActivityTimeStamp.this.getText(R.string.tips_snapshot_timeout), Toast.LENGTH_LONG).show();
		            break;
			        
		        // snapshot finished
		        case 5215:	
		        	// Snapshot ready: the waiting layout is hidden and deliverSnapshot is called
		        	// on the camera carried by the event.
		        	waitingLayout.setVisibility(View.INVISIBLE);
		        	if (camera!=null)
		        		camera.deliverSnapshot();
		            break;
            }
        } 
    }; 

	@Override
	public void onDataReceived(int event, Object ptr, byte[] data) {
		// Copies the event code to what, the camera object to obj and any bytes into a Bundle
		// under "data", which is the key handleMessage reads back.
		Message msg = handler.obtainMessage();
        msg.what = event;
        msg.obj = ptr;
        if (data != null) {
        	Bundle bundle = new Bundle();
        	bundle.putByteArray("data", data);
        	msg.setData(bundle);
        }
        
        handler.sendMessage(msg);
	}

	@Override
	public void onVideoData(int event, Object ptr, int width, int height) {
		Message msg = handler.obtainMessage();
        msg.what = event;
        // Frame width and height ride in arg1 and arg2.
        msg.arg1 = width;
        msg.arg2 = height;
        msg.obj = ptr;
        
        handler.sendMessage(msg);
	}
	
	@Override
	public void onAudioData(int event, Object ptr, int p1, int p2) {
	}

	@Override
	public void onSnapshot(Bitmap bmp, Object ptr) {
		snapshotView.setImageBitmap(bmp);
	}

	private void getTimeStampConfig() {
		if (camera!=null) {
			// The dialog opens only when a camera exists, and a valid 115 reply dismisses it.
			showProgressDialog(getString(R.string.loading), getString(R.string.txtTimeStampFetchSetting));
			camera.requestTimeStamp();
		}		
	}
	
	/**
	 * Returns -1 when camera is not set, which happens when P2PDev_index is < 0.
	 */
	private int setTimeStampConfig(boolean enable, int position, int boardColor, int fontSize, int fontStyle) {
		Log.v("TimeStamp", "SET_TIMESTAMP"+", enable:"+enable+" pos:"+position+" color board:"+boardColor+" font:"+fontSize);
		if (camera == null) return -1;
		return camera.setTimeStamp(enable, position, boardColor, fontSize, fontStyle);
	}
	
	private void showProgressDialog(String title, String body) {
		// A new dialog is built on each call; dismissProgressDialog acts only on the latest one.
		progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		if(title != null) progressDialog.setTitle(title);
		if(body != null) progressDialog.setMessage(body);
		progressDialog.show();
	}
	
	private void dismissProgressDialog() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}
}
