package com.zensadex.wifire.core;

/**
 * Thrown when a precondition fails before a connection or a login is started.
 */
public class WiFireInitException extends Exception {

    private final int errorCode;

    public WiFireInitException(String message) {
        this(message, ErrorCodes.UNKNOWN_ERROR);
    }

    public WiFireInitException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
