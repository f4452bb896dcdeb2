/*
 * Shows live video from the camera being set up and turns the arrow, reset, save and cancel
 * buttons into numbered actions for the host activity. The video view is bound to
 * FragmentActivitySensorSetup.camera once the activity is created, unbound on pause and bound
 * again on resume, and the detached flag tracks which of these happened last. A tap becomes a
 * Bundle whose action, from 9 to 15, goes to the host's onAction; the host must be a
 * FragmentActivitySensorSetup.
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenor.security.gcm.ActivityMain;
import com.vallenor.security.gcm.R;
import com.velvalia.liveview.TouchedTextureView;
import com.velvalia.liveview.TouchedView;
import com.velvalia.wizard.WizardCallback;

public class PanControlFragment extends android.support.v4.app.Fragment
{
   /**
    * Set in onAttach by casting the activity, so attaching to any other activity throws
    * ClassCastException.
    */
   WizardCallback host = null;
	boolean useHwDecode = false;

   private ImageView upArrow;
   private ImageView downArrow;
   private ImageView leftArrow;
   private ImageView rightArrow;
   private TextView resetButton;
   private TextView saveButton;
   private TextView cancelButton;
	private TouchedTextureView hwDecodeView;
   private TouchedView liveView = null;
   private LinearLayout viewArea;
   private RelativeLayout parentLayout;
   private boolean detached = false;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.setting_sensor_pan_control, container, false);

      liveView = (TouchedView)view.findViewById(R.id.panCtrlTochvLiveView);
      hwDecodeView = (TouchedTextureView)view.findViewById(R.id.panCtrlTochvHwDecodeLiveView);
      viewArea = (LinearLayout) view.findViewById(R.id.panCtrlLinoutViewArea);
      parentLayout = (RelativeLayout) view.findViewById(R.id.panCtrlView_re_layout_parent);

      upArrow = (ImageView) view.findViewById(R.id.panCtrlPt_arrow_up);
      downArrow = (ImageView) view.findViewById(R.id.panCtrlPt_arrow_down);
      leftArrow = (ImageView) view.findViewById(R.id.panCtrlPt_arrow_left);
      rightArrow = (ImageView) view.findViewById(R.id.panCtrlPt_arrow_right);
      resetButton = (TextView)view.findViewById(R.id.panCtrlReset);
      saveButton = (TextView)view.findViewById(R.id.panCtrlPanSave);
      cancelButton = (TextView)view.findViewById(R.id.panCtrlCancel);

		// The decodec argument from the host sets useHwDecode when arguments exist.
		Bundle b = getArguments();
		if(b!=null) {
			useHwDecode = b.getBoolean("decodec");
		}

		upArrow.setOnClickListener(panClickListener);
      downArrow.setOnClickListener(panClickListener);
      leftArrow.setOnClickListener(panClickListener);
      rightArrow.setOnClickListener(panClickListener);
		resetButton.setOnClickListener(panClickListener);
		saveButton.setOnClickListener(panClickListener);
		cancelButton.setOnClickListener(panClickListener);

      return view;
   }
   
   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
		useHwDecode = false;
		// Only one of the two views is visible and bound to the camera on channel 0; the hidden
		// texture view has its listener cleared.
		if(useHwDecode) {
			liveView.setVisibility(View.GONE);
			hwDecodeView.setVisibility(View.VISIBLE);
			hwDecodeView.setSurfaceTextureListener(new TouchedTextureView.SurfaceListener(hwDecodeView));
			hwDecodeView.bind(FragmentActivitySensorSetup.camera, 0);
		} else {
			liveView.setVisibility(View.VISIBLE);
			liveView.attachCamera(FragmentActivitySensorSetup.camera,0);

			hwDecodeView.setVisibility(View.GONE);
			hwDecodeView.setSurfaceTextureListener(null);
		}

		// The video area takes ActivityMain's displayWidth and displayHeight169 as its size.
		ViewGroup.LayoutParams params = viewArea.getLayoutParams();
		params.width = ActivityMain.displayWidth;
		params.height = ActivityMain.displayHeight169;
		viewArea.setLayoutParams(params);
		viewArea.invalidate();
   }

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		host = (FragmentActivitySensorSetup) activity;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Rebinding happens only after an onPause, so the first resume does not bind a second time
		// after onActivityCreated.
		if(detached) {
			detached = false;
			if(useHwDecode) {
				hwDecodeView.setSurfaceTextureListener(new TouchedTextureView.SurfaceListener(hwDecodeView));
				hwDecodeView.bind(FragmentActivitySensorSetup.camera, 0);
			} else {
				liveView.attachCamera(FragmentActivitySensorSetup.camera,0);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The flag is set before unbinding so the next onResume rebinds the same kind of view.
		detached = true;
		if(useHwDecode) {
			if(hwDecodeView !=null) {
				hwDecodeView.unbind();
				hwDecodeView.setSurfaceTextureListener(null);
			}
		} else {
			if (liveView != null) {
				liveView.detachCamera();
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Up, down, left and right send 9 to 12, reset sends 13, save 14 and cancel 15; a tap on any
	 * other view sends nothing.
	 */
	View.OnClickListener panClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view)
		{
			int command = -1;
			boolean validCommand = true;
			switch(view.getId()) {
				case R.id.panCtrlPt_arrow_up:
					command = 9;
					break;
				case R.id.panCtrlPt_arrow_down:
					command = 10;
					break;
				case R.id.panCtrlPt_arrow_left:
					command = 11;
					break;
				case R.id.panCtrlPt_arrow_right:
					command = 12;
					break;
				case R.id.panCtrlReset:
					command = 13;
					break;
				case R.id.panCtrlPanSave:
					command = 14;
					break;
				case R.id.panCtrlCancel:
					command = 15;
					break;
				default:
					validCommand = false;
					break;
			}
			if(validCommand) {
				Bundle b = new Bundle();
				b.putInt("action", command);
				host.onAction(b);
			}
		}
	};
}
