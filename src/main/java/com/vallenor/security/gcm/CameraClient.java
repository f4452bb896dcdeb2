/*
 * Drives one peer-to-peer session with a camera device. ConnectThread opens and watches the
 * session. IOCtrlReceiveThread reads control packets, runs the login that yields the AES session
 * key and hands responses to listeners; StartAVThread starts the stream threads once login is
 * done. Received audio, video and download packets flow through AVReceiveThread (or
 * ZenreLinDownloadThread) into the inherited FIFOs, where PlayAudioThread, PlayVideoThread and
 * DownloadThread play or save them, while IntercomThread sends microphone audio the other way.
 * Every packet is a 4-byte word (stream type in its top byte, remaining length below), a 16-byte
 * header and a payload; with encryption on, the header is AES-encrypted and some payloads are
 * XORed with a header byte. The threads share sessionHandle, streamMode, camIndex and the auth
 * flags through plain fields, so a session and a completed login must exist before any AV start
 * command passes the authorization checks.
 */
package com.vallenor.security.gcm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.syrevio.util.AESCodec;
import com.syrevio.util.AdpcmCodec;
import com.syrevio.util.ImaAdpcmCodec;
import com.syrevio.util.VideoDecoder;
import com.p2p.device.ByteUtils;
import com.p2p.device.ChannelValue;
import com.p2p.device.ControlState;
import com.p2p.device.DateTimeRecord;
import com.p2p.device.DeviceInfo;
import com.p2p.device.DeviceStatus;
import com.p2p.device.FileEntry;
import com.p2p.device.FourByteValue;
import com.p2p.device.PacketHeader;
import com.p2p.device.PacketHeader2;
import com.p2p.device.PairHeader;
import com.p2p.device.RecordPacket;
import com.p2p.device.SearchRecordPacket;
import com.p2p.device.VersionInfo;
import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.st_PPPP_Session;
import com.velvalia.DataCallback;
import com.velvalia.MediaCallback;
import com.velvalia.VelvaLia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import util.timer.countdown.SnapshotCountDownTimer;

@SuppressLint("NewApi")
public class CameraClient extends VelvaLia {

    // firmware server; -Dfirmware.url points it at the stand-in (stubs/com/p2p/standin/StandInFirmwareServer)
    private static String firmwareUrl() {
        // Reads the firmware.url system property on every call and falls back to the built-in
        // default when it is unset. Callers append the first four characters of the device id, a
        // model folder and a file name.
        return System.getProperty("firmware.url", "https://fw.vendor.example/download/OV788/");
    }
    /**
     * Evaluated once, when the class loads. getFirmwareDir nests per-device folders under it, and
     * both download threads build the same record path themselves.
     */
    private static final String recordDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/record";

    /**
     * Exact ids that isZenreLinId accepts besides the "CO" and "DO" prefixes. They are compared
     * with equals, so case and every dash must match.
     */
    private static String[] knownDeviceIds = new String[]{
            "ASXX-000101-DDDSG",
            "CHXX-000599-VRWNR",
            "CHXX-000600-FVFBD",
            "CHXX-000597-SGBYF",
            "CHXX-000598-GBETE",
            "CNXX-000098-RWJER",
            "CHXX-000579-MTJGV",
            "CHXX-000580-YLSJN",
            "CHXX-000581-RVVPC",
            "CHXX-000582-SLMJB",
            "CHXX-000583-CDMVK",
            "CHXX-000584-YCPBF",
            "CHXX-000585-MMLHG",
            "CHXX-000586-RRTUL",
            "CHXX-000566-FDXUB",
            "CHXX-000567-BJKYC",
            "CHXX-000568-NLTZJ"
    };

    /**
     * Bounds of the pending event search on model-type-1 devices. The type 11 response handler
     * moves searchStopTime back one hour per response until it lies in the same hour as
     * searchStartTime.
     */
    private long searchStartTime;
    private long searchStopTime;
    /**
     * Index that ZenreLinDownloadThread adds to photo file names. startZenreLinDownload sets it on
     * every call, even while a download thread is already running.
     */
    int fileIndex;

    /**
     * Stays -1 until a type 6 device-info response from an isZenreLin device sets it through
     * setBatteryMode.
     */
    private int batteryMode = -1;
    /**
     * Each worker thread is created by a start method only while its field is null. The field is
     * cleared by stopThreads, stopAv, stopAvThreads or by the thread itself on exit, so a cleared
     * field allows a fresh thread to be started.
     */
    private ConnectThread connectThread = null;
    private StartAVThread startAvThread = null;
    private AVReceiveThread avReceiveThread = null;
    private IOCtrlReceiveThread ioCtrlThread = null;
    private PlayAudioThread playAudioThread = null;
    private PlayVideoThread playVideoThread = null;
    private DownloadThread downloadThread = null;
    private IntercomThread intercomThread = null;
    /**
     * Set as side effects of getDeviceType. Nothing in this class sets isGmModel back to false,
     * and isPtzModel is cleared only on the isZenreLin branch.
     */
    protected volatile boolean isPtzModel = false;
    protected volatile boolean isGmModel = false;
    // drop non-key video frames while the video FIFO is backed up
    public boolean dropFrames = false;
    /**
     * Device type string taken from the type 6 device-info response of isZenreLin devices. The
     * firmware URL builders call methods on it, so they need that response to have arrived first.
     */
    private String modelCode = null;
    /**
     * Built by updateConnectUid from the middle part of the device id; empty until then.
     */
    private String logTag = "";
    /**
     * Firmware number from device info. isNewerFirmware compares the server version modulo 10000
     * against it, and isRvdpBsOrNewSensor needs 639 or more. It stays 0 until device info arrives.
     */
    private int firmwareVersion = 0;
    private ZenreLinDownloadThread zenreLinDownloadThread = null;
    /**
     * Number of packets ZenreLinDownloadThread expects. The percentage progress divides by it, and
     * the download finishes when the received count equals it.
     */
    private int downloadTotalCount = 0;
    private Context appContext = null;
    /**
     * Collects ImaAdpcmCodec output across microphone reads. IntercomThread sends it once 768 or
     * more bytes have gathered, then sets adpcmBufferLength back to zero.
     */
    final byte[] adpcmSendBuffer = new byte[2000];
    int adpcmBufferLength = 0;
    /**
     * Last known decoded frame size, written by PlayVideoThread and read by getAspectRatio and the
     * hardware decoder set-up. 0 means no size is known yet.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    public CameraClient(Context context) {
        super(context);
    }

    @Override
    public void updateConnectUid() {
        connectUid = getDeviceUid();
        // With three dash-separated parts, the tag takes the middle part from its fourth character
        // on: an id such as ABCD-000123-EFGHI gives "P2PDevSDK123". An id of any other shape
        // leaves the previous tag in place.
        String[] items = connectUid.split("-");
        if (items.length == 3) {
            logTag = "P2PDevSDK" + items[1].substring(3);
        }
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    @Override
    public boolean isUpgradeSupported() {
        // Upgrade support uses the same id test as isSensorOrRvdpDevice; the device model is not
        // consulted.
        return isSensorOrRvdpDevice();
    }

    @Override
    public boolean isRecvIoCtrlAlive() {
        // The field is copied to a local first, so a concurrent stopThreads that clears it cannot
        // null it between the null check and isAlive.
        IOCtrlReceiveThread t = ioCtrlThread;
        return t != null && t.isAlive();
    }

    @Override
    public boolean isEmailAlertOn() {
        return emailAlertOn;
    }

    @Override
    public boolean isEventNotifyOn() {
        return eventNotifyOn;
    }

    @Override
    public boolean isRecordOn() {
        return recordOn;
    }

    @Override
    public boolean isAutoDelRecOn() {
        return autoDelRecOn;
    }

    @Override
    public boolean isConnected() {
        // Asks the library for the session state on every call. A negative handle means no session
        // (never opened, failed, or closed by this class), and only a PPPP_Check result of 0
        // counts as connected.
        if (sessionHandle >= 0) {
            st_PPPP_Session sInfo = new st_PPPP_Session();
            return PPPP_APIs.PPPP_Check(sessionHandle, sInfo) == 0;
        }
        return false;
    }

    /**
     * Reports the client's running flag. ConnectThread sets it when it starts and stopConnect
     * clears it, so it says the client has not been stopped, not that a session is up.
     */
    @Override
    public boolean isConnectedAndStarted() {
        return running;
    }

    @Override
    public boolean isGetRealPicMode() {
        return getRealPicMode;
    }

    @Override
    public int getAuthStatus() {
        // Maps the two auth flags. 0 means the device answered and the key decrypted, 1 means the
        // device answered without an accepted key, and -2 means no answer yet. -1 covers
        // authorized without authDone; doAuth sets authorized just before authDone, so a reader
        // can see -1 in that gap.
        if (authDone) {
            if (authorized) {
                return 0;
            } else {
                return 1;
            }
        } else {
            if (authorized) {
                return -1;
            } else {
                return -2;
            }
        }
    }

    @Override
    public void setPlaybackPaused(boolean flag) {
        // Read by PlayAudioThread and PlayVideoThread, which idle while it is set and streamMode
        // is 3 (playback).
        playbackPaused = flag;
    }

    @Override
    public void setPlaybackEnded(boolean flag) {
        // Once this is set and the video FIFO is empty, PlayVideoThread reports 5211 and ends.
        // AVReceiveThread also ends itself after the fourth read timeout in one read call.
        playbackEnded = flag;
    }

    @Override
    public void setAudioEnabled(boolean flag) {
        // Controls only whether AVReceiveThread queues audio packets. Packets still arrive and
        // still count toward the audio rate log.
        audioEnabled = flag;
    }

    /**
     * Maps the device to a numeric type. An isZenreLin id always gives 16. Otherwise the first
     * matching model prefix wins, which is why longer prefixes are tested before shorter ones with
     * the same start (GMAPP3 before GMAPP, GMPT2 before GMPT). For example "GMAPP7" matches none
     * of GMAPP3, 2, 5 or 4 and gives 4, "GMPT9" gives 5, and a model "DWS1" or any id starting
     * with devicePrefix gives 1. Every call can also change the GM and PTZ flags.
     */
    @Override
    public int getDeviceType() {
        try {
            if (isZenreLin()) {
                isGmModel = true;
                isPtzModel = false;
                return 16;
            }

            // An empty model means no device-info response has arrived yet.
            if (deviceModel.length() == 0) {
                return 0;
            } else if (deviceModel.startsWith("DWS") || deviceModel.startsWith(
                    "DWH3") || getDeviceUid().startsWith(devicePrefix)) {
                return 1;
            } else if (deviceModel.startsWith("DWH5")) {
                return 2;
            } else if (deviceModel.startsWith("WAPP")) {
                return 3;
            } else if (deviceModel.startsWith("GMAPP3")) {
                isGmModel = true;
                return 8;
            } else if (deviceModel.startsWith("GMAPP2")) {
                isGmModel = true;
                return 6;
            } else if (deviceModel.startsWith("GMAPP5")) {
                isGmModel = true;
                return 11;
            } else if (deviceModel.startsWith("GMAPP4")) {
                return 10;
            } else if (deviceModel.startsWith("GMAPP")) {
                return 4;
            } else if (deviceModel.startsWith("GMPT2")) {
                isGmModel = true;
                isPtzModel = true;
                return 7;
            } else if (deviceModel.startsWith("GMPT3")) {
                isGmModel = true;
                isPtzModel = true;
                return 9;
            } else if (deviceModel.startsWith("GMPT")) {
                isPtzModel = true;
                return 5;
            } else {
                return 0;
            }
        } catch (Exception ex) {
            // Any exception while testing, such as one from a null model, maps to type 0.
            Log.e("getDeviceModel", "crash");
            return 0;
        }
    }

    /**
     * Returns false without touching the track when one is already set up, so a format change
     * needs releaseAudioTrack first. channelConfig 1 selects stereo and any other value mono;
     * audioFormat 1 selects 16-bit PCM and any other value 8-bit. The buffer size is the platform
     * minimum for that format. audioReady is set only after the constructor succeeds.
     */
    @Override
    synchronized public boolean initAudioTrack(int sampleRateInHz, int channelConfig, int audioFormat) {
        if (audioReady) return false;

        int audioChannel = (channelConfig == 1) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
        int FormatSetup = (audioFormat == 1) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        int miniBufSize = AudioTrack.getMinBufferSize(sampleRateInHz, audioChannel, FormatSetup);

        if (miniBufSize != AudioTrack.ERROR_BAD_VALUE && miniBufSize != AudioTrack.ERROR) {
            try {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, audioChannel, FormatSetup, miniBufSize, AudioTrack.MODE_STREAM);
                Log.d("JswTest", "Initial AudioTrack sampleRate:" + sampleRateInHz + " channel:" + audioChannel + " audioFomat:" + FormatSetup + " miniBufSize:" + miniBufSize);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
        audioReady = true;
        return true;
    }

    /**
     * Stops and flushes the track only while it is playing, then releases it and clears audioReady
     * so initAudioTrack can build a new one. If stop throws, the method returns before release and
     * leaves audioReady set.
     */
    @Override
    synchronized public void releaseAudioTrack() {
        if (audioReady) {
            if (audioTrack != null) {
                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    try {
                        audioTrack.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        return;
                    }
                    audioTrack.flush();
                }
                audioTrack.release();
                audioTrack = null;
            }
            audioReady = false;
        }
    }

    /**
     * Duplicates are rejected with contains, which compares with equals, while removeAvListener
     * matches by identity. Listeners are called in the order they were added.
     */
    @Override
    public void addAvListener(MediaCallback avListener) {
        synchronized (avListeners) {
            if (avListener != null && !avListeners.contains(avListener)) {
                avListeners.addLast(avListener);
            }
        }
    }

