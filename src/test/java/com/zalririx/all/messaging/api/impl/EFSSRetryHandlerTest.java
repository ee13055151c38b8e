/*
 * Checks which I/O failures EFSSRetryHandler agrees to retry, given an HttpClient context that
 * holds the request under the http.request attribute. Dropped responses and refused connections
 * are retried while the count stays below five. Timeouts, unknown hosts and SSL failures are
 * refused at once. Any other IOException is retried only when the request carries no body.
 */
package com.zalririx.all.messaging.api.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.junit.Test;

public class EFSSRetryHandlerTest {

	private final EFSSRetryHandler handler = new EFSSRetryHandler();

	{
		// The instance initializer runs before each test method, so every handler the tests use
		// has the one-millisecond retry delay.
		handler.setRetryDelayInMillis(1);
	}

	private static HttpContext contextFor(Object request) {
		HttpContext context = new BasicHttpContext();
		// http.request is the context key HttpClient uses for the current request, and it is the
		// only state these tests put in the context.
		context.setAttribute("http.request", request);
		return context;
	}

	@Test
	public void droppedResponsesAndRefusedConnectionsAreRetriedUntilTheMaximum() {
		HttpContext context = contextFor(new BasicHttpRequest("GET", "/"));
		assertTrue(handler.retryRequest(new NoHttpResponseException("dropped"), 1, context));
		assertTrue(handler.retryRequest(new ConnectException("refused"), 4, context));
		// A count of 4 is still retried but 5 is not, so the limit lies between them, and both
		// exception types share it.
		assertFalse(handler.retryRequest(new NoHttpResponseException("dropped"), 5, context));
	}

	@Test
	public void timeoutsUnknownHostsAndSslFailuresAreNeverRetried() {
		HttpContext context = contextFor(new BasicHttpRequest("GET", "/"));
		assertFalse(handler.retryRequest(new InterruptedIOException("timeout"), 1, context));
		assertFalse(handler.retryRequest(new UnknownHostException("nowhere"), 1, context));
		assertFalse(handler.retryRequest(new SSLException("handshake"), 1, context));
	}

	@Test
	public void otherErrorsAreRetriedOnlyForRequestsWithoutABody() {
		IOException reset = new IOException("reset");
		assertTrue(handler.retryRequest(reset, 1, contextFor(new BasicHttpRequest("GET", "/"))));
		// The same exception differs here only in the request type:
		// BasicHttpEntityEnclosingRequest carries a body, so the POST is not retried.
		assertFalse(handler.retryRequest(reset, 1, contextFor(new BasicHttpEntityEnclosingRequest("POST", "/"))));
	}
}
