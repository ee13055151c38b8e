package com.zalririx.all.messaging.api;

/**
 * Thrown by the ESB client when a configuration, connection or EMS operation fails.
 */
public class ESBClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public ESBClientException(String message) {
		super(message);
	}

	public ESBClientException(Throwable cause) {
		super(cause);
	}
}