    @Override
    public void removeAvListener(MediaCallback avListener) {
        synchronized (avListeners) {
            if (avListener != null && !avListeners.isEmpty()) {
                for (int i = 0; i < avListeners.size(); ++i) {
                    if (avListeners.get(i) == avListener) {
                        avListeners.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same rules as addAvListener, for the control-response listeners that notifyIoCtrl feeds.
     */
    @Override
    public void addIoListener(DataCallback ioListener) {
        synchronized (ioListeners) {
            if (ioListener != null && !ioListeners.contains(ioListener)) {
                ioListeners.addLast(ioListener);
            }
        }
    }

    @Override
    public void removeIoListener(DataCallback ioListener) {
        synchronized (ioListeners) {
            if (ioListener != null && !ioListeners.isEmpty()) {
                for (int i = 0; i < ioListeners.size(); ++i) {
                    if (ioListeners.get(i) == ioListener) {
                        ioListeners.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Passes every status event to onVideoData of all listeners. The calls run on the calling
     * thread while it holds the listener-list lock, so another thread adding or removing a
     * listener waits until the loop ends. onConnectionLost runs first, so a 5006 event starts the
     * teardown before listeners hear of it.
     */
    private void notifyAvListeners(int event, int p1, int p2) {
        onConnectionLost(event);
        synchronized (avListeners) {
            for (int i = 0; i < avListeners.size(); ++i) {
                avListeners.get(i).onVideoData(event, this, p1, p2);
            }
        }
    }

    /**
     * Runs onAbnormalDisconnect on a new thread. The 5006 events come from the receive threads,
     * and stopThreads joins those threads, so calling it directly from one of them would wait on
     * itself forever.
     */
    private void onConnectionLost(int event) {
        if (event == 5006) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CameraClient.this.onAbnormalDisconnect();
                }
            }).start();
        }
    }

    /**
     * Same dispatch as notifyAvListeners but through onAudioData and without the disconnect check;
     * PlayVideoThread uses it for event 5114.
     */
    private void notifyAvStatus(int event, int p1, int p2) {
        synchronized (avListeners) {
            for (int i = 0; i < avListeners.size(); ++i) {
                avListeners.get(i).onAudioData(event, this, p1, p2);
            }
        }
    }

    /**
     * Hands the bitmap to every listener. PlayVideoThread keeps writing later frames into the same
     * bitmap until the frame size changes, so a listener that needs to keep a frame must copy its
     * pixels.
     */
    private void notifySnapshot(Bitmap bmp) {
        synchronized (avListeners) {
            for (int i = 0; i < avListeners.size(); ++i) {
                avListeners.get(i).onSnapshot(bmp, this);
            }
        }
    }

    /**
     * Switches the live stream to another camera channel. Video (and audio, when withAudio is set)
     * is stopped on the old index, then started on the new one, with 10 ms gaps between commands.
     * A current index below zero skips the stops. A new index below zero only stops and leaves
     * camIndex unchanged. Asking for the current index does nothing.
     */
    @Override
    public void changeCamIndex(int camIndex_new, boolean withAudio) {
        if (sessionHandle < 0) return;
        if (!authorized) return;

        System.out.println(" sendIOCtrl_chgCamIndex, m_nCurCamIndex=" + camIndex + ",camIndexNew=" + camIndex_new);
        if (camIndex == camIndex_new) return;

        if (camIndex >= 0) {
            byte[] data = new ChannelValue(camIndex).toBytes();
            // For sensor or RVDP ids the command also starts a resend timer, which repeats it
            // until the device confirms.
            sendVideoStopCommand(data, isSensorOrRvdpCam());
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            if (withAudio) {
                sendAudioStopCommand(data, isSensorOrRvdpCam());
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (camIndex_new >= 0) {
            camIndex = camIndex_new;
            byte[] data = new ChannelValue(camIndex_new).toBytes();
            sendVideoStartCommand(data, isSensorOrRvdpCam());
            if (withAudio) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                sendAudioStartCommand(data, isSensorOrRvdpCam());
            }
        }
        System.out.println(" sendIOCtrl_chgCamIndex, m_nCurCamIndex=" + camIndex);
    }

    /**
     * With bSet true, this clears the cached switch states and sends request type 17 with no
     * payload; the type 18 response refills four of them. Otherwise it sends the switch index as
     * type 13 and the new value as type 15, each in the first byte of a zeroed 4-byte payload, 4
     * ms apart. The two results are combined with a bitwise AND.
     */
    public int sendOnOffControl(boolean bSet, byte byIndex, byte byValue) {
        if (sessionHandle < 0) return -5000;

        if (!authorized) return -5000;

        if (bSet) {
            emailAlertOn = false;
            eventNotifyOn = false;
            // recordOn is cleared here but only the type 6 device-info response sets it again, not
            // the type 18 reply to this request.
            recordOn = false;
            autoDelRecOn = false;
            softApOn = false;
            return sendCtrlPacket(sessionHandle, 17, null, 0, 4);
        }

        byte[] byHead = new byte[4];
        Arrays.fill(byHead, (byte) 0x00);
        byHead[0] = byIndex;
        int r1 = sendCtrlPacket(sessionHandle, 13, byHead, byHead.length, 4);

        try {
            Thread.sleep(4);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        Arrays.fill(byHead, (byte) 0x00);
        byHead[0] = byValue;
        int r2 = sendCtrlPacket(sessionHandle, 15, byHead, byHead.length, 4);

        System.out.println(" sendIOCtrl_on_off(set, .) nRet1=" + r1 + ", nRet2=" + r2);
        return r2 & r1;
    }

    /**
     * Only valid while streamMode is 3 (playback). Builds the play command from the current camera
     * index (passed twice), the given mode and playTimestamp. StartAVThread sends mode 0 when
     * playback starts, and stopAv sends mode 3.
     */
    @Override
    public int sendPlaybackSeek(int mode) {
        if (sessionHandle < 0) return -5000;
        if (!authorized) return -5000;
        if (streamMode != 3) return -5000;

        byte[] buffer = RecordPacket.buildPlayCmd(camIndex, camIndex, mode, playTimestamp);
        return sendCtrlPacket(sessionHandle, 7, buffer, buffer.length, 4);
    }

    /**
     * Download counterpart of sendPlaybackSeek, valid only in streamMode 4. StartAVThread sends 16
     * to begin and stopAvThreads sends 19 on a manual cancel; these are the same numbers the type
     * 8 response handler treats as start and cancel.
     */
    public int sendDownloadSeek(int mode) {
        if (sessionHandle < 0) return -5000;
        if (!authorized) return -5000;
        if (streamMode != 4) return -5000;

        byte[] buffer = RecordPacket.buildPlayCmd(camIndex, camIndex, mode, playTimestamp);
        return sendCtrlPacket(sessionHandle, 7, buffer, buffer.length, 4);
    }

    /**
     * Sends any control type on the control channel. The typed request helpers below all go
     * through here, so they share its session and login checks.
     */
    @Override
    public int sendRawIOCtrl(int type, byte[] buffer, int length) {
        if (sessionHandle < 0) return -5000;
        if (!authorized) return -5000;

        return sendCtrlPacket(sessionHandle, type, buffer, length, 4);
    }

    /**
     * Like sendRawIOCtrl, but for isZenreLin devices header byte 9 is set to 1 and byte 10 to the
     * low byte of streamType.
     */
    public int sendControlData(int type, byte[] buffer, int length, int streamType) {
        if (sessionHandle < 0) return -5000;
        if (!authorized) return -5000;

        return sendZenreLinIOCtrl(sessionHandle, type, buffer, length, 4, streamType);
    }

    /**
     * Sends a data packet on library channel 1, with stream type 5 in the top byte of the length
     * word. The payload length goes in packet bytes 12 to 15 and streamType in bytes 16 to 19,
     * both least significant byte first.
     */
    public int sendAvPacket(int streamType, byte[] buffer, int length, int waitTimes) {
        if (sessionHandle < 0) return -5000;
        if (!authorized) return -5000;
        if (length < 0) return -5000;
        if (streamType < 0) return -5000;

        if (!authorized) {
            return -5001;
        }

        // wait while the write buffer holds more than about 10 KB
        int[] writeSize = new int[1];
        while (writeSize[0] > 10040 && (waitTimes > 0)) {
            try {
                int[] readSize = new int[1];
                PPPP_APIs.PPPP_Check_Buffer(sessionHandle, (byte) 1, writeSize, readSize);
                Thread.sleep(100);
                --waitTimes;
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        // A caller passing waitTimes of zero or less gets -1 and nothing is written.
        if (waitTimes <= 0) return -1;

        // The 20 extra bytes are the 4-byte length word plus the 16-byte header, and the word
        // itself holds 16 plus the payload length. For example, 100 payload bytes give a word of
        // 116 and a 120-byte packet.
        int packetLength = length + 20;
        byte[] IOCtrlBuf2 = new byte[packetLength];

        Arrays.fill(IOCtrlBuf2, (byte) 0x00);

        System.arraycopy(ByteUtils.intToBytes(16 + length), 0, IOCtrlBuf2, 0, 4);
        // Overwrites the top byte of the length word with the stream type, which the receive
        // threads read back with getHighByte. The length must therefore fit in the low 24 bits.
        IOCtrlBuf2[3] = 5;
        IOCtrlBuf2[12] = (byte) length;
        IOCtrlBuf2[13] = (byte) (length >>> 8);
        IOCtrlBuf2[14] = (byte) (length >>> 16);
        IOCtrlBuf2[15] = (byte) (length >>> 24);

        IOCtrlBuf2[16] = (byte) streamType;
        IOCtrlBuf2[17] = (byte) (streamType >>> 8);
        IOCtrlBuf2[18] = (byte) (streamType >>> 16);
        IOCtrlBuf2[19] = (byte) (streamType >>> 24);

        if (buffer != null) {
            System.arraycopy(buffer, 0, IOCtrlBuf2, 20, length);
        }

        if (encryptEnabled) {
            encryptPacket(IOCtrlBuf2, packetLength);
        }

        int ret = PPPP_APIs.PPPP_Write(sessionHandle, (byte) 1, IOCtrlBuf2, packetLength);

        // isZenreLin devices get an 80 ms pause after every write, which also holds up the caller.
        if (isZenreLin()) {
            try {
                Thread.sleep(80);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Records the expected packet count and file index on every call, but starts a download thread
     * only when none exists. The download then reads from the live channel (streamMode 1), and
     * playTime becomes the time in the file name.
     */
    public void startZenreLinDownload(int camIndex, long playTime, int fileType, int totalCount, int fileIndex) {
        synchronized (this) {
            this.downloadTotalCount = totalCount;
            this.fileIndex = fileIndex;
            if (zenreLinDownloadThread == null) {
                this.camIndex = camIndex;
                streamMode = 1;
                playTimestamp = playTime;
                zenreLinDownloadThread = new ZenreLinDownloadThread(fileType);
                zenreLinDownloadThread.start();
            }
        }
    }

    /**
     * Reads nPackSize[0] bytes into tempBuf in pieces, with each PPPP_Read reporting in nReadSize
     * how much it delivered. Reading stops early on a negative result, and the last result is
     * returned. A piece that would run past tempBuf ends the read with the result so far.
     * nPackSize itself is left unchanged.
     */
    int readAvData(int sHandle, byte avChannel, byte[] tempBuf, int[] nPackSize, int timeout) {
        int ret = -1;
        int[] nReadSize = new int[1];
        byte[] IOCtrlBufTemp = new byte[524288];
        int nRemainLength = nPackSize[0];
        int nOffsetWrite = 0;

        while (nRemainLength > 0) {
            nReadSize[0] = nRemainLength;
            ret = PPPP_APIs.PPPP_Read(sHandle, avChannel, IOCtrlBufTemp, nReadSize, timeout);

            try {
                System.arraycopy(IOCtrlBufTemp, 0, tempBuf, nOffsetWrite, nReadSize[0]);
            } catch (Exception ex) {
                Log.e("read AV data", "out of buffer size");
                return ret;
            }

            nOffsetWrite += nReadSize[0];
            nRemainLength -= nReadSize[0];
            if (ret < 0) break;
        }

        return ret;
    }

    /**
     * Drains pending bytes from data channel 1 packet by packet. Each round reads the 4-byte
     * length word, then a body of the length in its low 24 bits, and asks the library how much is
     * still readable. It ends when nothing is left or after timeout + 1 failed reads; for example,
     * a timeout of 2 allows three failures.
     */
    public void clearChannel(int timeout) {
        int[] nPackSize = new int[1];
        byte[] tempBuf = new byte[524288];
        FourByteValue header = new FourByteValue();
        int[] nWriteSize = new int[1];
        int[] nReadSize = new int[1];
        int ret1 = PPPP_APIs.PPPP_Check_Buffer(sessionHandle, (byte) 1, nWriteSize, nReadSize);
        Log.v("hsc", "before clearChannel: PPPP_Check_Buffer ReadSize[0]=" + nReadSize[0] + "WriteSize[0]=" + nWriteSize[0] + ", ret=" + ret1);

        int readFailCount = 0;
        while (readFailCount <= timeout) {
            if (nReadSize[0] == 0) break;
            nPackSize[0] = 4;
            int ret2 = readAvData(sessionHandle, (byte) 1, tempBuf, nPackSize, 500);
            if (ret2 < 0) {
                ++readFailCount;
            }
            if (nPackSize[0] > 0) {
                header.setBytes(tempBuf);
                nPackSize[0] = header.getLow24Bits();
                ret2 = readAvData(sessionHandle, (byte) 1, tempBuf, nPackSize, 500);
                if (ret2 < 0) {
                    ++readFailCount;
                }
            }
            PPPP_APIs.PPPP_Check_Buffer(sessionHandle, (byte) 1, nWriteSize, nReadSize);
        }
        PPPP_APIs.PPPP_Check_Buffer(sessionHandle, (byte) 1, nWriteSize, nReadSize);
    }

    /**
     * Listeners get the type 9 payload through notifyIoCtrl before it is sent, so local state
     * follows even if the write fails.
     */
    public void sendChannelSetting(int vieChannel) {
        byte[] byHead = new byte[8];
        Arrays.fill(byHead, (byte) 0x00);
        byHead[0] = (byte) vieChannel;
        notifyIoCtrl(9, byHead);
        sendCtrlPacket(sessionHandle, 9, byHead, byHead.length, 4);
    }

    /**
     * Byte 1 carries ActivityScLiveView.presetGroup when it is 0, 1 or 2; any other group leaves
     * the byte at 0.
     */
    public void sendChannelSettingMode(int presetId) {
        byte[] byHead = new byte[8];
        Arrays.fill(byHead, (byte) 0x00);
        byHead[0] = (byte) presetId;
        if (ActivityScLiveView.presetGroup == 0) {
            byHead[1] = 0;
        } else if (ActivityScLiveView.presetGroup == 1) {
            byHead[1] = 1;
        } else if (ActivityScLiveView.presetGroup == 2) {
            byHead[1] = 2;
        }

        notifyIoCtrl(9, byHead);
        sendCtrlPacket(sessionHandle, 9, byHead, byHead.length, 4);
    }

    // 20-byte header: length/stream type, control type, data length; payload from offset 20
    private int sendCtrlPacket(int sessionHandle, int CtrlType, byte[] data, int dataLen, int channelNo) {
        // Negative lengths or types are refused with -5000. Channels 1 and 6 may be used before
        // login and are never encrypted: doAuth answers the challenge on channel 1, and
        // ConnectThread's first isZenreLin request uses channel 6.
        if (dataLen < 0 || CtrlType < 0) return -5000;

        if (channelNo != 1 && channelNo != 6 && !authorized) {
            return -5001;
        }

        int packetLength = dataLen + 20;
        byte[] IOCtrlBuf2 = new byte[packetLength];
        Arrays.fill(IOCtrlBuf2, (byte) 0x00);

        // The control type goes least significant byte first into header bytes 4 and 5, and the
        // payload length into bytes 6 and 7, so values above 65535 are cut to their low 16 bits.
        // With a null payload the length bytes stay 0, while the length word still counts dataLen.
        System.arraycopy(ByteUtils.intToBytes(16 + dataLen), 0, IOCtrlBuf2, 0, 4);
        IOCtrlBuf2[3] = (byte) channelNo;
        IOCtrlBuf2[4] = (byte) CtrlType;
        IOCtrlBuf2[5] = (byte) (CtrlType >>> 8);
        if (data != null) {
            IOCtrlBuf2[6] = (byte) dataLen;
            IOCtrlBuf2[7] = (byte) (dataLen >>> 8);
            System.arraycopy(data, 0, IOCtrlBuf2, 20, dataLen);
        }

        // Encryption comes after the payload is in place because encryptPacket also XORs the
        // payload.
        if (encryptEnabled && channelNo != 1 && channelNo != 6) {
            encryptPacket(IOCtrlBuf2, packetLength);
        }

        // Control packets always go out on library channel 0, the one IOCtrlReceiveThread reads;
        // stream data uses the other channels.
        int ret = PPPP_APIs.PPPP_Write(sessionHandle, (byte) 0, IOCtrlBuf2, packetLength);
        Log.v(logTag, "sendIOCtrl, nRet=" + ret + " Session=" + sessionHandle + " StreamType=" + channelNo + " CtrlType=" + CtrlType);
        System.out.println(" sendIOCtrl(PPPP_Write) nRet=" + ret + ", handleSession=" + sessionHandle + " nStreamIOType=" + channelNo
                + ", nIOCtrlType=" + CtrlType);

        // After each write to an isZenreLin device there is a 30 ms pause, which spaces out
        // back-to-back commands.
        if (isZenreLin()) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Builds the same packet as sendCtrlPacket. For isZenreLin devices it also sets header byte 9
     * to 1 and byte 10 to the low byte of eventType. The whole packet is logged byte by byte
     * before encryption.
     */
    private int sendZenreLinIOCtrl(int sessionHandle, int CtrlType, byte[] data, int dataLen, int channelNo, int eventType) {
        if (dataLen < 0 || CtrlType < 0) return -5000;

        if (channelNo != 1 && channelNo != 6 && !authorized) {
            return -5001;
        }

        int packetLength = dataLen + 20;
        byte[] IOCtrlBuf2 = new byte[packetLength];
        Arrays.fill(IOCtrlBuf2, (byte) 0x00);

        System.arraycopy(ByteUtils.intToBytes(16 + dataLen), 0, IOCtrlBuf2, 0, 4);
        IOCtrlBuf2[3] = (byte) channelNo;
        IOCtrlBuf2[4] = (byte) CtrlType;
        IOCtrlBuf2[5] = (byte) (CtrlType >>> 8);
        if (data != null) {
            IOCtrlBuf2[6] = (byte) dataLen;
            IOCtrlBuf2[7] = (byte) (dataLen >>> 8);
            System.arraycopy(data, 0, IOCtrlBuf2, 20, dataLen);
        }
        if (isZenreLin()) {
            IOCtrlBuf2[9] = (byte) 0x01;
            Log.v("hsc", "sendZenreLinDownloadIOCtrl: eventType = " + eventType);
            IOCtrlBuf2[10] = (byte) eventType;
        }

        String log = "";
        for (int i = 0; i < IOCtrlBuf2.length; i++) {
            log = log + (int) IOCtrlBuf2[i] + " ";
        }
        Log.v("hsc", "sendZenreLinDownloadIOCtrl = " + log);

        if (encryptEnabled && channelNo != 1 && channelNo != 6) {
            encryptPacket(IOCtrlBuf2, packetLength);
        }

        int ret = PPPP_APIs.PPPP_Write(sessionHandle, (byte) 0, IOCtrlBuf2, packetLength);

        if (isZenreLin()) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Frames encoded microphone audio: stream type 3, header bytes 4 and 5 set to 0x00 0x05, byte
     * 7 from playoutTime, the low byte of the sequence number in both bytes 9 and 10 and its high
     * byte in 11, and the payload length in bytes 12 to 15. The packet is always encrypted,
     * whatever encryptEnabled says, and written on channel 1. A null buffer returns -1 without
     * writing.
     */
    private int sendAudioPacket(int sessionHandle, byte[] buffer, int length, int sndSeq, byte playoutTime) {
        int packetLength = length + 20;
        byte[] IOCtrlBuf2 = new byte[packetLength];
        Arrays.fill(IOCtrlBuf2, (byte) 0x00);

        System.arraycopy(ByteUtils.intToBytes(16 + length), 0, IOCtrlBuf2, 0, 4);
        IOCtrlBuf2[3] = 3;
        int ret;
        if (buffer != null) {
            IOCtrlBuf2[4] = (byte) 0x00;
            IOCtrlBuf2[5] = (byte) 0x05;
            IOCtrlBuf2[7] = playoutTime;

            IOCtrlBuf2[10] = IOCtrlBuf2[9] = (byte) (sndSeq & 0x00FF);
            IOCtrlBuf2[11] = (byte) ((sndSeq & 0xFF00) >>> 8);

            System.arraycopy(ByteUtils.intToBytes(length), 0, IOCtrlBuf2, 12, 4);
            System.arraycopy(buffer, 0, IOCtrlBuf2, 20, length);
            encryptPacket(IOCtrlBuf2, packetLength);
            ret = PPPP_APIs.PPPP_Write(sessionHandle, (byte) 1, IOCtrlBuf2, packetLength);
        } else {
            ret = -1;
        }

        return ret;
    }

    /**
     * Same framing as sendAudioPacket for raw PCM, but with header bytes 4 and 5 set to 0xFF 0x04
     * and written on channel 2.
     */
    private int sendTalkbackPacket(int sessionHandle, byte[] buffer, int length, int sndSeq, byte playoutTime) {
        int packetLength = length + 20;
        byte[] IOCtrlBuf2 = new byte[packetLength];
        Arrays.fill(IOCtrlBuf2, (byte) 0x00);

        System.arraycopy(ByteUtils.intToBytes(16 + length), 0, IOCtrlBuf2, 0, 4);
        IOCtrlBuf2[3] = 3;
        int ret;
        if (buffer != null) {
            IOCtrlBuf2[4] = (byte) 0xFF;
            IOCtrlBuf2[5] = (byte) 0x04;
            IOCtrlBuf2[7] = playoutTime;

            IOCtrlBuf2[10] = IOCtrlBuf2[9] = (byte) (sndSeq & 0x00FF);
            IOCtrlBuf2[11] = (byte) ((sndSeq & 0xFF00) >>> 8);

            System.arraycopy(ByteUtils.intToBytes(length), 0, IOCtrlBuf2, 12, 4);
            System.arraycopy(buffer, 0, IOCtrlBuf2, 20, length);

            encryptPacket(IOCtrlBuf2, packetLength);
            ret = PPPP_APIs.PPPP_Write(sessionHandle, (byte) 2, IOCtrlBuf2, packetLength);
        } else {
            ret = -1;
        }
        return ret;
    }

    /**
     * Stops and joins every worker except ConnectThread and IntercomThread, clearing each field.
     * Each stopThread blocks until its thread has ended, so this can take as long as the slowest
     * loop needs to notice its flag.
     */
    private synchronized void stopThreads() {
        if (zenreLinDownloadThread != null) {
            zenreLinDownloadThread.stopThread();
            zenreLinDownloadThread = null;
        }

        if (startAvThread != null) {
            startAvThread.stopThread();
            startAvThread = null;
        }

        if (ioCtrlThread != null) {
            ioCtrlThread.stopThread();
            ioCtrlThread = null;
        }

        if (avReceiveThread != null) {
            avReceiveThread.stopThread();
            avReceiveThread = null;
        }

        if (playVideoThread != null) {
            playVideoThread.stopThread();
            playVideoThread = null;
        }

        if (playAudioThread != null) {
            playAudioThread.stopThread();
            playAudioThread = null;
        }

        if (downloadThread != null) {
            downloadThread.stopThread();
            downloadThread = null;
        }
    }

    /**
     * Tears down after a lost session: stops the workers, force-closes the handle and marks it -1.
     * If ConnectThread is still running, its next check sees the negative handle and it connects
     * again with a fresh login.
     */
    @Override
    synchronized public void onAbnormalDisconnect() {
        System.out.println("   abnormalDisconn() 1, DID=" + connectUid + ",m_handleSession=" + sessionHandle + ",m_bSessionKeyOk=" + authorized);
        if (sessionHandle < 0) return;

        stopThreads();
        PPPP_APIs.PPPP_ForceClose(sessionHandle);
        sessionHandle = -1;
        getRealPicMode = false;
        System.out.println("   abnormalDisconn() 2, m_bSessionKeyOk=" + authorized);
    }

    /**
     * Needs an id from updateConnectUid and an available network. The first call starts
     * ConnectThread. Later calls only set stopRequested, which cuts short the thread's wait
     * between failed attempts so it retries at once.
     */
    @Override
    public boolean startConnect(int connectDelay) {
        if (isNullOrEmpty(connectUid)) return false;
        if (!networkAvailable) return false;

        this.connectDelay = connectDelay;
        if (connectThread == null) {
            connectThread = new ConnectThread();
            connectThread.start();
        } else {
            connectThread.stopRequested = true;
        }

        return true;
    }

    /**
     * Calls PPPP_Connect_Break first to break off a pending PPPP_Connect, then clears running so
     * every worker loop ends. With a session, stop commands go out before the close, and
     * bForceClose chooses PPPP_ForceClose over PPPP_Close. Returns the close result, or -5000 when
     * there was no session.
     */
    @Override
    public int stopConnect(boolean bForceClose) {
        int ret;
        PPPP_APIs.PPPP_Connect_Break();
        running = false;
        System.out.println(" stopConn, 1 m_nCurCamIndex=" + camIndex + ", m_bRunning=" + running + ", bForceClose=" + bForceClose);
        if (sessionHandle >= 0) {
            byte[] data = new ChannelValue(camIndex).toBytes();
            if (playAudioThread != null) {
                sendAudioStopCommand(data, isSensorOrRvdpCam());
            }
            sendVideoStopCommand(data, isSensorOrRvdpCam());
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            ret = bForceClose ? PPPP_APIs.PPPP_ForceClose(sessionHandle) : PPPP_APIs.PPPP_Close(sessionHandle);
            sessionHandle = -1;
        } else {
            ret = -5000;
        }

        // Waits at most 50 ms for ConnectThread. If it is still inside a connect, its own check of
        // running after PPPP_Connect closes that new session.
        try {
            if (connectThread != null && connectThread.isAlive()) {
                try {
                    connectThread.join(50);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (NullPointerException ex) {
        }
        connectThread = null;

        stopThreads();
        System.out.println("   stopConn() end");
        return ret;
    }

    /**
     * Mode 1 starts live view on streamMode 1, mode 2 starts playback on streamMode 3 and mode 3
     * starts a download on streamMode 4. Nothing happens while a StartAVThread exists. The actual
     * start commands are sent later by StartAVThread, once login has completed.
     */
    public void startAudioVideo(int startMode, int camIndex, long playTime) {
        System.out.println("P2PDev, startAV, camIndexFistStart=" + camIndex);
        synchronized (this) {
            if (startAvThread == null) {
                videoFifo.clear();
                audioFifo.clear();
                downloadFifo.clear();
                downloadEnded = false;
                if (startMode == 1) {
                    // A running single-picture capture uses the same live channel and video
                    // thread, so it is stopped and given a second to settle before live view
                    // starts.
                    if (getRealPicMode) {
                        stopOnePicCapture();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }

                    System.out.println("  startAV(..), m_bGetRealPic=" + getRealPicMode);
                    this.camIndex = camIndex;
                    streamMode = 1;
                    playTimestamp = 0L;
                } else if (startMode == 2) {
                    this.camIndex = camIndex;
                    streamMode = 3;
                    playTimestamp = playTime;
                } else {
                    // An unknown mode returns here, after the FIFOs and downloadEnded have already
                    // been reset.
                    if (startMode != 3) {
                        return;
                    }
                    this.camIndex = camIndex;
                    streamMode = 4;
                    playTimestamp = playTime;
                }

                startAvThread = new StartAVThread();
                startAvThread.start();
            }
        }
    }

    /**
     * audioCodec is not used. startAudioPlayback runs at once, without waiting for StartAVThread.
     */
    @Override
    public void startAv(int mode, int audioCodec, int camIndex, long timeMs, boolean withAudio) {
        startAudioVideo(mode, camIndex, timeMs);
        if (withAudio) startAudioPlayback();
    }

    /**
     * Clears the pause, tells the loops to end and, in playback, sends seek mode 3. It then sends
     * video and audio stop commands, each only for a player that exists, 4 ms apart. Finally it
     * joins all stream threads and empties the FIFOs. Returns the last stop command's result, or
     * -5000 when no player existed or there is no session.
     */
    @Override
    public int stopAv() {
        int ret = -5000;

        playbackPaused = false;

        if (sessionHandle < 0) return -5000;

        // The loop flags are cleared before the stop commands go out, so the loops can wind down
        // while the commands are sent; stopThread joins them afterwards.
        if (playAudioThread != null) {
            playAudioThread.playing = false;
        }
        if (avReceiveThread != null) {
            avReceiveThread.running = false;
        }
        if (downloadThread != null) {
            downloadThread.running = false;
        }

        if (streamMode == 3) {
            int r = sendPlaybackSeek(3);
            System.out.println("ThreadStartAV: playback stop, sendIOCtrl_playback(...)=" + r);
        }

        byte[] data = new ChannelValue(camIndex).toBytes();
        if (playVideoThread != null)
            ret = sendVideoStopCommand(data, isSensorOrRvdpCam());

        try {
            Thread.sleep(4);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        if (playAudioThread != null)
            ret = sendAudioStopCommand(data, isSensorOrRvdpCam());

        synchronized (this) {
            if (zenreLinDownloadThread != null) {
                zenreLinDownloadThread.stopThread();
                zenreLinDownloadThread = null;
            }
            if (startAvThread != null) {
                startAvThread.stopThread();
                startAvThread = null;
            }
            if (avReceiveThread != null) {
                avReceiveThread.stopThread();
                avReceiveThread = null;
            }
            if (downloadThread != null) {
                downloadThread.stopThread();
                downloadThread = null;
            }
            if (playVideoThread != null) {
                playVideoThread.stopThread();
                playVideoThread = null;
            }
            if (playAudioThread != null) {
                playAudioThread.stopThread();
                playAudioThread = null;
            }

            videoFifo.clear();
            audioFifo.clear();
            downloadFifo.clear();

            return ret;
        }
    }

    /**
     * Ends a download. With cancel true, it first sends download seek 19. The audio and video
     * players are left alone; only the start, receive and both download threads are stopped and
     * the download FIFO emptied. The type 8 handler calls this with false when a download ends or
     * is cancelled.
     */
    @Override
    public void stopAvThreads(boolean cancel) {
        if (cancel) {
            int r = sendDownloadSeek(19);
            System.out.println("ThreadDownload: Download stop, sendIOCtrl_download(download cancel)=" + r);
        }
        if (avReceiveThread != null) {
            avReceiveThread.running = false;
        }
        if (downloadThread != null)
            downloadThread.running = false;

        if (zenreLinDownloadThread != null)
            zenreLinDownloadThread.running = false;

        System.out.println(getDeviceUid() + ": stopDownload, m_handleSession=" + sessionHandle + "Manual Cancel=" + cancel);
        synchronized (this) {
            if (zenreLinDownloadThread != null) {
                zenreLinDownloadThread.stopThread();
                zenreLinDownloadThread = null;
            }
            if (startAvThread != null) {
                startAvThread.stopThread();
                startAvThread = null;
            }
            if (avReceiveThread != null) {
                avReceiveThread.stopThread();
                avReceiveThread = null;
            }
            if (downloadThread != null) {
                downloadThread.stopThread();
                downloadThread = null;
            }
            downloadFifo.clear();
        }
    }

    /**
     * Starts the audio player if needed, then sends the audio start command (with a resend timer
     * for sensor or RVDP ids) and returns its result. Packets reach the audio FIFO only while
     * audioEnabled is set.
     */
    @Override
    public int startAudioPlayback() {
        if (sessionHandle < 0 || !networkAvailable) return -5000;

        synchronized (this) {
            audioFifo.clear();
            if (playAudioThread == null) {
                playAudioThread = new PlayAudioThread();
                playAudioThread.start();
            }
        }

        return sendAudioStartCommand(new ChannelValue(camIndex).toBytes(), isSensorOrRvdpCam());
    }

    /**
     * The stop command goes out before the player is joined, and the audio FIFO is cleared
     * afterwards.
     */
    @Override
    public int stopAudioPlayback() {
        if (sessionHandle < 0) return -5000;

        byte[] data = new ChannelValue(camIndex).toBytes();
        sendAudioStopCommand(data, isSensorOrRvdpCam());
        synchronized (this) {
            if (playAudioThread != null) {
                playAudioThread.stopThread();
                playAudioThread = null;
            }
        }

        audioFifo.clear();

        return -5000;
    }

    /**
     * First half of a two-step intercom start: sends type 19 for the current camera but starts no
     * recorder; startIntercomThread is the second half. Returns -5000 when an intercom thread
     * already exists.
     */
    public int requestIntercomStart() {
        int rc = -5000;
        if (sessionHandle >= 0 && networkAvailable) {
            if (intercomThread == null) {
                byte[] data = new ChannelValue(camIndex).toBytes();
                rc = sendCtrlPacket(sessionHandle, 19, data, data.length, 4);
            }
            return rc;
        }

        return -5000;
    }

    /**
     * Starts the microphone thread without sending anything. Returns 1 whenever a session and
     * network exist, whether or not a thread was already running.
     */
    public int startIntercomThread() {
        if (sessionHandle >= 0 && networkAvailable) {
            if (intercomThread == null) {
                intercomThread = new IntercomThread();
                intercomThread.start();
            }
            return 1;
        }
        return -5000;
    }

    /**
     * One-step form: the microphone thread starts only when the type 19 write returns a
     * non-negative result.
     */
    @Override
    public int startIntercom() {
        int rc = -5000;
        if (sessionHandle >= 0 && networkAvailable) {
            if (intercomThread == null) {
                byte[] data = new ChannelValue(camIndex).toBytes();
                rc = sendCtrlPacket(sessionHandle, 19, data, data.length, 4);
                if (rc >= 0) {
                    intercomThread = new IntercomThread();
                    intercomThread.start();
                }
            }
            return rc;
        }

        return -5000;
    }

    /**
     * The thread is stopped even without a session. IntercomThread.stopThread waits 800 ms before
     * ending its loop, so this call blocks at least that long before type 20 ends the intercom on
     * the device.
     */
    @Override
    public int stopIntercom() {
        if (intercomThread != null) {
            intercomThread.stopThread();
            intercomThread = null;
        }

        if (sessionHandle < 0) return -5000;

        byte[] data = new ChannelValue(camIndex).toBytes();
        return sendCtrlPacket(sessionHandle, 20, data, data.length, 4);
    }

    /**
     * isZenreLin devices get type 180 with a zero-length payload, so the length fields are 0.
     * Others get type 41 with the camera index.
     */
    @Override
    public int startSdRecord() {
        int rc;
        if (sessionHandle < 0) return -5000;
        if (!networkAvailable) return -5000;

        ChannelValue sc = new ChannelValue(camIndex);

        if (isZenreLin()) {
            byte[] header = new byte[4];
            rc = sendCtrlPacket(sessionHandle, 180, header, 0, 4);
        } else {
            byte[] data = sc.toBytes();
            rc = sendCtrlPacket(sessionHandle, 41, data, data.length, 4);
        }

        return rc;
    }

    /**
     * Works on a complete outgoing packet, including the length word; a packet shorter than 20
     * bytes is left alone. The payload is XORed first, then the 16 header bytes at offset 4 are
     * replaced by their AES-128 encryption with aesKey, so the XOR key byte at offset 8 travels
     * inside the encrypted header. If AES reports failure, the header is left unencrypted.
     */
    void encryptPacket(byte[] sourceBuffer, int bufferLen) {
        if (bufferLen < 20) {
            return;
        }

        FourByteValue tmp = new FourByteValue();
        tmp.setBytes(sourceBuffer);

        // The stream type in the top byte of the length word chooses the XOR rule; other types get
        // only the header encryption.
        switch (tmp.getHighByte()) {
            case 3: {
                PacketHeader h3 = new PacketHeader();
                h3.parse(sourceBuffer, 4);
                if (h3.getDataSize() > 0) {
                    sourceBuffer[8] = 0;
                    // & binds tighter than ^, so this is byte 0 XOR (byte 8 & 0xFF). With byte 8
                    // just zeroed, the stored key equals byte 0.
                    xorKeyType3 = (byte) (sourceBuffer[0] ^ sourceBuffer[8] & 0xFF);
                    for (int i = 20; i < h3.getDataSize() + 20; ++i) {
                        sourceBuffer[i] ^= sourceBuffer[8] & 0xFF;
                    }
                }
                break;
            }
            case 4: {
                VersionInfo ioCtrlHead = new VersionInfo();
                ioCtrlHead.parse(sourceBuffer, 4);
                if (ioCtrlHead.getDataSize() > 0) {
                    // Type 4 chains its keys. The key saved from the previous type 4 packet goes
                    // into byte 8 and XORs this payload, and the next key becomes byte 0 XOR that
                    // key. For example, a saved key 0x10 and a byte 0 of 0x24 give 0x34 for the
                    // next packet.
                    sourceBuffer[8] = xorKeyType4;
                    xorKeyType4 = (byte) (sourceBuffer[0] ^ sourceBuffer[8] & 0xFF);
                    for (int i = 20; i < ioCtrlHead.getDataSize() + 20; ++i) {
                        sourceBuffer[i] ^= sourceBuffer[8] & 0xFF;
                    }
                }
                break;
            }
            default:
                break;
        }

        // the 16 header bytes after the length word are AES encrypted with the session key
        byte[] byvalue = new byte[32];
        byte[] byinput = new byte[16];
        Arrays.fill(byvalue, (byte) 0);
        System.arraycopy(sourceBuffer, 4, byinput, 0, 16);
        if (AESCodec.AES_Encrypt(128, byinput, 16, aesKey, 16, byvalue) > 0) {
            System.arraycopy(byvalue, 0, sourceBuffer, 4, 16);
        }
    }

    /**
     * Works on a received body without its length word, so the header is bytes 0 to 15. The header
     * is AES-decrypted in place. The payload is then XORed with the header's sub-type byte
     * (streams 2 and 3) or flag byte (stream 4), but only if the decrypted data size plus 16
     * equals packetSize. Returns 0 on success. Returns -2 for a short packet, an AES failure or a
     * size mismatch; on a mismatch the header stays decrypted. Returns -1 for other stream types,
     * which are left untouched.
     */
    int decryptPacket(int streamType, byte[] packetBuffer, int packetSize) {
        switch (streamType) {
            case 2:
            case 3: {
                if (packetSize < 16) {
                    return -2;
                }

                byte[] indata = new byte[16];
                byte[] outdata = new byte[32];
                System.arraycopy(packetBuffer, 0, indata, 0, 16);

                if (AESCodec.AES_Decrypt(128, indata, 16, aesKey, 16, outdata) <= 0) {
                    return -2;
                }
                System.arraycopy(outdata, 0, packetBuffer, 0, 16);

                PacketHeader pHeader = new PacketHeader();
                pHeader.parse(outdata, 0);
                byte subType = pHeader.getSubType();

                if (pHeader.getDataSize() + 16 == packetSize) {
                    for (int idx = 16; idx < packetSize; ++idx) {
                        packetBuffer[idx] ^= subType & 0xFF;
                    }
                    break;
                }
                return -2;
            }
            case 4: {
                if (packetSize < 16) {
                    return -2;
                }

                byte[] indata = new byte[16];
                byte[] outdata = new byte[32];
                System.arraycopy(packetBuffer, 0, indata, 0, 16);
                if (AESCodec.AES_Decrypt(128, indata, 16, aesKey, 16, outdata) <= 0) {
                    return -2;
                }
                System.arraycopy(outdata, 0, packetBuffer, 0, 16);

                VersionInfo ioCtrlHead = new VersionInfo();
                ioCtrlHead.parse(outdata, 0);
                byte flag = ioCtrlHead.getFlag();

                if (ioCtrlHead.getDataSize() + 16 == packetSize) {
                    for (int idx = 16; idx < packetSize; ++idx) {
                        packetBuffer[idx] ^= flag;
                    }
                    break;
                }
                return -2;
            }
            default:
                return -1;
        }

        return 0;
    }

    /**
     * Starts a live stream on camera 0 to capture one picture. Returns -1 for device types 0, 1
     * and 2 or while a capture is already running, and -2 without a logged-in session or when the
     * start command fails. The receiver then stops after the first key frame, and PlayVideoThread
     * stores the decoded bitmap in snapshot, or reports 5214 after about six seconds without a
     * frame.
     */
    @Override
    public int getOnePicFromRealStream() {
        System.out.println("  startGetOnePicFromRealStream, 1, m_bGetRealPic=" + getRealPicMode + ", m_handleSession=" + sessionHandle + ", m_bSessionKeyOk=" + authorized + ", getDevMode()=" + getDeviceType());
        if (getDeviceType() == 1 || getDeviceType() == 2 || getDeviceType() == 0) return -1;

        if (getRealPicMode) {
            return -1;
        }

        if (sessionHandle < 0 || !authorized) {
            return -2;
        }

        byte[] data = new ChannelValue(0).toBytes();

        videoStopPending = false;
        if (sendVideoStartCommand(data, isSensorOrRvdpCam()) < 0) {
            return -2;
        }

        camIndex = 0;
        streamMode = 1;
        playTimestamp = 0L;
        getRealPicMode = true;

        synchronized (this) {
            if (avReceiveThread == null) {
                avReceiveThread = new AVReceiveThread();
                avReceiveThread.start();
            }
            if (playVideoThread == null) {
                playVideoThread = new PlayVideoThread();
                playVideoThread.start();
            }
        }

        System.out.println("  startGetOnePicFromRealStream, 2");
        return 0;
    }

    /**
     * Acts only while a capture is active and the session is logged in. The receiver's flag is
     * cleared before the stop command so its loop ends on its next pass; the thread is joined
     * after the command.
     */
    @Override
    public void stopOnePicCapture() {
        System.out.println("  stopGetOnePicFromRealStream, 1");
        if (!getRealPicMode) return;
        if (sessionHandle < 0 || !authorized) return;

        if (avReceiveThread != null) {
            avReceiveThread.running = false;
        }

        sendVideoStopCommand(new ChannelValue(0).toBytes(), isSensorOrRvdpCam());
        synchronized (this) {
            if (avReceiveThread != null) {
                avReceiveThread.stopThread();
                avReceiveThread = null;
            }
            if (playVideoThread != null) {
                playVideoThread.stopThread();
                playVideoThread = null;
            }
            videoFifo.clear();
        }

        getRealPicMode = false;
        System.out.println("  stopGetOnePicFromRealStream, 2");
    }

    public void setContext(Context context) {
        Log.d("JswP2P", "Set Context");
        this.appContext = context;
    }

    /**
     * True for ids starting with "CO", for every id isRvdpId accepts ("DO" prefix), and for the
     * exact ids in knownDeviceIds. Because "DO" ids pass, isZenreLin() is also true for RVDP
     * devices, and every isZenreLin branch in this class applies to them. A null id throws.
     */
    public static boolean isZenreLinId(String str) {
        if (str.startsWith("CO")) return true;
        if (isRvdpId(str)) return true;
        for (int i = 0; i < knownDeviceIds.length; ++i) {
            if (str.equals(knownDeviceIds[i])) return true;
        }
        return false;
    }

    public static boolean isRvdpId(String str) {
        return str.startsWith("DO");
    }

    @Override
    public boolean isZenreLin() {
        return isZenreLinId(getDeviceUid());
    }

    public boolean isRvdp() {
        return isRvdpId(getDeviceUid());
    }

    public int getBatteryMode() {
        return batteryMode;
    }

    public void setBatteryMode(int mode) {
        batteryMode = mode;
    }

    // 1 for sensor cam / RVDP (OV788) devices, 0 for the others
    private static int getModelType(String uid) {
        // isZenreLinId already accepts "DO" ids, so this returns 1 exactly when isZenreLinId is
        // true.
        if (!isZenreLinId(uid) && !isRvdpId(uid)) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * This method and the other isSensorOrRvdp* methods below make the same test, which comes down
     * to isZenreLinId of the current id.
     */
    public boolean isSensorOrRvdpModel() {
        return isZenreLinId(getDeviceUid()) || isRvdpId(getDeviceUid());
    }

    public boolean isSensorOrRvdpCam() {
        return isZenreLinId(getDeviceUid()) || isRvdpId(getDeviceUid());
    }

    public boolean isSensorOrRvdpStream() {
        return isZenreLinId(getDeviceUid()) || isRvdpId(getDeviceUid());
    }

    public boolean isRvdpModel() {
        return isRvdpId(getDeviceUid());
    }

    /**
     * Each getDeviceType call re-runs the prefix tests and their flag side effects. Types 0 and 1
     * are excluded.
     */
    public boolean isDevModeExcludingBasic() {
        return getDeviceType() != 1 && getDeviceType() != 0;
    }

    /**
     * False for device types 0, 1 and 2. Otherwise true, unless the id passes isZenreLinId and
     * modelCode is SAPPAS, compared without case.
     */
    public boolean isNonSappasModel() {
        if (getDeviceType() != 1 && getDeviceType() != 2 && getDeviceType() != 0) {
            return !isZenreLinId(getDeviceUid()) || modelCode == null || !modelCode.equalsIgnoreCase("SAPPAS");
        }
        return false;
    }

    /**
     * Same test as isDevModeExcludingBasic.
     */
    public boolean isDevModeOutsideBasic() {
        return getDeviceType() != 1 && getDeviceType() != 0;
    }

    /**
     * True for every type except 0, 1 and 2.
     */
    public boolean isDevModeExtended() {
        return getDeviceType() != 1 && getDeviceType() != 2 && getDeviceType() != 0;
    }

    /**
     * Types 6, 7, 8, 9 and 11, or any "DO" id. A "DO" id makes getDeviceType return 16, so it is
     * the id test that lets such devices in.
     */
    public boolean hasExtendedFeatures() {
        return getDeviceType() == 6
                || getDeviceType() == 11
                || getDeviceType() == 7
                || getDeviceType() == 9
                || getDeviceType() == 8
                || isRvdpId(getDeviceUid());
    }

    public boolean isSensorOrRvdpCamera() {
        return isZenreLinId(getDeviceUid()) || isRvdpId(getDeviceUid());
    }

    public boolean isSensorOrRvdpDevice() {
        return isZenreLinId(getDeviceUid()) || isRvdpId(getDeviceUid());
    }

    /**
     * Excludes types 0 to 3.
     */
    public boolean isDevModeNotMulti() {
        return getDeviceType() != 2 && getDeviceType() != 1
                && getDeviceType() != 3 && getDeviceType() != 0;
    }

    public boolean isDevModeOneOrTwo() {
        return getDeviceType() == 2 || getDeviceType() == 1;
    }

    /**
     * Types 5, 7 and 9, the three results of the GMPT prefixes.
     */
    public boolean isDevModeGroupFive() {
        return getDeviceType() == 5 || getDeviceType() == 7 || getDeviceType() == 9;
    }

    /**
     * A "DO" id with modelCode RVDP-GSO, case ignored; isRvdpGsoFirmware makes the identical test.
     */
    public boolean isRvdpGsoModel() {
        return isRvdpId(getDeviceUid()) && modelCode != null && modelCode.equalsIgnoreCase("RVDP-GSO");
    }

    public boolean isRvdpGsoFirmware() {
        return isRvdpId(getDeviceUid()) && modelCode != null && modelCode.equalsIgnoreCase("RVDP-GSO");
    }

    /**
     * True for an RVDP-BS model on a "DO" id, or for an isZenreLin id with firmwareVersion 639 or
     * more. firmwareVersion is 0 until device info arrives, so that second case is false until
     * then.
     */
    public boolean isRvdpBsOrNewSensor() {
        if (isRvdpId(getDeviceUid()) && modelCode != null && modelCode.equalsIgnoreCase("RVDP-BS")) {
            return true;
        }
        return isZenreLinId(getDeviceUid()) && firmwareVersion >= 639;
    }

    public boolean isSensorOrRvdpAny() {
        return isZenreLinId(getDeviceUid()) || isRvdpId(getDeviceUid());
    }

    @Override
    public boolean isSensorOrRvdpDeviceType() {
        return isZenreLinId(getDeviceUid()) || isRvdpId(getDeviceUid());
    }

    /**
     * Type 0 devices get UTC seconds since the epoch as a long. The time zone given to Calendar
     * does not change getTimeInMillis, which is always epoch milliseconds. Type 1 devices get the
     * local wall-clock fields, with the month moved from Calendar's 0 to 11 range to 1 to 12. Both
     * go out as control type 53.
     */
    public void sendDateTime() {
        switch (getModelType(getDeviceUid())) {
            case 0: {
                byte[] data = ByteUtils.longToBytes(Calendar.getInstance(TimeZone.getTimeZone("gmt")).getTimeInMillis() / 1000L);
                sendRawIOCtrl(53, data, data.length);
            }
            break;
            case 1: {
                Calendar now = Calendar.getInstance();
                int year = now.get(Calendar.YEAR);
                int month = now.get(Calendar.MONTH) + 1;
                int day = now.get(Calendar.DAY_OF_MONTH);
                int hour = now.get(Calendar.HOUR_OF_DAY);
                int minute = now.get(Calendar.MINUTE);
                int second = now.get(Calendar.SECOND);

                FilteredLog.verbose("JswTest",
                        "changeDateTime(OV788) = " + year + " " + month + " " + day + "  "
                                + hour + " " + minute + " " + second);

                byte[] data = DateTimeRecord.encodeCompact(year, month,
                        day, hour, minute, second);
                sendRawIOCtrl(53, data, data.length);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Control type 5 with a zeroed 4-byte payload; doAuth sends it right after a successful login.
     */
    public int sendTimeSyncRequest() {
        byte[] byHead = new byte[4];
        Arrays.fill(byHead, (byte) 0x00);
        return sendRawIOCtrl(5, byHead, byHead.length);
    }

    /**
     * Type 0 devices get the whole range in one search packet. Type 1 devices are sent only the
     * stop time, as local fields with the weekday, and eventType and camIndex are not sent. The
     * range is kept in searchStartTime and searchStopTime so the type 11 handler can filter
     * entries and page back hour by hour. Unknown model types return -1 without sending.
     */
    public int requestEventList(long startTime, long stopTime, int eventType, int camIndex) {
        FilteredLog.debug("JswEvent", "requestListEvent: startTime = " + startTime + ", stopTime = " + stopTime + ", eventType = " + eventType + ", camIndex = " + camIndex);

        byte[] data;
        switch (getModelType(getDeviceUid())) {
            case 0:
                data = SearchRecordPacket.build(camIndex, startTime, stopTime, (byte) 0, (byte) eventType);
                break;
            case 1: {
                this.searchStartTime = startTime;
                this.searchStopTime = stopTime;
                Calendar current = Calendar.getInstance(TimeZone.getDefault());
                current.setTimeInMillis(stopTime);
                data = DateTimeRecord.encodeWithWeekday(
                        current.get(Calendar.YEAR),
                        current.get(Calendar.MONTH) + 1,
                        current.get(Calendar.DAY_OF_MONTH),
                        current.get(Calendar.DAY_OF_WEEK),
                        current.get(Calendar.HOUR_OF_DAY),
                        current.get(Calendar.MINUTE),
                        current.get(Calendar.SECOND));
            }
            break;
            default:
                return -1;
        }

        return sendRawIOCtrl(10, data, data.length);
    }

    /**
     * Type 0 devices download through the normal stream path (startAudioVideo mode 3) and get 0
     * back. Type 1 devices get query command 188 plus a 5-second timer that reports 5215 unless a
     * type 1 or 173 response removes it first.
     */
    public int requestDownloadEvent(int camIndex, long utcTime, int eventType, int streamType) {
        FilteredLog.debug("JswEvent", "requestDownloadEvent: cameraIndex = " + camIndex + ", utcTime = " + utcTime);

        switch (getModelType(getDeviceUid())) {
            case 0:
                startAudioVideo(3, camIndex, utcTime);
                return 0;
            case 1: {
                byte[] data = RecordPacket.buildQueryCmd(camIndex, utcTime, eventType, streamType);
                commandHandler.postDelayed(timeoutTask, 5000L);
                return sendRawIOCtrl(188, data, data.length);
            }
            default:
                return -1;
        }
    }

    public void sendZenreLinCommand208() {
        byte[] data = new byte[0];
        sendRawIOCtrl(208, data, data.length);
    }

    public void sendZenreLinCommand210() {
        byte[] data = new byte[0];
        sendRawIOCtrl(210, data, data.length);
    }

    /**
     * doAuth sends this empty type 222 request right after login on sensor or RVDP ids.
     */
    public void sendZenreLinCommand222() {
        byte[] data = new byte[0];
        sendRawIOCtrl(222, data, data.length);
    }

    /**
     * Height over width once a frame size is known; for example 1280×720 gives 0.5625. Before that
     * it is 0.75 for other devices and 0.55 for sensor or RVDP ids.
     */
    public float getAspectRatio() {
        if (videoHeight > 0 && videoWidth > 0) {
            return (float) videoHeight / videoWidth;
        }

        if (!isZenreLinId(getDeviceUid()) && !isRvdpId(getDeviceUid())) {
            return 0.75f;
        }

        return 0.55f;
    }

    /**
     * .avi for ids that are neither isZenreLinId nor "DO" ids, otherwise .mp4.
     */
    public String getFileExtension() {
        if (!isZenreLinId(getDeviceUid()) && !isRvdpId(getDeviceUid())) {
            return ".avi";
        }

        return ".mp4";
    }

    /**
     * Uses the first 11 characters of the id, e.g. ABCD-000123 for ABCD-000123-EFGHI; shorter ids
     * throw.
     */
    public String getFirmwareDir() {
        return recordDir + "/" + getDeviceUid().substring(0, 11) + "/firmware";
    }

    public String getVersionXmlPath() {
        return getFirmwareDir() + "/version.xml";
    }

    /**
     * The URL is the base, the first four id characters, a model folder and the image_md5 value
     * from the saved version.xml. A modelCode of SAPP-ES in any case uses the folder SAPPES.
     * modelCode must already be set from device info.
     */
    public String getFirmwareUrlByMd5(File file) throws IOException, XmlPullParserException {
        if (modelCode.equalsIgnoreCase("SAPP-ES")) {
            return firmwareUrl() + getDeviceUid().substring(0, 4) + "/SAPPES/" + readXmlValue(file, "image_md5");
        }
        return firmwareUrl() + getDeviceUid().substring(0, 4) + "/" + modelCode + "/" + readXmlValue(file, "image_md5");
    }

    /**
     * Same as getFirmwareUrlByMd5, but with the image_file value.
     */
    public String getFirmwareUrlByFile(File file) throws IOException, XmlPullParserException {
        if (modelCode.equalsIgnoreCase("SAPP-ES")) {
            return firmwareUrl() + getDeviceUid().substring(0, 4) + "/SAPPES/" + readXmlValue(file, "image_file");
        }
        return firmwareUrl() + getDeviceUid().substring(0, 4) + "/" + modelCode + "/" + readXmlValue(file, "image_file");
    }

    /**
     * URL of version.xml on the server, with the same folder rule as the image URLs.
     */
    public String getVersionXmlUrl() {
        if (modelCode.equalsIgnoreCase("SAPP-ES")) {
            return firmwareUrl() + getDeviceUid().substring(0, 4) + "/SAPPES/version.xml";
        }
        return firmwareUrl() + getDeviceUid().substring(0, 4) + "/" + modelCode + "/version.xml";
    }

    public String getFirmwareBinPath() {
        return getFirmwareDir() + "/fw.bin";
    }

    /**
     * Type 252 with one byte: 1 for true, 0 for false.
     */
    public void sendRecordFlagCommand(boolean param) {
        byte[] data = {param ? (byte) 1 : (byte) 0};
        sendRawIOCtrl(252, data, data.length);
    }

    /**
     * Only the last four digits of the server version count: "10639" becomes 639, which is newer
     * when it is above firmwareVersion. A missing key, a number that does not parse or a read
     * error gives false.
     */
    public boolean isNewerFirmware(File versionXmlFile) {
        try {
            String versionStr = readXmlValue(versionXmlFile, "version");
            int version = Integer.parseInt(versionStr) % 10000;
            Log.v("hsc", "version = " + versionStr);
            Log.v("hsc", "versionNumber = " + version);
            if (version > firmwareVersion) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Pull-parses until the first start tag with exactly that name and returns its text; returns
     * null when the tag never appears.
     */
    private String readXmlValue(File xmlFile, String key) throws IOException, XmlPullParserException {
        FileInputStream in = new FileInputStream(xmlFile);
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals(key)) {
                return parser.nextText();
            }
        }
        return null;
    }

    /**
     * Returns a new array holding array1 followed by array2; the event-list handler uses it to
     * grow eventListBuffer one entry at a time.
     */
    public byte[] concatBytes(byte[] array1, byte[] array2) {
        byte[] retval = new byte[array1.length + array2.length];
        System.arraycopy(array1, 0, retval, 0, array1.length);
        System.arraycopy(array2, 0, retval, array1.length, array2.length);
        return retval;
    }

    // with retry set, the command is resent every second until the device responds
    private int sendVideoStartCommand(byte[] data, boolean retry) {
        FilteredLog.verbose("JswCmd", "sendVideoStartCommand");
        // Marking start as pending and stop as not is what keeps the resend timer going. A later
        // stop command flips both flags, which ends this timer on its next tick.
        videoStopPending = false;
        videoStartPending = true;
        int rc = sendCtrlPacket(sessionHandle, 1, data, data.length, 4);
        if (retry) {
            Message msg = commandHandler.obtainMessage();
            msg.what = 1;
            msg.obj = data;
            commandHandler.sendMessage(msg);
        }
        return rc;
    }

    /**
     * Mirror of sendVideoStartCommand for stop: control type 2 and handler message 2.
     */
    private int sendVideoStopCommand(byte[] data, boolean retry) {
        FilteredLog.verbose("JswCmd", "sendVideoStopCommand");
        videoStartPending = false;
        videoStopPending = true;
        int rc = sendCtrlPacket(sessionHandle, 2, data, data.length, 4);
        if (retry) {
            Message msg = commandHandler.obtainMessage();
            msg.what = 2;
            msg.obj = data;
            commandHandler.sendMessage(msg);
        }
        return rc;
    }

    /**
     * Posts 192 so the handler cancels the video start timer. Only sensor or RVDP ids ever start
     * one, since only they send with retry.
     */
    private void receiveVideoStartResponse(boolean sensorOrVdp) {
        FilteredLog.verbose("JswCmd", "receiveVideoStartResponse");
        if (sensorOrVdp) {
            Message msg = commandHandler.obtainMessage();
            msg.what = 192;
            commandHandler.sendMessage(msg);
        }
    }

    private void receiveVideoStopResponse(boolean sensorOrVdp) {
        FilteredLog.verbose("JswCmd", "receiveVideoStopResponse");
        if (sensorOrVdp) {
            Message msg = commandHandler.obtainMessage();
            msg.what = 193;
            commandHandler.sendMessage(msg);
        }
    }

    /**
     * Audio start uses control type 3 and handler message 3; audio stop below uses 4 and 4.
     */
    private int sendAudioStartCommand(byte[] data, boolean retry) {
        FilteredLog.verbose("JswCmd", "sendAudioStartCommand");
        audioStopPending = false;
        audioStartPending = true;
        int rc = sendCtrlPacket(sessionHandle, 3, data, data.length, 4);
        if (retry) {
            Message msg = commandHandler.obtainMessage();
            msg.what = 3;
            msg.obj = data;
            commandHandler.sendMessage(msg);
        }
        return rc;
    }

    private int sendAudioStopCommand(byte[] data, boolean retry) {
        FilteredLog.verbose("JswCmd", "sendAudioStopCommand");
        audioStartPending = false;
        audioStopPending = true;
        int rc = sendCtrlPacket(sessionHandle, 4, data, data.length, 4);
        if (retry) {
            Message msg = commandHandler.obtainMessage();
            msg.what = 4;
            msg.obj = data;
            commandHandler.sendMessage(msg);
        }
        return rc;
    }

    private void receiveAudioStartResponse(boolean sensorOrVdp) {
        FilteredLog.verbose("JswCmd", "receiveAudioStartResponse");
        if (sensorOrVdp) {
            Message msg = commandHandler.obtainMessage();
            msg.what = 194;
            commandHandler.sendMessage(msg);
        }
    }

    private void receiveAudioStopResponse(boolean sensorOrVdp) {
        FilteredLog.verbose("JswCmd", "receiveAudioStopResponse");
        if (sensorOrVdp) {
            Message msg = commandHandler.obtainMessage();
            msg.what = 195;
            commandHandler.sendMessage(msg);
        }
    }

    /**
     * Collects a paged event list for type 1 devices. It holds a 12-byte header with the entry
     * count in byte 10 and, in byte 9, 1 when the search reached the start hour or 0 when it was
     * cut short, followed by 12-byte entries. It is reset to empty after each delivery.
     */
    private byte[] eventListBuffer = new byte[0];

    // what 1..4 start a resend timer for the matching command, 192..195 cancel it
    private Handler commandHandler = new Handler() {
        // new Handler() takes the Looper of the thread that builds the client, so handleMessage
        // and the timers it starts run on that thread, and the client must be built on a thread
        // that has a Looper. msg.obj carries the command payload for messages 1 to 4 and is null
        // for 192 to 195.
        @Override
        public void handleMessage(Message msg) {
            final byte[] msgObj = (byte[]) msg.obj;

            switch (msg.what) {
                case 1:
                    // A new timer is made only while none runs, so a second start during a run
                    // keeps the first payload. The first tick, with more than 9 s left, is skipped
                    // because the command was just sent. After that the command is resent on each
                    // tick until the 10 s run ends, the flags change, or message 192 cancels it.
                    if (videoStartRetryTimer == null) {
                        videoStartRetryTimer = new SnapshotCountDownTimer(10000L, 1000L) {
                            @Override
                            public void onFinish() {
                                videoStartRetryTimer = null;
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {
                                if (!videoStopPending && videoStartPending) {
                                    if (millisUntilFinished > 9000L) {
                                        return;
                                    }
                                    sendCtrlPacket(sessionHandle, 1, msgObj, msgObj.length, 4);
                                    return;
                                }
                                cancel();
                                videoStartRetryTimer = null;
                            }
                        }.start();
                    }
                    break;
                // Cases 2 to 4 repeat case 1 for video stop, audio start and audio stop, each with
                // its own timer and its own pair of flags.
                case 2:
                    if (videoStopRetryTimer == null) {
                        videoStopRetryTimer = new SnapshotCountDownTimer(10000L, 1000L) {
                            @Override
                            public void onFinish() {
                                videoStopRetryTimer = null;
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {
                                if (!videoStartPending && videoStopPending) {
                                    if (millisUntilFinished > 9000L) {
                                        return;
                                    }
                                    sendCtrlPacket(sessionHandle, 2, msgObj, msgObj.length, 4);
                                    return;
                                }
                                cancel();
                                videoStopRetryTimer = null;
                            }
                        }.start();
                    }
                    break;
                case 3:
                    if (audioStartRetryTimer == null) {
                        audioStartRetryTimer = new SnapshotCountDownTimer(10000L, 1000L) {
                            @Override
                            public void onFinish() {
                                audioStartRetryTimer = null;
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {
                                if (!audioStopPending && audioStartPending) {
                                    if (millisUntilFinished > 9000L) {
                                        return;
                                    }
                                    sendCtrlPacket(sessionHandle, 3, msgObj, msgObj.length, 4);
                                    return;
                                }
                                cancel();
                                audioStartRetryTimer = null;
                            }
                        }.start();
                    }
                    break;
                case 4:
                    if (audioStopRetryTimer == null) {
                        audioStopRetryTimer = new SnapshotCountDownTimer(10000L, 1000L) {
                            @Override
                            public void onFinish() {
                                audioStopRetryTimer = null;
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {
                                if (!audioStartPending && audioStopPending) {
                                    if (millisUntilFinished > 9000L) {
                                        return;
                                    }
                                    sendCtrlPacket(sessionHandle, 4, msgObj, msgObj.length, 4);
                                    return;
                                }
                                cancel();
                                audioStopRetryTimer = null;
                            }
                        }.start();
                    }
                    break;
                // Messages 192 to 195 come from the receive*Response methods when the device
                // confirms a command; cancelling here stops any further resends.
                case 192:
                    if (videoStartRetryTimer != null) {
                        videoStartRetryTimer.cancel();
                        videoStartRetryTimer = null;
                    }
                    break;
                case 193:
                    if (videoStopRetryTimer != null) {
                        videoStopRetryTimer.cancel();
                        videoStopRetryTimer = null;
                    }
                    break;
                case 194:
                    if (audioStartRetryTimer != null) {
                        audioStartRetryTimer.cancel();
                        audioStartRetryTimer = null;
                    }
                    break;
                case 195:
                    if (audioStopRetryTimer != null) {
                        audioStopRetryTimer.cancel();
                        audioStopRetryTimer = null;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posted 5 s after a type 1 download query. Reports event 5215 with an empty payload unless a
     * type 1 or 173 response has removed it first.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            byte[] temp = new byte[0];
            notifyIoCtrl(5215, temp);
        }
    };
    /**
     * Each timer clears its own field when it finishes or cancels itself, which lets the handler
     * start a new one.
     */
    private SnapshotCountDownTimer videoStartRetryTimer = null;
    private SnapshotCountDownTimer videoStopRetryTimer = null;
    private SnapshotCountDownTimer audioStartRetryTimer = null;
    private SnapshotCountDownTimer audioStopRetryTimer = null;
    /**
     * The retry timers read these flags. On each confirmation the receive thread sets the opposite
     * flag, which also ends the matching timer on its next tick.
     */
    private boolean videoStopPending = false;
    private boolean videoStartPending = false;
    private boolean audioStopPending = false;
    private boolean audioStartPending = false;

    /**
     * Takes characters 4 to 10 of the id after a prefix: "DOXX-000123-ABCDE" gives "RVDP-000123".
     * "DO" ids are checked first because isZenreLinId would also accept them. Returns null for a
     * null or unmatched id; ids shorter than 11 characters throw.
     */
    public static String getDeviceDisplayName(String uid) {
        if (uid != null) {
            if (isRvdpId(uid)) {
                return "RVDP" + uid.substring(4, 11);
            }
            if (isZenreLinId(uid)) {
                return "ZenreLin" + uid.substring(4, 11);
            }
        }
        return null;
    }

    /**
     * Prefix test on device ids with named prefixes; a null id throws.
     */
    public static boolean isSupportedDeviceId(String id) {
        return id.startsWith("HD-") || id.startsWith("ZenreLin-")
                || id.startsWith("DDV-") || id.startsWith("RVDP-");
    }

    /**
     * Captures the microphone and streams it to the device until stopThread or stopConnect.
     * isZenreLin devices get 16 kHz audio encoded with ImaAdpcmCodec and sent in batches; others
     * get 8 kHz raw 16-bit PCM sent as talkback packets.
     */
    class IntercomThread extends Thread {
        volatile boolean running = false;

        int minBufferSize = 0;
        int bytesRead = 0;
        int sendCount = 0;
        byte[] pcmBuffer = new byte[1024];
        byte[] adpcmBuffer = new byte[1024];
        /**
         * Passed as the last argument of the send helpers, which put it in header byte 7.
         */
        byte streamType = 2;

        @SuppressLint("NewApi")
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            int rate;
            if (isZenreLin()) {
                rate = 16000;
            } else {
                rate = 8000;
            }
            adpcmBufferLength = 0;
            AdpcmCodec.resetEncoder(0, 0);
            ImaAdpcmCodec.initEncoder();
            // A minimum below 2048 bytes is raised to 4096; larger minimums are kept as they are.
            minBufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            if (minBufferSize < 2048) {
                minBufferSize = 4096;
            }

            AudioRecord record = null;
            // The recorder and its effects are set up only while the client is running; the loop
            // below tests the same flag before it reads.
            if (CameraClient.this.running) {
                Log.d("JswTest", "Init Recorder");
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                // Echo cancelling, noise suppression and gain control are each enabled only when
                // the device provides them; create returns null otherwise.
                AcousticEchoCanceler echoCanceler = AcousticEchoCanceler.create(record.getAudioSessionId());
                if (echoCanceler != null) {
                    echoCanceler.setEnabled(true);
                    Log.d("JswTest", "Create Echo Canceler");
                }
                NoiseSuppressor noiseSuppressor = NoiseSuppressor.create(record.getAudioSessionId());
                if (noiseSuppressor != null) {
                    noiseSuppressor.setEnabled(true);
                    Log.d("JswTest", "Create Noise Suppressor");
                }
                AutomaticGainControl gainControl = AutomaticGainControl.create(record.getAudioSessionId());
                if (gainControl != null) {
                    gainControl.setEnabled(true);
                    Log.d("JswTest", "Create Automatic Gain Control");
                }
                record.startRecording();
            }

            running = true;
            while (CameraClient.this.running && running) {
                bytesRead = record.read(pcmBuffer, 0, pcmBuffer.length);
                if (bytesRead > 0) {
                    System.out.println(" recorder.read(..) nReadBytes=" + bytesRead);
                    if (isZenreLin()) {
                        // Encodes until no input is left: the unencoded tail is moved to the start
                        // of pcmBuffer and becomes the next input, and the loop ends when that
                        // tail is empty.
                        while (bytesRead > 0) {
                            // encodeResult[0]: encoded bytes, encodeResult[1]: PCM bytes left unencoded
                            int[] encodeResult = new int[2];
                            ImaAdpcmCodec.encode(pcmBuffer, bytesRead, adpcmBuffer, encodeResult);
                            int encodeSize = encodeResult[0];
                            System.arraycopy(pcmBuffer, bytesRead - encodeResult[1], pcmBuffer, 0, encodeResult[1]);
                            bytesRead = encodeResult[1];

                            if (encodeSize > 0) {
                                System.arraycopy(adpcmBuffer, 0, adpcmSendBuffer, adpcmBufferLength, encodeSize);
                                adpcmBufferLength += encodeSize;
                                // Flushes at 768 bytes or more, always with sequence 0. The send
                                // buffer holds 2000 bytes.
                                if (adpcmBufferLength >= 768) {
                                    sendAudioPacket(sessionHandle, adpcmSendBuffer, adpcmBufferLength, 0, streamType);
                                    Log.d("JswP2P", "Send Audio ADPCM size=" + adpcmBufferLength);
                                    adpcmBufferLength = 0;
                                }
                            }
                        }
                    } else {
                        Log.d("JswP2P", "Send Audio PCM size=" + bytesRead);
                        // Other devices get each read of up to 1024 bytes as one raw PCM talkback
                        // packet.
                        sendTalkbackPacket(sessionHandle, pcmBuffer, bytesRead, 0, streamType);
                    }
                }

                if (!running)
                    break;

                try {
                    // A 20 ms pause between reads; the recorder keeps buffering audio meanwhile.
                    Thread.sleep(20);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            if (record != null) {
                record.stop();
                record.release();
            }

            System.out.println("===ThreadIntercom exit.");
            ImaAdpcmCodec.deinitEncoder();
        }

        /**
         * Sleeps 800 ms before clearing running and then joins the thread, so the caller blocks
         * for at least that long while the microphone keeps sending.
         */
        public void stopThread() {
            try {
                Thread.sleep(800);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            running = false;
            try {
                if (isAlive()) {
                    try {
                        join();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (NullPointerException ex) {
            }
            System.out.println("===ThreadIntercom stopThread");
        }
    }

    /**
     * Writes download packets from downloadFifo into a .tmp file under record, named from
     * playTimestamp in local time with the pattern yyyyMMddHHmmss. When it ends, the file gets the
     * deviceConfig extension if downloadEnded is set; otherwise it is deleted.
     */
    class DownloadThread extends Thread {
        volatile boolean running = true;

        @Override
        public void run() {
            // mkdir creates just this one directory level.
            File dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/record");
            if (!dirs.exists()) {
                try {
                    dirs.mkdir();
                } catch (SecurityException e) {
                    return;
                }
            }

            Calendar cDownloadTime = Calendar.getInstance();
            cDownloadTime.setTimeInMillis(playTimestamp);
            SimpleDateFormat formatterForFile = new SimpleDateFormat("yyyyMMddHHmmss");
            formatterForFile.setTimeZone(TimeZone.getDefault());
            String mSDPath = dirs.getAbsoluteFile().toString() + "/";
            String tempName = "video_" + formatterForFile.format(cDownloadTime.getTime()) + ".tmp";
            String aviName = "video_" + formatterForFile.format(cDownloadTime.getTime()) + deviceConfig.getFileExtension();

            // Pauses half a second after the thread starts, before the file is opened.
            System.out.println("----ThreadDownload  wait 0.5s ...");
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            System.out.println("----ThreadDownload  Going ...");

            try {
                recordStream = new FileOutputStream(mSDPath + tempName);
                System.out.println(tempName + " Created  ThreadDownload, FILE_num=" + downloadFifo.getFrameCount());
            } catch (FileNotFoundException ex) {
                System.out.println("ThreadDownload  " + tempName + "FileNoteFound:" + ex.toString());
                ex.printStackTrace();
            }

            while (CameraClient.this.running && running) {
                // Packets are written only once playTimestamp is non-zero. A non-empty FIFO is
                // drained without pause; an empty one sleeps 10 ms.
                if (downloadFifo.getFrameCount() > 0 && playTimestamp != 0L) {
                    byte[] byData = downloadFifo.pop();
                    if (byData != null) {
                        try {
                            recordStream.write(byData);
                        } catch (IOException ex) {
                            System.out.println("ThreadDownload  m_FileOutput.write fail");
                            ex.printStackTrace();
                        }
                    }
                    continue;
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            try {
                recordStream.close();
                System.out.println(tempName + " Close ThreadDownload, FILE_num=" + downloadFifo.getFrameCount());
            } catch (IOException ex) {
                System.out.println(tempName + " Close ThreadDownload Fail:" + ex.toString());
                ex.printStackTrace();
            }

            File oldFile = new File(dirs, tempName);
            File newFile = new File(dirs, aviName);
            System.out.println("Check the file completed finalVIdeoData=" + downloadEnded);

            // downloadEnded is set only by the type 8 end response while
            // ActivityMain.defaultWaitMs is 0, and cleared by start responses and startAudioVideo.
            // Any other ending, including cancel and disconnect, deletes the partial file.
            if (downloadEnded) {
                boolean isCompeleted = oldFile.renameTo(newFile);
                System.out.println(tempName + " rename to " + aviName + " renameOK=" + isCompeleted);
            } else {
                boolean isCompeleted = oldFile.delete();
                System.out.println(tempName + " Delete completed=" + isCompeleted);
            }

            // The thread clears the client's field itself, so a later start can create a new
            // thread even without a stopThread call.
            downloadThread = null;
            System.out.println("===ThreadDownload exit. ===");
        }

        /**
         * Sets the flag, joins, then drops whatever the FIFO still holds. By then run has already
         * closed the file and renamed or deleted it.
         */
        public void stopThread() {
            running = false;
            System.out.println("===ThreadDownload, 1, stopThread()");

            try {
                if (isAlive()) {
                    try {
                        join();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                System.out.println("===ThreadDownload, 2, stopThread()");
            } catch (NullPointerException ex) {
            }

            if (!downloadFifo.isEmpty())
                downloadFifo.clear();
        }
    }

    /**
     * Pulls audio packets from audioFifo, sets up the AudioTrack from the first packet's header
     * and writes PCM to it until playing or the client's running flag is cleared.
     */
    class PlayAudioThread extends Thread {
        byte[] pcmOutBuffer = new byte[4200];
        byte[] decodeBuffer = new byte[640];

        PacketHeader frameHeader = new PacketHeader();

        volatile boolean playing = false;
        long lastTimestamp = 0L;
        long baseTimestamp = 0L;
        long playbackElapsed = 0L;
        int packetCounter = 0;

        @Override
        public void run() {
            System.out.println("----ThreadPlayAudio going...");
            playing = true;

            // minimum FIFO fill before playback starts (non sensor cams)
            int decState = 20;
            boolean initFlag = true;

            // running here is the client's flag; this thread has no running field of its own.
            while (running && playing) {
                // While muted, the FIFO is emptied on every pass so that nothing old plays when
                // sound comes back.
                if (VelvaLia.audioMuted) {
                    audioFifo.clear();
                    continue;
                }

                int audioNum = audioFifo.getFrameCount();
                // Other devices use a fill threshold with hysteresis. Playback waits for 20 queued
                // packets; then the threshold drops to 1 so the FIFO plays down to empty, and an
                // empty FIFO raises it to 20 again. While waiting, 640 zero bytes are written
                // every 4 ms to a track that is playing.
                if (!isZenreLin()) {
                    if (audioNum < decState) {
                        if (decState == 1) {
                            decState = 20;
                        }

                        try {
                            Thread.sleep(4);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }

                        Arrays.fill(decodeBuffer, (byte) 0);
                        if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            audioTrack.write(decodeBuffer, 0, decodeBuffer.length);
                        }
                        continue;
                    }
                    decState = 1;
                }

                // Pausing applies only in playback (streamMode 3).
                if (playbackPaused && streamMode == 3) {
                    try {
                        Thread.sleep(6);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    continue;
                }

                byte[] frameData = audioFifo.pop();
                if (frameData != null) {
                    frameHeader.parse(frameData, 0);

                    // The first packet fixes the track format: 16 kHz for isZenreLin ids, and 8
                    // kHz mono for other types except 4 and 10. For types 4 and 10 the header's
                    // length field is passed as channelConfig, so 1 selects stereo. The ADPCM
                    // decoder is reset with the same header fields.
                    if (initFlag) {
                        releaseAudioTrack();
                        boolean rv;
                        if (isZenreLin()) {
                            rv = initAudioTrack(16000, 0, 1);
                        } else if (getDeviceType() != 4 && getDeviceType() != 10) {
                            rv = initAudioTrack(8000, 0, 1);
                        } else {
                            rv = initAudioTrack(8000, frameHeader.getLength(), 1);
                        }

                        if (rv) audioTrack.play();

                        System.out.println("--initAudioDev(.)=" + rv + ",AdpcmPreSample=" + (int) frameHeader.getLength() + ",AudioIndex="
                                + frameHeader.getChannel());
                        AdpcmCodec.resetDecoder(frameHeader.getLength(), frameHeader.getChannel());
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                        initFlag = false;
                    }

                    // Drops the 16-byte header by moving the payload to the front. The array keeps
                    // its old tail, so only recvSize bytes are used.
                    int recvSize = frameData.length - 16;
                    System.arraycopy(frameData, 16, frameData, 0, recvSize);
                    long timestamp = frameHeader.getTimestamp();
                    writeAudioData(sessionHandle, frameHeader.getCodecId(), timestamp, frameData, recvSize);

                    try {
                        Thread.sleep(15);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            System.out.println("===ThreadPlayAudio exit. 3");

            // On exit a playing track is stopped and flushed but not released. The next player's
            // first packet calls releaseAudioTrack before setting up again.
            if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                try {
                    audioTrack.stop();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                    return;
                }
                audioTrack.flush();
            }

            System.out.println("===ThreadPlayAudio exit. 4");
        }

        /**
         * Clears playing, joins the thread, then drains the audio FIFO.
         */
        public void stopThread() {
            playing = false;
            try {
                System.out.println("   ThreadPlayAudio stopThread. 1,m_bRunning=" + running + ",bPlaying=" + playing);
                if (isAlive()) {
                    try {
                        join();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (NullPointerException ex) {
            }

            while (!audioFifo.isEmpty()) {
                audioFifo.pop();
            }
            System.out.println("   ThreadPlayAudio stopThread. 2");
        }

        // 1279: raw PCM, 1280: ADPCM decoded in 160-byte blocks to 640 bytes of PCM each
        private void writeAudioData(int handle, int codecId, long timestamp, byte[] buffer, int length) {
            switch (codecId) {
                case 1279:
                    // Codec 1279 payloads are PCM already and go straight to the track.
                    audioTrack.write(buffer, 0, length);
                    break;
                case 1280: {
                    int outLength = 0;
                    // Each pass moves the next 160-byte block to the front (the first pass needs
                    // no move), decodes it to 640 bytes and appends them to pcmOutBuffer. For
                    // example, 480 payload bytes give three blocks and 1920 PCM bytes. Bytes after
                    // the last whole block are not decoded, and pcmOutBuffer holds 4200 bytes.
                    for (int i = 0; i < length / 160; i++) {
                        int offset = i * 160;
                        System.arraycopy(buffer, i == 0 ? 0 : 160, buffer, 0, length - offset);
                        AdpcmCodec.decode(buffer, 160, decodeBuffer);
                        System.arraycopy(decodeBuffer, 0, pcmOutBuffer, outLength, 640);
                        outLength += 640;
                    }
                    audioTrack.write(pcmOutBuffer, 0, outLength);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Decodes video packets from videoFifo, either with the hardware decoder onto the listeners'
     * surface or with the shared software decoder into a bitmap. It paces frames by their device
     * timestamps and reports sizes and decoded frames to the listeners.
     */
    class PlayVideoThread extends Thread {
        private final int maxRetryCount;
        private final int maxSkipFrames;

        volatile boolean running;
        long lastFrameTime;
        PacketHeader frameHeader;
        boolean needsKeyFrame;
        int[] frameInfo;
        byte[] frameBuffer;
        int frameWidth;
        int frameHeight;
        int frameByteSize;
        Bitmap bitmap;
        ByteBuffer byteBuffer;
        long localTimeBase;
        long currentLocalTime;
        long baseDeviceTime;
        long lastDeviceTime;
        int waitCount;
        VideoDecoder hwDecoder = new VideoDecoder();
        Surface hwSurface;

        PlayVideoThread() {
            maxRetryCount = 10;
            maxSkipFrames = 6;
            running = true;
            lastFrameTime = 0L;
            frameHeader = new PacketHeader();
            needsKeyFrame = true;
            frameInfo = new int[4];
            frameBuffer = new byte[1843200];
            frameWidth = 0;
            frameHeight = 0;
            frameByteSize = 0;
            // A 640×480 bitmap is used until the software decoder reports the real frame size.
            bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565);
            byteBuffer = ByteBuffer.wrap(frameBuffer);
            localTimeBase = 0L;
            currentLocalTime = 0L;
            baseDeviceTime = 0L;
            lastDeviceTime = 0L;
            waitCount = 0;
        }

        @Override
        public void run() {
            // The thread was built without a Runnable, so super.run() does nothing.
            super.run();
            System.out.println("----ThreadPlayVideo going...");

            ((Buffer) byteBuffer).clear();
            while (CameraClient.this.running && running) {
                // Queued packets come first: every one is decoded before the end-of-playback and
                // picture-timeout checks run.
                if (!videoFifo.isEmpty()) {
                    waitCount = 0;
                    // While playback is paused the device time base is dropped, so pacing restarts
                    // from the next frame instead of trying to catch up.
                    if (playbackPaused && streamMode == 3) {
                        baseDeviceTime = 0L;
                        try {
                            Thread.sleep(6);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        continue;
                    }
                    if (lastFrameTime == 0L) lastFrameTime = System.currentTimeMillis();

                    byte[] byData = videoFifo.pop();
                    if (byData != null) {
                        synchronized (VelvaLia.staticLock) { // the one shared software decoder, one frame at a time
                            decodeVideoFrame(sessionHandle, byData);
                        }
                    }
                    continue;
                }

                // Playback finishes only once the FIFO is empty and playbackEnded is set;
                // listeners then get 5211 and the thread ends.
                if (playbackEnded && streamMode == 3) {
                    notifyAvListeners(5211, 0, 0);
                    break;
                }

                // Live view and playback just wait here; only a single-picture capture counts the
                // idle time.
                if (!getRealPicMode) {
                    try {
                        Thread.sleep(4);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    continue;
                }

                // waiting for a single picture: give up after 300 * 20 ms
                if (waitCount <= 300) {
                    ++waitCount;
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    continue;
                }
                Log.d(logTag, "P2PDevSDK ThreadPlayVIdeo, Get One Pic Timeout(6000)");
                notifyAvListeners(5214, 0, 0);
                break;
            }
            // The hardware decoder is released on every way out of the loop.
            hwDecoder.release();
            System.out.println("===ThreadPlayVideo exit. H264Codec");
        }

        /**
         * Joins the thread, then discards queued packets so the next player starts with an empty
         * FIFO.
         */
        public void stopThread() {
            running = false;
            System.out.println(" ThreadPlayVideo, 1, stopThread()");
            try {
                if (isAlive()) {
                    try {
                        join();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                System.out.println(" ThreadPlayVideo, 2, stopThread()");
            } catch (NullPointerException ex) {
            }

            while (!videoFifo.isEmpty()) {
                videoFifo.pop();
            }
        }

        /**
         * Each packet is a 16-byte header followed by codec data. Only codec id 3 is decoded, and
         * until a key frame (type 0) has been seen every other frame is skipped.
         */
        private void decodeVideoFrame(int streamHandle, byte[] packetBuffer) {
            frameHeader.parse(packetBuffer, 0);
            // hwDecoding selects the hardware path on the current surface; a null target means
            // software decoding.
            Surface target = VelvaLia.hwDecoding ? surface : null;
            if (target != hwSurface) {
                // the decode surface changed: the hardware decoder starts again on it from a key frame
                hwDecoder.release();
                hwSurface = target;
                needsKeyFrame = true;
                frameWidth = 0; // either decoder finds the size again
            }

            long currentTime = System.currentTimeMillis();
            // At least every 3 s, and on every frame while a key frame is awaited, listeners get
            // 5111 with the header mode and session mode, 5112 with the frame size and 5114 with
            // the header level.
            if (currentTime - lastFrameTime > 3000L || needsKeyFrame) {
                lastFrameTime = currentTime;
                notifyAvListeners(5111, frameHeader.getMode(), sessionMode);
                videoWidth = frameWidth;
                videoHeight = frameHeight;
                notifyAvListeners(5112, frameWidth, frameHeight);
                notifyAvStatus(5114, 0, frameHeader.getLevel());
            }

            if (frameHeader.getCodecId() == 3 && (!needsKeyFrame || frameHeader.getType() == 0)) {
                needsKeyFrame = false;
                // For isZenreLin devices, drop mode changes only on key frames: it turns on above
                // 30 queued packets and off below 15, and the gap between the two keeps it from
                // switching on every frame. While it is on, only key frames are decoded.
                if (!dropFrames && isZenreLin() && videoFifo.getFrameCount() > 30 && frameHeader.getType() == 0) {
                    dropFrames = true;
                    Log.d("JswTest", "Start DropFrame VideoFifo=" + videoFifo.getFrameCount());
                }
                if (dropFrames && isZenreLin() && videoFifo.getFrameCount() < 15 && frameHeader.getType() == 0) {
                    dropFrames = false;
                    Log.d("JswTest", "Stop DropFrame VideoFifo=" + videoFifo.getFrameCount());
                }

                if (dropFrames && frameHeader.getType() != 0) {
                    return;
                }

                int rest = frameHeader.getDataSize();
                frameHeader.getType();

                // Moves the payload to the front; rest, the header's data size, bounds what is
                // decoded.
                System.arraycopy(packetBuffer, 16, packetBuffer, 0, packetBuffer.length - 16);
                if (hwSurface != null) {
                    // hardware decode: MediaCodec draws the H.264 frame on the surface
                    hwDecoder.initialize(hwSurface, videoWidth, videoHeight);
                    // The decoder is set up with the last known size (0×0 before any frame) and
                    // gets the timestamp scaled by 1000. If it reports a different width,
                    // frameWidth and frameHeight follow it and listeners get 5112.
                    int rc = hwDecoder.decodeFrame(Arrays.copyOf(packetBuffer, rest), frameHeader.getTimestamp() * 1000L);
                    if (hwDecoder.getWidth() > 0 && hwDecoder.getWidth() != frameWidth) {
                        videoWidth = frameWidth = hwDecoder.getWidth();
                        videoHeight = frameHeight = hwDecoder.getHeight();
                        notifyAvListeners(5112, frameWidth, frameHeight);
                    }
                    // A non-negative result is reported as 5116 when the decoder returned 5116,
                    // and as 5115 otherwise.
                    if (rc >= 0) notifyAvListeners(rc == 5116 ? 5116 : 5115, frameWidth, frameHeight);
                    return;
                }
                // The software decoder may use the data in several calls. Each call returns the
                // bytes it used, the rest is moved to the front, and a negative result or a stop
                // flag ends the frame.
                while (rest > 0) {
                    int decSize = VelvaLia.videoDecoder.decode(connectUid, 0, frameBuffer, packetBuffer, rest, frameInfo);
                    if (decSize < 0 || !CameraClient.this.running || !running) return;

                    // frameInfo[0] above 0 means a picture came out, with its width in
                    // frameInfo[2] and height in frameInfo[3].
                    if (frameInfo[0] > 0) {
                        // the resolution has changed
                        if (frameInfo[2] > 0 && frameInfo[2] != frameWidth) {
                            // On a size change after the first one, the same data is decoded once
                            // more before the new size is taken; the result of that extra call is
                            // not kept.
                            if (frameWidth != 0)
                                VelvaLia.videoDecoder.decode(connectUid, 0, frameBuffer, packetBuffer, rest, frameInfo);
                            frameWidth = frameInfo[2];
                            frameHeight = frameInfo[3];

                            // Two bytes per pixel for RGB_565; for example, 1280×720 needs
                            // 1,843,200 bytes.
                            frameByteSize = frameWidth * frameHeight * 2;

                            bitmap = null;
                            bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.RGB_565);
                            byteBuffer = ByteBuffer.wrap(frameBuffer, 0, frameByteSize);

                            videoWidth = frameWidth;
                            videoHeight = frameHeight;
                            notifyAvListeners(5112, frameWidth, frameHeight);
                        }

                        long currentDeviceTimeStamp = frameHeader.getTimestamp();
                        currentLocalTime = System.currentTimeMillis();

                        // Pacing ties device time to local time. The first frame, and any clock
                        // that goes backwards, sets both bases.
                        if (baseDeviceTime == 0L || localTimeBase == 0L) {
                            baseDeviceTime = currentDeviceTimeStamp;
                            localTimeBase = currentLocalTime;
                        }
                        if (currentLocalTime < localTimeBase || currentDeviceTimeStamp < baseDeviceTime) {
                            baseDeviceTime = currentDeviceTimeStamp;
                            localTimeBase = currentLocalTime;
                        }
                        // in playback equal consecutive timestamps would stall the pacing below
                        if (streamMode == 3 && currentDeviceTimeStamp == lastDeviceTime) {
                            currentDeviceTimeStamp += 45L;
                        }
                        lastDeviceTime = currentDeviceTimeStamp;
                        // decWait is how far the device clock has run ahead of the local clock
                        // since the bases. For example, with bases 1000 (device) and 50000
                        // (local), a frame stamped 1400 decoded at local 50300 waits 100 ms. Waits
                        // of 3 s or more, and every wait during a single-picture capture, are
                        // skipped.
                        long decWait = currentDeviceTimeStamp - baseDeviceTime - (currentLocalTime - localTimeBase);

                        if (!getRealPicMode && decWait < 3000L) {
                            // Sleeps in 1 ms steps so that a stop flag ends the wait quickly.
                            for (int j = 0; j < decWait && CameraClient.this.running && running; ++j) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        byteBuffer = ByteBuffer.wrap(frameBuffer, 0, frameByteSize);
                        bitmap.copyPixelsFromBuffer(byteBuffer);

                        // During a single-picture capture the bitmap itself is kept as snapshot,
                        // and later frames would write into it.
                        if (getRealPicMode) {
                            snapshot = bitmap;
                        }

                        notifySnapshot(bitmap);
                        notifyAvListeners(5115, frameWidth, frameHeight);
                    } else {
                        System.out.println(" FrmFlag=" + frameHeader.getType() + ",Dec_Fail nCurDevTimeStamp=" + frameHeader.getTimestamp()
                                + ",nDiffCurDevTimeStamp=" + (frameHeader.getTimestamp() - baseDeviceTime) + ",nDiffLocalTimeStamp="
                                + (currentLocalTime - localTimeBase) + ", getNum=" + videoFifo.getFrameCount());
                    }

                    // rest shrinks by what the decoder used; once nothing is left, the frame is
                    // done.
                    rest -= decSize;
                    if (rest > 0) System.arraycopy(packetBuffer, decSize, packetBuffer, 0, rest);
                    else rest = 0;

                    if (!CameraClient.this.running || !running) return;
                }
            }
        }
    }

    /**
     * Reads control packets from channel 0 for the whole session: a 4-byte word (stream type in
     * the top byte, body length in the low 24 bits), then the body. Stream type 1 is the login
     * exchange; other bodies are decrypted when encryption is on and then dispatched by control
     * type. Session errors report 5006 and end the thread, which then tells the stream threads to
     * stop.
     */
    class IOCtrlReceiveThread extends Thread {
        byte[] receiveBuffer = new byte[5120];
        byte[] decodeBuffer = new byte[5120];
        int[] receiveLength = new int[1];
        int streamType = 0;
        int lastResult = 0;
        int[] readLength = new int[1];
        volatile boolean running = false;
        FourByteValue packetParser = new FourByteValue();
        VersionInfo ioCtrlHead = new VersionInfo();

        /**
         * Fills buffer with sizes[0] bytes over several reads. While running, a -3 result is read
         * again, and any other result ends the loop even if fewer bytes have arrived. After a
         * stop, a 0 result resets the count and any other result adds one; the second in a row
         * ends the read with receiveLength set to -2 and -3 returned. receiveLength is the field
         * callers pass as sizes.
         */
        int readIoCtrlPackets(int handle, byte channel, byte[] buffer, int[] sizes, int timeout) {
            int read = 0;
            int idleCount = 0;
            int result = -1;
            while (read < sizes[0]) {
                readLength[0] = sizes[0] - read;
                result = PPPP_APIs.PPPP_Read(handle, channel, decodeBuffer, readLength, timeout);

                // readLength[0] now holds how much was actually delivered.
                System.arraycopy(decodeBuffer, 0, buffer, read, readLength[0]);
                read += readLength[0];

                if (running) {
                    if (result == -3) continue;
                } else {
                    if (result == 0) {
                        idleCount = 0;
                    } else {
                        ++idleCount;
                    }
                    if (idleCount < 2) continue;

                    receiveLength[0] = -2;
                    result = -3;
                }
                break;
            }

            return result;
        }

        @Override
        public void run() {
            super.run();
            System.out.println("----ThreadRecvIOCtrl going..." + connectUid);
            running = true;

            do {
                receiveLength[0] = 4;
                lastResult = readIoCtrlPackets(sessionHandle, (byte) 0, receiveBuffer, receiveLength, 500);

                // These four results are the ones the log messages call session timeout, remote
                // close, local close and invalid session. Each sets status 5006, and
                // notifyAvListeners then schedules onAbnormalDisconnect.
                if (lastResult == -13) {
                    statusCode = 5006;
                    notifyAvListeners(5006, lastResult, 0);
                    System.out.println("ThreadRecvIOCtrl: Session TimeOUT! " + connectUid);
                    break;
                }
                if (lastResult == -12) {
                    statusCode = 5006;
                    notifyAvListeners(5006, lastResult, 0);
                    System.out.println("ThreadRecvIOCtrl: Session Remote Close! " + connectUid);
                    break;
                }
                if (lastResult == -14) {
                    statusCode = 5006;
                    notifyAvListeners(5006, lastResult, 0);
                    System.out.println("ThreadRecvIOCtrl: myself called PPPP_Close!");
                    break;
                }
                if (lastResult == -11) {
                    statusCode = 5006;
                    notifyAvListeners(5006, lastResult, 0);
                    System.out.println("ThreadRecvAVData: invalid_session! " + lastResult);
                    break;
                }

                if (receiveLength[0] > 0) {
                    // packet header
                    packetParser.setBytes(receiveBuffer);
                    streamType = packetParser.getHighByte();
                    receiveLength[0] = packetParser.getLow24Bits();
                    // A body longer than the 5120-byte receive buffer ends the thread with 5006
                    // instead of being read.
                    if (receiveLength[0] > 5120) {
                        statusCode = 5006;
                        notifyAvListeners(5006, lastResult, 0);
                        System.out.println("====ThreadRecvIOCtrl, 1 nRecvSize>1*1024, nCurStreamIOType=" + streamType);
                        break;
                    }

                    // packet body
                    lastResult = readIoCtrlPackets(sessionHandle, (byte) 0, receiveBuffer, receiveLength, 500);

                    if (lastResult == -13) {
                        statusCode = 5006;
                        notifyAvListeners(5006, lastResult, 0);
                        System.out.println("ThreadRecvIOCtrl: Session TimeOUT! " + connectUid);
                        break;
                    }
                    if (lastResult == -12) {
                        statusCode = 5006;
                        notifyAvListeners(5006, lastResult, 0);
                        System.out.println("ThreadRecvIOCtrl: Session Remote Close! " + connectUid);
                        break;
                    }
                    if (lastResult == -14) {
                        statusCode = 5006;
                        notifyAvListeners(5006, lastResult, 0);
                        System.out.println("ThreadRecvIOCtrl: myself called PPPP_Close!");
                        break;
                    }
                    if (lastResult == -11) {
                        statusCode = 5006;
                        notifyAvListeners(5006, lastResult, 0);
                        System.out.println("ThreadRecvAVData: invalid_session! " + lastResult);
                        break;
                    }

                    if (receiveLength[0] > 0) {
                        if (receiveLength[0] > 5120) {
                            statusCode = 5006;
                            notifyAvListeners(5006, lastResult, 0);
                            System.out.println("====ThreadRecvIOCtrl, 2 nRecvSize>1*1024, nCurStreamIOType=" + streamType);
                            break;
                        }

                        // The login exchange on stream type 1 is never encrypted. Everything else
                        // needs decryptPacket to succeed before it is dispatched.
                        if (streamType == 1) {
                            doAuth(sessionHandle, receiveBuffer);
                        } else if (encryptEnabled) {
                            int packetLength = decryptPacket(streamType, receiveBuffer, receiveLength[0]);
                            if (packetLength < 0) {
                                System.out.println("ThreadRecvIOCtrl, DecryptPacket n=" + packetLength);
                            } else {
                                doIOCtrl(sessionHandle, receiveBuffer);
                            }
                        } else {
                            doIOCtrl(sessionHandle, receiveBuffer);
                        }
                    }
                }
            } while (CameraClient.this.running && running);

            // On exit the stream loops are told to stop but are not joined.
            try {
                if (playAudioThread != null) {
                    playAudioThread.playing = false;
                }
                if (playVideoThread != null) {
                    playVideoThread.running = false;
                }
                if (avReceiveThread != null) {
                    avReceiveThread.running = false;
                }
                if (downloadThread != null) {
                    downloadThread.running = false;
                }
            } catch (NullPointerException ex) {
            }

            System.out.println("===ThreadRecvIOCtrl exit." + connectUid);
        }

        public void stopThread() {
            running = false;
            try {
                if (isAlive()) {
                    try {
                        join();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                System.out.println(" ThreadRecvIOCtrl, stopThread()");
            } catch (NullPointerException ex) {
            }
        }

        /**
         * Handles the login exchange. Type 1 is a challenge: its 16 bytes at offset 16 are
         * AES-encrypted with the password and sent back unencrypted as control type 2 on channel
         * 1. Type 3 accepts: the 16 bytes at offset 16 decrypt with the password into aesKey,
         * which all later encryption uses. Type 4 refuses: status 5004 with authDone set and
         * authorized left false, which ConnectThread and StartAVThread both treat as final.
         */
        void doAuth(int handleSession, byte[] ioBuffer) {
            PairHeader pairHeader = new PairHeader();
            pairHeader.parse(ioBuffer);
            System.out.println("myDoAuth, AuthType=" + pairHeader.getFirst());

            int authType = pairHeader.getFirst();
            if (authType != 1) {
                switch (authType) {
                    case 3:
                        System.out.println("AUTH_TYPE_OK, " + connectUid);
                        // The key is taken only when the device sends at least 16 bytes; otherwise
                        // nothing changes and authDone stays false.
                        if (pairHeader.getSecond() >= 16) {
                            byte[] tmpkey = getAuthPassword().getBytes();
                            byte[] bytes = new byte[20];
                            System.arraycopy(ioBuffer, 16, bytes, 0, 16);
                            // the device sends the session key encrypted with the password
                            if (AESCodec.AES_Decrypt(128, bytes, 16, tmpkey, tmpkey.length, aesKey) > 0) {
                                authorized = true;
                                statusCode = 5009;
                                authDone = true;

                                // The first requests after login go out with short gaps: the
                                // on/off state request, then type 222 for sensor or RVDP ids, then
                                // the time request. Only after these do listeners get 5009.
                                sendOnOffControl(true, (byte) 0, (byte) 0);
                                if (isSensorOrRvdpAny()) {
                                    try {
                                        Thread.sleep(8);
                                    } catch (InterruptedException ex) {
                                        ex.printStackTrace();
                                    }
                                    sendZenreLinCommand222();
                                }
                                try {
                                    Thread.sleep(8);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                                sendTimeSyncRequest();
                                notifyAvListeners(5009, sessionHandle, 0);
                            }
                        }
                        break;
                    case 4:
                        System.out.println("AUTH_TYPE_FAILED, " + connectUid);
                        statusCode = 5004;
                        notifyAvListeners(5004, sessionHandle, 0);
                        authDone = true;
                        break;
                    default:
                        break;
                }
            } else {
                // challenge from the device: answer with it encrypted by the password
                byte[] temp = new byte[32];
                byte[] keyTemp = getAuthPassword().getBytes();
                byte[] bytetemp = new byte[20];
                Arrays.fill(temp, (byte) 0x00);
                System.arraycopy(ioBuffer, 16, bytetemp, 0, 16);
                if (AESCodec.AES_Encrypt(128, bytetemp, 16, keyTemp, keyTemp.length, temp) > 0) {
                    sendCtrlPacket(sessionHandle, 2, temp, 16, 1);
                }
            }
        }

        /**
         * Dispatches a decrypted control body by its type. The header's data size must fit both
         * the received length and the buffer; otherwise the packet is dropped. Most types also
         * need a minimum size, then pass a copy of the payload from offset 16 to notifyIoCtrl
         * under their own type number.
         */
        void doIOCtrl(int handleSession, byte[] ioBuffer) {
            VersionInfo versionInfo = new VersionInfo();
            versionInfo.parse(ioBuffer, 0);
            Log.d("JswPac", "RecvIOCtrl myDoIOCtrl(..) IOCtrlType=" + versionInfo.getType());

            if (versionInfo.getDataSize() < 0 || versionInfo.getDataSize() > receiveLength[0] - 16
                    || versionInfo.getDataSize() > ioBuffer.length - 16) {
                System.out.println("RecvIOCtrl invalid data size=" + versionInfo.getDataSize() + ", packet size=" + receiveLength[0]);
                return;
            }

            switch (versionInfo.getType()) {
                // Type 0 announces a camera index, which listeners get as 5113.
                case 0:
                    if (versionInfo.getDataSize() >= 4) {
                        int nCamIndex = ByteUtils.readInt(ioBuffer, 16);
                        System.out.println("AUTH_AV_IO_Proto.IOCTRL_TYPE_PUSH_CamIndex, nCamIndex=" + nCamIndex);
                        notifyAvListeners(5113, 0, nCamIndex);
                    }
                    break;
                // Types 1 and 173 both remove the pending 5215 timeout before passing their
                // payload on.
                case 1: {
                    commandHandler.removeCallbacks(timeoutTask);
                    byte[] temp = new byte[versionInfo.getDataSize()];
                    System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                    notifyIoCtrl(1, temp);
                    break;
                }
                case 6:
                    // Device info. isZenreLin devices parse it as DeviceInfo and also update
                    // modelCode, the firmware number and the battery mode; other devices parse it
                    // as DeviceStatus. In both cases recordOn is true when the reported total size
                    // is above zero.
                    if (versionInfo.getDataSize() >= 56) {
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                        Log.d("JswTest", "DeviceInfo size=" + versionInfo.getDataSize());
                        if (isZenreLin()) {
                            DeviceInfo devInfo = new DeviceInfo();
                            devInfo.parse(temp, 0);
                            deviceModel = devInfo.getModel();
                            deviceConfig.parseModel(deviceModel);
                            recordOn = devInfo.getTotalSize() > 0L;
                            setBatteryMode(devInfo.getBatteryMode());
                            modelCode = devInfo.getDeviceType();
                            firmwareVersion = devInfo.getFirmwareCode();
                        } else {
                            DeviceStatus devInfo = new DeviceStatus();
                            devInfo.parse(temp, 0);
                            deviceModel = devInfo.getModel();
                            deviceConfig.parseModel(deviceModel);
                            recordOn = devInfo.getTotalSize() > 0L;
                            System.out.println("IOCTRL_TYPE_DEVINFO_RESP, strModelOfDevInfo=" + deviceModel + " dev_id="
                                    + connectUid);
                        }
                        notifyIoCtrl(6, temp);
                    }
                    break;
                case 8:
                    System.out.println("P2PDev, IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP");
                    if (versionInfo.getDataSize() > 0 && versionInfo.getDataSize() >= 12) {
                        // Commands handled here: 16 marks a download start, 20 its end and 19 a
                        // cancel. End and cancel stop the download threads on this thread, before
                        // listeners get the payload.
                        int command = new PacketHeader2(ioBuffer, 16).getCommand();
                        if (command == 16) {
                            downloadEnded = false;
                            System.out.println("RecvIOCtrl PLAYCONTROL_RESP DOWNLOAD_START");
                        }
                        if (command == 20) {
                            // The downloaded file is kept (downloadEnded true) only when
                            // ActivityMain.defaultWaitMs is 0.
                            if (ActivityMain.defaultWaitMs == 0) {
                                downloadEnded = true;
                            } else {
                                downloadEnded = false;
                            }
                            stopAvThreads(false);
                            System.out.println("RecvIOCtrl PLAYCONTROL_RESP DOWNLOAD_END stopDownload()");
                        }
                        if (command == 19) {
                            stopAvThreads(false);
                            System.out.println("RecvIOCtrl PLAYCONTROL_RESP DOWNLOAD_CANCEL stopDownload() Download CANCEL stopThread()");
                        }
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                        notifyIoCtrl(8, temp);
                    }
                    break;
                case 11: {
                    Log.d("JswTest", "IOCTRL_TYPE_LISTEVENT_RESP");
                    if (versionInfo.getDataSize() > 0 && versionInfo.getDataSize() >= 12) {
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());

                        if (getModelType(getDeviceUid()) == 1) {
                            // OV788 devices answer per hour; collect the events in range and ask for the previous hour
                            if (eventListBuffer.length == 0) {
                                // The first response's 12-byte header starts the buffer, with
                                // count byte 10 zeroed so that only entries in range are counted.
                                byte[] header = new byte[12];
                                System.arraycopy(temp, 0, header, 0, header.length);
                                eventListBuffer = concatBytes(eventListBuffer, header);
                                eventListBuffer[10] = 0;
                            }

                            // Byte 10 of the response is the number of 12-byte entries; the loop
                            // also stops at the end of the data.
                            int occurrences = temp[10] & 0xFF;
                            if (occurrences != 0) {
                                byte[] dateTimeArrays = new byte[temp.length - 12];
                                System.arraycopy(temp, 12, dateTimeArrays, 0, dateTimeArrays.length);
                                for (int i = 0; i < occurrences && (i + 1) * 12 <= dateTimeArrays.length; i++) {
                                    byte[] singleDateTime = new byte[8];
                                    int offset = i * 12;
                                    System.arraycopy(dateTimeArrays, offset, singleDateTime, 0, 8);
                                    DateTimeRecord dateTimeRecord = new DateTimeRecord(singleDateTime);
                                    // DateTimeRecord months run 1 to 12 and Calendar's 0 to 11.
                                    dateTimeRecord.month--;
                                    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                                    // calendar.set leaves the current milliseconds in place, which
                                    // is why the range test compares whole seconds.
                                    calendar.set(dateTimeRecord.year, dateTimeRecord.month, dateTimeRecord.day);
                                    calendar.set(Calendar.HOUR_OF_DAY, dateTimeRecord.hour);
                                    calendar.set(Calendar.MINUTE, dateTimeRecord.minute);
                                    calendar.set(Calendar.SECOND, dateTimeRecord.second);
                                    if (searchStartTime / 1000L <= calendar.getTimeInMillis() / 1000L
                                            && calendar.getTimeInMillis() / 1000L <= searchStopTime / 1000L) {
                                        byte[] entry = new byte[12];
                                        System.arraycopy(dateTimeArrays, offset, entry, 0, 12);
                                        eventListBuffer = concatBytes(eventListBuffer, entry);
                                        eventListBuffer[10]++;
                                    }
                                }
                            }

                            // Compares epoch hours. When start and stop lie in the same hour the
                            // search is complete, and byte 9 is set to 1.
                            if (searchStartTime / 3600000L == searchStopTime / 3600000L) {
                                eventListBuffer[9] = 1;
                                notifyIoCtrl(11, eventListBuffer);
                                eventListBuffer = new byte[0];
                                break;
                            }
                            // More than 1200 bytes, i.e. more than 99 entries after the 12-byte
                            // header, are delivered early with byte 9 at 0.
                            if (eventListBuffer.length > 1200) {
                                eventListBuffer[9] = 0;
                                notifyIoCtrl(11, eventListBuffer);
                                eventListBuffer = new byte[0];
                                break;
                            }
                            // Moves the stop time to the last millisecond of the previous hour:
                            // 7,200,500 becomes 7,200,500 − 501 = 7,199,999. The next request
                            // covers that hour.
                            searchStopTime = searchStopTime - (searchStopTime % 3600000L + 1L);
                            requestEventList(searchStartTime, searchStopTime, 0, 0);
                            break;
                        }
                        notifyIoCtrl(11, temp);
                        System.out.println("LISTEVENT RESP DataSize=" + temp.length);
                    }
                    break;
                }
                case 12:
                    if (versionInfo.getDataSize() > 0 && versionInfo.getDataSize() >= 24) {
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                        // packetCount counts accepted type 12 and type 48 responses.
                        packetCount++;
                        notifyIoCtrl(12, temp);
                    }
                    break;
                case 18:
                    if (versionInfo.getDataSize() > 0 && versionInfo.getDataSize() >= 8) {
                        // Payload bytes 0, 1, 3 and 4 hold the switches. Byte 2 is not read here,
                        // so recordOn keeps the value device info gave it.
                        emailAlertOn = ioBuffer[16] != 0;
                        eventNotifyOn = ioBuffer[17] != 0;
                        autoDelRecOn = ioBuffer[19] != 0;
                        softApOn = ioBuffer[20] != 0;
                        System.out.println(" IOCTRL_TYPE_GET_ON_OFF_VALUE_RESP,email=" + emailAlertOn + ", event="
                                + eventNotifyOn + ", Recable=" + recordOn + ", m_bAutoDelRec=" + autoDelRecOn + ", m_bSoftAP="
                                + softApOn);
                        notifyIoCtrl(18, null);
                    }
                    break;
                case 22:
                    if (versionInfo.getDataSize() >= 8) {
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                        notifyIoCtrl(22, temp);
                    }
                    break;
                case 26:
                    if (versionInfo.getDataSize() >= 8) {
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                        notifyIoCtrl(26, temp);
                    }
                    break;
                case 28:
                    if (versionInfo.getDataSize() >= 4) {
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                        notifyIoCtrl(28, temp);
                    }
                    break;
                case 30:
                    if (versionInfo.getDataSize() >= 4) {
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                        notifyIoCtrl(30, temp);
                    }
                    break;
                case 34:
                    if (versionInfo.getDataSize() >= 8) {
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                        notifyIoCtrl(34, temp);
                    }
                    break;
                case 40:
                    if (versionInfo.getDataSize() >= 8) {
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                        notifyIoCtrl(40, temp);
                    }
                    break;
                case 46:
                    if (versionInfo.getDataSize() >= 264) {
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                        notifyIoCtrl(46, temp);
                    }
                    break;
                case 48:
                    if (versionInfo.getDataSize() > 0 && versionInfo.getDataSize() >= 8) {
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                        packetCount++;
                        notifyIoCtrl(48, temp);
                    }
                    break;
                case 50:
                    if (versionInfo.getDataSize() >= 8) {
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                        notifyIoCtrl(50, temp);
                    }
                    break;
                case 57:
                    if (versionInfo.getDataSize() >= 16) {
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                        notifyIoCtrl(57, temp);
                    }
                    break;
                case 68:
                    if (versionInfo.getDataSize() >= 8) {
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                        notifyIoCtrl(68, temp);
                    }
                    break;
                case 72:
                    if (versionInfo.getDataSize() >= 1) {
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                        notifyIoCtrl(72, temp);
                    }
                    break;
                case 78:
                    if (versionInfo.getDataSize() >= 2) {
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                        notifyIoCtrl(78, temp);
                    }
                    break;
                case 84:
                    if (versionInfo.getDataSize() >= 8) {
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                        notifyIoCtrl(84, temp);
                    }
                    break;
                case 86:
                    if (versionInfo.getDataSize() >= 40) {
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                        notifyIoCtrl(86, temp);
                    }
                    break;
                case 101:
                    System.out.println("P2PDev IOCTRL_TYPE_GET_ONET_DEVINFO_RESP updateRecvIOCtrl datasize=" + versionInfo.getDataSize());
                    if (versionInfo.getDataSize() > 0 && versionInfo.getDataSize() >= 32) {
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                        notifyIoCtrl(101, temp);
                        FileEntry entry = new FileEntry(temp, 0);
                        System.out.println("P2PDev.IOCTRL_TYPE_GET_ONET_DEVINFO_RESP, dev_id:" + getDeviceUid()
                                + "\nUser Login:" + entry.getUserLoginCount() + "\nUser Active:" + entry.getActiveUserCount() + "\nSD file count:" + entry.getSdFileCount()
                                + "\nSD overwrite count:" + entry.getSdOverwriteCount() + "\nNet Lan IP:" + entry.getLanIp() + "\nNet Wan IP:" + entry.getWanIp());
                    }
                    break;
                case 107:
                    if (versionInfo.getDataSize() > 0 && versionInfo.getDataSize() >= 12) {
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                        notifyIoCtrl(107, temp);
                    }
                    break;
                case 109:
                    if (versionInfo.getDataSize() > 0 && versionInfo.getDataSize() >= 12) {
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                        notifyIoCtrl(109, temp);
                    }
                    break;
                case 111:
                    System.out.println("IOCTRL_TYPE_UPGRADE_FIRMWARE_RESP, datasize=" + versionInfo.getDataSize());
                    if (versionInfo.getDataSize() >= 8) {
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                        notifyIoCtrl(111, temp);
                    }
                    break;
                case 129:
                    if (versionInfo.getDataSize() >= 8) {
                        byte[] temp = new byte[versionInfo.getDataSize()];
                        System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                        notifyIoCtrl(129, temp);
                    }
                    break;
                case 173: {
                    commandHandler.removeCallbacks(timeoutTask);
                    byte[] temp = new byte[versionInfo.getDataSize()];
                    System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                    notifyIoCtrl(173, temp);
                    break;
                }
                case 192: {
                    // The device confirmed a video start. Setting videoStopPending makes the start
                    // timer cancel itself on its next tick, and for sensor or RVDP ids message 192
                    // cancels it at once.
                    videoStopPending = true;
                    receiveVideoStartResponse(isSensorOrRvdpCam());
                    byte[] temp = new byte[versionInfo.getDataSize()];
                    System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                    notifyIoCtrl(192, temp);
                    break;
                }
                case 193: {
                    // Mirror of type 192 for a confirmed video stop; 194 and 195 do the same for
                    // audio.
                    videoStartPending = true;
                    receiveVideoStopResponse(isSensorOrRvdpCam());
                    byte[] temp = new byte[versionInfo.getDataSize()];
                    System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                    notifyIoCtrl(193, temp);
                    break;
                }
                case 194: {
                    audioStopPending = true;
                    receiveAudioStartResponse(isSensorOrRvdpCam());
                    byte[] temp = new byte[versionInfo.getDataSize()];
                    System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                    notifyIoCtrl(194, temp);
                    break;
                }
                case 195: {
                    audioStartPending = true;
                    receiveAudioStopResponse(isSensorOrRvdpCam());
                    byte[] temp = new byte[versionInfo.getDataSize()];
                    System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                    notifyIoCtrl(195, temp);
                    break;
                }
                case 196: {
                    byte[] temp = new byte[versionInfo.getDataSize()];
                    System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                    notifyIoCtrl(196, temp);
                    break;
                }
                // Type 189 reports the arm state (1 when enabled, else 0). Type 187 flips the
                // cached state when it was accepted and the state is known (not -1). Both then
                // fall through and forward the payload like the types below.
                case 187:
                case 189:
                    if (versionInfo.getDataSize() >= 13) {
                        ControlState state = new ControlState();
                        state.parse(Arrays.copyOfRange(ioBuffer, 16, 16 + versionInfo.getDataSize()));
                        if (versionInfo.getType() == 189) armStatus = state.isEnabled() ? 1 : 0;
                        else if (state.isAccepted() && armStatus != -1) armStatus = 1 - armStatus;
                    }
                case 115:
                case 143:
                case 161:
                case 163:
                case 177:
                case 179:
                case 181:
                case 197:
                case 239:
                case 241:
                case 245: {
                    byte[] temp = new byte[versionInfo.getDataSize()];
                    System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                    notifyIoCtrl(versionInfo.getType(), temp);
                    break;
                }
                case 204: {
                    byte[] temp = new byte[versionInfo.getDataSize()];
                    System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                    notifyIoCtrl(204, temp);
                    break;
                }
                case 225: {
                    byte[] temp = new byte[versionInfo.getDataSize()];
                    System.arraycopy(ioBuffer, 16, temp, 0, versionInfo.getDataSize());
                    notifyIoCtrl(225, temp);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Reads stream packets on the library channel numbered by streamMode (1 live, 3 playback, 4
     * download) and sorts them by stream type into the audio (3), video (2) and download (5)
     * FIFOs.
     */
    class AVReceiveThread extends Thread {
        long lastActivityTime = System.currentTimeMillis();
        volatile boolean running = false;

        byte[] packetBuffer = new byte[524288];
        byte[] readBuffer = new byte[524288];

        int[] readLength = new int[1];
        int[] readSize = new int[1];
        int streamType = 0;
        int lastResult = 0;
        FourByteValue packetParser = new FourByteValue();

        long audioByteCount = 0L;
        long audioStartTime = 0L;
        long videoByteCount = 0L;
        long videoStartTime = 0L;

        /**
         * Follows the same read rules as readIoCtrlPackets, plus two timeout rules while running.
         * With playbackEnded set, the fourth -3 in one call sets readSize[0] to -1, which ends
         * run. In live mode, listeners get 5213 on the 11th timeout and then on every 10th after
         * that.
         */
        int readStreamData(int handle, byte channel, byte[] buffer, int[] sizes, int timeout) {
            int read = 0;
            int idleCount = 0;
            int endTimeoutCount = 0;
            int streamTimeoutCount = 0;
            int result = -1;
            while (read < sizes[0]) {
                readLength[0] = sizes[0] - read;

                result = PPPP_APIs.PPPP_Read(handle, channel, readBuffer, readLength, timeout);

                try {
                    System.arraycopy(readBuffer, 0, buffer, read, readLength[0]);
                } catch (Exception ex) {
                    Log.e("read AV data", "out of buffer size");
                    return result;
                }
                read += readLength[0];

                if (running) {
                    if (result == -3) {
                        if (playbackEnded) {
                            if (endTimeoutCount >= 3) {
                                System.out.println("ThreadAVData.run()] readDataFromRemote timeout");
                                System.out.println(" playback OM_IOCTRL_RECORD_PLAY_END");
                                readSize[0] = -1;
                                return result;
                            }
                            ++endTimeoutCount;
                        }
                        if (streamMode == 1) {
                            if (streamTimeoutCount >= 10) {
                                streamTimeoutCount = 0;
                                notifyAvListeners(5213, 0, 0);
                            }
                            ++streamTimeoutCount;
                        }
                        continue;
                    }
                } else {
                    if (result == 0) {
                        idleCount = 0;
                    } else {
                        ++idleCount;
                    }
                    if (idleCount < 2) continue;

                    readSize[0] = -2;
                    result = -3;
                }
                break;
            }

            return result;
        }

        @Override
        public void run() {
            super.run();
            System.out.println("----ThreadRecvAVData going...");
            PacketHeader packetHeaderTemp = new PacketHeader();
            int downloadedBytes = 0;
            running = true;
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

            while (CameraClient.this.running && running) {
                // In playback, reading pauses while 70 or more video packets are queued, so a fast
                // playback stream cannot run far ahead of the player.
                if (streamMode == 3 && videoFifo.getFrameCount() >= 70) {
                    try {
                        Thread.sleep(45);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    continue;
                }

                readSize[0] = 4;
                lastResult = readStreamData(sessionHandle, streamMode, packetBuffer, readSize, 500);

                if (readSize[0] == -1) break;

                if (lastResult == -13) {
                    statusCode = 5006;
                    notifyAvListeners(5006, lastResult, 0);
                    System.out.println("ThreadRecvAVData: Session TimeOUT! " + lastResult + "," + connectUid);
                    break;
                }
                if (lastResult == -12) {
                    statusCode = 5006;
                    notifyAvListeners(5006, lastResult, 0);
                    System.out.println("ThreadRecvAVData: Session Remote Close! " + lastResult + "," + connectUid);
                    break;
                }
                if (lastResult == -14) {
                    statusCode = 5006;
                    notifyAvListeners(5006, lastResult, 0);
                    System.out.println("ThreadRecvAVData: myself called PPPP_Close! " + lastResult);
                    break;
                }
                if (lastResult == -11) {
                    statusCode = 5006;
                    notifyAvListeners(5006, lastResult, 0);
                    System.out.println("ThreadRecvAVData: invalid_session! " + lastResult);
                    break;
                }

                if (readSize[0] > 0) {
                    packetParser.setBytes(packetBuffer);
                    streamType = packetParser.getHighByte();
                    readSize[0] = packetParser.getLow24Bits();

                    lastResult = readStreamData(sessionHandle, streamMode, packetBuffer, readSize, 500);

                    if (readSize[0] == -1) break;

                    if (lastResult == -13) {
                        statusCode = 5006;
                        notifyAvListeners(5006, lastResult, 0);
                        System.out.println("ThreadRecvAVData: Session TimeOUT! " + connectUid);
                        break;
                    }
                    if (lastResult == -12) {
                        statusCode = 5006;
                        notifyAvListeners(5006, lastResult, 0);
                        System.out.println("ThreadRecvAVData: Session Remote Close! " + connectUid);
                        break;
                    }
                    if (lastResult == -14) {
                        statusCode = 5006;
                        notifyAvListeners(5006, lastResult, 0);
                        System.out.println("ThreadRecvAVData: myself called PPPP_Close!");
                        break;
                    }
                    if (lastResult == -11) {
                        statusCode = 5006;
                        notifyAvListeners(5006, lastResult, 0);
                        System.out.println("ThreadRecvAVData: invalid_session! " + lastResult);
                        break;
                    }

                    if (readSize[0] > 0 && CameraClient.this.running && running) {
                        if (encryptEnabled) {
                            // The result is not checked here, so a packet that fails to decrypt is
                            // still queued.
                            decryptPacket(streamType, packetBuffer, readSize[0]);
                        }

                        if (readSize[0] > 524288) {
                            statusCode = 5006;
                            notifyAvListeners(5006, lastResult, 0);
                            System.out.println("====ThreadRecvAVData, nRecvSize>256*1024, nCurStreamIOType=" + streamType);
                            break;
                        }

                        // audio
                        if (streamType == 3) {
                            // Audio is queued only while audioEnabled is set, but the byte count
                            // for the rate log grows either way. The rate is bytes × 1000 /
                            // elapsed ms, logged once more than a second has passed; for example,
                            // 9,000 bytes over 1,500 ms logs 6000.
                            if (audioEnabled)
                                audioFifo.push(streamType, packetBuffer, readSize[0]);

                            audioByteCount += (long) readSize[0];
                            long now = System.currentTimeMillis();
                            if (audioStartTime != 0L && now - audioStartTime > 1000L) {
                                long rate = audioByteCount * 1000L / (now - audioStartTime);
                                audioStartTime = now;
                                audioByteCount = 0L;
                                Log.d("JswTest", "AVG AUDIO=" + rate);
                            }
                            if (audioStartTime == 0L)
                                audioStartTime = System.currentTimeMillis();
                        }
                        // video
                        if (streamType == 2) {
                            videoFifo.push(streamType, packetBuffer, readSize[0]);

                            // In a single-picture capture, the first key frame (type 0) ends the
                            // receive loop right after it is queued.
                            if (getRealPicMode) {
                                packetHeaderTemp.parse(packetBuffer, 0);
                                if (packetHeaderTemp.getType() == 0) break;
                            }

                            videoByteCount += (long) readSize[0];
                            long now = System.currentTimeMillis();
                            if (videoStartTime != 0L && now - videoStartTime > 1000L) {
                                long rate = videoByteCount * 1000L / (now - videoStartTime);
                                videoStartTime = now;
                                videoByteCount = 0L;
                                Log.d("JswTest", "AVG VIDEO=" + rate);
                            }
                            if (videoStartTime == 0L)
                                videoStartTime = System.currentTimeMillis();
                        }
                        // download data
                        if (streamType == 5) {
                            // Download packets lose their 16-byte header before queuing. Listeners
                            // get a type 8 progress notice built from the header type plus one and
                            // the running byte total.
                            packetHeaderTemp.parse(packetBuffer, 0);
                            System.arraycopy(packetBuffer, 16, packetBuffer, 0, packetBuffer.length - 16);
                            downloadFifo.push(streamType, packetBuffer, readSize[0] - 16);
                            downloadedBytes += readSize[0] - 16;
                            notifyIoCtrl(8, new PacketHeader2(packetHeaderTemp.getType() + 1, downloadedBytes).getBytes());
                        }
                    }
                }

                // While running, every pass loops back. After a stop, non-negative results still
                // loop (the 8-second branch only logs), and the first negative result ends the
                // thread after a buffer check.
                if (running || lastResult >= 0) {
                    if (!running) {
                        long nExitTickSpan = System.currentTimeMillis() - lastActivityTime;
                        System.out.println("....ThreadRecvAVData  nExitTickSpan=" + nExitTickSpan);
                        if (nExitTickSpan >= 8000L) {
                            byte mode = streamMode;
                            if (mode != 1) {
                                switch (mode) {
                                    case 3:
                                        System.out.println("....ThreadRecvAVData  ForceClose. CHANNEL = PLAYBACK");
                                        continue;
                                    case 4:
                                        System.out.println("....ThreadRecvAVData  ForceClose. CHANNEL = DOWNLOAD");
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                            System.out.println("....ThreadRecvAVData  ForceClose. CHANNEL = Realtime AV");
                        }
                    }
                    continue;
                }

                int[] nWriteSizeLeft = new int[1];
                int[] nReadSizeLeft = new int[1];
                int ret3 = PPPP_APIs.PPPP_Check_Buffer(sessionHandle, streamMode, nWriteSizeLeft, nReadSizeLeft);
                System.out.println("   ThreadRecvAVData: PPPP_Check_Buffer] ReadSize[0]=" + nReadSizeLeft[0] + ", ret=" + ret3);
                break;
            }

            // The thread clears its own field. On exit it stops the players in live or playback
            // mode, or the download writer for downloads and single-picture captures.
            avReceiveThread = null;

            if (!getRealPicMode && streamMode != 4) {
                try {
                    if (playAudioThread != null) {
                        playAudioThread.playing = false;
                    }
                    if (playVideoThread != null) {
                        playVideoThread.running = false;
                    }
                } catch (NullPointerException ex) {
                }
            } else {
                try {
                    if (downloadThread != null) {
                        downloadThread.running = false;
                    }
                } catch (NullPointerException ex) {
                }
            }

            System.out.println("===ThreadRecvAVData exit." + connectUid);
        }

        /**
         * lastActivityTime is reset so the exit-time log measures from the stop request.
         */
        public void stopThread() {
            running = false;
            lastActivityTime = System.currentTimeMillis();
            try {
                if (isAlive()) {
                    try {
                        join();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                System.out.println(" ThreadRecvAVData, 2, stopThread()");
            } catch (NullPointerException ex) {
            }
        }
    }

    /**
     * Waits for login, then starts the stream threads and sends the start commands for the current
     * streamMode.
     */
    class StartAVThread extends Thread {
        boolean running = false;

        @Override
        public void run() {
            super.run();
            running = true;
            System.out.println("----ThreadStartAV going...");
            int iTotal = 0;
            // Waits for authDone. The 10 ms sleep and the 1000-pass limit (about 10 s) apply only
            // while there is no session; once a session exists, the loop rechecks without pausing.
            // A lost network reports 5002 and ends the wait.
            while (running) {
                if (!networkAvailable) {
                    notifyAvListeners(5002, 0, 0);
                    break;
                }
                if (authDone) break;
                if (sessionHandle >= 0) continue;

                // A connect-failure status from ConnectThread (5002 to 5005) is passed on to
                // listeners and ends the wait.
                if (statusCode > 5001 && statusCode <= 5005) {
                    notifyAvListeners(statusCode, 0, 0);
                    break;
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                if (++iTotal >= 1000) break;
            }

            if (authorized) {
                synchronized (this) {
                    if (avReceiveThread == null) {
                        avReceiveThread = new AVReceiveThread();
                        avReceiveThread.start();
                    }
                    // A download needs no video player. Both playback and download get a
                    // DownloadThread that writes the download FIFO to a file.
                    if (playVideoThread == null && streamMode != 4) {
                        playVideoThread = new PlayVideoThread();
                        playVideoThread.start();
                    }
                    if (downloadThread == null && streamMode >= 3) {
                        downloadThread = new DownloadThread();
                        downloadThread.start();
                    }
                }

                // Live view always sends video start; playback and download send it too, except on
                // device types 4 and 10.
                if (streamMode == 1 || (getDeviceType() != 4 && getDeviceType() != 10)) {
                    byte[] byData = new ChannelValue(camIndex).toBytes();
                    videoStopPending = false;
                    int ret = sendVideoStartCommand(byData, isSensorOrRvdpCam());
                    if (ret < 0) {
                        statusCode = 5005;
                        notifyAvListeners(statusCode, ret, 0);
                    }
                }

                if (streamMode == 3) {
                    sendPlaybackSeek(0);
                }

                if (streamMode == 4) {
                    int r = sendDownloadSeek(16);
                    System.out.println("ThreadStartAV: sendIOCtrl_playback(download start)=" + r);
                }
            } else {
                // Without login, the status is 5001 when a session exists (login refused or the
                // wait ran out) and 5005 when none does.
                if (sessionHandle >= 0) {
                    statusCode = 5001;
                } else {
                    statusCode = 5005;
                }

                notifyAvListeners(statusCode, 0, 0);
            }

            System.out.println("===ThreadStartAV exit.");
            // Clears the client's field so the next startAudioVideo can start a new thread.
            startAvThread = null;
        }

        public void stopThread() {
            running = false;
            try {
                if (isAlive()) {
                    try {
                        join();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                System.out.println(" ThreadStartAV, 2, stopThread()");
            } catch (NullPointerException ex) {
            }
        }
    }

    /**
     * Keeps the session alive. With no handle it connects; with a handle it checks every 5 s and
     * goes back to connecting after onAbnormalDisconnect clears the handle. The thread ends when
     * running is cleared, when login is refused, or when a connect fails with a result treated as
     * final.
     */
    class ConnectThread extends Thread {
        public volatile boolean stopRequested = false;

        @Override
        public void run() {
            super.run();
            running = true;
            System.out.println("----ThreadConnect going..., m_handleSession=" + sessionHandle);
            while (true) {
                int nCountConnect = 0;
                // iTotal counts ticks: 10 × 500 ms between session checks, or 10 × 250 ms between
                // failed connects, raised to 120 × 250 ms = 30 s from the third failure on.
                int iTotal = 10;
                while (true) {
                    if (sessionHandle >= 0) {
                        for (int iTick = 0; iTick < iTotal && running; iTick++) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Keeps watching while running and while login is either pending or
                        // accepted. A refused login (authDone without authorized) ends the thread.
                        if (running && (!authDone || authorized)) {
                            continue;
                        }
                    } else {
                        statusCode = 5001;
                        notifyAvListeners(5001, 0, 0);

                        // Every attempt starts with a cleared key and cleared auth flags, so a
                        // reconnect always logs in again.
                        Arrays.fill(aesKey, (byte) 0);
                        authorized = false;
                        authDone = false;

                        if (connectDelay > 0) {
                            try {
                                Thread.sleep(connectDelay);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }

                        System.out.println("ThreadConnect connecting, " + connectUid);
                        sessionHandle = PPPP_APIs.PPPP_Connect(connectUid, (byte) 1, 0);
                        ++nCountConnect;
                        if (!running) onAbnormalDisconnect(); // stopConnect came while connecting: drop this session

                        if (sessionHandle >= 0) {
                            System.out.println("3, startConned " + connectUid + ", m_handleSession=" + sessionHandle);
                            st_PPPP_Session sInfo = new st_PPPP_Session();
                            // The session's connection mode is kept and later sent with event
                            // 5111.
                            if (PPPP_APIs.PPPP_Check(sessionHandle, sInfo) == 0) {
                                sessionMode = sInfo.getMode();
                            }

                            synchronized (this) {
                                if (ioCtrlThread == null) {
                                    ioCtrlThread = new IOCtrlReceiveThread();
                                    ioCtrlThread.start();
                                }
                            }

                            if (isZenreLin()) {
                                Log.d("JswP2PDev", "Send sensor cam request");
                                // isZenreLin devices get a type 0 request on channel 6 right away,
                                // before login and unencrypted.
                                sendCtrlPacket(sessionHandle, 0, null, 0, 6);
                            }
                            // Leaves the inner loop; the outer loop resets the attempt counters
                            // and comes back in watching mode.
                            break;
                        }

                        boolean canStop;
                        // Results -4 and -8 report 5003 and end the thread. -6 reports 5005 and
                        // ends it. Any other failure reports 5005 and retries after the wait.
                        if (sessionHandle != -4 && sessionHandle != -8) {
                            statusCode = 5005;
                            canStop = sessionHandle == -6;
                        } else {
                            statusCode = 5003;
                            canStop = true;
                        }

                        notifyAvListeners(statusCode, sessionHandle, 0);
                        System.out.println("2, startConn " + connectUid + ", nCountConnect=" + nCountConnect + ",m_handleSession="
                                + sessionHandle);

                        if (!canStop) {
                            if (nCountConnect >= 3) iTotal = 120;
                            for (int iTick = 0; iTick < iTotal && running; iTick++) {
                                // startConnect sets stopRequested to cut this wait short so the
                                // next attempt starts at once.
                                if (stopRequested) {
                                    stopRequested = false;
                                    break;
                                }
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            if (running) continue;
                        }
                    }

                    System.out.println("===ThreadConnect exit." + connectUid);
                    System.out.println("ThreadConnect,nCountConnect=" + nCountConnect + ", m_handleSession=" + sessionHandle);
                    System.out.println("ThreadConnect,m_bRunning=" + running + ", m_bAuthRespFromDev=" + authDone
                            + ", m_bSessionKeyOk=" + authorized);
                    connectThread = null;
                    return;
                }
            }
        }
    }

    /**
     * Downloads a recorded file from isZenreLin devices over the live channel. Each stream 2 or 5
     * packet loses its 16-byte header and is written straight to a temp file, and listeners get
     * percentage progress. Once downloadTotalCount packets have arrived, the file is renamed to
     * .mp4, or .jpg for photos, and an end notice is sent.
     */
    class ZenreLinDownloadThread extends Thread {
        long lastActivityTime = System.currentTimeMillis();
        volatile boolean running = false;
        byte[] packetBuffer = new byte[524288];
        byte[] readBuffer = new byte[524288];
        int[] readLength = new int[1];
        int[] readSize = new int[1];
        int streamType = 0;
        int lastResult = 0;
        FourByteValue packetParser = new FourByteValue();
        int receivedCount = 0;
        long unusedTime1 = 0L;
        long unusedTime2 = 0L;
        long unusedTime3 = 0L;
        long unusedTime4 = 0L;
        // 1 for a photo, otherwise a video
        private int fileType;

        public ZenreLinDownloadThread(int fileType) {
            this.fileType = fileType;
        }

        /**
         * Same read rules as AVReceiveThread.readStreamData without the playback-end rule; the
         * timeout count is kept but reports nothing.
         */
        int readStreamData(int handle, byte channel, byte[] buffer, int[] sizes, int timeout) {
            int read = 0;
            int idleCount = 0;
            int streamTimeoutCount = 0;
            int result = -1;
            while (read < sizes[0]) {
                readLength[0] = sizes[0] - read;
                result = PPPP_APIs.PPPP_Read(handle, channel, readBuffer, readLength, timeout);
                try {
                    System.arraycopy(readBuffer, 0, buffer, read, readLength[0]);
                } catch (Exception ex) {
                    Log.e("read AV data", "out of buffer size");
                    return result;
                }
                read += readLength[0];
                if (running) {
                    if (result == -3) {
                        if (streamMode == 1) {
                            if (streamTimeoutCount >= 10) {
                                streamTimeoutCount = 0;
                            }
                            streamTimeoutCount++;
                        }
                        continue;
                    }
                } else {
                    if (result == 0) {
                        idleCount = 0;
                    } else {
                        idleCount++;
                    }
                    if (idleCount < 2) {
                        continue;
                    }
                    readSize[0] = -2;
                    result = -3;
                }
                break;
            }
            return result;
        }

        @Override
        public void run() {
            super.run();
            File dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/record");
            if (!dirs.exists()) {
                try {
                    dirs.mkdir();
                } catch (SecurityException e) {
                    return;
                }
            }
            Calendar cDownloadTime = Calendar.getInstance();
            cDownloadTime.setTimeInMillis(playTimestamp);
            SimpleDateFormat formatterForFile = new SimpleDateFormat("yyyyMMddHHmmss");
            formatterForFile.setTimeZone(TimeZone.getDefault());
            String mSDPath = dirs.getAbsoluteFile().toString() + "/";
            String tempName = "video_" + formatterForFile.format(cDownloadTime.getTime()) + ".tmp";
            String finalName = "video_" + formatterForFile.format(cDownloadTime.getTime()) + ".mp4";
            // Photos add the file index to the name, so several photos with the same time get
            // distinct files, e.g. photo_<time>-2.jpg for index 2.
            if (fileType == 1) {
                tempName = "photo_" + formatterForFile.format(cDownloadTime.getTime()) + "-" + fileIndex + ".tmp";
                finalName = "photo_" + formatterForFile.format(cDownloadTime.getTime()) + "-" + fileIndex + ".jpg";
            }
            try {
                recordStream = new FileOutputStream(mSDPath + tempName);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
            receivedCount = 0;
            running = true;
            while (CameraClient.this.running && running) {
                // Reads only while streamMode is 1; in any other mode it loops again at once
                // without pausing.
                if (streamMode != 1) {
                    continue;
                }
                readSize[0] = 4;
                lastResult = readStreamData(sessionHandle, streamMode, packetBuffer, readSize, 500);
                if (readSize[0] == -1) {
                    break;
                }
                if (lastResult == -13) {
                    statusCode = 5006;
                    notifyAvListeners(5006, lastResult, 0);
                    System.out.println("ThreadZenreLinDownload: Session TimeOUT! " + lastResult + "," + connectUid);
                    break;
                }
                if (lastResult == -12) {
                    statusCode = 5006;
                    notifyAvListeners(5006, lastResult, 0);
                    System.out.println("ThreadZenreLinDownload: Session Remote Close! " + lastResult + "," + connectUid);
                    break;
                }
                if (lastResult == -14) {
                    statusCode = 5006;
                    notifyAvListeners(5006, lastResult, 0);
                    System.out.println("ThreadZenreLinDownload: myself called PPPP_Close! " + lastResult);
                    break;
                }
                if (lastResult == -11) {
                    statusCode = 5006;
                    notifyAvListeners(5006, lastResult, 0);
                    System.out.println("ThreadZenreLinDownload: invalid_session! " + lastResult);
                    break;
                }
                if (readSize[0] > 0) {
                    packetParser.setBytes(packetBuffer);
                    streamType = packetParser.getHighByte();
                    readSize[0] = packetParser.getLow24Bits();
                    lastResult = readStreamData(sessionHandle, streamMode, packetBuffer, readSize, 500);
                    if (readSize[0] == -1) {
                        break;
                    }
                    if (lastResult == -13) {
                        statusCode = 5006;
                        notifyAvListeners(5006, lastResult, 0);
                        System.out.println("ThreadZenreLinDownload: Session TimeOUT! " + connectUid);
                        break;
                    }
                    if (lastResult == -12) {
                        statusCode = 5006;
                        notifyAvListeners(5006, lastResult, 0);
                        System.out.println("ThreadZenreLinDownload: Session Remote Close! " + connectUid);
                        break;
                    }
                    if (lastResult == -14) {
                        statusCode = 5006;
                        notifyAvListeners(5006, lastResult, 0);
                        System.out.println("ThreadZenreLinDownload: myself called PPPP_Close!");
                        break;
                    }
                    if (lastResult == -11) {
                        statusCode = 5006;
                        notifyAvListeners(5006, lastResult, 0);
                        System.out.println("ThreadZenreLinDownload: invalid_session! " + lastResult);
                        break;
                    }
                    if (readSize[0] > 0 && CameraClient.this.running && running) {
                        if (encryptEnabled) {
                            decryptPacket(streamType, packetBuffer, readSize[0]);
                        }
                        if (readSize[0] > 524288) {
                            statusCode = 5006;
                            notifyAvListeners(5006, lastResult, 0);
                            System.out.println("====ThreadZenreLinDownload, nRecvSize>256*1024, nCurStreamIOType=" + streamType);
                            break;
                        }
                        if (streamType == 2 || streamType == 5) {
                            System.arraycopy(packetBuffer, 16, packetBuffer, 0, packetBuffer.length - 16);
                            downloadFifo.push(streamType, packetBuffer, readSize[0] - 16);
                            receivedCount++;
                            // progress in percent
                            byte[] progress = new byte[12];
                            Arrays.fill(progress, (byte) 0);
                            progress[0] = 15;
                            // Percent of packets received, by integer division: 3 of 12 gives 25.
                            // Byte 0 of the 12-byte notice is 15 and byte 2 is the percent.
                            progress[2] = (byte) (receivedCount * 100 / downloadTotalCount);
                            notifyIoCtrl(8, progress);
                            // The FIFO acts as a pass-through: the packet pushed just before is
                            // popped and written at once.
                            byte[] byData = downloadFifo.pop();
                            if (byData != null) {
                                try {
                                    recordStream.write(byData);
                                } catch (IOException ex) {
                                    System.out.println("ThreadZenreLinDownload  m_FileOutput.write fail");
                                    ex.printStackTrace();
                                }
                            }
                            // downloadEnded is set just before the check, so a completed download
                            // is always renamed. A download that stops early leaves its .tmp file
                            // in place.
                            if (receivedCount == downloadTotalCount) {
                                downloadEnded = true;
                                try {
                                    recordStream.close();
                                    System.out.println(tempName + " Close ThreadDownload, FILE_num=" + downloadFifo.getFrameCount());
                                } catch (IOException ex) {
                                    System.out.println(tempName + " Close ThreadDownload Fail:" + ex.toString());
                                }
                                File oldFile = new File(dirs, tempName);
                                File newFile = new File(dirs, finalName);
                                if (downloadEnded) {
                                    boolean isCompeleted = oldFile.renameTo(newFile);
                                    System.out.println(tempName + " rename to " + finalName + " renameOK=" + isCompeleted);
                                } else {
                                    boolean isCompeleted = oldFile.delete();
                                    System.out.println(tempName + " Delete completed=" + isCompeleted);
                                }
                                byte[] endData = new byte[12];
                                Arrays.fill(endData, (byte) 0);
                                // Byte 0 set to 20 tells listeners that the download has ended.
                                endData[0] = 20;
                                notifyIoCtrl(8, endData);
                                break;
                            }
                        }
                    }
                }
                if (running || lastResult >= 0) {
                    if (!running) {
                        long nExitTickSpan = System.currentTimeMillis() - lastActivityTime;
                        System.out.println("....ThreadZenreLinDownload  nExitTickSpan=" + nExitTickSpan);
                        if (nExitTickSpan >= 8000L) {
                            byte mode = streamMode;
                            if (mode != 1) {
                                switch (mode) {
                                    case 3:
                                        System.out.println("....ThreadZenreLinDownload  ForceClose. CHANNEL = PLAYBACK");
                                        continue;
                                    case 4:
                                        System.out.println("....ThreadZenreLinDownload  ForceClose. CHANNEL = DOWNLOAD");
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                            System.out.println("....ThreadZenreLinDownload  ForceClose. CHANNEL = Realtime AV");
                        }
                    }
                    continue;
                }
                int[] nWriteSizeLeft = new int[1];
                int[] nReadSizeLeft = new int[1];
                int ret3 = PPPP_APIs.PPPP_Check_Buffer(sessionHandle, streamMode, nWriteSizeLeft, nReadSizeLeft);
                System.out.println("   ThreadZenreLinDownload: PPPP_Check_Buffer] ReadSize[0]=" + nReadSizeLeft[0] + ", ret="
                        + ret3);
                break;
            }
            // On exit it stops the players unless it ran in live mode (streamMode 1) or during a
            // picture capture; in those cases it stops the download writer instead.
            zenreLinDownloadThread = null;
            if (!getRealPicMode && streamMode != 1) {
                try {
                    if (playAudioThread != null) {
                        playAudioThread.playing = false;
                    }
                    if (playVideoThread != null) {
                        playVideoThread.running = false;
                    }
                } catch (NullPointerException ex) {
                }
            } else {
                try {
                    if (downloadThread != null) {
                        downloadThread.running = false;
                    }
                } catch (NullPointerException ex) {
                }
            }
            System.out.println("===ThreadZenreLinDownload exit." + connectUid);
        }

        /**
         * Same stop sequence as AVReceiveThread.stopThread.
         */
        public void stopThread() {
            running = false;
            lastActivityTime = System.currentTimeMillis();
            try {
                if (isAlive()) {
                    try {
                        join();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                System.out.println(" ThreadZenreLinDownload, 2, stopThread()");
            } catch (NullPointerException ex) {
            }
        }
    }
}
