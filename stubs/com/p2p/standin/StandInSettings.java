// Stand-in for the camera's settings (part of the stand-in camera, StandInCamera installs it): the admin login and
// password, arm/disarm and siren, rename, the time stamp (OSD), the motion mask, the advanced settings (video, detect
// mode, time zone), restart and the firmware upload. Every value set is stored and read back by the matching get.
package com.p2p.standin;

import com.p2p.standin.StandInCamera.Client;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class StandInSettings
{
	public volatile String adminPassword = "123456";
	public volatile String name = "";
	public volatile boolean armed;
	public volatile int sirenLevel = 2, sirenTime = 1;
	public volatile byte[] osd = { 1, 3, 0, 1, 0, 0, 0, 0 }; // [enabled, position, colour, font size, format]
	public volatile int mask = 0x1FFFFFF; // motion mask, one bit per cell of 5 x 5
	public volatile byte[] video = { 2, 2, 0, 0, 0, 0, 0, 0 }; // [quality code, brightness, flip code, environment]
	public volatile byte[] detect = { 1, 50, 30, 0, 0, 0, 0, 0 }; // [mode, day %, night %]
	public volatile byte[] timeZone = { 29, 0, 0, 0, 0, 0, 0, 0 }; // [index, daylight saving]
	public volatile int restarts;
	volatile Client admin;
	final ByteArrayOutputStream upload = new ByteArrayOutputStream();
	volatile int uploadSize = -1;

	static void install(StandInCamera cam) {
		StandInSettings s = new StandInSettings();
		cam.settings = s;
		cam.on(81, (c, d) -> s.name = StandInCamera.cString(d, 16, 32)); // LoginRecord [user:16][name]
		cam.on(47, (c, d) -> c.sendIOCtrl(48, s.login(cam, c, StandInCamera.cString(d, 0, 32))));
		cam.on(49, (c, d) -> c.sendIOCtrl(50, s.changeAdmin(StandInCamera.cString(d, 0, 32), StandInCamera.cString(d, 32, 32))));
		cam.on(186, (c, d) -> c.sendIOCtrl(187, s.arm(c, d)));
		cam.on(188, (c, d) -> c.sendIOCtrl(189, s.armState(true)));
		cam.on(114, (c, d) -> c.sendIOCtrl(115, s.osd.clone()));
		cam.on(116, (c, d) -> s.osd = d.clone());
		cam.on(160, (c, d) -> { // set (IntPair, 16 bytes) and get: 161 / 163 carry the mask
			s.mask = StandInCamera.le(d).getInt(0);
			c.sendIOCtrl(161, s.maskBytes());
		});
		cam.on(162, (c, d) -> c.sendIOCtrl(163, s.maskBytes()));
		cam.on(33, (c, d) -> c.sendIOCtrl(34, s.video.clone()));
		cam.on(35, (c, d) -> s.video = d.clone());
		cam.on(67, (c, d) -> c.sendIOCtrl(68, s.detect.clone()));
		cam.on(69, (c, d) -> s.detect = d.clone());
		cam.on(83, (c, d) -> c.sendIOCtrl(84, s.timeZone.clone()));
		cam.on(85, (c, d) -> s.timeZone = d.clone());
		cam.on(71, (c, d) -> { // restart: answer, then drop every session
			c.sendIOCtrl(72, new byte[4]);
			s.restart(cam);
		});
		cam.on(110, (c, d) -> { // firmware upload [size:4]: ready (111 [0]=0, [4]=0), then data packets
			s.upload.reset();
			s.uploadSize = StandInCamera.le(d).getInt(0);
			c.sendIOCtrl(111, new byte[8]);
		});
		cam.on(-5, (c, d) -> { // a data packet of the upload; all of it: stored (111 [4]=1), then restart
			if (s.uploadSize < 0)
				return;
			s.upload.write(d, 0, d.length);
			if (s.upload.size() < s.uploadSize)
				return;
			byte[] fw = s.upload.toByteArray();
			boolean ok = fw.length == s.uploadSize && new String(fw, 0, 7).equals("OV788FW");
			if (ok)
				cam.firmware = new String(fw, 7, 4);
			s.uploadSize = -1;
			c.sendIOCtrl(111, new byte[] { (byte) (ok ? 0 : 1), 0, 0, 0, (byte) (ok ? 1 : 0), 0, 0, 0 });
			if (ok)
				s.restart(cam);
		});
	}

	/** 48: [0] 0 ok; else [1] 0 wrong password, 1 settings held by another session. */
	synchronized byte[] login(StandInCamera cam, Client c, String pwd) {
		byte[] r = new byte[8];
		if (admin != null && admin != c && cam.clients.contains(admin)) {
			r[0] = 1;
			r[1] = 1;
		} else if (pwd.equals(adminPassword)) {
			admin = c;
		} else {
			r[0] = 1;
		}
		return r;
	}

	synchronized byte[] changeAdmin(String old, String pwd) {
		if (!old.equals(adminPassword) || pwd.length() == 0)
			return new byte[] { 1, 0, 0, 0, 0, 0, 0, 0 };
		adminPassword = pwd;
		return new byte[8];
	}

	/** 186 ControlState: [0] arm, [12..] admin password; without a password (admin session) [1] siren level, [2] time. */
	synchronized byte[] arm(Client c, byte[] d) {
		String pwd = StandInCamera.cString(d, 12, 32);
		boolean ok = pwd.length() > 0 ? pwd.equals(adminPassword) : c == admin;
		if (ok && pwd.length() > 0)
			armed = d[0] == 1;
		else if (ok) {
			sirenLevel = d[1];
			sirenTime = d[2];
		}
		return armState(ok);
	}

	/** ControlState reply: [0] armed, [1] siren level, [2] siren time, [12] 0 = the change was made. */
	byte[] armState(boolean changed) {
		byte[] r = new byte[16];
		r[0] = (byte) (armed ? 1 : 0);
		r[1] = (byte) sirenLevel;
		r[2] = (byte) sirenTime;
		r[12] = (byte) (changed ? 0 : 1);
		return r;
	}

	byte[] maskBytes() {
		return ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(mask).putInt(mask).array();
	}

	void restart(StandInCamera cam) {
		restarts++;
		admin = null;
		for (Client c : cam.clients)
			c.close();
	}
}
