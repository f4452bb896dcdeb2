/*
 * Keeps local copies of the camera's video, detection and time zone records and its siren values,
 * and shows them as rows of the settings the camera model supports. onCreate sends the three GET
 * requests and the arm fetch; replies pass from onDataReceived to the handler, which replaces the
 * copies and redraws the rows. A tap opens a picker with the row's item number as request code,
 * and onActivityResult changes the matching copy and sends the whole record back, so fields the
 * user did not touch keep the camera's values. The reboot row only asks for confirmation, sends 71
 * and finishes.
 */
package com.vallenor.security.gcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dialog.CustomDialogBuilder;
import com.p2p.device.ControlState;
import com.velvalia.CameraSettings;
import com.velvalia.DataCallback;
import com.velvalia.VelvaLia;
import com.velvalia.model.CameraModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Advanced settings of a plain camera, opened by ActivitySetting after the admin login. It lists the
 * settings the camera's model has, opens each picker with the current value and sends the choice to
 * the camera. Requests (the reply is the request + 1):
 * video 33 / set 35, 8 bytes [quality code, brightness index, flip code, environment index];
 * detect 67 / set 69, [mode index, day %, night %]; time zone 83 / set 85, [index into
 * CameraSettings.TIME_ZONES, daylight saving]; arm/siren 188 / set 186 (ControlState values); reboot 71.
 * The time stamp and motion mask screens write their own settings.
 * Result: RESULT_OK, or 10 with "countdown" (seconds until the camera is back) after a reboot.
 */
public class ActivitySettingAdvanced extends Activity implements DataCallback
{
	/**
	 * Seconds reported as the countdown after a reboot; ActivityScSettingAdvanced uses it too.
	 */
	static final int REBOOT_SECONDS = 60;
	/**
	 * Each value is a row id, the picker's request code and, minus 1, an index into the
	 * advanced_setting_items titles; the four video items must stay the lowest, because
	 * onActivityResult sends the video record for any request code up to ITEM_ENVIRONMENT.
	 */
	static final int ITEM_QUALITY = 1, ITEM_BRIGHTNESS = 2, ITEM_FLIP = 3, ITEM_ENVIRONMENT = 4, ITEM_DETECT = 5,
			ITEM_TIMEZONE = 6, ITEM_TIMESTAMP = 7, ITEM_MOTION_MASK = 8, ITEM_SIREN_VOLUME = 9, ITEM_SIREN_DURING = 10,
			ITEM_REBOOT = 11;

	private int devIndex = -1;
	private VelvaLia device;
	private CameraModel model;
	/**
	 * All zero until the 34 reply; 35 always sends all 8 bytes.
	 */
	private byte[] video = new byte[8];
	/**
	 * Until the 68 reply: mode index 0, day and night sensitivity 10.
	 */
	private byte[] detect = { 0, 10, 10, 0, 0, 0, 0, 0 };
	/**
	 * Until the 84 reply: index 29, which is Asia/Taipei in CameraSettings.TIME_ZONES, with
	 * daylight saving off.
	 */
	private byte[] timeZone = { 29, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Start from the intent extras and are replaced by the 189 reply.
	 */
	private int sirenVolume;
	private int sirenDuring;
	/**
	 * The rows in display order; a list position indexes this list.
	 */
	private List<Integer> items = new ArrayList<Integer>();
	private ItemAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		devIndex = intent.getIntExtra("P2PDev_index", -1);
		sirenVolume = intent.getIntExtra("SirenVolume", 0);
		sirenDuring = intent.getIntExtra("SirenDuring", 0);
		device = ActivityMain.cameras.get(devIndex);
		model = device.deviceConfig;

		// A model whose array is spinner_array_none lacks that setting, so its row is left out.
		if (model.getVideoQuality() != R.array.spinner_array_none) items.add(ITEM_QUALITY);
		if (model.getVideoBrightness() != R.array.spinner_array_none) items.add(ITEM_BRIGHTNESS);
		if (model.getVideoFlip() != R.array.spinner_array_none) items.add(ITEM_FLIP);
		if (model.getEnvironmentMode() != R.array.spinner_array_none) items.add(ITEM_ENVIRONMENT);
		if (model.hasDetectMode()) items.add(ITEM_DETECT);
		// Time zone, time stamp, motion mask and reboot are listed for every model.
		items.add(ITEM_TIMEZONE);
		items.add(ITEM_TIMESTAMP);
		items.add(ITEM_MOTION_MASK);
		if (model.hasSirenVolume()) items.add(ITEM_SIREN_VOLUME);
		if (model.hasSirenDuring()) items.add(ITEM_SIREN_DURING);
		items.add(ITEM_REBOOT);

		ListView listView = showList(this);
		adapter = new ItemAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);

