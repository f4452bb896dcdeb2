/*
 * Shows the add-device page and turns its two tips into action codes sent to the hosting wizard
 * activity: the Wi-Fi Direct tip text sends 2 and the LAN search button sends 3. Views are looked
 * up in onCreateView, and listeners are attached in onActivityCreated, which the fragment
 * lifecycle runs afterwards. The callback is set in onAttach, which runs before both. On resume
 * the page checks the shared scan list and asks for action 7 when it is empty.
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

public class AddDeviceFragment extends Fragment {

	//=============================================Variables=============================================================================

	// For Wi-Fi direct tips UI components
	TextView wifiDirectTipsText;

	// For LAN tips UI components
	Button lanSearchButton;

	// For Wizard callback
	WizardCallback listener = null;

	//=======================================Override Method===========================================================

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself; an already attached view could not be added again.
		View rootView = inflater.inflate(R.layout.setting_wizard_page_add_device, container, false);

		wifiDirectTipsText = (TextView) rootView.findViewById(R.id.tvSettingWizardPageAddDeviceTipsSearchWifiDirect);
		lanSearchButton = (Button) rootView.findViewById(R.id.btnSettingWizardPageAddDeviceTipsSearchLan);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		wifiDirectTipsText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("action", 2);
				listener.onAction(bundle);
			}

		});

		lanSearchButton.setOnClickListener(new View.OnClickListener() {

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
		// The cast ties this page to FragmentActivityWizard, and any other host activity throws
		// ClassCastException here. Both click handlers and onResume call through this listener.
		listener = (FragmentActivityWizard) activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		// An empty scan list sends action 7 every time onResume runs. A non-empty list leaves the page as
		// it is.
		if ((FragmentActivityWizard.getScanResults().size() == 0) ) {
			Bundle bundle = new Bundle();
			bundle.putInt("action", 7);
			listener.onAction(bundle);
		}
	}
}
