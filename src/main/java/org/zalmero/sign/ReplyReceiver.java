package org.zalmero.sign;

/**
 * Receives the reply to a replyable message.
 */
public interface ReplyReceiver {
    void receive(ReplyableMessage message, BaseMessage reply);
}
