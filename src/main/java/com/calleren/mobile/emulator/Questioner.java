/*
 * Callback the emulator invokes when the server asks questions; it receives the emulator itself,
 * whether an OTP is also required, and the questions.
 */
package com.calleren.mobile.emulator;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

public interface Questioner {
	public void ask(PidcDeviceEmulator emulator, boolean isOtpRequired, List<String> questions ) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException;

}
