/*
 * Holds two integer values as a plain bean; Gson reads the JSON key wsCommand into
 * WebSocketCommand and the key chat into chat.
 */
package dialog.Model;

import com.google.gson.annotations.SerializedName;

public class FeatureVersion {

    @SerializedName("wsCommand")
    private int WebSocketCommand;
    private int chat;

    public int getWebSocketCommand() {
        return WebSocketCommand;
    }

    public void setWebSocketCommand(int webSocketCommand) {
        WebSocketCommand = webSocketCommand;
    }

    public int getChat() {
        return chat;
    }

    public void setChat(int chat) {
        this.chat = chat;
    }
}
