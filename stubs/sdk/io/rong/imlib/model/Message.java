// Stand-in for RongCloud IMLib's Message (the RongCloud SDK is not served): one text message of a conversation.
package io.rong.imlib.model;

public class Message {
    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private final String senderUserId;
    private final String senderName;
    private final String text;

    public Message(Conversation.ConversationType conversationType, String targetId,
                   String senderUserId, String senderName, String text) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.senderUserId = senderUserId;
        this.senderName = senderName;
        this.text = text;
    }

    public Conversation.ConversationType getConversationType() { return conversationType; }

    public String getTargetId() { return targetId; }

    public String getSenderUserId() { return senderUserId; }

    /** The sender's name as the chat server knows it (given when its token was made). */
    public String getSenderName() { return senderName; }

    /** The text of the message. */
    public String getText() { return text; }
}
