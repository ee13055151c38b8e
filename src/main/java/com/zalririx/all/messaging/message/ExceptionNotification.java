package com.zalririx.all.messaging.message;

/**
 * An exceptional condition reported to the Exception Service: the application and the
 * transaction in which it occurred.
 */
public class ExceptionNotification {

    private String applicationId;
    private String transactionDomain;
    private String transactionId;

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getTransactionDomain() {
        return transactionDomain;
    }

    public void setTransactionDomain(String transactionDomain) {
        this.transactionDomain = transactionDomain;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
