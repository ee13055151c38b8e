package com.zalririx.all.messaging.api.impl.ems;

import com.zalririx.all.messaging.api.ESBClientException;
import com.zalririx.all.messaging.api.ESBClientStatus;
import com.zalririx.all.messaging.api.impl.ESBImplUtil;
import com.tibco.tibjms.Tibjms;

import java.util.Hashtable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Wraps one JMS connection looked up through JNDI. Sessions, consumers and producers elsewhere
 * take their sessions from this connection, so closing it ends all of them.
 */
public class EMSConnection {
	protected ConnectionFactory connectionFactory;
	protected Connection connection;
	protected EMSConfiguration emsConfig;
	protected ESBClientStatus connStatus;

	/**
	 * <p>Create an EMSConnection object using the supplied EMSConfiguration object and
	 * keep the supplied object that holds the connection status.</p>
	 * 
	 * @param emsConfig the EMSConfiguration object containing the configuration information
	 * @param connStatus object that holds the connection status
	 * @throws ESBClientException
	 */
	public EMSConnection(EMSConfiguration emsConfig, ESBClientStatus connStatus) throws ESBClientException{
		this.connStatus = connStatus;
		// The status holder is kept before init runs, so the exception listener registered during
		// init can already reach it through getConnectionStatus.
		init(emsConfig);
	}
	
	public EMSConnection(EMSConfiguration emsConfig) throws ESBClientException{
		// This constructor leaves connStatus null, so getConnectionStatus returns null for a
		// connection built this way.
		init(emsConfig);
	}
	
	public void closeConnection() throws JMSException{
		this.connection.close();
	}
	
	private void init(EMSConfiguration emsConfig) throws ESBClientException {
		// The retry parameters are set before the JNDI lookup and the connection, so both are
		// covered by them.
		this.emsConfig = emsConfig;
		setConnectionParameters();
		
		try {
			
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY,emsConfig.getProviderContextFactory());
			env.put(Context.PROVIDER_URL,emsConfig.getProviderURLs());
			// Hashtable rejects null values, so a missing userid or password is stored as an empty
			// string here; a plain null would throw a NullPointerException.
			env.put(Context.SECURITY_PRINCIPAL,emsConfig.getUserid() == null ? "" : emsConfig.getUserid());
			env.put(Context.SECURITY_CREDENTIALS,emsConfig.getPassword() == null ? "" : emsConfig.getPassword());
			
			// If the useSSL attribute is set to true then configure the SSL connection related properties
			if (emsConfig.isSsl()) {
				env.put("com.tibco.tibjms.naming.security_protocol", "ssl");
				env.put("com.tibco.tibjms.naming.ssl_vendor", "j2se");
				// If SSL is enabled and no trusted certificate path is configured, a null value
				// here makes Hashtable throw a NullPointerException.
				env.put("com.tibco.tibjms.naming.ssl_trusted_certs", emsConfig.getSSLTrusted());
				env.put("com.tibco.tibjms.naming.ssl_debug_trace", String.valueOf(emsConfig.isSSLTrace()));
				env.put("com.tibco.tibjms.naming.ssl_trace",       String.valueOf(emsConfig.isSSLTrace()));
				env.put("com.tibco.tibjms.naming.ssl_enable_verify_hostname", String.valueOf(emsConfig.isSSLVerifyHost()));
				if (emsConfig.isSSLVerifyHost()) {
					// The expected host name is only supplied when host verification is on, and
					// must be non-null in that case.
					env.put("com.tibco.tibjms.naming.ssl_expected_hostname", emsConfig.getSSLHostName());
				}
			}
	
			InitialContext jndiContext = new InitialContext( env );
			
			connectionFactory = (ConnectionFactory) jndiContext.lookup(emsConfig.getConnectionFactory());

			// Unlike the JNDI environment, these credentials are passed through unchanged and may
			// be null.
			this.connection = connectionFactory.createConnection(emsConfig.getUserid(), emsConfig.getPassword());
			
			// The listener is registered before start so that a failure right after the start is
			// still reported.
			connection.setExceptionListener(new ConnectionStateListener(this));
			
			connection.start();
		} catch (JMSException ex) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(ex));
		} catch (NamingException ex) {
			throw new ESBClientException(ESBImplUtil.stackTraceToString(ex));
		}
	}
	
	/**
	 * Return the object that has the current status of the connection
	 * @return
	 */
	protected ESBClientStatus getConnectionStatus() {
		return this.connStatus;
	}
	
	/**
	 * <p>Start or restart a connection so it can be used. If a replyListener is assigned to the session
	 * then no messages will be received until start is called.</p>
	 * 
	 * @throws JMSException
	 */
	void startConnection() throws JMSException {
		connection.start();
	}
	
	/**
	 * <p>Creates a transacted session whose messages must be committed.</p>
	 * 
	 * @return
	 * @throws JMSException
	 */
	Session createSession() throws JMSException {
		return connection.createSession(true, Session.SESSION_TRANSACTED);
	}
	
	/**
	 * <p>Creates an auto ack session that does not require a commit.</p>
	 * @return
	 * @throws JMSException
	 */
	Session createAutoAckSession() throws JMSException {
		return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}
	
	/**
	 * <p>Sets the connection parameters that control the connect and reconnect attempts of the EMS connection.</p>
	 */
	void setConnectionParameters()
	{
		// The settings are static on Tibjms, so they apply to every EMS connection in the JVM.
		// Each string is "attempts,delay ms": 24 tries, 5000 ms apart, about two minutes in total.
		Tibjms.setConnectAttempts ("24,5000");
		Tibjms.setReconnectAttempts ("24,5000");
		// Each single attempt is limited to 120000 ms.
		Tibjms.setConnectAttemptTimeout (120000);
		Tibjms.setReconnectAttemptTimeout (120000);
		// A fault tolerant switch is reported as an exception; the listener's rollback handling
		// depends on this.
		Tibjms.setExceptionOnFTSwitch (true);        
	}
}
