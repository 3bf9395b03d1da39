package com.zensadex.wifire.core;

/**
 * Error reported by the SDK, carrying one of the {@link ErrorCodes} (or an HTTP status). It is
 * unchecked, so it may be thrown from methods that declare nothing.
 */
public class WiFireException extends RuntimeException {

    private final int errorCode;

    public WiFireException(String message) {
        this(message, ErrorCodes.UNKNOWN_ERROR);
    }

    public WiFireException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
