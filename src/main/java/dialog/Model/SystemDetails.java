/*
 * Carries a flat set of system and device settings as private fields, each read and written
 * through its own getter and setter, with no checks and no derived values. Nothing in the class
 * links one field to another, so each getter returns exactly what was last set or bound. It has no
 * @SerializedName annotations, so under Gson's default naming each JSON key must match a field
 * name as spelled here, including case.
 */
package dialog.Model;

public class SystemDetails {

    /**
     * The int fields start at 0 and the String fields at null until set; reading back 0 cannot
     * tell an unset value from a real zero.
     */
    private int adminLevel;
    private int deviceID;
    private int digitalPhoneValue;
    /**
     * Kept as a raw string with no parsing or trimming; an empty or null value comes back exactly
     * as given.
     */
    private String distIconDir;
    private int distId;
    private String distLinksDir;
    private int enableWebphone;
    private int firstCallCentreGroup;
    /**
     * firstGroup/lastGroup, firstLine/lastLine and firstInterSystem/lastInterSystem come in pairs,
     * but nothing here keeps the first value at or below the last, so a caller that builds a range
     * from them has to check the order itself.
     */
    private int firstGroup;
    private int firstInterSystem;
    private int firstLine;
    /**
     * Boolean fields named with an is prefix: their getters reuse the field name and their setters
     * drop the prefix, as in setCallCentreLicensed, while under Gson the JSON key keeps it,
     * isCallCentreLicensed.
     */
    private boolean isCallCentreLicensed;
    private boolean isOperatorDevice;
    private int lastGroup;
    private int lastInterSystem;
    private int lastLine;
    /**
     * Upper limits held as plain ints; no code in this class compares deviceID or any other value
     * against them.
     */
    private int maxPhoneDeviceID;
    private int maxPhoneSBusDeviceID;
    private int pbxID;
    private int pbxType;
    private int phoneModel;
    private int phoneType;
    private int sessionType;
    /**
     * Same field name as in WebSocketAjax; each class keeps its own separate value.
     */
    private int spgIndex;
    private int systemLanguage;
    private String systemLogoIconColour;
    private String systemLogoIconWhite;
    /**
     * Stored as a plain string; it is never checked here to be a valid URL.
     */
    private String userManUrl;
    private int userPortalFunctions;
    private int vmProvServerId;

    public int getAdminLevel() {
        return adminLevel;
    }

    public void setAdminLevel(int adminLevel) {
        this.adminLevel = adminLevel;
    }

    public int getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(int deviceID) {
        this.deviceID = deviceID;
    }

    public int getDigitalPhoneValue() {
        return digitalPhoneValue;
    }

    public void setDigitalPhoneValue(int digitalPhoneValue) {
        this.digitalPhoneValue = digitalPhoneValue;
    }

    public String getDistIconDir() {
        return distIconDir;
    }

    public void setDistIconDir(String distIconDir) {
        this.distIconDir = distIconDir;
    }

    public int getDistId() {
        return distId;
    }

    public void setDistId(int distId) {
        this.distId = distId;
    }

    public String getDistLinksDir() {
        return distLinksDir;
    }

    public void setDistLinksDir(String distLinksDir) {
        this.distLinksDir = distLinksDir;
    }

    public int getEnableWebphone() {
        return enableWebphone;
    }

    public void setEnableWebphone(int enableWebphone) {
        this.enableWebphone = enableWebphone;
    }

    public int getFirstCallCentreGroup() {
        return firstCallCentreGroup;
    }

    public void setFirstCallCentreGroup(int firstCallCentreGroup) {
        this.firstCallCentreGroup = firstCallCentreGroup;
    }

    public int getFirstGroup() {
        return firstGroup;
    }

    public void setFirstGroup(int firstGroup) {
        this.firstGroup = firstGroup;
    }

    public int getFirstInterSystem() {
        return firstInterSystem;
    }

