package com.zalririx.all.messaging.message.impl;

import com.zalririx.all.messaging.message.LogInfo;

/**
 * Builds the log string that the client sends to the NOTIFY destination.
 */
public class LogMessageBuilder {

    private LogInfo logInfo;

    public LogMessageBuilder(LogInfo logInfo) {
        this.logInfo = logInfo;
    }

    /**
     * @return the level and the text of the log, in one line
     */
    public String getLogString() {
        return logInfo.getLevel() + " " + logInfo.getText();
    }
}
