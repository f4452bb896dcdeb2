/*
 * Holds one camera's identity, connection state, received-data buffers and two listener lists,
 * along with flags and a decoder shared by every camera. The connection and media methods here do
 * no work and return fixed codes (-5000, false or -1), so the command methods, which all go
 * through send and sendRawIOCtrl, return -5000 unless sendRawIOCtrl is overridden. Replies reach
 * the screens through notifyIoCtrl, which calls each DataCallback while holding the ioListeners
 * lock; the screens add their listener before sending and remove it when they close. Payloads are
 * fixed-size byte records: strings are zero-padded or cut by field and joined by concat.
 */
package com.velvalia;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.os.Environment;
import android.view.Surface;

import com.melvenia.KeyUtils;
import com.p2p.device.ByteUtils;
import com.p2p.device.ChannelValue;
import com.p2p.device.ControlState;
import com.p2p.device.FixedPacket;
import com.p2p.device.IntPair;
import com.p2p.device.RemoveEventPacket;
import com.p2p.device.SearchRecordPacket;
import com.p2p.device.TimeOverlayConfig;
import com.p2p.pppp_api.JswP2PCmd;
import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.st_PPPP_NetInfo;
import com.syrevio.util.H264Decoder;
import com.velvalia.model.CameraModel;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.LinkedList;

/**
 * Camera base: identity, connection state, listeners, shared statics and the IOCTRL commands
 * the screens send, each built on sendRawIOCtrl. CameraClient is the connected implementation.
 */
public class VelvaLia
{
	// shared by all cameras
	public static boolean networkAvailable = true;
	/**
	 * Static, so one value holds for every camera.
	 */
	public static boolean hwDecoding = false;
	public static boolean audioMuted = false;
	/**
	 * One monitor common to all instances; nothing in this class locks on it.
	 */
	public static final Object staticLock = new Object();
	/**
	 * A single decoder instance shared by every camera.
	 */
	public static H264Decoder videoDecoder = new H264Decoder();

	// identity (TabCameras row)
	private String deviceName = "";
	private String deviceUid = "";
	private String authPassword = "";
	private String customerName = "";
	/**
	 * Stays -1 until setRowId stores the camera's row.
	 */
	private long rowId = -1;

	// state read by the screens
	public volatile int statusCode = 0;
	public String connectUid = "";
	public int camIndex = 0;
	public int sessionMode = 0;
	public byte streamMode = 1;
	public boolean mediaPaused = false;
	public boolean connectReady = false;
	public boolean decodeReady = false;
	public Bitmap snapshot = null;
	public CameraModel deviceConfig;
	public String deviceModel = "";
	protected String devicePrefix = "AS";
	protected int armStatus = -1;

	// connection state kept by CameraClient
	protected volatile int sessionHandle = -1;
	protected volatile boolean running = false;
	protected volatile boolean authorized = false;
	protected volatile boolean authDone = false;
	protected boolean encryptEnabled = true;
	protected byte[] aesKey = new byte[32];
	protected byte xorKeyType3 = 0x03;
	protected byte xorKeyType4 = 0x02;
	protected int connectDelay = 0;
	protected int packetCount = 0;
	protected boolean getRealPicMode = false;
	protected boolean emailAlertOn = false;
	protected boolean eventNotifyOn = false;
	protected boolean recordOn = false;
	protected boolean autoDelRecOn = false;
	protected boolean softApOn = false;
	protected boolean audioEnabled = true;
	protected boolean audioReady = false;
	protected boolean playbackPaused = false;
	protected boolean playbackEnded = false;
	protected boolean downloadEnded = false;
	protected long playTimestamp = 0L;
	protected AudioTrack audioTrack = null;
	protected FileOutputStream recordStream = null;
	protected FrameBuffer videoFifo = new FrameBuffer();
	protected FrameBuffer audioFifo = new FrameBuffer();
	protected FrameBuffer downloadFifo = new FrameBuffer();
	/**
	 * Each list is its own lock: adding, removing and notifying all synchronize on it.
	 */
	protected final LinkedList<MediaCallback> avListeners = new LinkedList<MediaCallback>();
	protected final LinkedList<DataCallback> ioListeners = new LinkedList<DataCallback>();

	/**
	 * The sample getRecvAvRate compares the next call against.
	 */
	private long rateBytes = 0L;
	private long rateTime = 0L;

	public VelvaLia(Context context)
	{
		deviceConfig = new CameraModel(context);
	}

	// ---- statics ----

	public static int initPppp()
	{
		JswP2PCmd.initialize();
		// Always returns 0, whatever the initialization does.
		return 0;
	}

