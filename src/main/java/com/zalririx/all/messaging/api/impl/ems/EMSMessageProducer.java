package com.zalririx.all.messaging.api.impl.ems;

import com.zalririx.all.messaging.api.ESBClientException;
import com.zalririx.all.messaging.api.impl.ESBImplUtil;
import com.zalririx.all.messaging.message.ESBMessage;
import com.zalririx.all.messaging.message.ESBMessageException;
import com.tibco.tibjms.Tibjms;

import java.util.UUID;
import java.util.logging.Logger;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TransactionRolledBackException;

/**
 * Sends messages on one transacted session. Every send is committed at once through
 * sendAndCommitMessage.
 */
public class EMSMessageProducer {
	private static final Logger log = Logger.getLogger( "com.zalririx.all.messaging.api.impl.ems" );

	private EMSConnection emsConnection;
	private String destinationName;
	private Destination destination;
	private MessageProducer producer;
    private Session session;
    private boolean   compressionEnabled;
    private long    compressionThreshold;
	
	/**
	 * The EMSMessageProducer must be created with an EMSConnection object.
	 * @param emsConnection
	 * @throws ESBClientException
	 */
	public EMSMessageProducer(EMSConnection emsConnection) throws ESBClientException {
		this.emsConnection = emsConnection;
		try {
			// Unlike the consumer, this does not start the connection; sending does not need it.
			this.session = this.emsConnection.createSession();
		} catch (JMSException e) {
			// Sleep for a moment to allow the connection's exception listener to detect the loss of the connection.
			try {
				Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY);
			} catch (Exception ex) {}
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
	}
	
