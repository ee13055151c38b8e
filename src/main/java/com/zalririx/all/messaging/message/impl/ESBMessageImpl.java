package com.zalririx.all.messaging.message.impl;

import com.zalririx.all.messaging.api.impl.ESBConstants;
import com.zalririx.all.messaging.message.ESBMessage;
import com.zalririx.all.messaging.message.ESBMessageException;
import com.zalririx.all.messaging.message.ExceptionNotification;
import com.zalririx.all.messaging.message.PayloadIdentifier;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A message is mutable until toXML runs, which sets messageImmutable; from then on, setters that
 * call checkImmutability throw. Payloads are keyed by payload ID, and the no-argument getters read
 * the entry keyed "DEFAULT".
 */
public class ESBMessageImpl implements ESBMessage {

    private static final Logger log = Logger.getLogger("com.zalririx.all.messaging.impl");

    private TransactionInfo transactionInfo;
    private SystemInfo systemInfo;
    private Credentials credentials;
    private MetadataAttributes metadataAttributes;
    private String replyToDestination;
    private String annotation;
    private Properties tagProps;
    private Properties routingProps;
    private ExceptionNotification notification;
    private static String timeStampFormat = "MM/dd/yyyy HH:mm:ss:SSS";
    private Map<String, Payload> payloadMap;


    // Builder messageBuilder
    private ESBSOAPMessageBuilder messageBuilder;
    private ESBSOAPMessageReader messageReader;
    private boolean messageImmutable = false;
    private boolean redelivered = false;
    private static String DEFAULT_ID = "DEFAULT";

    /**
     * Constructs the message through the parsing of the input XML String.
     */
    ESBMessageImpl(String xmlContent) throws ESBMessageException {
        // Initialize message reader.
        messageReader = new ESBSOAPMessageReader(xmlContent);

        // Set message metadata attributes.
        metadataAttributes = messageReader.getMetadataAttributes();

        // Set payload map.
        payloadMap = messageReader.getPayloadMap();

        // Populate remaining payload attributes.
        List<PayloadIdentifier> l = messageReader.getPayloadIdentifiers();
        // Every identifier read from the header must match a payload in the body, or construction
        // fails. Body payloads with no identifier are kept, but their entity and event fields stay
        // unset.
        for (int i = 0; i < l.size(); i++) {
            PayloadIdentifier pid = l.get(i);
            String payloadId = pid.getPayloadId();
            Payload p = payloadMap.get(payloadId);
            if (p == null) {
                throw new ESBMessageException("No corresponding payload found in message for payloadID [" + payloadId + "]");
            }
            p.setEntityId(pid.getEntityId());
            p.setEntityType(pid.getEntityType());
            p.setEventType(pid.getEventType());
        }

        // Set credentials object.
        credentials = messageReader.getCredentials();
        // Set system information object.
        systemInfo = messageReader.getSystemInfo();
        // Set exception notification object.
        notification = messageReader.getExceptionNotification();
        // Set transaction information object.
        transactionInfo = messageReader.getTransactionInfo();
        // Set tag properties.
        tagProps = messageReader.getTagProperties();
        // Set routing properties.
        routingProps = messageReader.getRoutingProperties();
        // Set annotations.
        annotation = messageReader.getAnnotation();
        // Initialize message builder.
        messageBuilder = new ESBSOAPMessageBuilder();
    }

    /**
     * init must run first, because setPayload needs payloadMap and messageBuilder to exist.
     */
    ESBMessageImpl(PayloadIdentifier payloadId, String payload)
            throws ESBMessageException {
        init();
        // Set payload.
        setPayload(payloadId, payload);
    }

    ESBMessageImpl() throws ESBMessageException {
        init();
    }

