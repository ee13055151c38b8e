package com.zalririx.all.messaging.message;

/**
 * Thrown when an ESB message cannot be built, changed, serialized or parsed.
 */
public class ESBMessageException extends Exception {

    private static final long serialVersionUID = 1L;

    public ESBMessageException(String message) {
        super(message);
    }

    public ESBMessageException(Throwable cause) {
        super(cause);
    }

    public ESBMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
