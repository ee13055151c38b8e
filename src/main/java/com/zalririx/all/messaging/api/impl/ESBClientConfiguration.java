package com.zalririx.all.messaging.api.impl;

import com.zalririx.all.messaging.api.ESBClientCredentials;
import com.zalririx.all.messaging.api.ESBClientException;
import com.zalririx.all.messaging.api.impl.ems.EMSConfiguration;

import java.util.Properties;

/**
 * Reads the client's properties file from the classpath and answers the application, destination
 * and EMS settings found there. The keys are those of {@link ESBConstants}.
 */
public class ESBClientConfiguration {

	/**
	 * Name of the properties file read when no other name is given.
	 */
	public static final String DEFAULT_PROPERTIES_FILE = "esbclient.properties";

	private Properties props;
	private EMSConfiguration emsConfig;

	public ESBClientConfiguration() throws ESBClientException {
		this(DEFAULT_PROPERTIES_FILE, null);
	}

	/**
	 * @param credentials the EMS login, which replaces the userid and password of the file
	 */
	public ESBClientConfiguration(ESBClientCredentials credentials) throws ESBClientException {
		this(DEFAULT_PROPERTIES_FILE, credentials);
	}

	public ESBClientConfiguration(String propsFileName) throws ESBClientException {
		this(propsFileName, null);
	}

	private ESBClientConfiguration(String propsFileName, ESBClientCredentials credentials)
			throws ESBClientException {
		props = ESBImplUtil.getProperties(propsFileName);
		if (props == null) {
			throw new ESBClientException("Properties file [" + propsFileName + "] not found in the classpath");
		}
		// Credentials handed in win over the class named in the file, which wins over the file's
		// own userid and password.
		String credentialsClass = props.getProperty(ESBConstants.CLIENT_CREDENTIALS_CLASS_KEY, "").trim();
		if (credentials == null && credentialsClass.length() > 0) {
			try {
				credentials = (ESBClientCredentials) Class.forName(credentialsClass)
						.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new ESBClientException(e);
			}
		}
		emsConfig = credentials == null
				? new EMSConfiguration(props, props.getProperty(ESBConstants.USERID_KEY),
						props.getProperty(ESBConstants.PASSWORD_KEY))
				: new EMSConfiguration(props, credentials.getUserid(), credentials.getPassword());
	}

	public EMSConfiguration getEmsConfiguration() {
		return emsConfig;
	}

	public String getProviderURLs() {
		return emsConfig.getProviderURLs();
	}

	public String getOutDestination() {
		return props.getProperty(ESBConstants.OUT_DEST_NAME_KEY);
	}

	public String getOutDestinationType() {
		return props.getProperty(ESBConstants.OUT_DEST_TYPE_KEY, ESBDestination.JMSTYPE_QUEUE);
	}

	public String getInDestination() {
		return props.getProperty(ESBConstants.IN_DEST_NAME_KEY);
	}

	public String getReplyToDestination() {
		return props.getProperty(ESBConstants.REPLYTO_DEST_NAME_KEY);
	}

	public String getSuspendDestination() {
		return props.getProperty(ESBConstants.SUSPEND_DEST_NAME_KEY);
	}

	public String getNotificationDestination() {
		return props.getProperty(ESBConstants.EXCEPTION_DEST_NAME_KEY);
	}

	public String getNotificationDestinationType() {
		return props.getProperty(ESBConstants.EXCEPTION_DEST_TYPE_KEY, ESBDestination.JMSTYPE_QUEUE);
	}

	public boolean isCompressionEnabled() {
		return Boolean.parseBoolean(props.getProperty(ESBConstants.COMPRESSION_ENABLED_KEY));
	}

	public long getCompressionThreshold() {
		return Long.parseLong(props.getProperty(ESBConstants.COMPRESSION_THRESHOLD_KEY, "0").trim());
	}

	public String getProducer() {
		return props.getProperty(ESBConstants.PRODUCER_KEY);
	}

	public String getApplicationId() {
		return props.getProperty(ESBConstants.APPLICATION_ID_KEY);
	}

	public String getInitiatingUserId() {
		return props.getProperty(ESBConstants.INITIATING_USER_ID_KEY);
	}

	public String getAuthorizationSource() {
		return props.getProperty(ESBConstants.AUTHORIZATION_SOURCE_KEY);
	}

	public boolean isMessagePersistenceOff() {
		return "false".equalsIgnoreCase(props.getProperty(ESBConstants.MESSAGE_PERSISTENCE_KEY, "").trim());
	}

	public Properties getTagProperties() {
		return getPrefixedProperties(ESBConstants.TAG_PROPERTY_PREFIX);
	}

	public Properties getRoutingProperties() {
		return getPrefixedProperties(ESBConstants.ROUTING_PROPERTY_PREFIX);
	}

	// Returns the properties whose keys start with the prefix, the prefix stripped, or null when
	// there are none.
	private Properties getPrefixedProperties(String prefix) {
		Properties prefixed = new Properties();
		for (String key : props.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				prefixed.setProperty(key.substring(prefix.length()), props.getProperty(key));
			}
		}
		return prefixed.isEmpty() ? null : prefixed;
	}
}
