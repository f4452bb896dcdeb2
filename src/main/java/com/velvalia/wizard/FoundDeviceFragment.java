/*
 * Walks the user through setting a new device password and then picking the Wi-Fi network the
 * device should join, and hands both to the wizard activity. onActivityCreated opens the password
 * dialog. A valid password opens the Wi-Fi dialog when the activity's Wi-Fi AP list is non-empty,
 * and a valid Wi-Fi entry makes the go-live button and circle view visible. The chosen AP, the
 * device password and the encoded Wi-Fi password stay in this fragment's fields until that button
 * copies them into static fields of FragmentActivityWizard and sends action 5.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dialog.CustomDialogBuilder;
import com.lorsatec.utility.PasswordUtil;
import com.lorsatec.view.CircleView;
import com.vallenor.security.gcm.R;
import com.p2p.device.FixedPacket;

import java.util.ArrayList;

public class FoundDeviceFragment extends Fragment {

	//=============================================Variables=============================================================================

	private ArrayList<FixedPacket> scanResults;
	/**
	 * Set by the spinner's selection listener and null until an item is selected in the Wi-Fi
	 * dialog.
	 */
	private FixedPacket selectedAp;

	/**
	 * Starts empty so that the password dialog opens the first time onActivityCreated runs. Once a
	 * password is accepted, later calls skip the dialog.
	 */
	private String devicePassword = "";
	/**
	 * Holds the value returned by PasswordUtil.encode, not the typed text. It stays null until the
	 * Wi-Fi dialog accepts an entry, and while it is empty the password dialog may open the Wi-Fi
	 * dialog.
	 */
	private String wifiPassword;

	// For UI components
	Button toLiveButton;
	TextView deviceNameText;
	CircleView circleView;

	// For callback
	WizardCallback listener = null;

	//=======================================Override Method===========================================================

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.setting_wizard_page_found_device, container, false);

		toLiveButton = (Button) rootView.findViewById(R.id.tvSettingWizardPageFoundDeviceTipsToLive);
		deviceNameText = (TextView) rootView.findViewById(R.id.tvSettingWizardPageFoundDeviceName);
		circleView = (CircleView) rootView.findViewById(R.id.circleView);		
		// Draws a full 360-degree red ring with stroke width 60 on black. It is set visible only
		// after the Wi-Fi dialog accepts a password.
		circleView.setBackgroundColor(Color.BLACK);
		circleView.setColor(Color.RED);
		circleView.setStrokeWidth(60);
		circleView.setAngle(360.0f);

		return rootView;
	}

	@SuppressWarnings("static-access")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			String did = bundle.getString("DID");
			if (did != null && deviceNameText != null) {
				// The DID is appended to the view's current text rather than replacing it.
				deviceNameText.setText(deviceNameText.getText().toString() + did);
			}
		}

		// This reads getWifiApList, a different list from the getScanResults list that the other
		// pages check; the Wi-Fi dialog and its spinner index into this one.
		scanResults = FragmentActivityWizard.getWifiApList();

		if (devicePassword == null || (devicePassword != null && devicePassword.length() == 0)) {
			showPasswordDialog();
		}

		toLiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Values are copied at click time, so the activity receives whatever the dialogs
				// have stored so far, including a null selectedAp or wifiPassword.
				FragmentActivityWizard.devicePassword = devicePassword;
				FragmentActivityWizard.wifiPassword = wifiPassword;
				FragmentActivityWizard.authInfo = selectedAp;

				Bundle bundle = new Bundle();
				bundle.putInt("action", 5);
				listener.onAction(bundle);

			}

		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (FragmentActivityWizard) activity;
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onStop() {
		super.onStop();
	}

	//==========================Private Method=============================================================

	// Change camera password dialog
	private void showPasswordDialog() {

		// Both dialogs are neither cancelable nor closed by an outside touch, so only an OK press
		// that passes validation dismisses them.
		final CustomDialogBuilder builder = new CustomDialogBuilder(getActivity());
		builder.setTitle(getResources().getString(R.string.dialog_ModifyDevPasswd));
		builder.setTitleIcon(R.drawable.ic_menu_more);
		builder.setCanceledOnTouchOutside(false);
		builder.setCancelable(false);

		View view = builder.getLayoutInflater().inflate(R.layout.modify_dev_passwd_sub, null);
		builder.setCustomView(view);
		LinearLayout layoutOldPassword = (LinearLayout) view.findViewById(R.id.layoutOldPassword);
		final EditText newPasswordEdit = (EditText) view.findViewById(R.id.edtNewPassword);
		final EditText confirmPasswordEdit = (EditText) view.findViewById(R.id.edtConfirmPassword);

		// The old-password row is hidden; only the new and confirm fields are checked below.
		layoutOldPassword.setVisibility(View.GONE);

		builder.setRightButton(getResources().getString(R.string.btn_ok), new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String defaultPassword = FragmentActivityWizard.getDefaultPassword();
				String newPassword = newPasswordEdit.getText().toString();
				String confirmPassword = confirmPasswordEdit.getText().toString();

				// Checks run in order: empty, same as the default password, mismatch. Each failure
				// shows a toast and returns with the dialog still open; for example, new "abc" and
				// confirm "abd" pass the first two checks and stop at the mismatch toast.
				if (newPassword.length() == 0 || confirmPassword.length() == 0) {
					Toast.makeText(getActivity(), R.string.tips_all_field_can_not_empty, Toast.LENGTH_SHORT).show();	
					return;
				}

				if (newPassword.equals(defaultPassword)) {
					Toast.makeText(getActivity(), R.string.tips_new_passwords_the_same_as_old, Toast.LENGTH_SHORT).show();	
					return;
				}

				if (!newPassword.equals(confirmPassword)) {
					Toast.makeText(getActivity(), R.string.tips_new_passwords_do_not_match, Toast.LENGTH_SHORT).show();	
					return;
				}

				devicePassword = newPassword;
				// The Wi-Fi dialog opens before this one is dismissed, and only when no Wi-Fi
				// password is stored yet and the AP list has entries. With an empty list the
				// device password is kept but no Wi-Fi dialog appears.
				if ((wifiPassword == null || (wifiPassword != null && wifiPassword.length() == 0)) && scanResults.size() > 0) {
					showWifiDialog();
				}
				builder.dismiss();
			}

		}, false);

		builder.show();
	}


	// Wi-Fi network selection dialog
	private void showWifiDialog() {

		final CustomDialogBuilder builder = new CustomDialogBuilder(getActivity());
		builder.setTitle(getResources().getString(R.string.dialog_ManagWiFiNetworks));
		builder.setTitleIcon(R.drawable.ic_menu_more);
		builder.setCanceledOnTouchOutside(false);
		builder.setCancelable(false);

		final View view = builder.getLayoutInflater().inflate(R.layout.manage_device_wifi_sub, null);
		builder.setCustomView(view);
		final Spinner ssidSpinner = (Spinner) view.findViewById(R.id.spinWiFiSSID);
		final TextView signalText = (TextView) view.findViewById(R.id.txtWiFiSignal);
		final TextView securityText = (TextView) view.findViewById(R.id.txtWiFiSecurity);
		final EditText passwordEdit = (EditText) view.findViewById(R.id.edtWiFiPassword);
		final CheckBox showPasswordCheckBox = (CheckBox) view.findViewById(R.id.chbShowHiddenPassword);

		// Each SSID is built from the packet's payload bytes with the platform default charset,
		// and trim strips leading and trailing characters up to U+0020, NUL padding included. The
		// array keeps the order of scanResults, so a spinner position is also a list index.
		String []ssid = new String[scanResults.size()];
		for (int i = 0; i < scanResults.size(); i++) {
			ssid[i] =  new String(scanResults.get(i).payload).trim(); 
		}

		if (scanResults.size() == 0) {
			ssidSpinner.setEnabled(false);
			builder.setRightButtonEnabled(false);
			showPasswordCheckBox.setEnabled(false);
			passwordEdit.setEnabled(false);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, ssid);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ssidSpinner.setAdapter(adapter);

		ssidSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// highlight the selected item
				((TextView) parent.getChildAt(0)).setBackgroundColor(0xfff8ba00);


				String encrypte = "";
				FixedPacket ap = scanResults.get(position);

				// subCode maps to a label: 0 Invalid, 1 None, 2 WEP, 3 WPA TKIP, 4 WPA AES, 5 WPA2
				// TKIP, 6 WPA2 AES, and anything else the localized Unknown string. The label
				// matters beyond display, because the OK handler compares it with "None".
				if(ap.subCode ==  0) {
					encrypte = "Invalid";
				} else if(ap.subCode == 1) {
					encrypte = "None";
				} else if(ap.subCode == 2) {
					encrypte = "WEP";
				} else if(ap.subCode == 6) {
					encrypte = "WPA2 AES";
				} else if(ap.subCode == 5) {
					encrypte ="WPA2 TKIP"; 
				} else if(ap.subCode == 4) {
					encrypte = "WPA AES"; 
				} else if(ap.subCode == 3) {
					encrypte ="WPA TKIP"; 
				} else {
					encrypte ="" + getText(R.string.Unknown);
				}

				selectedAp = scanResults.get(ssidSpinner.getSelectedItemPosition());
				securityText.setText(encrypte);	
				// index is cast to int and shown as a percentage; for example 73 shows as "73 %".
				signalText.setText((int) ap.index + " %");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		float scale = getActivity().getResources().getDisplayMetrics().density;
		// Adds 5 dp of left padding, converted to pixels by screen density; at density 2.0 that is
		// 10 extra pixels.
		showPasswordCheckBox.setPadding(showPasswordCheckBox.getPaddingLeft() + (int) (5.0f * scale), showPasswordCheckBox.getPaddingTop(), showPasswordCheckBox.getPaddingRight(), showPasswordCheckBox.getPaddingBottom());

		showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecked masks the text; checked switches to HideReturnsTransformationMethod,
				// which shows the characters.
				if (!isChecked) {
					passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				} else {
					passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}

			}

		});

		builder.setRightButton(getResources().getString(R.string.btn_ok), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The keyboard is hidden before validation, so it closes even when a toast keeps
				// the dialog open.
				hideKeyboard(view);

				String password = passwordEdit.getText().toString();

				// An open AP needs no password check
				if (securityText.getText().toString().equals("None")) {
					// For an open AP the entry is encoded and stored as it is, even when empty,
					// with no length check.
					wifiPassword = PasswordUtil.encode(password);
					builder.dismiss();
					toLiveButton.setVisibility(View.VISIBLE);
					circleView.setVisibility(View.VISIBLE);
					return;
				}

				if (password.length() == 0) {
					Toast.makeText(getActivity(), R.string.tips_all_field_can_not_empty, Toast.LENGTH_SHORT).show();
					return;

				} else if (password.length() < 8 || password.length() > 31) {
					Toast.makeText(getActivity(), getText(R.string.tips_fail_set_password) + " [Length 8-31]", Toast.LENGTH_SHORT).show();
					return;

				} else {
					wifiPassword = PasswordUtil.encode(password);
					builder.dismiss();
					toLiveButton.setVisibility(View.VISIBLE);
					circleView.setVisibility(View.VISIBLE);
				}
			}

		}, false);

		builder.show();
	}

	private void hideKeyboard(View view) {
		if(view != null) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
