/*
 * Kinds of device that can appear as the source of a DeviceEvent.
 */
package com.zenrelin.device;

public enum DeviceType {
    UNKNOWN(0x0),
    DOOR_SENSOR(0x1),
    MOTION_SENSOR(0x2),
    REMOTE_KEY(0x3),
    SIREN(0x4),
    POWER_SWITCH(0x5),
    IPCAM(0x6);

    private final long code;

    private DeviceType(long code) {
        this.code = code;
    }
}
