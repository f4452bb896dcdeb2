/*
 * Lists the video quality names from a string array resource, with the row given by the
 * "SelectedItem" extra shown as checked. A tap returns that row's position under
 * "IndexOfFunctionItems" with RESULT_OK and closes the screen. The back button closes without
 * setting a result.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ActivityVideoQuality extends Activity {

    ListView listView;
    static ArrayAdapter<Object> adapter;
    Context context = null;
    List<Integer> items = new ArrayList<Integer>();
    public String text = "";
	public boolean enabled =false; 
    
    private Button backButton;
    public TextView titleView;
    CheckBox checkBox;
    public String logTag = "advanced setting items";
    public String logClassName = ActivityVideoQuality.class.getSimpleName();
    private String[] names;
    private int selectedIndex;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.advancedsetting_items_listview);
        
		listView = (ListView)findViewById(R.id.lvContent);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		context = this.getApplicationContext();
		
		names = getResources().getStringArray(R.array.video_quality);
		selectedIndex = getIntent().getIntExtra("SelectedItem", 0);
		// The adapter draws from names through its own getCount and getView, so the ArrayAdapter's
		// own item list stays empty.
		adapter = new VideoQualityAdapter(this, R.array.video_quality);
		ArrayAdapter.createFromResource(this, R.array.video_quality, android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		
        Log.i(logTag, 46 
    			+ "/" + logClassName + "  in " 
    			+ Thread.currentThread().getStackTrace()[2].getMethodName()
    			);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
            public void onItemClick(AdapterView<?> parentView, View childView,
                    int position, long id) 
            {
                // Checks the tapped row's box and returns its index, as ActivityFunctionItems does.
                if(childView.findViewById(R.id.checkstatus) instanceof CheckBox )
		{
                            ((CheckBox)childView.findViewById(R.id.checkstatus)).setChecked(true);
                    	}
                adapter.notifyDataSetChanged();
                // The position is an index into names, the video_quality array.
                setResult(RESULT_OK, new Intent().putExtra("IndexOfFunctionItems", position));
                finish();
		}
		});
       
        titleView = (TextView)findViewById(R.id.txvTitle);
		titleView.setText(R.string.dialog_setup_video_quality);
		
	    backButton = (Button) findViewById(R.id.img_back);
		backButton.setOnClickListener(backClickListener);
    }
    
    	private class VideoQualityAdapter extends ArrayAdapter<Object> {
		public VideoQualityAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			}
		 @Override
	        public int getCount() {
			 	// The row count comes from the string array, not from the ArrayAdapter's internal
			 	// list.
			 	return names.length;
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

	            if(v == null) {
	                LayoutInflater inflater = (LayoutInflater)
	                      context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = inflater.inflate(R.layout.advancedsetting_items_inflater_view, parent, false);
	            }
	            
	            TextView textView = (TextView)v.findViewById(R.id.info);
	            
	            // checkBox is overwritten with each row's box as rows are bound, so it ends up
	            // holding the last row bound.
	            checkBox = (CheckBox)v.findViewById(R.id.checkstatus);
	            textView.setText(names[position]);
	            // The check state is recomputed on every bind, because recycled rows keep their
	            // previous state.
	            checkBox.setChecked(position == selectedIndex);
	            
	            return v;
	        }
	}
	
	private View.OnClickListener backClickListener = new View.OnClickListener() { 
		public void onClick(View v) {
			ActivityVideoQuality.this.finish();
		}
	};
}
