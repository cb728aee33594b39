/*
 * Holds one chat message for a conversation id, together with the members attached to it. The
 * constructor turns escaped message text back into plain characters. It then swaps BW_ tokens for
 * localized strings from the app resources. addMember is called once per member. It keeps a
 * comma-separated member string and two parallel lists of device and admin values, ignores a
 * member already present, and records the latest display name and status.
 */
package com.elronix.softphonelib;

import java.util.ArrayList;

public class NewChatMsg {

    /**
     * Kept parallel to sMembersAdmin: addMember appends to both together, so index i in each list
     * refers to the same member and the two sizes stay equal.
     */
    private ArrayList<String> sMembersDev = new ArrayList<>();
    private ArrayList<String> sMembersAdmin = new ArrayList<>();
    /**
     * Comma-separated form of the same members in insertion order, e.g. "101, 102"; it is empty
     * until the first addMember.
     */
    private String              sMembers = "";
    private int                 iConvId;
    private String              sDescription;
    private String              sMsg;
    private String              sTName;
    private int                 iType;
    private String              sChatNumber;

    public NewChatMsg(int iId, String sMsgText) {
        sMembersDev.clear();
        sMembersAdmin.clear();
        iConvId = iId;
        sDescription = "";
        // Escapes are undone one after another, and each replace works on the result of the one
        // before; for example &#60;b&#62; becomes <b> and \" becomes ".
        sMsg = sMsgText
                .replace("\\\\", "\\")   //remove 1 char (backslash)
                .replace("\\\"", "\"")
                .replace("&#60;", "<")
                .replace("&#62;", ">")
                .replace("&#37;", "%")
                .replace("\\t", "\t")
                .replace("\\n", "\n")
                .replace("\\r", "\r");

        // Tokens are swapped for resource text only after unescaping. The colon in BW_IMAGE: is
        // part of the match, so it is removed along with the token.
        sMsg = sMsg
                .replace("BW_STATUS", SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_STATUS))
                .replace("BW_CONVERSE_ADMIN_SET_TO", SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_CONVERSE_ADMIN_SET_TO))
                .replace("BW_DESCRIPTION", SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_DESCRIPTION))
                .replace("BW_NAME", SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_NAME))
                .replace("BW_NUMBER", SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_NUMBER))
                .replace("BW_MEMBERS_ADDED_TO_CONVERSE", SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_MEMBERS_ADDED_TO_CONVERSE))
                .replace("BW_MEMBERS_REMOVED_FROM_CONVERSE", SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_MEMBERS_REMOVED_FROM_CONVERSE))
                .replace("BW_IMAGE:", SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_IMAGE))
                .replace("BW_NEW", SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_NEW))
                .replace("BW_DELETED", SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_DELETED))
                .replace("BW_IS_EMPTY", SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_IS_EMPTY))
        ;

        // The placeholder name and type 0 remain until a member is accepted by addMember.
        sTName = "...";
        iType = 0;
    }

    public void addMember(String sMember, String sName, int iStatus, String sAdmin) {

        // Removes the user's own name from a comma-separated name list. The ", name" form is tried
        // first, and "name," only when that is absent; e.g. with sMyName "Bob", "Ann, Bob" becomes
        // "Ann".
        if (sName.contains(", " + SoftPhoneApplication.sMyName))
            sName = sName.replace(", " + SoftPhoneApplication.sMyName,"");
        else if (sName.contains(SoftPhoneApplication.sMyName + ","))
            sName = sName.replace(SoftPhoneApplication.sMyName + ",","");
        // Quotes become apostrophes, each % is doubled, backslashes become ] and slashes become [.
        sName = sName.replace("\"", "'")
                .replace("%", "%%")
                .replace("\\", "]")
                .replace("/", "[");

        // A repeated sMember returns before anything changes, so its name and status are not
        // applied either. Otherwise the member is appended with a ", " separator unless it is the
        // first; e.g. adding 101 then 102 gives "101, 102".
        if (!sMembersDev.isEmpty()) {
            for (int i = 0; i < sMembersDev.size(); i++) {
                if (sMembersDev.get(i).equals(sMember))
                    return;
            }
            sMembers = sMembers.concat(", " + sMember);
            sMembersDev.add(sMember);
            sMembersAdmin.add(sAdmin);

        } else {
            sMembers = sMembers.concat(sMember);
            sMembersDev.add(sMember);
            sMembersAdmin.add(sAdmin);
        }

        // Each accepted call overwrites these, so the last distinct member added decides the name
        // and type.
        sTName = sName;
        iType = iStatus;
    }

    public String getMembersDev(int iId) {
        // The index must be below getMembersDevSize(); ArrayList.get throws
        // IndexOutOfBoundsException otherwise.
        return sMembersDev.get(iId);
    }

    public int getMembersDevSize() {
        return sMembersDev.size();
    }

    public String getMembersAdmin(int iId) {
        return sMembersAdmin.get(iId);
    }

    public int getMembersAdminSize() {
        return sMembersAdmin.size();
    }

    public String getTName() {
        return sTName;
    }

    public String getDescription() {
        return sDescription;
    }

    public void setDescription(String sDscp) {
        sDescription = sDscp;
    }

    public int getConvId() {
        return iConvId;
    }

    public String getMembers() {
        return sMembers;
    }

    public String getMsg() {
        return sMsg;
    }

    public void setConvId(int id) {
        iConvId = id;
    }

    public int getType(){
        return iType;
    }

    /**
     * Null until setChatNumber is called, since the constructor does not set it.
     */
    public String getChatNumber() {
        return sChatNumber;
    }

    public void setChatNumber(String s) {
        sChatNumber = s;
    }

    @Override
    public String toString() {

        // A message under 10 characters is shown whole. A longer one, e.g. 12 characters in
        // conversation 5, gives "5.   {", its first 9 characters and "...}".
        if (this.sMsg.length() < 10){
            return this.iConvId + ".   {" + this.sMsg + "}";
        }
        return this.iConvId + ".   {" + this.sMsg.substring(0,9) + "...}";
    }
}
