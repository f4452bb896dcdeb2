/*
 * Shows the strings passed in as FunctionItems under a title, checks the preselected row, and
 * returns the index of the tapped row to the caller. A tap checks that row, redraws the list, sets
 * the result and closes the screen. The back button closes the screen without setting a result.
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ActivityFunctionItems extends Activity {

	ListView listView;
	CheckBox checkBox;
	ItemAdapter adapter;
	Context context = null;
	public int selectedIndex;// index of the checked row

	public String[] functionItems;
	List<Integer> itemList = new ArrayList<Integer>();

	public String title;

	public TextView titleView;

	private Button backButton;

	public String emptyString = "";
	public boolean flag = false;

	public String logTag = "advanced setting items";
	public String className = ActivityFunctionItems.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advancedsetting_items_listview);

		listView = (ListView) findViewById(R.id.lvContent);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		context = getApplicationContext();
		Bundle extras = this.getIntent().getExtras();
		// Callers must pass extras containing FunctionItems, because they are read without a null
		// check.
		functionItems = extras.getStringArray("FunctionItems");

		// SelectedItem defaults to 0, the first row, when absent.
		selectedIndex = extras.getInt("SelectedItem");
		title = extras.getString("title");
		adapter = new ItemAdapter();
		listView.setAdapter(adapter);

		Log.i(logTag, "46/" + className + "  in "
				+ Thread.currentThread().getStackTrace()[2].getMethodName());

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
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
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (view.findViewById(R.id.checkstatus) instanceof CheckBox) {
					CheckBox currentCheckedBox = (CheckBox) view
							.findViewById(R.id.checkstatus);
					// Checks the tapped row now; notifyDataSetChanged then rebinds every row so
					// getView unchecks the others.
					currentCheckedBox.setChecked(true);
				}
				selectedIndex = position;
				adapter.notifyDataSetChanged();
				Intent intent = new Intent();
				intent.putExtra("IndexOfFunctionItems", position);
				// The result is set before finish so the caller can read IndexOfFunctionItems from
				// it.
				ActivityFunctionItems.this.setResult(RESULT_OK, intent);
				Log.e(logTag, "52/" + className + "  in "
						+ Thread.currentThread().getStackTrace()[2].getMethodName()
						+ " timezoneitems=" + functionItems[position]);
				finish();
			}

		});

		titleView = (TextView) findViewById(R.id.txvTitle);
		titleView.setText(title);
		backButton = (Button) findViewById(R.id.img_back);
		backButton.setOnClickListener(backClickListener);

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
			// Reuses recycled rows and inflates only when none is offered; inflating with a null
			// parent ignores the parent's layout params.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.advancedsetting_items_inflater_view, null);
			}

			TextView info = (TextView) convertView.findViewById(R.id.info);
			// The field is overwritten on every bind, so it refers to the last row drawn.
			checkBox = (CheckBox) convertView.findViewById(R.id.checkstatus);
			info.setText(functionItems[position]);

			// Each row is checked only when it is the selected row.
			if (convertView.findViewById(R.id.checkstatus) instanceof CheckBox) {
				CheckBox currentCheckedBox = (CheckBox) convertView
						.findViewById(R.id.checkstatus);
				// Set in both directions because a recycled row may still carry a check from its
				// previous position.
				currentCheckedBox.setChecked(position == selectedIndex);
			}

			return convertView;

		}

	}

	private View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Finishes without setting a result, so the caller gets the activity's default
			// canceled result.
			finish();

		}
	};
}
