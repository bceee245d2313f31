package com.dallavo.opensignatureapi.device.messages;

import org.zalmero.sign.BaseMessage;

/**
 * Resets the device and finalizes the libraries.
 */
public class FinalizeMessage extends BaseMessage {
	private final boolean finalizeDlls = true;

	public boolean getFinalizeDlls() {
		return finalizeDlls;
	}
}
