/*
 * Shows the camera time zones from CameraSettings.TIME_ZONES as a single-check list, with a
 * daylight-saving checkbox, and returns both to the caller. The starting row and checkbox state
 * come from intent extras. A tap only moves the checked row. finish is overridden to store the
 * result first, so every way of closing returns RESULT_OK with the current choice under the same
 * keys it was given.
 */
package com.vallenor.security.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalia.CameraSettings;

import java.util.ArrayList;
import java.util.List;

public class ActivityTimeZone extends Activity {

    ListView listView;
    TimeZoneAdapter adapter;
    Context context = null;
    List<Integer> items = new ArrayList<Integer>();
    private String[] timeZoneNames = CameraSettings.TIME_ZONES;
    private int selectedIndex = 0;
    private Button backButton;
    private CheckBox daylightCheckBox;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.advancedsetting_items_listview);
        
        context = this.getApplicationContext();
				
		findViewById(R.id.timezone_ll_daylight).setVisibility(View.VISIBLE);
		backButton = (Button) findViewById(R.id.img_back);
		backButton.setOnClickListener(backClickListener);
		daylightCheckBox = (CheckBox) findViewById(R.id.chkDaylightSaving);
		
        listView = (ListView)findViewById(R.id.lvContent);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        Intent intent = getIntent();
        // The default 29 is an index into timeZoneNames.
        selectedIndex = intent.getIntExtra("index_TimeZone", 29);
        daylightCheckBox.setChecked(intent.getBooleanExtra("daylight_saving", false));
        
        adapter = new TimeZoneAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        	@Override
            public void onItemClick(AdapterView<?> parentView, View childView,
                    int position, long id) 
            {
        		// The tap only moves the selection and redraws the rows; the screen stays open.
        		selectedIndex = position;
	        	adapter.notifyDataSetChanged();
            }
        });
    }
    
    @Override
    public void finish() {
    	saveResult();
    	super.finish();
    }
    
    private View.OnClickListener backClickListener = new View.OnClickListener() { 
		public void onClick(View v) {
			ActivityTimeZone.this.finish();
		}
	};
	
	//////////////////////////////////////////////////////////////////
	//      				 Adapters Declare 						//
	//////////////////////////////////////////////////////////////////
	
	class TimeZoneAdapter extends BaseAdapter {
        @Override
        public int getCount() {
        	// One row per time zone; getItem and getItemId return the position, so the row index
        	// is the selection value.
        	return timeZoneNames.length;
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
        	View v = convertView;
        	ViewHolder holder;
            // Inflated rows keep their ViewHolder as a tag, so recycled rows skip the findViewById
            // lookups.
            if(v == null) {
                LayoutInflater inflater = (LayoutInflater)
                      context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.advancedsetting_items_inflater_view, parent, false);
                holder = new ViewHolder();
                holder.infoText = (TextView)v.findViewById(R.id.info);
                holder.statusCheckBox = (CheckBox)v.findViewById(R.id.checkstatus);
                v.setTag(holder);
            }
            else
                holder = (ViewHolder)v.getTag();
            holder.infoText.setText(CameraSettings.describeTimeZone(timeZoneNames[position], true));
            // The check state is recomputed on every bind, because a recycled row keeps the state
            // of the row it last showed.
            holder.statusCheckBox.setChecked(position == selectedIndex);
            return v;
        }
 
        public final class ViewHolder {
            public TextView infoText;
            public CheckBox statusCheckBox;
        }
	}
	
	/**
	 * The same keys as the incoming extras, so the caller can pass the result straight back in
	 * next time.
	 */
	private void saveResult() {
		Intent intent = new Intent();
		intent.putExtra("index_TimeZone", selectedIndex);
		intent.putExtra("daylight_saving", daylightCheckBox.isChecked());
		setResult(RESULT_OK, intent);
	}

}
