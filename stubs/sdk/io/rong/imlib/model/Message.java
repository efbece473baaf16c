// Stand-in for RongCloud IMLib's Message (the RongCloud SDK is not served): one text message of a conversation.
package io.rong.imlib.model;

public class Message {
    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private final String senderUserId;
    private final String text;

    public Message(Conversation.ConversationType conversationType, String targetId,
                   String senderUserId, String text) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.senderUserId = senderUserId;
        this.text = text;
    }

    public Conversation.ConversationType getConversationType() { return conversationType; }

    public String getTargetId() { return targetId; }

    public String getSenderUserId() { return senderUserId; }

    /** The text of the message. */
    public String getText() { return text; }
}
