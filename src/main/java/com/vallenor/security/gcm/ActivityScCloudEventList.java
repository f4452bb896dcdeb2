/*
 * Lists one camera's cloud photos and videos through a DriveClient callback chain that runs only
 * when the passed DriveObject is logged in: the token refresh leads to onTokenReady, which lists
 * folders, and onFoldersLoaded fetches the files of the folder named like the camera. The loaded
 * list, or an empty one after any failure, goes to showFiles, which on the UI thread sorts it by
 * the time in each file name and rebuilds the adapter rows. The files list and the adapter rows
 * are kept in the same order, so a tapped row's position picks its DriveFile for the playback
 * screen.
 */
package com.vallenor.security.gcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrelin.client.DriveClient;
import com.zenrelin.client.DriveFile;
import com.zenrelin.client.DriveFile2;
import com.zenrelin.client.DriveFileType;
import com.zenrelin.client.DriveListener;
import com.zenrelin.client.DriveObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The cloud tab of ActivityScEventList: the photos and videos in the camera's drive folder (named
 * like its UID), newest first. A tap plays or shows one in ActivityScPlayBack (type 2).
 */
public class ActivityScCloudEventList extends Activity implements DriveListener {
	private DriveClient driveClient;
	private DriveObject driveObject;
	private String deviceUid;
	private int deviceIndex;
	private final List<DriveFile> files = new ArrayList<DriveFile>();
	private ArrayAdapter<String> adapter;
	private TextView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sc_cloud_eventlist);
		ListView listView = (ListView) findViewById(R.id.lstEventList);
		emptyView = (TextView) findViewById(android.R.id.empty);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(itemClickListener);

		deviceIndex = getIntent().getIntExtra("P2PDev_index", -1);
		driveObject = (DriveObject) getIntent().getSerializableExtra("DriveObject");
		// Any login state other than 0 stops here with the no-event text; driveClient stays null,
		// so no drive callback ever arrives.
		if (driveObject.getLoginState() != 0) {
			emptyView.setText(R.string.toast_search_no_event);
			return;
		}
		deviceUid = ActivityMain.cameras.get(deviceIndex).getDeviceUid();
		emptyView.setText(R.string.tips_waiting);
		driveClient = DriveClient.newInstance(this, String.valueOf(driveObject.getDriveType()), "", "");
		driveClient.setListener(this);
		// The refresh token starts the chain; every later step runs from a DriveListener callback,
		// not from here.
		driveClient.startTokenRefresh(driveObject.getRefreshToken());
	}

	/** The time in the file name (14 digits, yyyyMMddHHmmss), or 0. */
	static long fileTime(String name) {
		// Only the first run of 14 digits counts, parsed in the device's default time zone; a name
		// with no such run gives 0.
		Matcher m = Pattern.compile("\\d{14}").matcher(name);
		try {
			return m.find() ? new SimpleDateFormat("yyyyMMddHHmmss").parse(m.group()).getTime() : 0;
		} catch (ParseException e) {
			return 0;
		}
	}

	private void showFiles(final List<DriveFile> list) {
		// The list and the adapter are changed only inside this runnable, on the UI thread,
		// whatever thread the callback came on.
		runOnUiThread(new Runnable() {
			public void run() {
				// files is rebuilt before the rows so that row n shows files.get(n), which the
				// click listener relies on.
				files.clear();
				files.addAll(list);
				Collections.sort(files, new Comparator<DriveFile>() {
					public int compare(DriveFile a, DriveFile b) {
						// b is compared before a, so the order is newest first; names without a
						// timestamp (time 0) sort to the end.
						return Long.compare(fileTime(b.getFileName()), fileTime(a.getFileName()));
					}
				});
				adapter.clear();
				for (DriveFile f : files)
					adapter.add((f.getType() == DriveFileType.IMAGE ? "Photo  " : "Video  ") + ActivityScEventListSD.formatTimestamp(fileTime(f.getFileName())));
				// Replaces the waiting text; the empty view shows it only when no row was added.
				emptyView.setText(R.string.toast_search_no_event);
			}
		});
	}

	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Valid because showFiles fills files and the adapter in the same sorted order.
			DriveFile file = files.get(position);
			Intent intent = new Intent(ActivityScCloudEventList.this, ActivityScPlayBack.class);
			intent.putExtra("index", deviceIndex);
			intent.putExtra("time", fileTime(file.getFileName()));
			// 1 marks a photo, 0 a video.
			intent.putExtra("eventType", file.getType() == DriveFileType.IMAGE ? 1 : 0);
			intent.putExtra("type", 2);
			intent.putExtra("url", file.getDownloadUrl());
			intent.putExtra("bindingDrive", String.valueOf(driveObject.getDriveType()));
			startActivity(intent);
		}
	};

	@Override
	public void onTokenReady() {
		driveClient.startFolderListing();
	}

	@Override
	public void onFoldersLoaded(List<DriveFile2> list) {
		for (DriveFile2 folder : list) {
			// The match ignores case and the first matching folder wins; with none, the list is
			// shown empty.
			if (folder.getFileName().equalsIgnoreCase(deviceUid)) {
				driveClient.startFileFetch(folder);
				return;
			}
		}
		showFiles(new ArrayList<DriveFile>());
	}

	@Override
	public void onMediaLoaded(List<DriveFile> list) {
		showFiles(list);
	}

	@Override
	public void onTokenFailed() {
		// Each failure callback ends like an empty folder: no rows and the no-event text instead
		// of the waiting text.
		showFiles(new ArrayList<DriveFile>());
	}

	@Override
	public void onFolderListFailed() {
		showFiles(new ArrayList<DriveFile>());
	}

	@Override
	public void onMediaListFailed() {
		showFiles(new ArrayList<DriveFile>());
	}

	/**
	 * Listing never downloads, so the progress and download callbacks do nothing here.
	 */
	@Override
	public void onProgress(int p) {
	}

	@Override
	public void onDownloadFailed() {
	}

	@Override
	public void onDownloadComplete(String str) {
	}
}
