package com.dallavo.opensignatureapi.device.messages;

/**
 * Anything messages can be handed to; message handlers receive it with each message.
 */
public interface MessageReceiver {
}
