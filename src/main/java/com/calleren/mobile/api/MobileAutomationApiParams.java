/*
 * Mutable settings holder that groups database credentials, a base connection URL, ping and HTTP
 * timeouts, push-service settings, an environment name and a push tag. Each field is read and
 * written through a plain getter and setter pair with no checks, so unset strings stay null and
 * unset ints stay 0. toString joins every field, dbPassword among them, into one bracketed line.
 */
package com.calleren.mobile.api;

public class MobileAutomationApiParams {
	
	private String dbUrl;
	private String dbUsername;
	private String dbPassword; 
	private String baseConnectionUrl;
	/**
	 * The four timeout values are plain ints with no unit or range check in this class, so any
	 * value, including 0 or a negative, is kept as given.
	 */
	private int pingConnectionTimeout;
	private int pingReadTimeout;
	private int httpConnectionTimeout;
	private int httpReadTimeout;
	private String pushServiceUrl;
	/**
	 * Stored exactly as given; nothing here requires it to be positive.
	 */
	private int pushHandlersCount;
	/**
	 * The minimum and maximum delays are stored independently, and nothing in this class checks
	 * that the minimum does not exceed the maximum.
	 */
	private int pushAnswerDelayMin;
	private int pushAnswerDelayMax;
	private String env;
	private String pushTag;
		
	public String getDbUrl() {
		return dbUrl;
	}
	public void setDbUrl(String dbUrl) {
		this.dbUrl = dbUrl;
	}
	public String getDbUsername() {
		return dbUsername;
	}
	public void setDbUsername(String dbUsername) {
		this.dbUsername = dbUsername;
	}
	public String getDbPassword() {
		return dbPassword;
	}
	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}
	public String getBaseConnectionUrl() {
		return baseConnectionUrl;
	}
	public void setBaseConnectionUrl(String baseConnectionUrl) {
		this.baseConnectionUrl = baseConnectionUrl;
	}
	public int getPingConnectionTimeout() {
		return pingConnectionTimeout;
	}
	public void setPingConnectionTimeout(int pingConnectionTimeout) {
		this.pingConnectionTimeout = pingConnectionTimeout;
	}
	public int getPingReadTimeout() {
		return pingReadTimeout;
	}
	public void setPingReadTimeout(int pingReadTimeout) {
		this.pingReadTimeout = pingReadTimeout;
	}
	public int getHttpConnectionTimeout() {
		return httpConnectionTimeout;
	}
	public void setHttpConnectionTimeout(int httpConnectionTimeout) {
		this.httpConnectionTimeout = httpConnectionTimeout;
	}
	public int getHttpReadTimeout() {
		return httpReadTimeout;
	}
	public void setHttpReadTimeout(int httpReadTimeout) {
		this.httpReadTimeout = httpReadTimeout;
	}
	public String getPushServiceUrl() {
		return pushServiceUrl;
	}
	public void setPushServiceUrl(String pushServiceUrl) {
		this.pushServiceUrl = pushServiceUrl;
	}
	public int getPushHandlersCount() {
		return pushHandlersCount;
	}
	public void setPushHandlersCount(int pushHandlersCount) {
		this.pushHandlersCount = pushHandlersCount;
	}
	public int getPushAnswerDelayMin() {
		return pushAnswerDelayMin;
	}
	public void setPushAnswerDelayMin(int pushAnswerDelayMin) {
		this.pushAnswerDelayMin = pushAnswerDelayMin;
	}
	public int getPushAnswerDelayMax() {
		return pushAnswerDelayMax;
	}
	public void setPushAnswerDelayMax(int pushAnswerDelayMax) {
		this.pushAnswerDelayMax = pushAnswerDelayMax;
	}
	public String getEnv() {
		return env;
	}
	public void setEnv(String env) {
		this.env = env;
	}
	public String getPushTag() {
		return pushTag;
	}
	public void setPushTag(String pushTag) {
		this.pushTag = pushTag;
	}
	
	/**
	 * The string is built by concatenation, so null strings print as the text null and ints print
	 * in decimal. For example, an unset env gives env=null and an unset pushHandlersCount gives
	 * pushHandlersCount=0.
	 */
	@Override
	public String toString() {
		return "MobileAutomationApiParams [dbUrl=" + dbUrl + ", dbUsername=" + dbUsername + ", dbPassword="
				+ dbPassword + ", baseConnectionUrl=" + baseConnectionUrl + ", pingConnectionTimeout="
				+ pingConnectionTimeout + ", pingReadTimeout=" + pingReadTimeout + ", httpConnectionTimeout="
				+ httpConnectionTimeout + ", httpReadTimeout=" + httpReadTimeout + ", pushServiceUrl=" + pushServiceUrl
				+ ", pushHandlersCount=" + pushHandlersCount + ", pushAnswerDelayMin=" + pushAnswerDelayMin
				+ ", pushAnswerDelayMax=" + pushAnswerDelayMax + ", env=" + env + ", pushTag=" + pushTag + "]";
	}
}
