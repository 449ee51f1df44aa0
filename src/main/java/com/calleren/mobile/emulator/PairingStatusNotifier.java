/*
 * Callback given the response whenever the emulator starts pairing, from a pending server payload
 * or a user answer.
 */
package com.calleren.mobile.emulator;

import com.calleren.mobile.api.model.StartPairingResponse;

public interface PairingStatusNotifier {
	public void onNotify(StartPairingResponse response);
}
