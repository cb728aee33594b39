package com.tz.co.hosannahighertech.messagekit.sample.common.data.model;

import java.util.Date;

import tz.co.hosannahighertech.messagekit.commons.models.IMessage;

/**
 * One shown chat message. The id is the ChatMsg's decimal message id, "-1" for the typing
 * placeholder and "0" for a sent message not yet back from the server.
 */
public class Message implements IMessage {

    private final String sId;
    private final User user;
    private final String sText;
    private final String sFromName;
    private final Date createdAt;

    public Message(String sId, User user, String sText, String sFromName, Date createdAt) {
        this.sId = sId;
        this.user = user;
        this.sText = sText;
        this.sFromName = sFromName;
        this.createdAt = createdAt;
    }

    @Override
    public String getId() {
        return sId;
    }

    @Override
    public String getText() {
        return sText;
    }

    @Override
    public String getFromName() {
        return sFromName;
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }
}
