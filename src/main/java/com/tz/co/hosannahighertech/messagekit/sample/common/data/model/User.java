package com.tz.co.hosannahighertech.messagekit.sample.common.data.model;

import tz.co.hosannahighertech.messagekit.commons.models.IUser;

/**
 * Sender of a chat message: id "-1" for the own user (the adapter's sender id), otherwise the
 * sender's device.
 */
public class User implements IUser {

    private final String sId;
    private final String sAvatar;

    public User(String sId, String sAvatar) {
        this.sId = sId;
        this.sAvatar = sAvatar;
    }

    @Override
    public String getId() {
        return sId;
    }

    @Override
    public String getAvatar() {
        return sAvatar;
    }
}
