package com.dallavo.opensignatureapi.device.messages;

import com.dallavo.opensignatureapi.jna.sopad.BioData;

import org.zalmero.sign.BaseMessage;

/**
 * Holds the bio data kept on the device, which may be null.
 */
public class GetBioDataMessageReply extends BaseMessage {
	BioData bioData;

	public GetBioDataMessageReply(BioData bioData) {
		this.bioData = bioData;
	}

	public BioData getBioData() {
		return bioData;
	}
}
