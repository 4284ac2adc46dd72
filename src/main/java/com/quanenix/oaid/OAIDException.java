/*
 * Unchecked exception for OAID failures, carrying a message or a wrapped cause.
 */
package com.quanenix.oaid;

public final class OAIDException extends RuntimeException {

    public OAIDException(String message) {
        super(message);
    }

    public OAIDException(Throwable cause) {
        super(cause);
    }
}
