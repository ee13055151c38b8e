package com.zalririx.all.messaging.api.impl.ems;

import com.zalririx.all.messaging.api.ESBClientException;
import com.zalririx.all.messaging.api.impl.ESBImplUtil;
import com.zalririx.all.messaging.message.ESBMessage;
import com.zalririx.all.messaging.message.ESBMessageFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * <p>Browses a queue without taking its messages, on an auto ack session.</p>
 */
public class EMSDestinationBrowser {
	private Session session;
	private Queue queue;

	public EMSDestinationBrowser(EMSConnection emsConnection, String queueName) throws ESBClientException {
		try {
			this.session = emsConnection.createAutoAckSession();
			this.queue = this.session.createQueue(queueName);
		} catch (JMSException e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
	}

	/**
	 * <p>Returns the messages on the queue now, each parsed into an ESBMessage.</p>
	 *
	 * @return an Iterator of ESBMessage objects
	 * @throws ESBClientException
	 */
	public Iterator<ESBMessage> browse() throws ESBClientException {
		List<ESBMessage> messages = new ArrayList<ESBMessage>();
		try {
			QueueBrowser browser = this.session.createBrowser(this.queue);
			try {
				Enumeration<?> e = browser.getEnumeration();
				while (e.hasMoreElements()) {
					messages.add(ESBMessageFactory.createESBMessage(((TextMessage) e.nextElement()).getText()));
				}
			} finally {
				browser.close();
			}
		} catch (Exception e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
		return messages.iterator();
	}

	/**
	 * <p>Close the session.</p>
	 *
	 * @throws JMSException
	 */
	public void close() throws JMSException {
		this.session.close();
	}
}
