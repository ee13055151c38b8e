package com.zalririx.all.messaging.api;

/**
 * The EMS login of a client. When handed to the client, it replaces the userid and password of the
 * properties file.
 */
public interface ESBClientCredentials {

	String getUserid();

	String getPassword();
}