    public void setFirstInterSystem(int firstInterSystem) {
        this.firstInterSystem = firstInterSystem;
    }

    public int getFirstLine() {
        return firstLine;
    }

    public void setFirstLine(int firstLine) {
        this.firstLine = firstLine;
    }

    /**
     * Reads the is-prefixed field, which is false until a value is set or bound.
     */
    public boolean isCallCentreLicensed() {
        return isCallCentreLicensed;
    }

    public void setCallCentreLicensed(boolean callCentreLicensed) {
        // Assigns without this. because the parameter name drops the is prefix and so does not
        // shadow the field.
        isCallCentreLicensed = callCentreLicensed;
    }

    public boolean isOperatorDevice() {
        return isOperatorDevice;
    }

    public void setOperatorDevice(boolean operatorDevice) {
        // Same pattern as setCallCentreLicensed: the parameter lacks the prefix, so the bare field
        // name refers to the field.
        isOperatorDevice = operatorDevice;
    }

    public int getLastGroup() {
        return lastGroup;
    }

    public void setLastGroup(int lastGroup) {
        this.lastGroup = lastGroup;
    }

    public int getLastInterSystem() {
        return lastInterSystem;
    }

    public void setLastInterSystem(int lastInterSystem) {
        this.lastInterSystem = lastInterSystem;
    }

    public int getLastLine() {
        return lastLine;
    }

    public void setLastLine(int lastLine) {
        this.lastLine = lastLine;
    }

    public int getMaxPhoneDeviceID() {
        return maxPhoneDeviceID;
    }

    public void setMaxPhoneDeviceID(int maxPhoneDeviceID) {
        this.maxPhoneDeviceID = maxPhoneDeviceID;
    }

    public int getMaxPhoneSBusDeviceID() {
        return maxPhoneSBusDeviceID;
    }

    public void setMaxPhoneSBusDeviceID(int maxPhoneSBusDeviceID) {
        this.maxPhoneSBusDeviceID = maxPhoneSBusDeviceID;
    }

    public int getPbxID() {
        return pbxID;
    }

    public void setPbxID(int pbxID) {
        this.pbxID = pbxID;
    }

    public int getPbxType() {
        return pbxType;
    }

    public void setPbxType(int pbxType) {
        this.pbxType = pbxType;
    }

    public int getPhoneModel() {
        return phoneModel;
    }

    public void setPhoneModel(int phoneModel) {
        this.phoneModel = phoneModel;
    }

    public int getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(int phoneType) {
        this.phoneType = phoneType;
    }

    public int getSessionType() {
        return sessionType;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public int getSpgIndex() {
        return spgIndex;
    }

    public void setSpgIndex(int spgIndex) {
        this.spgIndex = spgIndex;
    }

    public int getSystemLanguage() {
        return systemLanguage;
    }

    public void setSystemLanguage(int systemLanguage) {
        this.systemLanguage = systemLanguage;
    }

    public String getSystemLogoIconColour() {
        return systemLogoIconColour;
    }

    public void setSystemLogoIconColour(String systemLogoIconColour) {
        this.systemLogoIconColour = systemLogoIconColour;
    }

    public String getSystemLogoIconWhite() {
        return systemLogoIconWhite;
    }

    public void setSystemLogoIconWhite(String systemLogoIconWhite) {
        this.systemLogoIconWhite = systemLogoIconWhite;
    }

    public String getUserManUrl() {
        return userManUrl;
    }

    public void setUserManUrl(String userManUrl) {
        this.userManUrl = userManUrl;
    }

    public int getUserPortalFunctions() {
        return userPortalFunctions;
    }

    public void setUserPortalFunctions(int userPortalFunctions) {
        this.userPortalFunctions = userPortalFunctions;
    }

    public int getVmProvServerId() {
        return vmProvServerId;
    }

    public void setVmProvServerId(int vmProvServerId) {
        this.vmProvServerId = vmProvServerId;
    }
}
