/*
 * Lists the recorded events a remote camera holds for a chosen time range, and lets the user play,
 * download or delete them. A search dialog fills two shared calendars, and requestEvents asks the
 * device for that range. Device replies reach onDataReceived, which only posts them to
 * messageHandler, so parsing, list updates and dialogs all run on the handler's thread. Rows come
 * from events through EventAdapter, and edit-mode selections drive batch deletion, whose
 * unselected rows wait in events2 until deletion counts as done. A download sets
 * ActivityMain.liveViewMode to 3, shows a progress dialog, and uses a one-second RepeatingTimer
 * tick with static counters to estimate speed and remaining time.
 */
package com.vallenor.security.gcm;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dialog.CustomDialogBuilder;
import com.p2p.device.ByteUtils;
import com.p2p.device.ClientInfo;
import com.p2p.device.DateTimeRecord;
import com.p2p.device.DeviceStatus;
import com.p2p.device.PacketHeader2;
import com.p2p.device.RecordDeleteRequest;
import com.p2p.device.RecordPacket;
import com.p2p.device.RemoveEventPacket;
import com.velvalia.DataCallback;
import com.velvalia.MediaCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * The activity is also the device's media and data callback and the tick listener for its own
 * timer; the device callbacks only forward work to messageHandler.
 */
