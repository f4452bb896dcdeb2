/*
 * Runs the pairing screen for FragmentActivitySensorSetup.selectedSensor. A RepeatingTimer drives
 * onTick, which counts the progress text up from 0 to 30, while a PairingAnimation plays in
 * progressImage. When that animation reports its end, showRepairState hides the progress and shows
 * a retry image; tapping it calls startPairing again and sends action 8 to the host.
 * setupPairingAnimation must run before startPairing. onPause stops the timer and animations and
 * drops pairingAnimation, so onResume builds a new one and restarts the count.
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenor.security.gcm.R;
import com.vallenor.security.gcm.RepeatingTimer;
import com.velvalia.wizard.WizardCallback;

public class SensorPairingFragment extends android.support.v4.app.Fragment implements RepeatingTimer.TickListener
{
	WizardCallback wizard = null;
	private TextView progressText;
	private TextView statusText;
	private TextView tipsText;
	private ImageView repairImage;
	private ImageView progressImage;
	private ImageView sensorTypeImage;
	/**
	 * The sensor image's current AnimationDrawable, replaced each time the image changes; onPause
	 * stops whichever one is current.
	 */
	private AnimationDrawable animation = null;
	private RelativeLayout progressLayout;
	/**
	 * The counter shown by onTick; each startPairing resets it to 0.
	 */
	private int elapsedSeconds = 0;
	/**
	 * Built by setupPairingAnimation and set to null in onPause; onResume checks for null to know
	 * it must rebuild it.
	 */
	private PairingAnimation pairingAnimation = null;
    /**
     * Built with this fragment as its listener before any view exists, so onTick checks
     * progressText for null.
     */
    private RepeatingTimer pairingTimer = new RepeatingTimer(this);
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.setting_sensor_pairring,container,false);
		progressLayout = (RelativeLayout) mView.findViewById(R.id.rlPairingProgressStatus);
		progressImage = (ImageView) mView.findViewById(R.id.iv_pairring_progress);
		repairImage = (ImageView) mView.findViewById(R.id.ivPairingRepair);
		sensorTypeImage = (ImageView) mView.findViewById(R.id.iv_pairingSensorType);
		statusText = (TextView) mView.findViewById(R.id.pairingStatus);
		tipsText = (TextView) mView.findViewById(R.id.pairingTips);
		progressText = (TextView) mView.findViewById(R.id.tv_pairring_progress);
		// The retry image stays hidden until showRepairState.
		repairImage.setVisibility(View.GONE);
		showSensorTypeImage();
		repairImage.setOnClickListener(repairClickListener);
		return mView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts the first pairing run once the activity exists; onResume then finds
		// pairingAnimation set and does not build a second one.
		setupPairingAnimation();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		wizard = (FragmentActivitySensorSetup)activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		// After onPause has released the animation, resuming rebuilds it and starts a fresh run
		// from 0. The progressImage check skips this when no view has been built.
		if (pairingAnimation == null && progressImage != null)
			setupPairingAnimation();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
        // Stops the counter and both animations, then releases pairingAnimation and drops it, so
        // nothing keeps running while paused.
        if (pairingTimer != null)
            pairingTimer.stop();
        if (animation != null)
            animation.stop();
        if (pairingAnimation != null) {
            pairingAnimation.stop();
            pairingAnimation.release();
            pairingAnimation = null;
        }
	}
	
    /**
     * The last value onTick shows before it stops the timer.
     */
    private final int timeoutSeconds = 30;
    /**
     * Restarts pairing locally first, then sends action 8 to the host.
     */
    View.OnClickListener repairClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			startPairing();
			Bundle bundle = new Bundle();
			bundle.putInt("action", 8);
			wizard.onAction(bundle);
		}
	};
	
	/**
	 * Picks the animated image for selectedSensor's type; any other type leaves the image as it
	 * was.
	 */
	private void showSensorTypeImage(){
		if (FragmentActivitySensorSetup.selectedSensor.type == 17)
            sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_pir));
        else if (FragmentActivitySensorSetup.selectedSensor.type == 16)
        	sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_mag));
        else if (FragmentActivitySensorSetup.selectedSensor.type == 38)
        	sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_power_switch));
        else if (FragmentActivitySensorSetup.selectedSensor.type == 37)
        	sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_siren));
        else if (FragmentActivitySensorSetup.selectedSensor.type == 55)
        	sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_smoke));
        else if (FragmentActivitySensorSetup.selectedSensor.type == 22)
        	sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_remote));
	}
	
    private void setupPairingAnimation() {
        // The anonymous subclass hooks onAnimationFinish, so when the pairing animation ends it is
        // stopped and the repair state is shown.
        pairingAnimation = new PairingAnimation((AnimationDrawable) getResources().getDrawable(R.drawable.animation_sensor_pairing)) {
            @Override
            void onAnimationFinish() {
                pairingAnimation.stop();
                showRepairState();
            }
        };
        // pairingAnimation must be assigned before startPairing, which calls
        // pairingAnimation.start().
        progressImage.setImageDrawable(pairingAnimation);
        startPairing();
    }
    
    /**
     * Swaps the progress area for the retry image and plays the type's repair animation, with the
     * not-complete texts.
     */
    private void showRepairState() {
    	progressLayout.setVisibility(View.INVISIBLE);
        repairImage.setVisibility(View.VISIBLE);
        if (FragmentActivitySensorSetup.selectedSensor.type == 17)
            sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_pir_repair));
        else if (FragmentActivitySensorSetup.selectedSensor.type == 16)
            sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_mag_repair));
        else if (FragmentActivitySensorSetup.selectedSensor.type == 38)
        	sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_power_switch_repair));
        else if (FragmentActivitySensorSetup.selectedSensor.type == 37)
        	sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_siren_repair));
        else if (FragmentActivitySensorSetup.selectedSensor.type == 55)
        	sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_smoke_repair));
        else if (FragmentActivitySensorSetup.selectedSensor.type == 22)
        	sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_remote_repair));
        // The cast requires the current drawable to be an AnimationDrawable; the started one is
        // kept so onPause can stop it.
        animation = (AnimationDrawable)sensorTypeImage.getDrawable();
        animation.start();
        if (statusText != null) {
        	statusText.setText(getString(R.string.pairringNotComplete));
        }
        if (tipsText != null) {
        	tipsText.setText(getString(R.string.pairringNotCompleteTips));
        }
    }
    
    private void startPairing() {
    	// The timer is stopped before start(1000), so every run, including a retry, begins from a
    	// stopped timer.
    	pairingTimer.stop();
        pairingTimer.start(1000);

        elapsedSeconds = 0;
        repairImage.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        showSensorTypeImage();
        animation = (AnimationDrawable)sensorTypeImage.getDrawable();
        animation.start();
        if (statusText != null) {
        	statusText.setText(getString(R.string.pairringWaitingTips));
        }
        if (tipsText != null) {
        	tipsText.setText(getString(R.string.pairringTips));
        }
        // Started last; when it finishes, onAnimationFinish switches to the repair state.
        pairingAnimation.start();
    }

	@Override
	public void onTick() {
		if (progressText != null) {
			// Shows the value, then increments it. With elapsedSeconds at 30 it shows "30" and
			// becomes 31, and the next tick finds 31 > 30 and stops the timer, so 31 values appear
			// in all.
			if (elapsedSeconds <= timeoutSeconds) {
				progressText.setText(String.valueOf(elapsedSeconds++));
			}
			else
                pairingTimer.stop();
		}
	}
}
