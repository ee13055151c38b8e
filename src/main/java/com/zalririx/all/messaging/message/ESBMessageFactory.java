package com.zalririx.all.messaging.message;

import com.zalririx.all.messaging.message.impl.ESBMessageImpl;

/**
 * <p>Provides a static entry point to construct a SOAP-ified {@link ESBMessage}</p>
 *
 */
public final class ESBMessageFactory {

    /**
     * <p>Called by users of the ESBMessage Library to create a new ESBMessage with an initial payload value.</p>
     *
     * @param payloadId The {@link PayloadIdentifier} metadata.
     * @param payload The initial payload string for this ESBMessage instance.
     * @return {@link ESBMessage} A new instance of ESBMessage
     * @throws ESBMessageException if the message could not be created.
     */
    public static ESBMessage createESBMessage(PayloadIdentifier payloadId, String payload) throws ESBMessageException {
        // Throws if the payload ID is null, because the constructor reads it immediately.
        return ESBMessageImpl.createESBMessage(payloadId, payload);
    }

    /**
     * <p>Called while deserializing an {@link ESBMessage} from a String to populate the Message</p>
     *
     * @param xmlMessage A String containing a valid ESBMessage in raw XML
     * @return {@link ESBMessage} A new instance of ESBMessage
     * @throws ESBMessageException if the xmlMessage could not be parsed or validated
     */
    public static ESBMessage createESBMessage(String xmlMessage) throws ESBMessageException {
        // Metadata, payloads and their identifiers come from the parsed XML; no new message ID or
        // timestamp is generated.
        return ESBMessageImpl.createESBMessage(xmlMessage);
    }

    /**
     * <p>This factory method is intended to be used on the publish side of the message flow
     * and only allows a payload identifier and payload content string to be added after
     * the message is created</p>
     *
     * @return {@link ESBMessage} A new instance of ESBMessage
     * @throws ESBMessageException if the message could not be initialized.
     */
    public static ESBMessage createESBMessage() throws ESBMessageException {
        // setPayload may be called once afterwards; a second call throws.
        return ESBMessageImpl.createESBMessage();
    }
}
