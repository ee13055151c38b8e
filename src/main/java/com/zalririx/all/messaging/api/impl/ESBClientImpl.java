package com.zalririx.all.messaging.api.impl;

import com.zalririx.all.messaging.api.ESBClient;
import com.zalririx.all.messaging.api.ESBClientCredentials;
import com.zalririx.all.messaging.api.ESBClientException;
import com.zalririx.all.messaging.api.ESBClientStatus;
import com.zalririx.all.messaging.api.ESBMessageProcessor;
import com.zalririx.all.messaging.api.impl.ems.EMSConfiguration;
import com.zalririx.all.messaging.api.impl.ems.EMSConnection;
import com.zalririx.all.messaging.api.impl.ems.EMSConstants;
import com.zalririx.all.messaging.api.impl.ems.EMSDestinationBrowser;
import com.zalririx.all.messaging.api.impl.ems.EMSMessageConsumer;
import com.zalririx.all.messaging.api.impl.ems.EMSMessageListener;
import com.zalririx.all.messaging.api.impl.ems.EMSMessageProducer;
import com.zalririx.all.messaging.message.ESBMessage;
import com.zalririx.all.messaging.message.ESBMessageException;
import com.zalririx.all.messaging.message.ESBMessageFactory;
import com.zalririx.all.messaging.message.ExceptionNotification;
import com.zalririx.all.messaging.message.LogInfo;
import com.zalririx.all.messaging.message.PayloadIdentifier;
import com.zalririx.all.messaging.message.impl.ESBMessageImpl;
import com.zalririx.all.messaging.message.impl.LogMessageBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.jms.JMSException;

/**
 * The ESBClientImpl class is a concrete implementation of {@link com.zalririx.all.messaging.api.ESBClient}.
 * It implements the "request/reply", "request/no reply" and "act as a respond to other ESB messages" models of
 * interaction with the ESB.
 * <p>
 * The ESBClient reads the ".properties" file to collect the following information
 * 1) protocol/middleware information
 * 2) authentication information
 * 3) destination information
 */

public class ESBClientImpl implements ESBClient {

	// Java Logger
	private static final Logger log = Logger.getLogger("com.zalririx.all.messaging.api.impl");

	/**
	 * Built by the constructor and set to null by terminate(), so no method may be called after
	 * terminate().
	 */
	private ESBClientConfiguration esbConfig;
	/**
	 * Created in init() and pointed at the OUT destination there. It is shared by send, request,
	 * sendRaw, notify, log and suspendMessage, which retarget it as needed.
	 */
	private EMSMessageProducer messageProducer;
	/**
	 * Created lazily by initializeConsumer() on the first receive call. It is shared by the REPLY
	 * and SUSPEND reads.
	 */
	private EMSMessageConsumer messageConsumer;
	/**
	 * Non-null only between startMessageConsumer and stopMessageConsumer. respond() dereferences
	 * it, so a response can only be sent while the listener is running.
	 */
	private EMSMessageListener transConsumerProducer;
	/**
	 * Created lazily by browseSuspended() and reused by later calls. It is bound to the suspend
	 * destination for its whole life.
	 */
	private EMSDestinationBrowser browser;
	private EMSConnection emsConnection;

	/*
	 * The single message producer writes to the OUT, SUSPEND or NOTIFY destination and the
	 * single message consumer reads from the REPLY or SUSPEND destination. These flags track
	 * which destination is currently set on the producer and on the consumer, so that the
	 * destination is only reset when it actually changes.
	 */
	private boolean currentWriteDestinationIsOUT = true;
	/**
	 * Exactly one of the three write flags is true at any time. They must be changed only through
	 * switchOutDestination, or a send will go to the stale destination.
	 */
	private boolean currentWriteDestinationIsSUSPEND = false;
	private boolean currentWriteDestinationIsNOTIFY = false;
	/**
	 * Starts true because initializeConsumer() points a new consumer at REPLY.
	 */
	private boolean currentReadDestinationIsREPLY = true;
	private boolean currentReadDestinationIsSUSPEND = false;

