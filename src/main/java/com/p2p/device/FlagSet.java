/*
 * Holds seven flag bytes copied in order from buf[0] to buf[6], and any nonzero byte counts as
 * enabled. parse does no null or length check, so the buffer must hold at least 7 bytes.
 */
package com.p2p.device;

public class FlagSet {
	byte motion;
	byte sound;
	byte record;
	byte alarm;
	byte ptz;
	byte led;
	byte hd;

	public FlagSet() {
		motion = 0;
		sound = 0;
		record = 0;
		alarm = 0;
		ptz = 0;
		led = 0;
		hd = 0;
	}

	public void parse(byte[] buf) {
		motion = buf[0];
		sound = buf[1];
		record = buf[2];
		alarm = buf[3];
		ptz = buf[4];
		led = buf[5];
		hd = buf[6];
	}

	public boolean isMotionEnabled() {
		return motion != 0;
	}

	public boolean isSoundEnabled() {
		return sound != 0;
	}

	public boolean isRecordEnabled() {
		return record != 0;
	}

	public boolean isAlarmEnabled() {
		return alarm != 0;
	}

	public boolean isPtzEnabled() {
		return ptz != 0;
	}
}
