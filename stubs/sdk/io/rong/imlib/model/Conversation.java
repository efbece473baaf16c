// Stand-in for RongCloud IMLib's Conversation (the RongCloud SDK is not served and needs RongCloud's servers): one chat as the chat server lists it for the user.
package io.rong.imlib.model;

public class Conversation {

    public enum ConversationType {
        PRIVATE(1, "private"), DISCUSSION(2, "discussion"), GROUP(3, "group"), SYSTEM(6, "system");

        private final int value;
        private final String name;

        ConversationType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() { return value; }

        /** The name used in conversation URIs. */
        public String getName() { return name; }

        /** The type of a name as given by getName, or null. */
        public static ConversationType fromName(String name) {
            for (ConversationType t : values()) {
                if (t.name.equalsIgnoreCase(name)) return t;
            }
            return null;
        }
    }

    public enum ConversationNotificationStatus {
        DO_NOT_DISTURB(0), NOTIFY(1);

        private final int value;

        ConversationNotificationStatus(int value) {
            this.value = value;
        }

        public int getValue() { return value; }
    }

    private final ConversationType conversationType;
    private final String targetId;
    private final String conversationTitle;
    private final int unreadMessageCount;
    private final Message latestMessage;
    private final ConversationNotificationStatus notificationStatus;

    public Conversation(ConversationType conversationType, String targetId, String conversationTitle,
                        int unreadMessageCount, Message latestMessage,
                        ConversationNotificationStatus notificationStatus) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.conversationTitle = conversationTitle;
        this.unreadMessageCount = unreadMessageCount;
        this.latestMessage = latestMessage;
        this.notificationStatus = notificationStatus;
    }

    public ConversationType getConversationType() { return conversationType; }

    public String getTargetId() { return targetId; }

    /** The name the chat server knows the conversation by (a group's name). */
    public String getConversationTitle() { return conversationTitle; }

    public ConversationNotificationStatus getNotificationStatus() { return notificationStatus; }

    public int getUnreadMessageCount() { return unreadMessageCount; }

    /** The newest message, or null. */
    public Message getLatestMessage() { return latestMessage; }
}
