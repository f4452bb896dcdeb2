/*
 * Lists a device's recorded events for one camera and time range, and lets the user play, download
 * or delete them. A search dialog fills two shared calendars, and loadEvents asks the device for
 * that range. Device callbacks become Messages that messageHandler handles on the UI thread,
 * parsing event records into eventList and refreshing EventAdapter. A row tap opens local or
 * remote playback, and a download feeds progress packets to a once-a-second timer that estimates
 * rate and remaining time. Delete mode marks rows and sends one range removal or one removal per
 * selected event, rebuilding the list once every reply has arrived.
 */
package com.vallenor.security.gcm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.velvalia.DataCallback;
import com.velvalia.MediaCallback;
import com.velvalia.VelvaLia;
import com.velvalia.liveview.BdVideoPlayback;
import com.velvalia.liveview.VideoPlayback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as the device's media and data listener and as the tick listener of its own download timer,
 * so every device reply and every timer tick ends up in a method of this activity.
 */
public class ActivityEventList extends Activity implements RepeatingTimer.TickListener, MediaCallback, DataCallback {

    private String tag = ActivityEventList.class.getSimpleName();
    private boolean debugEnabled = false;

    private boolean useBdPlayer = false;

    private TextView titleText = null;
    private ListView listView = null;
    private EventAdapter eventAdapter;
    /**
     * Backs EventAdapter, so a list view position is an index here; the loading footer, when
     * attached, sits after the last item and is not part of this list.
     */
    private List<EventItem> eventList = Collections.synchronizedList(new LinkedList<EventItem>());
    private LinearLayout searchEventLayout, delRecFileLayout, delConfirmLayout, selectAllLayout;
    private Button backButton, startDateButton, endDateButton, startTimeButton, endTimeButton;
    private TextView systemNameText;
    private TextView filterText;
    private Spinner camIndexSpinner;
    private int camIndex = 0;
    /**
     * showSearchDialog adds this many hours to the current time for the default start, e.g. 14:30
     * now gives a start of 13:30 and an end of 14:30.
     */
    private int hourOffset = -1;    // search backward from current time
    /**
     * Taken from byte 9 of each event list reply; -1 triggers the busy dialog, and 1 stops the
     * scroll listener from offering another page.
     */
    private int endFlag = 0;

    /**
     * Index into ActivityMain.cameras from the intent; it stays -1 and device stays null when the
     * extra is missing.
     */
    private int p2pIndex = -1;
    private VelvaLia device = null;

    private View loadingFooter = null;

    /**
     * The download statistics are static, so they are shared by every instance of this activity;
     * showDownloadProgress resets them for each new transfer.
     */
    private static ProgressDialog downloadProgressDialog;
    /**
     * Running sum of per-second packet counts; subtracted from downloadTotal to estimate what
     * remains.
     */
    private static long totalBytes;
    /**
     * Set from the header length of a command 16 download packet; the estimate of remaining time
     * is measured against it.
     */
    private static int downloadTotal;
    /**
     * sumKbps and sampleCount give the average rate as sumKbps / sampleCount; both restart after a
     * second with no packets.
     */
    private static long sumKbps;
    private static long sampleCount;
    /**
     * Packets counted by addTick since the last tick; updateDownloadSpeed consumes it and sets it
     * back to zero.
     */
    private static long byteCount;

    /**
     * Set by downloadEvent and read by startDownload, which may run later from the mobile network
     * prompt's OK button.
     */
    private EventItem downloadItem = null;

    /**
     * True while rows show delete checkboxes; getView and the handler read it to hide download
     * buttons and keep the search bar disabled.
     */
    private volatile boolean deleteMode = false;
    /**
     * Set with deleteMode by the delete button and cleared again by setDeleteMode(true); the back
     * button passes it to setDeleteMode.
     */
    private volatile boolean deleteRequested = false;

    /**
     * Chooses the deletion path in confirmDelete: true sends one range removal for
     * rangeStart..rangeEnd, false removes selected items one by one.
     */
    private volatile boolean selectAll = false;
    /**
     * The range of the last loadEvents call, kept so that a select-all delete removes exactly the
     * range that was listed.
     */
    private long rangeStart = 0;
    private long rangeEnd = 0;

    private int tickCounter = 0;

    /**
     * expectedDeleteCount and deleteReplyCount pair up single-event removal requests with their
     * 109 replies; keptEvents holds the unselected items that replace the list once all replies
     * arrive.
     */
    private int expectedDeleteCount = 0;
    private int deleteReplyCount = 0;
    private LinkedList<EventItem> keptEvents = null;

    private ProgressDialog deletingProgressDialog = null;

    /**
     * Calls onTick on this activity; it runs only between showDownloadProgress and the download's
     * end or cancel.
     */
    protected RepeatingTimer controller = new RepeatingTimer(this);

    /**
     * These formatters use the default time zone, so text shown from the calendars stays in local
     * time even after the calendars are switched to GMT.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

    /**
     * Set in onCreate and used as the context for pickers, dialogs and preferences; a later
     * instance overwrites it.
     */
    public static ActivityEventList instance = null;

    /**
     * Rebuilt in the local zone by each showSearchDialog and edited by the date and time pickers;
     * the scroll listener reads them for the next page.
     */
    private static Calendar startCalendar;
    private static Calendar endCalendar;

    /**
     * True lets the back button leave the activity; setDeleteMode clears it while delete mode is
     * on so back only leaves delete mode.
     */
    public Boolean quitFlag = true;
    public String logTag = "ALC layout";
    public String className = ActivityEventList.class.getSimpleName();

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set first because every findViewById below depends on it.
        setContentView(R.layout.event_view);
        
        // Keeps the screen on for the whole activity, including long downloads.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        instance = this;

        titleText = (TextView) findViewById(R.id.event_title);

