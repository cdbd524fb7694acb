/*
 * Replacement for the QM adapter library's connection settings of a QM server. Only basic
 * authentication is used: the proxy, Kerberos and certificate settings are carried, not used.
 */
package com.ibm.rqm.adapter.library.data;

/**
 * The address of a QM server and how to log in to it.
 */
public class ServerInformation {

	/** The project area alias used when none is given. */
	public static final String DEFAULT_PROJECT_AREA_ALIAS = "Default";

	private final String itsUrl;
	private String itsLogin;
	private String itsPassword;
	private String itsProjectAreaAlias;
	private boolean itsUseNonPublicURI;
	private String itsAuthenticationType;
	private String itsKerberosConfigPath;
	private String itsCertificatePath;
	private String itsCertificatePassword;
	private String itsKeystoreAlias;
	private boolean itsRedirectError;
	private String itsHostName;
	private String itsFQDN;
	private String itsIpAddress;
	private String itsMacAddress;
	private String itsProxy;
	private String itsProxyPort;
	private String itsProxyUser;
	private String itsProxyPassword;

	/** Creates the settings for the server at the given repository address. */
	public ServerInformation(String url) {
		itsUrl = url;
	}

	/** Returns the repository address. */
	public String getUrl() {
		return itsUrl;
	}

	/** Returns the project area alias used when none is given. */
	public String getDefaultProjectAreaAlias() {
		return DEFAULT_PROJECT_AREA_ALIAS;
	}

	public String getLogin() {
		return itsLogin;
	}

	public void setLogin(String login) {
		itsLogin = login;
	}

	public String getPassword() {
		return itsPassword;
	}

	public void setPassword(String password) {
		itsPassword = password;
	}

	public String getProjectAreaAlias() {
		return itsProjectAreaAlias;
	}

	public void setProjectAreaAlias(String projectAreaAlias) {
		itsProjectAreaAlias = projectAreaAlias;
	}

	public boolean isUseNonPublicURI() {
		return itsUseNonPublicURI;
	}

	public void setUseNonPublicURI(boolean useNonPublicURI) {
		itsUseNonPublicURI = useNonPublicURI;
	}

	public String getAuthenticationType() {
		return itsAuthenticationType;
	}

	public void setAuthenticationType(String authenticationType) {
		itsAuthenticationType = authenticationType;
	}

	public String getKerberosConfigPath() {
		return itsKerberosConfigPath;
	}

	public void setKerberosConfigPath(String kerberosConfigPath) {
		itsKerberosConfigPath = kerberosConfigPath;
	}

	public String getCertificatePath() {
		return itsCertificatePath;
	}

	public void setCertificatePath(String certificatePath) {
		itsCertificatePath = certificatePath;
	}

	public String getCertificatePassword() {
		return itsCertificatePassword;
	}

	public void setCertificatePassword(String certificatePassword) {
		itsCertificatePassword = certificatePassword;
	}

	public String getKeystoreAlias() {
		return itsKeystoreAlias;
	}

	public void setKeystoreAlias(String keystoreAlias) {
		itsKeystoreAlias = keystoreAlias;
	}

	public boolean isRedirectError() {
		return itsRedirectError;
	}

	public void setRedirectError(boolean redirectError) {
		itsRedirectError = redirectError;
	}

	public String getHostName() {
		return itsHostName;
	}

	public void setHostName(String hostName) {
		itsHostName = hostName;
	}

	public String getFQDN() {
		return itsFQDN;
	}

	public void setFQDN(String fqdn) {
		itsFQDN = fqdn;
	}

	public String getIpAddress() {
		return itsIpAddress;
	}

	public void setIpAddress(String ipAddress) {
		itsIpAddress = ipAddress;
	}

	public String getMacAddress() {
		return itsMacAddress;
	}

	public void setMacAddress(String macAddress) {
		itsMacAddress = macAddress;
	}

	public String getProxy() {
		return itsProxy;
	}

	public void setProxy(String proxy) {
		itsProxy = proxy;
	}

	public String getProxyPort() {
		return itsProxyPort;
	}

	public void setProxyPort(String proxyPort) {
		itsProxyPort = proxyPort;
	}

	public String getProxyUser() {
		return itsProxyUser;
	}

	public void setProxyUser(String proxyUser) {
		itsProxyUser = proxyUser;
	}

	public String getProxyPassword() {
		return itsProxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		itsProxyPassword = proxyPassword;
	}
}
