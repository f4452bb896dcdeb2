/*
 * Shows a device's event list as two icon tabs in an ActivityGroup: one hosting
 * ActivityScEventListSD and one hosting ActivityScCloudEventList. onCreate passes the P2PDev_index
 * extra to both tabs, and passes the DriveObject only to the cloud tab. When the DriveObject's
 * login state is 0, the cloud tab opens first. addCustomTab builds each tab's indicator view and
 * attaches the intent as its content.
 */
package com.vallenor.security.gcm;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.zenrelin.client.DriveObject;

public class ActivityScEventList extends ActivityGroup {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_sc_eventlist);
		
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Intent intent = this.getIntent();

    	// Defaults to -1 when the extra is absent and is passed unchanged to both tabs.
    	int index = intent.getIntExtra("P2PDev_index",-1); //camera index P2PDev
        DriveObject driveObject = (DriveObject)intent.getSerializableExtra("DriveObject");
        
        
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // Tabs whose content is an Intent need the group's local activity manager, so setup must
        // get it before any addTab call.
        tabHost.setup(this.getLocalActivityManager());
        
        this.addCustomTab(
        		tabHost,
        		new Intent().setClass(ActivityScEventList.this, ActivityScEventListSD.class).putExtra("P2PDev_index", index), 
        		"sdcard", 
        		null,
        		R.drawable.sc_eventlist_custom_tab_sdcard_background,
        		R.drawable.sc_eventlist_custom_tab_sdcard);
    
        this.addCustomTab(
        		tabHost,
        		new Intent().setClass(ActivityScEventList.this, ActivityScCloudEventList.class).putExtra("P2PDev_index", index).putExtra("DriveObject", driveObject),
        		"cloud",
        		null,
        		R.drawable.sc_eventlist_custom_tab_cloud_background,
        		R.drawable.sc_eventlist_custom_tab_cloud);
        
        // The sdcard tab was added first and is index 0, so index 1 selects the cloud tab.
        if(driveObject.getLoginState() == 0)
        	
            tabHost.setCurrentTab(1);
        
        
    	// Back button
        ((Button)findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				ActivityScEventList.this.finish();
			}
		});        
        
	}
	
	/**
	 * The text is null for both tabs here, so each indicator shows only an icon. A background is
	 * applied only when an image is also given.
	 */
	private void addCustomTab(TabHost tabHost, Intent intent, String tag, String text, Integer backgroundResId, Integer imageResId){
		View view = LayoutInflater.from(this).inflate(R.layout.sc_eventlist_custom_tab, null);
		
        if (imageResId != null) {
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            
            if (backgroundResId != null) {
            	icon.setBackgroundResource(backgroundResId);
            }
            
            icon.setImageResource(imageResId);
            
            icon.setVisibility(View.VISIBLE);
        }
    	
        if (text != null) {
            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
		
        // The tag ("sdcard" or "cloud") identifies the tab, and the intent's activity is started
        // in the tab.
        TabSpec tabSpec = tabHost.newTabSpec(tag);
        tabSpec.setIndicator(view);
        tabSpec.setContent(intent);

        tabHost.addTab(tabSpec);
	  } 
}
