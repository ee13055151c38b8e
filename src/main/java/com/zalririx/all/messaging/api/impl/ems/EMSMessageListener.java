package com.zalririx.all.messaging.api.impl.ems;

import com.zalririx.all.messaging.api.ESBClientException;
import com.zalririx.all.messaging.api.ESBMessageProcessor;
import com.zalririx.all.messaging.api.impl.ESBImplUtil;
import com.zalririx.all.messaging.message.ESBMessage;
import com.zalririx.all.messaging.message.ESBMessageException;
import com.zalririx.all.messaging.message.ESBMessageFactory;
import com.zalririx.all.messaging.message.impl.ESBMessageImpl;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TransactionRolledBackException;

/**
 * Listens asynchronously on a queue and hands each message to an ESBMessageProcessor, then commits
 * or rolls back on one transacted session.
 */
public class EMSMessageListener {
	protected ESBMessageProcessor messageConsumer;
	private EMSConnection emsConnection;
	private String listenerDestinationName;
	private String responseDestinationName;
	private Destination listenerDestination;
	private Destination responseDestination;
	private int responseDestinationType;
	private Session session;
	private MessageConsumer consumer;
	private MessageProducer producer;
    private boolean   compressionEnabled;
    private long    compressionThreshold;
	
	/**
	 * <p>Use to listen for messages from EMS and tell the consumer to process those messages.</p>
	 * @param config the configuration used to create the connection for the listener
	 * 
	 * @param queueName the name of the queue to listen on.
	 * 
	 * @param messageConsumer the object that will process the messages sent to it.
	 * @throws ESBClientException
	 */
	public EMSMessageListener(EMSConfiguration config, String queueName, ESBMessageProcessor messageConsumer) throws ESBClientException {
		this.messageConsumer = messageConsumer;
		// The connection is opened right away, but no session exists until startConsumer runs.
		this.emsConnection = new EMSConnection(config);
		this.listenerDestinationName = queueName;

	}
	

