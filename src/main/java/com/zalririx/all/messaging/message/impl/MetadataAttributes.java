package com.zalririx.all.messaging.message.impl;

/**
 * The attributes block of the message metadata; a persistence of "false" turns persistence off.
 */
class MetadataAttributes {

    private String persistence;

    String getPersistence() {
        return persistence;
    }

    void setPersistence(String persistence) {
        this.persistence = persistence;
    }
}
