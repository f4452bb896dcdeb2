// Stand-in for a P2P security camera (a device this machine can't have). Listens on 127.0.0.1 only: TCP for the
// sessions the PPPP_APIs stand-in opens (frames [channel:1][length:4 LE][bytes]) and UDP for SearchDID's LAN search.
// Speaks the camera protocol as CameraClient speaks it: packets [length:3 LE][stream type:1][16-byte header][payload],
// the auth exchange (challenge encrypted with the password, session key), then AES/XOR-protected IOCTRL commands
// answered from the state it keeps (handlers set in the constructor with on(type, handler)), and H.264 video (jcodec,
// solid pictures of changing colour) after video start, in the quality IOCTRL 25 last set. The cameras started in one
// run share one search port (the first one's), as one broadcast reaches every camera of a LAN: each running camera answers the search with its own reply.
// Each camera also has a search port of its own that only it answers: its access point's, where it is the only camera.
//   java -cp <classes:jcodec> com.p2p.standin.StandInCamera UID PASSWORD [MODEL [PORT [SEARCH_PORT]]]
// and start the app with -Dpppp.devices=UID=127.0.0.1:PORT -Dsearchdid.target=127.0.0.1:SEARCH_PORT (printed; while
// the phone is on the camera's access point, -Dsearchdid.target=127.0.0.1:AP_SEARCH_PORT, also printed).
package com.p2p.standin;

