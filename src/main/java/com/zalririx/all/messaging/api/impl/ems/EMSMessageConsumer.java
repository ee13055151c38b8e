package com.zalririx.all.messaging.api.impl.ems;

import com.zalririx.all.messaging.api.ESBClientException;
import com.zalririx.all.messaging.api.MessageReadTimeoutException;
import com.zalririx.all.messaging.api.impl.ESBImplUtil;
import com.zalririx.all.messaging.message.ESBMessage;
import com.zalririx.all.messaging.message.ESBMessageException;
import com.zalririx.all.messaging.message.ESBMessageFactory;
import com.zalririx.all.messaging.message.impl.ESBMessageImpl;

import java.util.Objects;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * <p>Synchronous EMS consumer that can receive requests or responses.</p>
 */
public class EMSMessageConsumer {
	/**
	 * Synchronous consumer on one transacted session; every message read is committed at once.
	 */
	private EMSConnection emsConnection;
	private String destinationName;
	private Destination destination;
	private Session session;
	private MessageConsumer consumer;
	private MessageConsumer consumerWithSelector;
	
	/**
	 * <p>Create a consumer that can receive either requests or responses on a queue.</p>
	 * @param emsQueueConnection
	 * @throws ESBClientException
	 */
	public EMSMessageConsumer(EMSConnection emsQueueConnection) throws ESBClientException {
		this.emsConnection = emsQueueConnection;
		
		try {
			this.session = emsConnection.createSession();
			// The shared connection is started so that receive calls return messages.
			emsConnection.startConnection();
		} catch (JMSException e) {
			// Sleep for a moment to allow the connection's exception listener to detect the loss of the connection.
			try {
				// The pause lets the connection's exception listener see a lost connection before
				// the caller gets the error.
				Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY);
			} catch (Exception ex) {}	
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
	}

