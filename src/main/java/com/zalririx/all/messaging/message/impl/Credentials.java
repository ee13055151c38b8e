package com.zalririx.all.messaging.message.impl;

/**
 * The credentials block of the message metadata: the authorization source and the users of a message.
 */
class Credentials {

    private String source;
    private String initiatingUserId;
    private String effectiveUserId;

    String getSource() {
        return source;
    }

    void setSource(String source) {
        this.source = source;
    }

    String getInitiatingUserId() {
        return initiatingUserId;
    }

    void setInitiatingUserId(String initiatingUserId) {
        this.initiatingUserId = initiatingUserId;
    }

    String getEffectiveUserId() {
        return effectiveUserId;
    }

    void setEffectiveUserId(String effectiveUserId) {
        this.effectiveUserId = effectiveUserId;
    }
}