        eventAdapter = new EventAdapter(this);
        listView = (ListView) findViewById(R.id.lstEventList);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        listView.setOnScrollListener(scrollListener);
        listView.setAdapter(eventAdapter);
        searchEventLayout = (LinearLayout) findViewById(R.id.linoutSearchEvent);
        delRecFileLayout = (LinearLayout) findViewById(R.id.linoutDelRecFile);
        delConfirmLayout = (LinearLayout) findViewById(R.id.linoutDelectConfirm);
        backButton = (Button) findViewById(R.id.img_back);
        selectAllLayout = (LinearLayout) findViewById(R.id.linoutSelectAllFiles);

        findViewById(R.id.search_btn).setOnClickListener(searchClickListener);
        findViewById(R.id.del_recfile_btn).setOnClickListener(delRecFileClickListener);
        findViewById(R.id.del_confirm_btn).setOnClickListener(delConfirmClickListener);
        backButton.setOnClickListener(backClickListener);
        findViewById(R.id.del_cancel_btn).setOnClickListener(delCancelClickListener);

        loadingFooter = getLayoutInflater().inflate(R.layout.loading_grid, null);

        systemNameText = (TextView) findViewById(R.id.txt_system_name);
        filterText = (TextView) findViewById(R.id.txt_filter);

        // Without a valid index no device is bound, no listeners are registered and no search
        // dialog opens.
        p2pIndex = getIntent().getIntExtra("P2PDev_index", -1);
        if(p2pIndex>=0){
                device = ActivityMain.cameras.get(p2pIndex);

                StringBuffer sb = new StringBuffer(device.getDeviceName()).append('(').append(device.connectUid).append(')');
                systemNameText.setText(sb.toString());

                // Registers for media and data callbacks; onBackPressed, onDestroy and quit remove
                // them again.
                device.addAvListener(this);
                device.addIoListener(this);

                // Opens the filter dialog at once, so the first event load uses a range the user
                // confirms.
                showSearchDialog();
        }

        super.onCreate(savedInstanceState);

        if (device != null) {
            // Asks for the device status; the reply arrives as message 6 and sets
            // ActivityMain.exitRequested from the firmware version.
            device.fetchDeviceStatus();
        }

        // Delete mode controls start hidden; setDeleteMode shows them when the user enters delete
        // mode.
        selectAllLayout.setVisibility(View.GONE);

