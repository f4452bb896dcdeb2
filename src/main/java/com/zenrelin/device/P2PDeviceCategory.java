/*
 * Lists the two categories a P2P device can take, unknown first.
 */
package com.zenrelin.device;

public enum P2PDeviceCategory {
    JSW_P2P_DEVICE_UNKNOWN,
    JSW_P2P_DEVICE_IPCAM
}
