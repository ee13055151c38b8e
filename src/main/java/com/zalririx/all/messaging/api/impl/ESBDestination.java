package com.zalririx.all.messaging.api.impl;

/**
 * The destination types that the properties file may name.
 */
public class ESBDestination {

	/**
	 * Destination type of a queue; any other type is a topic.
	 */
	public static final String JMSTYPE_QUEUE = "queue";
}
