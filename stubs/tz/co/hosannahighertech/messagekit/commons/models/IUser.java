// Stand-in for the chat-UI kit's IUser (the kit is served by no registry): the sender of a message.
package tz.co.hosannahighertech.messagekit.commons.models;

public interface IUser {
    /** Compared with the adapter's sender id to tell own messages from incoming ones. */
    String getId();

    /** Image url for the sender's avatar beside incoming messages; may be null. */
    String getAvatar();
}
