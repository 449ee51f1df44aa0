package com.calleren.exceptions;

/**
 * A failed step of a flow. The code is the server's status where there is one, else null.
 */
public class BaseException extends Exception {

	private static final long serialVersionUID = 4417395812215671839L;

	private Integer code;

	public BaseException(String msg) {
		super(msg);
	}

	public BaseException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public Integer getCode() {
		return code;
	}
}
