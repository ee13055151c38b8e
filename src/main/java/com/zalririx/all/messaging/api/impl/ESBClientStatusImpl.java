package com.zalririx.all.messaging.api.impl;

import com.zalririx.all.messaging.api.ESBClientStatus;

/**
 * Holds the last event reported on a client's connection and the time it was reported.
 */
public class ESBClientStatusImpl implements ESBClientStatus {

	private String lastReportedTime;
	private String lastReportedMessage;

	public String getLastReportedTime() {
		return lastReportedTime;
	}

	public void setLastReportedTime(String lastReportedTime) {
		this.lastReportedTime = lastReportedTime;
	}

	public String getLastReportedMessage() {
		return lastReportedMessage;
	}

	public void setLastReportedMessage(String lastReportedMessage) {
		this.lastReportedMessage = lastReportedMessage;
	}
}
