/*
 * Checks the XML form of the messages that ESBMessageFactory builds. A message with every field
 * set is written with toXML, parsed back and compared getter by getter, and the log written during
 * toXML is searched for the initiating user. The other tests cover a message with no payload, the
 * rules that a message takes only one payload and no setter after toXML, text that is not an ESB
 * envelope, and a payload identifier without its payload. assertSameMessage is also used by the
 * client tests.
 */
package com.zalririx.all.messaging.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class ESBMessageFactoryTest {

    static final PayloadIdentifier ORDER = new PayloadIdentifier("DEFAULT", "Created", "Order", "42");

    /**
     * The tests run with a default charset that is not UTF-8 (see the pom), which the \u00e9 would
     * show. The log must not hold the message's credentials.
     */
    @Test
    public void messageSurvivesXmlRoundTrip() throws Exception {
        // The escaped ampersand and the accented letter check that escaping and character encoding
        // both survive writing and parsing.
        ESBMessage m = ESBMessageFactory.createESBMessage(ORDER, "<order id=\"42\"><item>a &amp; b \u00e9</item></order>");
        m.setProducer("shop");
        m.setApplicationId("APP1");
        m.setInitiatingUserId("alice");
        m.setAuthorizationSource("LDAP");
        m.setCorrelationId("corr-1");
        Properties tags = new Properties();
        tags.setProperty("color", "blue");
        m.setProperties(tags);
        Properties routing = new Properties();
        routing.setProperty("region", "east");
        m.setRoutingProperties(routing);
        m.setAnnotation("checked");
        // No getter compared by assertSameMessage shows this setting, so the final comparison of
        // the two XML texts covers it.
        m.setPersistenceOff();
        StringBuilder logged = new StringBuilder();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.append(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // Handlers on this package logger also receive records from the loggers of its classes.
        // Removing the handler in finally keeps it from catching records in later tests.
        Logger logger = Logger.getLogger("com.zalririx.all.messaging.message.impl");
        logger.addHandler(handler);
        String xml;
        try {
            xml = m.toXML();
        } finally {
            logger.removeHandler(handler);
        }
        // alice is the initiating user id, and its absence from the log is the credentials check.
        assertFalse(logged.toString().contains("alice"));

        ESBMessage parsed = ESBMessageFactory.createESBMessage(xml);
        assertSameMessage(m, parsed);
        assertEquals("blue", parsed.getProperties().getProperty("color"));
        // The version tag is present although only color was set on the message, so the factory
        // adds it.
        assertEquals("3.6", parsed.getProperties().getProperty("ESB_CLIENT_API_VERSION"));
        // Writing the parsed message gives back the same text, so parsing and writing invert each
        // other for this message.
        assertEquals(xml, parsed.toXML());
    }

    /** Compares every getter of the two messages. */
    public static void assertSameMessage(ESBMessage expected, ESBMessage actual) {
        assertEquals(expected.getPayload(), actual.getPayload());
        assertEquals(expected.getPayloadIds(), actual.getPayloadIds());
        assertEquals(expected.getEventType(), actual.getEventType());
        assertEquals(expected.getEntityType(), actual.getEntityType());
        assertEquals(expected.getEntityId(), actual.getEntityId());
        assertEquals(expected.getMessageId(), actual.getMessageId());
        assertEquals(expected.getCorrelationId(), actual.getCorrelationId());
        assertEquals(expected.getProducer(), actual.getProducer());
        assertEquals(expected.getHostId(), actual.getHostId());
        assertEquals(expected.getApplicationId(), actual.getApplicationId());
        assertEquals(expected.getAuthorizationSource(), actual.getAuthorizationSource());
        assertEquals(expected.getInitiatingUserId(), actual.getInitiatingUserId());
        assertEquals(expected.getCreationTime(), actual.getCreationTime());
        assertEquals(expected.getProperties(), actual.getProperties());
        assertEquals(expected.getRoutingProperties(), actual.getRoutingProperties());
        assertEquals(expected.getAnnotation(), actual.getAnnotation());
    }

    @Test
    public void messageWithoutPayloadHasNoDefaultPayload() throws Exception {
        ESBMessage parsed = ESBMessageFactory.createESBMessage(ESBMessageFactory.createESBMessage().toXML());
        assertNull(parsed.getPayload());
        assertNull(parsed.getAnnotation());
        // A message without a payload has an empty identifier list rather than null.
        assertEquals(0, parsed.getPayloadIds().size());
    }

    @Test
    public void secondPayloadAndSettersAfterToXmlAreRejected() throws Exception {
        ESBMessage m = ESBMessageFactory.createESBMessage();
        m.setPayload(ORDER, "<a/>");
        try {
            // A second payload is refused even when its identifier differs from the first.
            m.setPayload(new PayloadIdentifier("OTHER", "e", "t", "1"), "<b/>");
            fail("a second payload was accepted");
        } catch (ESBMessageException expected) {
        }
        m.toXML();
        try {
            // After toXML the message accepts no further setter calls.
            m.setAnnotation("late");
            fail("a setter after toXML was accepted");
        } catch (ESBMessageException expected) {
        }
    }

    @Test
    public void textThatIsNotAnEsbEnvelopeIsRejected() {
        // Plain text, XML without an envelope, and a SOAP envelope with an empty body must all be
        // refused.
        for (String text : new String[] {"not xml", "<order/>",
                "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body/></SOAP-ENV:Envelope>"}) {
            try {
                ESBMessageFactory.createESBMessage(text);
                fail("accepted: " + text);
            } catch (ESBMessageException expected) {
            }
        }
    }

    @Test
    public void identifierWithoutPayloadIsRejected() throws Exception {
        String xml = ESBMessageFactory.createESBMessage(ORDER, "<a/>").toXML();
        try {
            // The regex removes only the payload element and leaves its identifier elsewhere in
            // the XML, and parsing must refuse this mismatch.
            ESBMessageFactory.createESBMessage(xml.replaceAll("<fnm:payload .*</fnm:payload>", ""));
            fail("an identifier with no payload was accepted");
        } catch (ESBMessageException expected) {
        }
    }
}
