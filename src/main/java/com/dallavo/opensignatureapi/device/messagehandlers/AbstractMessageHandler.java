package com.dallavo.opensignatureapi.device.messagehandlers;

import com.dallavo.opensignatureapi.device.messages.MessageReceiver;

import org.zalmero.sign.BaseMessage;

/**
 * Handles one kind of message for the receiver it was registered for.
 */
public abstract class AbstractMessageHandler {

    public abstract void handle(MessageReceiver receiver, BaseMessage message);
}
