package com.zalririx.all.messaging.api;

/**
 * Information about the ESBClient's activity and current state: the last event reported on its
 * connection and when it was reported.
 */
public interface ESBClientStatus {

	String getLastReportedTime();

	String getLastReportedMessage();
}
