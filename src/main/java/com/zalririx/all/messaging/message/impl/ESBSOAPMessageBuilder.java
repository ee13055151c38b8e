package com.zalririx.all.messaging.message.impl;

import com.zalririx.all.messaging.api.impl.ESBClientConfiguration;
import com.zalririx.all.messaging.message.ESBMessageException;
import com.zalririx.all.messaging.message.ExceptionNotification;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.Text;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Wrapper class for the SOAPMessage, and builder for the
 * header and body of the SOAPMessage.  The metadata for the
 * SOAP Header is built by the MetadataBuilder.
 */
class ESBSOAPMessageBuilder {

    private static final Logger log = Logger.getLogger("com.zalririx.all.messaging.message.impl");

    private ESBClientConfiguration esbConfig;
    private SOAPMessage message;
    private MetadataBuilder mdBuilder;
    // Cached serialization of the message
    private String serializedXML;
    // Parser
    private DOMParser parser = new DOMParser();

    /**
     * "XXXXXX" is replaced with the payload ID, escaped for the attribute.
     */
    private String payloadElementBegin = "<fnm:payload xmlns:fnm=\"http://www.messaging.example/all\" " + "ID=\"XXXXXX\">";
    private String payloadElementEnd = "</fnm:payload>";

    /**
     * Holds 19 tabs, so getTabs throws StringIndexOutOfBoundsException above indent level 19.
     */
    private static final String tabs = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";

    ESBSOAPMessageBuilder() throws ESBMessageException {
        message = constructSOAPEnvelop();
        mdBuilder = new MetadataBuilder(message);
        // Payloads must not pull in external entities or DTDs
        try {
            // All three features must be set before any payload is parsed with this shared parser.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new ESBMessageException(e);
        }
    }

    /**
     * For each attribute, create it's corresponding ESBMetadata... element
     * and add as an element to the ESBMetadata... container element
     */
    void setMetadataAttributes(MetadataAttributes attributes)
            throws ESBMessageException {
        mdBuilder.addMetadataAttributes(attributes);
    }

    /**
     * add credentials...
     */
    void setCredentials(Credentials creds) throws ESBMessageException {
        mdBuilder.addCredentials(creds);
    }

    /**
     * add SystemInfo...
     */
    void setSystemInfo(SystemInfo sysInfo) throws ESBMessageException {
        mdBuilder.addSystemInfo(sysInfo);
    }

    /**
     * add TransactionInfo...
     */
    void setTransactionInfo(TransactionInfo transInfo) throws ESBMessageException {
        mdBuilder.addTransactionInfo(transInfo);
    }

    /**
     * serialize all tag properties into ESBMetadata
     * ESBAttribute elements.
     */
    void setTagProperties(Properties props) throws ESBMessageException {
        mdBuilder.addTagProperties(props);
    }

    /**
     * serialize all routing tag properties into ESBMetadata
     * ESBAttribute elements.
     */
    void setRoutingProperties(Properties props) throws ESBMessageException {
        mdBuilder.addRoutingProperties(props);
    }

    /**
     * A utility method to allow inspection of the SOAP Header.  This method is not normally called
     * by the main flows of the API.
     * When this method is called, the metadata element is added to the SOAPHeader
     * and the whole SOAPMessage is serialized.
     *
     * @return String representation of the entire SOAPMessage contents
     */
    public String getFullMessageAsXML() throws ESBMessageException {
        ByteArrayOutputStream xmlBAOS = null;
        try {
            xmlBAOS = new ByteArrayOutputStream();
            // The metadata element is already the header's child (MetadataBuilder puts it there),
            // so this moves it in place and adds no second copy.
            message.getSOAPHeader().addChildElement(mdBuilder.getMetadataElement());
            message.writeTo(xmlBAOS);
            return xmlBAOS.toString(StandardCharsets.UTF_8);
        } catch (Throwable ioe) {
            String err = ioe.getClass().getName() +
                    " when trying to manifest an ESBMessage as a SOAPy XML String";
            log.log(Level.SEVERE, err, ioe);
            throw new ESBMessageException(err, ioe);
        } finally {
            if (null != xmlBAOS) {
                try {
                    xmlBAOS.close();
                } catch (Throwable justEatIt) {
                }
            }
        }
    }

    /**
     * @return This call returns a String serialization of XML from a live
     * ( non-null, non-replayed) SOAPMessage object
     */
    String getSOAPXml() throws ESBMessageException {

        // If we've already serialized and returned, keep returning
        // the same serialized String representation
        if (serializedXML != null) {
            // Returns the cached string, so changes made to the message after the first call never
            // show up in the output.
            return serializedXML;
        }

        //  Else take the message object and serialize it into a String and remember that
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            message.writeTo(baos);
        } catch (SOAPException se) {
            throw new ESBMessageException(se);
        } catch (IOException ioe) {
            throw new ESBMessageException(ioe);
        }
        // writeTo writes UTF-8, whatever the platform's default charset.
        serializedXML = baos.toString(StandardCharsets.UTF_8);
        // Only the length is logged: the message carries credentials and payload data.
        log.info("The final answer is " + serializedXML.length() + " characters long");

