/*
 * Plain result holder for pairing and add-service calls: status is 0 on success, otherwise the
 * server's status or a negative local code, and deviceId names the paired or extended device.
 */
package com.calleren.mobile.api.model;

/**
 * Outcome of a pairing or add-service call: status 0 on success.
 */
public class StartPairingResponse {

	private int status;
	private String deviceId;
	private String registrationId;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getRegistrationId() {
		return registrationId;
	}

	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}
}
