/*
 * Runs the main camera-list screen: it keeps the shared static camera list in step with the
 * CameraDb tables, connects each camera over P2P, and shows each one's status and snapshot in a
 * ListView. onCreate reads the TabPara row first, then either shows the PIN dialog or loads the
 * devices; loading goes through showMainView, which binds the views and rebuilds `cameras` from
 * the database. Camera callbacks arrive on other threads and are turned into Messages for
 * MessageHandler, which updates rows, passwords, notifications and countdowns on the main thread.
 * Other activities get list positions through "P2PDev_index" or "index" extras, so list order must
 * match those indices.
 */
package com.vallenor.security.gcm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dialog.CustomDialogBuilder;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;
import com.melvenia.quickaction.QuickActionItem;
import com.melvenia.quickaction.QuickActionPopup;
import com.p2p.device.ByteUtils;
import com.p2p.device.SessionHeader;
import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchLAN_Result;
import com.p2p.pppp_api.st_PPPP_NetInfo;
import com.velvalia.CrashHandler;
import com.velvalia.DataCallback;
import com.velvalia.MediaCallback;
import com.velvalia.VelvaLia;
import com.velvalia.wizard.FragmentActivityWizard;
import com.zenrelin.ApiResult;
import com.zenrelin.WebAccountHelper;
import com.zenrelin.OmguardWebController;
import com.zenrelin.WebManageActivity;
import com.zenrelin.client.DriveObject;
import com.zenrelin.WebControllerListener;

