/*
 * Lets the user pick one detection mode from a list passed in by the caller and, when the last
 * entry is chosen, tune day and night levels with two sliders. Incoming extras fill the list,
 * title, selected row and slider values. Every row selection or slider release rewrites the
 * activity result with both levels and the chosen index. Picking a row other than the last closes
 * the screen at once, while the last row keeps it open and shows the level panel.
 */
package com.vallenor.security.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

public class ActivityDetectMode extends Activity {

	ListView listView;
	CheckBox checkBox;
	ItemAdapter adapter;
	Context context = null;
	public int selectedIndex;// index of the checked row

	public String[] functionItems;

	/**
	 * Length of functionItems; the last index, itemCount - 1, is the row that reveals the level
	 * sliders.
	 */
	public int itemCount;
	public String title;

	public TextView titleView;
	public LinearLayout levelLayout;
	public SeekBar daySeekBar;
	public TextView dayValueText;

	public SeekBar nightSeekBar;
	public TextView nightValueText;

	/**
	 * Slider levels in percent, read from the extras and returned in every result.
	 */
	public int dayValue;
	public int nightValue;

	private Button backButton;

	public String emptyString = "";
	public boolean flag = false;

	public String logTag = "advanced DetectMode";
	public String className = ActivityDetectMode.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advancedsetting_detectmode);

		Log.i(logTag, "54/" + className + " in "
				+ Thread.currentThread().getStackTrace()[2].getMethodName());

		// Views must be bound before refreshViews and the listeners below use them.
		bindViews();

		context = getApplicationContext();
		readIntentData();

		adapter = new ItemAdapter();
		listView.setAdapter(adapter);
		refreshViews();
		listView.setOnItemClickListener(itemClickListener);
		backButton.setOnClickListener(backClickListener);
	}

	private void bindViews() {
		listView = (ListView) findViewById(R.id.lvContent);
		levelLayout = (LinearLayout) findViewById(R.id.linearLayoutMotionDetectLevel);

		titleView = (TextView) findViewById(R.id.txvTitle);
		backButton = (Button) findViewById(R.id.img_back);
        dayValueText = (TextView) findViewById(R.id.txtMotionDetectDay);
        nightValueText = (TextView) findViewById(R.id.txtMotionDetectNight);
        daySeekBar = (SeekBar)findViewById(R.id.sBarMotionDetectionDay);
        daySeekBar.setOnSeekBarChangeListener(daySeekListener);
        nightSeekBar = (SeekBar)findViewById(R.id.sBarMotionDetectionNight);
        nightSeekBar.setOnSeekBarChangeListener(nightSeekListener);
	}

	private void readIntentData() {
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			functionItems = bundle.getStringArray("FunctionItems");
			itemCount = functionItems.length;
			title = bundle.getString("title");
			// Both levels default to 10 when the caller omits them; SelectedItem defaults to 0.
			dayValue = bundle.getInt("para_sBarMotionDetectDay", 10);
			nightValue = bundle.getInt("para_sBarMotionDetectNight", 10);
			selectedIndex = bundle.getInt("SelectedItem");
			Log.v(logTag, "81/getDataFromOriginalActivity, SelectedItem="
					+ selectedIndex);
		} else {
			Log.e(logTag, "getDataFromOriginalActivity, get bundle is null");
		}
	}

	private void refreshViews() {
		titleView.setText(title);

		// The level panel shows only when the preselected row is the last one, e.g. index 3 of 4
		// items.
		if (selectedIndex == (itemCount - 1)) {
			levelLayout.setVisibility(View.VISIBLE);
		} else {
			levelLayout.setVisibility(View.GONE);
		}

        // Each label reads as the day or night resource string followed by ":(10%)"; once a slider
        // moves, its listener replaces the text with only the number and "%".
        dayValueText.setText((getText(R.string.motion_detection_day) + ":(" + String.valueOf(dayValue) + "%)"));
        nightValueText.setText((getText(R.string.motion_detection_night) + ":(" + String.valueOf(nightValue) + "%)"));
        daySeekBar.setProgress(dayValue);
        nightSeekBar.setProgress(nightValue);
	}

	class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return functionItems.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when the list offers no recycled view to reuse.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.advancedsetting_items_inflater_view, parent,
						false);
			}

			TextView info = (TextView) convertView.findViewById(R.id.info);
			// Kept in a field but reassigned for every row drawn, so it refers to the last row
			// bound.
			checkBox = (CheckBox) convertView.findViewById(R.id.checkstatus);
			if (position == selectedIndex) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}

			info.setText(functionItems[position]);

			return convertView;

		}

	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		/**
		 * @param parent
		 *            AdapterView:The AbsListView where the click happened
		 * @param view
		 *            View:The view within the AbsListView that was clicked
		 * @param position
		 *            int: The position of the view in the adapter
		 * @param id
		 *            long:The row id of the item that was clicked
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Checks the tapped row at once; notifyDataSetChanged then redraws all rows so only
			// this one stays checked.
			if (view.findViewById(R.id.checkstatus) instanceof CheckBox) {
				CheckBox currentCheckedBox = (CheckBox) view
						.findViewById(R.id.checkstatus);
				currentCheckedBox.setChecked(true);
			}
			selectedIndex = position;
			adapter.notifyDataSetChanged();
			// The result must be set before finish so the caller receives this index and the
			// current levels.
			sendBackData(position);

			Log.d(logTag, "122/ ContentOnItemClickListener="
					+ functionItems[position]);
			// The last row stays on screen so the user can adjust levels; any other row ends the
			// activity.
			if (position == itemCount - 1) {
				levelLayout.setVisibility(View.VISIBLE);
			} else {
				finish();
			}

		}

	};

	/**
	 * Packs both levels and the row index into a result; each call replaces the previous result,
	 * so the caller gets the last one set before finish.
	 */
	private void sendBackData(int index) {
		Log.v(logTag, "sendBackData, index:" + index + " Dat:" + dayValue
				+ " Night:" + nightValue);
		Intent intent = new Intent();
		intent.putExtra("para_sBarMotionDetectDay", dayValue);
		intent.putExtra("para_sBarMotionDetectNight", nightValue);
		intent.putExtra("IndexOfFunctionItems", index);
		this.setResult(RESULT_OK, intent);
	}

	SeekBar.OnSeekBarChangeListener daySeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
        	// Stores the new level while the thumb moves; it is sent back only when the touch
        	// ends.
        	dayValue = progress;
        	daySeekBar.setProgress(dayValue);
            dayValueText.setText(String.valueOf(dayValue) + "%");
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        	// The sliders are visible only when the last row is chosen, so the result reports that
        	// index.
        	sendBackData(itemCount - 1);
        }
	};

    SeekBar.OnSeekBarChangeListener nightSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
        	nightValue = progress;
        	nightSeekBar.setProgress(nightValue);
        	nightValueText.setText(String.valueOf(nightValue) + "%");
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Like the day slider, returns the last index with the updated night level.
            sendBackData(itemCount - 1);
        }
    };

	private View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Leaves with whatever result was last set; if nothing was set, the caller gets the
			// default canceled result.
			finish();
		}
	};
}
