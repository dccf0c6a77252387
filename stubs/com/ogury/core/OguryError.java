// Stand-in for Ogury's SDK (no registry serves it): the error that the choice manager hands to its listener.
package com.ogury.core;

public class OguryError extends Exception {
    private final int errorCode;

    public OguryError(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