import util.timer.countdown.SnapshotCountDownTimer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ActivityMain extends Activity implements MediaCallback, DataCallback, WebControllerListener {
	/**
	 * When true, getStatusText shows status 5005 as a connect failure instead of a closed session,
	 * and the About dialog adds network details.
	 */
	public static boolean netInfoEnabled;
	public static int listColumns = 2;
	/**
	 * Shared progress dialog; the event-list click shows it, and the worker thread dismisses it
	 * before starting the event list.
	 */
	public static ProgressDialog loadingDialog;
	public static boolean showTips = true;
	/**
	 * Read by MessageHandler: event notifications are posted only while this is false, and while
	 * it is true, updateCameraStatus clears pendingRefresh.
	 */
	public static boolean showHints = true;

	/**
	 * When the app_name text equals this string, buildOptionsMenu leaves out the
	 * event-notification item.
	 */
	static private String appFlavorName = "TVAC16000";

	/**
	 * Gates event notifications in MessageHandler and the back-key behaviour; the notification
	 * dialog reloads it from the app preference and writes it back there.
	 */
	static boolean notifyOn;
	public static String versionName = "";
	public static volatile boolean busy = false;
	/**
	 * Set to 1 before every live-view launch from this screen.
	 */
	public volatile static int liveViewMode = 1;

	/**
	 * All sizes stay 1 until onCreate derives them from the display metrics; getView uses the item
	 * sizes for every row's snapshot.
	 */
	public static int screenWidth = 1;
	public static int screenHeight = 1;
	public static int itemImageWidth = 1;
	public static int itemImageHeight43 = 1;
	public static int itemImageHeight169 = 1;
	public static int displayWidth = 1;
	public static int displayHeight43 = 1;
	public static int displayHeight169 = 1;

	/**
	 * Row id of the single TabPara record, taken from the insert or from the first cursor row in
	 * loadParaRecord.
	 */
	public static long tabParaId = 0;
	/**
	 * Decoded from TabPara. Its first character is a flag ('1' turns the lock on) and the rest is
	 * the code that message 6000 compares against the typed PIN.
	 */
	public static String pinCode = "";
	public static boolean pendingRefresh = false;
	/**
	 * Set in onCreate; printApiVersion reads its text resource through this reference.
	 */
	public static Activity instance = null;
	public static int defaultWaitMs = 100;

	/**
	 * When false, and with cameras present and notifications on, the back key moves the task
	 * behind other apps instead of closing it.
	 */
	public static boolean backOnExit = true;
	public static boolean reconnectNeeded;
	protected int scrollY;
	public static boolean exitRequested = false;

	public static DisplayMetrics displayMetrics = new DisplayMetrics();
	/**
	 * Static list shared with other activities. A camera's position here is the index passed in
	 * extras and stored as view tags, so any change of order must also reach the database (see
	 * saveAllCameras).
	 */
	public static List<VelvaLia> cameras = new ArrayList<VelvaLia>();
	public Context context;

	String logTag = ActivityMain.class.getSimpleName();
	boolean debugMode = false;
	private String[] notifyItemLabels = { "Notify enable/disable" };
	private String[] hwDecodeItemLabels = { "Hardware decoder enable/disable" };

	/**
	 * Set when a live view is started and cleared in onResume; requestSnapshot checks it to skip
	 * decoding while software decoding is in use.
	 */
	private boolean liveViewActive = false;

	String sdcardPath = null;
	int selectedPosition = -1;
	int pendingIndex = 1;
	String pendingTag = "";

	/**
	 * Decides in getView whether a row shows edit, delete and event buttons or reacts to play and
	 * long-press.
	 */
	private boolean editMode = false;
	/**
	 * While true, coming back from the settings screen (request 1) always leaves edit mode.
	 */
	private boolean refreshOnResult = true;
	/**
	 * Set in onPause when devices exist, so that onResume rechecks and reconnects every camera.
	 */
	private boolean resumeRefresh = false;

	String[] alarmTypes = null;
	private boolean hasDevices = false;
	/**
	 * Built once by buildOptionsMenu; until then the info button does nothing.
	 */
	private QuickActionPopup popupMenu = null;
	private ListView spareListA = null;
	private ListView spareListB = null;

	CustomDialogBuilder pinLockDialog = null;
	/**
	 * The four boxes only show progress. Keystrokes go into pinHiddenInput, and pinIndex is the
	 * next box to fill.
	 */
	EditText[] pinBoxes = new EditText[4];
	EditText pinHiddenInput = null;
	int pinIndex = 0;
	/**
	 * Set by the delete key so that the text change caused by the deletion is not counted as a new
	 * digit in PinTextWatcher.
	 */
	private boolean pinSkipNext = false;

	/**
	 * Set by onLoginError and reset by loginWeb; bindDevice's polling loop stops waiting once it
	 * is true.
	 */
	private boolean loginCancelled = false;
	/**
	 * Held from the moment a password-change request is accepted until the response (message 22)
	 * writes it into the camera and its database row.
	 */
	String newPassword = "";

	/**
	 * Position of the camera that showDefaultPwdTips will change the password for; set by
	 * handleDeviceResult.
	 */
	private int pendingDevIndex = -1;
	/**
	 * Loaded from resources; a camera whose password matches it, ignoring case, is asked to change
	 * it.
	 */
	private String defaultPassword;
	/**
	 * "Notif" extra of the launching intent, compared with device UIDs to pick a camera to open.
	 */
	private String notifAction = null;

	public WifiInfo wifiInfo = null;
	public String uniqueId = null;
	private MainApplication app;

	ListView camList;
	DevListAdapter camAdapter;
	/**
	 * Countdown started by message 5008; message 5009 cancels it and clears the field when the
	 * counting camera connects.
	 */
	SnapshotCountDownTimer extraAdapter;

	/**
	 * Status notification id; NOTIFY_EVT is the event one, and cancelNotifications removes both.
	 */
	private static final int NOTIFY_ID = 0;
	private static final int NOTIFY_EVT = 1;
	private static final int MENU_EXIT = Menu.FIRST;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The crash handler is installed only when the current default handler is not one already,
		// so recreating the activity does not wrap it again.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		if (!(handler instanceof CrashHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext(), LogPaths.logDir, null));
		}

		LogPaths.logDir = getFilesDir().getPath();
		instance = this;
		context = this;
		app = (MainApplication) getApplication();
		defaultPassword = getString(R.string.device_default_security_psw);

		// The shared availability flag is set before the P2P library starts; the return value of
		// initPppp is only logged.
		VelvaLia.networkAvailable = isNetworkAvailable(null);
		int ret = VelvaLia.initPppp();
		Intent intent = getIntent();
		notifAction = intent.getStringExtra("Notif");

		// permitAll stops StrictMode from flagging the database and P2P calls this class makes on
		// the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		printApiVersion();
		sdcardPath = Environment.getExternalStorageDirectory() + "/";

		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;

		displayWidth = displayMetrics.widthPixels;
		// Full-width heights in integer math: for a width of 1080, 4:3 gives 810 and 16:9 gives
		// 607 (607.5 truncated).
		displayHeight43 = displayWidth * 3 / 4;
		displayHeight169 = displayWidth * 9 / 16;

		// List images are 12 px narrower than the display: 1080 becomes 1068, giving 801 for 4:3
		// and 600 for 16:9.
		itemImageWidth = displayMetrics.widthPixels - 12;
		itemImageHeight43 = itemImageWidth * 3 / 4;
		itemImageHeight169 = itemImageWidth * 9 / 16;

		notifyItemLabels[0] = getText(R.string.enable_event_nofity2).toString();
		hwDecodeItemLabels[0] = getText(R.string.txtVideoHwDecodeEnable).toString();
		if (!VelvaLia.networkAvailable) {
			ToastUtil.showToast(this, getText(R.string.tips_no_network).toString());
		}

		alarmTypes = getResources().getStringArray(R.array.alarm_type);
		// Must run before the PIN check below, since it fills pinCode from the TabPara row.
		loadParaRecord();

		// The stored PIN code starts with '1' when the PIN lock is enabled.
		boolean showPinLock = !(pinCode.length() == 0 || pinCode.charAt(0) != '1');

		Log.i(logTag, "onCreate P2P Init:" + ret + " Network Available:" + VelvaLia.networkAvailable + " density=" + displayMetrics.density + ",w=" + screenWidth + ",h="
				+ screenHeight + "\nGet notif:" + notifAction);
		// With the lock on, devices load only after the right PIN is entered (message 6000 calls
		// firstLoadAllDevs); otherwise they load at once.
		if (showPinLock) {
			initPinUI();
		} else {
			firstLoadAllDevs();
		}
		// On the PIN path the dialog is showing and the list may still be empty, so a notification
		// UID opens nothing then.
		openNotifCamera();
	}

	// singleTask: a notification tap while this screen exists arrives here, and is acted on as in onCreate.
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		notifAction = intent.getStringExtra("Notif");
		openNotifCamera();
	}

	private void openNotifCamera() {
		// The "Notif" extra is a device UID, and the last camera with that UID opens in live view.
		// While the PIN dialog is showing, nothing is opened.
		if (notifAction != null && (pinLockDialog == null || !pinLockDialog.isShowing())) {
			int index = -1;
			if (cameras.size() > 0) {
				for (int i = 0; i < cameras.size(); i++) {
					if (cameras.get(i).getDeviceUid().equals(notifAction)) {
						index = i;
					}

				}
			}

			Log.d(logTag, " get " + notifAction + " index:" + index + " push alarm... start liveview");
			// index stays -1 when the list is empty or no UID matches, and then no live view
			// starts.
			if (index != -1) {
				startLiveView(index);
			}
		}
	}

	/**
	 * Posts the ongoing version notification, then picks the layout by the number of database
	 * rows, not by the size of the in-memory list.
	 */
	protected void firstLoadAllDevs() {
		String version = String.format("Current Ver:%s", versionName);
		showNotification(version);
		int count = queryDeviceCount();
		hasDevices = count > 0;

		if (debugMode) {
			Log.d(logTag, "firstLoadAllDevs, queryDeviceCount=" + count + " " + version);
		}

		if (!hasDevices) {
			showEmptyView();

		} else {
			showMainView();
		}
	}

	/**
	 * Builds a dialog that cannot be cancelled, whose real input is a hidden EditText; the four
	 * boxes only mirror how many digits were typed.
	 */
	protected void initPinUI() {
		TextView tv;
		pinLockDialog = new CustomDialogBuilder(this);
		pinLockDialog.setCancelable(false); // It must input password.
		pinLockDialog.setCanceledOnTouchOutside(false);
		View view = pinLockDialog.getLayoutInflater().inflate(R.layout.passcodelock, null);

		Window window = pinLockDialog.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		pinLockDialog.setCustomView(view);
		view.findViewById(R.id.flPinLockTitle).setVisibility(View.GONE);
		view.findViewById(R.id.llPinLockChkBox).setVisibility(View.GONE);

		tv = (TextView) view.findViewById(R.id.passlock_tips);

		pinHiddenInput = (EditText) view.findViewById(R.id.passlock_editTextHide);
		pinBoxes[0] = (EditText) view.findViewById(R.id.passlock_editText1);
		pinBoxes[1] = (EditText) view.findViewById(R.id.passlock_editText2);
		pinBoxes[2] = (EditText) view.findViewById(R.id.passlock_editText3);
		pinBoxes[3] = (EditText) view.findViewById(R.id.passlock_editText4);

		tv.setText(getText(R.string.pin_lock_verify));

		pinHiddenInput.addTextChangedListener(new PinTextWatcher());
		pinHiddenInput.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Delete steps back one box and blanks it. For example, with three digits typed,
				// pinIndex goes from 3 to 2, box 2 is cleared, and pinSkipNext makes the watcher
				// ignore the shorter text that follows.
				if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
					pinIndex--;
					// Deleting with nothing typed keeps the index at 0, clears no box and sets no
					// skip.
					if (pinIndex < 0) {
						pinSkipNext = false;
						pinIndex = 0;
					} else {
						pinBoxes[pinIndex].setText("");
						pinSkipNext = true;
					}

				} else if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Back in the PIN dialog closes the activity, since the dialog itself cannot
					// be cancelled.
					finish();
				}
				// Returning false lets the EditText handle the key itself, so the character is
				// really removed from the hidden input.
				return false;
			}
		});

		for (int i = 0; i < pinBoxes.length; i++) {
			// Touching any box moves focus to the hidden input and forces the soft keyboard up, so
			// typing always lands in that input.
			pinBoxes[i].setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					pinHiddenInput.requestFocus();
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(pinHiddenInput.findFocus(), InputMethodManager.SHOW_FORCED);
					v.performClick();
					return false;
				}
			});
		}

		// While this dialog is showing, openNotifCamera does nothing.
		pinLockDialog.show();
	}

	/**
	 * Updates the shared static displayMetrics as a side effect before comparing width and height.
	 */
	public static boolean isPortrait(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getMetrics(displayMetrics);
		return displayMetrics.widthPixels < displayMetrics.heightPixels;
	}

	// -------------------------------------------------------------------
	// On Screen Key event

	private final View.OnClickListener addDeviceClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(ActivityMain.this, FragmentActivityWizard.class);
			// Request code 5 brings the wizard's result to the branch of onActivityResult that
			// inserts the new camera.
			startActivityForResult(intent, 5);
		}
	};

	private final View.OnLongClickListener addDeviceLongClick = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if (editMode)
				return false;
			// Debug only: add all devices found in the LAN.
			if (debugMode) {
				// Debug only: adds every LAN device whose ID matches no camera in the list. The
				// name is the model plus the second dash-separated part of the ID from its fourth
				// character on, e.g. "AB-123456-XY" gives "456".
				int count = 0;
				List<SearchLAN_Result> list = SearchDID.searchLAN(20, 50);
				for (SearchLAN_Result item : list) {
					boolean notFound = false;
					for (VelvaLia cam : cameras) {
						notFound = item.getDevId().equals(cam.getDeviceUid());
						if (notFound)
							break;
					}

					if (!notFound) {
						ContentValues cv = new ContentValues();
						cv.put("cam_name", item.getModelName() + "-" + item.getDevId().split("-")[1].substring(3));
						cv.put("dev_id1", CameraDb.encodeDevId(item.getDevId()));
						// Each device added this way is stored with the encoded password "0000".
						cv.put("view_pwd", CameraDb.encodeDevId("0000"));

						Log.d(logTag, "Add new devices, " + item.getModelName() + " " + item.getDevId());
						try {
							CameraDb.insertRow(ActivityMain.this, "TabCameras", cv);
							count++;
						} catch (Exception ex) {
							String s = "Exception: " + ex.getMessage();
							ToastUtil.showToast(ActivityMain.this, s);
						}
					}
				}

				// showMainView reloads the list from the database, so the new rows appear and
				// start connecting.
				if (count > 0) {
					ToastUtil.showToast(ActivityMain.this, count + " devices added.");
					showMainView();

				} else {
					ToastUtil.showToast(ActivityMain.this, " new devices not found.");
				}

				return true;
			}

			return false;
		}
	};

	private final View.OnClickListener settingClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// With no cameras the button does not enter edit mode.
			if (cameras.size() <= 0)
				return;
			editMode = !editMode;
			setEditMode(editMode);
		}
	};

	private final View.OnLongClickListener settingLongClick = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Debug only: rename the devices by their model and DID.
			if (debugMode) {
				// Debug only: renames every camera that has a model to model plus the ID fragment,
				// updates its row by row id, then reloads the list from the database.
				for (VelvaLia cam : cameras) {
					if (cam.deviceModel.length() == 0)
						continue;

					ContentValues cv = new ContentValues();
					cv.put("cam_name", cam.deviceModel + ("-" + cam.getDeviceUid().split("-")[1].substring(3)));
					try {
						CameraDb.updateRow(ActivityMain.this, "TabCameras", cv, (int) cam.getRowId());
					} catch (Exception ex) {
						String s = "Exception: " + ex.getMessage();
						ToastUtil.showToast(ActivityMain.this, s);
					}
				}

				showMainView();

				return true;
			}

			return false;
		}
	};

	private final View.OnClickListener reconnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Rechecks every camera and reconnects it, asking for a fresh snapshot.
			checkDevicesStatus(true, true);
		}
	};

	private final View.OnClickListener infoClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (popupMenu == null) {
				return;
			}

			popupMenu.showAtAnchor(view);
			// The animation mode is set after the popup is shown.
			popupMenu.setAnimationMode(4);
		}
	};

	// P2P callbacks, the 5008 countdown and the PIN check (6000) all post here.
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new MessageHandler(this);

	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> par, View v, int pos, long id) {
			// The DragState travels as the drag's local state, so the drop handler knows the
			// dragged view, camera and source list.
			VelvaLia cam = (VelvaLia) par.getItemAtPosition(pos);
			DragState state = new DragState(v, cam, cameras);
			ClipData data = ClipData.newPlainText("", "");
			View.DragShadowBuilder shadow = new View.DragShadowBuilder(v);
			v.startDrag(data, shadow, state, 0);
			return true;
		}
	};

	/**
	 * Carries the dragged row's view, camera and the list it came from to the row it is dropped
	 * on.
	 */
	class DragState {
		View view;
		VelvaLia camera;
		List<VelvaLia> cameraList;

		DragState(View v, VelvaLia cam, List<VelvaLia> list) {
			this.view = v;
			this.camera = cam;
			this.cameraList = list;
		}
	}

	/**
	 * One is attached to each row for that row's camera; a drop inserts the dragged camera at this
	 * camera's position.
	 */
	class DragListener implements View.OnDragListener {
		VelvaLia camera;

		DragListener(VelvaLia cam) {
			this.camera = cam;
		}

		@Override
		public boolean onDrag(View v, DragEvent event) {

			int action = event.getAction();

			switch (action) {

				case DragEvent.ACTION_DRAG_ENTERED:
					// Translucent black highlight while the drag is over this row.
					v.setBackgroundColor(0x30000000);// enter color
					break;

				case DragEvent.ACTION_DRAG_LOCATION:
					// Auto-scroll zone: with a screen height of 1920, a drag point above 192 px
					// scrolls up 30 px, and one below 960 px scrolls down.
					int s = screenHeight / 10;

					// Scroll the list when the dragged item is near the top or the middle of the screen.
					int y0 = Math.round(v.getY()) + Math.round(event.getY());
					if (y0 < s) {
						camList.smoothScrollBy(-30, 15);
					} else if (y0 > screenHeight / 2) {
						camList.smoothScrollBy(30, 15);
					}
					break;

				case DragEvent.ACTION_DRAG_EXITED:
					v.setBackgroundColor(getResources().getColor(R.color.gray_bg));// exit color
					break;

				case DragEvent.ACTION_DROP:
					DragState state = (DragState) event.getLocalState();
					View view = state.view;
					VelvaLia cam = state.camera;
					List<VelvaLia> list = state.cameraList;

					// The dragged view may have no parent, for example after it was recycled, so
					// its adapter may be null.
					ListView sourceParent = (ListView) view.getParent();
					DevListAdapter adapterSource = sourceParent == null? null: (DevListAdapter) sourceParent.getAdapter();

					ListView targetParent = (ListView) v.getParent();
					DevListAdapter adapterTarget = (DevListAdapter) targetParent.getAdapter();

					// The target position is taken before removal. Dropping A onto C in [A,B,C,D]
					// removes A, then inserts it at 2, giving [B,C,A,D].
					int positionFrom = list.indexOf(cam);
					int positionTo = cameras.indexOf(this.camera);

					if (list == cameras && positionFrom == positionTo) {
						// Do nothing
					} else {
						// The camera is inserted only if it was actually removed from the source
						// list, so a failed removal cannot duplicate it.
						if (removeCamera(list, cam)) {
							cameras.add(positionTo, cam);
						}
						if (adapterSource != null) adapterSource.notifyDataSetChanged();
						adapterTarget.notifyDataSetChanged();

						// Rewrites the whole table in the new order so the order survives a
						// restart; every camera gets a new row id.
						saveAllCameras();
					}
					v.setBackgroundColor(getResources().getColor(R.color.gray_bg));// dropped color

					break;

				case DragEvent.ACTION_DRAG_ENDED:
					v.setBackgroundColor(getResources().getColor(R.color.gray_bg));// ended color
					break;

				case DragEvent.ACTION_DRAG_STARTED:
				default:
					// do nothing
			}
			// Returning true for every event, including the drag start, keeps this row receiving
			// the rest of the drag.
			return true;
		}
	}

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Remembers the list's scroll offset each time the scroll state changes.
			scrollY = camList.getScrollY();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Reads straight from the static camera list; an item's id is its position.
	 */
	class DevListAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;
		private Context context = null;

		public DevListAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return cameras.size();
		}

		@Override
		public Object getItem(int position) {
			return cameras.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public final class ViewHolder {

			public LinearLayout camLayout;
			public LinearLayout settingLayout;

			public LinearLayout settingInMainLayout;
			public LinearLayout deleteInMainLayout;
			public LinearLayout eventInMainLayout;

			public ImageView screenShot;
			public ImageView connectStatusIcon;
			public TextView camName;// camera name
			public TextView camStatus; // camera status
			public TextView connectStatusText;// connect Status;
			public ImageView editIcon;
			public ImageView deleteIcon;
			public ImageView eventIcon;
			public ImageView armStatusIcon;
		}

		private final OnClickListener settingClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tag holds the row position set in getView; the settings screen reports back
				// under request code 1, possibly asking for a reconnect.
				final int position = (Integer) view.getTag();
				if (position < 0) return;

				Intent intent = new Intent(ActivityMain.this, ActivitySetting.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// Open the device detail information and setting view.
				intent.putExtra("P2PDev_index", position);
				startActivityForResult(intent, 1);
			}
		};

		private final OnClickListener deleteClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Asks for confirmation first; ticking the check box keeps the camera's
				// recordings, which are cleared only when it is left unticked.
				final int position = (Integer) view.getTag();
				if (position < 0)
					return;
				final VelvaLia cam = cameras.get(position);

				StringBuffer sb_title = new StringBuffer().append(getText(R.string.tips_del2)).append(" '").append(cam.getDeviceName()).append("' ?");

				CustomDialogBuilder builder = new CustomDialogBuilder(ActivityMain.this);
				builder.setTitle(getResources().getString(R.string.tips_del1));

				View view_layout2 = builder.getLayoutInflater().inflate(R.layout.dlg_del_devices, null);
				final TextView tv = (TextView) view_layout2.findViewById(R.id.dlg_del_msg);
				final CheckBox chkBox = (CheckBox) view_layout2.findViewById(R.id.dlg_del_checkBox);
				tv.setText(sb_title.toString());
				chkBox.setText(R.string.tips_del4);

				builder.setCustomView(view_layout2);

				builder.setRightButton(getResources().getString(R.string.btn_yes), new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The camera is looked up again by position when the user confirms.
						VelvaLia cam = cameras.get(position);
						// Listeners are removed and the connection stopped before the row is
						// deleted, so no callbacks arrive for a camera that is gone.
						cam.removeAvListener(ActivityMain.this);
						cam.removeIoListener(ActivityMain.this);
						cam.stopConnect(false);

						try {
							CameraDb.deleteCamera(ActivityMain.this, (int) cam.getRowId());

							if (!chkBox.isChecked()) {
								cam.clearRecordDir();
							}

							// The camera leaves the list only after the database delete returns;
							// if the delete throws, it stays listed but disconnected.
							cameras.remove(position);
							if (cameras.size() <= 0) {
								editMode = false;
								setBarVisibility(View.INVISIBLE);

								// Removing the last camera saves the PIN again with the lock off:
								// substring(1) drops the flag character, so "11234" is saved as
								// "1234" with false.
								if (pinCode.length() != 0) {
									String code = pinCode.substring(1);
									ActivityPasscodeLock.savePinCode(ActivityMain.this, false, code);
								}

								// Switches to the empty layout after 400 ms.
								showEmptyViewDelayed(400);
							}

							refreshList();// don't use camAdapter.
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						// Sends the current camera list to the push server again; this also runs
						// when the delete threw.
						registerPush();// Delete device and try to push again
					}
				});

				builder.setLeftButton(getResources().getString(R.string.btn_no), null);
				builder.show();
			}
		};

		private final OnClickListener eventListClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				final int position = (Integer) view.getTag();

				if (position < 0)
					return;
				// Upgrade-capable sensor or rvdp devices need their cloud status first, so the
				// lookup runs on a worker thread behind a loading dialog.
				VelvaLia cam = cameras.get(position);
				if (cam.isUpgradeSupported() && ((CameraClient) cam).isSensorOrRvdpDevice()) {
					loadingDialog = ProgressDialog.show(ActivityMain.this, getString(R.string.btn_load), getString(R.string.btn_load) + "...", true, true);
					loadingDialog.setCancelable(false);

					new Thread(new Runnable() {

						@Override
						public void run() {
							Bundle driveStatus = new Bundle();
							// fetchDidStatus blocks, so it stays off the main thread; its return
							// value and the status bundle are handed to the event list inside a
							// DriveObject.
							int loginState = WebAccountHelper.getInstance(ActivityMain.this).fetchDidStatus(cameras.get(position).getDeviceUid(), driveStatus);
							Intent intentEventListSD = new Intent(ActivityMain.this, ActivityScEventList.class);
							intentEventListSD.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// Sensor and rvdp devices that are upgrade-capable open the SD-card and cloud
							// event list behind a loading dialog. All other devices open the plain
							// event list.
							intentEventListSD.putExtra("P2PDev_index", position);
							intentEventListSD.putExtra("DriveObject", new DriveObject(loginState, driveStatus));
							loadingDialog.dismiss();
							startActivity(intentEventListSD);

						}
					}).start();

				} else {

					Intent intentEventList = new Intent(ActivityMain.this, ActivityEventList.class);

					intentEventList.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentEventList.putExtra("P2PDev_index", position);

					startActivity(intentEventList);

				}

			}
		};

		private final OnClickListener playClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				final int position = (Integer) view.getTag();
				// A negative tag means no usable position, and the offline toast is shown instead.
				if (position < 0) {
					ToastUtil.showToast(ActivityMain.this, getText(R.string.toast_sys_offline).toString());
					return;
				}

				final VelvaLia cam = cameras.get(position);
				if (cam != null && cam.isConnected()) {
					// A connected camera still using the default password, ignoring case, on a
					// model that can change it, gets the change dialog instead of live view; one
					// fixed UID is left out of this.
					boolean equalsDefaultPwd = cam.getAuthPassword().equalsIgnoreCase(defaultPassword);
					if (equalsDefaultPwd && cam.deviceConfig.isPasswordChangeSupported() && !cam.getDeviceUid().equalsIgnoreCase("AHUA-000099-DGCEX")) {
						cam.addAvListener(ActivityMain.this);
						cam.addIoListener(ActivityMain.this);

						// Listeners are added so that the password response (message 22) reaches
						// the handler.
						cam.fetchDeviceStatus();
						final CustomDialogBuilder builderOne = new CustomDialogBuilder(ActivityMain.this);
						builderOne.setTitle(getResources().getString(R.string.dialog_ModifyDevPasswd));
						builderOne.setTitleIcon(R.drawable.ic_menu_more);

						View view_layout1 = builderOne.getLayoutInflater().inflate(R.layout.modify_dev_passwd_sub, null);
						builderOne.setCustomView(view_layout1);

						final LinearLayout layoutOldPwd = (LinearLayout) view_layout1.findViewById(R.id.layoutOldPassword);
						final EditText newPassWd = (EditText) view_layout1.findViewById(R.id.edtNewPassword);
						final EditText confirmPassWd = (EditText) view_layout1.findViewById(R.id.edtConfirmPassword);
						layoutOldPwd.setVisibility(View.GONE);

						builderOne.setRightButton(getResources().getString(R.string.btn_ok), new OnClickListener() {
							@Override
							public void onClick(View v) {

								String oldPwd = defaultPassword;
								String newPwd = newPassWd.getText().toString();
								String confirmPwd = confirmPassWd.getText().toString();

								// Checks run in order: empty fields, new equal to the default,
								// then new and confirm not matching; each failure shows a toast
								// and keeps the dialog open.
								if (newPwd.length() == 0 || confirmPwd.length() == 0) {
									Toast.makeText(ActivityMain.this, R.string.tips_all_field_can_not_empty, Toast.LENGTH_SHORT).show();
									return;
								}

								if (newPwd.equals(oldPwd)) {
									Toast.makeText(ActivityMain.this, R.string.tips_new_passwords_the_same_as_old, Toast.LENGTH_SHORT).show();
									return;
								}

								if (!newPwd.equals(confirmPwd)) {
									Toast.makeText(ActivityMain.this, R.string.tips_new_passwords_do_not_match, Toast.LENGTH_SHORT).show();
									return;
								}

								// A positive result means the request was sent; the new password
								// is kept until message 22 confirms it. Otherwise the
								// connection-full toast is shown, and the dialog closes either
								// way.
								int pppChannelMgt = cam.changePassword(oldPwd.getBytes(), newPwd.getBytes());
								if (pppChannelMgt > 0) {
									newPassword = newPwd;
									builderOne.dismiss();
								} else {
									ToastUtil.showToast(ActivityMain.this, getText(R.string.tips_connection_full).toString());
									builderOne.dismiss();
								}
							}

						}, false);
						builderOne.show();
						// Returning here keeps live view from opening until the password is
						// handled.
						return;
					}
					startLiveView(position);
				} else {
					ToastUtil.showToast(ActivityMain.this, getText(R.string.info_connect_fail).toString());
				}

			}
		};

		OnLongClickListener longClickListener = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// Does the same as startLiveView, but cameras without upgrade support open the
				// four-view screen instead of the single view.
				int position = (Integer) view.getTag();

				if (position >= 0) {
					VelvaLia cam = cameras.get(position);

					for (int i = 0; i < cameras.size(); i++) {
						if (cameras.get(i).equals(cam)) {
							continue;
						}
						if (cameras.get(i).isConnectedAndStarted()) {
							Log.w(logTag, cameras.get(i).getDeviceName() + " is video started, set video STOP!!");
							cameras.get(i).stopAv();
						}
					}

					if (cam != null)
						cam.mediaPaused = true;

					liveViewMode = 1;
					Intent intent = new Intent();
					intent.putExtra("index", position);
					intent.setClass(ActivityMain.this, cam.isUpgradeSupported()? ActivityScLiveView.class: ActivityLiveViewFour.class);
					startActivityForResult(intent, 2);
					liveViewActive = true;
				}

				return true;
			}
		};

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder holder;
			final VelvaLia cam = (VelvaLia) getItem(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.dev_list, arg2, false);
				holder = new ViewHolder();

				holder.camLayout = (LinearLayout) convertView.findViewById(R.id.layout_cam1);
				holder.settingLayout = (LinearLayout) convertView.findViewById(R.id.dev_list_setting_layout);

				holder.camName = (TextView) convertView.findViewById(R.id.cam_name1);
				holder.camStatus = (TextView) convertView.findViewById(R.id.cam_status1);
				holder.connectStatusText = (TextView) convertView.findViewById(R.id.tvConnectStatus);
				holder.screenShot = (ImageView) convertView.findViewById(R.id.ivScreenShot);
				holder.connectStatusIcon = (ImageView) convertView.findViewById(R.id.ivConnectStatus);
				holder.armStatusIcon = (ImageView) convertView.findViewById(R.id.dev_list_ArmStatus);

				holder.settingInMainLayout = (LinearLayout) convertView.findViewById(R.id.linoutSettingInMain);
				holder.deleteInMainLayout = (LinearLayout) convertView.findViewById(R.id.linoutDeleteInMain);
				holder.eventInMainLayout = (LinearLayout) convertView.findViewById(R.id.linoutEventInMain);

				holder.editIcon = (ImageView) convertView.findViewById(R.id.img_edit1);
				holder.deleteIcon = (ImageView) convertView.findViewById(R.id.img_del1);
				holder.eventIcon = (ImageView) convertView.findViewById(R.id.img_eventlist);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The image is reset to 16:9 first, so a recycled row does not keep the previous
			// camera's height.
			ViewGroup.LayoutParams li = holder.screenShot.getLayoutParams();
			li.width = itemImageWidth;
			li.height = itemImageHeight169;
			holder.screenShot.setLayoutParams(li);
			holder.screenShot.invalidate();

			// Every button and the camera layout carry the position, which the click listeners and
			// updateCameraStatus read back.
			holder.camLayout.setTag(position);
			holder.screenShot.setTag(position);

			holder.editIcon.setTag(position);
			holder.deleteIcon.setTag(position);
			holder.eventIcon.setTag(position);

			// 5009 is the code getStatusText shows as connected. With a snapshot, model codes up
			// to 3 use the 4:3 height (801 for a width of 1068); others use 16:9 (600).
			if (cam.isConnected() && cam.statusCode == 5009) {

				li = holder.screenShot.getLayoutParams();
				li.width = itemImageWidth;
				if (cam.snapshot == null) {
					li.height = itemImageHeight169;
					holder.screenShot.setImageDrawable(null);
				} else {
					if (cam.deviceConfig.getModelCode() <= 3) {
						li.height = itemImageHeight43;
					} else {
						li.height = itemImageHeight169;
					}

					holder.screenShot.setImageBitmap(cam.snapshot);
				}
				holder.screenShot.setLayoutParams(li);
				holder.screenShot.invalidate();

				holder.connectStatusIcon.setImageResource(R.drawable.img_connected_devicelist);
				holder.connectStatusText.setText(getText(R.string.info_Play).toString());
				holder.connectStatusText.setTextColor(Color.WHITE);

				// The arm icon appears only when alarms are enabled, the arm status is not -1 and
				// the model code is not 501; a status other than 1 or 0 leaves the icon's current
				// image as it is.
				if(cam.deviceConfig.isAlarmEnabled() && (cam.getArmStatus()!=-1) && cam.deviceConfig.getModelCode() !=501) {
                    //armed
                    if (cam.getArmStatus() == 1) {
                        holder.armStatusIcon.setImageResource(R.drawable.img_arm_devicelist);
                    }
                    //disarmed
                    else if (cam.getArmStatus() == 0) {
                        holder.armStatusIcon.setImageResource(R.drawable.img_disarm_devicelist);
                    }
                    holder.armStatusIcon.setVisibility(View.VISIBLE);

                }else{
                    holder.armStatusIcon.setVisibility(View.GONE);
                }

			} else {
				// Status 5001 shows the connecting icon in amber; any other non-connected state
				// shows the closed-session icon.
				if (cam.statusCode == 5001) {
					holder.screenShot.setImageDrawable(null);
					holder.connectStatusIcon.setImageResource(R.drawable.img_connecting_devicelist);
					holder.connectStatusText.setText(getText(R.string.info_connecting).toString());
					holder.connectStatusText.setTextColor(0xFFF8BA00);
					holder.armStatusIcon.setVisibility(View.GONE);
				} else {
					holder.screenShot.setImageDrawable(null);
					holder.connectStatusIcon.setImageResource(R.drawable.img_disconnected_devicelist);
					holder.connectStatusText.setText(getText(R.string.info_session_closed).toString());
					holder.connectStatusText.setTextColor(0xFFF8BA00);
					holder.armStatusIcon.setVisibility(View.GONE);
				}

			}

			String name = cam.getDeviceName();
			// Connected sensor or rvdp devices get their power source added to the name: 1 means
			// USB, 0 battery, and other values add nothing.
			if (cam.isUpgradeSupported()) {
				CameraClient sensor = (CameraClient) cam;
				if (sensor.isSensorOrRvdpDevice() && cam.isConnected()) {
					if (sensor.getBatteryMode() == 1) {
						name += " ( " + "USB Mode" + " )";
					} else if (sensor.getBatteryMode() == 0) {
						name += " ( " + "Battery Mode" + " )";
					}
				}
			}

			holder.camName.setText(name);
			// While a camera is counting down (connectReady), the status line is left alone, so
			// the text written by the countdown timer is not overwritten.
			if (!cam.connectReady) {
				if (cam.statusCode != 5008) {
					holder.camStatus.setTextColor(getStatusColor(context, cam.statusCode));

					// Sensor and rvdp devices report sleep as 5003 to 5006, so those codes read as
					// power-saving mode instead of an error.
					if (cam.isUpgradeSupported() && ((CameraClient) cam).isSensorOrRvdpDevice() && (cam.statusCode == 5005 || cam.statusCode == 5006 || cam.statusCode == 5003
							|| cam.statusCode == 5004)) {

						holder.camStatus.setText(getText(R.string.info_power_saving_mode));
					} else {
						holder.camStatus.setText(getStatusText(context, cam.statusCode));
					}
				}
				// A positive auth status overrides any earlier status text with the wrong-password
				// message.
				if (cam.getAuthStatus() > 0) {
					holder.camStatus.setTextColor(getResources().getColor(R.color.status_disconnected));
					holder.camStatus.setText(getText(R.string.info_connect_wrong_pwd));
				}
			}

			// Edit mode removes the play click and shows the setting and delete buttons; the event
			// button also needs a connected camera that is upgrade-capable or has a non-zero
			// device type.
			if (editMode) {
				holder.screenShot.setOnClickListener(null);
				holder.settingLayout.setBackgroundColor(getResources().getColor(R.color.black_dark_overlay));
				holder.settingInMainLayout.setVisibility(View.VISIBLE);
				holder.deleteInMainLayout.setVisibility(View.VISIBLE);
				if ((cam.isUpgradeSupported() || (cam.getDeviceType() != 0)) && cam.isConnected()) {
					holder.eventInMainLayout.setVisibility(View.VISIBLE);
				} else {
					holder.eventInMainLayout.setVisibility(View.GONE);
				}

				holder.editIcon.setOnClickListener(settingClickListener);
				holder.deleteIcon.setOnClickListener(deleteClickListener);
				holder.eventIcon.setOnClickListener(eventListClickListener);

			} else {
				holder.screenShot.setOnClickListener(playClickListener);
				holder.screenShot.setOnLongClickListener(longClickListener);
				holder.settingLayout.setBackground(null);
				holder.settingInMainLayout.setVisibility(View.GONE);
				holder.deleteInMainLayout.setVisibility(View.GONE);
				holder.eventInMainLayout.setVisibility(View.GONE);

				holder.editIcon.setOnClickListener(null);
				holder.deleteIcon.setOnClickListener(null);
				holder.eventIcon.setOnClickListener(null);

			}

			// A new drag listener is bound on each call, so it always refers to the camera now at
			// this position.
			convertView.setOnDragListener(new DragListener(cameras.get(position)));
			return convertView;
		}
	}

	/**
	 * Maps event types 0 to 5 to their text; any other value gives an empty string.
	 */
	public static final String getEventTypeName(Context context, byte evtType) {
		String str = "";
		switch (evtType) {
		case 0:
			str = context.getText(R.string.evttype_all).toString();
			break;
		case 1:
			str = context.getText(R.string.evttype_motion_detection).toString();
			break;
		case 2:
			str = context.getText(R.string.evttype_io_alarm).toString();
			break;
		case 3:
			str = context.getText(R.string.evttype_video_lost).toString();
			break;
		case 4:
			str = context.getText(R.string.evttype_video_resume).toString();
			break;
		case 5:
			str = context.getText(R.string.evttype_sd_fault).toString();
			break;

		default:
			break;
		}

		return str;
	}

	/**
	 * 5006 and any code not listed here show the closed-session text; only 5005 depends on
	 * netInfoEnabled.
	 */
	public static String getStatusText(Context context, int statusCode) {
		int resId;
		switch (statusCode) {
		case 5001:
			resId = R.string.info_connecting;
			break;

		case 5002:
			resId = R.string.tips_no_network;
			break;

		case 5003:
			resId = R.string.info_connect_wrong_did;
			break;
		case 5004:
			resId = R.string.info_connect_wrong_pwd;
			break;
		case 5005:
			resId = netInfoEnabled? R.string.info_connect_fail: R.string.info_session_closed;
			break;

		case 5009:
			resId = R.string.info_connected;
			break;

		case 5006:
		default:
			resId = R.string.info_session_closed;
			break;
		}

		return context.getString(resId);

	}

	/**
	 * Codes 5003 to 5006 use the disconnected color, 5009 the connected color, and anything else
	 * the normal status color.
	 */
	public static int getStatusColor(Context context, int statusCode) {
		int colorId;
		switch (statusCode) {

		case 5005:
		case 5006:
		case 5003:
		case 5004:

			colorId = R.color.status_disconnected;
			break;

		case 5009:
			colorId = R.color.status_connected;
			break;

		default:
			colorId = R.color.status_text;
			break;
		}

		return context.getResources().getColor(colorId);
	}

	/**
	 * Removes by equals and reports whether the camera was found, which the drop handler needs
	 * before it inserts.
	 */
	private boolean removeCamera(List<VelvaLia> list, VelvaLia cam) {
		return list.remove(cam);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The exit item is added only to an empty menu, so preparing the menu again does not add
		// it twice.
		if (menu.size() == 0) {
			menu.add(Menu.NONE, MENU_EXIT, Menu.FIRST, getText(R.string.opt_menuItem_exit).toString()).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		switch (itemId) {
		case MENU_EXIT:
			exitApp();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With cameras present, notifications on and backOnExit off, back moves the task
			// behind other apps instead of finishing, so exitApp does not run.
			if (cameras.size() > 0 && notifyOn & !backOnExit) {
				moveTaskToBack(true);
				return true;
			}

			return super.onKeyDown(keyCode, event);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Destroying the screen also stops every camera and shuts the P2P layers down through
		// exitApp.
		exitApp();
	}

	private void showNotification(String text) {
		// CLEAR_TOP with SINGLE_TOP brings back the running instance when the notification is
		// tapped, delivering the tap to onNewIntent.
		Intent resultIntent = new Intent(this, ActivityMain.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentInt = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (mgr == null) return;

		NotificationCompat.Builder mBuilder;
		// From Android O a channel is required; creating it again with the same id on each call
		// does not create a second one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String notificationChannelId = getString(R.string.common_notification_channel_id);
			mgr.createNotificationChannel(new NotificationChannel(notificationChannelId, getString(R.string.common_notification_channel), NotificationManager.IMPORTANCE_LOW));
			mBuilder = new NotificationCompat.Builder(this, notificationChannelId);
		} else {
			mBuilder = new NotificationCompat.Builder(this);
		}

		mBuilder.setSmallIcon(R.drawable.ntf_app).setContentTitle(getString(R.string.app_name)).setContentText(text).setContentIntent(contentInt);
		mgr.notify(NOTIFY_ID, mBuilder.build());
	}

	private void cancelNotifications() {
		NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mgr.cancel(NOTIFY_ID);
		mgr.cancel(NOTIFY_EVT);
	}

	/**
	 * Posts an alarm notification whose tap opens live view for the camera; the index is found
	 * through indexOfCamera, which matches by row id.
	 */
	private void showEventNotification(VelvaLia cam, int camIndex, int eventType, long time) {
		NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		try {
			Intent intent;
			if (cam.isUpgradeSupported()) {
				intent = new Intent(this, ActivityScLiveView.class);
			} else {
				intent = new Intent(this, ActivityLiveView.class);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index", indexOfCamera(cam));
			intent.putExtra("CamIndex", camIndex);
			intent.putExtra("FromEventNotify", true);
			PendingIntent contentInt = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(TimeZone.getDefault());
			calendar.setTimeInMillis(time);

			// eventType indexes the alarm_type array directly; the handler only calls this for
			// types up to 2.
			String text = String.format("%s %s", getText(R.string.app_name).toString(), alarmTypes[eventType]);
			NotificationCompat.Builder evtBuilder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String notificationChannelId = getString(R.string.event_notification_channel_id);
				mgr.createNotificationChannel(new NotificationChannel(notificationChannelId, getString(R.string.event_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
				evtBuilder = new NotificationCompat.Builder(this, notificationChannelId);
			} else {
				evtBuilder = new NotificationCompat.Builder(this);
			}
			Notification notification = evtBuilder.setSmallIcon(R.drawable.ntf_alert)
					.setContentTitle(String.format(getText(R.string.ntfIncomingEvent).toString(), cam.getDeviceName()))
					.setContentText(text).setWhen(calendar.getTimeInMillis()).setContentIntent(contentInt).build();
			notification.defaults = Notification.DEFAULT_SOUND;
			// Auto-cancel removes the notice when tapped, and no-clear keeps "clear all" from
			// removing it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_NO_CLEAR;
			mgr.notify(NOTIFY_EVT, notification);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// For P2P data request
	@Override
	public void onDataReceived(int msgId, Object msgObj, byte[] data) {
		// Runs on the caller's thread; packing the call into a Message moves the work to the main
		// looper, with any payload under the "data" key.
		Message msg = messageHandler.obtainMessage();
		msg.what = msgId;
		msg.obj = msgObj;

		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		messageHandler.sendMessage(msg);
	}

	@Override
	public void onVideoData(int msgId, Object msgObj, int w, int h) {
		// Frame width and height travel in arg1 and arg2.
		Message msg = messageHandler.obtainMessage();
		msg.what = msgId;
		msg.arg1 = w;
		msg.arg2 = h;
		msg.obj = msgObj;

		messageHandler.sendMessage(msg);
	}


	@Override
	public void onAudioData(int msgId, Object msgObj, int w, int h) {

	}

	// For P2P media receiving
	@Override
	public void onSnapshot(Bitmap bitmap, Object sender) {
		// A null bitmap is dropped. For a picture the handler (5216) ends the single-picture capture of a
		// camera that supports upgrades and redraws the list.
		if (bitmap == null)
			return;

		Message msg = messageHandler.obtainMessage();
		msg.what = 5216;
		msg.obj = sender;
		messageHandler.sendMessage(msg);
	}

	// Web api callbacks
	@Override
	public void onLoginError(ApiResult errRes) {
		// Stops any bindDevice thread still waiting for a login.
		loginCancelled = true;
	}

	@Override
	public void onEnrollError(ApiResult errRes) {
	}

	@Override
	public void onLoginSuccess() {
	}

	@Override
	public void onEnrollSuccess() {
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stopping picture capture and removing listeners run on a separate thread, so pausing
		// does not wait on the cameras.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (VelvaLia cam : cameras) {
					if (cam.isGetRealPicMode()) {
						cam.stopOnePicCapture();
					}
					cam.removeAvListener(ActivityMain.this);
					cam.removeIoListener(ActivityMain.this);

				}

			}
		}).start();

		// Only a screen that has devices asks onResume to recheck and reconnect them.
		if (hasDevices) {
			resumeRefresh = true;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		liveViewActive = false;
		// Logs in again on each resume when an account is saved; bindDevice waits for this login.
		loginWeb();
		if (resumeRefresh) {
			// Need re-connect interrupted cameras
			checkDevicesStatus(false, true);
		}

		// The hardware-decode flag is static and shared with VelvaLia, so it is reloaded from the
		// stored setting on every resume.
		VelvaLia.hwDecoding = app.isLiveviewHwDecodeOn();
		// Sends the token and the current camera list to the push server on every resume.
		registerPush();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (debugMode) {
			Log.d(logTag, "onActivityResult(): requestCode=" + requestCode + ", resultCode=" + resultCode);
		}

		// Request 0 takes only a successful result that carries an intent.
		if (requestCode == 0) {
			if ((resultCode == RESULT_OK) && (intent != null)) {
				handleDeviceResult(intent);
			}

		} else if (requestCode == 1) {
			// Get the response when the detail information and setting view is
			// finished.
			if (refreshOnResult) {
				setEditMode(false);
			}

			if (resultCode == RESULT_OK) {
				boolean reConn = false;
				int idx = -1;

				// The settings screen returns the position it edited and whether the camera needs
				// a reconnect.
				idx = intent.getIntExtra("P2PDev_index", -1);
				reConn = intent.getBooleanExtra("needReconnect", false);

				if (idx >= 0) {
					VelvaLia cam = cameras.get(idx);
					cam.addAvListener(ActivityMain.this);
					cam.addIoListener(ActivityMain.this);

					// A reconnect stops a live connection, waits 600 ms on the main thread, then
					// connects again without delay.
					if (reConn) {
						if (cam.isConnected()) {
							cam.stopConnect(false);
							try {
								Thread.sleep(600);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						cam.startConnect(0);
					}

					refreshList();

				}

			} else if (resultCode == 0x0A) {
				// Result 0x0A asks for a countdown: message 5008 with the given number of seconds,
				// 200 by default, runs the timer in MessageHandler.
				if ((intent != null) && (intent.getIntExtra("P2PDev_index", -1) >= 0)) {
					Message msg = new Message();
					int index = intent.getIntExtra("P2PDev_index", -1);
					msg.obj = cameras.get(index);
					msg.what = 5008;

					int iTime = intent.getIntExtra("countdown", 200);
					msg.arg1 = iTime;

					messageHandler.sendMessage(msg);
				}

			}

		} else if (requestCode == 5) {
			if (resultCode == RESULT_OK && intent != null) {
				// When the table was empty before this insert, handleDeviceResult runs first to
				// mark that devices exist.
				if (queryDeviceCount() == 0) {
					handleDeviceResult(intent);
				}

				String cam_name = intent.getStringExtra("cam_name");
				String dev_id = intent.getStringExtra("dev_id1");
				String view_pwd = intent.getStringExtra("view_pwd");
				boolean waitApConnected = intent.getBooleanExtra("waitApConnected", false);

				// Cameras added by the wizard are always created as CameraClient and get the
				// listeners right away.
				VelvaLia cam = new CameraClient(ActivityMain.this);
				cam.setDeviceName(cam_name);
				cam.setDeviceUid(dev_id);
				cam.setAuthPassword(view_pwd);
				cam.addAvListener(ActivityMain.this);
				cam.addIoListener(ActivityMain.this);

				ContentValues cv = new ContentValues();
				cv.put("cam_name", cam_name);
				cv.put("dev_id1", CameraDb.encodeDevId(dev_id));
				cv.put("view_pwd", CameraDb.encodeDevId(view_pwd));

				try {
					// The row id returned by the insert is kept through setRowId. Deletes,
					// updates and indexOfCamera all identify a camera by this value.
					cam.setRowId(CameraDb.insertRow(ActivityMain.this, "TabCameras", cv));
				} catch (Exception ex) {
					String s = "Exception: " + ex.getMessage();
					ToastUtil.showToast(ActivityMain.this, s);
				}

				// If this is the only row, showMainView rebuilds the whole list from the database;
				// otherwise the new camera is added to the end of the list.
				if (queryDeviceCount() <= 1) {
					showMainView();

				} else {
					if (cam.getRowId() >= 0) {
						cam.updateConnectUid();
					}
					cameras.add(cam);
				}

				// A camera still joining its access point gets a 100-second countdown through
				// message 5008 instead of connecting at once.
				if (waitApConnected) {
					Message msg = new Message();
					msg.obj = cameras.get(cameras.size() - 1);
					msg.what = 5008;
					msg.arg1 = 100;
					messageHandler.sendMessage(msg);

				} else {
					cam.startConnect(0);
				}

				Log.d(logTag, "Wizard finish, " + cam_name + " wait AP connected?" + waitApConnected);


			} else if (resultCode == 1) {
				// Result 1 with at most one row left goes through handleDeviceResult as well.
				if (intent != null) {
					if (queryDeviceCount() <= 1) {
						handleDeviceResult(intent);
					}
				}

			}

		}
	}

	/**
	 * Removes the old default channel on Android O and later, then registers the push token and
	 * the camera list on a worker thread.
	 */
	public void registerPush() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// delete the old notification channel
			NotificationManager mgr = getSystemService(NotificationManager.class);
			mgr.deleteNotificationChannel(getString(R.string.default_notification_channel_id));
		}

		try {
			if (debugMode) {
				Log.i(logTag, "checkGCM(): according to " + app.getPreference("key_unique_id_type"));
			}
			String text = app.getPreference("key_unique_id");
			if (text != null) {
				// The preference value is URL-encoded as UTF-8; if it is missing, uniqueId keeps
				// its earlier value.
				uniqueId = URLEncoder.encode(text, "utf-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Register the push token and the cameras at the server.
		new Thread(new Runnable() {
			// serverUtilities is created when the Runnable is built, on the calling thread, before
			// the worker starts.
			ServerUtilities serverUtilities = ServerUtilities.initWithContext(getApplicationContext());
			@Override
			public void run() {
				serverUtilities.registerGcm(ActivityMain.this, uniqueId, new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(Task<InstanceIdResult> task) {
						// A failed token request is logged and ends the registration.
						if (!task.isSuccessful()) {
							Log.w(logTag, "getInstanceId failed", task.getException());
							return;
						}

						// Get new Instance ID token
						String token = task.getResult().getToken();
						String msg = "InstanceID Token received";
						Log.d(logTag, msg);
						// The mapping is sent only with a non-empty token, and it reflects the
						// camera list at the moment the callback runs.
						if (token != null && token.length() > 0) {
							serverUtilities.setToken(token);
							serverUtilities.registerMapping(cameras);
						}
					}
				});
			}
		}).start();

	}

	private Bitmap decodeBitmap(byte[] data) {
		// BitmapFactory returns null for bytes it cannot decode, so cam.snapshot can end up null.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Prints the P2P API version as four bytes, high byte first: 0x01020304 prints as 1.2.3.4.
	 */
	void printApiVersion() {
		int version = PPPP_APIs.ms_verAPI;

		byte[] buf = new byte[4];
		buf[3] = (byte) (version);
		buf[2] = (byte) (version >>> 8);
		buf[1] = (byte) (version >>> 16);
		buf[0] = (byte) (version >>> 24);

		StringBuffer sb = new StringBuffer(instance.getText(R.string.API_ver).toString());

		sb.append(buf[0] & 0x0ff).append('.').append(buf[1] & 0x0ff).append('.').append(buf[2] & 0x0ff).append('.').append(buf[3] & 0x0ff).append("\n");

		System.out.println(sb.toString());
	}

	private void startLiveView(int index) {

		if (index < 0) {
			Log.e(logTag, "startSelectedLiveView, index < 0");
			return;
		}

		VelvaLia cam = cameras.get(index);
		Log.d(logTag, "startSelectedLiveView,  camera name:" + cam.getDeviceName());

		// Streaming is stopped on every other started camera, so only the chosen one streams.
		for (int i = 0; i < cameras.size(); i++) {
			if (cameras.get(i).equals(cam)) {
				continue;
			}
			if (cameras.get(i).isConnectedAndStarted()) {
				Log.w(logTag, cameras.get(i).getDeviceName() + " is video started, set video STOP!!");
				cameras.get(i).stopAv();
			}
		}

		// mediaPaused keeps the snapshot code (message 6 and requestSnapshot) from fetching
		// pictures for this camera while it is in live view.
		if (cam != null)
			cam.mediaPaused = true;

		liveViewMode = 1;
		Intent intent = new Intent();
		intent.putExtra("index", index);
		intent.setClass(ActivityMain.this, cam.isUpgradeSupported()? ActivityScLiveView.class: ActivityLiveView.class);
		// Request code 2 is used for every live-view launch; onResume clears liveViewActive when
		// the screen comes back.
		startActivityForResult(intent, 2);
		liveViewActive = true;
	}

	/**
	 * Returns 0 when the database cannot be opened or counted, which callers treat as having no
	 * devices.
	 */
	private int queryDeviceCount() {
		int count = 0;
		try {
			CameraDb dbHandler = new CameraDb(this);
			count = dbHandler.getCameraCount();
			dbHandler.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return count;
	}

	/**
	 * Logs in only when a non-empty account is saved and the controller is not logged in yet; the
	 * cancel flag is reset first.
	 */
	private void loginWeb() {
		loginCancelled = false;
		OmguardWebController webctrl = WebAccountHelper.getInstance(this);
		String account = WebAccountHelper.getSavedAccount(this);
		String password = WebAccountHelper.getSavedPassword(this);
		if (account != null && account.length() > 0 && !webctrl.isLoggedIn()) {
			webctrl.setListener(this);
			FilteredLog.debug(logTag, "Try to Login Web");
			webctrl.login(account, password);
		}
	}

	/**
	 * Polls every 50 ms until the web login succeeds or fails. A status below -1 sends nothing, -1
	 * sends the record flag as false, and any other value sends true.
	 */
	private void bindDevice(final CameraClient device) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final OmguardWebController webctrl = WebAccountHelper.getInstance(ActivityMain.this);
				String account = WebAccountHelper.getSavedAccount(ActivityMain.this);
				if (account != null && account.length() > 0) {
					while (!webctrl.isLoggedIn() && !loginCancelled) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (!loginCancelled) {
						int retVal = webctrl.getDidStatus(device.getDeviceUid());
						if (retVal >= -1) {
							boolean isBind = false;
							if (retVal!=-1) {

								isBind = true;
							}
							Log.v("JswMain", "DID BIND = " + isBind);
							device.sendRecordFlagCommand(isBind);
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Connections are staggered 50 ms apart by list position (0, 50, 100, ... ms); a picture is
	 * requested only from cameras that are connected and not paused.
	 */
	private void reconnectAllDevices(boolean startAv) {
		if (debugMode) {
			Log.d(logTag, "reconnAllDevices, refresh snapshot:" + startAv);
		}

		VelvaLia.networkAvailable = isNetworkAvailable(null);
		// Connectivity is checked again here instead of reusing the flag just stored.
		if (isNetworkAvailable(null)) {
			int index = 0;
			for (VelvaLia cam : cameras) {
				cam.addAvListener(ActivityMain.this);
				cam.addIoListener(ActivityMain.this);

				cam.startConnect(index * 50);

				if (startAv && cam.isConnected() && !cam.mediaPaused) {
					cam.getOnePicFromRealStream();
				}

				index++;
			}
		} else {
			ToastUtil.showToast(ActivityMain.this, getText(R.string.tips_no_network).toString());
		}
	}

	/**
	 * The optional one-element array receives the active network's type; the result is false when
	 * there is no active network.
	 */
	private boolean isNetworkAvailable(int[] type) {

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetworkInfo != null && type != null) {
			type[0] = activeNetworkInfo.getType();
		}
		return activeNetworkInfo != null;
	}

	private void requestSnapshot(final VelvaLia cam) {
		Log.d(logTag, "startDecodecSnapshot, App in live view?" + liveViewActive + " " + cam.getTag() + " in live view?" + cam.mediaPaused + " hw decode?" + VelvaLia
				.hwDecoding);
		// No decoding while this screen has started a live view with software decoding and the
		// camera is not paused.
		if (liveViewActive && !VelvaLia.hwDecoding && !cam.mediaPaused) {
			return;
		}

		if (cam != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// deliverSnapshot runs on its own thread so the handler is not blocked.
					cam.deliverSnapshot();
				}
			}).start();
		}
	}

    private void stopDevice(final VelvaLia cam) {
		if(cam!=null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Stops single-picture capture off the main thread.
					cam.stopOnePicCapture();
				}
			}).start();
		}

	}

	/**
	 * Marks that devices exist, then deals with the camera whose position came in the result.
	 */
	private void handleDeviceResult(Intent intent) {
		hasDevices = true;
		final int index = intent.getIntExtra("P2PDev_index", -1);
		boolean equalsDefaultPwd = intent.getBooleanExtra("EqualsDefaultPWD", false);
		if (index >= 0) {
			// Cameras with device type 11 or above still on the default password get the change
			// prompt after one second, but only if they are connected by then; one fixed UID is
			// left out.
			if (equalsDefaultPwd && cameras.get(index).getDeviceType() >= 11 && !cameras.get(index).getDeviceUid().equalsIgnoreCase("AHUA-000099-DGCEX")) {
				pendingDevIndex = index;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (cameras.get(index).isConnected()) {
							showDefaultPwdTips();
							Log.v(logTag, "updateUI, device is connected");
						} else {
							Log.v(logTag, "updateUI, device is disconnected");
						}
					}
				}, 1000);
			}

			// With at most one row, the whole list is reloaded; otherwise only this camera is
			// reconnected and the list redrawn.
			if (queryDeviceCount() <= 1) {
				showMainView();
			} else {
				VelvaLia cam = cameras.get(index);
				cam.addAvListener(ActivityMain.this);
				cam.addIoListener(ActivityMain.this);
				if (cam.isConnected()) {
					cam.stopConnect(false);
				}
				cam.startConnect(0);
				refreshList();
			}
		}

		// Bar visibility is adjusted only when the setting button exists and is currently hidden.
		if (settingButton != null && settingButton.getVisibility() == View.INVISIBLE) {
			if (cameras.size() <= 0) {
				setBarVisibility(View.INVISIBLE);
			} else {
				setBarVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Two steps: a notice, then the change dialog for the camera at pendingDevIndex, with the same
	 * checks as the play-click dialog.
	 */
	private void showDefaultPwdTips() {
		new CustomDialogBuilder(this).setTitle(getText(R.string.tips))
				.setContent(getText(R.string.tips_equal_default_pwd))
				.setRightButton(getText(R.string.btn_ok), new OnClickListener() {
					@Override
					public void onClick(View view) {
						final CustomDialogBuilder builder = new CustomDialogBuilder(ActivityMain.this);
						builder.setTitle(getText(R.string.dialog_ModifyDevPasswd));
						builder.setTitleIcon(android.R.drawable.ic_menu_more);

						View view_layout = builder.getLayoutInflater().inflate(R.layout.modify_dev_passwd_sub, null);
						builder.setCustomView(view_layout);

						final LinearLayout layoutOldPwd = (LinearLayout) view_layout.findViewById(R.id.layoutOldPassword);
						final EditText newPassWd = (EditText) view_layout.findViewById(R.id.edtNewPassword);
						final EditText confirmPassWd = (EditText) view_layout.findViewById(R.id.edtConfirmPassword);
						layoutOldPwd.setVisibility(View.GONE);

						builder.setRightButton(getText(R.string.btn_ok), new OnClickListener() {
							@Override
							public void onClick(View v) {

								String oldPwd = defaultPassword;
								String newPwd = newPassWd.getText().toString();
								String confirmPwd = confirmPassWd.getText().toString();

								if (newPwd.length() == 0 || confirmPwd.length() == 0) {
									Toast.makeText(ActivityMain.this, R.string.tips_all_field_can_not_empty, Toast.LENGTH_SHORT).show();
									return;
								}

								if (newPwd.equals(oldPwd)) {
									Toast.makeText(ActivityMain.this, R.string.tips_new_passwords_the_same_as_old, Toast.LENGTH_SHORT).show();
									return;
								}

								if (!newPwd.equals(confirmPwd)) {
									Toast.makeText(ActivityMain.this, R.string.tips_new_passwords_do_not_match, Toast.LENGTH_SHORT).show();
									return;
								}

								VelvaLia cam = cameras.get(pendingDevIndex);
								cam.addAvListener(ActivityMain.this);
								cam.addIoListener(ActivityMain.this);
								if (cam != null) {
									if (cam.changePassword(oldPwd.getBytes(), newPwd.getBytes()) > 0) {
										newPassword = newPwd;
										builder.dismiss();
									} else {
										ToastUtil.showToast(ActivityMain.this, getText(R.string.tips_connection_full).toString());
										builder.dismiss();
									}
								}
							}
						});
						builder.show();
					}
				}).show();
	}

	/**
	 * Order matters: notifications are cleared and models saved, then each camera is detached and
	 * stopped before both P2P layers shut down and the activity finishes.
	 */
	protected void exitApp() {
		if (debugMode) {
			Log.d(logTag, "exitApp(): ");
		}

		cancelNotifications();
		saveCameras();

		for (VelvaLia cam : cameras) {
			cam.removeAvListener(ActivityMain.this);
			cam.removeIoListener(ActivityMain.this);
			cam.stopConnect(true);
		}

		VelvaLia.deinitPppp();
		CameraClient.deinitPppp();

		finish();
	}

	/**
	 * Returns the position of the first camera with the same row id; for a null camera or an empty
	 * list it gives -1.
	 */
	private int indexOfCamera(VelvaLia cam) {
		if (cam == null)
			return -1;

		int index = -1;
		for (VelvaLia c : cameras) {
			++index;
			if (c.getRowId() == cam.getRowId()) {
				break;
			}
		}

		return index;
	}

	/**
	 * Uses the buttons bound by bindViews; in the empty layout they are not set.
	 */
	void setBarVisibility(int view) {
		settingButton.setVisibility(view);
		reconnButton.setVisibility(view);
	}

	/**
	 * Makes sure TabPara has a row: if none exists, it inserts one with an empty PIN; otherwise it
	 * reads the id from column 0 and the decoded PIN from column 1 of the first row.
	 */
	void loadParaRecord() {
		int nNum = 0;

		// ---------------------------------------------------------------
		// Load the TabPara table record information.

		try {
			CameraDb dbHnd = new CameraDb(this);
			nNum = dbHnd.getParaCount();
			System.out.println(" getCountFromTabPara(), nNum=" + nNum);
			dbHnd.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (nNum <= 0) {
			ContentValues cv = new ContentValues();
			cv.put("pin_code", "");

			try {
				tabParaId = CameraDb.insertRow(ActivityMain.this, "TabPara", cv);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			System.out.println(" getCountFromTabPara(), m_tabPara_id=" + tabParaId);
			// A new row means no lock, so pinCode is empty and onCreate skips the PIN dialog.
			pinCode = "";

			return;
		}

		CameraDb dbHandler = new CameraDb(this);
		Cursor cursor = null;
		try {
			cursor = dbHandler.queryPara();
			if (cursor.moveToNext()) {
				tabParaId = cursor.getLong(0);
				pinCode = CameraDb.decodeDevId(cursor.getString(1));
			}

		} catch (Exception ex) {
			ex.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (dbHandler != null) {
				dbHandler.close();
			}
		}

	}

	void showEmptyView() {
		// The empty layout has only the add button; the setting and reconnect buttons are left as
		// they were.
		setContentView(R.layout.main_0dev);

		addButton = (Button) findViewById(R.id.img_add_device);
		addButton.setOnClickListener(addDeviceClick);
		addButton.setOnLongClickListener(addDeviceLongClick);
	}

	/**
	 * The order is required: the layout must exist before bindViews creates the adapter, and the
	 * adapter before loadCameras refreshes it.
	 */
	void showMainView() {
		setContentView(R.layout.main);

		bindViews();
		loadCameras();
		setBarVisibility(View.VISIBLE);
		buildOptionsMenu();
	}

	void showEmptyViewDelayed(long delay) {
		// The Handler is created on the calling thread, so the layout swap runs there after the
		// delay.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showEmptyView();
			}
		}, delay);
	}

	private Button addButton;
	private Button settingButton;
	private Button reconnButton;
	private Button infoButton;

	private void bindViews() {
		addButton = (Button) findViewById(R.id.img_add_device);
		addButton.setOnClickListener(addDeviceClick);
		addButton.setOnLongClickListener(addDeviceLongClick);

		settingButton = (Button) findViewById(R.id.img_setting);
		settingButton.setOnClickListener(settingClick);
		settingButton.setOnLongClickListener(settingLongClick);

		reconnButton = (Button) findViewById(R.id.img_reconn);
		reconnButton.setOnClickListener(reconnClick);

		infoButton = (Button) findViewById(R.id.img_info);
		infoButton.setOnClickListener(infoClick);

		// A new adapter is created each time the main layout is set, and camList always points at
		// the current one.
		camAdapter = new DevListAdapter(this);
		camList = (ListView) findViewById(R.id.lst_cams);
		camList.setAdapter(camAdapter);
		camList.setOnItemLongClickListener(itemLongClickListener);
		camList.setOnScrollListener(scrollListener);
	}

	private void loadCameras() {
		if (debugMode) {
			Log.i(logTag, "loadCameras");
		}

		// Existing connections are stopped and the list cleared first, so reloading never leaves
		// duplicates or orphaned connections.
		if (!cameras.isEmpty()) {
			if (debugMode) {
				Log.w(logTag, "Stop all devices connection and clear devices list!!");
			}

			for (VelvaLia c : cameras) {
				c.stopConnect(true);
			}
			cameras.clear();
		}

		CameraDb dbHandler = new CameraDb(this);

		try {
			Cursor cursor = dbHandler.queryCameras();

			int nTotal = 0;
            while (cursor.moveToNext()) {
				String devId = CameraDb.decodeDevId(cursor.getString(2));
				boolean isNoid = CameraClient.isNullOrEmpty(devId);
				VelvaLia cam = isNoid ? new VelvaLia(ActivityMain.this) : new CameraClient(ActivityMain.this);
				// Cursor columns used here are: 0 row id (kept through setRowId), 1 name, 2
				// encoded UID, 5 encoded password, 6 snapshot blob, 7 model. A camera with a UID is
				// a CameraClient; an empty or null UID creates a plain VelvaLia.
				cam.setRowId(cursor.getLong(0));
                cam.setDeviceName(cursor.getString(1));
				cam.setDeviceUid(devId);
				cam.setAuthPassword(CameraDb.decodeDevId(cursor.getString(5)));

                byte[] blob = cursor.getBlob(6);
				// A missing or empty blob leaves the snapshot null, and getView then shows the
				// 16:9 placeholder.
				cam.snapshot = (blob == null || blob.length <= 0) ? null :
						cam.isUpgradeSupported() ? decodeBitmap(blob) : decodeBitmap(blob);

				String model = cursor.getString(7);
				// With no stored model, upgrade-capable cameras get an empty model; with one, it
				// is parsed into the device configuration and, for those cameras, kept as
				// deviceModel.
				if (model == null) {
				    if (cam.isUpgradeSupported()) {
				        cam.deviceModel = "";
				    }
                } else {
                    cam.deviceConfig.parseModel(model);
                    if (cam.isUpgradeSupported()) {
                        cam.deviceModel = model;
                    }
                }

				cam.updateConnectUid();

				cam.addAvListener(ActivityMain.this);
				cam.addIoListener(ActivityMain.this);

				// Each camera starts 50 ms after the previous one, and mediaPaused is cleared so
				// snapshot requests are allowed again.
				cam.startConnect(nTotal * 50);
				cam.mediaPaused = false;
				cameras.add(cam);

				++nTotal;
			}
			cursor.close();
			dbHandler.close();
			refreshList();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes only the model column back, by row id; cameras with an empty model are skipped.
	 */
	private void saveCameras() {
        for (VelvaLia cam : cameras) {
            if (cam.deviceModel.length() == 0) continue;

            ContentValues cv = new ContentValues();
            cv.put("reserv1", cam.deviceModel);// Update the model.

            try {
                CameraDb.updateRow(ActivityMain.this, "TabCameras", cv, (int) cam.getRowId());
            } catch (Exception ex) {
                String s = "Exception: " + ex.getMessage();
                ToastUtil.showToast(ActivityMain.this, s);
            }
        }
	}

	private void clearDeviceTable() {
		// With an empty list the tables are left as they are.
		if (cameras.size() == 0)
			return;
		try {
			CameraDb.recreateTables(ActivityMain.this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void saveAllCameras() {
        if (cameras.size() == 0)  return;
        // The tables are recreated first and every camera is then inserted again in current list
        // order, which is how a drag reorder persists. Each insert creates a new row, whose id
        // the camera keeps. With an empty list, nothing is cleared or written.
        clearDeviceTable();

        for (VelvaLia cam : cameras) {
            ContentValues cv = new ContentValues();
            cv.put("cam_name", cam.getDeviceName());
            cv.put("dev_id1", CameraDb.encodeDevId(cam.getDeviceUid()));
            cv.put("view_pwd", CameraDb.encodeDevId(cam.getAuthPassword()));
            // The model goes in with the other columns, so a reorder keeps it.
            cv.put("reserv1", cam.deviceModel);

            try {
                cam.setRowId(CameraDb.insertRow(ActivityMain.this, "TabCameras", cv));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
	}

	/**
	 * Built only once; action ids are 1 PIN lock, 2 notifications, 3 about, 4 hardware decoding
	 * and 5 web storage, and the listener branches on these ids.
	 */
	private void buildOptionsMenu() {
		if (popupMenu != null)
			return;

		final QuickActionItem pinCodeItem = new QuickActionItem(1, getText(R.string.menu_title_pin_lock).toString(), null);// PIN lock
		final QuickActionItem notifyItem = new QuickActionItem(2, getText(R.string.optEventNotify).toString(), null);// Enable Event
		final QuickActionItem decodeItem = new QuickActionItem(4, getText(R.string.txtVideoHwDecodeEnable).toString(), null);// HW Decode
		final QuickActionItem aboutItem = new QuickActionItem(3, getText(R.string.optAbout).toString(), null);// About APP
		final QuickActionItem webAccountItem = new QuickActionItem(5, getText(R.string.sc_title_storage).toString(), null);

		popupMenu = new QuickActionPopup(this, 1);
		popupMenu.addItem(pinCodeItem);

        // The notification item is left out for the app whose name equals appFlavorName.
        if (!(getText(R.string.app_name).toString().equals(appFlavorName))) {
            popupMenu.addItem(notifyItem);
        }

		popupMenu.addItem(decodeItem);
		popupMenu.addItem(aboutItem);
		popupMenu.addItem(webAccountItem);

		popupMenu.setOnActionSelectedListener(new QuickActionPopup.OnActionSelectedListener() {

			@Override
			public void onActionSelected(QuickActionPopup source, int pos, int actionId) {

				if (actionId == 1) {
					Intent intent = new Intent();
					intent.setClass(ActivityMain.this, ActivityPasscodeLock.class);
					startActivity(intent);

				} else if (actionId == 5) {
					startActivity(new Intent(ActivityMain.this, WebManageActivity.class));

				} else if (actionId == 2) {
					CustomDialogBuilder builder = new CustomDialogBuilder(ActivityMain.this);
					builder.setTitle(getText(R.string.notify_setting));

					View view_layout = builder.getLayoutInflater().inflate(R.layout.checked_textview, null);

					TextView textView = (TextView) view_layout.findViewById(R.id.textView);
					textView.setText(R.string.enable_event_nofity2);
					final CheckBox checkBox = (CheckBox) view_layout.findViewById(R.id.checkBox);
					// The flag is reloaded from the preference before the dialog shows it.
					notifyOn = app.isGcmNotificationOn();
					checkBox.setChecked(notifyOn);

					builder.setCustomView(view_layout);

					builder.setLeftButton(getText(R.string.btn_cancel), null);

					builder.setRightButton(getText(R.string.btn_ok), new OnClickListener() {
						@Override
						public void onClick(View arg0) {

							// The choice is applied only when OK is pressed; Cancel keeps both the
							// flag and the preference.
							if (checkBox.isChecked()) {
								System.out.println("AlertDialog checked");
								notifyOn = true;
								app.setGcmNotificationOn(true);
							} else {
								System.out.println("AlertDialog unchecked");
								notifyOn = false;
								app.setGcmNotificationOn(false);
							}
						}
					});
					builder.show();

				} else if (actionId == 4) {
					CustomDialogBuilder builder = new CustomDialogBuilder(ActivityMain.this);
					builder.setTitle(getText(R.string.txtVideoHwDecodeEnable));

					View view_layout = builder.getLayoutInflater().inflate(R.layout.checked_textview, null);

					TextView textView = (TextView) view_layout.findViewById(R.id.textView);
					textView.setText(R.string.txtVideoHwDecodeEnable);
					final CheckBox checkBox = (CheckBox) view_layout.findViewById(R.id.checkBox);
					checkBox.setChecked(app.isLiveviewHwDecodeOn());

					builder.setCustomView(view_layout);

					builder.setLeftButton(getText(R.string.btn_cancel), null);

					builder.setRightButton(getText(R.string.btn_ok), new OnClickListener() {
						@Override
						public void onClick(View arg0) {

							if (checkBox.isChecked()) {
								System.out.println("AlertDialog HwAccelerate checked");
								// The shared decoding flag changes only when the preference was
								// saved successfully.
								if (app.setLiveviewHwDecodeOn(true)) {
									VelvaLia.hwDecoding = true;// OK
								}

							} else {
								System.out.println("AlertDialog HwAccelerate unchecked");
								if (app.setLiveviewHwDecodeOn(false)) {
									VelvaLia.hwDecoding = false;// OK
								}

							}
						}
					});
					builder.show();

				} else if (actionId == 3) {
					String strTitle = String.format("%s", getText(R.string.app_name).toString());
					String strMsg = versionName;
					String netInfo = null;

					// Network details come from the first camera only, and only in debug mode or
					// when netInfoEnabled is set.
					if ((debugMode || netInfoEnabled) && cameras.size() > 0) {
						st_PPPP_NetInfo st = cameras.get(0).detectNetwork();
						if (st != null) {
							netInfo = "\nLan IP:" + st.getMyLanIP() + "\nWan IP:" + st.getMyWanIP() + "\nNAT Type:" + st.getNatType();
						}
					}

					AboutDialog aboutDialog = new AboutDialog(ActivityMain.this, strTitle, strMsg, netInfo);
					aboutDialog.show();

				}
			}
		});

		popupMenu.setDismissCallback(new QuickActionPopup.DismissCallback() {

			@Override
			public void onDismissed() {
			}
		});
	}

	/**
	 * Add and reconnect are disabled while editing; refreshing the list makes getView swap the row
	 * listeners.
	 */
	private void setEditMode(boolean editMode) {
		this.editMode = editMode;
        if (this.editMode) {
            addButton.setEnabled(false);
            reconnButton.setEnabled(false);
		} else {
            addButton.setEnabled(true);
            reconnButton.setEnabled(true);
		}
		refreshList();
	}

	/****************************************************************************
	 * functions for Refresh all devices status
	 ****************************************************************************/
	private void checkDevicesStatus(boolean forceReconnect, boolean fetchSnapshot) {
        refreshList();
        if (cameras.size() > 0) {
            for (VelvaLia cam : cameras) {
                boolean reporting = cam.isConnected();
                FilteredLog.verbose(logTag, "checkAllDevicsStatus, " + cam.getTag() + " isConnected:" + reporting + " isAuthorize:" + cam
                        .isAuthorized() + " isRecvIOCtrlAliv:" + cam.isRecvIoCtrlAlive());
                if (cam.isConnected()) {

                    if (cam.isUpgradeSupported() && ((CameraClient) cam).isSensorOrRvdpDevice()) {
                        bindDevice((CameraClient) cam);
                    }

                    if (!cam.isRecvIoCtrlAlive()) {
                        Log.e(logTag, "checkAllDevicsStatus, " + cam.getTag() + " is connected but recvIoCtrl not alive....!!!");
                    }

                    if (cam.statusCode == 5006) cam.stopConnect(true);
                }
            }
        }

        // Every camera is then reconnected, with a snapshot fetch when asked for.
        reconnectAllDevices(fetchSnapshot);
	}

    /****************************************************************************
    * update the list view cameras data and status
    ****************************************************************************/
    final void refreshList() {
        if (camAdapter != null) camAdapter.notifyDataSetChanged();
    }

	private class PinTextWatcher implements TextWatcher {
		public PinTextWatcher() {
			// Focus moves to the hidden input as soon as the watcher is created.
			pinHiddenInput.requestFocus();
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Each non-empty change of up to four characters fills the next box and advances
			// pinIndex. Typing "1234" fills boxes 0 to 3 and, on the fourth, posts message 6000
			// after 200 ms.
			if (s.length() == 0)
				return;

			// The change that follows a delete is consumed here, so the index that the key
			// listener lowered is not raised again.
			if (pinSkipNext) {
				pinSkipNext = false;
				return;
			}

			int len = s.toString().length();
			if (len <= 4) {
				pinBoxes[pinIndex].setText("0");
				pinIndex++;
			}

			if (len == 4) {
				messageHandler.sendEmptyMessageDelayed(6000, 200);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	}

/**
 * Runs every camera callback, the countdown and the PIN check on the main thread; currentCamera is
 * reset from msg.obj on each message.
 */
class MessageHandler extends Handler {
    final ActivityMain activity;
    VelvaLia currentCamera = null;

    MessageHandler(final ActivityMain main) {
        this.activity = main;
    }

    @Override
    public void handleMessage(Message msg) {
        byte[] data = null;
        // Each message must carry a VelvaLia or null in obj, or this cast throws.
        currentCamera = (VelvaLia) msg.obj;
        // Bundled bytes are present only for messages sent through onDataReceived with data.
        Bundle msgData = msg.getData();
        if (msgData != null) {
            data = msgData.getByteArray("data");
        }
        SessionHeader sh;
        switch (msg.what) {
            // For message 6 (logged as DEVINFO_RESP), a camera with no snapshot that is not in
            // live view fetches one picture on a worker thread; sensor or rvdp devices are bound
            // as well.
            case 6:
                Log.d(this.activity.logTag, "DEVINFO_RESP " + this.currentCamera.getTag() + " snapshot is null?" + (this.currentCamera.snapshot == null) + " bEnterLiveView?" + this.currentCamera.mediaPaused);
                if (this.currentCamera != null && this.currentCamera.snapshot == null && !this.currentCamera.mediaPaused) {
                    final VelvaLia picCam = this.currentCamera;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            picCam.getOnePicFromRealStream();
                        }
                    }).start();
                }
                if (this.currentCamera != null && this.currentCamera.isUpgradeSupported() && ((CameraClient) this.currentCamera).isSensorOrRvdpDevice()) {
                    this.activity.bindDevice((CameraClient) this.currentCamera);
                }
                break;
            case 12:
                if (data != null) {
                    // Camera index and event type come from the session header parsed from the
                    // payload.
                    sh = new SessionHeader(data);
                    int camIndex = sh.getCamIndex();
                    int eventType = sh.getEventType();
                    Log.v(this.activity.logTag, this.currentCamera.getTag() + " IOCTRL_TYPE_EVENT_NOTIFY, type:" + eventType + " GCM used?" + ActivityMain.showHints);
                    // Only event types up to 2 are handled, and only while event notices are
                    // enabled.
                    if (eventType <= 2 && ActivityMain.notifyOn) {
                        // Reads a four-byte value at offset 16 as seconds and turns it into
                        // milliseconds for the notification time.
                        long time_stamp = ByteUtils.readInt(data, 16) & ~0;
                        if (!ActivityMain.showHints) {
                            this.activity.showEventNotification(this.currentCamera, camIndex, eventType, time_stamp * 1000L);
                        }
                    }
                }
                break;
            case 22:
                if (data != null) {
                    // A first byte of 0 counts as success: the pending password is stored on the
                    // camera and written to its row.
                    if (data[0] == (byte) 0 && this.currentCamera != null) {
                        this.currentCamera.setAuthPassword(this.activity.newPassword);
                        ContentValues camera = new ContentValues();
                        camera.put("view_pwd", CameraDb.encodeDevId(this.activity.newPassword));
                        try {
                            // The row is keyed by getRowId() cast to int. A database failure is
                            // only printed, and the in-memory password stays changed.
                            CameraDb.updateRow(this.activity, "TabCameras", camera, (int) this.currentCamera.getRowId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Any other first byte is only logged, and the camera keeps its old password.
                    if (data[0] != (byte) 0) {
                        Log.e(this.activity.logTag, "SETPASSWORD_RESP, " + this.activity.getText(R.string.tips_fail_set_password).toString());
                    }
                }
                break;
            case 189:
                // Message 189 only redraws the list.
                this.activity.refreshList();
                break;
            case 225:
                if (data != null && this.currentCamera != null) {
                    ((CameraClient) this.currentCamera).setBatteryMode(data[0] & 255);
                    this.activity.camAdapter.notifyDataSetChanged();
                }
                break;
            // connection state changes all end in the same status update
            case 5001:
            case 5003:
            case 5004:
            case 5005:
            case 5006:
            case 5009:
                // A closed session first runs abnormal-disconnect handling; if that leaves the
                // camera at 5004, handling ends here without a refresh.
                if (this.currentCamera != null && msg.what == 5006) {
                    Log.e(this.activity.logTag, "SESSION_CLOSED " + this.currentCamera.connectUid + " will abnormalDisconn");
                    this.currentCamera.onAbnormalDisconnect();
                    if (this.currentCamera.statusCode == 5004) {
                        return;
                    }
                }
                if (this.currentCamera != null && msg.what == 5004) {
                    Log.e(this.activity.logTag, "CONNECT_WRONG_PWD " + this.currentCamera.connectUid + " will abnormalDisconn");
                }
                if (this.currentCamera != null) {
                    // The status cell is updated directly only when the camera is not counting
                    // down.
                    if (!this.currentCamera.connectReady) {
                        updateCameraStatus(this.currentCamera, msg.what, 0);
                    }
                    // Connecting ends any countdown: the flag is cleared, the timer cancelled and
                    // the cell updated. The camera's clock is then set, through sendDateTime for
                    // upgrade-capable cameras and otherwise as seconds since the epoch.
                    if (msg.what == 5009) {
                        if (this.currentCamera.connectReady) {
                            this.currentCamera.connectReady = false;
                            if (this.activity.extraAdapter != null) {
                                this.activity.extraAdapter.cancel();
                                this.activity.extraAdapter = null;
                            }
                            updateCameraStatus(this.currentCamera, msg.what, 0);
                        }
                        if (this.currentCamera.isUpgradeSupported()) {
                            ((CameraClient) this.currentCamera).sendDateTime();
                        } else {
                            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
                            this.currentCamera.setAppTime(calendar.getTimeInMillis() / 1000);
                        }
                    } else {
                        // Any state other than connected drops the snapshot, so the row shows a
                        // blank image.
                        this.currentCamera.snapshot = null;
                    }
                    this.activity.refreshList();
                }
                break;
            case 5007:
                if (this.currentCamera != null) {
                    Log.e(this.activity.logTag, this.currentCamera.connectUid + " CONN_INFO_NOT_INITIALIZED");
                    // Re-initialising runs on a new thread, and reconnecting every camera is then
                    // posted back to this handler; the case returns without a list refresh.
                    final VelvaLia lostCam = this.currentCamera;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            lostCam.onAbnormalDisconnect();
                            VelvaLia.initPppp();
                            MessageHandler.this.post(new Runnable() {
                                @Override
                                public void run() {
                                    MessageHandler.this.activity.reconnectAllDevices(true);
                                }
                            });
                        }
                    }).start();
                }
                return;
            // Stops the camera and marks it as counting down. The timer runs countdown × 1000 ms
            // with 1 s ticks; len starts two below the countdown, e.g. 100 shows 98 first.
            case 5008:
                if (this.currentCamera != null) {
                    final VelvaLia tmpCam2P = this.currentCamera;
                    final int countdown = msg.arg1;
                    tmpCam2P.stopConnect(true);
                    tmpCam2P.connectReady = true;
                    Log.d(this.activity.logTag, "Start countdown timer");
                    this.activity.extraAdapter = new SnapshotCountDownTimer((long) (countdown * 1000), 1000L) {
                        int len = countdown - 2;

                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (MessageHandler.this.activity.debugMode) {
                                Log.v(MessageHandler.this.activity.logTag, "Countdown timer:" + this.len + " bWaitApConnected?" + tmpCam2P.connectReady);
                            }
                            // If 5009 has cleared connectReady, the timer cancels itself;
                            // otherwise it writes the remaining seconds into the cell.
                            if (tmpCam2P.connectReady) {
                                updateCameraStatus(tmpCam2P, 5008, this.len);
                            } else {
                                cancel();
                                MessageHandler.this.activity.refreshList();
                            }
                            this.len--;
                        }

                        @Override
                        public void onFinish() {
                            // When the countdown ends, the flag is cleared and a connection
                            // starts.
                            tmpCam2P.connectReady = false;
                            tmpCam2P.startConnect(0);
                            MessageHandler.this.activity.refreshList();
                        }
                    }.start();
                    // Separately from the timer, a connect attempt is also posted for 50 seconds
                    // later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tmpCam2P.startConnect(0);
                        }
                    }, 50000L);
                }
                return;
            // A one-picture timeout is only logged in debug mode.
            case 5214:
                if (this.activity.debugMode) {
                    Log.d(this.activity.logTag, "handler, " + this.currentCamera.getTag() + " GET_ONE_PIC_TIMEOUT");
                }
                return;
            case 5215:
                // A decode request is passed on to requestSnapshot, which may skip it during live
                // view.
                if (this.currentCamera != null) {
                    if (this.activity.debugMode) {
                        Log.d(this.activity.logTag, "handler, " + this.currentCamera.getTag() + " SNAPSHOT_DECODE decodeSnapshot...");
                    }
                    this.activity.requestSnapshot(this.currentCamera);
                }
                return;
            case 5216:
                if (this.activity.debugMode) {
                    Log.d(this.activity.logTag, "handler, " + this.currentCamera.getTag() + " UPDATE_LAST_PIC_FROM_STREAM stopGetSnapshot...");
                }
                // Upgrade-capable cameras end their single-picture capture once a picture has
                // arrived.
                if (this.currentCamera != null && this.currentCamera.isUpgradeSupported()) {
                    this.activity.stopDevice(this.currentCamera);
                }
                this.activity.refreshList();
                return;
            case 6000:
                // The hidden input holds the typed PIN; the stored code keeps its flag digit in
                // front, so only substring(1) is compared. On a mismatch the four boxes and the
                // input are cleared and the dialog stays open.
                String str = this.activity.pinHiddenInput.getText().toString();
                if (ActivityMain.pinCode.length() <= 1 || !ActivityMain.pinCode.substring(1).equals(str)) {
                    this.activity.pinIndex = 0;
                    for (int i = 0; i < 4; i++) {
                        this.activity.pinBoxes[i].setText("");
                    }
                    this.activity.pinHiddenInput.setText("");
                    ToastUtil.showToast(this.activity, this.activity.getText(R.string.pin_lock_wrong_pin).toString());
                    return;
                }
                // After a correct PIN the keyboard is hidden, the dialog dismissed and the devices
                // loaded.
                if (this.activity.pinHiddenInput != null) {
                    ((InputMethodManager) this.activity.getSystemService("input_method")).hideSoftInputFromWindow(this.activity.pinHiddenInput.getWindowToken(), 0);
                }
                this.activity.getWindow().setSoftInputMode(3);
                this.activity.pinLockDialog.dismiss();
                this.activity.firstLoadAllDevs();
                return;
            default:
        }
    }

    /**
     * Updates only rows that are on screen, matching them by the position tag and the camera
     * object; other rows pick up the state on their next getView.
     */
    protected void updateCameraStatus(VelvaLia camera, int code, int nLeft) {
        if (ActivityMain.showHints && ActivityMain.pendingRefresh) {
            ActivityMain.pendingRefresh = false;
        }
        for (int i = 0; i < this.activity.camList.getChildCount(); i++) {
            View cell = this.activity.camList.getChildAt(i);
            Integer tag = (Integer) ((LinearLayout) cell.findViewById(R.id.layout_cam1)).getTag();
            // A row without a position tag stops the whole scan, not just that row.
            if (tag == null) {
                Log.e(this.activity.logTag, "doMessage, camera layout not found.");
                return;
            }
            int idx = tag.intValue();
            if (idx >= 0 && ActivityMain.cameras.get(idx) == camera) {
                FilteredLog.verbose(this.activity.logTag, "doMessage, " + camera.getTag() + " codeInfo=" + code + ", curDev connInfo=" + camera.statusCode);
                TextView statusInfo = (TextView) cell.findViewById(R.id.cam_status1);
                // A countdown shows "N seconds"; other codes use the same color, power-saving and
                // text rules as getView.
                if (code == 5008) {
                    statusInfo.setTextColor(this.activity.getResources().getColor(R.color.status_text));
                    statusInfo.setText(this.activity.getText(R.string.info_connect_countdown).toString() + " " + nLeft + " " + this.activity.getText(R.string.info_second).toString());
                } else {
                    statusInfo.setTextColor(ActivityMain.getStatusColor(this.activity.context, code));
                    if (camera.isUpgradeSupported() && ((CameraClient) camera).isSensorOrRvdpDevice()
                            && (camera.statusCode == 5005 || camera.statusCode == 5006 || camera.statusCode == 5003 || camera.statusCode == 5004)) {
                        statusInfo.setText(this.activity.getText(R.string.info_power_saving_mode));
                    } else {
                        statusInfo.setText(ActivityMain.getStatusText(this.activity.context, code));
                    }
                }
                // A positive auth status always ends with the wrong-password text, after any other
                // text.
                if (camera.getAuthStatus() > 0) {
                    statusInfo.setTextColor(this.activity.getResources().getColor(R.color.status_disconnected));
                    statusInfo.setText(this.activity.getText(R.string.info_connect_wrong_pwd));
                }
                break;
            }
        }
    }
}
}
