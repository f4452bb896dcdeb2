/*
 * Offers the wizard's device-type menu and checks network settings each time the page resumes. The
 * IP camera item sends action 8 to the wizard activity, while the sensor camera item only shows a
 * not-supported toast. When mobile data is enabled and the auto-switch value is non-zero, a
 * full-screen, non-cancelable dialog sends the user to the Wi-Fi or system settings screen, or
 * finishes the activity on cancel.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.utility.NetworkSettingsUtil;
import com.vallenor.security.gcm.R;

public class MenuFragment extends Fragment {

	//=============================================Variables=============================================================================

	private Dialog dialog;

	// For item UI components
	LinearLayout ipCameraLayout;
	LinearLayout sensorCameraLayout;

	// For Wizard callback
	WizardCallback listener = null;

	//=======================================Override Method===========================================================

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.setting_wizard_page_menu, container, false);

		ipCameraLayout = (LinearLayout) rootView.findViewById(R.id.llAddIpCamera);
		sensorCameraLayout = (LinearLayout) rootView.findViewById(R.id.llAddSensorCamera);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ipCameraLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("action", 8);
				listener.onAction(bundle);
			}

		});

		sensorCameraLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity(), getText(R.string.not_support), Toast.LENGTH_LONG).show();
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
		int networksValue = NetworkSettingsUtil.getAutoSwitchValue(getActivity());
		// With mobile data on and value 1, the Wi-Fi dialog appears only if hasAutoSwitchSetting
		// also holds. Value 1 without that setting, or any other non-zero value such as 2, shows
		// the mobile-data dialog, and value 0 or mobile data off shows nothing. onResume runs
		// again after the user returns from the settings screen, so the check repeats.
		if (NetworkSettingsUtil.hasMobileDataEnabled(getActivity()) && networksValue != 0) {

			if (networksValue==1 && NetworkSettingsUtil.hasAutoSwitchSetting(getActivity())) {
				showWifiDisabledDialog();
			}else{
				showMobileDisabledDialog();
			}
		}
	}

	//==========================Private Method=============================================================

	private void showWifiDisabledDialog() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_disable_auto_network_switch, null);

		TextView textView = (TextView) view.findViewById(R.id.textViewGuide);
		// The guide string is a format pattern, filled with the auto-switch setting's name from
		// NetworkSettingsUtil.
		textView.setText(String.format(getText(R.string.disable_auto_network_switch_guide).toString() , NetworkSettingsUtil.getAutoSwitchSettingName(getActivity())));

		view.findViewById(R.id.btnGoToSettings).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// API level 24 and up opens the WIFI_IP_SETTINGS action; older releases open the
				// plain WIFI_SETTINGS screen.
				Intent intent = (Build.VERSION.SDK_INT >= 24) ? new Intent("android.settings.WIFI_IP_SETTINGS") : new Intent("android.settings.WIFI_SETTINGS");
				startActivity(intent);
				dismissDialog();
			}
		});

		view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel finishes the whole host activity rather than just closing the dialog.
				getActivity().finish();
			}
		});

		showDialog(view);
	}

	private void showDialog(View view) {
		// The previous dialog is dismissed first, so repeated onResume calls leave only one on screen.
		// The field keeps only the newest dialog.
		dismissDialog();
		dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(view);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void dismissDialog() {
		// The isShowing check makes this do nothing when no dialog exists yet or the last one is
		// already closed.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private void showMobileDisabledDialog() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_disable_mobile_network, null);

		view.findViewById(R.id.btnGoToSettings).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent("android.settings.SETTINGS");	
				startActivity(intent);
				dismissDialog();
			}
		});

		view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		showDialog(view);
	}
}
