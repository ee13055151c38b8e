package com.zalririx.all.messaging.api.impl;

/**
 * Class that houses the constant values for the property file parameters.
 * <P>
 * This class is only used by implementation classes and should not be
 * used by the callers. Callers normally program to the ESBClient interface
 * directly.
 */
public class ESBConstants {

	/**
	 * Version number of the client API.
	 */
	public static String ESB_CLIENT_API_VERSION = "3.6";

	/**
	 * Provider context factory key.
	 */
	public static String PROVIDER_CNTXT_FACTORY_KEY =
			"providerContextFactory";

	/**
	 * Connection factory key.
	 */
	public static String CONNECTION_FACTORY_KEY = "connectionFactory";

	/**
	 * Fault Tolerant Provider URLs key.
	 */
	public static String FT_PROVIDER_URLS_KEY = "FTProviderURLS";


	/**
	 * Outbound destination name key.
	 */
	public static String OUT_DEST_NAME_KEY = "outDestination.name";

	/**
	 * Outbound destination type key.
	 */
	public static String OUT_DEST_TYPE_KEY = "outDestination.type";

	/**
	 * Suspend destination name key.
	 */
	public static String SUSPEND_DEST_NAME_KEY = "suspendDestination.name";

	/**
	 * Suspend destination type key.
	 */
	public static String SUSPEND_DEST_TYPE_KEY = "suspendDestination.type";

	/**
	 * Key for exception destination name attribute.
	 */
	public static String EXCEPTION_DEST_NAME_KEY = "exceptionDestination.name";

	/**
	 * Key for exception destination type attribute (queue or topic).
	 */
	public static String EXCEPTION_DEST_TYPE_KEY = "exceptionDestination.type";

	/**
	 * Producer name set on every message created by the client.
	 */
	public static String PRODUCER_KEY = "producer";

	/**
	 * Application ID set on every message created by the client.
	 */
	public static String APPLICATION_ID_KEY = "applicationId";

	/**
	 * Initiating user ID set on every message created by the client.
	 */
	public static String INITIATING_USER_ID_KEY = "initiatingUserId";

	/**
	 * Authorization source set on every message created by the client.
	 */
	public static String AUTHORIZATION_SOURCE_KEY = "authorizationSource";

	/**
	 * Boolean (true|false); "false" turns persistence off on every message created by the client.
	 */
	public static String MESSAGE_PERSISTENCE_KEY = "messagePersistence";

	/**
	 * Prefix of the tag properties set on every message created by the client.
	 */
	public static String TAG_PROPERTY_PREFIX = "tag.";

	/**
	 * Prefix of the routing properties set on every message created by the client.
	 */
	public static String ROUTING_PROPERTY_PREFIX = "routing.";

	/**
	 * Inbound Destination key.
	 */
	public static String IN_DEST_NAME_KEY = "inDestination.name";

	/**
	 * Reply-to destination name key.
	 */
	public static String REPLYTO_DEST_NAME_KEY = "replyToDestination.name";

	/**
	 * Key to indicate whether the ESB message payload will be compressed.
	 */
	public static String COMPRESSION_ENABLED_KEY = "compressionEnabled";

	/**
	 * Key to indicate the threshold over which compression will be used.
	 */
	public static String COMPRESSION_THRESHOLD_KEY = "compressionThreshold";

	/**
	 * EMS/JMS userid identifier.
	 */
	public static String USERID_KEY = "userid";

	/**
	 * EMS/JMS password identifier.
	 */
	public static String PASSWORD_KEY = "password";

	/**
	 * EMS ClientCredential implementation class name identifier.
	 */
	public static String CLIENT_CREDENTIALS_CLASS_KEY = "clientCredentialImpl";

	/**
	 * Boolean (true|false) denoting if encryption will be used.
	 */
	public static String SSL_ENABLED = "ssl_enabled";

	/**
	 * Boolean (true|false) denoting if server domain name verification will be performed.
	 * It is recommended that this value be "true" for production environments.
	 */
	public static String SSL_VERIFY_HOSTNAME = "ssl_verify_hostname";

	/**
	 * String containing the domain of the EMS server.
	 * (e.g. "example.com")
	 */
	public static String SSL_HOSTNAME = "ssl_hostname";

	/**
	 * String representing the name of a keystore.jks file located in the classpath
	 * of the executing application that contains the CA trusted certificate.
	 */
	public static String SSL_TRUSTED = "ssl_trusted";

	/**
	 * String representing the name of a keystore. jks file located in the classpath
	 * of the executing application that contains the ESBClient private key
	 * and signed certificate.
	 */
	public static String SSL_IDENTITY = "ssl_identity";

	/**
	 * String containing the password for the ssl_identity file.
	 */
	public static String SSL_ID_PASSWORD = "ssl_id_password";

	/**
	 * Boolean (true|false) to enable SSL debugging.
	 * It is recommended that this value be "false" in production
	 * environments.
	 */
	public static String SSL_TRACE = "ssl_trace";

}
