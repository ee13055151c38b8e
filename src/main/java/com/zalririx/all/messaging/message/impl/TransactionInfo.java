package com.zalririx.all.messaging.message.impl;

/**
 * The transaction information block of the message metadata: the message and correlation ids,
 * the creation time, and the transaction that the message belongs to.
 */
class TransactionInfo {

    private String messageId;
    private String correlationId;
    /**
     * The time stamp is held as plain text, so nothing here checks its format.
     */
    private String timeStamp;
    private String transactionDomain;
    private String transactionId;

    /**
     * Only the message id is fixed at construction, since it has no setter; the correlation id,
     * time stamp and transaction fields stay null until set.
     */
    TransactionInfo(String messageId) {
        this.messageId = messageId;
    }

    String getMessageId() {
        return messageId;
    }

    String getCorrelationId() {
        return correlationId;
    }

    void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    String getTimeStamp() {
        return timeStamp;
    }

    void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    String getTransactionDomain() {
        return transactionDomain;
    }

    void setTransactionDomain(String transactionDomain) {
        this.transactionDomain = transactionDomain;
    }

    String getTransactionId() {
        return transactionId;
    }

    void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
