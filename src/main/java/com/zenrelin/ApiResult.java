/*
 * Outcomes reported by the login and enrollment calls, each carrying a fixed numeric code set by
 * its constructor.
 */
package com.zenrelin;

public enum ApiResult {
    SUCCESS(0),
    WRONG_ID_OR_PASSWORD(1),
    EXPIRED_ACCOUNT(2),
    HTTP_FAIL(3),
    ENROLLER_BY_USER(4),
    ENROLLER_BY_OTHERS(5),
    ENROLL_FAIL(6),
    INVALID_DID(7),
    FAIL(10000);
    ApiResult(final long value) {
        this.value = value;
    }
    private final long value;

}
