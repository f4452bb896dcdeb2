/*
 * Screen for adding a new camera or editing a saved one. It validates the name, device id and view
 * password, writes the row through CameraDb and returns the camera's index and reconnect flags to
 * the caller. It also offers helpers to fill the id: a LAN search list, a Wi-Fi access point
 * picker on long press, and a QR scan. Admin login gates the advanced settings screen and arm
 * changes. Device replies reach onDataReceived and are posted to messageHandler. The handler reads
 * the AdminState kept by setState, which also drives waitDialog and stateTimer.
 */
package com.vallenor.security.gcm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dialog.CustomDialogBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchLAN_Result;
import com.p2p.device.ControlState;
import com.p2p.device.LoginRecord;
import com.velvalia.DataCallback;
import com.velvalia.VelvaLia;
import com.zenrelin.OmguardWebController;
import com.zenrelin.WebAccountHelper;
import com.zenrelin.wizard.FirstGuideOnActivity;
import com.melvenia.KeyUtils.KeyValidator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ActivitySetting extends Activity implements DataCallback
{
	private String logTag = ActivitySetting.class.getSimpleName();
	/**
	 * These flags only gate logging; verbose handler and timer output needs both flags true.
	 */
	private boolean debugEnabled = false;
	private boolean verboseEnabled = false;

	/**
	 * Set in onCreate so the static finishActivityDelayed can reach this activity.
	 */
	static public Activity instance = null;
	private Context context;

	/**
	 * Compared with the view password of a newly inserted camera to fill the EqualsDefaultPWD
	 * result extra.
	 */
	private String defaultSecurityPsw;

	/**
	 * Written only by setState, and onCreate sets START first. The handler, onStop, the timeout
	 * timer and the modify dialog's dismiss listener read it to decide what a device reply or
	 * event means.
	 */
	private AdminState state = null;

	/**
	 * True when the launching intent carried any extras, even if the index in them is out of
	 * range.
	 */
	private boolean editMode = false;
	/**
	 * Set by the save path when the id or view password differs from the device's current value,
	 * then returned as the needReconnect extra.
	 */
	private boolean needReconnect = false;
	/**
	 * Local copy of the arm state. A status reply replaces it, an accepted change reply flips it,
	 * and armListener requests its opposite.
	 */
	private boolean armed = false;
	/**
	 * Siren values come from the arm status reply and are passed on to ActivitySettingAdvanced.
	 */
	private int sirenVolume = 0;
	private int sirenDuring = 0;
	/**
	 * The camera being edited, taken from ActivityMain.cameras, or a fresh object for a new entry.
	 * Every device call on this screen goes through it.
	 */
	private com.velvalia.VelvaLia device = null;
	/**
	 * Index into ActivityMain.cameras read from the intent; stays -1 in add mode.
	 */
	private int devIndex = -1;


	private Bitmap qrBitmap = null;

	/**
	 * Admin password most recently sent by authListener, held until the login reply so it can be
	 * compared with the default. The reply handler clears it after reading it.
	 */
	private String pendingAdminPsw = null;
	/**
	 * The admin password dialog currently shown, shared by the advanced-settings and arm flows.
	 * Handler replies and the session-closed event dismiss it.
	 */
	private CustomDialogBuilder authDialog = null;


	/**
	 * True means no advanced screen launch is owed. authListener's OK sets it false after sending
	 * the login, and the reply handler sets it true when it starts the advanced screen. Each
	 * successful login therefore opens the screen at most once.
	 */
	private boolean authPending = true;
	/**
	 * Backing list for LanListAdapter, refilled by the search dialog.
	 */
	private List<SearchLAN_Result> lanResults = new ArrayList<SearchLAN_Result>();

	// WIFI
	private static List<ScanResult> scanResults = new ArrayList<ScanResult>();
	private static List<WifiConfiguration> configuredNetworks = new ArrayList<WifiConfiguration>();
	/**
	 * Assigned by the long-press listener before scanWifiAp runs; scanWifiAp and the connect click
	 * rely on it being set.
	 */
	private static WifiManager wifiManager;
	/**
	 * Shown while Wi-Fi is being switched on; dismissed when MSG_DISMISS_DIALOG arrives.
	 */
	private ProgressDialog wifiProgressDialog = null;
	private static WifiInfo connectedWifiInfo;

	/**
	 * Created in onCreate. setState shows it while a login is being sent and dismisses it in other
	 * states.
	 */
	private ProgressDialog waitDialog = null;
	/**
	 * Ten-second timeout with one-second ticks, started together with waitDialog for the login
	 * wait.
	 */
	private StateTimeoutTimer stateTimer = new StateTimeoutTimer(10 * 1000, 1000);

	private TextView cancelButton;
	private TextView saveButton;
	private Button advanceButton;
	private TextView searchButton;
	private EditText viewPasswordEdit;
	private ImageView armImage;
	private CheckBox emailCheck;
	private CheckBox eventNotifyCheck;
	private ImageView barcodeImage;
	private EditText camNameEdit;
	private EditText devIdEdit;
	private TableRow emailRow;
	private TableRow eventNotifyRow;
	private LinearLayout advanceLayout;
	private TableRow disarmRow;
	/**
	 * Set on save only when ActivityMain.showHints is on, together with
	 * ActivityMain.pendingRefresh.
	 */
	public static String lastDevId;

	/**
	 * Checks run in a fixed order: name, non-empty id, at least 15 characters, three groups of 4,
	 * 6 and 5 characters after formatDevId, key validity when netInfoEnabled is off, a non-empty
	 * password, then the duplicate check. The first failure shows one tip dialog and stops. Only
	 * when all pass is the confirmation dialog shown.
	 */
	private View.OnClickListener saveListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			final String camName = camNameEdit.getText().toString().trim();
			// isValid is computed on the trimmed, upper-cased text before formatDevId inserts
			// separators.
			String dev_id1 = devIdEdit.getText().toString().trim().toUpperCase();
			boolean isValid = KeyValidator.isValidKey(dev_id1);

			if(camName.length()<=0) {
				new CustomDialogBuilder(context)
					    .setTitle(getText(R.string.tips))
					    .setContent(getText(R.string.tips_input_camname))
					    .setLeftButton(getText(R.string.btn_ok), null)
					    .show();
			}
			else if(dev_id1.length()<=0) {
				new CustomDialogBuilder(context)
					    .setTitle(getText(R.string.tips))
					    .setContent(getText(R.string.tips_input_devid))
					    .setLeftButton(getText(R.string.btn_ok), null)
					    .show();
			}
			else if(dev_id1.length()<15) {
				// Length is measured on the raw text, so both "ABCD123456ABCDE" and
				// "ABCD-123456-ABCDE" pass this check.
				new CustomDialogBuilder(context)
					    .setTitle(getText(R.string.tips))
					    .setContent(getText(R.string.tips_did_15_char))
					    .setLeftButton(getText(R.string.btn_ok), null)
					    .show();
			}
			else {
				// formatDevId rebuilds the separators from letter/digit boundaries; for example
				// "ABCD123456ABCDE" becomes "ABCD-123456-ABCDE".
				dev_id1 = formatDevId(dev_id1.getBytes());
				String[] id_segs = dev_id1.split("-");
				// Input such as "AB12CD34EF" splits into five groups and is rejected here. An id
				// starting with a digit gains a leading dash, and the resulting empty first group
				// fails the length check below.
				if (id_segs.length != 3) {
					new CustomDialogBuilder(context)
						    .setTitle(getText(R.string.tips))
						    .setContent(getText(R.string.tips_invalid_did))
						    .setLeftButton(getText(R.string.btn_ok), null)
						    .show();

					return;
				} else if (id_segs[0].length() != 4
						|| id_segs[1].length() != 6
						|| id_segs[2].length() != 5) {
					new CustomDialogBuilder(context)
						    .setTitle(getText(R.string.tips))
						    .setContent(getText(R.string.tips_invalid_did))
						    .setLeftButton(getText(R.string.btn_ok), null)
						    .show();

					return;
				}
				else if(!ActivityMain.netInfoEnabled && !isValid) {
					new CustomDialogBuilder(context)
						    .setTitle(getText(R.string.tips))
						    .setContent(getText(R.string.tips_invalid_did))
						    .setLeftButton(getText(R.string.btn_ok), null)
						    .show();
				}
				else if(viewPasswordEdit.getText().toString().length()==0 ) {
					new CustomDialogBuilder(context)
						    .setTitle(getText(R.string.tips))
						    .setContent(getText(R.string.tips_input_password))
						    .setLeftButton(getText(R.string.btn_ok), null)
						    .show();
				}
				else {
					if(!editMode)
					{
						// In add mode, any saved camera with the same id, ignoring case, blocks
						// the save.
						for(com.velvalia.VelvaLia cam : ActivityMain.cameras)
						{
							if(cam.getDeviceUid().equalsIgnoreCase(dev_id1))
							{
								new CustomDialogBuilder(context)
									    .setTitle(getText(R.string.tips))
									    .setContent(getText(R.string.tips_same_did))
									    .setLeftButton(getText(R.string.btn_ok), null)
									    .show();
								return;
							}
						}

						// The class of the new device object depends on CameraClient.isNullOrEmpty
						// for the formatted id; a CameraClient is built when it returns false.
						if (!CameraClient.isNullOrEmpty(dev_id1))
							device = new CameraClient(context);
						else
							device = new VelvaLia(context);
					}
					else
					{
						// In edit mode, the device itself is skipped, so keeping its own id is
						// allowed while taking another camera's id is not.
						for(com.velvalia.VelvaLia cam : ActivityMain.cameras)
						{
							if(cam != device)
							{
								if(cam.getDeviceUid().equalsIgnoreCase(dev_id1))
								{
									new CustomDialogBuilder(context)
										    .setTitle(getText(R.string.tips))
										    .setContent(getText(R.string.tips_same_did))
										    .setLeftButton(getText(R.string.btn_ok), null)
										    .show();
									return;
								}
							}
						}

					}

					StringBuffer tipsBuilder = new StringBuffer();
					if(editMode) {
						tipsBuilder.append(getText(R.string.tips_save4));
					}
					else {
						tipsBuilder.append(getText(R.string.tips_save5));
					}

					String title = editMode ? getText(R.string.tips_save2).toString() : getText(R.string.tips_save6).toString();

					// These setters run before the confirmation dialog, so the in-memory device
					// holds the new name, id and password even if the user answers No. Only the
					// Yes handler writes the database.
					device.setDeviceName(camName);
					if(!device.getDeviceUid().equals(dev_id1)) {
						device.setDeviceUid(dev_id1);
						needReconnect = true;
					}
					if(!device.getAuthPassword().equals(viewPasswordEdit.getText().toString())) {
						device.setAuthPassword(viewPasswordEdit.getText().toString());
						needReconnect = true;
					}

					CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(context);
					dialogBuilder.setTitle(title)
					  .setContent(tipsBuilder.toString())
					  .setRightButton(getText(R.string.btn_yes), new View.OnClickListener()
					   {
						@Override
						public void onClick(View v) {
			    			try {
			    				// The alert flags are copied only when both checkboxes are
			    				// enabled. That happens after the device's function-status reply
			    				// enables them.
			    				if(emailCheck.isEnabled() && eventNotifyCheck.isEnabled())
								{
									if(device.isEmailAlertOn()!=emailCheck.isChecked()
										|| device.isEventNotifyOn()!= eventNotifyCheck.isChecked())
									{
										device.setEmailAlert(emailCheck.isChecked());
										device.setEventNotify(eventNotifyCheck.isChecked());
									}
								}

			    				//Save camera info to db.
			    				int count = -1;
			    				boolean equalsDefaultPwd = false;
			    				ContentValues values = new ContentValues();
			    				final String camName = camNameEdit.getText().toString().trim();
			        			values.put("cam_name", camName);
			        			// Both the id and the view password pass through
			        			// CameraDb.encodeDevId before they are stored.
			        			values.put("dev_id1", CameraDb.encodeDevId(device.getDeviceUid()));
			        			values.put("view_pwd", CameraDb.encodeDevId(device.getAuthPassword()));
								// An edit keeps the existing index, refreshes the connect id, and
								// updates the row found by the device's row id. It then sends a
								// LoginRecord, built from the customer name and the new camera
								// name, as a raw control message.
								if(editMode) {
			        				count = devIndex;

			        				device.updateConnectUid();
									CameraDb.updateRow(context, "TabCameras", values, (int)device.getRowId());
									byte[] bytes = new LoginRecord().encode(device.getCustomerName(), camName);
									device.sendRawIOCtrl(81, bytes, bytes.length);
			        			}
								else
								{
									// New devices that report upgrade support and are sensor or
									// Rvdp cameras are not inserted here. The wizard dialog takes
									// over, and this handler returns without setting a result.
									if(device.isUpgradeSupported() && ((CameraClient)device).isSensorOrRvdpCamera())
									{
										if(debugEnabled) Log.d(logTag,"Start ZenreLin wizard! " + device.getDeviceUid());
										showZenreLinWizard(camName);
										return;
									}

			        				// insertRow returns the new row id. Only a non-negative id
			        				// adds the device to ActivityMain.cameras and makes count its
			        				// index; otherwise count stays -1 and EqualsDefaultPWD stays
			        				// false.
			        				device.setRowId(CameraDb.insertRow(context, "TabCameras", values));
			        				if(device.getRowId()>=0) {
										device.updateConnectUid();
			        					ActivityMain.cameras.add(device);
			        					count = ActivityMain.cameras.size() - 1;
			        					equalsDefaultPwd = device.getAuthPassword().equals(defaultSecurityPsw);
			        				}
			        			}
								// The caller receives the camera index (-1 after a failed insert),
								// whether the view password equals the default, and whether a
								// reconnect is needed.
								Intent intent = new Intent();
								intent.putExtra("P2PDev_index", count);
								intent.putExtra("EqualsDefaultPWD", equalsDefaultPwd);
								intent.putExtra("needReconnect", needReconnect);
			        			setResult(RESULT_OK, intent);

								if (ActivityMain.showHints) {
									lastDevId = device.getDeviceUid();
									ActivityMain.pendingRefresh = true;
								}

								finish();
			    			}
			    			catch(Exception e) {
			    				// Any exception during the save shows its message and leaves the
			    				// activity open with no result set.
			    				ToastUtil.showToast(context, "Exception: " + e.getMessage());
			    			}

						}

					  })
					  .setLeftButton(getText(R.string.btn_no), null)
					  .show();
				}
			}
		}
	};

	/**
	 * Prevents a second search dialog from opening. The item click, long click, Back button and
	 * cancel each clear it.
	 */
	private boolean searching = false;
	private View.OnClickListener searchLanListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (searching)
				return;
			searching = true;

			final CustomDialogBuilder dialog = new CustomDialogBuilder(context);
			dialog.setTitle(getText(R.string.title_dlg_search));
			dialog.setTitleIcon(android.R.drawable.ic_menu_more);
			final LayoutInflater inflater = dialog.getLayoutInflater();

			View dialogView = inflater.inflate(R.layout.search_dev_sub, null);
			dialog.setCustomView(dialogView);

			final ListView listviewResult = (ListView) dialogView.findViewById(R.id.lstSearchResult);

			lanResults.clear();
			// Found ids that match a saved camera are skipped unless debugEnabled is set. The
			// inner loop stops at the first match, so contains is true only for a real match.
			for (SearchLAN_Result it : SearchDID.searchLAN(30, 10)) {
				boolean contains = false;
				for (com.velvalia.VelvaLia cam : ActivityMain.cameras) {
					contains = it.getDevId().equals(cam.getDeviceUid());
					if (contains) {
						Log.d("did match", it.getDevId() + " is in contains " + cam.getDeviceUid());
						break;
					}
				}

				if (contains && !debugEnabled)
					continue;

				// With netInfoEnabled off, only ids passing KeyValidator are listed.
				if(ActivityMain.netInfoEnabled){
					lanResults.add(it);
				}
				else{
					if(KeyValidator.isValidKey(it.getDevId())){
						lanResults.add(it);
					}
				}

			}
			// The adapter reads lanResults directly, so a refill followed by notifyDataSetChanged
			// is enough to refresh the list.
			final LanListAdapter adapter = new LanListAdapter(inflater);
			listviewResult.setAdapter(adapter);

			listviewResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					SearchLAN_Result lanResult = lanResults.get(position);
					if (lanResult != null) {
						String devId = lanResult.getDevId();
						devIdEdit.setText(devId);
						// For a valid id the name defaults to "HD-" plus the second dash group;
						// "ABCD-123456-ABCDE" gives "HD-123456".
						if (VelvaLia.isValidDeviceUid(devId))
						{
							camNameEdit.setText("HD-" + devId.split("-")[1]);
						}
					}
					searching = false;
					dialog.dismiss();
			    }
			});

			listviewResult.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
		        @Override
		        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		        {
		        	// A long press shows only the device's IP address and clears the busy flag.
		        	SearchLAN_Result lanResult = lanResults.get(position);
		        	String ip = lanResult.getIPAddr();

                    Toast.makeText(context, ip, Toast.LENGTH_SHORT).show();
                    searching = false;
		        	return false;
		        }
		    });


			dialog.setLeftButton(getText(R.string.btn_again), new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// Unlike the first search, this refresh does not drop ids that are already
					// saved in ActivityMain.cameras.
					lanResults.clear();
					LinkedList<SearchLAN_Result> results = SearchDID.searchLAN(30, 10);

					if(ActivityMain.netInfoEnabled){
						for (int i = 0; i < results.size(); i++) {
							lanResults.add(results.get(i));
						}
					}
					else{
						for (int i = 0; i < results.size(); i++) {
							if(KeyValidator.isValidKey(results.get(i).getDevId())){
								lanResults.add(results.get(i));
							}
						}
					}
					adapter.notifyDataSetChanged();
				}
			}, false);

			dialog.setRightButton(getText(R.string.btn_back), new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					searching = false;
				}
			});

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog)
				{
					searching = false;
					Log.i(logTag, "btnSearchListener, on calcel listener.....!!!!");
				}
			});

			dialog.show();

		}
	};


	/**
	 * When Wi-Fi is on, the long press lists scanned access points and a tap connects to one. When
	 * Wi-Fi is off, a background thread enables it and polls every 100 ms while the state is
	 * ENABLING. It then posts MSG_DISMISS_DIALOG so the progress dialog is closed on the handler's
	 * thread. Returning true marks the long press as consumed.
	 */
	private View.OnLongClickListener searchWifiListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager.isWifiEnabled()) {

				final CustomDialogBuilder dialog = new CustomDialogBuilder(context);
				dialog.setTitle("Search Wi-Fi AP");
				dialog.setTitleIcon(android.R.drawable.ic_menu_more);
				final LayoutInflater inflater = dialog.getLayoutInflater();

				View dialogView = inflater.inflate(R.layout.search_dev_sub, null);
				dialog.setCustomView(dialogView);

				final ListView listviewResult = (ListView) dialogView.findViewById(R.id.lstSearchResult);
				// get SSIDs

				scanWifiAp();

				final WifiListAdapter adapter = new WifiListAdapter(inflater);
				listviewResult.setAdapter(adapter);
				listviewResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						WifiConfiguration wifiConfig = new WifiConfiguration();
						// WifiConfiguration expects the SSID wrapped in double quotes.
						wifiConfig.SSID = "\"" + scanResults.get(position).SSID + "\"";
						wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

						String password = "12345678";

						// A string of 64 or more hex digits is passed as a raw key; anything else
						// is quoted as a passphrase.
						if (password.matches("[0-9A-Fa-f]{64,}")) {
							wifiConfig.preSharedKey = password;
						} else {
							wifiConfig.preSharedKey = "\"" + password + "\"";
						}

						int resultNetID = -1;
						boolean r = false;
						// updateNetwork is tried first, and addNetwork is used when it returns a
						// non-positive id. In either branch the network is enabled with the others
						// disabled, then reconnect is called.
						resultNetID = wifiManager.updateNetwork(wifiConfig);
						if (resultNetID > 0) {
							wifiManager.disconnect();
							if(wifiManager.enableNetwork(resultNetID, true)){
								r = wifiManager.reconnect();
							}
						} else {
							resultNetID = wifiManager.addNetwork(wifiConfig);
							wifiManager.disconnect();
							if (resultNetID > 0) {
								if(wifiManager.enableNetwork(resultNetID, true)){
									r = wifiManager.reconnect();
								}
							}
						}
						Log.d(logTag, "connect wifi-ap SSID=" + wifiConfig.SSID + " password=***" + " netId:" + resultNetID + " succes=" + r);

						dialog.dismiss();
					}
				});

				dialog.setLeftButton(getText(R.string.btn_again), new View.OnClickListener() {
					public void onClick(View v) {
						scanWifiAp();
						adapter.notifyDataSetChanged();
					}
				}, false);

				dialog.setRightButton(getText(R.string.btn_back), null);

				dialog.show();
			} else {

				wifiProgressDialog = ProgressDialog.show(context, "Turn-on WiFi device", "Wait turn-on WiFi device, please try again later.");
				Thread t = new Thread(new Runnable() {
					public void run() {
						wifiManager.setWifiEnabled(true);
						while (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
							try {
								Thread.currentThread().sleep(100);
							} catch (InterruptedException e) {
							}
						}
						messageHandler.sendEmptyMessage(MSG_DISMISS_DIALOG);
					}
				});
				t.start();
			}
			return true;
		}
	};

    private View.OnClickListener cancelListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	// Also reached from onActivityResult through performClick when the advanced screen
        	// returns RESULT_OK.
        	setResult(RESULT_CANCELED);
        	finish();
        }
    };

	/**
	 * Opens a non-cancelable admin password dialog. OK requires a non-empty password and sends
	 * loginAdmin. On a non-negative return it records the password and enters
	 * QUERY_ADMIN_PSW_SENDING, which shows the wait dialog and starts the timeout. The login reply
	 * then decides between advanced settings, the modify-password flow or an error.
	 */
	private View.OnClickListener authListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (debugEnabled) Log.d(logTag, "onClick(): " + v + ", state=" + state);
			if (authDialog != null) authDialog = null;
			authPending = true;

			LayoutInflater inflater = LayoutInflater.from(context);
			final View passwdLayout = inflater.inflate(R.layout.auth_admin_passwd_sub, null);
			final EditText adminPasswordEdit = (EditText)passwdLayout.findViewById(R.id.edtAdminPassword);
			authDialog = new CustomDialogBuilder(context).setTitle(getText(R.string.dialog_AuthAdminPasswd))
                                                                  .setCancelable(false).setCustomView(passwdLayout);

			authDialog.setRightButton(R.drawable.icon_okn_w, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					hideKeyboard(passwdLayout);
					String adminPasswd = adminPasswordEdit.getText().toString();

					if (adminPasswd.length() == 0)
					{
						Toast.makeText(context, R.string.tips_input_password, Toast.LENGTH_SHORT).show();
                        return;
					}

					if(device!=null)
					{
						// The reply handler acts on the login reply only while this flag is false,
						// so it is cleared before each send.
						ActivitySplash.initialized = false;
						if(device.loginAdmin(adminPasswd.getBytes())<0) {
							new CustomDialogBuilder(context).setContent(getText(R.string.toast_fail_send_admin_passwd))
				            				.setLeftButton(getText(R.string.btn_ok), null)
				            				.show();
						}
						else {
                        	authPending = false;
							pendingAdminPsw = adminPasswd;
							setState(AdminState.QUERY_ADMIN_PSW_SENDING);
						}
					}
				}
			}, false);

			authDialog.setLeftButton(R.drawable.icon_canceln_w, null);

			authDialog.show();
			// Entering QUERY_ADMIN_PSW falls into setState's default branch, which closes any wait
			// dialog still showing.
			setState(AdminState.QUERY_ADMIN_PSW);
		}
	};

	/**
	 * Asks for the admin password and sends the opposite of the current arm state. A progress
	 * dialog covers at most one second. The local state and icon change only when the change reply
	 * is accepted, and that reply also closes the password dialog.
	 */
	View.OnClickListener armListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {

			LayoutInflater inflater = LayoutInflater.from(context);
			final View passwdLayout = inflater.inflate(R.layout.auth_admin_passwd_sub, null);
			final EditText adminPasswordEdit = (EditText) passwdLayout.findViewById(R.id.edtAdminPassword);
			authDialog = new CustomDialogBuilder(context).setTitle(getText(R.string.dialog_AuthAdminPasswd))
					.setCancelable(false).setCustomView(passwdLayout);

			authDialog.setRightButton(R.drawable.icon_okn_w, new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					hideKeyboard(passwdLayout);
					String adminPasswd = adminPasswordEdit.getText().toString();

					if (adminPasswd.length() == 0) {
						Toast.makeText(context, R.string.tips_input_password, Toast.LENGTH_SHORT).show();
						return;
					}

					final ProgressDialog dialog = new ProgressDialog(context);
					dialog.setCancelable(false);

					if (device != null) {
						Log.v("ArmStatus", "armDisarmOnClickListener bArmed = " + armed);
						dialog.show();
						if (device.setArmSetting(!armed, adminPasswd) < 0) {
							Log.e(logTag, "Set alarm status failured.");
						}
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
								}
							}
						}, 1000);
					}
				}
			}, false);

			authDialog.setLeftButton(R.drawable.icon_canceln_w, new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					hideKeyboard(passwdLayout);
				}

			});

			authDialog.show();
		}
	};


	/**
	 * Does nothing; checkbox values are read only when saving.
	 */
	CompoundButton.OnCheckedChangeListener emailCheckListener = new CompoundButton.OnCheckedChangeListener()
	{
    	@Override
    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    	{
    	}
    };

    private View.OnClickListener barcodeListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {

			// Starts a zxing scan with the back camera and no beep; the scanned text comes back
			// through onActivityResult.
			IntentIntegrator integrator = new IntentIntegrator(ActivitySetting.this);
			integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
			integrator.setOrientationLocked(true);
			integrator.setCameraId(0);
			integrator.setBeepEnabled(false);
			integrator.setBarcodeImageEnabled(true);
			integrator.initiateScan();

		}
	};

    private final static int MSG_DISMISS_DIALOG = 1001;
    /**
     * msg.what carries the code the device passed to onDataReceived, and the payload sits under
     * "data" in the bundle. The payload is absent when the device sent none.
     */
    private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(debugEnabled && verboseEnabled) Log.d(logTag, "handleMessage(): state=" + state);

			byte[] data = null;
			Bundle bundle = msg.getData();
			if (bundle != null) data = bundle.getByteArray("data");
			switch (msg.what)
			{
				case MSG_DISMISS_DIALOG:
					wifiProgressDialog.dismiss();
					break;
				// arm status response
				case 189:
					if ( data != null)
					{
						// The status reply is applied only when the device's config enables
						// alarms. It reveals the disarm row and stores the siren values for the
						// advanced screen.
						if(device!=null && device.deviceConfig.isAlarmEnabled())
						{
							ControlState state = new ControlState();
							state.parse(data);
							disarmRow.setVisibility(View.VISIBLE);
						    Log.v("ArmStatus", "GET_ARM_RESP bArmed = " + armed);
						    armed = state.isEnabled();
						    sirenVolume = state.getSirenVolume();
						    sirenDuring = state.getSirenDuring();
						    updateArmImage(armed, false);
						    Log.v(logTag, "GET_ARM_RESP, status:"+state.isEnabled()+" vol index:" + sirenVolume + " during:"+sirenDuring);
						}
					}
					break;
				// arm status change response
				case 187:
					if ( data != null ) {
						ControlState state = new ControlState();
						state.parse(data);

						// An accepted reply flips the local flag instead of reading a state from
						// the payload, so armed must match the device beforehand. A rejection
						// shows the wrong-password toast and leaves the password dialog open for
						// another try.
						if (state.isAccepted()) {
							armed = !armed;
							updateArmImage(armed, false);
							if(authDialog != null)
							{
								authDialog.dismiss();
								authDialog = null;
							}
						}
						else{
							ToastUtil.showToast(context, getText(R.string.toast_wrong_admin_passwd).toString());
						}
					}
					break;
				// admin login response
				case 48:
					Log.d(logTag,"AUTH_ADMIN_PASSWORD_RESP, " + state.toString() + " b_adv_finish:" + ActivitySplash.initialized);
					// When the splash flag is set, the reply is not processed and the flag is
					// cleared.
					if(!ActivitySplash.initialized)
					{
						switch (state) {
							case QUERY_ADMIN_PSW_SENDING: {
								if (debugEnabled) {
									String str = "";
									for (int i = 0; i < data.length; i++)
										str += data[i];
									Log.d(logTag, "handleMessage(): IOCTRL_TYPE_AUTH_ADMIN_PASSWORD_RESP=" + str);
								}

								// A zero first byte takes the success path. Otherwise the second
								// byte selects the message: zero gives the wrong-password state,
								// any other value the locked-by-another-user state.
								if (data[0] == 0) {
									boolean bCheckPassword = true;

									// Devices without upgrade support divert to the
									// modify-password dialog when the resource flag is on and the
									// entered password equals the default admin password. In that
									// case the advanced screen is not opened and the state is not
									// set to ready.
									if (!device.isUpgradeSupported()) {
										if (getResources().getBoolean(R.bool.setting_enable_flow_of_modify_default_admin_psw)) {
											if (pendingAdminPsw != null) {

												final String enteredAdminPsw = pendingAdminPsw;
												final String defaultAdminPsw = getString(R.string.device_default_admin_psw);
												pendingAdminPsw = null;

												if (enteredAdminPsw.equals(defaultAdminPsw)) {
													if (debugEnabled)
														Log.i(logTag, "handleMessage(): please modify admin password!");

													bCheckPassword = false;

													if (authDialog != null) {
														authDialog.dismiss();
													}
													askToModifyAdminPsw();
												}
											}
										}
									}

									if (bCheckPassword) {
										if (authDialog != null) {
											authDialog.dismiss();
											authDialog = null;
										}

										// The advanced screen starts with request code 10.
										// isZenreLin devices get ActivityScSettingAdvanced without
										// siren extras; others get ActivitySettingAdvanced with
										// them.
										if (!authPending) {
											authPending = true;
											Intent intent = new Intent();
											intent.putExtra("P2PDev_index", devIndex);
											if (device != null && device.isZenreLin())
												intent.setClass(ActivitySetting.this, ActivityScSettingAdvanced.class);
											else {
												intent.putExtra("SirenVolume", sirenVolume);
												intent.putExtra("SirenDuring", sirenDuring);
												intent.setClass(ActivitySetting.this, ActivitySettingAdvanced.class);
											}
											startActivityForResult(intent, 10);
										}

										// Moving to the ready state cancels the timeout and closes
										// the wait dialog through setState's default branch.
										setState(AdminState.QUERY_ADMIN_PSW_WAS_READY);
									}
								} else {
									if (data[1] == 0) {
										Toast.makeText(context, R.string.toast_wrong_admin_passwd, Toast.LENGTH_SHORT).show();
										setState(AdminState.QUERY_ADMIN_PSW_WAS_WRONG);
									} else {
										Toast.makeText(context, R.string.toast_adv_set_locked_by_other_user, Toast.LENGTH_SHORT).show();
										setState(AdminState.QUERY_ADMIN_PSW_WAS_LOCK);
									}
								}
							}
							break;

							case MODIFY_ADMIN_PSW: {
								if (debugEnabled) {
									String str = "";
									for (int i = 0; i < data.length; i++)
										str += data[i];
									Log.d(logTag, "handleMessage(): IOCTRL_TYPE_AUTH_ADMIN_PASSWORD_RESP=" + str);
								}
								// A login reply arriving during the modify flow returns the state
								// to START.
								setState(AdminState.START);
							}
							break;

							default:
								if (debugEnabled) Log.d(logTag, "handleMessage(): Undefine!");
								break;
						}
					}
					else {
						ActivitySplash.initialized = false;
					}
					break;

				// change admin password response
				case 50:
					if (data != null)
					{
						if (debugEnabled)
						{
						    String str = "";
						    for (int i = 0; i < data.length; i++) str += data[i];
						    Log.d(logTag, "handleMessage(): IOCTRL_TYPE_SET_ADMIN_PASSWORD_RESP=" + str);
						}

						switch (state)
						{
						// A change reply is expected only after askToModifyAdminPsw has sent the
						// change.
						case MODIFY_ADMIN_PSW_SENDING:
							{
								if (data[0] != 0)
								{
									// On failure the admin session is logged out so a later
									// attempt starts with a fresh login.
									logoutAdmin();

									Toast.makeText(context, R.string.toast_wrong_admin_passwd, Toast.LENGTH_SHORT).show();
								}
								else
								{
									Toast.makeText(context, R.string.toast_change_admin_passwd_success, Toast.LENGTH_SHORT).show();

									// On success the advanced screen opens one second later,
									// provided a launch is still owed. authPending is still false
									// here because the default-password branch skipped the launch.
									CountDownTimer timer = new CountDownTimer(1000, 100)
									{
										@Override
										public void onTick(long millisUntilFinished)
										{
										}

										@Override
										public void onFinish()
										{
											if(!authPending)
											{
												authPending = true;
												Intent intent = new Intent();
												intent.putExtra("P2PDev_index", devIndex);
												intent.setClass(ActivitySetting.this, ActivitySettingAdvanced.class);
												startActivityForResult(intent, 10);
											}
										}
									};

									timer.start();

									setState(AdminState.START);
								}
							}
							break;

						default:
							{
								if (debugEnabled)
								{
									Log.w(logTag, "handleMessage(): Invalid state! (" + state + ")");
								}

								if (data[0] != 0)
								{
									Toast.makeText(context, R.string.toast_wrong_admin_passwd, Toast.LENGTH_SHORT).show();
								}
								else
								{
									Toast.makeText(context, R.string.toast_change_admin_passwd_success, Toast.LENGTH_SHORT).show();
								}

								return;
							}
						}
						}
					break;

				// session closed
				case 5006:
				{
					// A closed session closes the password dialog and moves to the timeout state,
					// which restarts the device connection.
					FilteredLog.warning(logTag, "CONN_INFO_SESSION_CLOSED");
					if(authDialog != null) authDialog.dismiss();

					Toast.makeText(context, device.getDeviceName() + getText(R.string.info_session_closed), Toast.LENGTH_SHORT).show();
					setState(AdminState.QUERY_ADMIN_PSW_WAS_TIMEOUT);
				}
				break;
				// email alert / event notify status
				case 18:
					// The device's current alert flags are shown and the checkboxes become
					// editable, which lets the save path copy them back.
					emailCheck.setChecked(device.isEmailAlertOn());
					eventNotifyCheck.setChecked(device.isEventNotifyOn());
					emailCheck.setEnabled(true);
					eventNotifyCheck.setEnabled(true);
					break;
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// bindViews must run before readIntentData, which fills and hides views, and before
		// setListeners.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		context = this;
		instance = this;
		defaultSecurityPsw = getString(R.string.device_default_security_psw);

		bindViews();
		readIntentData();
		setListeners();

		camNameEdit.requestFocus();

		// waitDialog has to exist before setState touches it.
		waitDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
		waitDialog.setCancelable(false);
		waitDialog.setTitle(R.string.info_verify_admin_pwd);
		waitDialog.setMessage(getString(R.string.tips_waiting));

		// The wait dialog must exist before this first setState call.
		setState(AdminState.START);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if(device!=null)
		{
			// Replies are registered on resume and unregistered on pause, so the handler receives
			// them only while this screen is in the foreground.
			device.addIoListener(this);
			if(editMode)
			{
				// In edit mode, each resume reloads the view password field from the device.
				fillViewPassword();
			}
		}
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		if(device!=null)
		{
			device.removeIoListener(this);
		}
	}

	private void fillViewPassword()
	{
		viewPasswordEdit.setText(device.getAuthPassword());
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		switch (state)
		{
		// Leaving the screen while a login is pending counts as a cancel. That closes the wait
		// dialog and restarts the connection.
		case QUERY_ADMIN_PSW_SENDING:
			{
				Toast.makeText(context, R.string.btn_cancel, Toast.LENGTH_SHORT).show();
				setState(AdminState.QUERY_ADMIN_PSW_WAS_CANCEL);
			}
			break;
		}
	}

	/**
	 * Row views are reused through a holder kept in the view tag; each row shows one found device
	 * id.
	 */
	private class LanListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflator;
		public LanListAdapter(LayoutInflater inflater)
		{
			super();
			mInflator = inflater;
		}

		public int getCount()
		{
			return lanResults.size();
		}

		public Object getItem(int position)
		{
			return lanResults.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			final SearchLAN_Result addr = (SearchLAN_Result)this.getItem(position);

			LanViewHolder lanViewHolder = null;
			if (convertView == null)
			{
				convertView = mInflator.inflate(R.layout.search_dev_result, null);

				lanViewHolder = new LanViewHolder();
				lanViewHolder.label = (TextView)convertView.findViewById(R.id.did);
				convertView.setTag(lanViewHolder);
			}
			else
			{
				lanViewHolder = (LanViewHolder)convertView.getTag();
			}

			lanViewHolder.label.setText(addr.getDevId());

			return convertView;
		}

		public final class LanViewHolder
		{
			public TextView label;
		}

	}


	/**
	 * Reads the static scanResults directly, so reassigning that list and calling
	 * notifyDataSetChanged refreshes the rows.
	 */
	private class WifiListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflator;

		public WifiListAdapter(LayoutInflater inflater)
		{
			super();
			mInflator = inflater;
		}

		public int getCount()
		{
			return scanResults.size();
		}

		public Object getItem(int position)
		{
			return scanResults.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{

			WifiViewHolder viewHolder = null;
			if (convertView == null)
			{
				convertView = mInflator.inflate(R.layout.search_dev_result, null);

				viewHolder = new WifiViewHolder();
				viewHolder.label = (TextView)convertView.findViewById(R.id.did);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (WifiViewHolder)convertView.getTag();
			}

			viewHolder.label.setText(scanResults.get(position).SSID);

			return convertView;
		}

		public final class WifiViewHolder
		{
			public TextView label;
		}

	}


    private void scanWifiAp()
	{
		wifiManager.startScan();
		// This replaces the static list with the system's latest results, which can predate the
		// startScan just issued. Only SSIDs starting with "HD-" or "ZenreLin-" are kept.
		scanResults = wifiManager.getScanResults();
		if(scanResults.size()>0) {

			// The loop walks backwards so that removing an entry does not shift the entries still
			// to be checked.
			for(int i=scanResults.size()-1;i>=0;i--) {
				String ssid = scanResults.get(i).SSID;
				boolean removed = false;
				if( !scanResults.get(i).SSID.startsWith("HD-")
					&& !scanResults.get(i).SSID.startsWith("ZenreLin-"))
				{
					scanResults.remove(i);
					removed = true;
				}
				Log.v(logTag,"scanSoftAP, SSID:" + ssid+ " removed?"+removed);
			}
		}
	}

    /**
     * Looks up every widget this screen uses.
     */
    private void bindViews()
	{
		cancelButton = (TextView)findViewById(R.id.setting_tv_cancel);
		saveButton = (TextView)findViewById(R.id.setting_tv_save);

		searchButton = (TextView)findViewById(R.id.setting_tv_search);

		advanceButton = (Button)findViewById(R.id.btn_advance);
		advanceLayout = (LinearLayout)findViewById(R.id.linoutAdvance);
		camNameEdit = (EditText)findViewById(R.id.cam_name);
		devIdEdit = (EditText)findViewById(R.id.dev_id1);
		viewPasswordEdit = (EditText)findViewById(R.id.view_pwd);
		armImage = (ImageView)findViewById(R.id.imageViewArm);

		barcodeImage = (ImageView)findViewById(R.id.settingBarcode);
		emailCheck = (CheckBox)findViewById(R.id.check_email);
		eventNotifyCheck = (CheckBox)findViewById(R.id.check_event_notify);
		emailRow =(TableRow)findViewById(R.id.TableRow_email);
		eventNotifyRow = (TableRow)findViewById(R.id.TableRow_eventnotify);

		disarmRow =(TableRow)findViewById(R.id.settingTableRowDisarm);
	}


	private void setListeners()
	{
		saveButton.setOnClickListener(saveListener);
		cancelButton.setOnClickListener(cancelListener);
		advanceButton.setOnClickListener(authListener);
		searchButton.setOnClickListener(searchLanListener);
		searchButton.setOnLongClickListener(searchWifiListener);
		barcodeImage.setOnClickListener(barcodeListener);
		armImage.setOnClickListener(armListener);

		emailCheck.setOnCheckedChangeListener(emailCheckListener);
	}


	/**
	 * Without extras the screen is in add mode: a fresh device is created and the alert, arm and
	 * advanced controls are hidden or disabled. With extras it is in edit mode and loads the
	 * camera at the given index. Controls that need the device are shown only when that camera is
	 * connected.
	 */
	@SuppressWarnings("static-access")
	private void readIntentData()
	{
		Intent intent = getIntent();
	    Bundle extras = intent.getExtras();
	    emailRow.setVisibility(View.GONE);
	    eventNotifyRow.setVisibility(View.GONE);
	    if (extras == null)
	    {
			emailCheck.setEnabled(false);
			eventNotifyCheck.setEnabled(false);

			disarmRow.setVisibility(View.GONE);
			advanceLayout.setVisibility(View.GONE);

		    device = new VelvaLia(context);
	    }
	    else
	    {
		    try
		    {
			    editMode = true;
			    devIndex = intent.getIntExtra("P2PDev_index", -1);
			    // An out-of-range index leaves device as set by its field initializer and disables
			    // the advanced layout.
			    if(devIndex>=0 && devIndex<ActivityMain.cameras.size())
		        {
			    	device = ActivityMain.cameras.get(devIndex);

					camNameEdit.setText(device.getDeviceName());
			    	devIdEdit.setText(device.getDeviceUid());
			    	viewPasswordEdit.setText(device.getAuthPassword());

					if( this.device.isConnected())
					{
						advanceLayout.setVisibility(View.VISIBLE);
						advanceLayout.setEnabled(true);
					}
					else {
						advanceLayout.setEnabled(false);
					}

		        }
			    else{
			    	advanceLayout.setEnabled(false);
			    }
		    }
		    catch(Exception e)
			{
		    	ToastUtil.showToast(context, "Exception:" + e.getMessage());
		    }

			if (device != null && this.device.isConnected())
			{
				// Advanced settings are shown only when the device has a detect mode or a video
				// quality other than the none array.
				if(device.deviceConfig.hasDetectMode() || device.deviceConfig.getVideoQuality() != R.array.spinner_array_none)
				{
					advanceLayout.setVisibility(View.VISIBLE);
					advanceLayout.setEnabled(true);
				} else{
					advanceLayout.setVisibility(View.INVISIBLE);
				}

				eventNotifyCheck.setChecked(device.isEventNotifyOn());
				device.addIoListener(this);

				if( !device.isUpgradeSupported()){
					// The function-status reply later fills and enables the alert checkboxes.
					device.fetchFunctionStatus();
				}

				if (device.deviceConfig.isAlarmEnabled())
				{
					// When getArmStatus returns -1, the row stays hidden and fetchArmSetting is
					// sent; the status reply makes the row visible. Otherwise a status of 1 counts
					// as armed.
					if (device.getArmStatus() == -1)
					{
						disarmRow.setVisibility(View.GONE);
						device.fetchArmSetting();
					}
					else {
						disarmRow.setVisibility(View.VISIBLE);
						armed = device.getArmStatus() == 1;
						updateArmImage(armed, false);
					}
				}
				else {
					disarmRow.setVisibility(View.GONE);
				}
			}
			else {
				disarmRow.setVisibility(View.GONE);
				advanceLayout.setVisibility(View.INVISIBLE);

				emailCheck.setEnabled(false);
				eventNotifyCheck.setEnabled(false);
			}
	    }

		// Posted so that it runs after layout, when the id field has a height. The image side is
		// 80% of that height and the QR bitmap 110%; a 50 px field gives a 40 px view showing a 55
		// px bitmap.
		this.devIdEdit.post(new Runnable() {
			@Override
			public void run() {
				double w = devIdEdit.getHeight();
				int size = (int) (0.8 * w);
				barcodeImage.getLayoutParams().height = size;
				barcodeImage.getLayoutParams().width = size;
				barcodeImage.requestLayout();

				qrBitmap = createQrBitmap(context, device.getDeviceUid(), (int) (w * 1.1));
				if (qrBitmap!=null)
				{
					barcodeImage.setImageBitmap(qrBitmap);
				}
			}
		});
	}


	// Upper-cases the id and separates letter and digit groups with '-', stopping at a 0 byte or an invalid char.
	public static String formatDevId(byte[] did)
	{
		if(did==null) {
			return "";
		}

		StringBuffer sb = new StringBuffer("");
		boolean lastIsChar = true;
		for(int i=0;i<did.length;i++) {
			if(did[i]>='0' && did[i]<='9') {
				if(lastIsChar) {
					sb.append('-');
					lastIsChar = false;
				}
				sb.append((char)did[i]);
			}
			else if(did[i]>='a' && did[i]<='z') {
				if(!lastIsChar){
					sb.append('-');
					lastIsChar = true;
				}
				// Maps a lower-case letter to upper case by its offset from 'a'.
				sb.append((char)('A'+(did[i]-'a')));
			}
			else if(did[i]>='A' && did[i]<='Z') {
				if(!lastIsChar){
					sb.append('-');
					lastIsChar = true;
				}
				sb.append((char)did[i]);
			}
			else if(did[i]==0) {
				break;
			}
			else if(did[i]=='-') {
				continue;
			}
			else {
				break;
			}
		}

		return sb.toString();
	}


	/**
	 * Times out the login wait. Its debug flags are copied when the activity's fields are
	 * initialized. onFinish acts only if the state is still QUERY_ADMIN_PSW_SENDING; setState
	 * cancels the timer when leaving that state with the wait dialog open.
	 */
	private class StateTimeoutTimer extends CountDownTimer
	{
		private boolean debugOn = debugEnabled;
		private boolean verboseOn = verboseEnabled;
		private String timerTag = logTag + "." + getClass().getSimpleName();

		public StateTimeoutTimer(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
			if (debugOn) Log.d(timerTag, "CDTLinker(" + millisInFuture + ", " + countDownInterval + ")");
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			if (debugOn && verboseOn) Log.v(timerTag, "onTick(): " + millisUntilFinished);
		}

		@Override
		public void onFinish()
		{
			if (debugOn) Log.d(timerTag, "onFinish(): state=" + state);

			switch (state)
			{
			case QUERY_ADMIN_PSW_SENDING:
				{
					Toast.makeText(context, R.string.Timeout, Toast.LENGTH_SHORT).show();
					setState(AdminState.QUERY_ADMIN_PSW_WAS_TIMEOUT);
				}
				break;
			}
		}
	}

	/**
	 * Reached only from the save confirmation for new sensor or Rvdp devices, without inserting a
	 * CameraDb row. Both buttons store the name, id and view password in the shared web-account
	 * controller. Setup opens FirstGuideOnActivity. Skip calls addWebCamera and restarts
	 * ActivityMain on top with index 0 and needReconnect set. Both close this screen.
	 */
	private void showZenreLinWizard(final String camName)
	{
		CustomDialogBuilder cb = new CustomDialogBuilder(context);
		cb.setCanceledOnTouchOutside(false);
		LayoutInflater inflater = cb.getLayoutInflater();
		View numView = inflater.inflate(R.layout.skip_wizard, null);
		cb.setCustomView(numView);

		cb.setRightButton(getText(R.string.btn_setup), new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Log.d("ZenreLinAdd","It is sensor cam = "+device.getDeviceUid());
					OmguardWebController webAccount = WebAccountHelper.getInstance(context);
					webAccount.setDeviceName(camName);
					webAccount.setDeviceId(device.getDeviceUid());
					webAccount.setDeviceCode(device.getAuthPassword());

					Intent loginIntent = new Intent();
					loginIntent.setClass(ActivitySetting.this, FirstGuideOnActivity.class);
					ActivitySetting.this.startActivity(loginIntent);
					finish();
				}
			});
		cb.setLeftButton(getText(R.string.btn_skip), new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					OmguardWebController webAccount = WebAccountHelper.getInstance(context);
					webAccount.setDeviceName(camName);
					webAccount.setDeviceId(device.getDeviceUid());
					webAccount.setDeviceCode(device.getAuthPassword());
					WebAccountHelper.addWebCamera(context);

					Intent mainIntent = new Intent();
					mainIntent.setClass(ActivitySetting.this, ActivityMain.class);
					mainIntent.putExtra("P2PDev_index", 0);
					mainIntent.putExtra("EqualsDefaultPWD", false);
					mainIntent.putExtra("needReconnect", true);

					mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					ActivitySetting.this.startActivity(mainIntent);
					finish();
				}
			});
		cb.show();
	}


	/**
	 * Returns a w by w QR bitmap of the code, or null for a null or empty code or when encoding
	 * throws WriterException.
	 */
	private Bitmap createQrBitmap(Context context,String code, int w) {

		if (code == null || code.length()==0) {
			return null;
		}

		Bitmap bitmap = null;
		try {
			bitmap = new BarcodeEncoder().encodeBitmap(code, BarcodeFormat.QR_CODE, w, w);
		} catch (WriterException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * The animated drawables are started only when useAnim is true; every call in this class
	 * passes false and gets a static image.
	 */
	private void updateArmImage(boolean armed, boolean useAnim) {
		if (armed) {
			if (useAnim) {
				armImage.setImageResource(R.drawable.animation_arm);
			} else {
				armImage.setImageResource(R.drawable.img_animate_disarm01_setting);
			}
		} else {
			if (useAnim) {
				armImage.setImageResource(R.drawable.animation_disarm);
			} else {
				armImage.setImageResource(R.drawable.img_animate_disarm05_setting);
			}
		}
		if (useAnim) {
			((Animatable) armImage.getDrawable()).start();
		}
	}

	/**
	 * A null view is ignored; otherwise the keyboard attached to that view's window is hidden.
	 */
	private void hideKeyboard(View view)
	{
		if(view != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
			// Request code 10 is the advanced settings screen. RESULT_OK closes this screen
			// through the cancel path. Result code 10 passes the countdown (default 200) and the
			// device index back to the caller.
			if ((requestCode == 10)) {
				 if (resultCode == RESULT_OK) {
					 cancelButton.performClick();
				 } else if (resultCode == 10)
				 {
					int countdown = 200;
					 if(resultIntent != null)
					 	countdown  = resultIntent.getIntExtra("countdown", 200);
					 Intent intent = new Intent();
					 intent.putExtra("P2PDev_index", devIndex);
					 intent.putExtra("countdown", countdown);
					 setResult(10, intent);
					 finish();
				 }
			}
			else
			{
				IntentResult scanResult = null;
				switch (requestCode) {
					// Scan results fill the id field. In add mode a valid id also sets the default
					// "HD-" name from its second dash group.
					case 49374:
						scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, resultIntent);
						if (scanResult != null) {
							String result = scanResult.getContents();
							if (result != null) {
								devIdEdit.setText(result);
								if (!this.editMode && VelvaLia.isValidDeviceUid(result)) {
									camNameEdit.setText("HD-" + result.split("-")[1]);
								}
							}
						}
						break;
				}
			}
	}


	/**
	 * Steps of the admin login and password-change flows, set only through setState. The WAS_
	 * states record how a login attempt ended.
	 */
	private enum AdminState
	{
		START,
		QUERY_ADMIN_PSW,
		QUERY_ADMIN_PSW_SENDING,
		QUERY_ADMIN_PSW_WAS_CANCEL,
		QUERY_ADMIN_PSW_WAS_TIMEOUT,
		QUERY_ADMIN_PSW_WAS_READY,
		QUERY_ADMIN_PSW_WAS_LOCK,
		QUERY_ADMIN_PSW_WAS_WRONG,

		MODIFY_ADMIN_PSW,
		MODIFY_ADMIN_PSW_SENDING
	}


	/**
	 * Called by the device, then handed to messageHandler so the UI work runs on the handler's
	 * thread. The payload travels in the message bundle only when it is non-null.
	 */
	@Override
	public void onDataReceived(int avIndex, Object obj, byte[] data)
	{
		Message msg = messageHandler.obtainMessage();
		msg.what = avIndex;
		msg.obj = obj;

		if(data != null)
		{
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		messageHandler.sendMessage(msg);
	}

	/**
	 * Shown when the default admin password was used. It requires all three fields, a new password
	 * different from the old one, and a matching confirmation before sending changeAdminPassword.
	 */
	private void askToModifyAdminPsw()
	{
		if ( debugEnabled ) Log.v(logTag,"askToSetAdminPsw(): ");

		final CustomDialogBuilder cb = new CustomDialogBuilder(context);
		cb.setTitle(getText(R.string.dialog_ModifyAdminPasswd));
		cb.setTitleIcon(android.R.drawable.ic_menu_more);
		LayoutInflater inflater = cb.getLayoutInflater();
		View numView = inflater.inflate(R.layout.modify_admin_passwd_with_default_psw_sub, null);
		final EditText oldPswEdit = (EditText)numView.findViewById(R.id.edtOldPassword);
		final EditText pswEdit = (EditText)numView.findViewById(R.id.edtNewPassword);
		final EditText confirmEdit = (EditText)numView.findViewById(R.id.edtConfirmPassword);
		cb.setCustomView(numView);

		cb.setRightButton(getText(R.string.btn_ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldPsw = oldPswEdit.getText().toString();
				String newPsw = pswEdit.getText().toString();
				String confirmPsw = confirmEdit.getText().toString();
				if( oldPsw.length()>0 && newPsw.length()>0 && confirmPsw.length()>0)
				{
					if(newPsw.equals(oldPsw)) {
						Toast.makeText(context, R.string.tips_new_passwords_the_same_as_old, Toast.LENGTH_SHORT).show();
					}
					else if(newPsw.equals(confirmPsw)) {
						if(device!=null)
						{
							device.changeAdminPassword(oldPsw.getBytes(), newPsw.getBytes());
						}
						// The state must become MODIFY_ADMIN_PSW_SENDING before dismiss. Otherwise
						// the dismiss listener would see another state and log the admin out while
						// the change is pending.
						setState(AdminState.MODIFY_ADMIN_PSW_SENDING);
						cb.dismiss();
					}
					else {
						Toast.makeText(context, R.string.toast_new_and_confirm_psw_not_match, Toast.LENGTH_SHORT).show();
					}
				}
				else {
					Toast.makeText(context, R.string.toast_all_field_can_not_empty, Toast.LENGTH_SHORT).show();
				}
			}
		}, false);
		cb.setLeftButton(getText(R.string.btn_cancel), null);

		cb.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				switch (state) {
				case MODIFY_ADMIN_PSW_SENDING:
					break;
				default:
					// Any dismissal other than a submitted change, such as Cancel or a back press,
					// ends the admin session.
					logoutAdmin();
					break;
				}
			}
		});

		cb.show();

		// Set after show so the dialog is already up when the state changes; any wait dialog is
		// closed by setState's default branch.
		setState(AdminState.MODIFY_ADMIN_PSW);
	}

	private void logoutAdmin()
	{
		if ( debugEnabled ) Log.d(logTag,"logoutAdmin(): ");

		if(device!=null) device.logoutAdmin();
	}

	/**
	 * Finishes the last created instance one second later. CountDownTimer posts to a Handler, so
	 * the calling thread needs a Looper.
	 */
	public static void finishActivityDelayed()
	{
		CountDownTimer timer = new CountDownTimer(1000, 1000)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
				// do nothing
			}

			@Override
			public void onFinish()
			{
				instance.finish();
			}
		};

		timer.start();
	}

	private void setState(AdminState stateToSet)
	{
		if (debugEnabled) Log.d(logTag, "setState(): " + stateToSet);

		state = stateToSet;
		// Every state change also decides the wait dialog. QUERY_ADMIN_PSW_SENDING shows it and
		// starts the timer only if it is not already showing, so a repeated send does not restart
		// the timeout. Cancel and timeout close it and restart the device connection. Every other
		// state closes it.
		switch (state)
		{
		case QUERY_ADMIN_PSW_SENDING:
			{
				if (!waitDialog.isShowing())
				{
					stateTimer.start();
					waitDialog.show();
				}
			}
			break;

		case QUERY_ADMIN_PSW_WAS_CANCEL:
		case QUERY_ADMIN_PSW_WAS_TIMEOUT:
			{
				if (waitDialog.isShowing())
				{
					stateTimer.cancel();
					waitDialog.dismiss();
				}

				if (device != null)
				{
					// The connection is dropped and restarted so that a login interrupted by
					// cancel or timeout does not stay pending on the device.
					device.stopConnect(true);
					device.startConnect(100);
				}
				else
				{
					Log.w(logTag, "Can't get P2PDev instance!");
				}
			}
			break;

		default:
			{
				if (waitDialog.isShowing())
				{
					stateTimer.cancel();
					waitDialog.dismiss();
				}
			}
		}

	}


}