	/**
	 * Created in init() before the connection, because EMSConnection takes this object and reports
	 * into it.
	 */
	private ESBClientStatus clientStatus;

	/**
	 * Public constructor that initializes this instance.
	 * <p>
	 * Reads application and middleware configuration properties from the default
	 * properties file located in the classpath of the caller application.
	 *
	 * @throws ESBClientException is thrown if an error occurs while loading application/middleware
	 *                            configuration, or if connection to EMS fails.
	 */
	public ESBClientImpl() throws ESBClientException {
		// Every constructor must build esbConfig before init(), because init() reads the EMS
		// settings from it.
		super();
		esbConfig = new ESBClientConfiguration();
		init();
	}

	/**
	 * Public constructor that initializes this instance.
	 * <p>
	 * 1) Reads application and middleware configuration properties from the default
	 * properties file located in the classpath of the caller application.
	 * <p>
	 * 2) Collects and loads credentials into the configuration object.
	 *
	 * @throws ESBClientException is thrown if an error occurs while loading application/middleware
	 *                            configuration, or if connection to EMS fails.
	 */
	public ESBClientImpl(ESBClientCredentials credentials) throws ESBClientException {
		super();
		esbConfig = new ESBClientConfiguration(credentials);
		init();
	}

	/**
	 * Public constructor that initializes this instance.
	 * <p>
	 * Reads application and middleware configuration properties from the specified properties
	 * file.
	 *
	 * @param propsFileName - a string containing the name of a Properties file.
	 * @throws ESBClientException is thrown if the file cannot be found or
	 *                            if connection to EMS fails.
	 */
	public ESBClientImpl(String propsFileName) throws ESBClientException {
		super();
		esbConfig = new ESBClientConfiguration(propsFileName);
		init();
	}

	/**
	 * Returns an iterator of ESBMessage objects containing the messages
	 * currently in the suspend queue. This method is used to browse the suspended message
	 * destination. It should never be used by the application business logic to manage
	 * processing of suspended messages.
	 *
	 * @return an Iterator for ESBMessage objects
	 */
	public Iterator<ESBMessage> browseSuspended() throws ESBClientException {
		if (browser == null) {
			browser = new EMSDestinationBrowser(emsConnection, esbConfig.getSuspendDestination());
		}
		return browser.browse();
	}

	/**
	 * Receive the next message from the reply queue.
	 * A null value will be returned after the indicated interval
	 * if there are no pending reply messages.
	 *
	 * @param timeout - the timeout value (in milliseconds)
	 * @return an ESBMessage, or null if the timeout has been reached
	 * @throws ESBClientException - if a system/EMS problem occurs
	 */
	public ESBMessage receive(int timeout) throws ESBClientException {
		ESBMessage esbMsg = null;
		// This must run before the flag check, since the consumer is created on first use.
		initializeConsumer();
		// Check current state of consumer destination

		if (!currentReadDestinationIsREPLY) {
			// The flag is set before setDestination. If that call throws, the flag says REPLY
			// while the consumer may still point at SUSPEND.
			switchConsumerDestinationToREPLY();
			messageConsumer.setDestination(esbConfig.getReplyToDestination(),
					EMSConstants.DESTINATION_TYPE_QUEUE);
		}
		// Get the message from reply destination
		esbMsg = messageConsumer.readMessage(timeout);

		return esbMsg;
	}

