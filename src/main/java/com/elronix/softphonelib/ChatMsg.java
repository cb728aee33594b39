/*
 * Holds one chat message and prepares it for display as it is built. The constructor resolves the
 * sender's display name from the own-device id or the internal contact lists, unescapes the text
 * and replaces BW_ tokens with localized strings. Status moves under a one-way rule enforced by
 * setStatus. getrTime turns the stored timestamp into milliseconds adjusted by the device time
 * zone, and ChatSorter orders messages by getlTime and getMsgId.
 */
package com.elronix.softphonelib;

import dialog.SoftphoneDialog;

import java.util.Date;
import java.util.TimeZone;

public class ChatMsg {

    private String sFromDev;
    private String sFromName;
    private int iConvId;
    private int iMsgId;
    private long lTime;
    private int iStatus;
    private int iType;
    private String sMsg;
    private int iWrite;
    private boolean bDTick;
    private boolean bMTick;

    /**
     * Cached on the first getrTime call and shared by every message after that.
     */
    private static TimeZone tz;


    public ChatMsg(String sFromIn, int iConvIdIn, int iMsgIdIn, long lTimeIn, int iStatusIn, int iTypeIn, String sMsgIn) {
        sFromDev = sFromIn;
        iConvId = iConvIdIn;
        iMsgId = iMsgIdIn;
        lTime = lTimeIn;
        iStatus = iStatusIn;
        iType = iTypeIn;
        // A sender of "D_" plus spgidx is this device and takes sMyName. Any other sender is
        // matched against internalContactIdx by position. With no match, sFromName stays null.
        if (!sFromIn.equals("D_" + SoftPhoneApplication.spgidx)) {
            int size = SoftphoneDialog.internalContactIdx.size();
            for (int i = 0; i < size; i++) {
                if (sFromIn.equals("D_" + SoftphoneDialog.internalContactIdx.get(i))) {
                    sFromName = SoftphoneDialog.internalContactNames.get(i);
                    break;
                }
            }
        } else {
            sFromName = SoftPhoneApplication.sMyName;
        }

        // Backslash pairs collapse first, then escaped quotes, the numeric entities for <, > and
        // %, and the escape sequences \t, \n and \r. Because of this order, a collapsed backslash
        // can combine with the following letter in a later step.
        sMsg = sMsgIn.replace("\\\\", "\\");
        sMsg = sMsg.replace("\\\"", "\"");
        sMsg = sMsg.replace("&#60;", "<");
        sMsg = sMsg.replace("&#62;", ">");
        sMsg = sMsg.replace("&#37;", "%");
        sMsg = sMsg.replace("\\t", "\t");
        sMsg = sMsg.replace("\\n", "\n");
        sMsg = sMsg.replace("\\r", "\r");
        // Each BW_ token is replaced by the matching string resource. BW_IMAGE is matched together
        // with its colon.
        sMsg = sMsg.replace("BW_STATUS", SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_STATUS));
        sMsg = sMsg.replace("BW_CONVERSE_ADMIN_SET_TO", SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_CONVERSE_ADMIN_SET_TO));
        sMsg = sMsg.replace("BW_DESCRIPTION", SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_DESCRIPTION));
        sMsg = sMsg.replace("BW_NAME", SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_NAME));
        sMsg = sMsg.replace("BW_NUMBER", SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_NUMBER));
        sMsg = sMsg.replace("BW_MEMBERS_ADDED_TO_CONVERSE", SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_MEMBERS_ADDED_TO_CONVERSE));
        sMsg = sMsg.replace("BW_MEMBERS_REMOVED_FROM_CONVERSE", SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_MEMBERS_REMOVED_FROM_CONVERSE));
        sMsg = sMsg.replace("BW_IMAGE:", SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_IMAGE));
        sMsg = sMsg.replace("BW_NEW", SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_NEW));
        sMsg = sMsg.replace("BW_DELETED", SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_DELETED));
        sMsg = sMsg.replace("BW_IS_EMPTY", SoftPhoneApplication.getAppContext().getResources().getString(R.string.BW_IS_EMPTY));


        iWrite = 0;

        bDTick = false;
        bMTick = false;

    }


    public int getConvId() {
        return iConvId;
    }

    public int getMsgId() {
        return iMsgId;
    }

    /**
     * Status 4 overrides the resolved sender name, even when that name is null.
     */
    public String getFromName() {
        // Status 4 marks a purged user
        if (iStatus == 4) {
            return SoftPhoneApplication.getAppContext().getResources().getString(R.string.purgedUser);
        } else
            return sFromName;
    }

    public String getFromDev() {
        return sFromDev;
    }

    public String getMsg() {
        return sMsg;
    }

    public void setDlgTick(boolean DlgTick) {
        bDTick = DlgTick;

    }

    public boolean getDlgTick() {
        return bDTick;
    }

    public void setMsgTick(boolean MsgTick) {
        bMTick = MsgTick;

    }

    public boolean getMsgTick() {
        return bMTick;
    }


    /**
     * Returns whether the status changed. For example, 1 to 2 gives true, 2 to 0 gives false
     * because only 0 and 1 may change, and 1 to 1 gives false.
     */
    public boolean setStatus(int iNewStatus) {
        if (iStatus == iNewStatus)
            return false;
        else if (iStatus != 0 && iStatus != 1)
            // Only statuses 0 and 1 may still change
            return false;
        else {
            iStatus = iNewStatus;
            return true;
        }
    }

    public int getMsgStatus() {
        return iStatus;
    }

    public int getMsgType() {
        return iType;
    }

    /**
     * True only when both the conversation id and the status match.
     */
    public boolean compareReadState(int iConvIdIn, int iCurrent) {
        if (iConvId == iConvIdIn) {
            if (iCurrent == iStatus)
                return true;
            else
                return false;
        } else
            return false;

    }

    public void setConvId(int iConvIdIn) {
        iConvId = iConvIdIn;
    }

    public void setWrite(int iW) {
        iWrite = iW;
    }

    public int getWrite() {
        return iWrite;
    }

    public long getlTime() {
        return lTime;
    }

    /**
     * lTime and the zone offset are both in seconds, and the result is in milliseconds. For
     * example, lTime 7200 with a +3600 s zone gives (7200 − 3600) × 1000 = 3,600,000. The offset
     * is the one in force now, not the one at the message's time.
     */
    public long getrTime() {

        if (tz == null)
            tz = TimeZone.getDefault();
        Date now = new Date();

        int offsetFromUtc = tz.getOffset(now.getTime()) / 1000;
        return (lTime - offsetFromUtc) * 1000L;
    }

    @Override
    public String toString() {
        String sTemp = null;
        // Text under 10 characters is shown whole. Longer text is cut to 9 characters, so
        // "HelloWorld!" shows as "HelloWorl...".
        if (sMsg.length() < 10)
            sTemp = iConvId + ". From: " + sFromName + " Status: " + iStatus + " Type: " + iType + "  {" + sMsg + "}";
        else
            sTemp = iConvId + ". From: " + sFromName + " Status: " + iStatus + " Type: " + iType + "  {" + sMsg.substring(0, 9) + "...}";

        return sTemp;
    }

}
