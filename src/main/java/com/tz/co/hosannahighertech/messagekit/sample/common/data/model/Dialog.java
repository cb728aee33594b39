/*
 * Holds one conversation row for the message kit's dialog list in five final fields that the
 * constructor sets once. Each IDialog getter returns its field as given, so a newer message or a
 * new unread count needs a new Dialog.
 */
package com.tz.co.hosannahighertech.messagekit.sample.common.data.model;

import tz.co.hosannahighertech.messagekit.commons.models.IDialog;

/**
 * One conversation row. The id is the decimal index, in SoftPhoneApplication.chatMsgs, of the
 * conversation's newest message.
 */
public class Dialog implements IDialog<Message> {

    private final String sId;
    private final String sDialogPhoto;
    private final String sDialogName;
    private final Message lastMessage;
    private final int iUnreadCount;

    /**
     * Nothing is checked or converted here, so the photo, name and count reach the list exactly as
     * passed.
     */
    public Dialog(String sId, String sDialogPhoto, String sDialogName, Message lastMessage, int iUnreadCount) {
        this.sId = sId;
        this.sDialogPhoto = sDialogPhoto;
        this.sDialogName = sDialogName;
        this.lastMessage = lastMessage;
        this.iUnreadCount = iUnreadCount;
    }

    @Override
    public String getId() {
        return sId;
    }

    @Override
    public String getDialogPhoto() {
        return sDialogPhoto;
    }

    @Override
    public String getDialogName() {
        return sDialogName;
    }

    @Override
    public Message getLastMessage() {
        return lastMessage;
    }

    @Override
    public int getUnreadCount() {
        return iUnreadCount;
    }
}
