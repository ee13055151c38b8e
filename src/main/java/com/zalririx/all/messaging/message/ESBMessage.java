package com.zalririx.all.messaging.message;

import java.util.List;
import java.util.Properties;

/**
 * Interface for the ESB Message Object. The object should contain
 * the following attributes.
 * <ul>
 * <li>Globally unique message ID</li>
 * <li>Message text</li>
 * <li>Message metadata</li>
 * <li>Correlation identifier</li>
 * <li>ReplyToDestination identifier</li>
 * </ul>
 */
public interface ESBMessage {

    /**
     * Sets the payload ID and the payload string.
     * This method can only be called once per instance of object.
     * This coupling of an payload ID with it's associated payload is assumed
     * to be the identifier of the singular payload.
     *
     * @param      payloadId PayloadIdentifier
     * @param      payload   The payload as a String
     */
    void setPayload(PayloadIdentifier payloadId, String payload)
            throws ESBMessageException;

    /**
     * In the implementation shown, this setter, like the other setters that declare
     * ESBMessageException, throws once the message has been serialized by toXML.
     */
    void setProducer(String producer)
            throws ESBMessageException;

    void setApplicationId(String appId)
            throws ESBMessageException;

    void setAuthorizationSource(String authProvider)
            throws ESBMessageException;

    void setInitiatingUserId(String initiatingUserId)
            throws ESBMessageException;

    /**
     * setCorrelationId for this message.
     *
     * @param      id  A string correlation-ID
     */
    void setCorrelationId(String id)
            throws ESBMessageException;

    /**
     * setProperties sets properties on this ESB Message
     */
    void setProperties(Properties props)
            throws ESBMessageException;

    /**
     * setRoutingProperties sets properties on this ESB Message
     */
    void setRoutingProperties(Properties props)
            throws ESBMessageException;

    /**
     * setAnnotation allows user to set annotations on this ESB Message
     */
    void setAnnotation(String annotation)
            throws ESBMessageException;

    /**
     * In the implementation shown, this has no immutability check, so it still takes effect after
     * toXML, but it never changes the XML already returned.
     */
    void setPersistenceOff();

    /**
     * setExceptionNotification sets the exception notification on this ESB Message
     */
    void setExceptionNotification(ExceptionNotification notification);

    /**
     * getPayload Method will return the single payload on this ESB
     * Message.  Null will be returned if there is no payload on
     * this ESB Message.
     */
    String getPayload();

    /**
     * getPayload Method will return the payload denoted by payloadId.
     * Null will be returned if the payloadId doesn't match any payloads.
     */
    String getPayload(String payloadId);

    /**
     * getEventType Method will return the event type value associated with this ESB Message
     */
    String getEventType();

    /**
     * Returns null when no payload is stored under payloadId.
     */
    String getEventType(String payloadId);

    /**
     * getEntityId Method will return the entity ID for a singular ESB Message
     * payload
     */
    String getEntityId();

    /**
     * getEntityId Method will return the entity ID for a given payloadId
     */
    String getEntityId(String payloadId);

    /**
     * getEntityType Method will return the entity type value associated with this ESB Message
     */
    String getEntityType();

    /**
     * getEntityType Method will return the entity type value associated with the given payloadId
     */
    String getEntityType(String payloadId);

    /**
     * getPayloadIds will return all the payload ids for this ESB Message
     */
    List<String> getPayloadIds();

    /**
     * getMessageId will return the Message ID for this ESB Message
     */
    String getMessageId();

    /**
     * getCorrelationId for this message.
     */
    String getCorrelationId();

    /**
     * Producer, application ID and host ID are carried in the system information block of the
     * message metadata.
     */
    String getProducer();

    /**
     * For a newly built message, this is the local host's InetAddress string, or "UNKNOWN" when
     * the host cannot be resolved.
     */
    String getHostId();

    String getApplicationId();

    String getAuthorizationSource();

    String getInitiatingUserId();

    /**
     * getCreationTime of this message.
     */
    String getCreationTime();

    /**
     * Returns the live Properties object rather than a copy, so changes made through it before
     * toXML are serialized.
     */
    Properties getProperties();

    Properties getRoutingProperties();

    String getAnnotation();

    /**
     * No setter for this is declared on the interface, only on the implementation class.
     */
    String getReplyToDestination();

    /**
     * toXML
     *
     * @return     A String containing the full XML message
     */
    String toXML() throws ESBMessageException;

    /**
     * Whether this message has been redelivered.
     */
    boolean isRedelivered();

    /**
     * Like setTransactionDomain, this is not blocked after serialization in the implementation
     * shown.
     */
    void setTransactionId(String tranId);

    void setTransactionDomain(String domain);

}
