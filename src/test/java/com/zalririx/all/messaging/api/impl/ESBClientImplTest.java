package com.zalririx.all.messaging.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalririx.all.messaging.api.ESBClient;
import com.zalririx.all.messaging.api.ESBClientCredentials;
import com.zalririx.all.messaging.api.ESBClientException;
import com.zalririx.all.messaging.message.ESBMessage;
import com.zalririx.all.messaging.message.ESBMessageFactory;
import com.zalririx.all.messaging.message.ESBMessageFactoryTest;
import com.zalririx.all.messaging.message.ExceptionNotification;
import com.zalririx.all.messaging.message.LogInfo;
import com.zalririx.all.messaging.message.PayloadIdentifier;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Test;

public class ESBClientImplTest {

	/**
	 * With the vm transport and broker.persistent=false, ActiveMQ starts an in-memory broker named
	 * localhost on the first connection, which BrokerRegistry later looks up by that name.
	 */
	static final String BROKER_URL = "vm://localhost?broker.persistent=false";
	/**
	 * Shared with the serve-and-suspend tests through a static import.
	 */
	static final PayloadIdentifier ORDER = new PayloadIdentifier("DEFAULT", "Created", "Order", "42");

	private ESBClient client;

	@After
	public void terminateClient() {
		// The field is null when a test has already terminated the client itself and cleared it.
		if (client != null) {
			client.terminate();
		}
	}