	public static void deinitPppp()
	{
		JswP2PCmd.deInitialize();
	}

	public static String formatTime(long ms, String pattern)
	{
		// A new SimpleDateFormat for each call, since one instance must not be shared between
		// threads; it uses the default locale and time zone.
		return new SimpleDateFormat(pattern).format(ms);
	}

	/** The name the download threads give a recording of that time, without extension. */
	public static String buildVideoFileName(long ms)
	{
		// Gives "video_" and 14 digits, the run ActivityScCloudEventList's fileTime parses back
		// into a time.
		return "video_" + formatTime(ms, "yyyyMMddHHmmss");
	}

	public static boolean isValidDeviceUid(String uid)
	{
		return KeyUtils.KeyValidator.isValidKey(uid);
	}

	// ---- identity ----

	public String getDeviceName() { return deviceName; }
	public void setDeviceName(String name) { deviceName = name; }
	public String getDeviceUid() { return deviceUid; }
	public void setDeviceUid(String uid) { deviceUid = uid; }
	public String getAuthPassword() { return authPassword; }
	public void setAuthPassword(String pwd) { authPassword = pwd; }
	public String getCustomerName() { return customerName; }
	/** The TabCameras row id of this camera, -1 when not stored. */
	public long getRowId() { return rowId; }
	public void setRowId(long rowId) { this.rowId = rowId; }
	public String getTag() { return deviceName + "(" + connectUid + ")"; }
	public void updateConnectUid() { connectUid = deviceUid; }
	public void setNetworkAvailable(boolean available) { networkAvailable = available; }

	// ---- state ----

	public boolean isAuthorized() { return authorized; }
	/**
	 * 0 when authorization finished and succeeded, 1 when it finished and was refused, -1 when
	 * authorized before it finished, -2 when neither.
	 */
	public int getAuthStatus() { return authDone ? (authorized ? 0 : 1) : (authorized ? -1 : -2); }
	public boolean isConnected() { return false; }
	public boolean isConnectedAndStarted() { return running; }
	public boolean isRecvIoCtrlAlive() { return false; }
	public boolean isUpgradeSupported() { return false; }
	public boolean isZenreLin() { return false; }
	public boolean isSensorOrRvdpDeviceType() { return false; }
	public int getDeviceType() { return 0; }
	public boolean isEmailAlertOn() { return emailAlertOn; }
	public boolean isEventNotifyOn() { return eventNotifyOn; }
	public boolean isRecordOn() { return recordOn; }
	public boolean isAutoDelRecOn() { return autoDelRecOn; }
	public boolean isGetRealPicMode() { return getRealPicMode; }
	/** -1 not yet known, 1 armed, 0 disarmed (from the 189/187 replies). */
	public int getArmStatus() { return armStatus; }
	public int getVideoFifoCount() { return videoFifo.getFrameCount(); }
	public int getAudioFifoCount() { return audioFifo.getFrameCount(); }
	public void setPlaybackPaused(boolean flag) { playbackPaused = flag; }
	public void setPlaybackEnded(boolean flag) { playbackEnded = flag; }
	public void setAudioEnabled(boolean flag) { audioEnabled = flag; }

	public long getRecvAvBytes()
	{
		// The cast makes the whole sum a long.
		return (long) videoFifo.getBytesWritten() + audioFifo.getBytesWritten() + downloadFifo.getBytesWritten();
	}

	/** Bytes per second received since the previous call. */
	public long getRecvAvRate()
	{
		long now = System.currentTimeMillis(), bytes = getRecvAvBytes();
		// The first call, a clock that went back or a byte count that dropped gives 0; for example
		// 50,000 more bytes in 2,000 ms gives 25,000 bytes per second.
		long rate = (rateTime == 0L || now <= rateTime || bytes < rateBytes) ? 0L : (bytes - rateBytes) * 1000L / (now - rateTime);
		rateTime = now;
		rateBytes = bytes;
		return rate;
	}

	// ---- listeners ----

	public void addAvListener(MediaCallback listener)
	{
		synchronized (avListeners) {
			// Null and duplicate listeners are ignored; listeners are notified in the order they
			// were added.
			if (listener != null && !avListeners.contains(listener)) avListeners.addLast(listener);
		}
	}

	public void removeAvListener(MediaCallback listener)
	{
		synchronized (avListeners) {
			// Removing a listener that is not in the list changes nothing.
			avListeners.remove(listener);
		}
	}

	public void addIoListener(DataCallback listener)
	{
		synchronized (ioListeners) {
			if (listener != null && !ioListeners.contains(listener)) ioListeners.addLast(listener);
		}
	}

