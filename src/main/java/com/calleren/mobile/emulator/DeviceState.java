/*
 * Mutable holder for one emulated device's identity and pairing choices. PidcDeviceEmulator sets
 * the fingerprint at creation, a fresh random for each payload, the trust flags or ignore interval
 * from the user's answer, and the device id after pairing. The same object is passed to the
 * automation API calls.
 */
package com.calleren.mobile.emulator;

//simulator state
public class DeviceState {

	String deviceFP ;
	private String deviceId;
	private boolean pairAsTrusted ;
	private boolean pairAsPrimary ;
	/**
	 * Set from DeviceHelper.generateRandomNumber for each new client payload; the payload carries
	 * it as a decimal string.
	 */
	private long random;
	/**
	 * Kept as the raw string given with an IGNORED answer.
	 */
	private String ignoreInterval;
	private String appId;

	public boolean isPairAsPrimary() {
		return pairAsPrimary;
	}
	public void setPairAsPrimary(boolean pairAsPrimary) {
		this.pairAsPrimary = pairAsPrimary;
	}
	public boolean isPairAsTrusted() {
		return pairAsTrusted;
	}
	public void setPairAsTrusted(boolean pairAsTrusted) {
		this.pairAsTrusted = pairAsTrusted;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public String getDeviceFP() {
		return deviceFP;
	}
	public void setDeviceFP(String deviceFP) {
		this.deviceFP = deviceFP;
	}
	public long getRandom() {
		return random;
	}
	public void setRandom(long random ) {
		this.random = random;
	}

	public String getIgnoreInterval() {
		return ignoreInterval;
	}

	public void setIgnoreInterval(String ignoreInterval) {
		this.ignoreInterval = ignoreInterval;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

}
