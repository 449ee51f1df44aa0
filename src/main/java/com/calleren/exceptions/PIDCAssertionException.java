/*
 * Checked exception that carries an ErrorStatus category alongside its message, plus an optional
 * integer state. The category comes from either constructor or from setStatus(ErrorStatus). The
 * integer comes from the three-argument constructor or from setStatus(int), and stays 0 otherwise.
 */
package com.calleren.exceptions;

public class PIDCAssertionException extends Exception {

	private static final long serialVersionUID = -1112395741499705308L;

	ErrorStatus status;
	int state;

	/**
	 * This overload writes the int state field, not the ErrorStatus, so setStatus(5) leaves
	 * getStatusError() unchanged.
	 */
	public void setStatus(int status) {
		this.state = status;
	}

	public PIDCAssertionException(ErrorStatus status, String msg) {
		super(msg);
		this.status = status;
	}

	public PIDCAssertionException(ErrorStatus status, String msg, int state) {
		super(msg);
		this.status = status;
		this.state = state;
	}

	public ErrorStatus getStatusError() {
		return status;
	}

	public void setStatus(ErrorStatus status) {
		this.status = status;
	}

	public enum ErrorStatus {

		RegToken_Ansent(4020, "RegToken Absent, Impossible to continue with this task"), 
		RegToken_Present(4021, "RegToken Present, Impossible to continue with this task"),
		Unexpected_Status(4022, "Unexpected status"),
		Unexpected_Length(4023, "Length error"),
		Not_Valid_String(4024, "Not valid string"),
		Not_Such_Device(4025, "Device not found");

		private final int code;
		private final String reason;

		ErrorStatus(int code, String reason) {
			this.code = code;
			this.reason = reason;
		}
	}
}
