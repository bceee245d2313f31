/*
 * Wraps a ReplyReceiver in a ReplyableMessage subclass and adds no fields or behaviour of its own.
 */
package com.dallavo.opensignatureapi.device.messages;

import org.zalmero.sign.ReplyReceiver;
import org.zalmero.sign.ReplyableMessage;

public class GetSignatureImageBgMessage extends ReplyableMessage {
	public GetSignatureImageBgMessage(ReplyReceiver receiver) {
		super(receiver);
	}
}
