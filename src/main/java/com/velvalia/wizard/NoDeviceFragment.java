/*
 * Shows the no-device page and maps its two controls to wizard actions: the reconnect text sends 6
 * and the LAN search button sends 3, the same code as on the add-device page. When
 * FragmentActivityWizard reports a camera network, the title is replaced with the timeout text. On
 * resume, an empty shared scan list triggers action 7.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.vallenor.security.gcm.R;

public class NoDeviceFragment extends Fragment {

	//=============================================Variables=============================================================================

	TextView titleText;

	// For no device tips UI components
	TextView reconnectText;
	Button searchLanButton;

	// For Wizard callback
	WizardCallback listener = null;

	//=======================================Override Method===========================================================

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.setting_wizard_page_found_no_device, container, false);

		titleText = (TextView) rootView.findViewById(R.id.tvSettingWizardPageFoundNoDeviceTitle);
		reconnectText = (TextView) rootView.findViewById(R.id.tvSettingWizardPageFoundNoDeviceToReconnect);
		searchLanButton = (Button) rootView.findViewById(R.id.btnSettingWizardPageFoundNoDeviceTipsSearchLan);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (FragmentActivityWizard.isCameraNetwork()) {
			// Without a camera network the title keeps its text from the layout. This check runs
			// in onActivityCreated, not on resume.
			titleText.setText(getString(R.string.setting_wizard_page_found_no_device_timeout));
		}

		reconnectText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("action", 6);
				listener.onAction(bundle);		
			}

		});

		searchLanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("action", 3);
				listener.onAction(bundle);		
			}

		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be FragmentActivityWizard. Both click handlers and
		// onResume call through this listener.
		listener = (FragmentActivityWizard) activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		// An empty scan list sends action 7 on every onResume call. A non-empty list leaves the page
		// unchanged.
		if ((FragmentActivityWizard.getScanResults().size() == 0) ) {
			Bundle bundle = new Bundle();
			bundle.putInt("action", 7);
			listener.onAction(bundle);
		}
	}

}
