package com.zalririx.all.messaging.api.impl.ems;

import com.zalririx.all.messaging.api.impl.ESBConstants;

import java.util.Properties;

/**
 * The settings that an EMSConnection needs: JNDI provider, connection factory, login and SSL.
 * It is filled by ESBClientConfiguration from the client's properties file.
 */
public class EMSConfiguration {
	private Properties props;
	private String userid;
	private String password;

	/**
	 * @param props the client's properties, read with the keys of ESBConstants
	 * @param userid the EMS login, which may be null
	 * @param password the EMS password, which may be null
	 */
	public EMSConfiguration(Properties props, String userid, String password) {
		this.props = props;
		this.userid = userid;
		this.password = password;
	}

	public String getProviderContextFactory() {
		return props.getProperty(ESBConstants.PROVIDER_CNTXT_FACTORY_KEY);
	}

	public String getProviderURLs() {
		return props.getProperty(ESBConstants.FT_PROVIDER_URLS_KEY);
	}

	public String getConnectionFactory() {
		return props.getProperty(ESBConstants.CONNECTION_FACTORY_KEY);
	}

	public String getUserid() {
		return userid;
	}

	public String getPassword() {
		return password;
	}

	public boolean isSsl() {
		return Boolean.parseBoolean(props.getProperty(ESBConstants.SSL_ENABLED));
	}

	public String getSSLTrusted() {
		return props.getProperty(ESBConstants.SSL_TRUSTED);
	}

	public boolean isSSLTrace() {
		return Boolean.parseBoolean(props.getProperty(ESBConstants.SSL_TRACE));
	}

	public boolean isSSLVerifyHost() {
		return Boolean.parseBoolean(props.getProperty(ESBConstants.SSL_VERIFY_HOSTNAME));
	}

	public String getSSLHostName() {
		return props.getProperty(ESBConstants.SSL_HOSTNAME);
	}
}