	/**
	 * <p>Sets the destination for this producer. If the producer is used to send a message to an alternate
	 * endpoint then the destination must be reset before the call to send the message.</p>
	 * 
	 * @param destinationName the name of the destination to use
	 * @param destinationType EMSConstants.DESTINATION_TYPE_QUEUE or EMSConstants.DESTINATION_TYPE_TOPIC
	 * @throws ESBClientException
	 */
	public void setDestination(String destinationName, int destinationType) throws ESBClientException {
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
			if (producer != null) {
				this.producer.close();
			}
			// setDestination must be called before any send; until then the producer is null.
			this.producer = this.session.createProducer(destination);
		} catch (JMSException jmse) {
			// Sleep for a moment to allow the connection's exception listener to detect the loss of the connection.
			try {
				Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY);
			} catch (Exception e) {}		
			throw new ESBClientException(ESBImplUtil.stackTraceToString(jmse));	

		}
	}
	
	/**
	 * <p>Sends a request to the configured destination and tags it with the name of the queue to reply to.</p>
	 * This must be called to do a request/response.
	 * 
	 * @param request the ESBMessage that is to be sent
	 * @param replyQueueName the name of the queue to reply to.
	 * @throws ESBClientException
	 */
	public void sendRequest(ESBMessage request, String replyQueueName) throws ESBClientException {
		try {
			String payload = request.toXML();
			Message msg = this.session.createTextMessage(payload);
			
			// Set the compressed property if the payload is over a certain size.
            if ( compressionEnabled && (Tibjms.calculateMessageSize(msg) >= compressionThreshold) ) {    
            	msg.setBooleanProperty("JMS_TIBCO_COMPRESS", true);
            }
            
            // Asks EMS to keep an undelivered message rather than discard it.
            msg.setBooleanProperty("JMS_TIBCO_PRESERVE_UNDELIVERED", true);
          
			
            // Set the property with the name of the queue to use for replies.
            msg.setStringProperty(EMSConstants.ESB_REPLY_TO_DESTINATION, replyQueueName);
            msg.setStringProperty(EMSConstants.ESB_MESSAGE_UUID, request.getMessageId());
             
 			sendAndCommitMessage(msg);
			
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
	 * <p>Sends a raw string message to the configured endpoint. A random UUID is used if none is supplied.</p>
	 * 
	 * @param payload the message to send.
	 * @param uuid the ESB UUID to tag the message with, or null
	 * @throws ESBClientException
	 */
	public void sendRawMessage(String payload, String uuid) throws ESBClientException {
		try {
			Message msg = this.session.createTextMessage(payload);
			
			// Always set the correlation ID to null for a raw message.
			String correlationId = null;
			
			// The correlation ID is always null here, so this branch never runs.
			if (correlationId != null && correlationId.length() != 0)
			  msg.setStringProperty(EMSConstants.ESB_MESSAGE_CORREL_UUID, correlationId);
			
			// Set the compressed property if the payload is over a certain size.
            if ( compressionEnabled && Tibjms.calculateMessageSize( msg ) >= compressionThreshold ) {
            	msg.setBooleanProperty("JMS_TIBCO_COMPRESS", true);
            }
            
            // A missing uuid becomes a random one, so every raw message still carries an ESB UUID
            // property.
            if( null == uuid ){
            	uuid = UUID.randomUUID().toString();
            }
 
            msg.setBooleanProperty("JMS_TIBCO_PRESERVE_UNDELIVERED", true);
           
            msg.setStringProperty(EMSConstants.ESB_MESSAGE_UUID, uuid);
             
			sendAndCommitMessage(msg);
			
		} catch (JMSException jmse) {
			// Sleep for a moment to allow the connection's exception listener to detect the loss of the connection.
			try {
				Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY);
			} catch (Exception e) {}		
			throw new ESBClientException(ESBImplUtil.stackTraceToString(jmse));
		}		
	}
	

	/**
	 * <p>Send a message to the configured destination.</p>
	 * 
	 * @param message
	 * @throws ESBClientException
	 */
	public void sendMessage(ESBMessage message) throws ESBClientException {
		try {
			String payload = message.toXML();
			Message msg = this.session.createTextMessage(payload);

			String correlationId = message.getCorrelationId();
			if (correlationId != null && correlationId.length() != 0) {
				msg.setStringProperty(EMSConstants.ESB_MESSAGE_CORREL_UUID, correlationId);
			}
			
			// Set the compressed property if the payload is over a certain size.
            if ( compressionEnabled && Tibjms.calculateMessageSize( msg ) >= compressionThreshold ) {
            	msg.setBooleanProperty("JMS_TIBCO_COMPRESS", true);
            }  
            
            msg.setBooleanProperty("JMS_TIBCO_PRESERVE_UNDELIVERED", true);
           
			
            // Set the property used to tag the message with its ESB UUID.
            msg.setStringProperty(EMSConstants.ESB_MESSAGE_UUID, message.getMessageId());
            
			sendAndCommitMessage(msg);
			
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
	 * <p>Send a string message to the configured destination.</p>
	 * 
	 * @param message
	 * @throws ESBClientException
	 */
	public void sendMessage(String message) throws ESBClientException {
		try {
			Message msg = this.session.createTextMessage(message);
			
			// Set the compressed property if the payload is over a certain size.
			
            if ( compressionEnabled && Tibjms.calculateMessageSize( msg ) >= compressionThreshold ) {                        
            	msg.setBooleanProperty("JMS_TIBCO_COMPRESS", true);
            }
            
            msg.setBooleanProperty("JMS_TIBCO_PRESERVE_UNDELIVERED", true);
          
			
 			sendAndCommitMessage(msg);
			
		} catch (JMSException jmse) {
			// Sleep for a moment to allow the connection's exception listener to detect the loss of the connection.
			try {
				Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY);
			} catch (Exception e) {}		
			throw new ESBClientException(ESBImplUtil.stackTraceToString(jmse));
		} 
	}

	/**
	 * <p>Closes the producer and session</p>
	 * 
	 * @throws JMSException
	 */
	public void close() throws JMSException {
		// Closing the session also closes the producer created on it.
		this.session.close();
	}   


    /**
     * Set the flag to indicate whether compression is to be performed, if supported
     * @param compressionEnabled
     */
    public void setCompressionEnabled ( final boolean compressionEnabled )
    {
        this.compressionEnabled = compressionEnabled;
    }


    /**
     * Set the threshold beyond which the message will be compressed
     * @param compressionThreshold
     */
    public void setCompressionThreshold ( final long compressionThreshold )
    {
        this.compressionThreshold = compressionThreshold;
    }

    
    /**
     * Sends the message and commits the session, retrying once if the commit is rolled back.
     * 
     * @param msg - Message object to send durably     
     * @throws ESBClientException
     */
    private void sendAndCommitMessage(Message msg)
    		throws ESBClientException {

		try {
			// Send and commit form one transaction; the message is only delivered when the commit
			// succeeds.
			this.producer.send(msg);
			this.session.commit();
		} catch (TransactionRolledBackException trbe) {
			try {
				// Retry once if a fault tolerant switch occurs at this point.
				this.producer.send(msg);
				this.session.commit();
			} catch (JMSException e) {
				try {
					Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY);
				} catch (Exception ex) {}
				throw new ESBClientException("Attempt to automatically resubmit message after commit failure failed. " +
						"Start a new session and send the message again."+
						ESBImplUtil.stackTraceToString(e));
			}
		} catch (JMSException jmse) {
			// Sleep for a moment to allow the connection's exception listener to detect the loss of the connection.
			try {
				Thread.sleep(EMSConstants.JMS_EXCP_PROP_DELAY);
			} catch (Exception e) {}
			throw new ESBClientException(ESBImplUtil.stackTraceToString(jmse));
		}

    }
}
