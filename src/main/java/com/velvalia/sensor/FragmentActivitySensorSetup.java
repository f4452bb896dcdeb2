/*
 * Runs a multi-page sensor setup wizard for one camera, which is picked from ActivityMain.cameras
 * by the intent's P2PDev_index. It requests the camera's sensor list, swaps fragments in a single
 * container for the list, type selection, pairing, add, edit and pan control pages, and turns the
 * actions that fragments send through onAction into raw IO control requests. Camera callbacks
 * arrive in onDataReceived and onVideoData, which pass them to ioHandler, so responses are handled
 * on the main thread. There, a 181 response refreshes sensorList and the 177 pairing response
 * chooses between the add and edit pages. The static selectedSensor carries the sensor being
 * worked on from page to page, and page tells the back button where to return.
 */
package com.velvalia.sensor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import util.timer.countdown.SnapshotCountDownTimer;
import com.dialog.CustomDialogBuilder;
import com.vallenor.security.gcm.ActivityMain;
import com.vallenor.security.gcm.R;
import com.p2p.device.ByteUtils;
import com.p2p.device.SensorData;
import com.p2p.device.SensorParser;
import com.velvalia.DataCallback;
import com.velvalia.MediaCallback;
import com.velvalia.VelvaLia;
import com.velvalia.wizard.WizardCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragmentActivitySensorSetup extends FragmentActivity implements MediaCallback, DataCallback, WizardCallback
{
	/**
	 * Static so PanControlFragment can bind its views to it without holding this activity; it is
	 * set only when the intent carries a P2PDev_index.
	 */
	public static VelvaLia camera;

	private final byte sensorListMode = 0;
	private final byte selectDeviceMode = 1;
	private final byte pairingMode = 2;
	private final byte panControlMode = 0x0f;

	/** Use hardware decoder to process the video stream */
	private boolean decodeHardware = false;

	/**
	 * The sensor the current page acts on. A pairing response or a list pick (action 4) replaces
	 * it, and actions 2, 3, 13 and 14 change its fields before sendRfAddDevices serialises it.
	 */
	protected static SensorData selectedSensor = new SensorData();
	private ProgressDialog progressDialog;

	private FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	private SensorListFragment sensorListFragment;
	private SensorSelectFragment selectDeviceFragment;
	private SensorPairingFragment pairingFragment;
	private SensorSetupFragment sensorAddFragment;
	private SensorEditFragment sensorModifyFragment;
	private PanControlFragment panControlFragment;

	private Context context;
	/**
	 * Five-second wait for the 181 list response; it is cancelled when that response arrives, when
	 * an error dialog opens, and in onDestroy.
	 */
	private SnapshotCountDownTimer connectTimer;
	private SensorParser sensorParser = new SensorParser();
	/**
	 * Filled by each 181 response; empty until the first one arrives.
	 */
	protected static List<SensorData> sensorList = new ArrayList<SensorData>();

	FrameLayout container;
	ImageView backButton;
	ImageView cancelButton;
	TextView titleView;

	private enum PageState
	{
		SENSOR_LIST, SELECT_DEVICE, PAIRRING, PAIR_FAIL, SENSOR_ADD, PAN_CONTROL, SENSOR_MODIFY,
	}
	/**
	 * Read by the back button to choose between closing the activity, leaving pan control with the
	 * stream stopped, or returning to the list.
	 */
	private PageState page = PageState.SENSOR_LIST;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_sensor_main);

      context = this;

		container = (FrameLayout) findViewById(R.id.sensor_setup_container);
		backButton = (ImageView) findViewById(R.id.sensor_setup_back);
		cancelButton = (ImageView) findViewById(R.id.sensor_setup_cancel);
		titleView = (TextView) findViewById(R.id.sensor_setup_page_title);

		cancelButton.setVisibility(View.INVISIBLE);

		backButton.setOnClickListener(backClickListener);
		cancelButton.setOnClickListener(cancelClickListener);

		fragmentManager = getSupportFragmentManager();

		// The default of -1 means no index was passed; camera then stays null, no listener is
		// registered and every command helper returns -1.
		int cameraIndex=getIntent().getIntExtra("P2PDev_index",-1);
		if(cameraIndex!=-1) {
		camera=ActivityMain.cameras.get(cameraIndex);
			// registered before the list request: a nearby camera answers before onResume
			camera.addIoListener(this);
			connectCamera();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Listeners are added on each resume and removed on each pause, so callbacks stop while
		// the activity is in the background.
		if(camera!=null) {
			camera.addAvListener(this);
			camera.addIoListener(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if(camera!=null) {
			camera.removeAvListener(this);
			camera.removeIoListener(this);
		}
	}

	@Override
	protected void onDestroy()
	{
		cancelConnectTimer();
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}

	/**
	 * Sends the list request and shows a progress dialog for up to five seconds; whichever comes
	 * first, the 181 response or the timer's finish, dismisses the dialog and shows the list page.
	 * The actions that add, remove, update or leave pan control also call this to reload the list.
	 */
	private void connectCamera()
	{
		camera.fetchSensorList();// send command to get sensor list

		// Dismissing the earlier dialog keeps only one on screen when this runs again after an
		// action.
		if(progressDialog != null) progressDialog.dismiss();
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		// show connecting timer
		connectTimer = new SnapshotCountDownTimer(5000L, 1000L) {
			@Override
			public void onTick(long l) {
			}

			@Override
			public void onFinish() {
				// isShowing is false once something else has dismissed the dialog, and then the
				// list is not shown a second time from here.
				if(progressDialog!=null&&progressDialog.isShowing()) {
					progressDialog.dismiss();
					showSensorList();
				}
			}
		}.start();
	}

	/**
	 * Returns the lowest slot from 3 to 8 that no listed sensor uses as pos, or -1 when all six
	 * are taken. Example: with sensors at pos 3 and 4, the loop rejects 3 and 4 and returns 5; an
	 * empty sensorList gives 3.
	 */
	private int findUnusedIndex()
	{
		final int startIndex = 3;
		for(int index = startIndex; index < 9; index++) {
			//check this index
			boolean unused = true;
			for(SensorData sen : sensorList) {
				if(sen.pos == index) {
					unused = false;
					break;
				}
			}
			if(unused) {
				Log.d("SensorSetup", "getUnusedIndex, index:" + index);
				return index;
			}
		}
		Log.w("SensorSetup", "getUnusedIndex, Index FULL");
		return -1;
	}

	/**
	 * Compares ids by content with Arrays.equals and stops at the first match; an empty list gives
	 * false.
	 */
	private boolean isSensorExist(SensorData search)
	{
		boolean exist = false;
		for(SensorData sen : sensorList) {
			exist = Arrays.equals(search.id, sen.id);
			Log.v("SensorSetup", "checkSensorExist, " + sen.index + ":" + sen.pos + " " + sen.name + " exist?" + exist);
			if(exist) {
				break;
			}
		}
		return exist;
	}

	private void showSensorList()
	{
		page = PageState.SENSOR_LIST;
		titleView.setText(getString(R.string.SS_Title_SensorSetup));
		backButton.setVisibility(View.INVISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
		// A new fragment is made only when there is none or isAdded() is false. A swallowed
		// IllegalStateException leaves the title and buttons updated but the page unchanged.
		if(sensorListFragment == null || !sensorListFragment.isAdded())
		{
			try {
				sensorListFragment = new SensorListFragment();
				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.sensor_setup_container, sensorListFragment);
				transaction.commit();
			} catch(IllegalStateException e) {
			}
		}
	}

	private void showSelectDevice()
	{
		page = PageState.SELECT_DEVICE;
		titleView.setText(getString(R.string.SS_Title_SelectDevice));
		backButton.setVisibility(View.INVISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
		if(selectDeviceFragment == null || !selectDeviceFragment.isAdded())
		{
			try {
				selectDeviceFragment = new SensorSelectFragment();
				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.sensor_setup_container, selectDeviceFragment);
				transaction.commit();
			} catch(IllegalStateException e) {
			}
		}
	}

	private void showPairing()
	{
		page = PageState.PAIRRING;
		titleView.setText(getString(R.string.SS_Title_Pairing));
		backButton.setVisibility(View.INVISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
		// The pairing request is sent on every call, before the fragment check, so it goes out
		// even when the pairing page is already added.
		startRfPairing(selectedSensor.type);

		if(pairingFragment == null || !pairingFragment.isAdded())
		{
			try {
				pairingFragment = new SensorPairingFragment();
				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.sensor_setup_container, pairingFragment);
				transaction.commit();
			} catch(IllegalStateException e) {
			}
		}
	}

	/**
	 * sensorType reaches SensorSetupFragment through arguments set before the commit; an already
	 * added fragment is kept with its earlier arguments.
	 */
	private void showSensorAdd(byte sensorType)
	{
		page = PageState.SENSOR_ADD;
		titleView.setText(getString(R.string.SS_Title_SensorSetup));
		backButton.setVisibility(View.INVISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
		if(sensorAddFragment == null || !sensorAddFragment.isAdded())
		{
			try {
				sensorAddFragment = new SensorSetupFragment();
				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.sensor_setup_container, sensorAddFragment);
				Bundle args = new Bundle();
				args.putByte("sensorType", sensorType);
				sensorAddFragment.setArguments(args);
				transaction.commit();
			} catch(IllegalStateException e) {
			}
		}
	}

	private void showSensorModify()
	{
		page = PageState.SENSOR_MODIFY;
		titleView.setText(getString(R.string.SS_Title_SensorEdit));
		backButton.setVisibility(View.INVISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
		if(sensorModifyFragment == null || !sensorModifyFragment.isAdded())
		{
			try {
				sensorModifyFragment = new SensorEditFragment();
				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.sensor_setup_container, sensorModifyFragment);
				transaction.commit();
			} catch(IllegalStateException e) {
			}
		}
	}

	private void showPanControl()
	{
		page = PageState.PAN_CONTROL;
		titleView.setText(getString(R.string.SS_Title_PanControl));
		backButton.setVisibility(View.INVISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
		if(panControlFragment == null || !panControlFragment.isAdded())
		{
			try {
				panControlFragment = new PanControlFragment();
				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.sensor_setup_container, panControlFragment);
				Bundle args = new Bundle();
				// decodec carries the decoder choice to PanControlFragment.
				args.putBoolean("decodec", decodeHardware);
				panControlFragment.setArguments(args);
				transaction.commit();

				// The stream is started only when a new fragment was created, right after the
				// transaction is committed.
				startLiveStream();
			} catch(IllegalStateException e) {
			}
		}
	}

	/**
	 * Sends command over channel control 12. Without a camera it returns -1; otherwise it returns
	 * what sendChannelControl returns. Action 5 passes the sensor's pos here.
	 */
	private int sendCommand(int command)
	{
		int result = -1;
		if(camera != null) {
			result = camera.sendChannelControl(12, command);
		}
		return result;
	}

	/**
	 * Builds the pairing request for a sensor type and sends it as IO control 176; the camera
	 * answers with event 177, which ioHandler handles.
	 */
	private int startRfPairing(byte type)
	{
		int result = -1;
		if(camera != null) {
			byte[] buff = SensorParser.buildRequest(type);
			result = camera.sendRawIOCtrl(176, buff, buff.length);
			Log.d("SensorSetup", "setRfPairring type:" + type);
		}
		return result;
	}

	/**
	 * Sets the stored position to 0 and resends the sensor as an add; this is used by the pan
	 * control reset.
	 */
	private int addSensorNewPosition()
	{
		selectedSensor.pos = 0;
		return sendRfAddDevices(true);
	}

	/**
	 * Serialises selectedSensor with the add flag (true to add or update, false to remove) and
	 * sends it as IO control 178; the answer arrives as event 179. Callers treat a result above 0
	 * as success.
	 */
	private int sendRfAddDevices(boolean add)
	{
		int result = -1;
		if(camera != null) {
			byte[] buff = selectedSensor.toBytes(add);
			result = camera.sendRawIOCtrl(178, buff, buff.length);
		}
		Log.d("SensorSetup", "setRfAddDevices, index:" + selectedSensor.index + " pos:" + selectedSensor.pos + " type:" + selectedSensor.type + " ID:" + ByteUtils.bytesToInt(selectedSensor.id)
			+ " name:" + selectedSensor.name);
		return result;
	}

	private void startLiveStream()
	{
		if(camera != null) {
			//set correct mode and data transfer.
			VelvaLia.hwDecoding = decodeHardware;
			// hwDecoding is static on VelvaLia and is set before startAv so this stream uses it.
			camera.startAv(1, 3, (byte) 0, 0L, false);
		}
	}

	/**
	 * Clears the render surface, then stops the stream; this runs whenever pan control is left.
	 */
	private void detachSurface()
	{
		if(camera != null) {
			camera.setSurface((Surface) null);
			camera.stopAv();
		}
	}

	private void cancelConnectTimer()
	{
		if(connectTimer != null) {
			connectTimer.cancel();
			connectTimer = null;
		}
	}

	/**
	 * Packs channel, width, height and frame into a message so the work runs on ioHandler's
	 * thread; msg.what holds the channel number.
	 */
	@Override
	public void onVideoData(int avChannel, Object obj, int width, int height)
	{
		Message msg = ioHandler.obtainMessage();
		msg.what = avChannel;
		msg.arg1 = width;
		msg.arg2 = height;
		msg.obj = obj;
		ioHandler.sendMessage(msg);
	}

	@Override
	public void onAudioData(int avChannel, Object obj, int length, int offset)
	{
	}

	/**
	 * Moves IO events to the main thread: eventCode becomes what, and any payload travels in the
	 * message Bundle under "data".
	 */
	@Override
	public void onDataReceived(int eventCode, Object obj, byte[] data)
	{
		Message msg = ioHandler.obtainMessage();
		msg.what = eventCode;
		msg.obj = obj;
		if(data != null) {
			Bundle b = new Bundle();
			b.putByteArray("data", data);
			msg.setData(b);
		}
		ioHandler.sendMessage(msg);
	}

	@Override
	public void onSnapshot(Bitmap snapBmp, Object userData)
	{
		if(panControlFragment != null) {
			panControlFragment.isAdded();
		}
	}

	/**
	 * The no-argument Handler constructor binds to the looper of the thread that builds the
	 * activity, so messages are handled there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler ioHandler = new Handler() {
		VelvaLia device = null;
		// Label of the last connection event; only the 5006 case logs it.
		String status = "";

		@Override
		public void handleMessage(Message msg)
		{
			// Every message's obj is cast to VelvaLia; only 5005 uses it.
			device = (VelvaLia) msg.obj;
			Bundle b = msg.getData();
			byte[] data = null;
			if(b != null)
				data = b.getByteArray("data");
			switch(msg.what) {
				case 181:// sensor list response
					// show sensor list
					if(progressDialog != null) {
						progressDialog.dismiss();
					}
					cancelConnectTimer();// cancel the timer waiting for the sensor list if we are here
					if(data != null) {
						// parseActive replaces the whole list, and the page is rebuilt only when
						// the response carried a payload.
						sensorList = sensorParser.parseActive(data);
						showSensorList();
						Log.v("SensorSetup", "GET_RF_DEVICE_LIST_RESP, data length:" + (data != null ? data.length : "null") + " list size:" + sensorList.size());
					}
					break;
				case 177:// pairing response
					// Only 16-byte payloads are parsed. Header state 0 leads to the add or edit
					// page, state 1 is only logged, and any other state is ignored.
					if(data != null && data.length == 16) {
						SensorData newSensor = new SensorData();
						int state = newSensor.parseHeader(data);
						if(state == 0) {
							// A paired id that is already listed opens the edit page without
							// replacing selectedSensor.
							if(isSensorExist(newSensor)) {
								showSensorModify();
							} else {
								int index = findUnusedIndex();
								// Slots from findUnusedIndex start at 3, so only the -1 "full"
								// result fails this test; both index and pos take the slot.
								if(index > 0) {
									selectedSensor = newSensor;
									selectedSensor.index = index;
									selectedSensor.pos = (byte) index;
									showSensorAdd(selectedSensor.type);
									Log.d("SensorSetup", "SET_RF_PAIRING_RESP, index:" + index + " type:" + selectedSensor.type + " ID:" + ByteUtils.bytesToInt(selectedSensor.id));
								} else {
									Toast.makeText(context, getText(R.string.sensorCountReachedTheLimit), Toast.LENGTH_SHORT).show();
								}
							}
						} else if(state == 1) {
							Log.i("SensorSetup", "SET_RF_PAIRING_RESP, Pairring started.");
						}
					}
					break;
				case 179:// add device response
					// Only 32-byte payloads are parsed, and the result is only logged; the page
					// does not change.
					if(data != null && data.length == 32) {
						SensorData newSensor = new SensorData();
						int state = newSensor.parseHeader(data);
						Log.d("SensorSetup", "SET_RF_ADD_DEVICE_RESP, ret:" + state + " type:" + newSensor.type + " id: node:" + newSensor.node + ByteUtils.bytesToInt(selectedSensor.id) + " misc:" + newSensor.misc);
					}
					break;
				case 5112:
				case 5115:// ignored
					break;
				case 5001:
					status = "ioCtrlHandler, CONN_INFO_CONNECTING";
					break;
				case 5009:
					status = "ioCtrlHandler, CONN_INFO_CONNECTED";
					break;
				case 5003:// wrong device id
					showErrorDialog(getText(R.string.tips), "CONNECT_WRONG_DID");
					break;
				case 5005:// connect failed
					if(device != null) {
						device.stopConnect(true);
					}
					showErrorDialog(getText(R.string.tips), getText(R.string.Connect_Fail).toString());
					break;
				case 5004:
					Log.d("SensorSetup", "ioCtrlHandler, CONN_INFO_CONNECT_WRONG_PWD");
					showErrorDialog(getText(R.string.tips), getText(R.string.info_connect_wrong_pwd).toString());
					break;
				case 5006:
					status = "ioCtrlHandler, CONN_INFO_SESSION_CLOSED";
					Log.w("SensorSetup", status);
					showErrorDialog(getText(R.string.tips), getText(R.string.info_session_closed).toString());
					break;
				case 6:
					status = "ioCtrlHandler, IOCTRL_TYPE_DEVINFO_RESP";
					break;
				default: {
					Log.w("SensorSetup", "get not handle command:" + msg.what);
				}
					break;
			}
		}
	};

	View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			switch(page) {
				case SENSOR_LIST: {
					// On the list page, the activity closes 250 ms after the tap; every other page
					// returns to the list.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run()
						{
							finish();
						}
					}, 250L);
					break;
				}
				case PAN_CONTROL:
					showSensorList();
					// Leaving pan control also stops the stream, after the list page is requested.
					detachSurface();
					break;
				default:
					showSensorList();
					break;
			}
		}
	};

	// cancel operation
	View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			switch(page) {
				case SENSOR_ADD:
				case PAN_CONTROL:
				default:
					break;
			}
			// Whatever the page, cancel returns to the sensor list.
			showSensorList();
		}
	};

	/**
	 * The int under "action" picks the step. Cases that end in return leave at once, while 14 and
	 * 15 break out to the shared tail, which stops the stream and reloads the list. Codes 9 to 12
	 * from the arrow buttons reach default and do nothing here.
	 */
	@Override
	public void onAction(android.os.Bundle args)
	{
		int action = args.getInt("action");
		switch(action) {
			case 1: {// select sensor type
				showSelectDevice();
			}
				return;
			case 2: {// pair the selected sensor type
				// The type is stored before showPairing, which reads it to build the pairing
				// request.
				selectedSensor.type = args.getByte("sensorType");
				showPairing();
			}
				return;
			case 3: {// added sensor information input, show motion control
				selectedSensor.name = args.getString("sensorName");
				selectedSensor.type = args.getByte("sensorType");
				// The sensor is sent before the page changes; a motion sensor then opens pan
				// control, and any other type reloads the list.
				sendRfAddDevices(true);

				// if is motion sensor, then show pan control after adding
				if(selectedSensor.isMotionType()) {
					showPanControl();
				} else {
					// go to main list
					connectCamera();
				}
				Log.d("SensorSetup", "ACTION_DEVICE_ADDED, index:" + selectedSensor.index + " pos:" + selectedSensor.pos + " name:" + selectedSensor.name);
			}
				return;
			case 4: {
				int listIndex = args.getInt("listIndex");
				// listIndex must be a valid position in sensorList, or get throws. The list entry
				// itself becomes selectedSensor, so later field changes alter the listed object.
				selectedSensor = sensorList.get(listIndex);
				showSensorModify();
				Log.v("SensorSetup", "ACTION_DEVICE_MODIFY, list " + listIndex + " index:" + selectedSensor.index + " pos:" + selectedSensor.pos + " name:" + selectedSensor.name);
			}
				return;
			case 5: {// pan control of the current sensor
				// The sensor's pos goes out as the channel control command, then pan control opens
				// and starts the stream.
				sendCommand(selectedSensor.pos);
				showPanControl();
			}
				return;
			case 6: {// remove current sensor
				// false marks the 178 request as a removal.
				sendRfAddDevices(false);

				// go to main list
				connectCamera();
			}
				return;
			case 7: {// update current sensor.
				sendRfAddDevices(true);
				// go to main list
				connectCamera();
			}
				return;
			case 8: {// repair current sensor
				startRfPairing(selectedSensor.type);
			}
				return;
			case 13: {// pan control reset
				// pos is set to 0 before sending, and the toast appears only when the result is
				// above 0.
				if(addSensorNewPosition() > 0) {
					Toast.makeText(context, R.string.panControlResetSuccess, Toast.LENGTH_SHORT).show();
				}
				detachSurface();

				// go to main list
				connectCamera();
			}
				return;
			case 14: {// pan control save
				// The slot index is copied into pos, so slot 5 gives pos 5; the code then falls
				// through to the tail below.
				selectedSensor.pos = (byte) selectedSensor.index;
				if(sendRfAddDevices(true) > 0) {
					Toast.makeText(context, getText(R.string.tips_save8), Toast.LENGTH_SHORT).show();
				}
			}
				break;
			case 15: {// pan control cancel
			}
				break;
			default:
				return;
		}
		// leave pan control and go to main list
		detachSurface();
		connectCamera();
	}

	/**
	 * Cancels the list wait first, so the timer's finish can no longer dismiss the progress dialog
	 * and show the list; the single OK button has no listener.
	 */
	protected void showErrorDialog(CharSequence title, String errorMessage)
	{
		cancelConnectTimer();
		CustomDialogBuilder b = new CustomDialogBuilder(this);
		b.setTitle(title).setContent(errorMessage).setLeftButton(getText(R.string.btn_ok), null).show();
	}

}
