/*
 * STAND-IN for TIBCO EMS's client class com.tibco.tibjms.Tibjms, whose jar is not served.
 * It holds only the static members that the ESB client calls: the connection settings are kept in
 * static fields, and calculateMessageSize computes a message's size from its text and properties.
 */
package com.tibco.tibjms;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

public final class Tibjms {

	static String connectAttempts;
	static String reconnectAttempts;
	static int connectAttemptTimeout;
	static int reconnectAttemptTimeout;
	static boolean exceptionOnFTSwitch;

	private Tibjms() {
	}

	public static void setConnectAttempts(String attempts) {
		connectAttempts = attempts;
	}

	public static void setReconnectAttempts(String attempts) {
		reconnectAttempts = attempts;
	}

	public static void setConnectAttemptTimeout(int timeout) {
		connectAttemptTimeout = timeout;
	}

	public static void setReconnectAttemptTimeout(int timeout) {
		reconnectAttemptTimeout = timeout;
	}

	public static void setExceptionOnFTSwitch(boolean exceptionOnSwitch) {
		exceptionOnFTSwitch = exceptionOnSwitch;
	}

	/**
	 * @return the size in bytes (UTF-8) of the message's text and of its properties' names and values
	 */
	public static int calculateMessageSize(Message message) throws JMSException {
		int size = 0;
		if (message instanceof TextMessage && ((TextMessage) message).getText() != null) {
			size += utf8Length(((TextMessage) message).getText());
		}
		for (Enumeration<?> names = message.getPropertyNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			size += utf8Length(name) + utf8Length(String.valueOf(message.getObjectProperty(name)));
		}
		return size;
	}

	private static int utf8Length(String s) {
		return s.getBytes(StandardCharsets.UTF_8).length;
	}
}
