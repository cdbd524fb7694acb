/*
 * Replacement for the QM adapter library's connection settings, as CommandLineParser read them
 * from the config file and the arguments, under the config file's rqm.* keys.
 */
package com.ibm.rqm.adapter.library;

import java.util.Properties;
import java.util.TreeMap;

/**
 * The connection settings of an adapter.
 */
public class ConnectionInfo {

	private final Properties itsProps;

	ConnectionInfo(Properties props) {
		itsProps = props;
	}

	private String get(String key) {
		return itsProps.getProperty("rqm." + key);
	}

	/** Returns the settings as text, passwords left out. */
	public String logConnectionProperties() {
		TreeMap<Object, Object> shown = new TreeMap<>(itsProps);
		shown.keySet().removeIf(key -> key.toString().endsWith("assword"));
		return shown.toString();
	}

	public String getRepositoryAddress() {
		return get("repository");
	}

	public String getAdapterId() {
		return get("adapterId");
	}

	public String getAdapterName() {
		return get("adapterName");
	}

	public void setAdapterName(String name) {
		itsProps.setProperty("rqm.adapterName", name);
	}

	public String getUserId() {
		return get("user");
	}

	public String getPassword() {
		return get("password");
	}

	/** Returns the polling interval in seconds, 60 when none or no number is given. */
	public long getPollingInterval() {
		try {
			return Long.parseLong(get("sleepTime").trim());
		} catch (RuntimeException e) {
			return 60;
		}
	}

	public String getProjectAreaAlias() {
		return get("ProjectArea");
	}

	public boolean isUseNonPublicURI() {
		return Boolean.parseBoolean(get("useNonPublicURI"));
	}

	public boolean isRedirectError() {
		return Boolean.parseBoolean(get("redirectError"));
	}

	public String getAuthenticationType() {
		return get("authType");
	}

	public String getKerberosConfigPath() {
		return get("kerberosConfigPath");
	}

	public String getCertificatePath() {
		return get("certificatePath");
	}

	public String getCertificatePassword() {
		return get("certificatePassword");
	}

	public String getKeystoreAlias() {
		return get("keystoreAlias");
	}

	public String getHostName() {
		return get("hostName");
	}

	public String getFQDN() {
		return get("fullyQualifiedDomainName");
	}

	public String getIpAddress() {
		return get("ipAddress");
	}

	public String getMacAddress() {
		return get("macAddress");
	}

	public String getProxy() {
		return get("proxy");
	}

	public String getProxyPort() {
		return get("proxyPort");
	}

	public String getProxyUser() {
		return get("proxyUser");
	}

	public String getProxyPassword() {
		return get("proxyPassword");
	}
}
