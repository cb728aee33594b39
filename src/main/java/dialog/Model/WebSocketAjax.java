/*
 * Plain bean for the object found under the wsAjax key of ReadWebSocketChatResponse, holding a
 * float timestamp and an index.
 */
package dialog.Model;

public class WebSocketAjax {

    /**
     * A float holds integers exactly only up to 16,777,216; beyond that values round, so
     * 16,777,217 is stored as 16,777,216.
     */
    private float monitorPortalTimestamp;
    private int spgIndex;


    public float getMonitorPortalTimestamp() {
        return monitorPortalTimestamp;
    }

    public void setMonitorPortalTimestamp(float monitorPortalTimestamp) {
        this.monitorPortalTimestamp = monitorPortalTimestamp;
    }

    public int getSpgIndex() {
        return spgIndex;
    }

    public void setSpgIndex(int spgIndex) {
        this.spgIndex = spgIndex;
    }
}
