package com.zalririx.all.messaging.api;

/**
 * Thrown when no message arrives on a destination before the read timeout passes.
 */
public class MessageReadTimeoutException extends ESBClientException {

	private static final long serialVersionUID = 1L;

	public MessageReadTimeoutException(String message) {
		super(message);
	}
}
