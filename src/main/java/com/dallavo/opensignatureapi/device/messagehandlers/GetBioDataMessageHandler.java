/*
 * Answers a bio data request by casting the receiver to a signing device and handing its kept bio
 * data, wrapped in a reply, to the message's own reply receiver before handle returns.
 */
package com.dallavo.opensignatureapi.device.messagehandlers;

import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.device.messages.GetBioDataMessageReply;
import com.dallavo.opensignatureapi.device.messages.MessageReceiver;

import org.zalmero.sign.BaseMessage;
import org.zalmero.sign.ReplyableMessage;

/**
 * Registering it for a receiver that is not a SoSigningDevice, or a message that is not a
 * ReplyableMessage, makes handle throw ClassCastException.
 */
public class GetBioDataMessageHandler extends AbstractMessageHandler {

    /**
     * Replies synchronously with the bio data the device kept from its last signature.
     */
    @Override
    public void handle(MessageReceiver receiver, BaseMessage message) {
        ((ReplyableMessage) message).getReplyReceiver().receive((ReplyableMessage) message,
                new GetBioDataMessageReply(((SoSigningDevice) receiver).getBioData()));
    }
}
