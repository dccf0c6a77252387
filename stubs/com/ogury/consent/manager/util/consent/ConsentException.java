// Stand-in for Ogury's SDK (no registry serves it): the error that ConsentManager hands to its listener.
package com.ogury.consent.manager.util.consent;

public class ConsentException extends Exception {
    private final String type;

    public ConsentException(String type, String message) {
        super(message);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
