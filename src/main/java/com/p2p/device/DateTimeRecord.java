/*
 * Decodes an 8-byte date-time record into fields: a little-endian year, then month, day, weekday,
 * hour, minute and second. It turns those fields into epoch milliseconds in the local zone or GMT
 * and formats them to the minute. Static helpers encode the same fields into the 8-byte layout or
 * into a 7-byte layout without the weekday.
 */
package com.p2p.device;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeRecord {
    public short year;
    public byte month;
    public byte day;
    public byte weekday;
    public byte hour;
    public byte minute;
    public byte second;

    public DateTimeRecord(byte[] data) {
        this.year = ByteUtils.readShort(data, 0);
        this.month = data[2];
        this.day = data[3];
        this.weekday = data[4];
        this.hour = data[5];
        this.minute = data[6];
        this.second = data[7];
    }

    /**
     * True once the record, read as local time, lies before the current clock.
     */
    public boolean isExpired() {
        return this.toMillis(false) < Calendar.getInstance().getTimeInMillis();
    }

    public long toMillis(boolean gmt) {
        if (gmt) {
            Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
            // The month byte goes straight into Calendar.set, whose months count from 0.
            // Milliseconds are not cleared, so they keep the current instant's value.
            gmtCalendar.set(year, month, day, hour, minute, second);
            return gmtCalendar.getTimeInMillis();
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day, hour, minute, second);
            return calendar.getTimeInMillis();
        }
    }

    /**
     * Always renders in the default zone, so with gmt true a GMT record is shown converted to
     * local time.
     */
    public String formatDateTime(boolean gmt) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(this.toMillis(gmt));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(calendar.getTime());
    }

    public static byte[] encodeWithWeekday(int year, int month, int day, int weekday, int hour, int minute, int second) {
        byte[] data = new byte[8];
        System.arraycopy(ByteUtils.shortToBytes((short) year), 0, data, 0, 2);
        data[2] = (byte) month;
        data[3] = (byte) day;
        data[4] = (byte) weekday;
        data[5] = (byte) hour;
        data[6] = (byte) minute;
        data[7] = (byte) second;
        return data;
    }

    /**
     * The year is stored low byte first. For example, year 258 gives bytes 2 and 1, followed by
     * month, day, hour, minute and second.
     */
    public static byte[] encodeCompact(int year, int month, int day, int hour, int minute, int second) {
        return new byte[]{(byte) (year & 255), (byte) (year >> 8 & 255), (byte) month, (byte) day, (byte) hour, (byte) minute, (byte) second};
    }


}
