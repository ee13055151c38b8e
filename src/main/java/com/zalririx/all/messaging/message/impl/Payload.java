/*
 * Holds one message payload's text together with the event type, entity type, entity id and
 * payload id that identify it. The payload id is fixed by the constructor and has no setter, while
 * the other identifier fields and the text can be changed through their setters.
 */
package com.zalririx.all.messaging.message.impl;

/**
 * A payload of a message, its text kept with the identifier fields that the header carries.
 */
class Payload {

    private String payloadId;
    private String eventType;
    private String entityType;
    private String entityId;
    private String payload;

    /**
     * The entity id and the text are not taken here, so both stay null until their setters run.
     */
    Payload(String eventType, String entityType, String payloadId) {
        this.eventType = eventType;
        this.entityType = entityType;
        this.payloadId = payloadId;
    }

    String getPayloadId() {
        return payloadId;
    }

    String getEventType() {
        return eventType;
    }

    void setEventType(String eventType) {
        this.eventType = eventType;
    }

    String getEntityType() {
        return entityType;
    }

    void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    String getEntityId() {
        return entityId;
    }

    void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    String getPayload() {
        return payload;
    }

    void setPayload(String payload) {
        this.payload = payload;
    }
}
