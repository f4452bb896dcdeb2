/*
 * Error codes for device operations, with a mapping from the P2P library's integer results.
 */
package com.zenrelin.device;

public enum ErrorCode {

    UNKNOWN(-1),
    SUCCESS(0),

    CONNECT_FAIL(0x10),
    NO_SUCH_DEVICE(0x11),
    DEVICE_NOT_ONLINE(0x12),
    TIMEOUT(0x13),
    SESSION_CLOSED_TIMEOUT(0x14),
    SESSION_CLOSED_REMOTE(0x15),
    SESSION_CLOSED_CALLED(0x16),
    INVALID_SESSION_HANDLE(0x17),
    SESSION_CHECK_FAIL(0x18),
    AUTH_FAIL(0x19),
    INVALID_ID(0x20),

    RESULT_MAX(10000);

    long code;

    ErrorCode(long code) {
        this.code = code;
    }

    /**
     * Any zero or positive result counts as SUCCESS. Negative results map by value: -3 gives
     * TIMEOUT and -6 gives DEVICE_NOT_ONLINE, while an unlisted negative such as -99 gives
     * UNKNOWN.
     */
    public static ErrorCode fromCode(int code) {
        if (code >= 0) {
            return ErrorCode.SUCCESS;
        }

        switch (code) {
            case 0:
                return ErrorCode.SUCCESS;

            case -14:
                return ErrorCode.SESSION_CLOSED_CALLED;
            case -12:
                return ErrorCode.SESSION_CLOSED_REMOTE;
            case -11:
                return ErrorCode.INVALID_SESSION_HANDLE;
            case -6:
                return ErrorCode.DEVICE_NOT_ONLINE;
            case -3:
                return ErrorCode.TIMEOUT;

            default:
                return ErrorCode.UNKNOWN;
        }
    }

    /**
     * Turns a failed library result into a DeviceException so callers can propagate it; for
     * example, -12 throws with SESSION_CLOSED_REMOTE.
     */
    public static void throwIfFailed(int code) throws DeviceException {
        ErrorCode cmd = fromCode(code);
        if (cmd != ErrorCode.SUCCESS) {
            throw new DeviceException(cmd, "PPPP Command fail" + cmd.toString());
        }
    }
}