    /**
     * Initializes a new message.  All metadata attributes are set at this time.
     */
    void init() throws ESBMessageException {
        // This changes the shared static logger, so every instance limits it to SEVERE, and the
        // INFO logging in toXML is skipped.
        log.setLevel(Level.SEVERE);

        // Initialize message builder.
        messageBuilder = new ESBSOAPMessageBuilder();

        // Initialize remaining metadata attributes.
        String hostID = null;

        try {
            // InetAddress.toString gives "hostname/address", so that whole string is stored as the
            // host ID.
            hostID = InetAddress.getLocalHost().toString();
        } catch (UnknownHostException e) {
            hostID = "UNKNOWN";
        }

        UUID uuid = UUID.randomUUID();
        // Removing the dashes from the 36-character UUID form leaves a 32-hex-digit message ID.
        String messageID = uuid.toString().replaceAll("-", "");
        transactionInfo = new TransactionInfo(messageID);

        // SimpleDateFormat is not thread-safe, so a new one is made for each message instead of
        // sharing one. This yields local time such as "03/07/2024 14:05:09:042".
        SimpleDateFormat sdf = new SimpleDateFormat(timeStampFormat);
        Calendar cal = Calendar.getInstance();
        String timeStamp = sdf.format(cal.getTime());
        transactionInfo.setTimeStamp(timeStamp);

        // Set payload map
        payloadMap = new HashMap<String, Payload>();

        // Create credentials object.
        credentials = new Credentials();
        // Create system info object.
        systemInfo = new SystemInfo();
        systemInfo.setHostID(hostID);

        // Create tag properties.
        tagProps = new Properties();
        // Every new message is tagged with the client API version; setProperties merges into this
        // and does not replace it.
        tagProps.setProperty("ESB_CLIENT_API_VERSION", ESBConstants.ESB_CLIENT_API_VERSION);

        // Create metadata attributes.
        metadataAttributes = new MetadataAttributes();
    }

    // =========================== Factory method for concrete message =============////

    /**
     * Convenience method to construct a new message object with the given
     * payload ID and payload text.
     *
     * @param payloadId PayloadIdentifier
     * @param payload   String
     */
    public static ESBMessage createESBMessage(PayloadIdentifier payloadId, String payload) throws ESBMessageException {
        return new ESBMessageImpl(payloadId, payload);
    }

    /**
     * Constructs the message object by parsing the raw XML specified by input parameter.
     *
     * @param xml The raw XML text as a String from which to construct the message object.
     */
    public static ESBMessage createESBMessage(String xml) throws ESBMessageException {
        return new ESBMessageImpl(xml);
    }

    /**
     * Convenience method to construct a new message object.
     * The payload ID and payload text can be set afterwards.
     */
    public static ESBMessage createESBMessage()
            throws ESBMessageException {
        return new ESBMessageImpl();
    }

    // ===================================  Access methods ============================ ////

    /**
     * Sets a correlation identifier for this message.
     */
    public void setCorrelationId(String id)
            throws ESBMessageException {
        checkImmutability();
        transactionInfo.setCorrelationId(id);
    }


    public void setReplyToDestination(String destination)
            throws ESBMessageException {
        checkImmutability();
        replyToDestination = destination;
    }

    /**
     * Sets the payload ID and the payload string.  Only a single payload
     * is supported, so this should only be called once for a single instance
     * of the object.
     * <p/>
     * This coupling of an payload ID with it's associated payload is assumed
     * to be the identifier of the singular payload.
     *
     * @param payloadId PayloadIdentifier whose content will be the value for provided param
     * @param payload The payload as a String
     */
    public void setPayload(PayloadIdentifier payloadId, String payload)
            throws ESBMessageException {
        checkImmutability();
        // Only one payload is allowed per instance, so this rejects a second call even with a
        // different payload ID.
        if (payloadMap.isEmpty() != true) {
            throw new ESBMessageException("Multiple payloads cannot be set on an instance of ESBMessage object.");
        }
        Payload p = new Payload(payloadId.getEventType(), payloadId.getEntityType(), payloadId.getPayloadId());
        p.setEntityId(payloadId.getEntityId());
        p.setPayload(payload);
        // Place the payload in the payload map with the key being the payload identifier.
        payloadMap.put(p.getPayloadId(), p);
    }

