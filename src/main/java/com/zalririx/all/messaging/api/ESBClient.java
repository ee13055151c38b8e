package com.zalririx.all.messaging.api;

import com.zalririx.all.messaging.message.ESBMessage;
import com.zalririx.all.messaging.message.ExceptionNotification;
import com.zalririx.all.messaging.message.LogInfo;
import com.zalririx.all.messaging.message.PayloadIdentifier;

import java.util.Iterator;

/**
 * The interface that applications program to in order to build ESB messages and to exchange them
 * with the ESB. See {@link com.zalririx.all.messaging.api.impl.ESBClientImpl} for the behaviour of
 * each method.
 */
public interface ESBClient {

	Iterator<ESBMessage> browseSuspended() throws ESBClientException;

	ESBMessage receive(int timeout) throws ESBClientException;

	ESBMessage receive(String correlationid, int timeout) throws ESBClientException;

	ESBMessage receiveSuspended(int timeout) throws ESBClientException;

	ESBMessage receiveSuspended(String messageuid, int timeout) throws ESBClientException;

	void request(ESBMessage request) throws ESBClientException;

	void respond(ESBMessage request, ESBMessage response) throws ESBClientException;

	ESBMessage sendAwaitResponse(ESBMessage request, int timeout) throws ESBClientException;

	void startMessageConsumer(ESBMessageProcessor messageProcessor) throws ESBClientException;

	void stopMessageConsumer() throws ESBClientException;

	void sendRaw(String payload, String uuid) throws ESBClientException;

	void send(ESBMessage message) throws ESBClientException;

	void notify(ExceptionNotification notification) throws ESBClientException;

	void notify(ExceptionNotification notification, ESBMessage triggerMessage, boolean supress)
			throws ESBClientException;

	void suspendMessage(ESBMessage message) throws ESBClientException;

	void suspendMessage(ESBMessage message, String reason) throws ESBClientException;

	void log(LogInfo logInfo) throws ESBClientException;

	ESBMessage createMessage() throws ESBClientException;

	ESBMessage createMessage(PayloadIdentifier payloadId, String xmlPayload) throws ESBClientException;

	ESBClientStatus getClientStatus();

	void terminate();
}
