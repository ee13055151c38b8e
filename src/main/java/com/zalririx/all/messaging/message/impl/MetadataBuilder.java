package com.zalririx.all.messaging.message.impl;

import com.zalririx.all.messaging.message.ESBMessageException;
import com.zalririx.all.messaging.message.ExceptionNotification;

import java.util.List;
import java.util.Properties;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Builds the ESBMetadata element of the SOAP Header: one child element for each part of the
 * metadata, holding one element for each non-null value. A null part writes nothing.
 */
class MetadataBuilder {

    /**
     * Namespace and prefix of the metadata, the same as those of the payload wrapper element.
     */
    static final String NAMESPACE = "http://www.messaging.example/all";
    static final String PREFIX = "fnm";

    private SOAPElement metadataElement;

    MetadataBuilder(SOAPMessage message) throws ESBMessageException {
        try {
            metadataElement = message.getSOAPHeader().addChildElement("ESBMetadata", PREFIX, NAMESPACE);
        } catch (SOAPException e) {
            throw new ESBMessageException(e);
        }
    }

    SOAPElement getMetadataElement() {
        return metadataElement;
    }

    void addMetadataAttributes(MetadataAttributes attributes) throws ESBMessageException {
        if (attributes != null) {
            addPart("MetadataAttributes", "Persistence", attributes.getPersistence());
        }
    }

    void addCredentials(Credentials creds) throws ESBMessageException {
        if (creds != null) {
            addPart("Credentials", "Source", creds.getSource(), "InitiatingUserId", creds.getInitiatingUserId(),
                    "EffectiveUserId", creds.getEffectiveUserId());
        }
    }

    void addSystemInfo(SystemInfo sysInfo) throws ESBMessageException {
        if (sysInfo != null) {
            addPart("SystemInfo", "HostID", sysInfo.getHostID(), "ApplicationID", sysInfo.getApplicationID(),
                    "Producer", sysInfo.getProducer());
        }
    }

    void addTransactionInfo(TransactionInfo transInfo) throws ESBMessageException {
        if (transInfo != null) {
            addPart("TransactionInfo", "MessageId", transInfo.getMessageId(),
                    "CorrelationId", transInfo.getCorrelationId(), "TimeStamp", transInfo.getTimeStamp(),
                    "TransactionDomain", transInfo.getTransactionDomain(),
                    "TransactionId", transInfo.getTransactionId());
        }
    }

    void addPayloadIdentifier(List<Payload> payloadList) throws ESBMessageException {
        if (payloadList != null) {
            for (Payload p : payloadList) {
                addPart("PayloadIdentifier", "ID", p.getPayloadId(), "EventType", p.getEventType(),
                        "EntityType", p.getEntityType(), "EntityId", p.getEntityId());
            }
        }
    }

    void addTagProperties(Properties props) throws ESBMessageException {
        addProperties("TagProperties", props);
    }

    void addRoutingProperties(Properties props) throws ESBMessageException {
        addProperties("RoutingProperties", props);
    }

    void addAnnotation(String annotation) throws ESBMessageException {
        if (annotation != null) {
            addElement(metadataElement, "Annotation", annotation);
        }
    }

    void addNotification(ExceptionNotification notification) throws ESBMessageException {
        if (notification != null) {
            addPart("ExceptionNotification", "ApplicationId", notification.getApplicationId(),
                    "TransactionDomain", notification.getTransactionDomain(),
                    "TransactionId", notification.getTransactionId());
        }
    }

    /**
     * Each property becomes an ESBAttribute element with its name and value as attributes.
     */
    private void addProperties(String partName, Properties props) throws ESBMessageException {
        if (props != null) {
            SOAPElement part = addPart(partName);
            for (String name : props.stringPropertyNames()) {
                SOAPElement attribute = addElement(part, "ESBAttribute", null);
                attribute.setAttribute("name", name);
                attribute.setAttribute("value", props.getProperty(name));
            }
        }
    }

    /**
     * Adds a part under the metadata element, with a child element for each name of namesAndValues
     * whose value is not null.
     */
    private SOAPElement addPart(String partName, String... namesAndValues) throws ESBMessageException {
        SOAPElement part = addElement(metadataElement, partName, null);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                addElement(part, namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        return part;
    }

    /**
     * Adds a child element, holding the text unless it is null.
     */
    private SOAPElement addElement(SOAPElement parent, String name, String text) throws ESBMessageException {
        try {
            SOAPElement element = parent.addChildElement(name, PREFIX, NAMESPACE);
            return text == null ? element : element.addTextNode(text);
        } catch (SOAPException e) {
            throw new ESBMessageException(e);
        }
    }
}