import com.syrevio.util.AESCodec;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public class StandInCamera
{
	public interface Handler
	{
		void handle(Client client, byte[] data) throws IOException;
	}

	public final String uid;
	public final String model;
	public volatile String password;
	final Map<Integer, Handler> handlers = new ConcurrentHashMap<Integer, Handler>();
	final List<Client> clients = new CopyOnWriteArrayList<Client>();
	final SecureRandom random = new SecureRandom();
	private final long started = System.currentTimeMillis();
	private ServerSocket server;
	static DatagramSocket search; // shared by the cameras running in this run
	private DatagramSocket apSearch; // this camera's alone, as on its own access point
	static final List<StandInCamera> running = new CopyOnWriteArrayList<StandInCamera>();

	// state: on/off flags as IOCTRL 18 reports them ([0] e-mail alert, [1] event notify, [3] auto delete, [4] soft AP)
	public final byte[] onOff = new byte[8];
	int onOffIndex;
	public volatile long clockOffsetMs; // set by IOCTRL 53 (the app's time)
	public int sdTotalMb = 7600, sdFreeMb = 5120;
	int frameNo;
	public StandInSettings settings; // admin, arm, OSD, mask, advanced settings, firmware upload
	public volatile String firmware = "0640"; // sensor cameras: version in DEVINFO, replaced by an upload

	// live view: last PTZ [command, step], saved presets, recording, talk audio, door
	public volatile int[] ptz = { -1, -1 };
	public final boolean[] presets = new boolean[3];
	public volatile long recordUntil, talkBytes;
	public volatile int talkCodec = -1, doorOpened = -1;
	public volatile boolean audioOn;
	// light: IOCTRL 192 [0: on, 1: back to auto] (the app reads no answer: an incoming 192 is its video-start reply)
	public volatile boolean lightAuto = true;
	// live stream quality, set by IOCTRL 25 [channel:4][quality:4]: 2 or lower 1280x720 at one frame a second (WAPP-JS
	// starts so, and the app offers to lower it), higher 320x240 at five frames a second
	public volatile int quality;

	public StandInCamera(String uid, String password, String model) {
		this.uid = uid;
		this.password = password;
		this.model = model;

		// ---- device info, on/off flags, time, password, video start/stop (list snapshot) ----
		on(5, (c, d) -> c.sendIOCtrl(6, deviceInfo()));
		on(17, (c, d) -> c.sendIOCtrl(18, onOff.clone()));
		on(13, (c, d) -> onOffIndex = d[0] & 7);
		on(15, (c, d) -> onOff[onOffIndex] = d[0]);
		on(53, (c, d) -> clockOffsetMs = (d.length == 8 ? le(d).getLong() * 1000 : compactTime(d)) - System.currentTimeMillis());
		on(21, (c, d) -> c.sendIOCtrl(22, changePassword(d)));
		on(1, (c, d) -> c.startVideo(1, d[0]));
		on(2, (c, d) -> c.videoGen++);
		quality = model.equals("WAPP-JS") ? 2 : 4;
		on(25, (c, d) -> quality = d[4]);

		// ---- settings (StandInSettings) ----
		StandInSettings.install(this);

		// ---- live view ----
		Handler videoStart = handlers.get(1), videoStop = handlers.get(2), devInfo = handlers.get(5);
		on(5, (c, d) -> { if (sensorFamily(uid)) c.sendIOCtrl(6, sensorInfo()); else devInfo.handle(c, d); });
		on(1, (c, d) -> {
			videoStart.handle(c, d);
			c.sendIOCtrl(0, le(new byte[4]).putInt(0, c.camIndex).array()); // the channel now shown
			byte[] viewers = new byte[32]; // FileEntry: [1] sessions open (3 or more: "connection full")
			viewers[1] = (byte) clients.size();
			c.sendIOCtrl(101, viewers);
			ack(c, 192);
		});
		on(2, (c, d) -> { videoStop.handle(c, d); ack(c, 193); });
		on(3, (c, d) -> { c.startAudio(); audioOn = true; ack(c, 194); });
		on(4, (c, d) -> { c.audioGen++; audioOn = false; ack(c, 195); });
		on(9, (c, d) -> { // PTZ [command, step or preset]: 1-4 move, 12 go to, 13 save preset, 16 calibrate
			ptz = new int[] { d[0], d[1] };
			if (d[0] == 13 && d[1] >= 0 && d[1] < presets.length) presets[d[1]] = true;
		});
		on(180, (c, d) -> { // sensor cameras: record on/off; the others: the preset list (181)
			if (sensorFamily(uid)) recordUntil = recording() ? 0 : Long.MAX_VALUE;
			else c.sendIOCtrl(181, presetList());
		});
		on(41, (c, d) -> recordUntil = System.currentTimeMillis() + 30000); // manual record: 30 s
		on(19, (c, d) -> ack(c, 196)); // speaker start / stop: talk audio follows on channel 2 (1 for sensor cameras)
		on(20, (c, d) -> ack(c, 197));
		on(142, (c, d) -> { // door lock [relay:4][password]: 143 [relay, 0, granted]
			int relay = le(d).getInt(0);
			boolean granted = new String(d, 4, d.length - 4).equals(settings.adminPassword);
			c.sendIOCtrl(143, new byte[] { (byte) relay, 0, (byte) (granted ? 1 : 0), 0, 0, 0, 0, 0 });
		});
		on(208, (c, d) -> doorOpened = 208); // RVDP door open / open without power
		on(210, (c, d) -> doorOpened = 210);
		on(192, (c, d) -> lightAuto = d[0] == 1);

		// ---- events, playback, download ----
		for (long t = System.currentTimeMillis() - 7200000L; t <= System.currentTimeMillis(); t += MOTION_MS)
			motion(t); // the motions it saw in the last two hours, then one every MOTION_MS
		daemon(() -> {
			try {
				while (true) {
					Thread.sleep(MOTION_MS);
					motion(now());
				}
			} catch (InterruptedException e) {
			}
		});
		on(10, (c, d) -> c.sendIOCtrl(11, sensorFamily(uid) ? eventHour(d) : eventList(d)));
		on(106, (c, d) -> c.sendIOCtrl(107, le(new byte[12]).putInt(4, removeEvents(time(d, 8, true), time(d, 16, true))).array()));
		on(108, (c, d) -> { // sensor cameras: RecordPacket query (local time at 12); others: time (GMT) at 8
			long t = sensorFamily(uid) ? time(d, 12, false) : time(d, 8, true);
			c.sendIOCtrl(109, le(new byte[16]).putInt(4, removeEvents(t, t)).array());
		});
		on(7, (c, d) -> playControl(c, le(d).getInt(4), time(d, 12, true)));
		Handler armStatus = handlers.get(188);
		on(188, (c, d) -> { // sensor cameras: download query [cam:4] .. [local time at 12][type at 20][photo no. at 22]
			if (!sensorFamily(uid)) {
				if (armStatus != null) armStatus.handle(c, d);
				return;
			}
			long[] e = find(time(d, 12, false));
			byte[] file = e == null ? new byte[0] : d[20] == 1 ? photo(e) : concat(recording(e).toArray(new byte[0][]));
			pendingFile = file;
			int n = (file.length + 1023) / 1024; // 1 KB packets
			c.sendIOCtrl(173, new byte[] { 0, (byte) n, (byte) (n >> 8), 0 });
		});
		on(173, (c, d) -> { // the app is ready: the file in type-5 packets on channel 1
			byte[] f = pendingFile;
			int n = (f.length + 1023) / 1024;
			for (int i = 0; i < n; i++)
				sendData(c, 1, (i + 1) * 100 / n, Arrays.copyOfRange(f, i * 1024, Math.min(f.length, i * 1024 + 1024)));
		});

		// ---- wizard, Wi-Fi, sensors ----
		on(27, (c, d) -> c.sendIOCtrl(28, wifiList()));
		on(29, (c, d) -> c.sendIOCtrl(30, setWifi(d)));
		on(176, (c, d) -> pairSensor(c, d[5]));
		on(178, (c, d) -> c.sendIOCtrl(179, storeSensor(d)));
		Handler record = handlers.get(180); // sensor cameras: record on/off (live view)
		on(180, (c, d) -> { if (sensorFamily(uid)) record.handle(c, d); c.sendIOCtrl(181, rfList()); });

		// ---- web account: the app tells the camera whether it is bound to the account (252 [bound]) ----
		on(252, (c, d) -> accountBound = d[0] == 1);
	}

	public volatile Boolean accountBound; // null until the app has told

	// ---- events state: the event log {time ms, type, photo no.}; playback / download in progress
	static final long MOTION_MS = Long.getLong("standin.motion.ms", 900000L);
	public final List<long[]> events = new CopyOnWriteArrayList<long[]>(); // in the order recorded
	volatile int playGen;
	public volatile boolean playPaused;
	volatile byte[] pendingFile = new byte[0];

	/** Records a motion event at t: type 1 (motion) on plain cameras; video (0) and photo (1) in turn on sensor ones. */
	public void motion(long t) {
		int type = sensorFamily(uid) ? events.size() % 2 : 1;
		events.add(new long[] { t / 1000 * 1000, type, type == 1 && sensorFamily(uid) ? 1 : 0 });
	}

	long[] find(long t) {
		for (long[] e : events)
			if (Math.abs(e[0] - t) < 1000)
				return e;
		return null;
	}

	int removeEvents(long from, long to) {
		int n = 0;
		for (long[] e : events)
			if (e[0] >= from / 1000 * 1000 && e[0] <= to && events.remove(e))
				n++;
		return n;
	}

	/** LISTEVENT reply: [cam:4] .. [9] last page, [10] count, [11] 1 = GMT, then 12-byte records, newest first. */
	byte[] eventList(byte[] d) {
		long from = time(d, 8, true), to = time(d, 16, true);
		List<long[]> found = new java.util.ArrayList<long[]>();
		for (long[] e : events)
			if (e[0] >= from && e[0] <= to)
				found.add(e);
		found.sort((a, b) -> Long.compare(b[0], a[0]));
		return eventRecords(le(d).getInt(0), found, true);
	}

	/** Sensor cameras answer for one hour: the events from the start of the hour of the time asked to that time. */
	byte[] eventHour(byte[] d) {
		long to = time(d, 0, false);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(to);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		List<long[]> found = new java.util.ArrayList<long[]>();
		for (long[] e : events)
			if (e[0] >= c.getTimeInMillis() && e[0] <= to)
				found.add(e);
		found.sort((a, b) -> Long.compare(b[0], a[0]));
		return eventRecords(0, found, false);
	}

	static byte[] eventRecords(int cam, List<long[]> found, boolean gmt) {
		int n = Math.min(found.size(), 100);
		ByteBuffer b = le(new byte[12 + 12 * n]).putInt(cam);
		b.put(9, (byte) (n == found.size() ? 1 : 0)).put(10, (byte) n).put(11, (byte) (gmt ? 1 : 0));
		for (int i = 0; i < n; i++) {
			putTime(b, 12 + 12 * i, found.get(i)[0], gmt);
			b.put(20 + 12 * i, (byte) found.get(i)[1]).put(22 + 12 * i, (byte) found.get(i)[2]);
		}
		return b.array();
	}

	/** DateTimeRecord: [year:2][month 1..12][day][weekday][hour][minute][second]. */
	static void putTime(ByteBuffer b, int off, long t, boolean gmt) {
		Calendar c = gmt ? Calendar.getInstance(TimeZone.getTimeZone("GMT")) : Calendar.getInstance();
		c.setTimeInMillis(t);
		b.putShort(off, (short) c.get(Calendar.YEAR)).put(off + 2, (byte) (c.get(Calendar.MONTH) + 1));
		b.put(off + 3, (byte) c.get(Calendar.DAY_OF_MONTH)).put(off + 4, (byte) c.get(Calendar.DAY_OF_WEEK));
		b.put(off + 5, (byte) c.get(Calendar.HOUR_OF_DAY)).put(off + 6, (byte) c.get(Calendar.MINUTE)).put(off + 7, (byte) c.get(Calendar.SECOND));
	}

	static long time(byte[] d, int off, boolean gmt) {
		Calendar c = gmt ? Calendar.getInstance(TimeZone.getTimeZone("GMT")) : Calendar.getInstance();
		c.clear();
		c.set(le(d).getShort(off), d[off + 2] - 1, d[off + 3], d[off + 5], d[off + 6], d[off + 7]);
		return c.getTimeInMillis();
	}

	/** PLAYCONTROL (8) reply: [command:2] .. [count:2 at 6][count or size:4 at 8]. */
	static byte[] control(int cmd, int count) {
		return le(new byte[12]).putShort(0, (short) cmd).putShort(6, (short) count).putInt(8, count).array();
	}

	/** RECORD_PLAYCONTROL: 0 play (frames on channel 3, WAPP-CS's mp4 file as type-5 data, then 4 "end"), 1 pause, 2 resume, 3 stop,
	 * 16 download (type-5 data on channel 4, then 20 "end"), 19 cancel. */
	void playControl(Client c, int cmd, long t) throws IOException {
		long[] e = find(t);
		if ((cmd == 0 || cmd == 16) && e == null) {
			c.sendIOCtrl(8, control(0xF0, 0)); // void file
			return;
		}
		int gen = cmd == 1 || cmd == 2 ? playGen : ++playGen;
		playPaused = cmd == 1;
		if (cmd == 1 || cmd == 2 || cmd == 19)
			c.sendIOCtrl(8, control(cmd, 0));
		if (cmd != 0 && cmd != 16)
			return;
		List<byte[]> frames = recording(e);
		c.sendIOCtrl(8, control(cmd, cmd == 0 ? concat(frames.toArray(new byte[0][])).length : frames.size()));
		daemon(() -> {
			try {
				for (int i = 0; i < frames.size(); i++) {
					while (playPaused && gen == playGen)
						Thread.sleep(50);
					if (gen != playGen)
						return;
					if (cmd == 0 && !model.equals("WAPP-CS"))
						c.sendMedia(3, 2, 3, true, 0, frames.get(i));
					else // download, and an mp4 model's playback: the file as type-5 data on channel 4 / 3
						sendData(c, cmd == 0 ? 3 : 4, (i + 1) * 100 / frames.size(), frames.get(i));
					Thread.sleep(cmd == 0 ? 200 : 100);
				}
				Thread.sleep(cmd == 0 ? 0 : 1500); // the app's remaining-time estimate reaches 0 meanwhile
				if (gen == playGen)
					c.sendIOCtrl(8, control(cmd == 0 ? 4 : 20, 0));
			} catch (IOException | InterruptedException x) {
				// session closed
			}
		});
	}

	/** A data packet (type 5, sent in clear): header [3] = progress - 1, [5] channel, [8] size. */
	void sendData(Client c, int channel, int progress, byte[] data) throws IOException {
		ByteBuffer b = le(new byte[20 + data.length]);
		b.putInt(16 + data.length | 5 << 24).put(7, (byte) (progress - 1)).put(9, (byte) c.camIndex).putInt(12, data.length);
		b.position(20);
		b.put(data);
		c.write(channel, b.array());
	}

	/** An event's recording: ten H.264 key frames whose colour follows from the event time. */
	static List<byte[]> recording(long[] e) {
		H264Encoder encoder = H264Encoder.createH264Encoder();
		List<byte[]> frames = new java.util.ArrayList<byte[]>();
		for (int i = 0; i < 10; i++)
			frames.add(keyFrame(encoder, (e[0] / 1000 + i) * 0.7, 320, 240));
		return frames;
	}

	/** A width x height H.264 key frame of one colour, its hue in radians. */
	static byte[] keyFrame(H264Encoder encoder, double hue, int width, int height) {
		Picture pic = Picture.create(width, height, ColorSpace.YUV420J);
		Arrays.fill(pic.getPlaneData(1), (byte) (Math.cos(hue) * 100));
		Arrays.fill(pic.getPlaneData(2), (byte) (Math.sin(hue) * 100));
		ByteBuffer frame = encoder.encodeIDRFrame(pic, ByteBuffer.allocate(width * height));
		byte[] bytes = new byte[frame.remaining()];
		frame.get(bytes);
		return bytes;
	}

	/** An event's photo: a JPEG of one colour following from the event time. */
	static byte[] photo(long[] e) throws IOException {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(160, 120, java.awt.image.BufferedImage.TYPE_INT_RGB);
		int rgb = java.awt.Color.HSBtoRGB(e[0] / 1000 % 360 / 360f, 0.6f, 0.9f);
		for (int y = 0; y < 120; y++)
			for (int x = 0; x < 160; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "jpg", b);
		return b.toByteArray();
	}

	// ---- wizard state: the Wi-Fi networks the camera sees {SSID, security 0..6, signal %}, the one it was
	// told to join, and its RF slots as IOCTRL 181 lists them (0..2 pan presets, 3..8 sensors; 28-byte records)
	public final List<Object[]> wifiAps = new CopyOnWriteArrayList<Object[]>(Arrays.asList(
			new Object[] { "HomeNet", 6, 80 }, new Object[] { "CafeOpen", 1, 35 }));
	public volatile String wifiSsid = "", wifiKey = "";
	public final byte[][] rfSlots = new byte[9][28];
	int nextSensorId = 0x5A0001;

	/** LISTWIFIAP answer: count, then 36-byte records (32-byte SSID, code, security, signal, extra). */
	byte[] wifiList() {
		ByteBuffer b = le(new byte[4 + 36 * wifiAps.size()]).putInt(wifiAps.size());
		for (Object[] ap : wifiAps) {
			b.put(Arrays.copyOf(((String) ap[0]).getBytes(), 32)).put((byte) 0).put((byte) (int) (Integer) ap[1]);
			b.put((byte) (int) (Integer) ap[2]).put((byte) (ap[0].equals(wifiSsid) ? 1 : 0));
		}
		return b.array();
	}

	/** SETWIFI: the AP record, then a 32-byte passphrase; 0 when the AP is seen and the passphrase fits it. */
	byte[] setWifi(byte[] d) {
		String ssid = cString(d, 0, 32), key = cString(d, 36, 32);
		for (Object[] ap : wifiAps)
			if (ap[0].equals(ssid) && ((Integer) ap[1] == 1 || key.length() >= 8)) {
				wifiSsid = ssid;
				wifiKey = key;
				return new byte[4];
			}
		return new byte[] { 1, 0, 0, 0 };
	}

	/** RF pairing of a sensor type: "started" (state 1) at once, a newly heard sensor (state 0) a moment later. */
	void pairSensor(Client c, byte type) throws IOException {
		byte[] r = new byte[16];
		r[5] = type;
		r[7] = 1;
		c.sendIOCtrl(177, r.clone());
		le(r).putInt(0, nextSensorId++);
		r[7] = 0;
		daemon(() -> {
			try {
				Thread.sleep(1500);
				c.sendIOCtrl(177, r);
			} catch (IOException | InterruptedException e) {
			}
		});
	}

	/** Add (active) or delete a sensor: [index:4][id:4][active][type][arm][node][misc][pos][name:18]. */
	byte[] storeSensor(byte[] d) {
		int slot = le(d).getInt(0);
		byte[] r = new byte[32];
		System.arraycopy(d, 4, r, 0, 4);
		r[4] = d[11];
		r[5] = d[9];
		r[6] = d[12];
		if (slot < 0 || slot >= rfSlots.length)
			r[7] = 1;
		else
			rfSlots[slot] = d[8] != 0 ? Arrays.copyOfRange(d, 4, 32) : new byte[28];
		return r;
	}

	/** The RF list: the pan presets in slots 0..2, then the sensors. */
	byte[] rfList() {
		byte[] list = concat(rfSlots);
		System.arraycopy(presetList(), 0, list, 0, 3 * 28);
		return list;
	}

	static byte[] concat(byte[][] parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts)
			b.write(p, 0, p.length);
		return b.toByteArray();
	}

	public boolean recording() {
		return System.currentTimeMillis() < recordUntil;
	}

	// sensor cameras acknowledge video/audio start/stop (192-195) and speaker start/stop (196/197)
	void ack(Client c, int type) throws IOException {
		if (sensorFamily(uid)) c.sendIOCtrl(type, new byte[8]);
	}

	// sensor / RVDP DEVINFO (6): firmware "0640" at 68, SD sizes (KiB) at 144/148, 320x240 at 154, model code at 281
	byte[] sensorInfo() {
		ByteBuffer b = le(new byte[302]);
		b.position(68);
		b.put(firmware.getBytes());
		b.putInt(144, sdTotalMb * 1024).putInt(148, sdFreeMb * 1024).putShort(154, (short) 320).putShort(156, (short) 240);
		b.position(281);
		b.put(model.getBytes(), 0, Math.min(10, model.length()));
		return b.array();
	}

	// 181: three 28-byte preset records [id:4][active][type][arm][node][misc][pos][name:18]
	byte[] presetList() {
		ByteBuffer b = le(new byte[28 * presets.length]);
		for (int i = 0; i < presets.length; i++) {
			b.position(i * 28);
			b.putInt(i).put((byte) (presets[i] ? 1 : 0)).position(i * 28 + 10);
			b.put(("Point " + (i + 1)).getBytes());
		}
		return b.array();
	}

	public void on(int ioctrlType, Handler handler) {
		handlers.put(ioctrlType, handler);
	}

	/** The camera's clock: this machine's time moved to the time the app last set (IOCTRL 53). */
	public long now() {
		return System.currentTimeMillis() + clockOffsetMs;
	}

	byte[] deviceInfo() {
		ByteBuffer b = le(new byte[56]);
		b.put(Arrays.copyOf(model.getBytes(), 16)).position(32);
		b.put(new byte[] { 127, 0, 0, 1 }).putInt(server.getLocalPort()).putInt(sdTotalMb).putInt(sdFreeMb);
		b.put((byte) 0).put((byte) 1);
		return b.array();
	}

	byte[] changePassword(byte[] d) {
		byte[] result = new byte[8];
		if (d.length >= 64 && cString(d, 0, 32).equals(password) && cString(d, 32, 32).length() > 0)
			password = cString(d, 32, 32);
		else
			result[0] = 1;
		return result;
	}

	public static String cString(byte[] d, int off, int max) {
		int n = 0;
		while (n < max && off + n < d.length && d[off + n] != 0)
			n++;
		return new String(d, off, n);
	}

	/** DateTimeRecord.encodeCompact: year (little-endian), month, day, hour, minute, second, local time. */
	static long compactTime(byte[] d) {
		Calendar time = Calendar.getInstance();
		time.clear();
		time.set(le(d).getShort() & 0xffff, d[2] - 1, d[3], d[4], d[5], d[6]);
		return time.getTimeInMillis();
	}

	public static ByteBuffer le(byte[] d) {
		return ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
	}

	public static StandInCamera start(String uid, String password, String model, int port, int searchPort) throws IOException {
		StandInCamera cam = new StandInCamera(uid, password, model);
		cam.server = new ServerSocket();
		cam.server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		synchronized (running) {
			if (running.isEmpty()) {
				search = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), searchPort));
				DatagramSocket s = search;
				daemon(() -> searchLoop(s, running));
			}
			running.add(cam);
		}
		cam.apSearch = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		daemon(() -> searchLoop(cam.apSearch, List.of(cam)));
		daemon(cam::acceptLoop);
		return cam;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public int getSearchPort() {
		return search.getLocalPort();
	}

	/** The search port of this camera's access point: only this camera answers there. */
	public int getApSearchPort() {
		return apSearch.getLocalPort();
	}

	/** The settings that point the app at this camera. */
	public String devicesEntry() {
		return uid + "=127.0.0.1:" + getPort();
	}

	public void stop() {
		synchronized (running) {
			if (running.remove(this) && running.isEmpty())
				search.close();
		}
		apSearch.close();
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Client c : clients)
			c.close();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: StandInCamera UID PASSWORD [MODEL [PORT [SEARCH_PORT]]]");
			System.exit(2);
		}
		StandInCamera cam = start(args[0], args[1], args.length > 2 ? args[2] : "GMAPP3",
				args.length > 3 ? Integer.parseInt(args[3]) : 0, args.length > 4 ? Integer.parseInt(args[4]) : 0);
		System.out.println("-Dpppp.devices=" + cam.devicesEntry() + " -Dsearchdid.target=127.0.0.1:" + cam.getSearchPort()
				+ " (on its access point: -Dsearchdid.target=127.0.0.1:" + cam.getApSearchPort() + ")");
		Thread.currentThread().join(); // serve until killed
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "standin-camera");
		t.setDaemon(true);
		t.start();
	}

	void acceptLoop() {
		try {
			while (true) {
				Client c = new Client(server.accept());
				clients.add(c);
				daemon(c::run);
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	// SearchDID sends "WAI0..."; each camera of cams answers "WAI1" with its UID at 16 and its model at 48
	static void searchLoop(DatagramSocket search, List<StandInCamera> cams) {
		byte[] buf = new byte[128];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				search.receive(p);
				if (p.getLength() < 4 || !new String(buf, 0, 4).equals("WAI0"))
					continue;
				for (StandInCamera cam : cams) {
					byte[] reply = new byte[124];
					System.arraycopy("WAI1".getBytes(), 0, reply, 0, 4);
					System.arraycopy(cam.uid.getBytes(), 0, reply, 16, Math.min(cam.uid.length(), 17));
					System.arraycopy(cam.model.getBytes(), 0, reply, 48, Math.min(cam.model.length(), 16));
					search.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				}
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	static boolean sensorFamily(String uid) {
		return uid.startsWith("CO") || uid.startsWith("DO");
	}

	/** One app session: packets per channel, auth state, session key and the media it is sent. */
	public class Client
	{
		final Socket socket;
		final OutputStream out;
		final ByteArrayOutputStream[] pending = new ByteArrayOutputStream[8];
		final byte[] challenge = new byte[16];
		byte[] sessionKey;
		public boolean authorized;
		byte xorKey = 2;
		volatile int videoGen, audioGen;
		public volatile int camIndex;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
			for (int i = 0; i < 8; i++)
				pending[i] = new ByteArrayOutputStream();
		}

		void run() {
			try {
				if (!sensorFamily(uid))
					sendChallenge();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					int ch = in.readUnsignedByte() & 7;
					byte[] data = new byte[Integer.reverseBytes(in.readInt())];
					in.readFully(data);
					pending[ch].write(data);
					byte[] buf = pending[ch].toByteArray();
					int off = 0;
					while (buf.length - off >= 4 && buf.length - off >= 4 + (le(buf).getInt(off) & 0xFFFFFF)) {
						int n = le(buf).getInt(off) & 0xFFFFFF;
						packet(ch, buf[off + 3] & 0xFF, Arrays.copyOfRange(buf, off + 4, off + 4 + n));
						off += 4 + n;
					}
					pending[ch].reset();
					pending[ch].write(buf, off, buf.length - off);
				}
			} catch (IOException e) {
				// session closed
			} finally {
				close();
			}
		}

		void close() {
			videoGen++;
			clients.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		void packet(int channel, int streamType, byte[] p) throws IOException {
			if (p.length < 16)
				return;
			switch (streamType) {
				case 6: // sensor cameras: the app asks for the challenge
					sendChallenge();
					break;
				case 1: { // auth answer: the challenge encrypted with the password
					byte[] expected = new byte[16];
					byte[] key = password.getBytes();
					AESCodec.AES_Encrypt(128, challenge, 16, key, key.length, expected);
					if (p.length >= 32 && Arrays.equals(expected, Arrays.copyOfRange(p, 16, 32))) {
						sessionKey = new byte[16];
						random.nextBytes(sessionKey);
						byte[] enc = new byte[16];
						AESCodec.AES_Encrypt(128, sessionKey, 16, key, key.length, enc);
						sendAuth(3, enc);
						authorized = true;
					} else {
						sendAuth(4, new byte[0]);
					}
					break;
				}
				case 4: { // IOCTRL: header AES-encrypted with the session key, payload XORed with header[4]
					if (!authorized)
						return;
					byte[] head = new byte[16];
					AESCodec.AES_Decrypt(128, p, 16, sessionKey, 16, head);
					ByteBuffer h = le(head);
					int type = h.getShort(0) & 0xFFFF, size = h.getShort(2) & 0xFFFF;
					if (size + 16 != p.length)
						return;
					byte[] data = Arrays.copyOfRange(p, 16, p.length);
					for (int i = 0; i < size; i++)
						data[i] ^= head[4];
					Handler handler = handlers.get(type);
					try {
						if (handler != null)
							handler.handle(this, data);
					} catch (RuntimeException e) {
						e.printStackTrace(); // a request shorter than its handler reads
					}
					break;
				}
				case 3: { // talk audio: [codec:2] .. [size:4 at 8], payload XORed with [4]
					byte[] head = new byte[16];
					AESCodec.AES_Decrypt(128, p, 16, sessionKey, 16, head);
					if (authorized && le(head).getInt(8) + 16 == p.length) {
						talkCodec = le(head).getShort(0) & 0xFFFF;
						talkBytes += p.length - 16;
					}
					break;
				}
				case 5: { // data (firmware upload): header [8] size, [12] sequence; payload in clear -> on(-5, ..)
					byte[] head = new byte[16];
					AESCodec.AES_Decrypt(128, p, 16, sessionKey, 16, head);
					Handler handler = handlers.get(-5);
					if (authorized && handler != null && le(head).getInt(8) + 16 == p.length)
						handler.handle(this, Arrays.copyOfRange(p, 16, p.length));
					break;
				}
				default:
					break;
			}
		}

		void sendChallenge() throws IOException {
			random.nextBytes(challenge);
			sendAuth(1, challenge);
		}

		void sendAuth(int authType, byte[] data) throws IOException {
			ByteBuffer b = le(new byte[20 + data.length]);
			b.putInt(16 + data.length | 1 << 24).putShort((short) authType).putShort((short) data.length);
			b.position(20);
			b.put(data);
			write(0, b.array());
		}

		public void sendIOCtrl(int type, byte[] data) throws IOException {
			ByteBuffer b = le(new byte[20 + data.length]);
			b.putInt(16 + data.length | 4 << 24).putShort((short) type).putShort((short) data.length);
			byte key = xorKey;
			xorKey = (byte) (xorKey * 5 + 1);
			b.put(key).position(20);
			for (byte x : data)
				b.put((byte) (x ^ key));
			write(0, encryptHeader(b.array()));
		}

		/** A video (2) or audio (3) packet: header [codec:2][online|rec<<4][flag][xor][channel][len:2][size:4][ms:4]. */
		public void sendMedia(int channel, int streamType, int codec, boolean keyFrame, int length, byte[] data) throws IOException {
			ByteBuffer b = le(new byte[20 + data.length]);
			b.putInt(16 + data.length | streamType << 24).putShort((short) codec);
			byte key = xorKey;
			xorKey = (byte) (xorKey * 5 + 1);
			b.put((byte) (Math.min(clients.size(), 15) | (recording() ? 0x10 : 0))).put((byte) (keyFrame ? 0 : 1)).put(key).put((byte) camIndex);
			b.putShort((short) length).putInt(data.length).putInt((int) (System.currentTimeMillis() - started));
			for (byte x : data)
				b.put((byte) (x ^ key));
			write(channel, encryptHeader(b.array()));
		}

		byte[] encryptHeader(byte[] packet) {
			byte[] head = new byte[16];
			AESCodec.AES_Encrypt(128, Arrays.copyOfRange(packet, 4, 20), 16, sessionKey, 16, head);
			System.arraycopy(head, 0, packet, 4, 16);
			return packet;
		}

		void write(int channel, byte[] packet) throws IOException {
			ByteBuffer frame = le(new byte[5 + packet.length]);
			frame.put((byte) channel).putInt(packet.length).put(packet);
			synchronized (out) {
				out.write(frame.array());
				out.flush();
			}
		}

		/** Sends 16-bit PCM (codec 1279) of a 440 Hz tone, 40 ms a packet, on channel 1 until audio stop. */
		public void startAudio() {
			int gen = ++audioGen, rate = sensorFamily(uid) ? 16000 : 8000;
			daemon(() -> {
				byte[] pcm = new byte[rate / 25 * 2];
				long n = 0;
				try {
					while (gen == audioGen) {
						ByteBuffer b = le(pcm);
						for (int i = 0; i < pcm.length / 2; i++)
							b.putShort((short) (Math.sin(2 * Math.PI * 440 * n++ / rate) * 8000));
						sendMedia(1, 3, 1279, true, 0, pcm);
						Thread.sleep(40);
					}
				} catch (IOException | InterruptedException e) {
					// session closed
				}
			});
		}

		/** Sends key frames (a solid picture whose colour changes each frame, its size and rate from quality) on channel until video stop. */
		public void startVideo(int channel, int cam) {
			camIndex = cam;
			int gen = ++videoGen;
			daemon(() -> {
				H264Encoder encoder = H264Encoder.createH264Encoder();
				try {
					while (gen == videoGen) {
						boolean large = quality <= 2;
						sendMedia(channel, 2, 3, true, 0, keyFrame(encoder, (frameNo++ * 0.7) % (2 * Math.PI), large ? 1280 : 320, large ? 720 : 240));
						Thread.sleep(large ? 1000 : 200);
					}
				} catch (IOException | InterruptedException e) {
					// session closed
				}
			});
		}
	}
}
