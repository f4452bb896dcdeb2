/*
 * Shows the first guide page and forwards its next button to the wizard activity as action 2, the
 * same code the add-device page sends for its Wi-Fi Direct tip. Like the other pages, it asks for
 * action 7 on resume when the shared scan list is empty.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.vallenor.security.gcm.R;

public class GuideFragment  extends Fragment {

	//=============================================Variables=============================================================================

	// For tool bar UI components
	Button nextButton;

	// For Wizard callback
	WizardCallback listener = null;

	//=======================================Override Method===========================================================

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching, because the fragment manager adds the returned view to the
		// container.
		View rootView = inflater.inflate(R.layout.activity_sc_first_guide_on_alc_style, container, false);

		nextButton = (Button) rootView.findViewById(R.id.btnNext);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("action", 2);
				listener.onAction(bundle);
			}

		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be FragmentActivityWizard. The next button's handler uses
		// this listener, which is set before onActivityCreated runs.
		listener = (FragmentActivityWizard) activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		// With no scan results, action 7 is sent on every onResume call, as on the other wizard pages.
		if ((FragmentActivityWizard.getScanResults().size() == 0) ) {
			Bundle bundle = new Bundle();
			bundle.putInt("action", 7);
			listener.onAction(bundle);
		}
	}


}
