/*
 * Notified when a device command or read fails with an error code.
 */
package com.zenrelin.device;

public interface ErrorListener {
    void onError(ErrorCode errorCode);
}
