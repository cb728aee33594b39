// Stand-in for the chat-UI kit's IDialog (the kit is served by no registry): one conversation row.
package tz.co.hosannahighertech.messagekit.commons.models;

public interface IDialog<MESSAGE extends IMessage> {
    String getId();

    String getDialogPhoto();

    String getDialogName();

    MESSAGE getLastMessage();

    int getUnreadCount();
}