	/** Takes the next message from a queue with plain JMS, or null after the timeout. */
	static TextMessage take(String queue, long timeout) throws Exception {
		// Each call opens its own connection to the same in-memory broker as the client, and the
		// finally block closes it so no consumer is left on the queue.
		Connection connection = new ActiveMQConnectionFactory(BROKER_URL).createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// receive returns null if no message arrives within timeout milliseconds, which
			// callers use to assert that a queue is empty; the cast expects a text message.
			return (TextMessage) session.createConsumer(session.createQueue(queue)).receive(timeout);
		} finally {
			connection.close();
		}
	}

	static ExceptionNotification notification() {
		ExceptionNotification notification = new ExceptionNotification();
		notification.setApplicationId("BILLING");
		notification.setTransactionDomain("Orders");
		notification.setTransactionId("T-7");
		return notification;
	}

	@Test
	public void eachConstructorConnectsAndReportsItsStatus() throws Exception {
		ESBClientCredentials credentials = new ESBClientCredentials() {
			public String getUserid() {
				return "esbuser";
			}

			public String getPassword() {
				return "secret";
			}
		};
		// The default file, handed-in credentials and a named file are checked the same way, and
		// each client must report the broker URL in its status message.
		for (ESBClient c : new ESBClient[] {new ESBClientImpl(), new ESBClientImpl(credentials),
				new ESBClientImpl("esbclient.properties")}) {
			assertTrue(c.getClientStatus().getLastReportedMessage().startsWith("Connected to URL[" + BROKER_URL));
			assertNotNull(c.getClientStatus().getLastReportedTime());
			// These clients are not stored in the field, so each must be terminated here.
			c.terminate();
		}
		try {
			new ESBClientImpl("no-such-file.properties");
			fail("a missing properties file was accepted");
		} catch (ESBClientException expected) {
		}
	}

	@Test
	public void lostConnectionIsReportedInTheStatus() throws Exception {
		client = new ESBClientImpl();
		String connected = client.getClientStatus().getLastReportedMessage();
		// Stopping the broker breaks the client's connection. The loop polls the status for up to
		// five seconds (50 × 100 ms) until its message changes.
		BrokerRegistry.getInstance().lookup("localhost").stop();
		for (int i = 0; i < 50 && connected.equals(client.getClientStatus().getLastReportedMessage()); i++) {
			Thread.sleep(100);
		}
		assertFalse(connected.equals(client.getClientStatus().getLastReportedMessage()));
	}

	@Test
	public void terminateClosesEveryConnectionSoTheBrokerStops() throws Exception {
		client = new ESBClientImpl();
		BrokerService broker = BrokerRegistry.getInstance().lookup("localhost");
		// Browsing, consuming and receiving each open broker resources, and the broker stops only
		// once all of them are closed; receive(10) may time out, so its exception is ignored.
		client.browseSuspended();
		client.startMessageConsumer(message -> true);
		try {
			client.receive(10);
		} catch (ESBClientException expected) {
		}
		client.terminate();
		// Cleared so that terminateClient does not terminate the client a second time.
		client = null;
		for (int i = 0; i < 50 && !broker.isStopped(); i++) {
			Thread.sleep(100);
		}
		assertTrue(broker.isStopped());
	}

	@Test
	public void sendPutsTheMessageOnOutTaggedWithItsId() throws Exception {
		client = new ESBClientImpl();
		ESBMessage message = client.createMessage(ORDER, "<order id=\"42\"/>");
		client.send(message);
		TextMessage received = take("esb.requests", 5000);
		// The ESB_MESSAGE_UUID property carries the message id, which lets consumers select on it.
		assertEquals(message.getMessageId(), received.getStringProperty("ESB_MESSAGE_UUID"));
		ESBMessageFactoryTest.assertSameMessage(message, ESBMessageFactory.createESBMessage(received.getText()));
		// The producer is set on the message object itself, with the value the client's default
		// configuration provides.
		assertEquals("esb-client-test", message.getProducer());
	}

	@Test
	public void sendRawTagsTheTextWithTheGivenOrARandomUuid() throws Exception {
		client = new ESBClientImpl();
		client.sendRaw("<raw/>", "uuid-1");
		// A null uuid makes the client generate one; 36 is the length of a standard hyphenated
		// UUID string.
		client.sendRaw("<raw/>", null);
		TextMessage first = take("esb.requests", 5000);
		assertEquals("<raw/>", first.getText());
		assertEquals("uuid-1", first.getStringProperty("ESB_MESSAGE_UUID"));
		String random = take("esb.requests", 5000).getStringProperty("ESB_MESSAGE_UUID");
		assertEquals(36, random.length());
	}

	@Test
	public void topicOutReachesSubscribersCompressingOnlyPastTheThreshold() throws Exception {
		// topic.properties sends to the esb.events topic, with a compression threshold that the
		// test expects to lie between the sizes of the two messages.
		client = new ESBClientImpl("topic.properties");
		Connection connection = new ActiveMQConnectionFactory(BROKER_URL).createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The subscriber must exist before the sends, because a topic keeps nothing for
			// subscribers that join later.
			MessageConsumer subscriber = session.createConsumer(session.createTopic("esb.events"));
			client.sendRaw("<small/>", null);
			client.send(client.createMessage(ORDER, "<order/>"));
			// The short raw text stays under the threshold and has no compression property, while
			// the full XML envelope of the created message passes it and is flagged true.
			assertFalse(subscriber.receive(5000).propertyExists("JMS_TIBCO_COMPRESS"));
			assertTrue(subscriber.receive(5000).getBooleanProperty("JMS_TIBCO_COMPRESS"));
		} finally {
			connection.close();
		}
	}

	@Test
	public void createMessageAppliesTheConfiguredDefaults() throws Exception {
		client = new ESBClientImpl("topic.properties");
		ESBMessage message = client.createMessage();
		assertEquals("EVENTS", message.getApplicationId());
		assertEquals("east", message.getProperties().getProperty("region"));
		// The API version tag is present alongside the region tag that the file sets.
		assertEquals("3.6", message.getProperties().getProperty("ESB_CLIENT_API_VERSION"));
		assertEquals("fast", message.getRoutingProperties().getProperty("lane"));
		// The file's persistence-off setting is written into the XML envelope itself.
		assertTrue(message.toXML().contains("<fnm:Persistence>false</fnm:Persistence>"));
		client.terminate();
		client = new ESBClientImpl();
		// The default file sets no routing properties, so they stay null rather than becoming an
		// empty set.
		assertNull(client.createMessage().getRoutingProperties());
	}

	@Test
	public void notifySendsTheNotificationToNotifyThenSendUsesOutAgain() throws Exception {
		client = new ESBClientImpl();
		// The notification goes to esb.notify; the send that follows checks that the out
		// destination was not left pointing at the notification queue.
		client.notify(notification());
		TextMessage received = take("esb.notify", 5000);
		assertTrue(received.getText().contains("Orders"));
		assertTrue(received.getText().contains("T-7"));
		assertEquals("BILLING", ESBMessageFactory.createESBMessage(received.getText()).getApplicationId());

		ESBMessage message = client.createMessage(ORDER, "<order/>");
		client.send(message);
		assertEquals(message.getMessageId(), take("esb.requests", 5000).getStringProperty("ESB_MESSAGE_UUID"));
	}

	@Test
	public void notifyWithATriggerSuspendsACopyOnlyWhenAsked() throws Exception {
		client = new ESBClientImpl();
		ESBMessage suspended = client.createMessage(ORDER, "<order/>");
		// true asks for a copy of the trigger on the suspend queue; false sends only the
		// notification.
		client.notify(notification(), suspended, true);
		ESBMessage kept = client.createMessage(ORDER, "<order/>");
		client.notify(notification(), kept, false);

		TextMessage first = take("esb.notify", 5000);
		// Each notification carries its trigger's id in ESB_MESSAGE_UUID, and the two arrive in
		// send order.
		assertEquals(suspended.getMessageId(), first.getStringProperty("ESB_MESSAGE_UUID"));
		assertTrue(first.getText().contains("T-7"));
		assertEquals(kept.getMessageId(), take("esb.notify", 5000).getStringProperty("ESB_MESSAGE_UUID"));
		assertEquals(suspended.getMessageId(), take("esb.suspend", 5000).getStringProperty("ESB_MESSAGE_UUID"));
		// A null after a short 500 ms wait shows that the second trigger was not suspended.
		assertNull(take("esb.suspend", 500));
	}

	@Test
	public void nullNotificationIsRejectedByBothForms() throws Exception {
		client = new ESBClientImpl();
		try {
			client.notify(null);
			fail("a null notification was accepted");
		} catch (ESBClientException expected) {
		}
		// The three-argument form must also reject a null notification, even when it is given a
		// valid trigger.
		try {
			client.notify(null, client.createMessage(), false);
			fail("a null notification was accepted with a trigger");
		} catch (ESBClientException expected) {
		}
	}

	@Test
	public void logSendsTheLogStringToNotify() throws Exception {
		client = new ESBClientImpl();
		LogInfo info = new LogInfo();
		info.setLevel("WARNING");
		info.setText("disk almost full");
		client.log(info);
		// The log reaches the queue as the level, a space and the text, as plain text rather than
		// an XML envelope.
		assertEquals("WARNING disk almost full", take("esb.notify", 5000).getText());
	}
}
