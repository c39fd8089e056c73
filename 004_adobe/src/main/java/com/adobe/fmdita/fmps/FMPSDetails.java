/*
 * A plain mutable holder of connection settings, filled through setters and read back unchanged by
 * getters; nothing here checks or defaults a value, so strings stay null and both waits stay 0
 * until set.
 */
package com.adobe.fmdita.fmps;

/**
 * How to reach the publishing server (address, account, version, domain, waits in seconds) and how it
 * reaches back to this server.
 */
public class FMPSDetails {

	private String userName;
	private String password;
	private String baseurl;
	private String version;
	private String domain;
	/**
	 * Both wait values are stored as given, so 0 or a negative number is kept without complaint.
	 */
	private long timeout;
	private long taskWaitTimeout;
	/**
	 * Address the publishing server uses to call back here; aemAdmin and aemAdminPwd are the
	 * account kept beside it.
	 */
	private String aemServerUrl;
	private String aemAdmin;
	private String aemAdminPwd;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getBaseurl() {
		return baseurl;
	}

	public void setBaseurl(String baseurl) {
		this.baseurl = baseurl;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public long getTaskWaitTimeout() {
		return taskWaitTimeout;
	}

	public void setTaskWaitTimeout(long taskWaitTimeout) {
		this.taskWaitTimeout = taskWaitTimeout;
	}

	public String getAemServerUrl() {
		return aemServerUrl;
	}

	public void setAemServerUrl(String aemServerUrl) {
		this.aemServerUrl = aemServerUrl;
	}

	public String getAemAdmin() {
		return aemAdmin;
	}

	public void setAemAdmin(String aemAdmin) {
		this.aemAdmin = aemAdmin;
	}

	public String getAemAdminPwd() {
		return aemAdminPwd;
	}

	public void setAemAdminPwd(String aemAdminPwd) {
		this.aemAdminPwd = aemAdminPwd;
	}
}
