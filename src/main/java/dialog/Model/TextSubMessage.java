/*
 * Holds client, system and version details together with a nested FeatureVersion as a plain bean.
 * Unlike ReadWebSocketChatResponse it uses no @SerializedName, so if Gson binds it the JSON keys
 * must match these field names.
 */
package dialog.Model;

public class TextSubMessage {

    private int clientIdx;
    /**
     * Held as a float, so a version written 1.10 is stored the same as 1.1, and only about seven
     * significant digits survive.
     */
    private float softwareVersion;
    private int spgIdx;
    private int pbxIdx;
    /**
     * Shares its name with ajaxReqID in ReadWebSocketChatResponse, so both map to the same JSON
     * key.
     */
    private int ajaxReqID;
    private int wsAjaxEnd;
    /**
     * Stays null until set, so getFeatureVersion can return null.
     */
    private FeatureVersion featureVersion;

    public int getClientIdx() {
        return clientIdx;
    }

    public void setClientIdx(int clientIdx) {
        this.clientIdx = clientIdx;
    }

    public float getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(float softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public int getSpgIdx() {
        return spgIdx;
    }

    public void setSpgIdx(int spgIdx) {
        this.spgIdx = spgIdx;
    }

    public int getPbxIdx() {
        return pbxIdx;
    }

    public void setPbxIdx(int pbxIdx) {
        this.pbxIdx = pbxIdx;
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

    public FeatureVersion getFeatureVersion() {
        return featureVersion;
    }

    public void setFeatureVersion(FeatureVersion featureVersion) {
        this.featureVersion = featureVersion;
    }
}
