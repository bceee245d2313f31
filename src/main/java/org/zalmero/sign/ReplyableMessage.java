package org.zalmero.sign;

/**
 * Message whose reply goes to the given receiver.
 */
public class ReplyableMessage extends BaseMessage {
    private final ReplyReceiver replyReceiver;

    public ReplyableMessage(ReplyReceiver replyReceiver) {
        this.replyReceiver = replyReceiver;
    }

    public ReplyReceiver getReplyReceiver() {
        return replyReceiver;
    }
}