	/**
	 * <p>Sets the queue name to use in the response message. This must be called before the response
	 * is sent to set the response queue.</p>
	 * 
	 * @param destinationName name of the queue to send the response to
	 * @param destinationType EMSConstants.DESTINATION_TYPE_QUEUE or EMSConstants.DESTINATION_TYPE_TOPIC
	 * @throws ESBClientException
	 */
	public void setResponseDestination(String destinationName, int destinationType) throws ESBClientException {
		
		try {
			// Only a change of name or type rebuilds the destination and producer.
			if (responseDestinationName == null ||
					!responseDestinationName.equals(destinationName) ||
					responseDestinationType != destinationType) {
				this.responseDestinationName = destinationName;
				this.responseDestinationType = destinationType;
				if (destinationType == EMSConstants.DESTINATION_TYPE_QUEUE) {
					// The session is made in startConsumer, so calling this before startConsumer
					// throws a NullPointerException.
					this.responseDestination = this.session.createQueue(this.responseDestinationName);
				}
				else {
					this.responseDestination = this.session.createTopic(this.responseDestinationName);
				}
				if (this.producer != null) {
					this.producer.close();
				}
				this.producer = this.session.createProducer(this.responseDestination);
			}
		} catch (JMSException jmse) {
			// Sleep for a moment to allow the connection's exception listener to detect the loss of the connection.
			try {
				Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY);
			} catch (Exception e) {}		
			throw new ESBClientException("Failed to set destination ["+destinationName+"] "+ESBImplUtil.stackTraceToString(jmse));
		}
	}
	
	/**
	 * <p>Sends the response from the request processor to the EMS server. This message will go to the response
	 * destination and carry the correlation id of the message.</p>
	 * 
	 * @param message the response ESBMessage object received by the processMessage in the ESBMessageProcessor
	 * @throws ESBClientException
	 */
	public void sendResponse(ESBMessage message) throws ESBClientException {
		try {
			String payload = message.toXML();
			Message msg = this.session.createTextMessage(payload);
			String correlationId = message.getCorrelationId();
			if (correlationId != null && correlationId.length() != 0) {
				msg.setStringProperty(EMSConstants.ESB_MESSAGE_CORREL_UUID, correlationId);
			}
			
			// Set the compressed property if the payload is over a certain size.
            if ( compressionEnabled && (payload.length() >= compressionThreshold) ) {    
            	msg.setBooleanProperty("JMS_TIBCO_COMPRESS", true);
            }
            
            msg.setBooleanProperty("JMS_TIBCO_PRESERVE_UNDELIVERED", true);
           
			
            // Set the property used to tag the message with its ESB UUID.
            msg.setStringProperty(EMSConstants.ESB_MESSAGE_UUID, message.getMessageId());
            
			// No commit is made here; the send joins the listener's transaction and is committed
			// or rolled back together with the message received.
			this.producer.send(msg);
			
			// No commit since this is done in the caller method of the messageListener
			
		} catch (JMSException jmse) {
			// Sleep for a moment to allow the connection's exception listener to detect the loss of the connection.
			try {
				Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY);
			} catch (Exception e) {}		
			throw new ESBClientException(ESBImplUtil.stackTraceToString(jmse));
		} catch (ESBMessageException esbe) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(esbe));
		}
	}
	
	/**
	 * <p>Start the listener on the configured queue.</p>
	 * 
	 * @throws ESBClientException
	 */
	public void startConsumer() throws ESBClientException {
		try {
			this.session = emsConnection.createSession();
			this.listenerDestination = this.session.createQueue(this.listenerDestinationName);
			// The listener is set before the connection starts so that no message arrives without
			// a handler.
			this.consumer = session.createConsumer(this.listenerDestination);
			MessageListener ml = new QueueListener();
			this.consumer.setMessageListener(ml);
			this.emsConnection.startConnection();
		} catch (JMSException jmse) {
			// Sleep for a moment to allow the connection's exception listener to detect the loss of the connection.
			try {
				Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY);
			} catch (Exception e) {}		
			throw new ESBClientException(ESBImplUtil.stackTraceToString(jmse));
		}
	}
	
	/**
	 * <p>Stop listening for messages from EMS.</p>
	 * 
	 * @throws ESBClientException
	 */
	public void stopConsumer() throws ESBClientException {
		try {
			// The producer is left open and is closed only with the session.
			this.consumer.close();
			this.session.close();
			// The listener's own connection goes with it; a new start builds a new listener.
			this.emsConnection.closeConnection();
			this.listenerDestination = null;
		} catch (JMSException jmse) {
			// Sleep for a moment to allow the connection's exception listener to detect the loss of the connection.
			try {
				Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY);
			} catch (Exception e) {}		
			throw new ESBClientException(ESBImplUtil.stackTraceToString(jmse));

		}
	}


    /**
     * Set the flag that determines if the payload should be compressed
     * 
     * @param compressionEnabled
     */
    public void setCompressionEnabled ( final boolean compressionEnabled )
    {
        this.compressionEnabled = compressionEnabled;
    }


    /**
     * Set the threshold value used to determine if compression should be used
     * 
     * @param compressionThreshold
     */
    public void setCompressionThreshold ( final long compressionThreshold )
    {
        this.compressionThreshold = compressionThreshold;
    }


    
	private class QueueListener implements MessageListener {

		@Override
		public void onMessage(Message msg) {
			try {
				// Every Throwable is caught, so a bad message never reaches the JMS provider. Only
				// a rolled-back transaction prints anything; other errors roll back silently.
				TextMessage tm = (TextMessage)msg;
				ESBMessage esbMsg = ESBMessageFactory.createESBMessage(tm.getText());
				((ESBMessageImpl)esbMsg).setReplyToDestination(msg.getStringProperty(EMSConstants.ESB_REPLY_TO_DESTINATION));

				// Check if JMS Provider says this is a redelivery of a message. If request then it is set in ESBMessage.
				if (msg.getJMSRedelivered()) {
					((ESBMessageImpl)esbMsg).setIsRedelivered(true);
				}

				// Commit if the consumer processed the message, otherwise roll it back
				if (messageConsumer.processMessage(esbMsg)) {
					// Committing acknowledges the received message and sends any response made by
					// sendResponse as one unit.
					session.commit();
				}
				else {
					// A rollback returns the message to the queue, and it is later redelivered
					// with getJMSRedelivered set.
					session.rollback();
				}
			} catch (Throwable e) {
				// A fault tolerant switch makes the commit fail; the message is then redelivered by the secondary server.
				if (e instanceof TransactionRolledBackException) {
					// This is the commit failure raised by the exceptionOnFTSwitch setting made in
					// EMSConnection.
					System.out.println("A fault tolerant switch has ocurred since the last time a message was read.");
					System.out.println("The message will be redelivered by the secondary server. Application must handle");
					System.out.println("the duplicate message unless operation is idempotent.");
				}
				else {
					// The message goes back to the queue, not to the next commit.
					try {
						session.rollback();
					} catch (JMSException jmse) {}
				}
			}
		}
	}
	
}