    public void setApplicationId(String appId)
            throws ESBMessageException {
        checkImmutability();
        systemInfo.setApplicationID(appId);
    }

    public void setProducer(String producer)
            throws ESBMessageException {
        checkImmutability();
        systemInfo.setProducer(producer);
    }

    public void setAuthorizationSource(String authProvider)
            throws ESBMessageException {
        checkImmutability();
        credentials.setSource(authProvider);
    }

    public void setInitiatingUserId(String initiatingUserId)
            throws ESBMessageException {
        checkImmutability();
        credentials.setInitiatingUserId(initiatingUserId);
    }

    @Override
    public void setPersistenceOff() {
        // This is not guarded by checkImmutability, but after toXML the metadata has already been
        // written.
        metadataAttributes.setPersistence("false");
    }

    @Override
    public void setExceptionNotification(ExceptionNotification notification) {
        this.notification = notification;
    }

    public String getMessageId() {
        return transactionInfo.getMessageId();
    }

    /**
     * Returns the correlation id
     */
    public String getCorrelationId() {
        return transactionInfo.getCorrelationId();
    }

    /**
     * Returns the payload string
     */
    public String getPayload() {
        Payload p = payloadMap.get(DEFAULT_ID);
        if (p != null) {
            return p.getPayload();
        }

        return null;
    }

    public boolean isRedelivered() {
        return redelivered;
    }

    /**
     * This is not declared on ESBMessage, so it can only be reached through the implementation
     * type.
     */
    public void setIsRedelivered(boolean redelivered) {
        this.redelivered = redelivered;
    }

    public String getPayload(String payloadId) {
        Payload p = payloadMap.get(payloadId);
        if (p != null) {
            return p.getPayload();
        }
        return null;
    }

    /**
     * Return the reply-to destination
     */
    public String getReplyToDestination() {
        return replyToDestination;
    }

    /**
     * Get the entire message as an XML String
     */
    public String toXML() throws ESBMessageException {
        // Set message metadata attributes
        messageBuilder.setMetadataAttributes(metadataAttributes);

        // Set payload identifier
        List<Payload> payloadList = createPayloadList(payloadMap);
        if (payloadList != null) {
            for (Payload payload : payloadList) {
                String payloadId = payload.getPayloadId();
                String entityType = payload.getEntityType();
                String eventType = payload.getEventType();
                String entityID = payload.getEntityId();
                if (log.isLoggable(Level.INFO)) {
                    log.info("Payload ID:  " + payloadId + ":  entityType:" + entityType + ":  eventType:  " + eventType + ":  entityID:  " + entityID);
                }
            }
            // Only payloads with non-empty text reach the builder. When there are none, both the
            // identifiers and the body are skipped.
            messageBuilder.setPayloadIdentifier(payloadList);

            //set payload
            messageBuilder.setPayload(payloadList);
        }

        // This writes the current value back to itself; it has no effect that can be seen in the
        // code shown.
        credentials.setEffectiveUserId(credentials.getEffectiveUserId());

        // Set credentials
        messageBuilder.setCredentials(credentials);
        // Set system information
        messageBuilder.setSystemInfo(systemInfo);
        // Set notification information
        messageBuilder.setNotification(notification);
        // Set transaction information
        messageBuilder.setTransactionInfo(transactionInfo);
        // Set tag properties
        messageBuilder.setTagProperties(tagProps);
        // Set routing properties
        messageBuilder.setRoutingProperties(routingProps);
        // Set annotations.
        messageBuilder.setAnnotation(annotation);

        // Immutable
        messageImmutable = true;

        return messageBuilder.getSOAPXml();
    }

    public void setProperties(Properties props)
            throws ESBMessageException {
        checkImmutability();
        if (tagProps == null) {
            // The caller's object is adopted by reference here. Later changes made by the caller
            // show up in the serialized message.
            tagProps = props;
        } else {
            // Merges the new properties over the existing ones; keys from p2 overwrite keys in
            // tagProps.
            copyProperties(tagProps, props);
        }
    }

