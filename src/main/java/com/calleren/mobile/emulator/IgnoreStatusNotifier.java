/*
 * Callback given the server's response after the emulator asks for a device to be ignored; its
 * IOException propagates out of setAnswer.
 */
package com.calleren.mobile.emulator;

import com.pidc.communication.beans.IgnoreDeviceResponse;

import java.io.IOException;

public interface IgnoreStatusNotifier {
	public void onNotify(IgnoreDeviceResponse response) throws IOException;
}
