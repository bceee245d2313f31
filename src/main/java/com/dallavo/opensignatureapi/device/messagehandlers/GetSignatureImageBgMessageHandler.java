/*
 * Answers the message at once on the calling thread. The device's current sign image is wrapped in
 * a GetSignatureImageBgMessageReply and passed, together with the original message, to the
 * message's reply receiver.
 */
package com.dallavo.opensignatureapi.device.messagehandlers;

import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.device.messages.GetSignatureImageBgMessageReply;
import com.dallavo.opensignatureapi.device.messages.MessageReceiver;

import org.zalmero.sign.BaseMessage;
import org.zalmero.sign.ReplyableMessage;

public class GetSignatureImageBgMessageHandler extends AbstractMessageHandler {

    @Override
    public void handle(MessageReceiver receiver, BaseMessage message) {
        ((ReplyableMessage) message).getReplyReceiver().receive((ReplyableMessage) message,
                new GetSignatureImageBgMessageReply(((SoSigningDevice) receiver).getSignImage()));
    }
}