	/**
	 * <p>Sets the destination for this consumer and creates the consumer on it, closing any
	 * previously created consumer.</p>
	 * 
	 * @param destinationName the name of the destination to use
	 * @param destinationType EMSConstants.DESTINATION_TYPE_QUEUE or EMSConstants.DESTINATION_TYPE_TOPIC
	 * @throws ESBClientException
	 */
	public void setDestination(String destinationName, int destinationType) throws ESBClientException {
		// Only queue or topic codes are accepted; any other value fails before the session is
		// touched.
		if (destinationType != EMSConstants.DESTINATION_TYPE_QUEUE &&
				destinationType != EMSConstants.DESTINATION_TYPE_TOPIC) {
			throw new ESBClientException("Invalid destination supplied. Valid values are " +
					"EMSConstants.DESTINATION_TYPE_QUEUE or EMSConstants.DESTINATION_TYPE_TOPIC");
		}
		
		try {
			this.destinationName = destinationName;
			if (destinationType == EMSConstants.DESTINATION_TYPE_QUEUE) {
				this.destination = this.session.createQueue(this.destinationName);
			}
			else {
				this.destination = this.session.createTopic(this.destinationName);
			}
			// Both consumers are replaced; the one for a selector is made again on its next read.
			if (consumer != null) {
				this.consumer.close();
			}
			if (consumerWithSelector != null) {
				this.consumerWithSelector.close();
				this.consumerWithSelector = null;
			}
			
			this.consumer = this.session.createConsumer(destination);
		} catch (JMSException jmse) {
			// Sleep for a moment to allow the connection's exception listener to detect the loss of the connection.
			try {
				Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY);
			} catch (Exception e) {}
			throw new ESBClientException(ESBImplUtil.stackTraceToString(jmse));	

		}
	}

	/**
	 * <p>Receive the next request or response from the configured destination.</p>
	 * 
	 * @return the ESBMessage object that will contain the payload.
	 * @throws ESBClientException
	 */
	public ESBMessage readMessage() throws ESBClientException {
		// A timeout of 0 makes receive block until a message arrives, so this call waits with no
		// limit.
		return readMessage(0);
	}
	
	/**
	 * <p>Receive the next request or response from the configured destination.</p>
	 * 
	 * @param timeout the time to wait for a message before the call will terminate.
	 * @return the ESBMessage object that will contain the payload.
	 * @throws ESBClientException
	 */
	public ESBMessage readMessage(long timeout) throws ESBClientException {
		try {

			// A message that is not a TextMessage raises ClassCastException, which neither catch
			// block handles.
			TextMessage msg = (TextMessage) this.consumer.receive(timeout);
						

			// A null result from receive means the timeout passed with no message, so a
			// MessageReadTimeoutException is thrown. No commit is made in that case.
			if (msg == null) {
				throw new MessageReadTimeoutException("No message received after waiting for "+timeout+" ms");
			}
			
			
			try {
				ESBMessage message = ESBMessageFactory.createESBMessage(msg.getText());
				
				// set the reply to destination so it can be used if this is a request.
				((ESBMessageImpl)message).setReplyToDestination(msg.getStringProperty(EMSConstants.ESB_REPLY_TO_DESTINATION));
				
				// Check if this message is a redelivery
				if (msg.getJMSRedelivered()) {
					((ESBMessageImpl)message).setIsRedelivered(true);
				}
				
				// The commit removes the message from the destination. If parsing throws first, the
				// message is rolled back onto the destination.
				this.session.commit();
				
				return message;
				
			} catch (ESBMessageException e) {
				this.session.rollback();
				throw new ESBClientException(e);
			}
		} catch (JMSException jmse) {
			// Sleep for a moment to allow the connection's exception listener to detect the loss of the connection.
			try {
				Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY);
			} catch (Exception e) {}
			throw new ESBClientException(ESBImplUtil.stackTraceToString(jmse));	

		} 
	}
	
	/**
	 * <p>Receive the next request or response from the configured destination using the specified selector.</p>
	 * 
	 * @param timeout the time to wait for a message before the call will terminate.
	 * @param selector the message selector to use
	 * @return the ESBMessage object that will contain the payload.
	 * @throws ESBClientException
	 */
	public ESBMessage readMessage(long timeout, String selector) throws ESBClientException {
		try {
			// The selector consumer is made lazily and rebuilt only when the selector text differs
			// from the one in use.
			if (this.consumerWithSelector == null) {
				this.consumerWithSelector = this.session.createConsumer(this.destination, selector);
			}
			else {
				// Is the current selector in use the selector needed now
				String currentSelector = this.consumerWithSelector.getMessageSelector();
				
				// A consumer built with a null selector may report null here.
				if (!Objects.equals(currentSelector, selector)) {
					this.consumerWithSelector.close();
					this.consumerWithSelector = this.session.createConsumer(this.destination, selector);
				}			
			}

			TextMessage msg = (TextMessage) this.consumerWithSelector.receive(timeout);
						

			if (msg == null) {
				throw new MessageReadTimeoutException("No message received after waiting for "+timeout+" ms");
			}
			
			
			try {
				ESBMessage message = ESBMessageFactory.createESBMessage(msg.getText());
				
				// set the reply to destination so it can be used if this is a request.
				((ESBMessageImpl)message).setReplyToDestination(msg.getStringProperty(EMSConstants.ESB_REPLY_TO_DESTINATION));
				if (msg.getJMSRedelivered()) {
					((ESBMessageImpl)message).setIsRedelivered(true);
				}
				this.session.commit();
				
				return message;
				
			} catch (ESBMessageException esbme) {
				this.session.rollback();
				throw new ESBClientException(esbme);
			}
		} catch (JMSException jmse) {
			// Sleep for a moment to allow the connection's exception listener to detect the loss of the connection.
			try {
				Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY);
			} catch (Exception e) {}
			throw new ESBClientException(ESBImplUtil.stackTraceToString(jmse));	

		} 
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
