/*
 * Offers six sensor types as images; tapping one sends action 2, with that type's byte code, to
 * the host FragmentActivitySensorSetup. The remote choice is disabled when sensorList already
 * holds two or more type-22 sensors.
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vallenor.security.gcm.R;
import com.p2p.device.SensorData;
import com.velvalia.wizard.WizardCallback;

import java.util.List;

public class SensorSelectFragment extends android.support.v4.app.Fragment{
	WizardCallback wizard = null;
	private ImageView maglockImage,pirImage,remoterImage,sirenImage,powerSwitchImage,smokeImage;
	/**
	 * The same list object that sensorList referenced at construction; it is only read here, to
	 * count remotes.
	 */
	private List<SensorData> sensors = FragmentActivitySensorSetup.sensorList;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.setting_sensor_select_devices,container,false);
		maglockImage = (ImageView)mView.findViewById(R.id.setup_select_gate_maglock);
		pirImage = (ImageView) mView.findViewById(R.id.setup_select_gate_pir);
		remoterImage = (ImageView) mView.findViewById(R.id.setup_select_remoter);
		sirenImage = (ImageView) mView.findViewById(R.id.setup_select_indoor_siren);
		powerSwitchImage = (ImageView) mView.findViewById(R.id.setup_select_power_switch);
		smokeImage = (ImageView) mView.findViewById(R.id.setup_select_smoke_detector);
		
		maglockImage.setOnClickListener(selectClickListener);
		pirImage.setOnClickListener(selectClickListener);
		remoterImage.setOnClickListener(selectClickListener);
		sirenImage.setOnClickListener(selectClickListener);
		powerSwitchImage.setOnClickListener(selectClickListener);
		smokeImage.setOnClickListener(selectClickListener);
		
		// A disabled view does not deliver clicks, so the remote image's listener is not reached
		// once the limit is met.
		if(isRemoterLimitReached())
			remoterImage.setEnabled(false);
		return mView;
	}
	
	/**
	 * Counts type-22 sensors, whether active or not. For example, two entries of type 22 give a
	 * count of 2 and return true.
	 */
	private boolean isRemoterLimitReached() {
        int count = 0;
        for (SensorData s : sensors) {
            if (s.type == 22)
                count++;
        }
        return count >= 2;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		wizard = (FragmentActivitySensorSetup)activity;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	

	/**
	 * Every choice sends action 2 with the chosen type as a byte; an unmatched id falls back to
	 * 16.
	 */
	OnClickListener selectClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putInt("action", 2);
			switch (v.getId()) {
			case R.id.setup_select_gate_maglock:
				bundle.putByte("sensorType", (byte) 16);
				break;
			case R.id.setup_select_gate_pir:
				bundle.putByte("sensorType", (byte) 17);
				break;
			case R.id.setup_select_power_switch:
				bundle.putByte("sensorType", (byte) 38);
				break;
			case R.id.setup_select_indoor_siren:
				bundle.putByte("sensorType", (byte) 37);
				break;
			case R.id.setup_select_smoke_detector:
				bundle.putByte("sensorType", (byte) 55);
				break;
			case R.id.setup_select_remoter:
				bundle.putByte("sensorType", (byte) 22);
				break;
			default:
				bundle.putByte("sensorType", (byte) 16);
				break;
			}
			wizard.onAction(bundle);
		}
	};
}
