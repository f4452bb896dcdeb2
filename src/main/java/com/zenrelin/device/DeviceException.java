/*
 * Checked exception carrying the ErrorCode that explains why a device command failed.
 */
package com.zenrelin.device;

public class DeviceException extends Exception {

    private final ErrorCode errorCode;

    public DeviceException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
