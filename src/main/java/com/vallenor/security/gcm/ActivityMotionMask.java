/*
 * Edits a camera's motion-detection mask as a grid of 25 on/off cells laid over a snapshot from
 * the camera's live stream, then writes it back to the device. Cell i corresponds to bit i of an
 * int mask, converted by showMask, showMaskPattern and currentMask, all of which work on the
 * shared maskItems list that the grid adapter renders. Camera callbacks arrive through
 * onDataReceived and onVideoData and are reposted to one Handler, which switches on the message
 * type. Loading, snapshot retries, saving and closing the screen all run through that Handler.
 */
package com.vallenor.security.gcm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dialog.CustomDialogBuilder;
import com.lorsatec.utility.DensityUtil;
import com.p2p.device.IntPair;
import com.velvalia.DataCallback;
import com.velvalia.MediaCallback;
import com.velvalia.VelvaLia;
import util.timer.countdown.SnapshotCountDownTimer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ActivityMotionMask extends Activity implements MediaCallback, DataCallback {
    /**
     * Row height of each grid cell in pixels, set in onCreate and read by the adapter; it is
     * static, so every instance shares the last value computed.
     */
    private static int cellSize;
    int gridSpacing;
    private Context context;
    private ProgressDialog progressDialog;
    private RelativeLayout maskLayout;
    private LinearLayout waitingLayout;
    private Button backButton;
    private ImageView snapshotView;
    private Button allOffButton;
    private Button allOnButton;
    private Button patternAButton;
    private Button patternBButton;
    private TextView refreshButton;
    private TextView submitButton;
    private GridView maskGrid;
    private MaskGridAdapter adapter;
    private SnapshotCountDownTimer snapshotTimer;
    /**
     * Index into ActivityMain.cameras from the launching intent; -1 means no camera, which leaves
     * camera null and turns snapshot, fetch and write into no-ops.
     */
    private int cameraIndex = -1;
    private VelvaLia camera = null;
    /**
     * One entry per cell, in bit order: list position i holds bit i of the mask. Empty until
     * showMask or showMaskPattern fills it, so the grid shows nothing before then.
     */
    private List<MaskItem> maskItems = Collections.synchronizedList(new LinkedList<>());
    /**
     * Snapshot retries left after a 5214 message; nothing ever raises it again.
     */
    private int snapshotRetries = 3;
    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes after 500 ms through message 2002, which finishes without setting a result.
            handler.sendEmptyMessageDelayed(2002, 500);
        }
    };
    View.OnClickListener allOffListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each preset is a 25-character string of '0' and '1'; showMaskPattern reads it from
            // right to left, so its last character is cell 0.
            showMaskPattern("0000000000000000000000000");
        }
    };
    View.OnClickListener allOnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMaskPattern("1111111111111111111111111");
        }
    };
    View.OnClickListener patternAListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMaskPattern("0011100111001110011100111");
        }
    };
    View.OnClickListener patternBListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMaskPattern("1100011000110001100011000");
        }
    };
    View.OnClickListener refreshListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestSnapshot();
        }
    };
    View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A zero mask means no cell is selected, so the user must confirm first: OK saves, and
            // Cancel has no listener and just closes the dialog.
            if (currentMask() == 0) {
                new CustomDialogBuilder(ActivityMotionMask.this.context).setTitleIcon(17301543).setContent(getText(R.string.tips_motion_mask_disable)).setRightButton(getString(R.string.btn_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveMask();
                    }
                }).setLeftButton(getString(R.string.btn_cancel), null).show();
            } else {
                saveMask();
            }
        }
    };
    /**
     * Every camera callback is funnelled into this Handler, so the views are only touched from its
     * thread; msg.obj is null for the empty 2001/2002 messages, and the cast allows that.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            VelvaLia clientCamera = (VelvaLia) msg.obj;
            Bundle bundle = msg.getData();
            byte[] data = null;
            if (bundle != null) {
                data = bundle.getByteArray("data");
            }
            switch (msg.what) {
                // Activity.RESULT_OK (-1) with the edited mask in the "mask" extra, so the caller
                // can pick up the saved value.
                case 2001:
                    Intent result = new Intent();
                    result.putExtra("mask", currentMask());
                    ActivityMotionMask.this.setResult(-1, result);
                    // the result is set, then the screen closes as for 2002
                case 2002:
                    ActivityMotionMask.this.finish();
                    break;
                // Session closed: the current grid is returned as the result, and the screen
                // closes 500 ms later through 2001.
                case 5006:
                    if (clientCamera != null) {
                        Toast.makeText(ActivityMotionMask.this.context, ActivityMotionMask.this.getString(R.string.info_session_closed), Toast.LENGTH_LONG).show();
                        sendEmptyMessageDelayed(2001, 500);
                        Log.w("MotionMask", "CONN_INFO_SESSION_CLOSED");
                    }
                    break;
                case 5214:
                    // retry the snapshot a few times before giving up
                    if (snapshotRetries-- > 0) {
                        requestSnapshot();
                        break;
                    }
                    waitingLayout.setVisibility(View.INVISIBLE);
                    Toast.makeText(ActivityMotionMask.this, getString(R.string.tips_snapshot_timeout), Toast.LENGTH_LONG).show();
                    break;
                // Hides the waiting indicator and passes control back to the camera object that
                // sent the message.
                case 5215:
                    waitingLayout.setVisibility(View.INVISIBLE);
                    if (clientCamera != null) {
                        clientCamera.deliverSnapshot();
                    }
                    break;
                case 161:
                    dismissProgress();
                    // Set-mask response: the payload must hold at least 16 bytes before IntPair
                    // parses it from offset 0; only the first value is used, and only for logging.
                    if (data != null && data.length >= 16) {
                        IntPair ip = new IntPair();
                        ip.parse(data, 0);
                        Log.v("MotionMask", "IOCTRL_TYPE_SET_MOTION_MASK_RESP, value:" + ip.getFirst());
                    }
                    break;
                case 163:
                    // Get-mask response: the first parsed value is the device's mask, which
                    // becomes the grid state. A short or missing payload leaves the progress
                    // dialog showing.
                    if (data != null && data.length >= 16) {
                        dismissProgress();
                        IntPair ip2 = new IntPair();
                        ip2.parse(data, 0);
                        showMask(ip2.getFirst());
                        Log.v("MotionMask", "IOCTRL_TYPE_GET_MOTION_MASK_RESP, value:" + ip2.getFirst());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advancedsetting_motion_mask);
        context = this;
        gridSpacing = (int) DensityUtil.dpToPx(2.0f, this.context);
        // Fits five rows plus spacing into the snapshot height. For example, height 500 and
        // spacing 4 give (500 - 8) / 5 = 98 with integer division, minus 4, so 94.
        cellSize = ((ActivityMain.itemImageHeight169 - (this.gridSpacing * 2)) / 5) - this.gridSpacing;
        this.maskLayout = (RelativeLayout) findViewById(R.id.motionMaskLayout);
        this.waitingLayout = (LinearLayout) findViewById(R.id.msWaitingSnapsoht);
        this.backButton = (Button) findViewById(R.id.motionMaskBtnBack);
        this.snapshotView = (ImageView) findViewById(R.id.motionMaskIvSnapshot);
        this.maskGrid = (GridView) findViewById(R.id.motionMaskGradView);
        this.allOffButton = (Button) findViewById(R.id.motionMaskButton1);
        this.allOnButton = (Button) findViewById(R.id.motionMaskButton2);
        this.patternAButton = (Button) findViewById(R.id.motionMaskButton3);
        this.patternBButton = (Button) findViewById(R.id.motionMaskButton4);
        this.refreshButton = (TextView) findViewById(R.id.motionMaskBtnRefresh);
        this.submitButton = (TextView) findViewById(R.id.motionMaskBtnSubmit);
        this.maskGrid.setVerticalScrollBarEnabled(false);
        this.backButton.setOnClickListener(this.backListener);
        this.allOffButton.setOnClickListener(this.allOffListener);
        this.allOnButton.setOnClickListener(this.allOnListener);
        this.patternAButton.setOnClickListener(this.patternAListener);
        this.patternBButton.setOnClickListener(this.patternBListener);
        this.refreshButton.setOnClickListener(this.refreshListener);
        this.submitButton.setOnClickListener(this.submitListener);
        Intent intent = getIntent();
        this.cameraIndex = intent.getIntExtra("P2PDev_index", -1);
        if (this.cameraIndex >= 0) {
            // Registers for both media and data callbacks before asking for the first snapshot;
            // onDestroy removes the same two listeners.
            this.camera = ActivityMain.cameras.get(this.cameraIndex);
            this.camera.addAvListener(this);
            this.camera.addIoListener(this);
            requestSnapshot();
        }
        // With "update" set, the mask comes from the intent and the device is not queried.
        // Otherwise requestSettings fetches it, and message 163 fills the grid.
        if (intent.getBooleanExtra("update", false)) {
            showMask(intent.getIntExtra("mask", 0));
        } else {
            requestSettings();
        }
        // The adapter is created after any showMask call above, whose null check skips the
        // refresh; the new adapter reads the already-filled list directly.
        this.adapter = new MaskGridAdapter(this);
        this.maskGrid.setAdapter(this.adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the camera from calling into this finished screen and its Handler.
        if (this.camera != null) {
            this.camera.removeIoListener(this);
            this.camera.removeAvListener(this);
        }
    }

    /**
     * Succeeds when the write returns 0 or more: a toast, then 2001 after 500 ms returns the mask
     * and closes. On failure it only logs, and the screen stays open.
     */
    private void saveMask() {
        if (writeMaskToDevice(currentMask()) >= 0) {
            Toast.makeText(this.context, getString(R.string.tips_save8), Toast.LENGTH_LONG).show();
            this.handler.sendEmptyMessageDelayed(2001, 500);
            return;
        }
        Log.w("MotionMask", "onSubmitClickListener, Motion mask write failure.");
    }

    private void requestSnapshot() {
        // No request without a connected camera, or while its mediaPaused flag is set.
        if (this.camera == null || !this.camera.isConnected() || this.camera.mediaPaused) {
            Log.w("MotionMask", "startGetSnapShot, camera not connected or bEnterLiveview");
            return;
        }
        this.waitingLayout.setVisibility(View.VISIBLE);
        if (this.camera != null) {
            this.camera.getOnePicFromRealStream();
        }
        // Cancels the previous timer so that only one 11-second countdown hides the waiting
        // indicator, whether or not a frame has arrived.
        if (this.snapshotTimer != null) {
            this.snapshotTimer.cancel();
        }
        this.snapshotTimer = new SnapshotCountDownTimer(11000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                waitingLayout.setVisibility(View.INVISIBLE);
            }
        }.start();
    }

    private void showMask(int mask) {
        int i;
        this.maskItems.clear();
        // Rebuilds all 25 cells from the low bits; bits above 24 are ignored. For example, mask 5
        // (binary 101) turns on cells 0 and 2.
        for (i = 0; i <= 24; i++) {
            this.maskItems.add(new MaskItem(i, ((1 << i) & mask) != 0));
        }
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    private void showMaskPattern(String pattern) {
        this.maskItems.clear();
        int j = 0;
        // The character index runs 24 down to 0 while the cell index j runs 0 up to 24. For
        // "1100011000110001100011000", cell 0 takes the last character '0', and cells 23 and 24
        // take the leading '1's.
        for (int i = 24; i >= 0; i--) {
            this.maskItems.add(new MaskItem(j, pattern.substring(i, i + 1).equals("1")));
            j++;
        }
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * The inverse of showMask. Cells not yet present count as off.
     */
    private int currentMask() {
        // Example: cells 0 and 2 checked give 1 | 4 = 5. An empty list gives 0, which the submit
        // listener treats as the case that needs confirming.
        int mask = 0;
        for (int i = 0; i <= 24 && i < this.maskItems.size(); i++) {
            if (this.maskItems.get(i).checked) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    private void requestSettings() {
        // Shows the progress dialog before the fetch; only a 161 or a valid 163 message dismisses
        // it.
        if (this.camera != null) {
            showProgress(getString(R.string.loading), getString(R.string.txtTimeStampFetchSetting));
            this.camera.fetchMotionMaskStatus();
        }
    }

    private int writeMaskToDevice(int maskValue) {
        Log.v("MotionMask", "setMotionMaskToDevice, value:" + maskValue);
        if (this.camera == null) {
            return -1;
        }
        // The same mask is passed as both arguments, and the camera's return value becomes the
        // success check in saveMask.
        return this.camera.setMotionMaskBits(maskValue, maskValue);
    }

    private void showProgress(String title, String message) {
        this.progressDialog = new ProgressDialog(this.context, 3);
        if (title != null) {
            this.progressDialog.setTitle(title);
        }
        if (message != null) {
            this.progressDialog.setMessage(message);
        }
        this.progressDialog.show();
    }

    private void dismissProgress() {
        // The null check covers the case where no dialog was ever shown, such as when the mask
        // came from the intent.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    public void onDataReceived(int type, Object camera, byte[] data) {
        Message msg = this.handler.obtainMessage();
        msg.what = type;
        msg.obj = camera;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        this.handler.sendMessage(msg);
    }

    @Override
    public void onSnapshot(Bitmap bitmap, Object camera) {
        this.snapshotView.setImageBitmap(bitmap);
        ViewGroup.LayoutParams layoutParams = this.maskLayout.getLayoutParams();
        layoutParams.width = ActivityMain.screenWidth;
        layoutParams.height = ActivityMain.itemImageHeight169;
        this.maskLayout.setLayoutParams(layoutParams);
        this.maskLayout.invalidate();
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
        Log.v("MotionMask", "updateVFrame, screen w:" + ActivityMain.screenWidth + " bitmap w/h:" + bitmap.getWidth() + "/" + bitmap.getHeight() + " layout h:" + layoutParams.height + " grid Spacing/h:" + this.gridSpacing + "/" + cellSize);
    }

    @Override
    public void onVideoData(int type, Object camera, int width, int height) {
        Message msg = this.handler.obtainMessage();
        msg.what = type;
        msg.arg1 = width;
        msg.arg2 = height;
        msg.obj = camera;
        this.handler.sendMessage(msg);
    }

    @Override
    public void onAudioData(int type, Object camera, int seq, int ts) {
    }

    /**
     * Renders maskItems as checkboxes; getCount follows the list size, so filling or clearing the
     * list and then calling notifyDataSetChanged redraws the grid.
     */
    public class MaskGridAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public MaskGridAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return ActivityMotionMask.this.maskItems.size();
        }

        @Override
        public Object getItem(int position) {
            return ActivityMotionMask.this.maskItems.get(position);
        }

        @Override
        public long getItemId(int index) {
            return (long) index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            MaskItemHolder holder;
            MaskItem item = (MaskItem) getItem(index);
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.motion_mask_item, parent, false);
                holder = new MaskItemHolder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.motionMaskCheckBox);
                // The tag holds the list position the view was created for, and the click handler
                // uses it to find the cell to flip.
                holder.checkBox.setTag(Integer.valueOf(index));
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the stored state rather than reading the checkbox, then refreshes
                        // the whole grid so that the colour and the check mark come from
                        // maskItems.
                        ActivityMotionMask.this.maskItems.get(((Integer) v.getTag()).intValue()).checked = !ActivityMotionMask.this.maskItems.get(((Integer) v.getTag()).intValue()).checked;
                        ActivityMotionMask.this.adapter.notifyDataSetChanged();
                    }
                });
                // Width fills the column (-1 is MATCH_PARENT) and the height is the computed
                // cellSize.
                convertView.setLayoutParams(new AbsListView.LayoutParams(-1, ActivityMotionMask.cellSize));
                convertView.setTag(holder);
            } else {
                holder = (MaskItemHolder) convertView.getTag();
            }
            // Checked cells use the black_overlay colour, and unchecked cells use plain black.
            if (item.checked) {
                holder.checkBox.setChecked(true);
                holder.checkBox.setBackgroundColor(ActivityMotionMask.this.getResources().getColor(R.color.black_overlay));
            } else {
                holder.checkBox.setChecked(false);
                holder.checkBox.setBackgroundColor(ActivityMotionMask.this.getResources().getColor(R.color.black));
            }
            return convertView;
        }

        private final class MaskItemHolder {
            public CheckBox checkBox;

            private MaskItemHolder() {
            }
        }
    }

    /**
     * Holds only the on/off state of one cell; its list position, not the idx argument, determines
     * which mask bit it stands for.
     */
    public class MaskItem {
        private boolean checked = false;

        public MaskItem(int idx, boolean checked) {
            this.checked = checked;
        }
    }
}
