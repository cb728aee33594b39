/*
 * Bean for a JSON reply: Gson maps wsResponse and wsAjax onto renamed fields, while ajaxReqID and
 * wsAjaxEnd are read under their own names.
 */
package dialog.Model;

import com.google.gson.annotations.SerializedName;

public class ReadWebSocketChatResponse {

    @SerializedName("wsResponse")
    private int webSocketResponse;
    @SerializedName("wsAjax")
    private WebSocketAjax webSocketAjax;
    /**
     * Same names as the fields in TextSubMessage, so both classes carry these two values under
     * identical JSON keys.
     */
    private int ajaxReqID;
    private int wsAjaxEnd;

    public int getWebSocketResponse() {
        return webSocketResponse;
    }

    public void setWebSocketResponse(int webSocketResponse) {
        this.webSocketResponse = webSocketResponse;
    }

    public WebSocketAjax getWebSocketAjax() {
        return webSocketAjax;
    }

    public void setWebSocketAjax(WebSocketAjax webSocketAjax) {
        this.webSocketAjax = webSocketAjax;
    }

    public int getAjaxReqID() {
        return ajaxReqID;
    }

    public void setAjaxReqID(int ajaxReqID) {
        this.ajaxReqID = ajaxReqID;
    }

    public int getWsAjaxEnd() {
        return wsAjaxEnd;
    }

    public void setWsAjaxEnd(int wsAjaxEnd) {
        this.wsAjaxEnd = wsAjaxEnd;
    }
}
