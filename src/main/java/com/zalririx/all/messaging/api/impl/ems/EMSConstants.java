package com.zalririx.all.messaging.api.impl.ems;

/**
 * Constants of the EMS implementation: destination types and the JMS property names that carry
 * the ESB message ids and the reply-to destination.
 */
public class EMSConstants {

	public static final int DESTINATION_TYPE_QUEUE = 1;

	public static final int DESTINATION_TYPE_TOPIC = 2;

	/**
	 * JMS property that holds the ESB message id.
	 */
	public static final String ESB_MESSAGE_UUID = "ESB_MESSAGE_UUID";

	/**
	 * JMS property that holds the ESB correlation id.
	 */
	public static final String ESB_MESSAGE_CORREL_UUID = "ESB_MESSAGE_CORREL_UUID";

	/**
	 * JMS property that holds the name of the queue to reply to.
	 */
	public static final String ESB_REPLY_TO_DESTINATION = "ESB_REPLY_TO_DEST";

	/**
	 * Pause in ms after a JMS error, so that the connection's exception listener can see a lost
	 * connection first.
	 */
	public static final long JMS_EXCP_PROP_DELAY = 500;
}