	public void removeIoListener(DataCallback listener)
	{
		synchronized (ioListeners) {
			ioListeners.remove(listener);
		}
	}

	// ---- connection and media (CameraClient does the work) ----

	public boolean startConnect(int connectDelay) { return false; }
	public int stopConnect(boolean force) { return -5000; }
	public void onAbnormalDisconnect() { }
	public void startAv(int mode, int audioCodec, int camIndex, long timeMs, boolean withAudio) { }
	public int stopAv() { return -5000; }
	public void stopAvThreads(boolean cancel) { }
	public int startAudioPlayback() { return -5000; }
	public int stopAudioPlayback() { return -5000; }
	public boolean initAudioTrack(int sampleRate, int channelConfig, int audioFormat) { return false; }
	public void releaseAudioTrack() { }
	public void changeCamIndex(int camIndex, boolean withAudio) { }
	public int sendPlaybackSeek(int mode) { return -5000; }
	public int getOnePicFromRealStream() { return -1; }
	public void stopOnePicCapture() { }
	/** Push-to-talk start (19 + talk audio), -5004 busy. */
	public int startIntercom() { return -5000; }
	/** Push-to-talk stop (20). */
	public int stopIntercom() { return -5000; }
	public int startSdRecord() { return -5000; }
	public int sendRawIOCtrl(int type, byte[] data, int length) { return -5000; }

	/** Hands the last decoded picture to the listeners as the list/screen snapshot. */
	public void deliverSnapshot()
	{
		// A local copy, so snapshot changing to null during the loop has no effect.
		Bitmap bmp = snapshot;
		if (bmp == null) return;
		synchronized (avListeners) {
			// Runs under the listener lock, so a listener must not add or remove listeners from
			// inside onSnapshot.
			for (MediaCallback l : avListeners) l.onSnapshot(bmp, this);
		}
	}

	/** Surface for the hardware decoder (null detaches it); CameraClient decodes into it when hwDecoding is on. */
	public volatile Surface surface;

	public void setSurface(Surface surface) { this.surface = surface; }

	public st_PPPP_NetInfo detectNetwork()
	{
		st_PPPP_NetInfo info = new st_PPPP_NetInfo();
		// null when the network detect call returns a negative code.
		return PPPP_APIs.PPPP_NetworkDetect(info, 0) >= 0 ? info : null;
	}

	// ---- local recordings ----

	public String getRecordDir()
	{
		// Ends in a slash so file names can be appended directly.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/record/";
	}

	/** The file the running download writes, under getRecordDir(). */
	public String getDownloadTempName()
	{
		// Built from playTimestamp, so the same recording time always gives the same temporary
		// name.
		return buildVideoFileName(playTimestamp) + ".tmp";
	}

	public void clearRecordDir()
	{
		File[] files = new File(getRecordDir()).listFiles();
		// listFiles gives null for a missing directory, and then nothing is deleted;
		// subdirectories that are not empty stay.
		if (files == null) return;
		for (File f : files) f.delete();
	}

	// ---- commands ----

	private static byte[] field(byte[] value, int size)
	{
		// Pads with zeros or cuts to size: a 5-byte password becomes 32 bytes with 27 zeros, a
		// 40-byte one keeps its first 32; null gives all zeros.
		byte[] out = new byte[size];
		if (value != null) System.arraycopy(value, 0, out, 0, Math.min(value.length, size));
		return out;
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] out = new byte[a.length + b.length];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	protected void notifyIoCtrl(int type, byte[] data)
	{
		synchronized (ioListeners) {
			// Runs on the caller's thread under the lock; the screens move the data to their own
			// handlers.
			for (DataCallback l : ioListeners) l.onDataReceived(type, this, data);
		}
	}

	private int send(int type, byte[] data)
	{
		// null data is sent with length 0.
		return sendRawIOCtrl(type, data, data == null ? 0 : data.length);
	}

	private byte[] channelData()
	{
		// The channel payload of the current camIndex.
		return new ChannelValue(camIndex).toBytes();
	}

	/** DEVINFO request (6 answers). */
	public int fetchDeviceStatus() { return send(5, new byte[4]); }

	/** GET_ON_OFF (18 answers). */
	public int fetchFunctionStatus() { return send(17, null); }

	private int setOnOff(int index, boolean on)
	{
		// 13 selects the switch (0 email alert, 1 event notify) and 15 sets it, so the two must go
		// in this order.
		int r1 = send(13, new byte[] { (byte) index, 0, 0, 0 });
		int r2 = send(15, new byte[] { (byte) (on ? 1 : 0), 0, 0, 0 });
		return r2 & r1;
	}

