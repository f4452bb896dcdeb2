/*
 * Connection phases a device moves through, each with a numeric code.
 */
package com.zenrelin.device;

public enum ConnectionState {
    NULL(0x0),
    READY(0x1),
    LIVE_STREAMING(0x2),
    PLAYBACK(0x3);

    int value;

    ConnectionState(int value) {
        this.value = value;
    }
}