public class ActivityScEventListSD extends BaseActivity implements
		RepeatingTimer.TickListener, MediaCallback, DataCallback {
	private ListView listView = null;
	private EventAdapter adapter;
	/**
	 * Bounds of the search range. They are static, created again by each showSearchDialog call,
	 * and read by the pickers, the filter label and the next-page dialog, so they are null until
	 * the search dialog has been shown once.
	 */
	private static Calendar startCalendar;
	private static Calendar endCalendar;
	/**
	 * Date and time halves for the range buttons and labels, always joined as "date time".
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	/**
	 * Backing list for EventAdapter: requestEvents clears it for each search, and event-list
	 * replies in messageHandler append to it.
	 */
	private List<EventItem> events = Collections
			.synchronizedList(new LinkedList<EventItem>());
	private boolean hasLoaded = false;
	/**
	 * Camera chosen in the search spinner. Every request, download and delete uses this value, not
	 * the camIndex stored in each item.
	 */
	private int camIndex = 0;
	/**
	 * Added as hours to the current time for the default search start, so the first range covers
	 * the last hour.
	 */
	private int timeOffsetHours = -1;
	/**
	 * End flag from the last event-list reply: 1 stops the next-page offer, and -1 brings up the
	 * busy dialog.
	 */
	private int endFlag = 0;
	/**
	 * Last created instance, used as the Context for dialogs built inside listeners.
	 */
	public static ActivityScEventListSD activity;
	private LinearLayout barLayout, barTextLayout, delRecFileLayout,
			searchEventLayout, exitEditLayout, deleteEventLayout,
			selectAllLayout;
	/**
	 * Static so that the timer-driven progress code and the instance that opened it share one
	 * dialog; it is null when no download is shown.
	 */
	private static ProgressDialog downloadDialog;
	/**
	 * Index into ActivityMain.cameras from the launching intent; -1 leaves device null.
	 */
	private int deviceIndex = -1;
	private CameraClient device = null;
	private View loadingFooter = null;
	/**
	 * Event of the last download request. The handler reads it again on reply 1 or 173, and
	 * showDownloadDialog uses it for the title.
	 */
	private EventItem mEvent = null;
	/**
	 * Set in onCreate so that only the first onResume opens the search dialog.
	 */
	private boolean needsSearch;
	private TextView systemNameView;
	private TextView filterView;
	/**
	 * Runs at one-second intervals while a download dialog is open, and each tick calls onTick.
	 */
	protected RepeatingTimer sessionManager = new RepeatingTimer(this);
	/**
	 * getView reads this to show a checkbox or a download button on each row, and messageHandler
	 * reads it to keep search disabled while editing.
	 */
	private volatile boolean editMode = false;
	/**
	 * Set by select-all and cleared when any row is unchecked. A delete uses it to choose between
	 * one range removal and per-item requests.
	 */
	private volatile boolean allSelected = false;
	// download statistics
	private static long bytesReceived;
	/**
	 * bytesReceived counts progress packets in the current second (exitApp adds to it).
	 * updateDownloadProgress adds it into bytesSoFar each tick and then resets it.
	 */
	private static long bytesSoFar;
	private static long totalBits;
	private static long sampleCount;
	/**
	 * Expected packet total of the current download, taken from a command-16 status or from a
	 * 1/173 reply.
	 */
	private static int totalSize;
	/**
	 * Range of the last requestEvents call, reused when every event is removed at once.
	 */
	private long startTime = 0;
	private long endTime = 0;
	/**
	 * Per-item delete requests sent and acknowledgements received; the list is rebuilt when
	 * delDone reaches delNum.
	 */
	private int delNum = 0;
	private int delDone = 0;
	/**
	 * Unselected events kept while a delete is pending; they replace events once the deletion
	 * counts as done.
	 */
	private LinkedList<EventItem> events2 = null;
	private ProgressDialog m_delProgress = null;
	private Button searchButton, delRecFileButton, deleteConfirmButton,
			deleteCancelButton, selectAllButton, startDateButton,
			startTimeButton, endDateButton, endTimeButton;
	private Spinner camSpinner;
	private ArrayAdapter<String> camAdapter;

	/**
	 * Wires up the views, resolves the device from the "P2PDev_index" extra, registers the
	 * listeners, then asks the device for a time sync. A missing extra leaves device null and
	 * skips the registration and the sync.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.event_view_sc);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		activity = this;
		adapter = new EventAdapter(this);
		listView = (ListView) findViewById(R.id.lstEventList);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnScrollListener(scrollListener);
		listView.setAdapter(adapter);

		barLayout = (LinearLayout) this.findViewById(R.id.layout_bar);
		barTextLayout = (LinearLayout) this.findViewById(R.id.layout_bar_text);
		delRecFileLayout = (LinearLayout) this
				.findViewById(R.id.linoutDelRecFile);
		searchEventLayout = (LinearLayout) this
				.findViewById(R.id.linoutSearchEvent);
		exitEditLayout = (LinearLayout) this
				.findViewById(R.id.linoutExitEditEvent);
		deleteEventLayout = (LinearLayout) this
				.findViewById(R.id.linoutDeleteEvent);
		selectAllLayout = (LinearLayout) this
				.findViewById(R.id.linoutSelectAllEvent);

		searchButton = (Button) findViewById(R.id.search_btn);
		delRecFileButton = (Button) findViewById(R.id.del_recfile_btn);
		deleteConfirmButton = (Button) findViewById(R.id.del_confirm_btn);
		deleteCancelButton = (Button) findViewById(R.id.del_cancel_btn);
		selectAllButton = (Button) findViewById(R.id.del_selall_btn);

		searchButton.setOnClickListener(searchClickListener);
		delRecFileButton.setOnClickListener(delRecFileClickListener);
		deleteConfirmButton.setOnClickListener(deleteConfirmClickListener);
		deleteCancelButton.setOnClickListener(deleteCancelClickListener);
		selectAllButton.setOnClickListener(selectAllClickListener);

		// The footer is inflated once and shown below the list while a request is pending.
		loadingFooter = this.getLayoutInflater().inflate(
				R.layout.loading_grid, null);

		systemNameView = (TextView) this.findViewById(R.id.txt_system_name);
		filterView = (TextView) this.findViewById(R.id.txt_filter);

		deviceIndex = getIntent().getIntExtra("P2PDev_index", -1);
		if (deviceIndex >= 0) {
			device = (CameraClient) ActivityMain.cameras.get(deviceIndex);
			// Header label in the form name(connectUid).
			StringBuffer buffer = new StringBuffer(device.getDeviceName())
					.append('(').append(device.connectUid).append(')');
			systemNameView.setText(buffer.toString());
			device.addAvListener((MediaCallback) this);
			device.addIoListener((DataCallback) this);
		}
		super.onCreate(savedInstanceState);
		if (device != null)
			device.sendTimeSyncRequest();
		needsSearch = true;
	}

	@Override
	protected void onResume() {
		// Opens the search dialog only on the first resume after creation.
		if (needsSearch) {
			this.showSearchDialog();
			needsSearch = false;
		}
		// Listeners removed in onPause are attached again here.
		if (device != null) {
			device.addAvListener((MediaCallback) this);
			device.addIoListener((DataCallback) this);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Detached while paused, so device replies do not reach the handler in the background.
		if (device != null) {
			device.removeAvListener((MediaCallback) this);
			device.removeIoListener((DataCallback) this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (device != null) {
			device.removeAvListener((MediaCallback) this);
			device.removeIoListener((DataCallback) this);
		}
		super.onDestroy();
	}

	/**
	 * Detaches the listeners and finishes, but only when a device is bound.
	 */
	private void closeSession() {
		if (device != null) {
			device.removeAvListener((MediaCallback) this);
			device.removeIoListener((DataCallback) this);
			finish();
		}
	}

	/**
	 * Starts a search: stores the range, empties the list, shows the loading footer, then either
	 * sends the request or posts message 5005 when the status code is between 5001 and 5008. The
	 * search button stays disabled until the next handler message, because handleMessage enables
	 * it again on any message outside edit mode.
	 */
	private void requestEvents(long startTime, long endTime, int type,
			int channel) {
		if (device == null)
			return;
		this.startTime = startTime;
		this.endTime = endTime;
		events.clear();
		// Added only once; messageHandler removes the footer on any message.
		if (listView.getFooterViewsCount() == 0) {
			listView.addFooterView(loadingFooter);
		}
		// Resetting the adapter shows the emptied list together with the footer.
		listView.setAdapter(adapter);
		if (device.statusCode >= 5001 && device.statusCode < 5009) {
			// device is not ready: report it as offline
			Message msg = messageHandler.obtainMessage();
			// Code 5005 falls into the handler's offline group, which shows a toast and closes any
			// deleting dialog.
			msg.what = 5005;
			msg.obj = device;
			messageHandler.sendMessage(msg);
		} else {
			device.requestEventList(startTime, endTime, type, channel);
			searchButton.setEnabled(false);
		}
	}

	/**
	 * Opens an event. Devices that pass isRvdpBsOrNewSensor go to ActivityScPlayBack with type 3
	 * if the file is already stored locally and 1 otherwise. Other devices open a downloaded video
	 * in an external viewer, or stream the event through ActivityPlayBack.
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			System.out.println("listViewOnItemClickListener");

			// With the footer shown the row count is events.size()+1, so the footer's position
			// equals events.size() and is rejected here.
			if (events.size() == 0 || events.size() <= position)
				return;

			// no playback while a download is running
			if (ActivityMain.liveViewMode == 3) {
				return;
			}
			EventItem event = events.get(position);

			// Extras carry the device index, camera, event time, type and photo number, so the
			// playback screen can find the same record.
			if (device.isRvdpBsOrNewSensor()) {
				Intent intent = new Intent();
				intent.putExtra("index", deviceIndex);
				intent.putExtra("CamIndex", camIndex);
				intent.putExtra("time", event.time);
				intent.putExtra("eventType", (int) event.type);
				intent.putExtra("photoNumber", event.photoNumber);
				if (hasLocalFile(event.time, event.type, event.photoNumber)) {
					intent.putExtra("type", 3);
				} else {
					intent.putExtra("type", 1);
				}
				intent.setClass(ActivityScEventListSD.this,
						ActivityScPlayBack.class);
				startActivity(intent);
			} else if (hasLocalFile(event.time, event.type, event.photoNumber)) {
				// The path comes from videoFileName, the same name hasVideoFile checks, so this
				// branch runs only when that file exists.
				Intent it = new Intent(Intent.ACTION_VIEW);
				File file = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/record/"
						+ videoFileName(event.time));
				it.setDataAndType(Uri.fromFile(file), "video/*");
				System.out.println("Intent Video file name: "
						+ Uri.fromFile(file));
				startActivity(it);
			} else {
				// Playback by time: LiveViewType 2 with the event time on the searched camera.
				Intent intent2 = new Intent();
				intent2.putExtra("index", deviceIndex);
				intent2.putExtra("LiveViewType", 2);
				intent2.putExtra("CamIndex", camIndex);
				intent2.putExtra("PlaybackTime", event.time);
				intent2.setClass(ActivityScEventListSD.this,
						ActivityPlayBack.class);
				startActivity(intent2);
			}
		}
	};

	/**
	 * Offers the next page when scrolling stops on the final row.
	 */
	private OnScrollListener scrollListener = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// getCount includes the footer, so while a request is pending getCount-1 equals
			// events.size() and this returns. After the footer is removed, 20 events give a count
			// of 20 and lastItem is events.get(19).
			if (events.size() == 0 || events.size() <= view.getCount() - 1)
				return;
			final EventItem lastItem = events.get(view.getCount() - 1);
			if (scrollState == SCROLL_STATE_IDLE
					&& view.getLastVisiblePosition() == view.getCount() - 1) {
				// offer to load the next page unless the list has ended
				if (endFlag != 1) {
					// The next page keeps the same start and moves the stop to the last listed
					// event's time. requestEvents clears the list, so the reply replaces the
					// current rows rather than adding to them.
					String filter = "Start Time: "
							+ dateFormat.format(startCalendar.getTime())
							+ ' '
							+ timeFormat.format(startCalendar.getTime())
							+ "\n"
							+ "Stop Time"
							+ ": "
							+ dateFormat.format(lastItem.time)
							+ ' '
							+ timeFormat.format(lastItem.time);
					new CustomDialogBuilder(activity)
							.setCanceledOnTouchOutside(false)
							.setTitle(getText(R.string.dialog_next_page))
							.setContent(filter)
							.setRightButton(getText(R.string.btn_ok),
									new OnClickListener() {
										@Override
										public void onClick(View v) {
											filterView
													.setText(dateFormat
															.format(startCalendar
																	.getTime())
															+ ' '
															+ timeFormat
																	.format(startCalendar
																			.getTime())
															+ "~"
															+ dateFormat
																	.format(lastItem.time)
															+ ' '
															+ timeFormat
																	.format(lastItem.time));

											// setTimeInMillis fixes the instant before the zone
											// changes, so switching to GMT does not move the stop
											// time.
											endCalendar.setTimeInMillis(lastItem.time);
											endCalendar
													.setTimeZone(TimeZone
															.getTimeZone("gmt"));
											// Type 0 and the searched camera, the same values the
											// search dialog passes.
											requestEvents(startCalendar
													.getTimeInMillis(),
													endCalendar
															.getTimeInMillis(),
													0, camIndex);
										}
									})
							.setLeftButton(getText(R.string.btn_back), null)
							.show();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

	};

	/**
	 * Row views cached in each recycled row's tag, so getView does not look them up again.
	 */
	private final class ViewHolder {
		public TextView eventView;
		public TextView timeView;
		public FrameLayout itemLayout;
		public CheckBox checkBox;
		public TextView downloadButton;
	}

	/**
	 * One parsed record. In hasLocalFile, type 1 selects the photo file and any other type the
	 * video file. photoNumber stays -1 unless the reply carried one.
	 */
	public class EventItem {
		private int camIndex = 0;
		private byte type = 0;
		private long time = 0L;
		private int status = 0;
		private boolean selected = false;
		private int photoNumber = -1;

		public EventItem(int camIndex, byte type, long time, int status) {
			this.camIndex = camIndex;
			this.type = type;
			this.time = time;
			this.status = status;
			this.selected = false;

		}

		/**
		 * Used for sensor streams, whose records also carry a photo number.
		 */
		public EventItem(int camIndex, byte type, long time, int status,
				int photoNumber) {
			this.camIndex = camIndex;
			this.type = type;
			this.time = time;
			this.status = status;
			this.selected = false;
			this.photoNumber = photoNumber;
		}
	}

	/**
	 * Shows each event as camera and time, an event label, and either a delete checkbox in edit
	 * mode or a download button otherwise.
	 */
	public class EventAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public EventAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public Object getItem(int position) {
			return events.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// An empty list makes every position disabled.
			if (events.size() == 0)
				return false;
			else
				return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final EventItem event = (EventItem) getItem(position);
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.event_list, null);
				holder = new ViewHolder();
				holder.eventView = (TextView) convertView
						.findViewById(R.id.event);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.time);
				holder.itemLayout = (FrameLayout) convertView
						.findViewById(R.id.eventLayout);

				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.check_del);
				holder.checkBox.setOnClickListener(checkBoxClickListener);
				holder.downloadButton = (TextView) convertView
						.findViewById(R.id.eventDownload);
				holder.downloadButton.setOnClickListener(downloadClickListener);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}

			// Positions are stored in the tags on every bind, because recycled rows move between
			// positions; the click listeners read them back.
			holder.downloadButton.setTag(position);
			holder.checkBox.setTag(new Integer(position));
			holder.checkBox.setChecked(event.selected);

			StringBuffer buffer = new StringBuffer();

			// The camera prefix is 1-based, so camIndex 0 shows as "camera 1, ".
			if ((device != null) && device.isDevModeOneOrTwo()) {
				buffer.append("camera ");
				buffer.append((event.camIndex + 1));
				buffer.append(", ");
			}

			buffer.append(formatTimestamp(event.time));

			// Sensor models are labelled by type alone (0 is Video, anything else Photo). Other
			// models use ActivityMain.getEventTypeName and grey out rows whose status is not 0.
			if (device.isSensorOrRvdpModel()) {
				String eventInfo;
				if (event.type == 0)
					eventInfo = "Video";
				else
					eventInfo = "Photo";

				holder.eventView.setText(eventInfo);
				holder.eventView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				holder.eventView.setTextColor(0xff000000);
				holder.eventView.setVisibility(View.VISIBLE);
			} else {
				holder.eventView.setText(ActivityMain.getEventTypeName(
						ActivityScEventListSD.this, event.type));
				if (event.status == 0) {
					holder.eventView.setTypeface(Typeface.DEFAULT,
							Typeface.NORMAL);
					holder.eventView.setTextColor(0xff000000);
				} else {
					holder.eventView.setTypeface(Typeface.DEFAULT,
							Typeface.NORMAL);
					holder.eventView.setTextColor(0xff999999);
				}
			}
			holder.timeView.setText(buffer.toString());
			// A file already stored locally makes the time bold red.
			if (hasLocalFile(event.time, event.type, event.photoNumber)) {
				holder.timeView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
				holder.timeView.setTextColor(0xffff0000);
			} else {
				holder.timeView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				holder.timeView.setTextColor(0xff000000);
			}
			if (editMode) {
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.downloadButton.setVisibility(View.GONE);
			} else {
				holder.checkBox.setVisibility(View.GONE);
				holder.downloadButton.setVisibility(View.VISIBLE);

			}
			return convertView;
		}

		/**
		 * Copies the checkbox state into its item. Unchecking clears allSelected; checking never
		 * sets it.
		 */
		private OnClickListener checkBoxClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer index = (Integer) v.getTag();
				if (index < 0)
					return;

				CheckBox cb = (CheckBox) v;
				EventItem item = events.get(index);
				item.selected = cb.isChecked();

				if (!cb.isChecked())
					allSelected = false;
			}
		};

		/**
		 * Downloads the tapped event, first showing a tip on mobile networks.
		 */
		private OnClickListener downloadClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer index = (Integer) v.getTag();
				mEvent = events.get(index);

				SharedPreferences shared = ActivityScEventListSD.activity
						.getSharedPreferences("tips", Context.MODE_PRIVATE);
				// getNetworkType returns null when there is no active network, and
				// equalsIgnoreCase(null) is false, so no tip appears then.
				String networkType = getNetworkType();
				// The check tests whether the key exists, not its value, so toggling the tip's
				// checkbox either way stops the tip from showing again.
				if ("mobile".equalsIgnoreCase(networkType)
						&& !shared.contains("mobile_download"))
					showDownloadTip();
				else {
					if (hasLocalFile(mEvent.time, mEvent.type,
							mEvent.photoNumber))
						Toast.makeText(ActivityScEventListSD.this,
								"File exists already.", Toast.LENGTH_SHORT)
								.show();
					else
						startDownload();
				}
			}
		};
	}

	/**
	 * Warns about downloading on mobile data. The checkbox writes mobile_download on every change,
	 * and OK starts the download.
	 */
	private void showDownloadTip() {

		CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(this);
		dialogBuilder.setCanceledOnTouchOutside(false);

		final View contentView = dialogBuilder.getLayoutInflater().inflate(
				R.layout.check_box_sub, null);

		TextView msgView = (TextView) contentView
				.findViewById(R.id.textView_alert_msg);
		msgView.setText(R.string.tips_mobile_download);

		CheckBox checkbox = (CheckBox) contentView
				.findViewById(R.id.checkBox_dontShowAgain);
		checkbox.setText(R.string.tips_dont_show_again);
		checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences shared = activity.getSharedPreferences(
						"tips", MODE_PRIVATE);
				Editor editor = shared.edit();
				editor.putBoolean("mobile_download", isChecked);
				editor.commit();
			}
		});

		dialogBuilder.setCustomView(contentView);
		dialogBuilder.setRightButton(getText(R.string.btn_ok),
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						startDownload();
					}
				});
		dialogBuilder.setLeftButton(getText(R.string.btn_cancel), null);
		dialogBuilder.show();

	}

	/**
	 * Needs mounted external storage, since the local-file checks look under its record folder.
	 * Sends the download request for mEvent on the searched camera and opens the progress dialog.
	 */
	private void startDownload() {
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			device.requestDownloadEvent(camIndex, mEvent.time, mEvent.type,
					mEvent.photoNumber);
			showDownloadDialog();
		} else
			Toast.makeText(ActivityScEventListSD.this,
					R.string.tips_save1, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns the active network's type name, or null when there is none.
	 */
	private String getNetworkType() {
		String type = null;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null)
			type = info.getTypeName();
		return type;
	}

	/**
	 * Builds the filter dialog with new calendars each time: the stop is now and the start is now
	 * plus timeOffsetHours, so 14:30 gives a range of 13:30 to 14:30. The picker listeners edit
	 * these calendars and buttons, and OK checks the range and calls requestEvents.
	 */
	private void showSearchDialog() {
		LayoutInflater factory = LayoutInflater.from(activity);
		final View contentView = factory.inflate(R.layout.event_search_sub,
				null);

		Spinner camView = (Spinner) contentView
				.findViewById(R.id.spinner_cam_index);
		// Kept in fields because the picker listeners update these buttons.
		this.camSpinner = camView;
		this.startDateButton = (Button) contentView
				.findViewById(R.id.btn_event_startdate);
		this.startTimeButton = (Button) contentView
				.findViewById(R.id.btn_event_starttime);
		this.endDateButton = (Button) contentView
				.findViewById(R.id.btn_event_enddate);
		this.endTimeButton = (Button) contentView
				.findViewById(R.id.btn_event_endtime);

		startDateButton.setOnClickListener(startDateClickListener);
		startTimeButton.setOnClickListener(startTimeClickListener);
		endDateButton.setOnClickListener(endDateClickListener);
		endTimeButton.setOnClickListener(endTimeClickListener);

		// New calendars also drop the GMT zone set by the previous OK.
		startCalendar = Calendar.getInstance(TimeZone.getDefault());
		endCalendar = Calendar.getInstance(TimeZone.getDefault());
		startCalendar.add(Calendar.HOUR, timeOffsetHours);

		startDateButton.setText(dateFormat.format(startCalendar.getTime()));
		startTimeButton.setText(timeFormat.format(startCalendar.getTime()));
		endDateButton.setText(dateFormat.format(endCalendar.getTime()));
		endTimeButton.setText(timeFormat.format(endCalendar.getTime()));

		// The camera choice shows only for devices in mode one or two. Otherwise camIndex keeps
		// its last value, initially 0.
		if (device.isDevModeOneOrTwo()) {
			camSpinner.setVisibility(View.VISIBLE);
		} else {
			camSpinner.setVisibility(View.GONE);
		}

		camSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				camIndex = position;
				System.out.println("m_camIndex=" + camIndex);
				System.out.println("onItemSelected(..),m_camIndex=" + camIndex);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				/* do nothing */
			}
		});

		String cameraTitles[] = { "Camera 1", "Camera 2", "Camera 3",
				"Camera 4" };
		// The adapter is created once and reused, and setSelection restores the last chosen
		// camera.
		if (camAdapter == null)
			camAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, cameraTitles);
		camAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		camSpinner.setAdapter(camAdapter);
		camSpinner.setSelection(camIndex);

		final CustomDialogBuilder builder = new CustomDialogBuilder(
				ActivityScEventListSD.this);
		builder.setCanceledOnTouchOutside(false)
				.setTitle(getText(R.string.dialog_event_filter))
				.setCustomView(contentView)
				.setLeftButton(R.drawable.icon_canceln_w, null)
				.setRightButton(R.drawable.icon_okn_w, new OnClickListener() {

					@Override
					public void onClick(View v) {

						// Equal start and stop pass. Only a start later than the stop is rejected,
						// and the dialog stays open.
						if (startCalendar.getTimeInMillis() > endCalendar
								.getTimeInMillis()) {
							Toast.makeText(
									ActivityScEventListSD.this,
									getText(
											R.string.tips_start_time_must_occur_earlier_than_stop_time)
											.toString(), Toast.LENGTH_SHORT)
									.show();

							return;
						}

						filterView.setText(dateFormat.format(startCalendar
								.getTime())
								+ ' '
								+ timeFormat.format(startCalendar.getTime())
								+ "~"
								+ dateFormat.format(endCalendar.getTime())
								+ ' '
								+ timeFormat.format(endCalendar.getTime()));

						// getTimeInMillis and getTime above already computed both instants in the
						// local zone, so switching to GMT leaves the millis passed below
						// unchanged.
						startCalendar.setTimeZone(TimeZone.getTimeZone("gmt"));
						endCalendar.setTimeZone(TimeZone.getTimeZone("gmt"));
						requestEvents(startCalendar.getTimeInMillis(),
								endCalendar.getTimeInMillis(), 0, camIndex);

						// Closed by hand, since the builder is given false for its button
						// behaviour.
						builder.dismiss();
					}
				}, false).show();
	}

	/**
	 * Changes only the year, month and day of startCalendar; the hour and minute stay.
	 */
	private OnClickListener startDateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			DatePickerDialog dpd;
			OnDateSetListener onDateSetListener = new OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					// DatePicker months start at 0 like Calendar months, so they pass through
					// unchanged.
					startCalendar.set(year, monthOfYear, dayOfMonth);
					startDateButton.setText(dateFormat.format(startCalendar
							.getTime()));
				}
			};

			dpd = new DatePickerDialog(activity, onDateSetListener,
					startCalendar.get(Calendar.YEAR),
					startCalendar.get(Calendar.MONTH),
					startCalendar.get(Calendar.DAY_OF_MONTH));

			dpd.show();

		}
	};

	/**
	 * Sets hour and minute from a 24-hour picker; the seconds from when the calendar was created
	 * remain.
	 */
	private OnClickListener startTimeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TimePickerDialog tpd;
			TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay,
						int minute) {
					// HOUR_OF_DAY takes the 0..23 value the 24-hour picker returns.
					startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					startCalendar.set(Calendar.MINUTE, minute);
					startTimeButton.setText(timeFormat.format(startCalendar
							.getTime()));
				}
			};
			tpd = new TimePickerDialog(activity, onTimeSetListener,
					startCalendar.get(Calendar.HOUR_OF_DAY),
					startCalendar.get(Calendar.MINUTE), true);

			tpd.show();

		}
	};

	/**
	 * Same as the start date picker, applied to endCalendar.
	 */
	private OnClickListener endDateClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			DatePickerDialog dpd;
			OnDateSetListener onDateSetListener = new OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					endCalendar.set(year, monthOfYear, dayOfMonth);
					endDateButton.setText(dateFormat.format(endCalendar
							.getTime()));
				}
			};

			dpd = new DatePickerDialog(activity, onDateSetListener,
					endCalendar.get(Calendar.YEAR),
					endCalendar.get(Calendar.MONTH),
					endCalendar.get(Calendar.DAY_OF_MONTH));
			dpd.show();
		}
	};

	/**
	 * Same as the start time picker, applied to endCalendar.
	 */
	private OnClickListener endTimeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TimePickerDialog tpd;
			TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay,
						int minute) {
					endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					endCalendar.set(Calendar.MINUTE, minute);
					endTimeButton.setText(timeFormat.format(endCalendar
							.getTime()));
				}
			};

			tpd = new TimePickerDialog(activity, onTimeSetListener,
					endCalendar.get(Calendar.HOUR_OF_DAY),
					endCalendar.get(Calendar.MINUTE), true);
			tpd.show();
		}
	};

	private OnClickListener searchClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			System.out.println("searchOnClickListene");
			showSearchDialog();
		}
	};

	private OnClickListener delRecFileClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			editMode = true;
			setEditMode(editMode);
		}
	};

	/**
	 * Swaps the bottom bar between browse controls (search and delete-file) and edit controls
	 * (confirm, cancel and select-all), then redraws so getView shows checkboxes or download
	 * buttons. Leaving edit mode also clears every selection.
	 */
	private void setEditMode(boolean _editMode) {
		if (_editMode) {
			barTextLayout.setVisibility(View.INVISIBLE);
			delRecFileButton.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			deleteConfirmButton.setVisibility(View.VISIBLE);
			deleteCancelButton.setVisibility(View.VISIBLE);
			selectAllButton.setVisibility(View.VISIBLE);

			delRecFileLayout.setVisibility(View.GONE);
			searchEventLayout.setVisibility(View.GONE);
			exitEditLayout.setVisibility(View.VISIBLE);
			deleteEventLayout.setVisibility(View.VISIBLE);
			selectAllLayout.setVisibility(View.VISIBLE);
		} else {
			// clear all selections
			allSelected = false;
			for (EventItem item : events) {
				item.selected = false;
			}
			barTextLayout.setVisibility(View.VISIBLE);
			delRecFileButton.setVisibility(View.VISIBLE);
			searchButton.setVisibility(View.VISIBLE);
			deleteConfirmButton.setVisibility(View.GONE);
			deleteCancelButton.setVisibility(View.GONE);
			selectAllButton.setVisibility(View.GONE);

			delRecFileLayout.setVisibility(View.VISIBLE);
			searchEventLayout.setVisibility(View.VISIBLE);
			exitEditLayout.setVisibility(View.GONE);
			deleteEventLayout.setVisibility(View.GONE);
			selectAllLayout.setVisibility(View.GONE);

		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Asks for confirmation when at least one row is selected; otherwise shows a toast.
	 */
	private OnClickListener deleteConfirmClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			boolean needDel = false;
			for (EventItem item : events) {
				if (item.selected) {
					needDel = true;
					break;
				}
			}
			if (needDel) {
				new CustomDialogBuilder(ActivityScEventListSD.this)
						.setContent(getText(R.string.tips_del_events))
						.setRightButton(getText(R.string.btn_yes),
								new OnClickListener() {

									@Override
									public void onClick(View v) {
										// Sensor streams: each selected event gets a query packet
										// sent with code 108, and the list is rebuilt at once from
										// the unselected rows, so the deleting dialog closes
										// within this click.
										if (device.isSensorOrRvdpStream()) {
											showDeletingDialog();
											// Select-all marks every item, including rows whose
											// checkbox was never drawn.
											if (allSelected) {
												for (int i = 0; i < events
														.size(); i++) {
													events.get(i).selected = true;
												}
											}

											events2 = null;
											events2 = new LinkedList<EventItem>();

											for (EventItem item : events) {
												if (item.selected == true) {
													byte buf[] = RecordPacket
															.buildQueryCmd(
																	camIndex,
																	item.time,
																	item.type,
																	item.photoNumber);
													device.sendRawIOCtrl(108,
															buf, buf.length);
													try {
														// A 4 ms pause between sends on the handler's
														// thread, so 50 selected items add about 0.2 s.
														Thread.sleep(4);
													} catch (InterruptedException e) {
														e.printStackTrace();
													}
												} else {
													events2.add(item);
												}
											}
										} else {
											// Select-all on other devices sends one 24-byte
											// removal for the whole searched range (startTime to
											// endTime) and empties the list without waiting for a
											// reply.
											if (allSelected) {
												byte buf[] = RemoveEventPacket
														.build(camIndex,
																startTime,
																endTime,
																(byte) 0,
																(byte) 1);
												device.sendRawIOCtrl(106, buf,
														24);
												events.clear();
												adapter.notifyDataSetChanged();
											} else {
												// Otherwise each selected event gets its own 16-byte
												// request, and delNum counts them so that code-109
												// replies can show when all are acknowledged.
												delDone = 0;
												delNum = 0;
												events2 = null;
												events2 = new LinkedList<EventItem>();

												for (EventItem item : events) {
													if (item.selected == true) {
														delNum++;

														byte buf[] = RecordDeleteRequest
																.build(camIndex,
																		item.time,
																		(byte) 1,
																		1);
														device.sendRawIOCtrl(108,
																buf, 16);

														try {
															Thread.sleep(4);
														} catch (InterruptedException e) {
															e.printStackTrace();
														}
													} else {
														events2.add(item);
													}
												}
											}
										}
										editMode = false;

										Log.e("master",
												"detCamera" + String.valueOf(delNum));

										// For these devices the deleting dialog stays open until
										// code-109 replies reach delNum, or until an offline code
										// 5003 to 5005 arrives.
										if (!device.isSensorOrRvdpStream()) {
											showDeletingDialog();
										}
										setEditMode(editMode);
										if (device.isSensorOrRvdpStream()) {

											// Sensor streams have no acknowledgement step here:
											// the unselected rows replace the list at once.
											events.clear();
											if (events2 != null) {
												events.addAll(events2);
											}

											System.out
													.print("OPT_MENU_ITEM_BATCH_DELFILES, size="
															+ events.size());
											adapter.notifyDataSetChanged();

											if (m_delProgress != null) {
												dismissDeletingDialog();
											}

										}

									}
								}).setLeftButton(getText(R.string.btn_no),
								new OnClickListener() {

									// Declining the delete also leaves edit mode and clears the
									// selections.
									@Override
									public void onClick(View v) {
										editMode = false;
										setEditMode(editMode);
									}
								}).show();

			} else {
				Toast.makeText(ActivityScEventListSD.this,
						getText(R.string.tips_sel_events), Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	private OnClickListener deleteCancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			editMode = false;
			setEditMode(editMode);
		}
	};

	/**
	 * A toggle: the first press selects every row, the second clears them.
	 */
	private OnClickListener selectAllClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			allSelected = !allSelected;
			for (EventItem item : events) {
				item.selected = allSelected;
			}
			System.out.println("delSelAllOnClickListener, m_bSelAll="
					+ allSelected);
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Handles every device reply by msg.what; msg.obj holds the device and the bundle's "data" key
	 * the payload. Every message first removes the loading footer and enables search outside edit
	 * mode, so a search counts as finished on its first reply of any kind.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			CameraClient msgDevice = (CameraClient) msg.obj;
			byte[] data = null;
			Bundle bundle = msg.getData();
			if (bundle != null)
				data = bundle.getByteArray("data");

			listView.removeFooterView(loadingFooter);
			if(editMode==false)
			{
				searchButton.setEnabled(true);
			}


			switch (msg.what) {
			// device info response
			case 6:
				// Device information: only the firmware version is acted on.
				if (data == null)
					return;

				DeviceStatus info = new DeviceStatus();
				info.parse(data, 0);
				System.out.println("Device Info Model:" + info.getModel()
						+ " Vendor:" + info.getVendor() + " FWVer:" + info.getFirmwareVersion()
						+ " Total:" + info.getTotalSize() + " MB" + " Free:"
						+ info.getFreeSize() + " MB");
				info.getTotalSize();

				String value = info.getFirmwareVersion();

				// The version becomes a number by dropping dots and, when four digits remain,
				// inserting 0 before the last one: digits 1234 become 12304, which is at least
				// 10500 and sets exitRequested.
				value = value.replace(".", "");

				if (value.length() == 4)
					value = value.substring(0, 3) + '0' + value.substring(3, 4);

				int version = Integer.parseInt(value);
				if (version >= 10500)
					ActivityMain.exitRequested = true;
				else
					ActivityMain.exitRequested = false;
				break;

			// download status
			case 8:
				// Ignored while liveViewMode is 1 or 2, so status is handled only in other modes,
				// such as the 3 set by showDownloadDialog.
				if ((ActivityMain.liveViewMode == 1)
						|| (ActivityMain.liveViewMode == 2))
					return;
				// Shorter payloads cannot hold the 12-byte PacketHeader2.
				if ((data == null) || (data.length < 12))
					return;

				PacketHeader2 header = new PacketHeader2(data, 0);
				// Command 16 carries the expected total in its sequence field; the remaining-time
				// estimate uses it.
				if (header.getCommand() == 16) {
					totalSize = header.getSequence();
					System.out
							.println("ActivityEventList, download start totalcount="
									+ totalSize);
				} else if (header.getCommand() == 20) {

					// Command 20 ends the download, and redrawing marks the new local file in bold
					// red.
					adapter.notifyDataSetChanged();

					dismissDownloadDialog();
					Toast.makeText(ActivityScEventListSD.this, R.string.tips_save8,
							Toast.LENGTH_SHORT).show();
				} else if (header.getCommand() == 19) {
					dismissDownloadDialog();
					Toast.makeText(ActivityScEventListSD.this,
							R.string.tips_download_cancel, Toast.LENGTH_SHORT)
							.show();
				} else if (header.getCommand() == 15) {
					// Command 15 reports progress: the channel field sets the bar, and exitApp
					// counts the packet for the speed estimate.
					if (downloadDialog != null) {
						downloadDialog.setProgress(header.getChannel());
						exitApp();
					}
				} else if (header.getCommand() == 240) {
					dismissDownloadDialog();
					Toast.makeText(ActivityScEventListSD.this,
							R.string.playback_void_file, Toast.LENGTH_LONG)
							.show();
					// Command 240 also finishes the activity through closeSession.
					closeSession();
				} else if (header.getCommand() == 241) {
					dismissDownloadDialog();
					Toast.makeText(ActivityScEventListSD.this,
							R.string.toast_systembusy, Toast.LENGTH_LONG)
							.show();
				} else if (header.getCommand() == 255) {
					dismissDownloadDialog();
					Toast.makeText(ActivityScEventListSD.this,
							R.string.playback_unknow_error, Toast.LENGTH_SHORT)
							.show();
				}

				break;

			// delete record result
			case 109:

				Log.v("ssssssssssssssssssssss", "ssssssssssssssssssssss");

				System.out.println(" IOCTRL_TYPE_REMOVE_EVENT_RESP 1");
				// Each 109 counts one acknowledgement. The list is rebuilt once the count reaches
				// delNum, and never while delNum is 0.
				delDone++;
				if (delDone >= delNum && delNum > 0) {

					events.clear();
					if (events2 != null)
						events.addAll(events2);

					System.out.print("OPT_MENU_ITEM_BATCH_DELFILES, size="
							+ events.size());
					adapter.notifyDataSetChanged();

					if (m_delProgress != null) {
						dismissDeletingDialog();
					}

				}

				// The payload is parsed only for logging, after the counting above, so short
				// replies still count.
				if (data == null || data.length < 16)// total packet length 16
					return;

				ClientInfo response = new ClientInfo();
				response.parse(data, 0);
				System.out.println(" IOCTRL_TYPE_REMOVE_EVENT_RESP 2"
						+ ", result=" + response.getResult() + "," + "files="
						+ response.getFileCount() + ",dirs="
						+ response.getDirCount());
				break;

			case 107:
				System.out.println(" IOCTRL_TYPE_REMOVE_EVENTLIST_RESP");
				break;

			// event list response
			case 11:
				Log.d("JswEvet", "ListEvent Resp");
				if (data == null || data.length < 12)
					return;
				// Header: camera number read from offset 0, end flag at byte 9, record count at
				// byte 10 and a UTC flag at byte 11. Records of 12 bytes start at offset 12.
				int cameraNumber = ByteUtils.readInt(data, 0);
				// data[9] is a signed byte, so 0xFF reads as -1.
				endFlag = data[9];
				// Read unsigned, then limited to what the buffer holds: a 47-byte reply allows
				// (47-11)/12 = 3 records, the last of which reads bytes 36 to 46.
				int num = data[10] & 0xFF;
				// each record needs 11 bytes after its 12-byte stride offset
				num = Math.min(num, (data.length - 11) / 12);
				Log.d("JswEvet", "ListEvent Resp End Count= " + num + " flag="
						+ endFlag);
				boolean bUTCTime = ((data[11] & 0xFF) == 1) ? true
						: false;

				System.out.println(" Handler(), num=" + num + ", bUTCTime="
						+ bUTCTime + ", endFlag=" + endFlag);

				if (num > 0) {

					for (int i = 0; i < num; i++) {
						byte[] timeBuffer = new byte[8];
						// Record i: bytes 0 to 7 hold the date and time, byte 8 the event type,
						// byte 9 the status and, for sensor streams, byte 10 the photo number.
						System.arraycopy(data, 12 + i * 12, timeBuffer, 0, 8);
						DateTimeRecord dtr = new DateTimeRecord(timeBuffer);
						// device months range from 1~12, Java months from 0~11
						dtr.month--;
						EventItem item;

						// Sensor streams always convert with toMillis(false); other devices follow
						// the UTC flag from byte 11.
						if (device.isSensorOrRvdpStream()) {
							byte eventType = data[12 + i * 12 + 8];
							byte f = data[12 + i * 12 + 9];
							byte g = data[12 + i * 12 + 10];
							System.out.println(" cam:" + cameraNumber
									+ ", event:" + eventType + ", status: " + f
									+ " -> " + dtr.year + "/" + dtr.month + "/"
									+ dtr.day + " " + dtr.hour + ":"
									+ dtr.minute + ":" + dtr.second + ") ");
							// The photo number is read unsigned, giving 0 to 255.
							item = new EventItem(cameraNumber, eventType,
									dtr.toMillis(false), f, g & 0xff);
							events.add(item);
						} else {
							byte eventType = data[12 + i * 12 + 8];
							byte f = data[12 + i * 12 + 9];
							System.out.println(" cam:" + cameraNumber
									+ ", event:" + eventType + ", status: " + f
									+ " -> " + dtr.year + "/" + dtr.month + "/"
									+ dtr.day + " " + dtr.hour + ":"
									+ dtr.minute + ":" + dtr.second + ") ");

							item = new EventItem(cameraNumber, eventType,
									dtr.toMillis(bUTCTime), f);
							events.add(item);
						}
					}
					adapter.notifyDataSetChanged();

				}

				// -1 means the device is busy
				if (endFlag == -1) {

					new CustomDialogBuilder(ActivityScEventListSD.this)
							.setTitleIcon(android.R.drawable.ic_dialog_alert)
							.setContent(
									getText(R.string.toast_systembusy))
							.setLeftButton(getText(R.string.btn_ok), null)
							.show();
				} else if (events.size() == 0) {
					// The empty-result toast appears only when the device did not report busy;
					// after a page it checks the whole list.
					Toast.makeText(
							ActivityScEventListSD.this,
							getText(R.string.toast_search_no_event),
							Toast.LENGTH_SHORT).show();
				}

				break;

			case 1:
			case 173:
				if (data == null || data.length < 3)
					return;
				// Reply to a download request: channel 10 is cleared and the count is read
				// little-endian from bytes 1 and 2, so 0x10 and 0x02 give 0x0210 = 528. Code 173
				// acknowledges it for mEvent's type before the transfer starts with that count.
				device.clearChannel(10);
				int totalCount = (0xff & data[1]) | ((0xff & data[2]) << 8);

				device.sendControlData(173, null, 0, mEvent.type);
				device.startZenreLinDownload(camIndex, mEvent.time,
						mEvent.type, totalCount, mEvent.photoNumber);
				totalSize = totalCount;
				break;

			case 5002:
			case 5006: {
				System.out.println("ActivityEventList, P2PDev.CONN_INFO_SESSION_CLOSED, "
					+ (msgDevice != null ? msgDevice.connectUid : null));

				// Code 5002 or 5006: the device gets its abnormal-disconnect handling, any
				// download dialog closes, and the activity finishes.
				if (msgDevice != null) {
					msgDevice.onAbnormalDisconnect();
					System.out
							.println("ActivityEventList, will abnormalDisconn, "
									+ msgDevice.connectUid);
				}

				Toast.makeText(ActivityScEventListSD.this,
						getText(R.string.toast_sys_offline),
						Toast.LENGTH_LONG).show();

				dismissDownloadDialog();

				closeSession();

				break;

			}
			case 5003:
			case 5004:
			case 5005:
				// Code 5003 to 5005: a toast, and a pending deleting dialog is closed; the
				// download dialog is left open.
				Toast.makeText(ActivityScEventListSD.this,
						getText(R.string.toast_sys_offline),
						Toast.LENGTH_SHORT).show();
				dismissDeletingDialog();
				break;
			// download timeout
			case 5215:
				// Download timeout: closes the dialog, which also sets liveViewMode back to 1.
				dismissDownloadDialog();
				Toast.makeText(ActivityScEventListSD.this,
						R.string.tips_download_timeout,
						Toast.LENGTH_SHORT).show();
				break;

			}
		}

	};

	/**
	 * Formats a millisecond time in the default zone, with seconds, for the row text.
	 */
	public static String formatTimestamp(long timestamp) {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTimeInMillis(timestamp);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(cal.getTime());
	}

	/**
	 * Local name of a downloaded video: "video_", then the local time as yyyyMMddHHmmss, then the
	 * device's file extension. hasVideoFile builds the same name.
	 */
	public String videoFileName(long time) {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTimeInMillis(time);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getDefault());
		return "video_" + sdf.format(cal.getTime()) + device.getFileExtension();
	}

	/**
	 * Type 1 checks the photo file for photoNumber; any other type checks the video file.
	 */
	public boolean hasLocalFile(long time, int eventType, int photoNumber) {
		if (eventType == 1) {
			return hasPhotoFile(time, photoNumber);
		} else {
			return hasVideoFile(time);
		}
	}

	/**
	 * True when the video for this time already exists in the record folder of external storage.
	 */
	public boolean hasVideoFile(long time) {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTimeInMillis(time);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getDefault());
		String fname = "video_" + sdf.format(cal.getTime())
				+ device.getFileExtension();
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/record/" + fname);
		return file.exists();
	}

	/**
	 * True when the numbered photo for this time already exists in the record folder of external
	 * storage.
	 */
	public boolean hasPhotoFile(long time, int photoNumber) {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTimeInMillis(time);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getDefault());

		// sample name: photo_20130201113605-3.jpg(<type>_<timestamp>-<nb>.jpg)
		String fname = "photo_" + sdf.format(cal.getTime()) + "-"
				+ Integer.toString(photoNumber) + ".jpg";
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/record/" + fname);
		return file.exists();
	}

	/**
	 * Sets liveViewMode to 3, so row clicks are ignored and download status is handled. Replaces
	 * any earlier dialog and restarts the running averages before the one-second timer starts.
	 */
	private void showDownloadDialog() {
		ActivityMain.liveViewMode = 3;
		if (downloadDialog != null) {
			downloadDialog.dismiss();
		}
		downloadDialog = new ProgressDialog(activity);
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		int titleId;
		// Type 0 gets the video title; any other type the photo title.
		if (mEvent.type == 0) // video file
		{
			titleId = R.string.dialog_video_download;
		} else // photo file
		{
			titleId = R.string.dialog_photo_download;
		}

		downloadDialog.setTitle(titleId);

		// The back key cannot close it. Its Cancel button stops the timer and the device's AV
		// threads and sets the mode back to 1.
		downloadDialog.setCancelable(false);
		downloadDialog.setProgress(0);
		downloadDialog.setButton(getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						sessionManager.stop();
						device.stopAvThreads(true);
						ActivityMain.liveViewMode = 1;
					}
				});
		downloadDialog.setMessage(getResources()
				.getString(R.string.tips_waiting));
		downloadDialog.show();

		tickCount = 0;
		bytesSoFar = 0;
		totalBits = 0;
		sampleCount = 0;

		// update the progress once per second
		sessionManager.start(1000);
	}

	/**
	 * Always sets liveViewMode back to 1, even with no dialog; the timer stops only when a dialog
	 * existed.
	 */
	private synchronized void dismissDownloadDialog() {
		ActivityMain.liveViewMode = 1;
		if (downloadDialog != null) {
			downloadDialog.dismiss();
			downloadDialog = null;
			sessionManager.stop();
		}
	}

	/**
	 * Replaces the field with a new modal spinner; dismissDeletingDialog closes it.
	 */
	private void showDeletingDialog() {

		m_delProgress = null;
		m_delProgress = ProgressDialog.show(this, "",
				getText(R.string.tips_deleting));
		System.out.println("ProgressDialog.show");
	}

	/**
	 * Does nothing when no deleting dialog is open, so the several paths that close it cannot fail
	 * on one another.
	 */
	private synchronized void dismissDeletingDialog() {
		if (m_delProgress != null) {
			m_delProgress.dismiss();
			m_delProgress = null;
		}
	}

	/**
	 * No-op callbacks: this screen uses no snapshots or audio.
	 */
	@Override
	public void onSnapshot(Bitmap bmp, Object context) {
	}

	@Override
	public void onAudioData(int type, Object user, int pcm, int rate) {
	}

	private int tickCount = 0;

	/**
	 * Called once per timer period (1000 ms), and reports one second to updateDownloadProgress.
	 */
	@Override
	public void onTick() {
		tickCount++;

		if ((tickCount % 1) == 0) {
			tickCount = 0;

			updateDownloadProgress(1);
		}
	}

	// counts one received download progress packet
	public static synchronized void exitApp() {
		// One call for each command-15 status; updateDownloadProgress turns the count into a rate
		// every second.
		bytesReceived++;

	}

	/**
	 * Turns the packet count of the last period into an instant rate, a running average and a
	 * remaining time, shown in the dialog message. A period of zero or less only accumulates.
	 */
	public void updateDownloadProgress(long seconds) {
		// sampleCount goes up before any division, so after the reset below the next call divides
		// by 1, never by 0.
		sampleCount++;
		bytesSoFar += bytesReceived;

		if (seconds <= 0)
			return;

		synchronized (this) {
			// Packets in the period times 32, divided by the period: 5 packets in 1 second give
			// 160.
			long instantbits = ((bytesReceived * 2 * 2) * 8) / (seconds);

			totalBits += instantbits;

			// Average of the instant rates since the last reset: rates 160 and 96 give 128.
			long overallbits = totalBits / sampleCount;

			int n = 60;

			// Remaining seconds are unreceived packets times 32 over the average. With totalSize
			// 1000, bytesSoFar 40 and an average of 160, this is 960*32/160 = 192, shown as 3
			// minutes. An average of 0 leaves 60, shown as 1 minute.
			if (overallbits != 0)
				n = (int) ((totalSize - bytesSoFar) * 4 * 8 / overallbits);

			String txt;

			// At 60 or more the time is shown in whole minutes (n/60, rounded down); below 60, in
			// seconds.
			if (n >= 60)
				txt = (String.format(
						"%s\n\n%,d%s%s%,d%s\n%s%,d%s",
						getResources().getString(R.string.tips_waiting),
						instantbits, " Kbps", "(avg. ", overallbits,
						" Kbps)", getText(R.string.txt_RemainingTime),
						(n / 60), getText(R.string.txt_minute)));
			else
				txt = (String.format(
						"%s\n\n%,d%s%s%,d%s\n%s%,d%s",
						getResources().getString(R.string.tips_waiting),
						instantbits, " Kbps", "(avg. ", overallbits,
						" Kbps)", getText(R.string.txt_RemainingTime),
						(n), getText(R.string.txt_seconds)));

			if (downloadDialog != null)
				downloadDialog.setMessage(txt);

			// The per-period count starts again for the next tick.
			bytesReceived = 0;

			// A period with no packets restarts the average.
			if (instantbits == 0) {
				totalBits = 0;
				sampleCount = 0;
			}

			// The remaining estimate is also stored in ActivityMain.defaultWaitMs.
			ActivityMain.defaultWaitMs = n;
		}
	}

	/**
	 * Only posts to messageHandler: the type becomes msg.what, the device msg.obj, and a non-null
	 * payload goes under "data" in the bundle.
	 */
	@Override
	public void onDataReceived(int type, Object user, byte[] arg0) {
		Message msg = messageHandler.obtainMessage();
		msg.what = type;
		msg.obj = user;

		if (arg0 != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", arg0);
			msg.setData(bundle);
		}
		messageHandler.sendMessage(msg);
	}

	/**
	 * Posts the type with width and height in arg1 and arg2; the handler's switch reads only
	 * msg.what for these.
	 */
	@Override
	public void onVideoData(int type, Object user, int width, int height) {
		Message msg = messageHandler.obtainMessage();
		msg.what = type;
		msg.arg1 = width;
		msg.arg2 = height;
		msg.obj = user;
		messageHandler.sendMessage(msg);
	}
}
