/*
 * Pairs two clients on one in-memory broker: a responder serves requests through a message
 * consumer, while a requester sends, waits for responses, and suspends and recovers messages. The
 * responder's processor puts every message it sees on a blocking queue, and tests poll that queue
 * with a timeout to learn the order of deliveries and their redelivery flags. The processor's
 * return value or exception decides whether a message is redelivered. The last tests read the
 * suspend queue by id, by age, and through a raw EMSMessageConsumer with selectors.
 */
package com.zalririx.all.messaging.api.impl;

import static com.zalririx.all.messaging.api.impl.ESBClientImplTest.ORDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalririx.all.messaging.api.ESBClient;
import com.zalririx.all.messaging.api.ESBClientException;
import com.zalririx.all.messaging.api.MessageReadTimeoutException;
import com.zalririx.all.messaging.api.impl.ems.EMSConnection;
import com.zalririx.all.messaging.api.impl.ems.EMSConstants;
import com.zalririx.all.messaging.api.impl.ems.EMSMessageConsumer;
import com.zalririx.all.messaging.message.ESBMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ESBClientServeAndSuspendTest {

	private ESBClient requester;
	private ESBClient responder;
	/** Every message that reaches the responder's processor. */
	private final BlockingQueue<ESBMessage> seen = new LinkedBlockingQueue<ESBMessage>();

	@Before
	public void connect() throws Exception {
		// Both clients read the default file, so they share the same out, in, reply and suspend
		// destinations.
		requester = new ESBClientImpl();
		responder = new ESBClientImpl();
	}

	@After
	public void terminate() {
		requester.terminate();
		responder.terminate();
	}

	/**
	 * Answers each request with its payload wrapped in a reply element. OUT and IN are one queue, so
	 * responses sent to OUT come back here, and are not answered. A payload of retry is rolled
	 * back once, and one of boom makes the processor throw once.
	 */
	private void serve() throws ESBClientException {
		responder.startMessageConsumer(request -> {
			// Recorded before any check, so rejected and throwing deliveries reach the queue too.
			seen.add(request);
			// isRedelivered marks every delivery after the first; returning false rejects the
			// first one, and the second one passes.
			if ("<retry/>".equals(request.getPayload()) && !request.isRedelivered()) {
				return false;
			}
			if ("<boom/>".equals(request.getPayload()) && !request.isRedelivered()) {
				throw new IllegalStateException("boom");
			}
			try {
				// Responses carry a correlation id. Skipping them stops the responder from
				// answering its own replies, which come back on the shared queue.
				if (request.getCorrelationId() == null) {
					responder.respond(request, responder.createMessage(ORDER, "<reply>" + request.getPayload() + "</reply>"));
				}
				return true;
			} catch (Exception e) {
				// A failed respond returns false, so the request is delivered again rather than
				// lost.
				return false;
			}
		});
	}

	@Test
	public void requestsAreAnsweredByAServingClient() throws Exception {
		serve();
		ESBMessage request = requester.createMessage(ORDER, "<order/>");
		// Blocks for up to 5000 ms and returns the response whose correlation id equals the
		// request's id.
		ESBMessage response = requester.sendAwaitResponse(request, 5000);
		assertEquals(request.getMessageId(), response.getCorrelationId());
		assertEquals("<reply><order/></reply>", response.getPayload());

		ESBMessage second = requester.createMessage(ORDER, "<second/>");
		// request sends without waiting, and receive then takes the response from the reply
		// destination.
		requester.request(second);
		response = requester.receive(5000);
		assertEquals(second.getMessageId(), response.getCorrelationId());
		assertEquals("<reply><second/></reply>", response.getPayload());
	}

	@Test
	public void rejectedMessageIsRedelivered() throws Exception {
		assertRedelivered("<retry/>");
	}

	@Test
	public void messageWhoseProcessorThrowsIsRedelivered() throws Exception {
		assertRedelivered("<boom/>");
	}

	private void assertRedelivered(String payload) throws Exception {
		serve();
		requester.send(requester.createMessage(ORDER, payload));
		// The first delivery is rejected or throws, and the same message id then returns flagged
		// as redelivered.
		ESBMessage first = seen.poll(5, TimeUnit.SECONDS);
		assertFalse(first.isRedelivered());
		ESBMessage again = seen.poll(5, TimeUnit.SECONDS);
		assertEquals(first.getMessageId(), again.getMessageId());
		assertTrue(again.isRedelivered());
	}

	@Test
	public void messageWithoutReplyToIsAnsweredOnOut() throws Exception {
		serve();
		ESBMessage message = requester.createMessage(ORDER, "<order/>");
		requester.send(message);
		assertEquals(message.getMessageId(), seen.poll(5, TimeUnit.SECONDS).getMessageId());
		// The second entry is the response, which came back to the responder through the shared
		// queue with the request's id as its correlation id.
		assertEquals(message.getMessageId(), seen.poll(5, TimeUnit.SECONDS).getCorrelationId());
	}

	@Test
	public void stoppedConsumerReceivesNothingMore() throws Exception {
		serve();
		responder.stopMessageConsumer();
		ESBMessage message = requester.createMessage(ORDER, "<order/>");
		requester.send(message);
		// Nothing reaches the processor after it is stopped, and the message stays on the queue
		// for a plain JMS read.
		assertNull(seen.poll(1, TimeUnit.SECONDS));
		assertEquals(message.getMessageId(), ESBClientImplTest.take("esb.requests", 5000).getStringProperty("ESB_MESSAGE_UUID"));
	}

	@Test
	public void receiveWithNothingToReadFails() throws Exception {
		try {
			// With nothing on REPLY, the plain form must throw MessageReadTimeoutException, while
			// the form with a correlation id only has to throw some ESBClientException.
			requester.receive(200);
			fail("receive returned with nothing on REPLY");
		} catch (MessageReadTimeoutException expected) {
		}
		try {
			requester.receive("no-such-id", 200);
			fail("receive returned with no matching correlation id");
		} catch (ESBClientException expected) {
		}
	}

	@Test
	public void suspendedMessagesAreBrowsedAndRecovered() throws Exception {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			ESBMessage message = requester.createMessage(ORDER, "<order n=\"" + i + "\"/>");
			requester.suspendMessage(message, "reason");
			// The reason does not appear on the caller's message; only the suspended copy carries
			// it as its annotation.
			assertNull(message.getAnnotation());
			ids.add(message.getMessageId());
		}
		List<String> browsed = new ArrayList<String>();
		for (Iterator<ESBMessage> it = requester.browseSuspended(); it.hasNext();) {
			ESBMessage message = it.next();
			assertEquals("reason", message.getAnnotation());
			browsed.add(message.getMessageId());
		}
		// Browsing returns all three messages in suspend order and removes none of them.
		assertEquals(ids, browsed);

		// Taking the middle message by id leaves messages 0 and 2, so the receive without an id
		// returns the oldest, message 0.
		assertEquals(ids.get(1), requester.receiveSuspended(ids.get(1), 5000).getMessageId());
		assertEquals(ids.get(0), requester.receiveSuspended(5000).getMessageId());
		try {
			// receive reads the reply destination, so the message left on the suspend queue must
			// not turn up.
			requester.receive(200);
			fail("receive read SUSPEND");
		} catch (MessageReadTimeoutException expected) {
		}
		// Message 2 is the only one left on the suspend queue.
		assertEquals(ids.get(2), requester.browseSuspended().next().getMessageId());
	}

	/** A selector read follows a change of destination, and a null selector can be read twice. */
	@Test
	public void selectorReadsFollowTheDestination() throws Exception {
		ESBMessage message = requester.createMessage(ORDER, "<order/>");
		requester.suspendMessage(message);
		ESBClientConfiguration config = new ESBClientConfiguration();
		// A separate connection and consumer, closed in finally, read the same destinations that
		// the clients use.
		EMSConnection connection = new EMSConnection(config.getEmsConfiguration());
		try {
			EMSMessageConsumer consumer = new EMSMessageConsumer(connection);
			consumer.setDestination(config.getReplyToDestination(), EMSConstants.DESTINATION_TYPE_QUEUE);
			String selector = EMSConstants.ESB_MESSAGE_UUID + "='" + message.getMessageId() + "'";
			try {
				// No message on REPLY matches the selector, so this read times out.
				consumer.readMessage(200, selector);
				fail("read the suspended message from REPLY");
			} catch (MessageReadTimeoutException expected) {
			}
			// After switching to the suspend destination, the same selector finds the suspended
			// message.
			consumer.setDestination(config.getSuspendDestination(), EMSConstants.DESTINATION_TYPE_QUEUE);
			assertEquals(message.getMessageId(), consumer.readMessage(5000, selector).getMessageId());
			// Reading twice with a null selector checks that a second timeout on the now-empty
			// queue still throws.
			for (int i = 0; i < 2; i++) {
				try {
					consumer.readMessage(200, null);
					fail("read from an empty SUSPEND");
				} catch (MessageReadTimeoutException expected) {
				}
			}
		} finally {
			connection.closeConnection();
		}
	}
}
