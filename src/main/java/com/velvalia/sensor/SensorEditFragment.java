/*
 * Edits the sensor held in FragmentActivitySensorSetup.selectedSensor: it shows the sensor's name
 * and type image, and for a trigger-type sensor it offers two boxes that link it to the first
 * siren (type 37) or the first power switch (type 38) in sensorList. A link is kept in the
 * sensor's misc byte as the linked sensor's list position from getPos(); it is read back when the
 * view is built and written on save. Saving copies the name and link into selectedSensor and then
 * sends action 7 to the host, while delete and the camera pan panel send actions 6 and 5. The host
 * must be a FragmentActivitySensorSetup, and both static fields must be set before the view is
 * built.
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vallenor.security.gcm.R;
import com.p2p.device.SensorData;
import com.velvalia.wizard.WizardCallback;

public class SensorEditFragment extends android.support.v4.app.Fragment{
	WizardCallback wizard = null;
	private ImageView typeImage;
	private LinearLayout cameraPanControl;
	private CheckBox sirenCheckBox,powerSwitchCheckBox;
	private EditText nameInput;
	/**
	 * True when either box started checked; save uses this to tell an unlinking apart from a
	 * sensor that was never linked.
	 */
	private boolean wasLinked;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.setting_sensor_edit,container,false);
		typeImage = (ImageView) mView.findViewById(R.id.sensorEditType);
		nameInput = (EditText) mView.findViewById(R.id.sensorEditName);
		sirenCheckBox = (CheckBox) mView.findViewById(R.id.sensorEditChkSiren);
		powerSwitchCheckBox = (CheckBox) mView.findViewById(R.id.sensorEditChkPowerSwitch);
		cameraPanControl = (LinearLayout) mView.findViewById(R.id.sensorEditCameraPanControl);
		
		//初始化设置
		nameInput.setText(FragmentActivitySensorSetup.selectedSensor.name);
        // A box starts checked when this trigger sensor's misc already holds that linked sensor's code.
        boolean trigger = FragmentActivitySensorSetup.selectedSensor.isTriggerType();
        // 0x25 and 0x26 are the siren and power-switch types, 37 and 38 below. Each code is the
        // list position of the first sensor of that type, or -1 when none is registered.
        int sirenCode = getSensorCode((byte) 0x25), powerSwitchCode = getSensorCode((byte) 0x26);
        sirenCheckBox.setChecked(trigger && sirenCode > -1 && FragmentActivitySensorSetup.selectedSensor.misc == (byte) sirenCode);
        // Because the siren box must be unchecked here, at most one box starts checked, even if
        // both codes equal misc.
        powerSwitchCheckBox.setChecked(trigger && powerSwitchCode > -1 && !sirenCheckBox.isChecked() && FragmentActivitySensorSetup.selectedSensor.misc == (byte) powerSwitchCode);
        wasLinked = sirenCheckBox.isChecked() || powerSwitchCheckBox.isChecked();
		
        //显示Sensor图标
        if (FragmentActivitySensorSetup.selectedSensor.type == 17)
            typeImage.setImageDrawable(getResources().getDrawable(R.drawable.img_pir01_sensorsetup));
        else if (FragmentActivitySensorSetup.selectedSensor.type == 16)
        	typeImage.setImageDrawable(getResources().getDrawable(R.drawable.img_mag01_sensorsetup));
        else if (FragmentActivitySensorSetup.selectedSensor.type == 38)
        	typeImage.setImageDrawable(getResources().getDrawable(R.drawable.img_power01_sensorsetup));
        else if (FragmentActivitySensorSetup.selectedSensor.type == 37)
            typeImage.setImageDrawable(getResources().getDrawable(R.drawable.img_indoor_siren01_sensorsetup));
        else if (FragmentActivitySensorSetup.selectedSensor.type == 55)
            typeImage.setImageDrawable(getResources().getDrawable(R.drawable.img_smork_detect01_sensorsetup));
        else if (FragmentActivitySensorSetup.selectedSensor.type == 22)
        	typeImage.setImageDrawable(getResources().getDrawable(R.drawable.img_remoter01_sensorsetup));
        
        // Link boxes appear only on trigger-type sensors, and only for a target type that exists
        // in the list.
        if (FragmentActivitySensorSetup.selectedSensor.isTriggerType()) {
            sirenCheckBox.setVisibility(getSensorCode((byte) 37) > -1 ? View.VISIBLE : View.GONE);
            powerSwitchCheckBox.setVisibility(getSensorCode((byte) 38) > -1 ? View.VISIBLE : View.GONE);
        } else {
        	sirenCheckBox.setVisibility(View.GONE);
        	powerSwitchCheckBox.setVisibility(View.GONE);
        }
        
        //Camera Pan/Tilt Panel
        if (FragmentActivitySensorSetup.selectedSensor.isMotionType()) {
            cameraPanControl.setVisibility(View.VISIBLE);
            cameraPanControl.setOnClickListener(cameraPanClickListener);
        } else {
            // INVISIBLE rather than GONE keeps the panel's space in the layout.
            cameraPanControl.setVisibility(View.INVISIBLE);
        }
        
        // Listeners are attached after the initial setChecked calls, so those calls do not
        // trigger them.
        sirenCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        powerSwitchCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        mView.findViewById(R.id.sensorEditDelete).setOnClickListener(deleteClickListener);
        mView.findViewById(R.id.sensorEditSave).setOnClickListener(saveClickListener);
		return mView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host is any other activity; every button
		// reports to the host through onAction.
		wizard = (FragmentActivitySensorSetup)activity;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Scans sensorList in order and returns getPos() of the first sensor whose type matches, or -1
	 * if none does. For example, with a siren stored at position 5, getSensorCode((byte) 0x25)
	 * returns 5; later sensors of the same type are ignored.
	 */
	private int getSensorCode(byte type) {
	    int code = -1;
	    for (SensorData s : FragmentActivitySensorSetup.sensorList){
	    	if (s.type == type){
	    		code = s.getPos();
	    		break;
	    	}
	    }
	    return code;
	}
	
	/**
	 * Any change to either box, whether it is checked or unchecked, calls setChecked(false) on the
	 * other box.
	 */
	OnCheckedChangeListener checkedChangeListener = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.sensorEditChkSiren:
				powerSwitchCheckBox.setChecked(false);
				break;
			case R.id.sensorEditChkPowerSwitch:
				sirenCheckBox.setChecked(false);
				break;
			}
		}
	};
	
	/**
	 * Action 5 comes from the camera pan panel, which gets this listener only for motion-type
	 * sensors.
	 */
	OnClickListener cameraPanClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putInt("action", 5);
			wizard.onAction(bundle);
		}
	};
	
	/**
	 * Action 6; the fragment itself leaves selectedSensor untouched on delete.
	 */
	OnClickListener deleteClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putInt("action", 6);
			wizard.onAction(bundle);
		}
	};
	
	/**
	 * Writes the edits into the shared selectedSensor before sending action 7, so the host reads
	 * the updated name and misc.
	 */
	OnClickListener saveClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			FragmentActivitySensorSetup.selectedSensor.name = nameInput.getText().toString();
            // misc takes the linked sensor's list position cast to byte. A box is visible, and so
            // can be checked, only when its code is above -1. If neither box is checked and none
            // was linked at start, misc is left as it was.
            if (sirenCheckBox.isChecked()) {
            	FragmentActivitySensorSetup.selectedSensor.misc = (byte) getSensorCode((byte) 0x25);
            }
            if (powerSwitchCheckBox.isChecked()) {
            	FragmentActivitySensorSetup.selectedSensor.misc = (byte) getSensorCode((byte) 0x26);
            }
            // Unchecking a link shown at start stores 0, the misc of a sensor never linked.
            if (wasLinked && !sirenCheckBox.isChecked() && !powerSwitchCheckBox.isChecked()) {
            	FragmentActivitySensorSetup.selectedSensor.misc = 0;
            }
			Bundle bundle = new Bundle();
			bundle.putInt("action", 7);
			wizard.onAction(bundle);
		}
	};
}
