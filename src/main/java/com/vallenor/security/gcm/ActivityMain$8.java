package com.vallenor.security.gcm;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.p2p.device.ByteUtils;
import com.p2p.device.SessionHeader;
import com.velvalia.VelvaLia;
import app.util.timer.SnapshotCountDownTimer;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Runs camera events on the handler's thread; msg.obj carries the camera and the bundle entry
 * "data" the raw payload. currentCamera is overwritten by every message, so code that runs later
 * reads whichever camera came last.
 */
class ActivityMain$8 extends Handler {
    final ActivityMain activity;
    VelvaLia currentCamera = null;

    ActivityMain$8(final ActivityMain main) {
        this.activity = main;
    }

    @Override
    public void handleMessage(Message msg) {
        byte[] data = null;
        // Each message must carry a VelvaLia or null in obj, or this cast throws.
        currentCamera = (VelvaLia) msg.obj;
        Bundle msgData = msg.getData();
        if (msgData != null) {
            data = msgData.getByteArray("data");
        }
        SessionHeader sh;
        switch (msg.what) {
            case 6:
                Log.d(this.activity.logTag, "DEVINFO_RESP " + this.currentCamera.getTag() + " snapshot is null?" + (this.currentCamera.snapshot == null) + " bEnterLiveView?" + this.currentCamera.mediaPaused);
                // A preview frame is fetched only while no snapshot is held and media is not
                // paused, and on a new thread so this thread is not blocked.
                if (this.currentCamera != null && this.currentCamera.snapshot == null && !this.currentCamera.mediaPaused) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            currentCamera.getOnePicFromRealStream();
                        }
                    }).start();
                }
                // The CameraClient cast is reached only after isUpgradeSupported() returns true.
                if (this.currentCamera != null && this.currentCamera.isUpgradeSupported() && ((CameraClient) this.currentCamera).isSensorOrRvdpDevice()) {
                    this.activity.handleSensorDevInfo((CameraClient) this.currentCamera);
                }
                break;
            case 12:
                if (data != null) {
                    sh = new SessionHeader(data);
                    int requestId = sh.getSessionId();
                    int sessionSeq = sh.getSessionSeq();
                    Log.v(this.activity.logTag, this.currentCamera.getTag() + " IOCTRL_TYPE_EVENT_NOTIFY, type:" + sessionSeq + " GCM used?" + ActivityMain.showHints);
                    // The session sequence serves as the event type; only types up to 2 are
                    // handled, and only while event notices are enabled.
                    if (sessionSeq <= 2 && ActivityMain.eventNotifyEnabled) {
                        // Bytes from offset 16 hold the event time in seconds; it is scaled to
                        // milliseconds below, e.g. 1,000 s becomes 1,000,000 ms.
                        long time_stamp = ByteUtils.readInt(data, 16) & ~0;
                        // While showHints is set, no in-app notice is shown for the event.
                        if (!ActivityMain.showHints) {
                            this.activity.showEventNotify(this.currentCamera, requestId, sessionSeq, time_stamp * 1000L);
                        }
                    }
                }
                break;
            case 22:
                if (data != null) {
                    // A first byte of 0 means the password change succeeded. The new password is
                    // kept on the camera in memory and stored encoded in TabCameras.
                    if (data[0] == (byte) 0 && this.currentCamera != null) {
                        this.currentCamera.setAuthPassword(this.activity.newPassword);
                        ContentValues camera = new ContentValues();
                        camera.put("view_pwd", CameraDb.encodeDevId(this.activity.newPassword));
                        try {
                            // The row is keyed by getPlayTime() cast to int. A database failure is
                            // only printed, and the in-memory password stays changed.
                            CameraDb.updateRow(this.activity, "TabCameras", camera, (int) this.currentCamera.getPlayTime());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Any other first byte is only logged; the stored password is left as it was.
                    if (data[0] != (byte) 0) {
                        Log.e(this.activity.logTag, "SETPASSWORD_RESP, " + this.activity.getText(R.string.tips_fail_set_password).toString());
                    }
                }
                break;
            case 189:
                this.activity.refreshList();
                break;
            case 225:
                if (data != null && this.currentCamera != null) {
                    ((CameraClient) this.currentCamera).setCamIndex(data[0] & 255);
                    this.activity.camAdapter.notifyDataSetChanged();
                }
                break;
            // connection state changes all end in the same status update
            case 5001:
            case 5003:
            case 5004:
            case 5005:
            case 5006:
            case 5009:
                if (this.currentCamera != null && msg.what == 5006) {
                    Log.e(this.activity.logTag, "SESSION_CLOSED " + this.currentCamera.connectUid + " will abnormalDisconn");
                    this.currentCamera.onAbnormalDisconnect();
                    // When the abnormal-disconnect handling leaves the camera in state 5004,
                    // handling stops here, with no status text update and no list refresh.
                    if (this.currentCamera.statusCode == 5004) {
                        return;
                    }
                }
                if (this.currentCamera != null && msg.what == 5004) {
                    Log.e(this.activity.logTag, "CONNECT_WRONG_PWD " + this.currentCamera.connectUid + " will abnormalDisconn");
                }
                if (this.currentCamera != null) {
                    // While connectReady is set (a countdown from 5008 is running), these codes do
                    // not overwrite the countdown text.
                    if (!this.currentCamera.connectReady) {
                        updateCameraStatus(this.currentCamera, msg.what, 0);
                    }
                    if (msg.what == 5009) {
                        // A 5009 ends any running countdown: the flag is cleared, the timer
                        // cancelled and dropped, and the real status shown.
                        if (this.currentCamera.connectReady) {
                            this.currentCamera.connectReady = false;
                            if (this.activity.extraAdapter != null) {
                                this.activity.extraAdapter.cancel();
                                this.activity.extraAdapter = null;
                            }
                            updateCameraStatus(this.currentCamera, msg.what, 0);
                        }
                        if (this.currentCamera.isUpgradeSupported()) {
                            ((CameraClient) this.currentCamera).sendDateTime();
                        } else {
                            // Epoch seconds, e.g. 12,345,678 ms gives 12,345 s; the time zone does
                            // not change the epoch value.
                            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
                            this.currentCamera.setAppTime(calendar.getTimeInMillis() / 1000);
                        }
                    } else {
                        // Clearing the snapshot makes the next device-info response (case 6) fetch
                        // a fresh frame.
                        this.currentCamera.snapshot = null;
                    }
                    this.activity.refreshList();
                }
                break;
            case 5007:
                if (this.currentCamera != null) {
                    Log.e(this.activity.logTag, this.currentCamera.connectUid + " CONN_INFO_NOT_INITIALIZED");
                    // Re-initialising and reconnecting every camera runs on a new thread; the case
                    // returns without a list refresh.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ActivityMain$8.this.currentCamera.onAbnormalDisconnect();
                            VelvaLia.initPppp();
                            ActivityMain$8.this.activity.startConnectAll(true);
                        }
                    }).start();
                }
                return;
            case 5008:
                if (this.currentCamera != null) {
                    final VelvaLia tmpCam2P = this.currentCamera;
                    final int countdown = msg.arg1;
                    // The connection is stopped before connectReady is set, which keeps status
                    // updates from cases 5001–5009 off the countdown text.
                    tmpCam2P.stopConnect(true);
                    tmpCam2P.connectReady = true;
                    Log.d(this.activity.logTag, "Start countdown timer");
                    // msg.arg1 is the countdown in seconds, ticking once per second. The shown
                    // count starts two below it, e.g. 30 shows 28 first.
                    this.activity.extraAdapter = new SnapshotCountDownTimer((long) (countdown * 1000), 1000L) {
                        int len = countdown - 2;

                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (ActivityMain$8.this.activity.debugMode) {
                                Log.v(ActivityMain$8.this.activity.logTag, "Countdown timer:" + this.len + " bWaitApConnected?" + tmpCam2P.connectReady);
                            }
                            // When connectReady has been cleared elsewhere, such as by a 5009, the
                            // countdown stops and the list is redrawn.
                            if (tmpCam2P.connectReady) {
                                updateCameraStatus(tmpCam2P, 5008, this.len);
                            } else {
                                cancel();
                                ActivityMain$8.this.activity.refreshList();
                            }
                            this.len--;
                        }

                        @Override
                        public void onFinish() {
                            // At the end the flag is cleared before reconnecting, so later status
                            // codes update the row again.
                            tmpCam2P.connectReady = false;
                            tmpCam2P.startConnect(0);
                            ActivityMain$8.this.activity.refreshList();
                        }
                    }.start();
                    // A second startConnect(0) runs 50 s later whatever the countdown length;
                    // cancelling the timer does not stop it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tmpCam2P.startConnect(0);
                        }
                    }, 50000L);
                }
                return;
            case 5214:
                if (this.activity.debugMode) {
                    Log.d(this.activity.logTag, "handler, " + this.currentCamera.getTag() + " GET_ONE_PIC_TIMEOUT");
                }
                return;
            case 5215:
                if (this.currentCamera != null) {
                    if (this.activity.debugMode) {
                        Log.d(this.activity.logTag, "handler, " + this.currentCamera.getTag() + " SNAPSHOT_DECODE decodeSnapshot...");
                    }
                    this.activity.decodeSnapshot(this.currentCamera);
                }
                return;
            case 5216:
                if (this.activity.debugMode) {
                    Log.d(this.activity.logTag, "handler, " + this.currentCamera.getTag() + " UPDATE_LAST_PIC_FROM_STREAM stopGetSnapshot...");
                }
                if (this.currentCamera != null && this.currentCamera.isUpgradeSupported()) {
                    this.activity.stopGetSnapshot(this.currentCamera);
                }
                this.activity.refreshList();
                return;
            case 6000:
                // The hidden input holds the typed PIN. On a mismatch the four boxes and the input
                // are cleared and the dialog stays open.
                String str = this.activity.pinHiddenInput.getText().toString();
                if (!ActivityMain.pinCode.equals(str)) {
                    this.activity.pinIndex = 0;
                    // pinBoxes must hold at least four views.
                    for (int i = 0; i < 4; i++) {
                        this.activity.pinBoxes[i].setText("");
                    }
                    this.activity.pinHiddenInput.setText("");
                    ToastUtil.showToast(this.activity, this.activity.getText(R.string.pin_lock_wrong_pin).toString());
                    return;
                }
                if (this.activity.pinHiddenInput != null) {
                    ((InputMethodManager) this.activity.getSystemService("input_method")).hideSoftInputFromWindow(this.activity.pinHiddenInput.getWindowToken(), 0);
                }
                // Mode 3 keeps the soft keyboard hidden once the dialog is gone.
                this.activity.getWindow().setSoftInputMode(3);
                this.activity.pinLockDialog.dismiss();
                this.activity.checkPinLock();
                return;
            default:
        }
    }

    /**
     * Writes the status line for the row of the given camera. nLeft is used only for code 5008.
     */
    protected void updateCameraStatus(VelvaLia camera, int code, int nLeft) {
        if (ActivityMain.showHints && ActivityMain.pendingRefresh) {
            ActivityMain.pendingRefresh = false;
        }
        // Only rows that exist as child views are scanned; a camera whose row is scrolled off gets
        // no update.
        for (int i = 0; i < this.activity.camList.getChildCount(); i++) {
            View cell = this.activity.camList.getChildAt(i);
            Integer tag = (Integer) ((LinearLayout) cell.findViewById(R.id.layout_cam1)).getTag();
            // A row without a tag ends the whole scan, not just this row.
            if (tag == null) {
                Log.e(this.activity.logTag, "doMessage, camera layout not found.");
                return;
            }
            int idx = tag.intValue();
            // Rows are matched by camera identity through the index stored in the tag.
            if (idx >= 0 && ActivityMain.cameras.get(idx) == camera) {
                FilteredLog.verbose(this.activity.logTag, "doMessage, " + camera.getTag() + " codeInfo=" + code + ", curDev connInfo=" + camera.statusCode);
                TextView statusInfo = (TextView) cell.findViewById(R.id.cam_status1);
                if (code == 5008) {
                    statusInfo.setTextColor(this.activity.getResources().getColor(R.color.status_text));
                    statusInfo.setText(this.activity.getText(R.string.info_connect_countdown).toString() + " " + nLeft + " " + this.activity.getText(R.string.info_second).toString());
                } else {
                    statusInfo.setTextColor(ActivityMain.getStatusColor(this.activity.context, code));
                    // For sensor devices this tests the camera's stored statusCode, not the passed
                    // code. Any of 5003–5006 shows the power-saving text.
                    if (camera.isUpgradeSupported() && ((CameraClient) camera).isSensorOrRvdp()
                            && (camera.statusCode == 5005 || camera.statusCode == 5006 || camera.statusCode == 5003 || camera.statusCode == 5004)) {
                        statusInfo.setText(this.activity.getText(R.string.info_power_saving_mode));
                    } else {
                        statusInfo.setText(ActivityMain.getStatusText(this.activity.context, code));
                    }
                }
                // A positive auth status overrides whatever text was set above with the
                // wrong-password text.
                if (camera.getAuthStatus() > 0) {
                    statusInfo.setTextColor(this.activity.getResources().getColor(R.color.status_disconnected));
                    statusInfo.setText(this.activity.getText(R.string.info_connect_wrong_pwd));
                }
                // Each camera has at most one row, so the scan stops at the first match.
                break;
            }
        }
    }
}
