package com.dallavo.opensignatureapi.device.messagehandlers;

import com.dallavo.opensignatureapi.device.messages.MessageReceiver;
import com.dallavo.opensignatureapi.helpers.SoLogger;

import java.util.Hashtable;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import org.zalmero.sign.BaseMessage;
import org.zalmero.sign.SigningDevice;

/**
 * Message handler registry class
 *
 *
 */
public class MessageHandlerRegistry {

    /**
     * Handlers are kept per receiver (device), keyed by message class. Keys are weak, so a
     * receiver's entry disappears once nothing else refers to that receiver.
     */
    private static WeakHashMap<MessageReceiver, Hashtable<Class, AbstractMessageHandler>> registry = new WeakHashMap<MessageReceiver, Hashtable<Class, AbstractMessageHandler>>();
    private final static Logger log = SoLogger.getLogger(MessageHandlerRegistry.class.getName());

    /**
     * register new handler; a later registration for the same message class replaces the earlier one
     * @param receiver
     * @param message
     * @param messageHandler
     */
    public static void registerHandler(MessageReceiver receiver, Class message, AbstractMessageHandler messageHandler) {
        log.fine("registerHandler called: " + message.getName() + ", " + messageHandler.getClass().getName());
        Hashtable<Class, AbstractMessageHandler> receiverHashtable;
        if ((receiverHashtable = registry.get(receiver)) == null) {
            receiverHashtable = new Hashtable<Class, AbstractMessageHandler>();
            registry.put(receiver, receiverHashtable);
        }
        receiverHashtable.put(message, messageHandler);
    }

    /**
     * handle message with the handler registered for its class
     * @param receiver MessageReceiver
     * @param message BaseMessage
     * @throws SigningDevice.UnsupportedMessageException if no handler is registered
     */
    public static void handleMessage(MessageReceiver receiver, BaseMessage message) throws SigningDevice.UnsupportedMessageException {
        log.fine("handling message: " + message.getClass().getName());
        if (isMessageRegistered(receiver, message.getClass())) {
            registry.get(receiver).get(message.getClass()).handle(receiver, message);
        }
        else {
            throw new SigningDevice.UnsupportedMessageException(message);
        }
    }

    /**
     * is message registered?
     * @param receiver MessageReceiver
     * @param message message class
     * @return boolean
     */
    public static boolean isMessageRegistered(MessageReceiver receiver, Class<? extends BaseMessage> message) {
        Hashtable<Class, AbstractMessageHandler> receiverHandlers = registry.get(receiver);
        return receiverHandlers != null && receiverHandlers.get(message) != null;
    }
}
