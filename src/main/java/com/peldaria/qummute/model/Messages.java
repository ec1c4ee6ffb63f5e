/*
 * The member's inbox, kept in memory; Notifications shows its unread count on the badge.
 */
package com.peldaria.qummute.model;

public class Messages {

    private static final Messages messages = new Messages();

    private int unreadMessages;

    public static Messages get() {
        return messages;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public void setUnreadMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

}
