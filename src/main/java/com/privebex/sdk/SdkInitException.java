package com.privebex.sdk;

/** Init failure carrying an error code such as CONFIG_INVALID or MERGE_RULE_INVALID. */
public class SdkInitException extends RuntimeException {
    private final String errorCode;

    public SdkInitException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