        return serializedXML;
    }

    /**
     * Summary print statement of all child elements of a SOAPHeaderElement
     */
    private void dumpChildElements(Iterator elemIter) {
        StringBuffer buf = new StringBuffer();
        buf.append("Dump of child elements:\n");
        while (elemIter.hasNext()) {
            Object curr = elemIter.next();
            String currType = curr.getClass().getName();
            buf.append("\tNode Type:  " + currType + "\n");
            if (curr instanceof SOAPHeaderElement) {
                buf.append("\ttoString:  " + curr + "\n");
            }
        }
        log.info(buf.toString());
    }

    private String getTabs(int indentLevel) {
        return tabs.substring(0, indentLevel);
    }

    private String elementDump(SOAPElement hdr, int indentLevel) {
        StringBuffer buf = new StringBuffer();
        buf.append(getTabs(indentLevel) + "Class:  " + hdr.getClass().getName() + "\n");
        buf.append(getTabs(indentLevel) + "Local Name:  " + hdr.getLocalName() + "\n");
        buf.append(getTabs(indentLevel) + "Namespace URI:  " + hdr.getNamespaceURI() + "\n");
        buf.append(getTabs(indentLevel) + "Node Name:  " + hdr.getNodeName() + "\n");
        buf.append(getTabs(indentLevel) + "Node Value:  " + hdr.getNodeValue() + "\n");
        buf.append(getTabs(indentLevel) + "Node Type:  " + hdr.getNodeType() + "\n");
        buf.append(getTabs(indentLevel) + "Prefix:  " + hdr.getPrefix() + "\n");
        buf.append(getTabs(indentLevel) + "Tag Name:  " + hdr.getTagName() + "\n");
        buf.append(getTabs(indentLevel) + "Text Content:  " + hdr.getTextContent() + "\n");
        buf.append(getTabs(indentLevel) + "Value:  " + hdr.getValue() + "\n");

        Iterator childIter = hdr.getChildElements();
        while (childIter.hasNext()) {
            buf.append(getTabs(indentLevel) + "CHILD ELEMENT\n");

            Object rawChild = childIter.next();
            if (rawChild instanceof SOAPElement) {
                buf.append(elementDump((SOAPElement) rawChild, indentLevel + 1));
            } else {
                // Assumes every non-element child is a SOAP Text node; any other node type throws
                // ClassCastException.
                Text txtChild = (Text) rawChild;
                String value = txtChild.getValue();
                buf.append(getTabs(indentLevel) + "****Text Node:  Text Value:  " + value + "\n");
            }
        }

        return buf.toString();
    }

    /**
     * Build a Document from each payload and add it to the
     * ESB SOAP Body.
     */
    void setPayload(List<Payload> payloadList) throws ESBMessageException {
        if (null != payloadList) {
            try {
                SOAPBody body = message.getSOAPBody();
                for (int i = 0; i < payloadList.size(); i++) {
                    Payload payload = payloadList.get(i);
                    try {
                        Document document = buildPayloadDocument(payload);
                        // addDocument moves the document's root into the body. Each parse gives a
                        // fresh Document, so reusing the parser does not disturb one added
                        // earlier.
                        body.addDocument(document);
                    } catch (Exception e) {
                        throw new ESBMessageException(e);
                    }
                }
            } catch (SOAPException se) {
                throw new ESBMessageException(se);
            }
        }
    }

    /**
     * Takes the identifiers from the payloads, constructs the
     * ESB SOAP ESBMetadata components for those objects, and
     * adds them in to the SOAPHeader
     */
    void setPayloadIdentifier(List<Payload> payloadList) throws ESBMessageException {
        mdBuilder.addPayloadIdentifier(payloadList);
    }

    /**
     * Set annotation property
     */
    void setAnnotation(String annotation) throws ESBMessageException {
        mdBuilder.addAnnotation(annotation);
    }

    /**
     * Adds the notification information.
     */
    void setNotification(ExceptionNotification notification) throws ESBMessageException {
        mdBuilder.addNotification(notification);
    }

    // =====================  non-public methods ================ ////

    /**
     * A call to the MessageFactory to create a basic SOAP envelope.  Be sure to always addChildElement for the Header
     * when adding children elements
     */
    private SOAPMessage constructSOAPEnvelop() throws ESBMessageException {
        try {
            MessageFactory factory = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
            return factory.createMessage();
        } catch (SOAPException e) {
            throw new ESBMessageException(e);
        }
    }

    /**
     * Build a Document containing the payload wrapped in a payload element
     * as the documentElement, and return that document.
     */
    Document buildPayloadDocument(Payload payload) throws Exception {
        if (payload != null) {
            // The ID is put in as it is, with the characters that would end the attribute escaped.
            String payloadElementStart = payloadElementBegin.replace("XXXXXX", payload.getPayloadId()
                    .replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"));
            // The payload text is parsed as XML content inside the wrapper. Plain text is allowed,
            // but it must be well-formed, with no stray "<" or "&".
            String payloadElement = payloadElementStart + payload.getPayload() + payloadElementEnd;
            parser.parse(new InputSource(new StringReader(payloadElement)));
            return parser.getDocument();
        }
        return null;
    }
}