		device.addIoListener(this);
		// The replies are 34, 68 and 84, and 189 for the arm fetch; the handler redraws the rows
		// after each.
		device.sendRawIOCtrl(33, null, 0);
		device.sendRawIOCtrl(67, null, 0);
		device.sendRawIOCtrl(83, null, 0);
		device.fetchArmSetting();
	}

	/** The list screen both advanced settings show: their title, back (RESULT_OK) and the list. */
	static ListView showList(final Activity screen)
	{
		// Both advanced screens share this layout; the back button ends with RESULT_OK, as
		// onBackPressed does.
		screen.setContentView(R.layout.advancedsetting_items_listview);
		((TextView) screen.findViewById(R.id.txvTitle)).setText(R.string.txt_advanced_setting);
		((Button) screen.findViewById(R.id.img_back)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				screen.setResult(RESULT_OK);
				screen.finish();
			}
		});
		return (ListView) screen.findViewById(R.id.lvContent);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		device.removeIoListener(this);
	}

	@Override
	public void onBackPressed()
	{
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	private String[] namesOf(int item)
	{
		switch (item) {
			case ITEM_QUALITY: return model.getVideoQualityNames();
			case ITEM_BRIGHTNESS: return model.getVideoBrightnessNames();
			case ITEM_FLIP: return model.getVideoFlipNames();
			case ITEM_ENVIRONMENT: return model.getEnvironmentModeNames();
			case ITEM_DETECT: return model.getDetectModeNames();
			case ITEM_SIREN_VOLUME: return model.getSirenVolumeNames();
			case ITEM_SIREN_DURING: return model.getSirenDuringNames();
			default: return null;
		}
	}

	/**
	 * Quality and flip are stored as camera codes and mapped to list indices by the model; the
	 * other values are stored as the index itself; rows without a picker give -1.
	 */
	private int selectedOf(int item)
	{
		switch (item) {
			case ITEM_QUALITY: return model.indexOfQuality(video[0]);
			case ITEM_BRIGHTNESS: return video[1];
			case ITEM_FLIP: return model.indexOfFlip(video[2]);
			case ITEM_ENVIRONMENT: return video[3];
			case ITEM_DETECT: return detect[0];
			case ITEM_TIMEZONE: return timeZone[0];
			case ITEM_SIREN_VOLUME: return sirenVolume;
			case ITEM_SIREN_DURING: return sirenDuring;
			default: return -1;
		}
	}

	private String titleOf(int item)
	{
		String[] titles = getResources().getStringArray(R.array.advanced_setting_items);
		// Item 1 takes titles[0], so the array must follow the ITEM_ numbering.
		return titles[item - 1];
	}

	private String valueOf(int item)
	{
		String[] names = namesOf(item);
		int index = selectedOf(item);
		// The time zone is shown with its standard offset, e.g. index 29 gives "(GMT+08:00)
		// Asia/Taipei".
		if (item == ITEM_TIMEZONE) return CameraSettings.describeTimeZone(CameraSettings.TIME_ZONES[index], true);
		// An index outside the names, or no names, gives an empty value and the row shows its
		// title alone.
		return names != null && index >= 0 && index < names.length ? names[index] : "";
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			int item = items.get(position);
			Intent intent = new Intent();
			intent.putExtra("P2PDev_index", devIndex);
			// Every picker gets the names, the selected index and the title; the time stamp and
			// motion mask screens read what they need themselves.
			intent.putExtra("FunctionItems", namesOf(item));
			intent.putExtra("SelectedItem", selectedOf(item));
			intent.putExtra("title", titleOf(item));
			switch (item) {
				case ITEM_REBOOT:
					new CustomDialogBuilder(ActivitySettingAdvanced.this).setTitle(titleOf(item))
							.setContent(getText(R.string.tips_reboot))
							.setRightButton(getText(R.string.btn_ok), new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									// The reboot command carries 8 zero bytes; the screen finishes
									// at once with result 10 and the countdown.
									device.sendRawIOCtrl(71, new byte[8], 8);
									setResult(10, new Intent().putExtra("countdown", REBOOT_SECONDS));
									finish();
								}
							}).setLeftButton(getText(R.string.btn_cancel), null).show();
					return;
				case ITEM_QUALITY:
					intent.setClass(ActivitySettingAdvanced.this,
							model.getVideoQuality() == R.array.video_quality ? ActivityVideoQuality.class : ActivityFunctionItems.class);
					break;
				case ITEM_DETECT:
					intent.putExtra("para_sBarMotionDetectDay", (int) detect[1]);
					intent.putExtra("para_sBarMotionDetectNight", (int) detect[2]);
					intent.setClass(ActivitySettingAdvanced.this, ActivityDetectMode.class);
					break;
				case ITEM_TIMEZONE:
					intent.putExtra("index_TimeZone", (int) timeZone[0]);
					intent.putExtra("daylight_saving", timeZone[1] != 0);
					intent.setClass(ActivitySettingAdvanced.this, ActivityTimeZone.class);
					break;
				case ITEM_TIMESTAMP:
					intent.setClass(ActivitySettingAdvanced.this, ActivityTimeStamp.class);
					break;
				case ITEM_MOTION_MASK:
					intent.setClass(ActivitySettingAdvanced.this, ActivityMotionMask.class);
					break;
				default:
					intent.setClass(ActivitySettingAdvanced.this, ActivityFunctionItems.class);
					break;
			}
			// The item as request code tells onActivityResult which setting came back.
			startActivityForResult(intent, item);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled picker or no data changes nothing and sends nothing.
		if (resultCode != RESULT_OK || data == null) return;
		int index = data.getIntExtra("IndexOfFunctionItems", 0);
		switch (requestCode) {
			// Quality and flip are turned back into the camera's codes; brightness and environment
			// are sent as the index.
			case ITEM_QUALITY: video[0] = model.getQualityCode(index); break;
			case ITEM_BRIGHTNESS: video[1] = (byte) index; break;
			case ITEM_FLIP: video[2] = model.getFlipCode(index); break;
			case ITEM_ENVIRONMENT: video[3] = (byte) index; break;
			case ITEM_DETECT:
				detect[0] = (byte) index;
				// Missing extras fall back to 10, the same as the initial detect values.
				detect[1] = (byte) data.getIntExtra("para_sBarMotionDetectDay", 10);
				detect[2] = (byte) data.getIntExtra("para_sBarMotionDetectNight", 10);
				// Detection is sent on its own, with command 69.
				device.sendRawIOCtrl(69, detect, detect.length);
				break;
			case ITEM_TIMEZONE:
				// A missing index falls back to 29, the same as the initial value.
				timeZone[0] = (byte) data.getIntExtra("index_TimeZone", 29);
				timeZone[1] = (byte) (data.getBooleanExtra("daylight_saving", false) ? 1 : 0);
				device.sendRawIOCtrl(85, timeZone, timeZone.length);
				break;
			case ITEM_SIREN_VOLUME:
			case ITEM_SIREN_DURING:
				if (requestCode == ITEM_SIREN_VOLUME) sirenVolume = index;
				else sirenDuring = index;
				// The current arm state goes along so the siren change keeps it; an unknown state
				// (-1) is sent as disarmed.
				byte[] siren = new ControlState().buildWithValues(device.getArmStatus() == 1, sirenVolume, sirenDuring);
				device.sendRawIOCtrl(186, siren, siren.length);
				break;
			default:
				break;
		}
		// Any of the four video items sends the whole video record in one 35 command.
		if (requestCode <= ITEM_ENVIRONMENT) device.sendRawIOCtrl(35, video, video.length);
		adapter.notifyDataSetChanged();
	}

	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			byte[] data = (byte[]) msg.obj;
			// Replies shorter than 8 bytes are dropped; the kept copies are clones, so later
			// changes to the received array do not reach them.
			if (data == null || data.length < 8) return;
			switch (msg.what) {
				case 34: video = data.clone(); break;
				case 68: detect = data.clone(); break;
				case 84: timeZone = data.clone(); break;
				case 189:
					ControlState state = new ControlState();
					state.parse(data);
					sirenVolume = state.getSirenVolume();
					sirenDuring = state.getSirenDuring();
					break;
				// Other reply types return without redrawing.
				default: return;
			}
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onDataReceived(int type, Object camera, byte[] data)
	{
		// Camera data is posted to the handler, which the activity created on the main thread, so
		// the copies and the list change only there.
		handler.obtainMessage(type, data).sendToTarget();
	}

	class ItemAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null) {
				convertView = LayoutInflater.from(ActivitySettingAdvanced.this).inflate(R.layout.advancedsetting_items_inflater_view, parent, false);
				// Hidden once when the view is inflated; reused views keep it hidden.
				convertView.findViewById(R.id.checkstatus).setVisibility(View.GONE);
			}
			int item = items.get(position);
			String value = valueOf(item);
			((TextView) convertView.findViewById(R.id.info)).setText(value.length() == 0 ? titleOf(item) : titleOf(item) + ": " + value);
			return convertView;
		}
	}
}
