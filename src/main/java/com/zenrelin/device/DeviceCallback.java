/*
 * Receives a device's connection results and its model report.
 */
package com.zenrelin.device;

public interface DeviceCallback {
    void onConnected(Device device);

    void onConnectFailed(Device device, ErrorCode errorCode);

    void onModelReceived(Device device);
}