        delConfirmLayout.setVisibility(View.GONE);

    }

    @Override
    public void onBackPressed() {

        // Handle the back button event
        if (debugEnabled) Log.d(tag, "onBackPressed(): ");
        // Listeners are removed before the activity goes, so later device callbacks no longer post
        // to this handler.
        if (device != null) {
            device.removeAvListener(this);
            device.removeIoListener(this);
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(tag, "ActivityEventList onResume");
        if (eventAdapter != null) {
            eventAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Repeats the removal for exits that bypass the back button.
        if (device != null) {
            device.removeAvListener(this);
            device.removeIoListener(this);
        }
        super.onDestroy();
    }

    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Guards against taps on the loading footer, whose position equals the list size.
            if( eventList.size()==0
                    || eventList.size()<=position ) {
                Log.w(tag, "onItemClick, error position:"+position+" lise size:"+eventList.size());
                return;
            }

            // 3: a download is in progress
            if(ActivityMain.liveViewMode == 3) {
                Log.w(tag, "onItemClick, Live view type not Download m_LiveViewType="+ActivityMain.liveViewMode);
                return;
            }

            EventItem item = eventList.get(position);
            Log.v(tag, "onItemClick, p:"+position+" name:"+getFileName(item.time));
            // A locally saved file is played from storage; otherwise the event is streamed from
            // the device.
            if(hasLocalFile(item.time)) {
                if(device.deviceConfig.getFileExtension().equals(".mp4")) {
                    Intent intent = new Intent();
                    intent.putExtra("index", p2pIndex);
                    intent.putExtra("LiveViewType", 4); //playbackType
                    intent.putExtra("CamIndex", camIndex); //cameraIndex
                    intent.putExtra("PlaybackTime", item.time);
                    if(useBdPlayer) {
                        intent.setClass(ActivityEventList.this, BdVideoPlayback.class);
                    }
                    else {
                        intent.setClass(ActivityEventList.this, VideoPlayback.class);
                    }
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    File file = new File(device.getRecordDir()+'/'+getFileName(item.time));

                    intent.setDataAndType(Uri.fromFile(file), "video/*");

                    System.out.println("Intent Video file name: " + Uri.fromFile(file));
                    startActivity(intent);
                }

                return;
            }

            // Remote playback uses LiveViewType 2; .mp4 devices use a video playback activity and
            // other formats use ActivityPlayBack.
            Intent intent = new Intent();
            intent.putExtra("index", p2pIndex);
            intent.putExtra("LiveViewType", 2); //playbackType
            intent.putExtra("CamIndex", camIndex); //cameraIndex
            intent.putExtra("PlaybackTime", item.time);
            if( device.deviceConfig.getFileExtension().equals(".mp4") ) {
                if(useBdPlayer) {
                    intent.setClass(ActivityEventList.this, BdVideoPlayback.class);
                }
                else {
                    intent.setClass(ActivityEventList.this, VideoPlayback.class);
                }
            }
            else {
                intent.setClass(ActivityEventList.this, ActivityPlayBack.class);
            }
            startActivity(intent);
        }
    };

    private OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            Log.v(tag, "listViewOnItemLongClickListener, v:"+v.getTag()+" pos:"+position);
            // Returning true consumes the long press, so for valid rows on download-capable
            // devices no normal click follows it.
            return (device.deviceConfig.isDownloadSupported()
                    && eventList.size()!=0
                    && eventList.size()>position );
        }

    };

    private OnScrollListener scrollListener = new OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // view.getCount() includes the footer: with 20 events and the footer attached it is
            // 21, 20 <= 20 returns early, so the next-page prompt only appears after a handler
            // message has removed the footer.
            if( eventList.size()==0
                    || eventList.size()<=view.getCount()-1 ) {
                return;
            }

            // With no footer, the last adapter position is the last event, whose time becomes the
            // end of the next page.
            final EventItem last = eventList.get(view.getCount() - 1);
            // The prompt needs the list at rest, the last row visible, and a last reply whose end
            // flag was not 1.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && view.getLastVisiblePosition() == view.getCount() - 1
                    && endFlag != 1) {

                String content = "Start Time: " + dateFormat.format(startCalendar.getTime()) + " "
                        + timeFormat.format(startCalendar.getTime()) + "\nStop Time: "
                        + dateFormat.format(last.time) + " " + timeFormat.format(last.time);

                CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(ActivityEventList.this);
                dialogBuilder.setCanceledOnTouchOutside(false);
                dialogBuilder.setTitle(getText(R.string.dialog_next_page))
                        .setContent(content)
                        .setRightButton(getText(R.string.btn_ok), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                filterText.setText(dateFormat.format(startCalendar.getTime()) + " "
                                        + timeFormat.format(startCalendar.getTime()) + "~"
                                        + dateFormat.format(last.time) + " "
                                        + timeFormat.format(last.time));

                                // The new range runs from the unchanged start to the last listed
                                // event's time; loadEvents clears the list, so the new page
                                // replaces the old one.
                                endCalendar.setTimeInMillis(last.time);
                                endCalendar.setTimeZone(TimeZone.getTimeZone("gmt"));

                                loadEvents(startCalendar.getTimeInMillis(),
                                        endCalendar.getTimeInMillis(), 0, camIndex);
                            }
                        })
                        .setLeftButton(getText(R.string.btn_back), null)
                        .show();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    private OnClickListener searchClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            System.out.println("searchOnClickListene");
            showSearchDialog();
        }
    };

    private OnClickListener startDateClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only year, month and day change, so the hour and minute already on startCalendar are
            // kept.
            DatePickerDialog dialog = new DatePickerDialog(instance,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            startCalendar.set(year, monthOfYear, dayOfMonth);
                            startDateButton.setText(dateFormat.format(startCalendar.getTime()));
                        }
                    },
                    startCalendar.get(Calendar.YEAR),
                    startCalendar.get(Calendar.MONTH),
                    startCalendar.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        }
    };

    private OnClickListener startTimeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            TimePickerDialog dialog = new TimePickerDialog(instance,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Hour and minute are set on the existing date, leaving the day chosen
                            // by the date picker untouched.
                            startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            startCalendar.set(Calendar.MINUTE, minute);
                            startTimeButton.setText(timeFormat.format(startCalendar.getTime()));
                        }
                    },
                    startCalendar.get(Calendar.HOUR_OF_DAY),
                    startCalendar.get(Calendar.MINUTE),
                    true);
            dialog.show();
        }
    };

    private OnClickListener endDateClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerDialog dialog = new DatePickerDialog(instance,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Same as the start date picker, applied to endCalendar.
                            endCalendar.set(year, monthOfYear, dayOfMonth);
                            endDateButton.setText(dateFormat.format(endCalendar.getTime()));
                        }
                    },
                    endCalendar.get(Calendar.YEAR),
                    endCalendar.get(Calendar.MONTH),
                    endCalendar.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        }
    };

    private OnClickListener endTimeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            TimePickerDialog dialog = new TimePickerDialog(instance,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Same as the start time picker, applied to endCalendar.
                            endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            endCalendar.set(Calendar.MINUTE, minute);
                            endTimeButton.setText(timeFormat.format(endCalendar.getTime()));
                        }
                    },
                    endCalendar.get(Calendar.HOUR_OF_DAY),
                    endCalendar.get(Calendar.MINUTE),
                    true);
            dialog.show();
        }
    };

    private OnClickListener delRecFileClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Enters delete mode; setDeleteMode(true) then clears deleteRequested and quitFlag.
            deleteMode = true;
            deleteRequested = true;
            setDeleteMode(deleteMode);
        }
    };

    private OnClickListener delConfirmClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // Nothing happens on an empty list; otherwise at least one row must be checked before
            // the confirmation dialog appears, else a hint toast is shown.
            if (eventList.size() == 0) {
                return;
            }

            boolean selectedAny = false;
            for (EventItem item : eventList) {
                if (item.selected) {
                    selectedAny = true;
                    break;
                }
            }

            if (selectedAny) {
                confirmDelete();
            } else {
                Toast.makeText(ActivityEventList.this,getText(R.string.tips_sel_events), Toast.LENGTH_SHORT).show();
            }
        }

    };

    private OnClickListener backClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // With quitFlag set the activity quits; otherwise, in delete mode, deleteRequested is
            // already false, so setDeleteMode(false) leaves delete mode and restores quitFlag.
            Log.e(logTag, "800/"+className + "  in " +Thread.currentThread().getStackTrace()[2].getMethodName()+ " bDelMode="+deleteRequested);
            Log.e(logTag, "800/"+className + "  in " +Thread.currentThread().getStackTrace()[2].getMethodName()+ " m_bDelMode="+deleteMode);
            Log.e(logTag, "801/"+className + "  in " +Thread.currentThread().getStackTrace()[2].getMethodName()+ " bQuit="+quitFlag);
            if(quitFlag) quit();
            setDeleteMode(deleteRequested);

        }
    };

    private OnClickListener delCancelClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (eventList.size() == 0) {
                return;
            }
            // Flips selectAll and copies it to every item, then asks for confirmation; with
            // selectAll true, confirmDelete takes the range removal path.
            selectAll = !selectAll;
            for (EventItem item : eventList) {
                item.selected = selectAll;
            }
            confirmDelete();
        }
    };

    /**
     * Finishes the activity only when a device is bound; with no device it does nothing.
     */
    private void quit(){
        if(debugEnabled) Log.d(tag, "quit(): ");
        if (device != null) {
            device.removeAvListener(this);
            device.removeIoListener(this);
            finish();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            VelvaLia dev = (VelvaLia) msg.obj;
            byte[] data = null;
            Bundle bundle = msg.getData();
            if (bundle != null) {
                data = bundle.getByteArray("data");
            }
            // Any message ends the loading state: the footer goes and the search bar is enabled
            // again unless delete mode is on.
            listView.removeFooterView(loadingFooter);
            if(deleteMode==false) {
                searchEventLayout.setEnabled(true);
            }
            switch (msg.what) {
                case 6: // device information
                    if (data != null) {
                        DeviceStatus cameraStatus = new DeviceStatus();
                        cameraStatus.parse(data, 0);

                        System.out.println("Device Info" + ' ' +
                                "Model:" + cameraStatus.getModel() + ' ' +
                                "Vendor:" + cameraStatus.getVendor() + ' ' +
                                "FWVer:" + cameraStatus.getFirmwareVersion() + ' ' +
                                "Total:" + cameraStatus.getTotalSize() + " MB" + ' ' +
                                "Free:" + cameraStatus.getFreeSize() + " MB");

                        String verString = cameraStatus.getFirmwareVersion().replace(".", "");

                        if(verString.length() == 4) {
                            verString = verString.substring(0, 3) + "0" + verString.substring(3, 4);
                        }

                        int camFwVer = Integer.parseInt(verString);
                        if(camFwVer>= 10500) {
                            ActivityMain.exitRequested = true;
                        }
                        else {
                            ActivityMain.exitRequested = false;
                        }

                    }
                    break;
                case 11: { // event list response
                    // Reply layout: an int at offset 0, the end flag at byte 9, the record count
                    // at 10, a UTC flag at 11, then 12-byte records starting at 12.
                    if (data != null && data.length >= 12) {
                        int index = ByteUtils.readInt(data, 0);
                        endFlag = data[9];
                        int numberOfEvents = data[10] & 0xFF;
                        boolean bUTCTime = (data[11] & 0xFF) == 1;
                        System.out.println(" Handler(), num=" + numberOfEvents + ", bUTCTime=" + bUTCTime + ", endFlag=" + endFlag);
                        if(numberOfEvents>0) {
                            // The bound keeps each record's type and state bytes inside the array,
                            // e.g. a 36-byte reply holds at most two records (22 and 34 fit, 46
                            // does not) whatever the count says.
                            for (int i = 0; i < numberOfEvents && i * 12 + 22 <= data.length; ++i) {
                                byte[] timeData = new byte[8];
                                System.arraycopy(data, i * 12 + 12, timeData, 0, timeData.length);
                                DateTimeRecord time = new DateTimeRecord(timeData);
                                // Each record has 8 time bytes at offset 12+12i, then the type
                                // byte at 20+12i and the state byte at 21+12i; the month is
                                // lowered by one before toMillis.
                                time.month -= 1;

                                // Records are appended, so successive replies for one search
                                // extend the list; only loadEvents clears it.
                                EventItem item = new EventItem(index, data[i * 12 + 20], time.toMillis(bUTCTime), data[i * 12 + 21]);
                                eventList.add(item);
                            }
                            eventAdapter.notifyDataSetChanged();
                        }
                        // -1 means the device reported it is busy; otherwise an empty list after
                        // this reply shows the no-event toast.
                        if(endFlag == -1) {
                            CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(ActivityEventList.this);
                            dialogBuilder.setContent(getText(R.string.toast_systembusy))
                                    .setLeftButton(getText(R.string.btn_ok), null)
                                    .show();
                        } else {
                            int totalEvents = endFlag;
                            if (eventList.size() == 0) {
                                Toast.makeText(ActivityEventList.this, getText(R.string.toast_search_no_event), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                }
                // Reply to the range removal sent when all rows are selected; it only closes the
                // deleting dialog.
                case 107: { // remove event list response
                    dismissDeleteProgress();
                    System.out.println(" IOCTRL_TYPE_REMOVE_EVENTLIST_RESP");
                    break;
                }
                case 109: { // remove single event response
                    // Counts one reply per single-event removal; once every request sent by
                    // confirmDelete has an answer, the list is replaced by the kept items.
                    ++deleteReplyCount;
                    Log.v(tag, "REMOVE_EVENT_RESP 1/2 is select all?" + selectAll
                            + " check count (" + deleteReplyCount + "/" + expectedDeleteCount + ")");

                    // expectedDeleteCount > 0 keeps stray replies, when no per-item delete is
                    // pending, from clearing the list.
                    if( (deleteReplyCount >= expectedDeleteCount) && (expectedDeleteCount>0) ) {
                        eventList.clear();  // clear previous event list
                        if(keptEvents!=null) {
                            eventList.addAll(keptEvents);
                        }

                        System.out.print("OPT_MENU_ITEM_BATCH_DELFILES, size="+eventList.size());
                        eventAdapter.notifyDataSetChanged();

                        if (deletingProgressDialog != null) {
                            dismissDeleteProgress();
                        }
                    }

                    // Replies of at least 16 bytes carry a result record, which is only logged.
                    if (data != null && data.length >= 16) {
                        ClientInfo resultInfo = new ClientInfo();
                        resultInfo.parse(data, 0);
                        Log.v(tag, "REMOVE_EVENT_RESP 2/2 result=" + resultInfo.getResult() + ",files=" + resultInfo.getFileCount()
                                + ",dirs=" + resultInfo.getDirCount());
                    }
                    break;
                }
                // A closed session ends the activity: any download dialog is dismissed and quit
                // removes the listeners.
                case 5002:
                case 5006: { // session closed
                    System.out.println("ActivityEventList, P2PDev.CONN_INFO_SESSION_CLOSED, " + (dev != null ? dev.connectUid : null));
                    if (dev != null) {
                        Log.w(tag, "handler, SESSION_CLOSED");
                    }
                    Toast.makeText(ActivityEventList.this, getText(R.string.toast_sys_offline), Toast.LENGTH_LONG).show();
                    dismissDownloadProgress();

                    quit();
                    break;
                }

                // loadEvents posts 5005 itself when the device status is 5001..5008, so a search
                // on an unavailable device ends here with the offline toast.
                case 5003:
                case 5004:
                case 5005:
                    Toast.makeText(ActivityEventList.this, getText(R.string.toast_sys_offline), Toast.LENGTH_SHORT).show();
                    dismissDeleteProgress();
                    break;

                case 8: // download progress and status
                    // Download packets are ignored while liveViewMode is 1 or 2, or when the
                    // payload is missing or shorter than a 12-byte header.
                    if ( (ActivityMain.liveViewMode == 1)
                            || (ActivityMain.liveViewMode == 2)
                            || (data == null) || (data.length < 12) ) {
                        break;
                    }
                    PacketHeader2 mediaHeader= new PacketHeader2(data, 0);
                    // Command 16 opens a transfer and gives its total size, which the
                    // remaining-time estimate uses.
                    if (mediaHeader.getCommand() == 16) {
                        downloadTotal = mediaHeader.getLength();
                        System.out.println( "ActivityEventList, download start totalcount="+downloadTotal);
                    }
                    else if(mediaHeader.getCommand() == 20) {
                        // Command 20 refreshes the list so the saved event's time turns red, then
                        // closes the dialog.
                        eventAdapter.notifyDataSetChanged();
                        dismissDownloadProgress();
                        Toast.makeText(ActivityEventList.this, R.string.tips_save8, Toast.LENGTH_SHORT).show();
                    }
                    else if(mediaHeader.getCommand() == 21) {
                        dismissDownloadProgress();
                        Toast.makeText(ActivityEventList.this, R.string.tips_save9, Toast.LENGTH_SHORT).show();
                    }
                    else if(mediaHeader.getCommand() == 19) {
                        dismissDownloadProgress();
                        Toast.makeText(ActivityEventList.this, R.string.tips_download_cancel, Toast.LENGTH_SHORT).show();
                    }
                    else if(mediaHeader.getCommand() == 15 ) {
                        // Command 15 sets the bar from the header's channel field and counts one
                        // packet for the speed display.
                        if(downloadProgressDialog != null) {
                            downloadProgressDialog.setProgress(mediaHeader.getChannel());
                            addTick();
                        }
                    }
                    else if(mediaHeader.getCommand() == 240) {
                        // Command 240 shows the void-file message and also leaves the activity.
                        dismissDownloadProgress();
                        Toast.makeText(ActivityEventList.this, R.string.playback_void_file, Toast.LENGTH_LONG).show();
                        quit();
                    }
                    else if(mediaHeader.getCommand() == 241) {
                        dismissDownloadProgress();
                        Toast.makeText(ActivityEventList.this, R.string.toast_systembusy, Toast.LENGTH_LONG).show();
                    }
                    else if(mediaHeader.getCommand() == 255) {
                        dismissDownloadProgress();
                        Toast.makeText(ActivityEventList.this, R.string.playback_unknow_error, Toast.LENGTH_SHORT).show();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Starts a new search: stores the range for range deletes, empties the list, shows the loading
     * footer and asks the device for events.
     */
    private void loadEvents(long start, long stop, int offset, int camIndex) {
        if (device != null) {
            rangeStart = start;
            rangeEnd = stop;
            eventList.clear();

            // Adds the footer only once; every handler message removes it.
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(loadingFooter);
            }
            // The adapter is set again after adding the footer because older ListView versions
            // only show footers added before setAdapter.
            listView.setAdapter(eventAdapter);

            if ((device.statusCode >= 5001)
                    && (device.statusCode < 5009)) {
                Message msg = messageHandler.obtainMessage();
                msg.what = 5005;
                msg.obj = device;
                messageHandler.sendMessage(msg);
            } else {
                // The search bar stays disabled until a reply arrives through the handler.
                device.fetchEvents(camIndex, start, stop);
                searchEventLayout.setEnabled(false);
            }
        }
    }

    /**
     * Stores the item for startDownload, then either asks about mobile data or starts the
     * transfer; a file already saved locally stops it with a toast.
     */
    private void downloadEvent(EventItem item) {
        downloadItem = item;
        Log.v(tag, "eventDownload, "
                + formatTime(downloadItem.time) + " p2p mode:" + (device.sessionMode == 0));

        SharedPreferences prefs = instance.getSharedPreferences("tips", Context.MODE_PRIVATE);
        // The prompt appears on a mobile connection until the checkbox has been touched once,
        // because any touch writes the key.
        if ("mobile".equalsIgnoreCase(getNetworkType()) && !prefs.contains("mobile_download")) {
            showMobileDownloadPrompt();
        } else {
            if(this.hasLocalFile(item.time)) {
                Toast.makeText(this, "File exists already.", Toast.LENGTH_SHORT).show();
                return;
            }

            startDownload(3);
        }
    }

    /**
     * The checkbox writes its state straight to the "tips" preferences; OK starts the download,
     * Cancel just closes the dialog.
     */
    private void showMobileDownloadPrompt() {
        CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(this);
        dialogBuilder.setCanceledOnTouchOutside(false);
        LayoutInflater inflater = dialogBuilder.getLayoutInflater();
        View view = inflater.inflate(R.layout.check_box_sub, null);
        TextView alertText = (TextView) view.findViewById(R.id.textView_alert_msg);
        alertText.setText(R.string.tips_mobile_download);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox_dontShowAgain);
        checkBox.setText(R.string.tips_dont_show_again);
        checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = instance.getSharedPreferences("tips", Context.MODE_PRIVATE)
                        .edit();
                editor.putBoolean("mobile_download", isChecked);
                editor.commit();
            }
        });
        dialogBuilder.setCustomView(view);
        dialogBuilder.setRightButton(getText(R.string.btn_ok), new OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload(3);
            }
        });
        dialogBuilder.setLeftButton(getText(R.string.btn_cancel), null);
        dialogBuilder.show();
    }

    /**
     * The transfer starts only with mounted external storage; otherwise a toast explains and
     * nothing is sent.
     */
    private void startDownload(int downloadLocation) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Asks the device to stream the stored item's time for the current camera;
            // showDownloadProgress then waits for command packets.
            device.startAv(downloadLocation, 0, camIndex, downloadItem.time, false);
            showDownloadProgress();
        } else {
            Toast.makeText(this, R.string.tips_save1, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the active network's type name, or null with no active network, which downloadEvent
     * treats as not mobile.
     */
    private String getNetworkType() {
        ConnectivityManager mConnectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = mConnectivity.getActiveNetworkInfo();
        if (info != null) {
            return info.getTypeName();
        }
        return null;
    }

    /**
     * Builds the filter dialog, resets both calendars to the default one-hour range, and on OK
     * loads events and retitles the page for multi-camera devices.
     */
    private void showSearchDialog() {

        // Create a dialog box with
        // start/end date/time filter of events to view
        View dlgView = LayoutInflater.from(instance)
                .inflate(R.layout.event_search_sub, null);
        camIndexSpinner = (Spinner) dlgView.findViewById(R.id.spinner_cam_index);
        startDateButton = (Button) dlgView.findViewById(R.id.btn_event_startdate);
        startTimeButton = (Button) dlgView.findViewById(R.id.btn_event_starttime);
        endDateButton = (Button) dlgView.findViewById(R.id.btn_event_enddate);
        endTimeButton = (Button) dlgView.findViewById(R.id.btn_event_endtime);
        startDateButton.setOnClickListener(startDateClickListener);
        startTimeButton.setOnClickListener(startTimeClickListener);
        endDateButton.setOnClickListener(endDateClickListener);
        endTimeButton.setOnClickListener(endTimeClickListener);

        // New calendars each time, so edits from an earlier dialog are discarded.
        startCalendar = Calendar.getInstance(TimeZone.getDefault());
        endCalendar = Calendar.getInstance(TimeZone.getDefault());
        startCalendar.add(Calendar.HOUR, hourOffset);
        startDateButton.setText(dateFormat.format(startCalendar.getTime()));
        startTimeButton.setText(timeFormat.format(startCalendar.getTime()));
        endDateButton.setText(dateFormat.format(endCalendar.getTime()));
        endTimeButton.setText(timeFormat.format(endCalendar.getTime()));

        // camIndex follows the spinner and is also used by playback, downloads and deletes.
        camIndexSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                camIndex = position;
                System.out.println("m_camIndex="+camIndex);
                System.out.println("onItemSelected(..),m_camIndex="+camIndex);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        String[] cameraNames = device.deviceConfig.getCameraList();
        ArrayAdapter<String> sadapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, cameraNames);
        sadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        camIndexSpinner.setAdapter(sadapter);
        camIndexSpinner.setSelection(camIndex);
        // The spinner is shown only when the device has more than one camera; with one it stays at
        // index 0.
        if (device.deviceConfig.getCameraCount() > 1) {
            camIndexSpinner.setVisibility(View.VISIBLE);
        } else {
            camIndexSpinner.setVisibility(View.GONE);
        }

        CustomDialogBuilder dlgBuilder = new CustomDialogBuilder(this);
        dlgBuilder.setTitle(getText(R.string.dialog_event_filter))
                .setCanceledOnTouchOutside(false)
                .setCustomView(dlgView)
                .setLeftButton(R.drawable.icon_canceln_w, null)
                .setRightButton(R.drawable.icon_okn_w, new OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        // The range is shown in local time before the calendars switch zone.
                        filterText.setText(dateFormat.format(startCalendar.getTime()) + ' '
                                + timeFormat.format(startCalendar.getTime()) + '~'
                                + dateFormat.format(endCalendar.getTime()) + ' '
                                + timeFormat.format(endCalendar.getTime()));

                        // Changing the zone keeps the instant, so the millisecond values passed to
                        // loadEvents are the picked local times.
                        startCalendar.setTimeZone(TimeZone.getTimeZone("gmt"));
                        endCalendar.setTimeZone(TimeZone.getTimeZone("gmt"));

                        loadEvents(startCalendar.getTimeInMillis(),
                                endCalendar.getTimeInMillis(), 0, camIndex);

                        // The camera name comes from the spinner's selected view, so only a
                        // TextView selection updates the title.
                        if( (device.deviceConfig.getCameraCount() > 1)
                                && (camIndexSpinner.getSelectedView() instanceof TextView) ) {
                            String cameraName = ((TextView) camIndexSpinner.getSelectedView()).getText().toString();
                            String title = getString(R.string.event_list_page_title) + " (" + cameraName + ')';
                            titleText.setText(title);
                        }

                    }
                }).show();
    }

    /**
     * Switches the UI between browsing and delete mode; leaving it also clears every selection and
     * re-enables quitting with back.
     */
    private void setDeleteMode(boolean deleteMode) {
        Log.e(logTag, "798/"+className + "  in " +Thread.currentThread().getStackTrace()[2].getMethodName()+ " bDelMode="+deleteMode);

        // Entering delete mode hides the delete button, shows confirm and select-all, and disables
        // quitting with back.
        if (deleteMode) {
            quitFlag = false;
            deleteRequested = false;
            delRecFileLayout.setVisibility(View.GONE);
            delConfirmLayout.setVisibility(View.VISIBLE);
            selectAllLayout.setVisibility(View.VISIBLE);
        } else {
            selectAll = false;
            quitFlag = true;
            this.deleteMode = false;
            for (EventItem item : eventList) {
                item.selected = false;
            }
            delRecFileLayout.setVisibility(View.VISIBLE);
            searchEventLayout.setVisibility(View.VISIBLE);
            delConfirmLayout.setVisibility(View.GONE);
            selectAllLayout.setVisibility(View.GONE);
        }
        // The list is redrawn so getView swaps download buttons and checkboxes on every visible
        // row.
        eventAdapter.notifyDataSetChanged();
    }

    /**
     * liveViewMode 3 blocks item taps until dismissDownloadProgress sets it back to 1.
     */
    private void showDownloadProgress() {
        ActivityMain.liveViewMode = 3;

        if (downloadProgressDialog != null) {
            downloadProgressDialog.dismiss();
        }
        downloadProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadProgressDialog.setTitle(R.string.dialog_video_download);
        downloadProgressDialog.setCancelable(false);
        downloadProgressDialog.setProgress(0);
        // The cancel button stops the timer and stops the device's AV threads on a new thread, off
        // the UI thread.
        downloadProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        controller.stop();
                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                device.stopAvThreads(true);
                            }
                        })).start();
                    }
                });
        downloadProgressDialog.setMessage(getResources().getString(R.string.tips_waiting));
        downloadProgressDialog.show();

        // Statistics restart for each download, and ticks begin every 1000 ms.
        tickCounter = 0;
        totalBytes = sumKbps = sampleCount = 0;
        controller.start(1000);
    }

    /**
     * Safe to call when no dialog is open: the mode is reset and the timer only stopped when a
     * dialog existed.
     */
    private synchronized void dismissDownloadProgress() {
        ActivityMain.liveViewMode = 1;
        if (downloadProgressDialog != null) {
            downloadProgressDialog.dismiss();
            downloadProgressDialog = null;
            controller.stop();
        }
    }

    private void showDeleteProgress() {
        deletingProgressDialog = null;
        deletingProgressDialog = ProgressDialog.show(
                ActivityEventList.this, "", getText(R.string.tips_deleting));
    }

    /**
     * Called from several replies and from a 5-second timeout, so it must tolerate an already
     * dismissed dialog.
     */
    private synchronized void dismissDeleteProgress() {
        if( deletingProgressDialog!=null ) {
            deletingProgressDialog.dismiss();
            deletingProgressDialog = null;
        }
    }

    /**
     * Asks before deleting; Yes sends the removals, shows a deleting dialog and leaves delete
     * mode, No just leaves delete mode.
     */
    private void confirmDelete() {
        CustomDialogBuilder cdb = new CustomDialogBuilder(this);
        cdb.setContent(getText(R.string.tips_del_events))
                .setRightButton(getText(R.string.btn_yes), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(tag, "showDeletDialog, m_bSelAll?" + selectAll);
                        // Select-all removes the whole listed range with one request and empties
                        // the list at once.
                        if (selectAll) {
                            device.removeEventsInRange(camIndex, rangeStart, rangeEnd);
                            eventList.clear();
                            eventAdapter.notifyDataSetChanged();
                        } else{
                            // Per-item path: each selected event gets one removal request and one
                            // expected reply, and unselected ones are copied to keptEvents in list
                            // order.
                            deleteReplyCount = 0;
                            expectedDeleteCount = 0;  // Reset the expected count for delete replies
                            keptEvents = null;
                            keptEvents = new LinkedList<EventItem>();

                            for (EventItem item : eventList) {
                                if (item.selected) {
                                    ++expectedDeleteCount;
                                    device.removeEventAt(camIndex, item.time);
                                    try {
                                        Thread.sleep(4);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    keptEvents.add(item); // Copy down the list
                                }
                            }
                        }

                        // The dialog closes on a 107 reply, on the last 109 reply, or after 5
                        // seconds, whichever comes first.
                        showDeleteProgress();

                        final long initDelay = 5*1000;

                        messageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissDeleteProgress();
                            }
                        }, initDelay);

                        // Delete mode ends right away; the list itself changes only when the
                        // removal replies arrive.
                        deleteMode = false;
                        setDeleteMode(deleteMode);
                    }
                }).setLeftButton(getText(R.string.btn_no), new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMode = false;
                setDeleteMode(deleteMode);
            }
        }).show();
    }

    /**
     * Caches one row's views so recycled rows skip findViewById.
     */
    private final class ViewHolder {
        public ImageView icon;
        public TextView eventName;
        public TextView timeText;
        public TextView downloadButton;
        public FrameLayout eventLayout;
        public CheckBox checkDelete;
    }

    /**
     * Draws eventList rows; buttons and checkboxes carry their row position as a tag so the shared
     * listeners know which item was tapped.
     */
    public class EventAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public EventAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return eventList.size();
        }

        @Override
        public Object getItem(int position) {
            return eventList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // An empty list disables every position.
            if (eventList.size() == 0) {

                return false;
            }
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EventItem event = (EventItem) getItem(position);
            ViewHolder holder;

            // A row is inflated and wired once; recycled rows reuse the holder stored in their
            // tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.event_list, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.eventName = (TextView) convertView.findViewById(R.id.event);
                holder.timeText = (TextView) convertView.findViewById(R.id.time);
                holder.eventLayout = (FrameLayout) convertView.findViewById(R.id.eventLayout);
                holder.downloadButton = (TextView) convertView.findViewById(R.id.eventDownload);
                holder.downloadButton.setOnClickListener(downloadListener);

                holder.checkDelete = (CheckBox) convertView.findViewById(R.id.check_del);
                holder.checkDelete.setOnClickListener(checkListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // With download support the button is shown and tagged with the current position for
            // downloadListener.
            if (device.deviceConfig.isDownloadSupported()) {
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.downloadButton.setTag(position);
            } else {
                holder.checkDelete.setOnClickListener(null);
                holder.downloadButton.setVisibility(View.GONE);
            }
            // Tags and check state are reapplied on every bind because recycled rows move between
            // positions.
            holder.checkDelete.setTag(position);

            holder.checkDelete.setChecked(event.selected);

            StringBuffer sb = new StringBuffer().append(formatTime(event.time));

            // Reference the icon star file.
            holder.icon.setBackgroundResource(R.drawable.symbol_star);
            // Event Name.
            holder.eventName.setText(ActivityMain.getEventTypeName(ActivityEventList.this, event.type));
            // Time string.
            holder.timeText.setText(sb.toString());

            // Events with a nonzero state byte get grey names.
            if (event.state == 0) {
                holder.eventName.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            } else {
                holder.eventName.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                holder.eventName.setTextColor(0xFF999999);
            }

            // Saved events show a red bold time; this checks the file system on every bind.
            if (hasLocalFile(event.time)) {
                holder.timeText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                holder.timeText.setTextColor(Color.RED);
            } else {
                holder.timeText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                holder.timeText.setTextColor(Color.BLACK);
            }

            // Delete mode hides download buttons and shows the checkbox area; browsing mode hides
            // the checkbox area.
            if (deleteMode) {
                holder.downloadButton.setVisibility(View.GONE);
                holder.eventLayout.setVisibility(View.VISIBLE);
            } else {
                if (device.deviceConfig.isDownloadSupported()) {
                    holder.downloadButton.setVisibility(View.VISIBLE);
                }
                holder.eventLayout.setVisibility(View.GONE);
            }
            return convertView;
        }

        private OnClickListener downloadListener = new OnClickListener() {
            public void onClick(View v) {
                // The position comes from the tag set in getView; negative values are ignored.
                int index = (Integer) v.getTag();
                Log.v(tag, "downloadOnClickListener, index:" + index);
                if (index < 0) {
                    return;
                }
                EventItem item = eventList.get(index);
                downloadEvent(item);
            }
        };

        private OnClickListener checkListener = new OnClickListener() {
            public void onClick(View v) {
                int index = (Integer) v.getTag();
                Log.v(tag, "check_delOnClickListener, index:" + index);
                if (index < 0) {
                    return;
                }
                CheckBox check = (CheckBox) v;
                EventItem item = eventList.get(index);
                // The selection is stored on the item so it survives row recycling; unchecking
                // clears selectAll so confirmDelete removes items one by one.
                item.selected = check.isChecked();

                if (!check.isChecked()) {
                    selectAll = false;
                }
            }
        };

    }

    /**
     * One event record from a list reply; its time in milliseconds identifies it for playback,
     * downloads, local file names and deletes, and selected marks it in delete mode.
     */
    public class EventItem {
        private byte type = 0;
        private long time = 0;
        private int state = 0;
        private boolean selected = false;

        public EventItem(int index, byte type, long time, int state) {
            this.type = type;
            this.time = time;
            this.state = state;
            this.selected = false;
        }

    }

    /**
     * Formats event times with the pattern shown in each row.
     */
    public static String formatTime(long time) {
        return VelvaLia.formatTime(time, "yyyy/MM/dd    HH:mm:ss");
    }

    /**
     * The configured extension also decides which player onItemClick opens.
     */
    public String getFileName(long timeMillis) {
        return VelvaLia.buildVideoFileName(timeMillis) + device.deviceConfig.getFileExtension();
    }

    /**
     * Joins the record directory and file name and checks whether that file exists.
     */
    public boolean hasLocalFile(long timeMillis) {
        String fileName = device.getRecordDir() + getFileName(timeMillis);
        return new File(fileName).exists();
    }

    /**
     * Copies the command, session and payload into a Message so messageHandler handles it on its
     * own thread; a payload goes in the bundle under "data".
     */
    @Override
    public void onDataReceived(int command, Object session, byte[] data) {
        Message msg = messageHandler.obtainMessage();
        msg.what = command;
        msg.obj = session;
        if(data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onSnapshot(Bitmap image, Object session) {
    }

    /**
     * Forwards what, arg1 and arg2; these messages carry no bundle, so cases that need data skip
     * them.
     */
    @Override
    public void onAudioData(int what, Object session, int arg1, int arg2) {
        Message msg = messageHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = session;
        messageHandler.sendMessage(msg);
    }

    @Override
    public void onVideoData(int mediaCodecId, Object session, int pcm, int size) {
    }

    /**
     * Runs once per timer period while a download is open.
     */
    @Override
    public void onTick() {
        ++tickCounter;
        // Any count modulo one is zero, so every tick calls updateDownloadSpeed with an elapsed
        // time of 1.
        if (tickCounter%1 == 0) {
            tickCounter = 0;
            updateDownloadSpeed(1);
        }
    }

    /**
     * Counts one progress packet; updateDownloadSpeed sets the count back to zero each second.
     */
    public static synchronized void addTick()
    {
        ++byteCount;
    }

    /**
     * Turns the last second's packet count into a current rate, a running average and an estimate
     * of time left, then shows them in the download dialog.
     */
    public void updateDownloadSpeed(long elapsedTime) {
        // sampleCount is raised before any division, so the average below never divides by zero,
        // even after a reset.
        ++sampleCount;
        totalBytes += byteCount;
        if (elapsedTime <= 0) return;

        synchronized(this) {
            long fram=4;
            // fram is fixed at 4: ten packets in one second give 10*8*4/1 = 320, shown as Kbps.
            long byteRate = (byteCount*8*fram) / elapsedTime;
            sumKbps += byteRate;
            long averageKbps = sumKbps/sampleCount;
            int estimatedSeconds;
            // Without an average rate the estimate falls back to 60 seconds, shown as one minute.
            if (averageKbps == 0) {
                estimatedSeconds = 60;
            } else {
                // For example downloadTotal 2000, totalBytes 100 and an average of 320 give
                // 1900*4*8/320 = 190 seconds, shown below as 3 minutes.
                estimatedSeconds =  (int)((downloadTotal-totalBytes)*fram*8/averageKbps);
            }
            String progressMessage;
            // Estimates of a minute or more are shown in whole minutes by integer division;
            // shorter ones are shown in seconds.
            if (estimatedSeconds >= 60) {
                progressMessage = String.format(Locale.US,
                        "%s\n\n%,d%s%s%,d%s\n%s%,d%s",
                        getResources().getString(R.string.tips_waiting),
                        byteRate, " Kbps", "(avg. ", averageKbps, " Kbps)",
                        getText(R.string.txt_RemainingTime),
                        estimatedSeconds/60, getText(R.string.txt_minute));
            } else {
                progressMessage = String.format(Locale.US,
                        "%s\n\n%,d%s%s%,d%s\n%s%,d%s",
                        getResources().getString(R.string.tips_waiting),
                        byteRate, " Kbps", "(avg. ", averageKbps, " Kbps)",
                        getText(R.string.txt_RemainingTime),
                        estimatedSeconds, getText(R.string.txt_seconds));
            }

            if (downloadProgressDialog != null) {
                downloadProgressDialog.setMessage(progressMessage);
            }

            // The count starts over for the next second, and a second with no packets also
            // restarts the average.
            byteCount = 0;
            if (byteRate == 0) {
                sumKbps = sampleCount = 0;
            }
            // The current estimate in seconds is stored in ActivityMain.defaultWaitMs.
            ActivityMain.defaultWaitMs = estimatedSeconds;
        }
    }

}
