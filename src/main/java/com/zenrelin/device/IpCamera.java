/*
 * IP camera client that authenticates over the P2P session, learns its model, lists recorded
 * events and stops live or playback streams. Camera messages arrive on the inherited read loop
 * through readIoctrl. It sends authentication replies to handleAuth and control replies to
 * handleIoctrl. A successful handshake fills sessionKey and sets authenticated and READY, and
 * every send and read passes the key and flag. Results reach the app through DeviceCallback,
 * EventListListener and ErrorListener, and the flags set by the handlers are read from other
 * threads.
 */
package com.zenrelin.device;

import android.util.Log;

import com.syrevio.util.AESCodec;
import com.syrevio.util.P2PStreamEngine;
import com.p2p.device.ByteUtils;
import com.p2p.device.ChannelValue;
import com.p2p.device.DateTimeRecord;
import com.p2p.device.DeviceStatus;
import com.p2p.device.RecordPacket;
import com.p2p.device.SearchRecordPacket;
import com.p2p.pppp_api.JswP2PReadResult;
import com.p2p.pppp_api.P2PCamChannelEnum;
import com.p2p.pppp_api.VelvaLiaAuthTypeEnum;
import com.p2p.pppp_api.VelvaLiaSteamIOTypeEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class IpCamera extends Device {
    private final int readTimeout = 500;
    private final int sendTimeout = 500;

    /**
     * Set only after the camera confirms authentication, and cleared on disconnect.
     */
    protected boolean authenticated = false;

    protected byte[] sessionKey = new byte[32];  // used for communication encryption
    /**
     * Channel placed in stop and event-search commands; it stays 0 here.
     */
    private int channel = 0;
    private final P2PStreamEngine decoder;
    private final JswP2PReadResult readResult;
    private boolean supportsPtz;
    private boolean supportsIntercom;
    private DeviceModel model = DeviceModel.UNKW;
    /**
     * securityCodeResponded is set by every type 22 reply. securityCodeOk keeps its last value
     * when a reply is under two bytes.
     */
    private boolean securityCodeResponded;
    private boolean securityCodeOk;
    DeviceEvent playbackEvent = null;
    private EventListListener eventListListener = null;
    /**
     * Set by handleEventList on the read thread and polled by EventListThread to end its wait.
     */
    private boolean eventListReceived = false;
    private EventListThread eventListThread = null;

    /**
     * One list is reused for each event-list reply: it is cleared, refilled, then handed to the
     * listener itself.
     */
    private final List<DeviceEvent> events;


    public IpCamera(String address, String deviceId, String uid) {
        super(P2PDeviceCategory.JSW_P2P_DEVICE_IPCAM, address, deviceId, uid);
        this.decoder = new P2PStreamEngine();
        events = new ArrayList<DeviceEvent>();
        readResult = new JswP2PReadResult();
        this.supportsPtz = false;
        this.supportsIntercom = false;
    }


    /**
     * Order matters: stopping playback and the live stream first moves the state back to READY,
     * and Device.disconnect only closes the session from READY.
     */
    public void disconnect() {
        this.stopPlayback();
        this.stopLiveStream();
        this.authenticated = false;
        super.disconnect();
    }

    public void stopLiveStream() {
        if (ConnectionState.LIVE_STREAMING == this.state) {
            // The state changes before the stop commands, so a second call does nothing even if
            // sending fails.
            this.state = ConnectionState.READY;
            try {
                this.stopVideo();
                // Shares the try block with stopVideo, so if the video stop throws, the audio stop
                // is never sent.
                this.stopAudio();
            } catch (DeviceException e) {
                handleError(e);
            } finally {
                this.decoder.stop();
            }
        }
    }

    /**
     * Reads one packet with a 500 ms timeout into the shared readResult. A timeout returns true,
     * so the loop keeps polling. Any other error goes to the error listener and returns false,
     * ending the loop. Packets that are neither authentication nor control are ignored.
     */
    protected boolean readIoctrl() {
        try {
            p2pCmd.readCamData(this.sessionId, this.sessionKey, P2PCamChannelEnum.IOCTRL.getType(), this.readResult, this.readTimeout, this.authenticated);
            if (VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUTH.getType() == this.readResult.getpStreamIOHead().getHighByte()) {
                handleAuth(this.readResult);
            } else if (VelvaLiaSteamIOTypeEnum.SIO_TYPE_IOCTRL.getType() == this.readResult.getpStreamIOHead().getHighByte()) {
                handleIoctrl(this.readResult);
            }

        } catch (DeviceException e) {
            if (e.getErrorCode() == ErrorCode.TIMEOUT) {
                Log.d("JswIpCam", "handleIoctrl Read timeout");
            } else {
                Log.d("JswIpCam", "Recv Ioctrl error=" + e.getMessage());
                if (this.errorListener != null) {
                    this.errorListener.onError(e.getErrorCode());
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Handles three authentication replies: a request gets the encrypted challenge back, a
     * confirmation yields the session key, and a failure is reported to the callback.
     */
    private void handleAuth(JswP2PReadResult result) throws DeviceException {
        Log.d("JswIpCam", "Handle auth type=" + result.getStAuthHead().getFirst());
        if (VelvaLiaAuthTypeEnum.AUTH_TYPE_REQ.getType() == result.getStAuthHead().getFirst()) {
            // Clears any key left from an earlier handshake before answering.
            Arrays.fill(this.sessionKey, (byte) 0);
            sendAuthPassword(result.getDataBuf());
        } else if (VelvaLiaAuthTypeEnum.AUTH_TYPE_OK.getType() == result.getStAuthHead().getFirst()) {
            // A confirmation shorter than 16 bytes, or one that fails to decrypt, changes nothing
            // and reports nothing.
            if (result.getDataSize() >= 16) {
                byte[] userPasswd = this.uid.getBytes();
                byte[] enc = new byte[20];
                System.arraycopy(result.getDataBuf(), 0, enc, 0, 16);
                // Decrypts the first 16 payload bytes with AES-128, using the uid bytes as the
                // key, and writes the result into sessionKey.
                int size = AESCodec.AES_Decrypt(128, enc, 16, userPasswd, userPasswd.length, this.sessionKey);
                if (size > 0) {
                    Log.d("JswIpCam", "Auth Success");
                    this.authenticated = true;
                    this.state = ConnectionState.READY;
                    // Sent after authenticated is set, so it goes out with the new key and flag.
                    sendStartCmd();
                }
            }
        } else if (VelvaLiaAuthTypeEnum.AUTH_TYPE_FAILED.getType() == result.getStAuthHead().getFirst()) {
            Log.d("JswIpCam", "Auth Fail");
            this.callback.onConnectFailed(this, ErrorCode.AUTH_FAIL);
        }
    }

    /**
     * Sent once authentication has succeeded.
     *
     * @throws DeviceException
     */
    private void sendStartCmd() throws DeviceException {
        byte[] data = new byte[4];
        Arrays.fill(data, (byte) 0);
        // Control command 5 with a four-byte zero payload.
        p2pCmd.sendIOCtrl(this.sessionId, this.sessionKey, VelvaLiaSteamIOTypeEnum.SIO_TYPE_IOCTRL.getType(), 5, data, data.length, this.authenticated);
    }

    /**
     * Encrypts the received challenge with the uid and sends it back.
     *
     * @param data challenge received from the camera
     * @throws DeviceException
     */
    private void sendAuthPassword(byte[] data) throws DeviceException {
        byte[] enc = new byte[32];
        byte[] userPasswd = this.uid.getBytes();
        byte[] org = new byte[20];
        Arrays.fill(enc, (byte) 0);
        // Needs at least 16 challenge bytes; a shorter buffer makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(data, 0, org, 0, 16);
        int size = AESCodec.AES_Encrypt(128, org, 16, userPasswd, userPasswd.length, enc);
        if (size > 0) {
            Log.d("JswIpCam", "Send password ioctrl");
            // Sends the 16 encrypted bytes as authentication command 2. A non-positive encrypt
            // result reports AUTH_FAIL instead.
            p2pCmd.sendIOCtrl(this.sessionId, this.sessionKey, VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUTH.getType(),
                    2, enc, 16, this.authenticated);
        } else {
            this.callback.onConnectFailed(this, ErrorCode.AUTH_FAIL);
        }
    }

    /**
     * Dispatches by control type: 6 is model info, 11 is an event list, 22 is a security-code
     * reply, and other types are dropped.
     */
    private void handleIoctrl(JswP2PReadResult result) {
        int type = result.getStIOCtrlHead().getType();
        Log.d("JswIpCam", "Get IOCTRL TYPE=" + type);
        switch (type) {
            case 6:
                handleModelInfo(result);
                break;
            case 11:
                handleEventList(result);
                break;
            case 22:
                handleResetSecurityCode(result);
                break;
            default:
                break;
        }
    }

    private void handleResetSecurityCode(JswP2PReadResult result) {
        Log.d("JswIpCam", "handleResetSecurityCode response");
        if (result.getDataSize() >= 2) {
            byte[] data = result.getDataBuf();
            Log.d("JswIpCam", "Get Data " + data[0]);
            // A first byte of 0 means the code was accepted; any other value means it was not.
            if (data[0] == 0) {
                this.securityCodeOk = true;
            } else {
                this.securityCodeOk = false;
            }
        }
        // Set even when the reply is too short to read, so a waiter sees a reply without a fresh
        // result.
        this.securityCodeResponded = true;
    }

    /**
     * Parses the status record from offset 0, then derives the model from its name and the camera
     * address. It sets the PTZ and intercom flags before telling the callback.
     */
    private void handleModelInfo(JswP2PReadResult result) {
        DeviceStatus status = new DeviceStatus();
        status.parse(result.getDataBuf(), 0);
        String modelName = status.getModel();
        DeviceModel model = DeviceModel.parseModel(this.getAddress(), modelName);
        this.model = model;
        this.supportsPtz = DeviceModel.supportsPtz(model);
        this.supportsIntercom = DeviceModel.supportsIntercom(model);
        Log.d("JswIpCam", "Model=" + modelName);
        if (this.supportsPtz) {
            Log.d("JswIpCam", "Support PTZ");
        }
        if (this.supportsIntercom) {
            Log.d("JswIpCam", "Support Intercom");
        }
        if (this.callback != null) {
            this.callback.onModelReceived(this);
        }
    }

    private void handleEventList(JswP2PReadResult result) {
        Log.d("JswIpCam", "handle get event list");
        // Cleared even when the reply is too short, so no events from an earlier reply remain.
        this.events.clear();
        byte[] data = result.getDataBuf();
        // Header fields: flags read from offset 0, then the event count at byte 10 and the time
        // zone at byte 11, both read unsigned.
        if (data.length >= 12) {
            int flags = ByteUtils.readInt(data, 0);
            int flag2 = data[9];
            int count = data[10] & 0xff;
            int timezone = data[11] & 0xff;

            Log.d("JswIpCam", "Event Count =" + count);
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    // 12-byte records follow the 12-byte header: 8-byte time, then level and priority
                    int offset = i * 12 + 12;
                    // Each record needs 10 bytes. Record 2, for example, starts at offset 36 and
                    // needs a buffer of at least 46 bytes. A shorter buffer stops the loop,
                    // keeping the records already read.
                    if (offset + 10 > data.length) {
                        break;
                    }
                    byte[] recordData = new byte[8];
                    System.arraycopy(data, offset, recordData, 0, recordData.length);
                    DateTimeRecord time = new DateTimeRecord(recordData);
                    // The month field is lowered by one before conversion to milliseconds.
                    time.month--;
                    int p1 = data[offset + 8];
                    DeviceEvent ev = new DeviceEvent(DeviceType.IPCAM, "Cam", "Cam", "Cam", new Date(time.toMillis(true)));

                    // Every event gets the same header flags, and sendPlaybackControl later sends
                    // these back.
                    ev.setFlags(flags);
                    int priority = data[offset + 9];
                    ev.setPriority(priority);
                    ev.setLevel(p1);
                    this.events.add(ev);
                }
            }

            if (this.eventListListener != null) {
                this.eventListListener.onEventListReceived(this.events);
            }
        }

        // Set even for short replies, so a waiting EventListThread stops on any type 11 reply.
        this.eventListReceived = true;
    }

    private void handleError(DeviceException e) {
        Log.d("JswIpCam", "Exception =" + e.getMessage());
        if (this.errorListener != null) {
            this.errorListener.onError(e.getErrorCode());
        }
    }

    private void stopVideo() throws DeviceException {
        Log.d("JswIpCam", "Stop video cmd");
        this.sendStopCmd(0x2);
    }

    private void stopAudio() throws DeviceException {
        Log.d("JswIpCam", "Stop audio cmd");
        this.sendStopCmd(0x4);
    }

    /**
     * The payload is the current channel encoded by ChannelValue; type 2 stops video and type 4
     * stops audio.
     */
    private void sendStopCmd(int type) throws DeviceException {
        byte[] data = new ChannelValue(this.channel).toBytes();
        p2pCmd.sendIOCtrl(this.sessionId, this.sessionKey, VelvaLiaSteamIOTypeEnum.SIO_TYPE_IOCTRL.getType(), type, data, data.length, this.authenticated);
    }

    /**
     * Control command 7. The event's flags are sent twice, along with its time in milliseconds. A
     * null event throws NullPointerException.
     */
    public void sendPlaybackControl(DeviceEvent event, int action) throws DeviceException {
        byte[] data = RecordPacket.buildPlayCmd(event.getFlags(), event.getFlags(), action, event.getDate().getTime());
        p2pCmd.sendIOCtrl(this.sessionId, this.sessionKey, VelvaLiaSteamIOTypeEnum.SIO_TYPE_IOCTRL.getType(), 0x7, data, data.length, this.authenticated);
    }

    public void stopPlayback() {
        if (ConnectionState.PLAYBACK == this.state) {
            this.state = ConnectionState.READY;
            try {
                this.sendPlaybackControl(this.playbackEvent, 0x3);
            } catch (DeviceException exp) {
                this.handleError(exp);
            } finally {
                // Runs even when the stop command fails, so the decoder and playbackEvent are
                // always reset.
                this.decoder.stop();
                this.playbackEvent = null;
            }
        }
    }


    /**
     * Only sends the request. The list arrives later as a type 11 reply on the read thread and is
     * handled by handleEventList.
     */
    public void requestEventList(Date startTime, Date endTime) throws DeviceException {
        Log.d("JswIpCam", "sendGetEventListCmd");
        long startTimeValue = startTime.getTime();
        long endTimeValue = endTime.getTime();
        Log.d("JswIpCam", "Start Time=" + startTimeValue);
        Log.d("JswIpCam", "End Time=" + endTimeValue);
        byte[] data = SearchRecordPacket.build(this.channel, startTimeValue, endTimeValue, (byte) 0, (byte) 0);
        // Command 10, sending the first 24 bytes of the search packet.
        p2pCmd.sendIOCtrl(this.sessionId, this.sessionKey, VelvaLiaSteamIOTypeEnum.SIO_TYPE_IOCTRL.getType(), 10, data, 24, this.authenticated);
    }

    /**
     * Sends an event-list request, waits for handleEventList, and on every path calls
     * onEventListFinished. The camera and time range fields must be set before start.
     */
    class EventListThread extends Thread {
        IpCamera camera;
        Date startTime;
        Date endTime;

        public void run() {
            super.run();
            Log.d("JswIpCam", "Enter Get Event List thread");
            try {
                this.camera.requestEventList(this.startTime, endTime);
            } catch (DeviceException e) {
                Log.d("JswIpCam", "Send cmd exception " + e.getMessage());
                e.printStackTrace();
                if (this.camera.eventListListener != null) {
                    this.camera.eventListListener.onEventListFinished();
                }

                return;
            }

            // Reset only after the send succeeds. It is then polled every 100 ms for up to 600
            // rounds, about 60 seconds.
            this.camera.eventListReceived = false;
            Date now = new Date();
            for (int i = 0; i < 600; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (this.camera.eventListReceived) {
                    break;
                }
            }

            if (this.camera.eventListListener != null) {
                this.camera.eventListListener.onEventListFinished();
            }
            this.camera.eventListThread = null;
            Log.d("JswIpCam", "Leave  Get Event List thread");
        }
    }
}
