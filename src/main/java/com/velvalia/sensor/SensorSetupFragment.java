/*
 * Shows the image and a suggested name for the sensor type passed in the fragment arguments. On
 * Next it sends action 3, with the typed name and that type, to the host. The suggested name is a
 * type prefix followed by selectedSensor.index minus 3.
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.vallenor.security.gcm.R;
import com.velvalia.wizard.WizardCallback;

public class SensorSetupFragment extends android.support.v4.app.Fragment{
	WizardCallback wizard = null;
	/**
	 * Stays 0 when no arguments arrive; Bundle.getByte also returns 0 for a missing key.
	 */
	private byte sensorType = 0x00;
	private ImageView typeImage;
	private Button nextButton;
	private EditText nameInput;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.setting_sensor_setup, container, false);
		typeImage = (ImageView)mView.findViewById(R.id.sensorSetupType);
		nextButton = (Button)mView.findViewById(R.id.sensorSetupNext);
		nameInput = (EditText)mView.findViewById(R.id.sensorSetupEditName);
		Bundle bundle = getArguments();
		if(bundle != null){
			sensorType = bundle.getByte("sensorType");
		}
		// Type 0, or any type outside the six below, keeps the "Sensor#" prefix and sets no image.
		String defaultName = "Sensor#";
		if(sensorType == 17){
			typeImage.setImageDrawable(getResources().getDrawable(R.drawable.img_pir01_sensorsetup));
			defaultName = "PIR#";
		}
		else if(sensorType == 16){
			typeImage.setImageDrawable(getResources().getDrawable(R.drawable.img_mag01_sensorsetup));
			defaultName = "MAG#";
		}
		else if (sensorType == 38) {
			typeImage.setImageDrawable(getResources().getDrawable(R.drawable.img_power01_sensorsetup));
			defaultName = "POWER_SW#";
		}
		else if (sensorType == 37) {
			typeImage.setImageDrawable(getResources().getDrawable(R.drawable.img_indoor_siren01_sensorsetup));
			defaultName = "SIREN#";
		}
		else if (sensorType == 55) {
			typeImage.setImageDrawable(getResources().getDrawable(R.drawable.img_smork_detect01_sensorsetup));
			defaultName = "SMOKE#";
		}
		else if (sensorType == 22) {
			typeImage.setImageDrawable(getResources().getDrawable(R.drawable.img_remoter01_sensorsetup));
			defaultName = "REMOTE#";
		}
		// For example, index 4 with type 17 gives "PIR#1"; an index below 3 gives a negative
		// suffix.
		nameInput.setText(defaultName + (FragmentActivitySensorSetup.selectedSensor.index - 3));
		nextButton.setOnClickListener(nextClickListener);
		return mView;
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
	 * Sends the name as typed, without checking for an empty value, together with the type read
	 * from the arguments.
	 */
	OnClickListener nextClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String sensorName  = nameInput.getText().toString();
			Bundle bundle = new Bundle();
			bundle.putInt("action", 3);
			bundle.putString("sensorName", sensorName);
			bundle.putByte("sensorType", sensorType);
			wizard.onAction(bundle);
		}
	};
}
