/*
 * Shows a scanning animation and starts a connection to a device found by the wizard activity's
 * scan. On the first resume it reads the shared scan list once: a single result connects at once,
 * several results open a non-cancelable list dialog, and an empty list does nothing. Connecting
 * starts the animation, sends action 4 with the chosen index and puts the selected SSID into the
 * title. The list dialog's back button sends action 1.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dialog.CustomDialogBuilder;
import com.vallenor.security.gcm.R;

import java.util.List;

public class SearchingFragment extends Fragment {

	//=============================================Variables=============================================================================


	private final String pageTag = "SearchDevices";
	private final boolean enabledFlag = false;

	// For title UI components
	private TextView titleText;

	// For searching devices UI components
	private ImageView scanningImage;
	private AnimationDrawable scanAnimation = null;
	List<ScanResult> scanResults;
	/**
	 * Guards onResume so the scan list is read and the dialog built at most once per fragment
	 * instance; resuming the page again does not repeat it.
	 */
	private boolean resultsHandled = false;

	// For Wizard callback
	WizardCallback listener = null;

	//=======================================Override Method===========================================================	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.setting_wizard_page_searching_device, container, false);

		titleText = (TextView) rootView.findViewById(R.id.tvSettingWizardPageSearchingDeviceTitle);
		scanningImage = (ImageView) rootView.findViewById(R.id.ivSettingWizardPageSearchingScanning);
		// The scanning image's drawable is cast to AnimationDrawable, and any other drawable type
		// makes this throw ClassCastException.
		scanAnimation = (AnimationDrawable) scanningImage.getDrawable();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (FragmentActivityWizard) activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (resultsHandled) {
			return;
		}
		resultsHandled = true;
		// The list is read on the first onResume call only. The adapter below reads this same field, so it must
		// be set before the dialog is built.
		scanResults = FragmentActivityWizard.getScanResults();
		if(scanResults.size() > 0) {

			// For example, one result skips the dialog and connects to index 0, while three
			// results show the dialog and connect to whichever row is tapped.
			if (scanResults.size() == 1) {
				connectToDevice(0);
			} else {
				final CustomDialogBuilder builder = new CustomDialogBuilder(getActivity());
				builder.setTitle("Select Wi-Fi AP");
				builder.setTitleIcon(android.R.drawable.ic_menu_more);
				builder.setCancelable(false);
				builder.setCanceledOnTouchOutside(false);
				View v = builder.getLayoutInflater().inflate(R.layout.search_dev_sub, null);
				builder.setCustomView(v);
				ListView searchResultList = (ListView) v.findViewById(R.id.lstSearchResult);

				// Show the scan results in the list
				searchResultList.setAdapter(new ScanResultAdapter(builder.getLayoutInflater()));
				searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// The row position is passed as the index; it matches scanResults because the
					// adapter shows the list in order.
					public void onItemClick(AdapterView<?> parent, View v, int i, long id) {
						connectToDevice(i);
						builder.dismiss();
					}
				});

				// Back sends action 1 without dismissing the dialog here.
				builder.setLeftButton(getResources().getString(R.string.btn_back), new View.OnClickListener() {
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putInt("action", 1);
						listener.onAction(bundle);
					}
				}).show();
			}

		}
	}

	private void connectToDevice(int index) {
		// The animation is started before the callback runs.
		scanAnimation.start();
		Bundle bundle = new Bundle();
		bundle.putInt("action", 4);
		bundle.putInt("index", index);
		listener.onAction(bundle);

		// The SSID is read from the activity after onAction returns, so the title shows whatever
		// selection the activity holds at that point.
		titleText.setText(FragmentActivityWizard.getSelectedSsid() + " " + getString(R.string.tips_setting_wizard_connecting_to_device));
	}

	private class ScanResultAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public ScanResultAdapter(LayoutInflater inflater) {
			this.inflater = inflater;}

		@Override
		public int getCount() {
			// Reads the fragment's scanResults field directly, so the adapter reflects that list
			// itself rather than a copy.
			return scanResults.size();
		}

		@Override
		public Object getItem(int position) {
			return scanResults.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// New rows are inflated with no parent and get a ViewHolder as their tag. Recycled
			// rows reuse that holder and skip findViewById.
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.search_dev_result, null);
				holder = new ViewHolder();
				holder.ssidText = (TextView) convertView.findViewById(R.id.did);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.ssidText.setText(scanResults.get(position).SSID);
			return convertView;
		}

		public final class ViewHolder {
			public TextView ssidText;
		}
	}
}
