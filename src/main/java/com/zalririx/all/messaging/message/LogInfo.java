package com.zalririx.all.messaging.message;

/**
 * A log entry sent by the client to the NOTIFY destination: its level and its text.
 */
public class LogInfo {

    private String level;
    private String text;

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
