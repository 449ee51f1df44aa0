package com.calleren.mobile.api.model;

/**
 * Outcome of an offline OTP call: status 0 and the OTP on success.
 */
public class GetOtpResponse {

	private int status;
	private String otp;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getOtp() {
		return otp;
	}

	public void setOtp(String otp) {
		this.otp = otp;
	}
}
