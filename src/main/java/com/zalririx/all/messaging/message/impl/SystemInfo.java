package com.zalririx.all.messaging.message.impl;

/**
 * The system information block of the message metadata: the host, application and producer of a message.
 */
class SystemInfo {

    /**
     * All three fields start null and are only filled through the setters, which accept any value.
     */
    private String hostID;
    private String applicationID;
    private String producer;

    String getHostID() {
        return hostID;
    }

    void setHostID(String hostID) {
        this.hostID = hostID;
    }

    String getApplicationID() {
        return applicationID;
    }

    void setApplicationID(String applicationID) {
        this.applicationID = applicationID;
    }

    String getProducer() {
        return producer;
    }

    void setProducer(String producer) {
        this.producer = producer;
    }
}