    public void setRoutingProperties(Properties props)
            throws ESBMessageException {
        checkImmutability();
        if (routingProps == null) {
            routingProps = props;
        } else {
            copyProperties(routingProps, props);
        }
    }

    public void setAnnotation(String annotation)
            throws ESBMessageException {
        checkImmutability();
        this.annotation = annotation;
    }

    public String getEntityId() {
        Payload p = payloadMap.get(DEFAULT_ID);
        if (p != null) {
            return p.getEntityId();
        }
        return null;
    }

    public String getEntityId(String payloadId) {
        Payload p = payloadMap.get(payloadId);
        if (p != null) {
            return p.getEntityId();
        }
        return null;
    }

    public String getEntityType() {
        Payload p = payloadMap.get(DEFAULT_ID);
        if (p != null) {
            return p.getEntityType();
        }
        return null;
    }

    public String getEntityType(String payloadId) {
        Payload p = payloadMap.get(payloadId);
        if (p != null) {
            return p.getEntityType();
        }
        return null;
    }

    public String getEventType() {
        Payload p = payloadMap.get(DEFAULT_ID);
        if (p != null) {
            return p.getEventType();
        }
        return null;
    }

    public String getEventType(String payloadId) {
        Payload p = payloadMap.get(payloadId);
        if (p != null) {
            return p.getEventType();
        }
        return null;
    }

    /**
     * Order follows HashMap iteration and is unspecified. The result is a new list, so changing it
     * does not touch the message.
     */
    public List<String> getPayloadIds() {
        Set<String> s = payloadMap.keySet();
        Object[] a = s.toArray();
        List<String> ret = new ArrayList<String>();
        for (int i = 0; i < a.length; i++) {
            ret.add((String) a[i]);
        }
        return ret;
    }

    public String getAuthorizationSource() {
        return credentials.getSource();
    }

    public String getInitiatingUserId() {
        return credentials.getInitiatingUserId();
    }

    public String getApplicationId() {
        return systemInfo.getApplicationID();
    }

    public String getHostId() {
        return systemInfo.getHostID();
    }

    public String getProducer() {
        return systemInfo.getProducer();
    }

    public String getCreationTime() {
        return transactionInfo.getTimeStamp();
    }

    public Properties getProperties() {
        return tagProps;
    }

    public Properties getRoutingProperties() {
        return routingProps;
    }

    public String getAnnotation() {
        return annotation;
    }

    public void setTransactionDomain(String transactionDomain) {
        transactionInfo.setTransactionDomain(transactionDomain);
    }

    public void setTransactionId(String transactionId) {
        transactionInfo.setTransactionId(transactionId);
    }

    // =============================  Internal methods ================================ ////

    /**
     * Check to make sure that the message is not constructed and immutable.
     */
    private void checkImmutability() throws ESBMessageException {
        if (messageImmutable) {
            throw new ESBMessageException("The message object is immutable now. The content has already been serialized. " + "Value(s) cannot be set.");
        }
    }

    /**
     * Returns null, not an empty list, when no payload has text. Payloads whose text is null or ""
     * are left out.
     */
    private List<Payload> createPayloadList(Map<String, Payload> payloadMap) {

        if (payloadMap != null) {
            List<Payload> retList = new ArrayList<Payload>();
            Set<String> s = payloadMap.keySet();
            Iterator<String> itr = s.iterator();
            while (itr.hasNext()) {
                String payloadId = itr.next();
                Payload p = payloadMap.get(payloadId);
                if (p.getPayload() != null) {
                    if (!p.getPayload().equals("")) {
                        retList.add(p);
                    }
                }
            }

            if (retList.size() > 0) {
                return retList;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Copy one property into another (p2 overrules p1)
     */
    private void copyProperties(Properties p1, Properties p2) {
        Set<Object> s = p2.keySet();
        Iterator<Object> i = s.iterator();
        while (i.hasNext()) {
            // The casts assume String keys and values; a non-String entry in p2 throws
            // ClassCastException.
            String key = (String) i.next();
            String value = (String) p2.get(key);
            p1.put(key, value);
        }
    }
}