	public int setEmailAlert(boolean on) { return setOnOff(0, on); }
	public int setEventNotify(boolean on) { return setOnOff(1, on); }

	/** Camera time in epoch seconds. */
	public int setAppTime(long seconds) { return send(53, ByteUtils.longToBytes(seconds)); }

	/** SETPASSWORD: old and new password, 32 bytes each (22 answers). */
	public int changePassword(byte[] oldPwd, byte[] newPwd) { return send(21, concat(field(oldPwd, 32), field(newPwd, 32))); }

	/**
	 * The password is padded or cut to 32 bytes.
	 */
	public int loginAdmin(byte[] pwd) { return send(47, field(pwd, 32)); }

	/** No logout command is in the protocol the app speaks: the admin login lasts as long as the session. */
	public void logoutAdmin() { }

	/**
	 * 64 bytes: the old password, then the new one, 32 bytes each.
	 */
	public int changeAdminPassword(byte[] oldPwd, byte[] newPwd) { return send(49, concat(field(oldPwd, 32), field(newPwd, 32))); }

	public int fetchArmSetting() { return send(188, null); }

	public int setArmSetting(boolean arm, String adminPwd) { return send(186, new ControlState().buildWithText(arm, adminPwd)); }

	/** GET motion mask: 163 answers (ActivityMotionMask: 161 is the SET reply, 163 the GET reply). */
	public int fetchMotionMaskStatus() { return send(162, null); }

	/**
	 * The two mask words are packed as an IntPair.
	 */
	public int setMotionMaskBits(int first, int second) { return send(160, new IntPair(first, second).toBytes()); }

	public int requestTimeStamp() { return send(114, null); }

	public int setTimeStamp(boolean enabled, int position, int boardColor, int fontSize, int formatIndex)
	{
		return send(116, new TimeOverlayConfig(enabled, position, boardColor, fontSize, formatIndex).toBytes());
	}

	/** LISTWIFIAP (28 answers). */
	public int fetchWifiStatus(boolean refresh) { return send(27, new byte[4]); }

	/** SETWIFI: the AP record (32-byte SSID, code, subCode, index, extra) and a 32-byte passphrase. */
	public int connectWifiAp(FixedPacket ap, byte[] password)
	{
		// The payload is copied into a packet-sized record and bytes 32 to 35 are then
		// overwritten, so the packet size must be at least 36.
		byte[] rec = field(ap.payload, FixedPacket.getPacketSize());
		rec[32] = ap.code;
		rec[33] = ap.subCode;
		rec[34] = ap.index;
		rec[35] = ap.extra;
		return send(29, concat(rec, field(password, 32)));
	}

	/** RF device / preset list (181 answers). */
	public int fetchSensorList() { return send(180, null); }

	/** PTZ: command and parameter (presets 12/13, moves). */
	public int sendChannelControl(int cmd, int param)
	{
		// Command and parameter take the first two of 8 bytes.
		byte[] data = new byte[] { (byte) cmd, (byte) param, 0, 0, 0, 0, 0, 0 };
		notifyIoCtrl(9, data); // the screen shows the direction, as CameraClient's own PTZ commands do
		return send(9, data);
	}

	/**
	 * The relay id comes first as 4 bytes; data must not be null, since concat reads its length.
	 */
	public int openDoorLock(int relayId, byte[] data) { return send(142, concat(ByteUtils.intToBytes(relayId), data)); }

	/** Stream quality of a channel (25, answered by 26). */
	public int setVideoQuality(int channel, int quality) { return send(25, new byte[] { (byte) channel, 0, 0, 0, (byte) quality, 0, 0, 0 }); }

	/** Live video stop / start on the current channel, the session stays. */
	public void pauseStream() { send(2, channelData()); }
	/**
	 * Same channel payload as pauseStream; only the command differs.
	 */
	public void startStream() { send(1, channelData()); }

	/** LISTEVENT (11 answers). */
	public int fetchEvents(int cam, long start, long stop) { return send(10, SearchRecordPacket.build(cam, start, stop, (byte) 0, (byte) 0)); }

	/**
	 * RemoveEventPacket with list count 0 and position 1, sent as 106 for the start-to-end range.
	 */
	public int removeEventsInRange(int cam, long start, long end) { return send(106, RemoveEventPacket.build(cam, start, end, (byte) 0, (byte) 1)); }

	/**
	 * Start and end are both the event time; RecordDeleteRequest builds the 16-byte form of the
	 * same record.
	 */
	public int removeEventAt(int cam, long time) { return send(108, RemoveEventPacket.build(cam, time, time, (byte) 0, (byte) 1)); }
}
