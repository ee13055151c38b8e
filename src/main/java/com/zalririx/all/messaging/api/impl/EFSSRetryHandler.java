/*
 * Decides whether Apache HttpClient should resend a request that failed with an IOException.
 * retryRequest first caps attempts at maxRetries, then sorts by exception type: a dropped response
 * or refused connection blocks the calling thread for retryDelayInMillis and retries, while
 * timeouts, unknown hosts and SSL failures give up. Any other IOException is retried only when the
 * request carries no body.
 */
package com.zalririx.all.messaging.api.impl;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;

final class   EFSSRetryHandler implements HttpRequestRetryHandler
{
    private static final Logger log = Logger.getLogger("com.zalririx.sharedservices.filesharing");
    /**
     * Compared with HttpClient's executionCount, which counts the attempt that just failed: with
     * 5, counts 1 to 4 may retry and 5 stops, so a request runs at most five times.
     */
    int maxRetries = 5;
    private int retryDelayInMillis = 5000;


    public boolean retryRequest(
            final IOException exception,
            final int executionCount,
            final HttpContext context )
    {
        // Do not retry if over max retry count
        log.warning("Processing a retry, count is " + executionCount + ", exception is a " + exception.getClass().getName());
        if (executionCount >= getMaxRetries()) {
            return false;
        }
        if (exception instanceof NoHttpResponseException) {
            // Retry if the server dropped connection on us
            log.warning("got a NoHttpResponseException, will sleep and then retry");
            try {
                // The wait happens before returning, so each retry starts retryDelayInMillis later
                // (5000 by default); an interrupted sleep still returns true.
                Thread.sleep(getRetryDelayInMillis());
            }
            catch (InterruptedException inter)
            {
                log.warning("sleep was interrupted, proceeding");
            }
            return true;
        }
        // Socket and connect timeouts are InterruptedIOException subclasses, so they end here
        // without a retry.
        if (exception instanceof InterruptedIOException) {
            // Timeout
            return false;
        }
        if (exception instanceof UnknownHostException) {
            // Unknown host
            return false;
        }
        if (exception instanceof ConnectException) {
            // Connection refused: wait, then retry
            log.warning("Got a ConnectException (number " + executionCount + ")");
            try {
                Thread.sleep(getRetryDelayInMillis());
            }
            catch (InterruptedException e)
            {
                log.severe(e.getMessage() + " when sleeping before a retry");
            }
            return true;
        }
        if (exception instanceof SSLException) {
            // SSL handshake exception
            return false;
        }
        HttpRequest request = (HttpRequest) context.getAttribute(HttpCoreContext.HTTP_REQUEST);
        // Requests with a body, such as POST or PUT, are not resent; a missing request attribute
        // is null, fails instanceof, and so is retried.
        boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
        if (idempotent) {
            // Retry if the request is considered idempotent
            return true;
        }
        return false;
    }

    public void setMaxRetries(int newValue)
    {
        maxRetries = newValue;
    }
    
    public int getMaxRetries()
    {
        return maxRetries;
    }
    
    
    
    public int getRetryDelayInMillis()
    {
        return retryDelayInMillis;
    }
    
    public void setRetryDelayInMillis(int retryDelayInMillis)
    {
        this.retryDelayInMillis = retryDelayInMillis;
    }

}
