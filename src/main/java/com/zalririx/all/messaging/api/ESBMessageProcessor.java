package com.zalririx.all.messaging.api;

import com.zalririx.all.messaging.message.ESBMessage;

/**
 * Handles the messages read from the "IN" destination by
 * {@link ESBClient#startMessageConsumer(ESBMessageProcessor)}.
 */
public interface ESBMessageProcessor {

	/**
	 * @param message the message received
	 * @return true to commit the message, false to roll it back so that it is redelivered
	 */
	boolean processMessage(ESBMessage message);
}
