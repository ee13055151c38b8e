/*
 * Checks that ESBClientConfiguration reads a properties file into its getters and into the EMS
 * settings it builds, and how the login is chosen. A credentials class named by
 * clientCredentialImpl, or credentials passed to the constructor, replace the userid and password
 * from the file. The no-argument constructor reads a default file that leaves tag and routing
 * properties null. A missing file makes the constructor throw ESBClientException.
 */
package com.zalririx.all.messaging.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalririx.all.messaging.api.ESBClientCredentials;
import com.zalririx.all.messaging.api.ESBClientException;
import com.zalririx.all.messaging.api.impl.ems.EMSConfiguration;

import org.junit.Test;

public class ESBClientConfigurationTest {

	/** Named by clientCredentialImpl in configtest.properties. */
	public static class ClassCredentials implements ESBClientCredentials {
		public String getUserid() {
			return "classUser";
		}

		public String getPassword() {
			return "classPassword";
		}
	}

	@Test
	public void propertiesFileIsReadIntoTheGetters() throws Exception {
		// configtest.properties sets every option asserted below, so each assertion pins the
		// parsing of one key.
		ESBClientConfiguration config = new ESBClientConfiguration("configtest.properties");
		assertEquals("esb.events", config.getOutDestination());
		assertEquals("topic", config.getOutDestinationType());
		assertEquals("esb.in", config.getInDestination());
		assertEquals("esb.replies", config.getReplyToDestination());
		assertEquals("esb.suspended", config.getSuspendDestination());
		assertEquals("esb.exceptions", config.getNotificationDestination());
		// Compared with the ESBDestination constant rather than a literal, so the file's value
		// must come back as that constant.
		assertEquals(ESBDestination.JMSTYPE_QUEUE, config.getNotificationDestinationType());
		assertTrue(config.isCompressionEnabled());
		// The threshold comes back as a long, so the literal needs the L suffix for assertEquals
		// to compare two longs.
		assertEquals(2048L, config.getCompressionThreshold());
		assertTrue(config.isMessagePersistenceOff());
		assertEquals("billing", config.getProducer());
		assertEquals("BILL", config.getApplicationId());
		assertEquals("bob", config.getInitiatingUserId());
		assertEquals("LDAP", config.getAuthorizationSource());
		assertEquals("blue", config.getTagProperties().getProperty("color"));
		// A size of one shows that the tag properties hold only the color tag and none of the
		// file's other keys.
		assertEquals(1, config.getTagProperties().size());
		assertEquals("east", config.getRoutingProperties().getProperty("region"));
		assertEquals("vm://configtest?broker.persistent=false", config.getProviderURLs());

		EMSConfiguration ems = config.getEmsConfiguration();
		assertEquals("ConnectionFactory", ems.getConnectionFactory());
		assertTrue(ems.isSsl());
		assertEquals("trust.jks", ems.getSSLTrusted());
		assertTrue(ems.isSSLVerifyHost());
		assertEquals("ems.example.com", ems.getSSLHostName());
		assertFalse(ems.isSSLTrace());
		// clientCredentialImpl names a class, which replaces the file's login
		assertEquals("classUser", ems.getUserid());
		assertEquals("classPassword", ems.getPassword());
	}

	@Test
	public void defaultFileLeavesOptionalSettingsUnset() throws Exception {
		// The default file's own login, esbtest, is kept here because neither a credentials class
		// nor handed-in credentials replace it.
		ESBClientConfiguration config = new ESBClientConfiguration();
		assertNull(config.getTagProperties());
		assertNull(config.getRoutingProperties());
		assertFalse(config.isMessagePersistenceOff());
		assertEquals("esbtest", config.getEmsConfiguration().getUserid());
	}

	@Test
	public void credentialsHandedInReplaceTheFileLogin() throws Exception {
		// The anonymous credentials passed in override whatever login the default file holds.
		ESBClientConfiguration config = new ESBClientConfiguration(new ESBClientCredentials() {
			public String getUserid() {
				return "handedUser";
			}

			public String getPassword() {
				return "handedPassword";
			}
		});
		assertEquals("handedUser", config.getEmsConfiguration().getUserid());
		assertEquals("handedPassword", config.getEmsConfiguration().getPassword());
	}

	@Test
	public void missingPropertiesFileIsAnError() {
		try {
			// Only ESBClientException is caught, so any other exception type thrown here fails the
			// test.
			new ESBClientConfiguration("no-such-file.properties");
			fail("a missing properties file was accepted");
		} catch (ESBClientException expected) {
		}
	}
}
