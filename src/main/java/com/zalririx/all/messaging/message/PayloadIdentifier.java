package com.zalririx.all.messaging.message;

/**
 * Identifies a payload of an ESB message: its ID ("DEFAULT" for the one that the no-argument
 * getters of a message read), the event and entity types, and the entity ID.
 */
public class PayloadIdentifier {

    private String payloadId;
    private String eventType;
    private String entityType;
    private String entityId;

    public PayloadIdentifier(String payloadId, String eventType, String entityType, String entityId) {
        this.payloadId = payloadId;
        this.eventType = eventType;
        this.entityType = entityType;
        this.entityId = entityId;
    }

    public String getPayloadId() {
        return payloadId;
    }

    public String getEventType() {
        return eventType;
    }

    public String getEntityType() {
        return entityType;
    }

    public String getEntityId() {
        return entityId;
    }
}
