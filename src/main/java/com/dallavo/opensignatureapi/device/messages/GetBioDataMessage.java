package com.dallavo.opensignatureapi.device.messages;

import org.zalmero.sign.ReplyReceiver;
import org.zalmero.sign.ReplyableMessage;

/**
 * Asks for the bio data of the last signature; answered with a GetBioDataMessageReply.
 */
public class GetBioDataMessage extends ReplyableMessage {
	public GetBioDataMessage(ReplyReceiver receiver) {
		super(receiver);
	}
}