	/**
	 * Receive the next message with the matching correlation identifier from the reply queue.
	 * A null value will be returned after the indicated interval
	 * if there are no pending reply messages.
	 *
	 * @param timeout       - the timeout value (in milliseconds)
	 * @param correlationid - the correlation id of the message requested
	 * @return an ESBMessage, or null if the timeout has been reached
	 * @throws ESBClientException - if a system/EMS problem occurs
	 */
	public ESBMessage receive(String correlationid, int timeout) throws ESBClientException {
		ESBMessage esbMsg = null;
		initializeConsumer();

		// Check current state of consumer destination
		try {

			// Same flag check as receive(int). Here any failure, including in the switch, is
			// wrapped in an ESBClientException that carries the stack trace.
			if (!currentReadDestinationIsREPLY) {
				switchConsumerDestinationToREPLY();
				messageConsumer.setDestination(esbConfig.getReplyToDestination(),
						EMSConstants.DESTINATION_TYPE_QUEUE);
			}

			// Get the message using correlation id selector (quotes escaped for the selector literal)
			String selector = EMSConstants.ESB_MESSAGE_CORREL_UUID + "='"
					+ String.valueOf(correlationid).replace("'", "''") + "'";
			esbMsg = messageConsumer.readMessage(timeout, selector);
		} catch (Exception e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
		return esbMsg;

	}

	/**
	 * Receive the next available message from the suspend queue. The message
	 * will be removed from the queue. The caller must provide a timeout value in
	 * milliseconds.
	 * A null value will be returned after the indicated interval
	 * if there are no pending messages.
	 * <b>NOTE:</b> USE OF THIS METHOD OUTSIDE OF THE ERROR HANDLING/RECOVERY
	 * LOGIC SHOULD BE OMITTED.
	 *
	 * @param timeout - the timeout value (in milliseconds)
	 * @return an ESBMessage, or null if the timeout has been reached
	 * @throws ESBClientException - if a system/EMS problem occurs
	 */
	public ESBMessage receiveSuspended(int timeout) throws ESBClientException {
		ESBMessage esbMsg = null;
		initializeConsumer();

		// Check current state of consumer destination
		try {

			// Reading from SUSPEND leaves the flags set that way. The next receive() has to switch
			// the consumer back to REPLY.
			if (!currentReadDestinationIsSUSPEND) {
				switchConsumerDestinationToSUSPEND();
				messageConsumer.setDestination(esbConfig.getSuspendDestination(),
						EMSConstants.DESTINATION_TYPE_QUEUE);
			}

			// Get the message from suspend destination
			esbMsg = messageConsumer.readMessage(timeout);
		} catch (Exception e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
		return esbMsg;
	}

	/**
	 * Receive the message with the given id from the suspend queue. The message
	 * will be removed from the queue.
	 * A null value will be returned after the indicated interval
	 * if there is no matching message.
	 * <b>NOTE:</b> USE OF THIS METHOD OUTSIDE OF THE ERROR HANDLING/RECOVERY
	 * LOGIC SHOULD BE OMITTED.
	 *
	 * @param timeout    - the timeout value (in milliseconds)
	 * @param messageuid - the id of the message requested from suspended queue
	 * @return an ESBMessage, or null if the timeout has been reached
	 * @throws ESBClientException - if a system/EMS problem occurs
	 */
	public ESBMessage receiveSuspended(String messageuid, int timeout) throws ESBClientException {
		ESBMessage esbMsg = null;
		initializeConsumer();

		// Check current state of consumer destination
		try {
			if (!currentReadDestinationIsSUSPEND) {
				switchConsumerDestinationToSUSPEND();
				messageConsumer.setDestination(esbConfig.getSuspendDestination(),
						EMSConstants.DESTINATION_TYPE_QUEUE);
			}

			// Get the message using uuid selector (quotes escaped for the selector literal)
			String selector = EMSConstants.ESB_MESSAGE_UUID + "='"
					+ String.valueOf(messageuid).replace("'", "''") + "'";
			// Retrieve message
			esbMsg = messageConsumer.readMessage(timeout, selector);
		} catch (Exception e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
		return esbMsg;
	}

	/**
	 * Sends an ESBMessage request to the topic/queue specified in the "OUT" Destination.
	 * This also sets the "reply to" destination to the "REPLY" queue.
	 *
	 * @param request - the request message to be sent
	 * @throws ESBClientException if an EMS error occurs.
	 */
	public void request(ESBMessage request) throws ESBClientException {
		try {
			// Skipping setDestination while the flag is already OUT avoids resetting the producer
			// on every send. This relies on the flags matching the producer's real destination.
			if (!currentWriteDestinationIsOUT) {
				switchProducerDestinationToOUT();
				// Set destination
				messageProducer.setDestination(esbConfig.getOutDestination(),
						esbConfig.getOutDestinationType().equals(ESBDestination.JMSTYPE_QUEUE) ?
								EMSConstants.DESTINATION_TYPE_QUEUE :
								EMSConstants.DESTINATION_TYPE_TOPIC);
			}
			// Send the request
			messageProducer.sendRequest(request, esbConfig.getReplyToDestination());

		} catch (Exception e) {
			// Only the message text is kept here, unlike the other methods, which wrap the full
			// stack trace.
			throw new ESBClientException(e.getMessage());
		}
	}

	/**
	 * Send a response message. The correlationID of the response is set to the messageID
	 * of the request. The response is sent to the "reply to" destination of the request,
	 * or to the default "OUT" destination if the request has none.
	 *
	 * @param request  - the original request message
	 * @param response - the response message that is to be sent
	 * @throws ESBClientException is thrown if an error occurs during this operation.
	 */
	public void respond(ESBMessage request, ESBMessage response) throws ESBClientException {
		try {

			// Setting this correlation id is what lets the requester's correlation selector in
			// receive(String, int) find this response.
			response.setCorrelationId(request.getMessageId());

			// The cast assumes the request is an ESBMessageImpl. Any other ESBMessage
			// implementation fails here with a ClassCastException, which is wrapped in an
			// ESBClientException.
			String replyToDestination = ((ESBMessageImpl) request).getReplyToDestination();

			// Both null and empty count as "no reply-to". A reply-to address is always treated as
			// a queue, while the OUT fallback uses the configured type.
			if ((replyToDestination == null) || (replyToDestination.length() == 0)) {

				// Use the default "OUT" queue/topic
				transConsumerProducer.setResponseDestination(esbConfig.getOutDestination(),
						esbConfig.getOutDestinationType().equals(ESBDestination.JMSTYPE_QUEUE) ?
								EMSConstants.DESTINATION_TYPE_QUEUE :
								EMSConstants.DESTINATION_TYPE_TOPIC);
			} else {
				transConsumerProducer.setResponseDestination(replyToDestination,
						EMSConstants.DESTINATION_TYPE_QUEUE);
			}

			// The response goes through the listener's own sender, not messageProducer, so the
			// write destination flags are left unchanged.
			transConsumerProducer.sendResponse(response);

		} catch (Exception e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
	}

	/**
	 * Fire and wait synchronously for a response to the request.
	 *
	 * @param request the ESBMessage of the request
	 * @param timeout the time in milliseconds to wait for the response
	 * @return the ESBMessage containing the response, or null if the timeout has been reached.
	 * @throws ESBClientException if an error occurs.
	 */
	public ESBMessage sendAwaitResponse(ESBMessage request, int timeout) throws ESBClientException {
		request(request);
		// The request's message id is used as the correlation id because respond() copies the
		// request id into the response's correlation id.
		return receive(request.getMessageId(), timeout);
	}

	/**
	 * This method is not meant to be used by practitioners. It creates
	 * a message producer/consumer that is set to listen on the "IN" destination
	 * specified in the configuration parameters. When a message is received,
	 * the supplied ESBMessageProcessor will be called to handle it.
	 *
	 * @param messageProcessor the handler that is to handle inbound messages. This method
	 *                         will be invoked whenever a message is received.
	 * @throws ESBClientException if an EMS error occurs.
	 */
	public void startMessageConsumer(ESBMessageProcessor messageProcessor)
			throws ESBClientException {
		// A second call while the listener runs is ignored, and the new processor is not used.
		// Call stopMessageConsumer first to replace it.
		if (transConsumerProducer == null) {
			EMSConfiguration emsConfig = esbConfig.getEmsConfiguration();
			transConsumerProducer =
					new EMSMessageListener(
							emsConfig,
							esbConfig.getInDestination(),
							messageProcessor);
			//Set the compression properties
			transConsumerProducer.setCompressionEnabled(
					esbConfig.isCompressionEnabled());
			transConsumerProducer.setCompressionThreshold(
					esbConfig.getCompressionThreshold());
			// The compression settings are applied before the listener starts, so that the first
			// response already uses them.
			transConsumerProducer.startConsumer();
		}
	}

	/**
	 * Removes a MDB like message listener. Note that this method
	 * should almost never be used. It is used only to immediately stop
	 * the consumption of messages from the indicated destination.
	 * The calling application has to determine if it is safe to call this method.
	 *
	 * @throws ESBClientException if stopping the consumer fails.
	 */
	public void stopMessageConsumer() throws ESBClientException {
		if (transConsumerProducer != null) {
			transConsumerProducer.stopConsumer();
			// Cleared so that a later startMessageConsumer builds a fresh listener.
			transConsumerProducer = null;
		}
	}

	/**
	 * Sends a raw string as a message to the out queue.
	 *
	 * @param payload the message payload as a string
	 * @param uuid    the uuid for the message
	 * @throws ESBClientException if an error occurs.
	 */
	public void sendRaw(String payload, String uuid) throws ESBClientException {
		// Unlike request(), send paths without try/catch let the producer's ESBClientException
		// through unchanged.
		if (!currentWriteDestinationIsOUT) {
			switchProducerDestinationToOUT();
			// Set  destination
			messageProducer.setDestination(esbConfig.getOutDestination(),
					esbConfig.getOutDestinationType().equals(ESBDestination.JMSTYPE_QUEUE) ?
							EMSConstants.DESTINATION_TYPE_QUEUE :
							EMSConstants.DESTINATION_TYPE_TOPIC);
		}
		messageProducer.sendRawMessage(payload, uuid);
	}

	/**
	 * Sends an ESBMessage to the queue/topic specified by the "OUT" destination.
	 *
	 * @param message - the ESBMessage object to be sent.
	 * @throws ESBClientException if an EMS error occurs.
	 */
	public void send(ESBMessage message) throws ESBClientException {
		if (!currentWriteDestinationIsOUT) {
			switchProducerDestinationToOUT();
			// Set  destination
			messageProducer.setDestination(esbConfig.getOutDestination(),
					esbConfig.getOutDestinationType().equals(ESBDestination.JMSTYPE_QUEUE) ?
							EMSConstants.DESTINATION_TYPE_QUEUE :
							EMSConstants.DESTINATION_TYPE_TOPIC);
		}
		messageProducer.sendMessage(message);
	}

	/**
	 * Method that sends an ExceptionNotification message to the "NOTIFY" queue/topic
	 * to notify the Exception Service about a particular exceptional condition.
	 * The caller must create the proper exception notification object. A new
	 * ESBMessage object will be created and used as the basis for the notification message.
	 *
	 * @param notification - the notification object
	 * @throws ESBClientException if the notification object is null or if an EMS error occurs.
	 */
	public void notify(ExceptionNotification notification) throws ESBClientException {
		try {
			ESBMessage message = createNotificationMessage(notification);

			// The notification message is built before the destination switch, so a null
			// notification fails without retargeting the producer.
			if (!currentWriteDestinationIsNOTIFY) {
				switchProducerDestinationToNOTIFY();

				// Set NOTIFY destination
				messageProducer.setDestination(esbConfig.getNotificationDestination(),
						esbConfig.getNotificationDestinationType().equals(ESBDestination.JMSTYPE_QUEUE) ?
								EMSConstants.DESTINATION_TYPE_QUEUE :
								EMSConstants.DESTINATION_TYPE_TOPIC);
			}
			messageProducer.sendMessage(message);

		} catch (Exception e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
	}

	/**
	 * Method that sends an ExceptionNotification message to the NOTIFY topic
	 * to notify the Exception Service about a particular exceptional condition
	 * that occurred while processing a particular ESBMessage. The notification is
	 * attached to the triggering message, which is then sent.
	 *
	 * @param notification   - the notification object
	 * @param triggerMessage - the message that triggered the exception
	 * @param supress        - if true, the message is also placed into the suspend queue
	 * @throws ESBClientException if the notification or message object is null
	 *                            or if an EMS error occurs.
	 */
	public void notify(ExceptionNotification notification, ESBMessage triggerMessage, boolean supress) throws ESBClientException {
		// The trigger message itself is changed and sent, not a copy, so the caller's object keeps
		// the notification attached.
		ESBMessage message = createNotificationMessage(notification, triggerMessage);

		if (!currentWriteDestinationIsNOTIFY) {
			switchProducerDestinationToNOTIFY();

			// Set NOTIFY  destination
			messageProducer.setDestination(esbConfig.getNotificationDestination(),
					esbConfig.getNotificationDestinationType()
							.equals(ESBDestination.JMSTYPE_QUEUE) ?
							EMSConstants.DESTINATION_TYPE_QUEUE :
							EMSConstants.DESTINATION_TYPE_TOPIC
			);
		}
		messageProducer.sendMessage(message);

		if (supress) {
			// This always uses an empty reason. After the call the producer points at SUSPEND, so
			// the next send() or request() will switch it back.
			this.suspendMessage(triggerMessage, "");
		}

	}

	/**
	 * A copy of the supplied message is placed into the suspend queue.
	 *
	 * @param message a ESBMessage to suspend.
	 */
	public void suspendMessage(ESBMessage message) throws ESBClientException {
		suspendMessage(message, "");
	}

	/**
	 * A copy of the supplied message, annotated with the reason, is placed into
	 * the suspend queue.
	 *
	 * @param message a ESBMessage to suspend.
	 * @param reason  reason for suspending this message.
	 */
	public void suspendMessage(ESBMessage message, String reason)
			throws ESBClientException {
		// Create a copy of the message and place it into the suspend queue
		ESBMessage suspendedMessage = null;
		// The switch happens before the copy. If toXML or parsing fails, the producer is still
		// left on SUSPEND with the flags in step.
		if (!currentWriteDestinationIsSUSPEND) {
			switchProducerDestinationToSUSPEND();
			// set the suspend destination
			messageProducer.setDestination(esbConfig.getSuspendDestination(), EMSConstants.DESTINATION_TYPE_QUEUE);
		}

		try {
			// The copy is made by serializing to XML and parsing it back, so setting the
			// annotation does not touch the caller's message.
			suspendedMessage = ESBMessageImpl.createESBMessage(message.toXML());
			suspendedMessage.setAnnotation(reason);
		} catch (ESBMessageException e) {
			throw new ESBClientException(e);
		}

		messageProducer.sendMessage(suspendedMessage);
	}

	/**
	 * Sends the supplied LogInfo information as a log string to the NOTIFY destination.
	 *
	 * @param logInfo LogInfo log content
	 */
	public void log(LogInfo logInfo) throws ESBClientException {
		try {
			LogMessageBuilder lmb = new LogMessageBuilder(logInfo);
			String logMessage = lmb.getLogString();

			if (!currentWriteDestinationIsNOTIFY) {
				switchProducerDestinationToNOTIFY();

				// Set NOTIFY destination
				messageProducer.setDestination(esbConfig.getNotificationDestination(),
						esbConfig.getNotificationDestinationType().equals(ESBDestination.JMSTYPE_QUEUE) ?
								EMSConstants.DESTINATION_TYPE_QUEUE :
								EMSConstants.DESTINATION_TYPE_TOPIC);
			}
			// This sends the formatted log string, not an ESBMessage, on the same destination as
			// notifications.
			messageProducer.sendMessage(logMessage);
		} catch (Exception e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
	}

	/**
	 * The factory method to be used for creating a new message object.
	 *
	 * @return ESBMessage a message object.
	 * @throws ESBClientException upon system error.
	 */
	public ESBMessage createMessage() throws ESBClientException {
		// A null payload id selects the empty-message factory. The xml payload is then ignored, as
		// it is in the two-argument form too.
		return createMessage(null, null);
	}

	/**
	 * The factory method to be used for creating a new message object.
	 * with the provided payload.  This assumes that the payload is an xml document.
	 *
	 * @param payloadId  The PayloadIdentifier object which specifies the name,
	 *                   version and location (store path) of the payload doc.
	 * @param xmlPayload The xml payload for the message.
	 * @return ESBMessage a message object.
	 * @throws ESBClientException upon system error.
	 */
	public ESBMessage createMessage(PayloadIdentifier payloadId, String xmlPayload)
			throws ESBClientException {
		ESBMessage message = null;

		try {
			// Create a message
			if (payloadId == null) {
				message = ESBMessageFactory.createESBMessage();
			} else {
				message = ESBMessageFactory.createESBMessage(payloadId, xmlPayload);
			}

			// Set producer
			message.setProducer(esbConfig.getProducer());

			//Set the applicationId
			message.setApplicationId(esbConfig.getApplicationId());

			//Set the initiating user id
			message.setInitiatingUserId(esbConfig.getInitiatingUserId());

			//Set Authorization Source
			message.setAuthorizationSource(esbConfig.getAuthorizationSource());

			// Set the persistence on the message
			if (esbConfig.isMessagePersistenceOff()) {
				// Persistence can only be turned off from configuration. Nothing here turns it
				// back on.
				message.setPersistenceOff();
			}

			// Set the tag properties
			if (esbConfig.getTagProperties() != null) {
				message.setProperties(esbConfig.getTagProperties());
			}

			// Set the routing properties
			if (esbConfig.getRoutingProperties() != null) {
				message.setRoutingProperties(esbConfig.getRoutingProperties());
			}

			return message;

		} catch (ESBMessageException e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}
	}

	/**
	 * Returns a instance of an object that contains information about
	 * the ESBClient's activity and current state.
	 */
	public ESBClientStatus getClientStatus() {
		return clientStatus;
	}

	/**
	 * Method called to terminate the clients connection to ESB
	 * and to tear down all communication channels.  The client
	 * must not be used after this call.
	 */
	public void terminate() {

		// The consumer, producer and browser are closed before the connection that they depend on.
		try {
			// Close the consumer, producer and the connection
			if (messageConsumer != null) {
				messageConsumer.close();
			}
			if (messageProducer != null) {
				messageProducer.close();
			}

			if (browser != null) {
				browser.close();
			}

			// A failure to stop the listener is caught on its own, so the connection still gets
			// closed.
			try {
				// Stop the consumer producer if it is not stopped already
				if (transConsumerProducer != null) {
					transConsumerProducer.stopConsumer();
				}
			} catch (ESBClientException cns) {
				cns.printStackTrace();
			}

			// An emsConnection of null here (after a second terminate) throws a
			// NullPointerException. That is not caught by the JMSException handler, though the
			// finally block still runs.
			emsConnection.closeConnection();

		} catch (JMSException e) {
			// Clobber the exception since connection object will
			// never be used again.
			e.printStackTrace();

		} finally {
			// The fields are cleared even if closing failed. After this, any method that reads
			// esbConfig or emsConnection throws a NullPointerException.
			messageConsumer = null;
			messageProducer = null;
			browser = null;
			transConsumerProducer = null;
			esbConfig = null;
			emsConnection = null;
		}

	}

	// Method used to create a notification message for a
	// ExceptionNotification object
	ESBMessage createNotificationMessage(ExceptionNotification notification)
			throws ESBClientException {
		if (notification == null) {
			throw new ESBClientException(
					"Null notification object supplied. "
							+ "Cannot create notification message");
		}

		// The client defaults are applied first. Only the non-null fields of the notification then
		// replace the application id, domain and transaction id.
		ESBMessage message = createMessage();
		try {
			if (notification.getApplicationId() != null) {
				message.setApplicationId(notification.getApplicationId());
			}
			if (notification.getTransactionDomain() != null) {
				message.setTransactionDomain(notification.getTransactionDomain());
			}
			if (notification.getTransactionId() != null) {
				message.setTransactionId(notification.getTransactionId());
			}
		} catch (ESBMessageException ex) {
			// The cause is dropped here, so only this fixed text reaches the caller.
			throw new ESBClientException("Failed to create notification message.");
		}
		message.setExceptionNotification(notification);

		return message;
	}

	// Method used to assign a notification object to an ESBMessage object
	ESBMessage createNotificationMessage(ExceptionNotification notification,
	                                     ESBMessage message)
			throws ESBClientException {
		// Both arguments are checked before changing the message, so a failed call leaves the
		// message unchanged.
		if (notification == null || message == null) {
			throw new ESBClientException(
					"Null notification/message object supplied. "
							+ "Cannot create notification message.");
		}
		message.setExceptionNotification(notification);
		return message;
	}

	// Sets the flags used to track which EMS destination (OUT, SUSPEND or NOTIFY)
	// is currently set on the MessageProducer.
	private void switchOutDestination(boolean OUT, boolean SUSPEND, boolean NOTIFY) {
		// The caller passes exactly one true value. The named helpers below are the only callers
		// and keep that rule.
		currentWriteDestinationIsOUT = OUT;
		currentWriteDestinationIsNOTIFY = NOTIFY;
		currentWriteDestinationIsSUSPEND = SUSPEND;
	}

	// Sets the flags used to track which EMS destination (REPLY or SUSPEND)
	// is currently set on the MessageConsumer.
	private void switchReadDestination(boolean REPLY, boolean SUSPEND) {
		currentReadDestinationIsREPLY = REPLY;
		currentReadDestinationIsSUSPEND = SUSPEND;
	}

	// Marks the REPLY destination as the current consumer destination.
	private void switchConsumerDestinationToREPLY() {
		switchReadDestination(true, false);
	}

	// Marks the SUSPEND destination as the current consumer destination.
	private void switchConsumerDestinationToSUSPEND() {
		switchReadDestination(false, true);
	}

	// Marks the OUT destination as the current producer destination.
	private void switchProducerDestinationToOUT() {
		switchOutDestination(true, false, false);
	}

	// Marks the SUSPEND destination as the current producer destination.
	private void switchProducerDestinationToSUSPEND() {
		switchOutDestination(false, true, false);
	}

	// Marks the NOTIFY destination as the current producer destination.
	private void switchProducerDestinationToNOTIFY() {
		switchOutDestination(false, false, true);
	}

	//Creates the client status object, instantiates a connection object
	//and creates the producer object.
	private void init() throws ESBClientException {
		// Configuration object contains the EMS configuration
		EMSConfiguration emsConfig = esbConfig.getEmsConfiguration();

		// Create the ESBClientStatus Object
		clientStatus = new ESBClientStatusImpl();
		((ESBClientStatusImpl) clientStatus).setLastReportedTime(getCurrentTimeStamp());

		// The connection must exist before the producer, and the producer must exist before
		// setDestination. Any failure makes the constructor throw, leaving no usable client.
		try {
			// Create a connection object
			emsConnection = new EMSConnection(emsConfig, clientStatus);
			((ESBClientStatusImpl) clientStatus)
					.setLastReportedMessage("Connected to URL["
							+ esbConfig.getProviderURLs());

			// Create a producer object
			messageProducer = new EMSMessageProducer(emsConnection);

			// Set the default destination
			messageProducer.setDestination(esbConfig.getOutDestination(),
					esbConfig.getOutDestinationType().equals(ESBDestination.JMSTYPE_QUEUE) ?
							EMSConstants.DESTINATION_TYPE_QUEUE :
							EMSConstants.DESTINATION_TYPE_TOPIC);

			//Set the compression properties
			messageProducer.setCompressionEnabled(esbConfig.isCompressionEnabled());
			messageProducer.setCompressionThreshold(esbConfig.getCompressionThreshold());
		} catch (Exception e) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(e));
		}

	}

	/**
	 * For example, this gives "Mon 2024.01.15 at 03:04:05 PM EST". hh is a 12-hour clock, so the
	 * "a" AM/PM marker is needed to tell times apart.
	 */
	private String getCurrentTimeStamp() {
		// Calendar provides the information on the current time.
		Calendar c = Calendar.getInstance();

		// Format the current time for output.
		SimpleDateFormat formatter = new SimpleDateFormat("EEE yyyy.MM.dd 'at' hh:mm:ss a zzz");
		return formatter.format(c.getTime());
	}

	private void initializeConsumer() throws ESBClientException {

		// A fresh consumer points at REPLY, which matches the initial value of the read flags.
		if (messageConsumer == null) {
			messageConsumer = new EMSMessageConsumer(emsConnection);
			// By default, point the message consumer to the REPLY destination
			messageConsumer.setDestination(esbConfig.getReplyToDestination(),
					EMSConstants.DESTINATION_TYPE_QUEUE);
		}
	}
}
