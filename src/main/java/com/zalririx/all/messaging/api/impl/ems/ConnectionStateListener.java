package com.zalririx.all.messaging.api.impl.ems;

import com.zalririx.all.messaging.api.ESBClientStatus;
import com.zalririx.all.messaging.api.impl.ESBClientStatusImpl;

import java.util.Date;
import java.util.logging.Logger;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

/**
 * Reports a failure of an EMS connection into the status of the client that owns it.
 */
public class ConnectionStateListener implements ExceptionListener {
	private static final Logger log = Logger.getLogger("com.zalririx.all.messaging.api.impl.ems");

	private EMSConnection emsConnection;

	public ConnectionStateListener(EMSConnection emsConnection) {
		this.emsConnection = emsConnection;
	}

	public void onException(JMSException exception) {
		log.warning("EMS connection exception: " + exception);
		// A listener's own connection has no status to report into.
		ESBClientStatus status = emsConnection.getConnectionStatus();
		if (status instanceof ESBClientStatusImpl) {
			((ESBClientStatusImpl) status).setLastReportedMessage(exception.toString());
			((ESBClientStatusImpl) status).setLastReportedTime(new Date().toString());
		}
	}
}
