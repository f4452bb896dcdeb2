/*
 * Timestamped record of something a device reported, with flags, level and priority, ordered
 * newest first when sorted.
 */
package com.zenrelin.device;

import java.util.Date;

public class DeviceEvent implements Comparable {

    private String title;
    private String source;
    private String kind;
    private Date date;
    private DeviceType device;

    private int flags = 0;
    private int level = 0;
    private int priority = 0;

    public Date getDate() {
        return date;
    }

    /**
     * Casts its argument, so comparing with anything but a DeviceEvent throws ClassCastException.
     */
    @Override
    public int compareTo(Object second) {
        return compareByTime((DeviceEvent) second);
    }

    public DeviceEvent(DeviceType device, String title, String source, String kind, Date date) {
        setDevice(device);
        setTitle(title);
        setSource(source);
        setKind(kind);
        setDate(date);
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setDevice(DeviceType device) {
        this.device = device;
    }

    /**
     * Compares the other event's time with this one, reversing the natural order. With this at 100
     * ms and second at 200 ms the result is 1, so the later event sorts first. Both dates must be
     * non-null.
     */
    public int compareByTime(DeviceEvent second) {
        return Long.compare(second.getDate().getTime(), getDate().getTime());
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
