package dialog;

import android.util.Log;
import com.elronix.softphonelib.ChatConv;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;

/**
 * The static fields are shared by every instance. A value of -1 in firstGroup or iLoadChatMembers
 * marks it as not set, and a null sGroupModeNumber means requests target the user's own device,
 * spgidx.
 */
public class SoftphoneDialog implements RTP_actionListener, Commandable {
    public static boolean bClearMissedCalls;
    public static int firstGroup = -1;
    public static int iLoadChatMembers = -1;
    public static String sGroupModeIdx;
    public static String sGroupModeNumber;
    public String pbxidx;

    /**
     * Each ws* method returns one complete request of the form
     * {"ajaxData":{"jsonCommand":C,"jsonParams":{...}},"ajaxReqID":R}. Every method uses its own
     * R, so requests that share a command number, such as 113, differ by ID.
     */
    private class WSThread implements Runnable {
        /**
         * Builds the get-chat-members request for the conversation at index iLoadChatMembers. It
         * returns null when there are no chat messages or the index is still -1. With pbxidx "5",
         * spgidx 12 and convId 7 it gives
         * {"ajaxData":{"jsonCommand":86,"jsonParams":{"pbxID":5,"member":["D_12"],"Ty_chatCommand":3,"Ty_chatCommandParams":{"Ty_chatCC_COMMAND":3},"converseId":[7]}},"ajaxReqID":1405}.
         */
        private String wsLoadChatMembers() {
            if (SoftPhoneApplication.chatMsgs == null || SoftPhoneApplication.chatMsgs.isEmpty()) {
                return null;
            }

            if (iLoadChatMembers == -1) {
                Log.e("SoftphoneDialog", "Error with iLoadChatMembers value of -1");
                return null;
            }

            // Index 0 starts a pass over the conversations, so every tick is cleared first. Later
            // indexes leave the ticks as they are.
            if (iLoadChatMembers == 0) {
                for (int n = 0; n < (SoftPhoneApplication.chatConvs.size()); n += 1) {
                    ChatConv c = SoftPhoneApplication.chatConvs.get(n);
                    c.setTick(false);
                }
            }

            // iLoadChatMembers must be a valid index into chatConvs here.
            ChatConv c = SoftPhoneApplication.chatConvs.get(iLoadChatMembers);

            String sChatJson = "";

            sChatJson += "{\"ajaxData\":{\"jsonCommand\":".concat(String.valueOf(86));
            sChatJson += ",\"jsonParams\":{";
            // pbxidx is written without quotes, so it must hold number text. A null pbxidx is
            // written as the word null.
            sChatJson += "\"pbxID\":" + pbxidx + "," +
                    "\"member\":[" + "\"D_" + SoftPhoneApplication.spgidx + "\"]" +
                    ",\"Ty_chatCommand\":";
            sChatJson += String.valueOf(3);
            sChatJson += "," + "\"Ty_chatCommandParams\":{";
            sChatJson += "\"Ty_chatCC_COMMAND\":" + 3 + "}";

            sChatJson += ",\"converseId\":[" + String.valueOf(c.getConvId()) + "]}}";
            sChatJson += ",\"ajaxReqID\":" + String.valueOf(1405);
            sChatJson += "}";

            if (iLoadChatMembers == 0) { // only log the first call...
                if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog8) {
                    Log.e("WEBS", "+iReq GETCHATMEMBERS_AJAXID " + iLoadChatMembers);
                    DBG_LOG("+iReq GETCHATMEMBERS_AJAXID");
                }
            }
            return sChatJson;
        }

        /**
         * Gives {"ajaxData":{"jsonCommand":84,"jsonParams":{"device":65535}},"ajaxReqID":1001}.
         * Like the internal address, verify and dialling-code requests, it uses the fixed device
         * value 65535 instead of spgidx.
         */
        private String wsGetVersion() {
            String sJson = "";

            sJson += "{\"ajaxData\":{\"jsonCommand\":" + 84;
            sJson += ",\"jsonParams\":{";
            sJson += "\"device\":" + 65535;
            sJson += "}},\"ajaxReqID\":" + String.valueOf(1001);
            sJson += "}";

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq GETVERSION_AJAXID");

            return sJson;
        }

        private String wsCheckGroupSettings() {
            String sGrpJson = "";

            sGrpJson += "{\"ajaxData\":{\"jsonCommand\":" + 18;
            sGrpJson += ",\"jsonParams\":{";
            sGrpJson += "\"device\":" + SoftPhoneApplication.spgidx;
            sGrpJson += "}},\"ajaxReqID\":" + String.valueOf(1000);
            sGrpJson += "}";

            // iExceptionCount goes back to 0 whenever a group-settings, system-details or
            // group-details request is built.
            iExceptionCount = 0;

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq GETGROUP_AJAXID");

            return sGrpJson;
        }

        private String wsCheckSystemDetails() {
            String sJson = "";
            // The registration name is placed between the quotes as it stands.
            sJson += "{" + "\"ajaxData\":{" + "\"jsonCommand\":" + 129 + "," + "\"jsonParams\":{" + "\"sessionName\":" + "\"" + SoftPhoneApplication.getAppContext().getRegName() + "\"" + "}" + "},\"ajaxReqID\":" + String.valueOf(1003) + "}";
            iExceptionCount = 0;

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq GETSYSTEMDETAILS_AJAXID");

            return sJson;
        }

        /**
         * The device is an offset from firstGroup, so firstGroup 40 with grpIdxCount 2 asks for
         * device 42. Both must be set first; with firstGroup still -1 and grpIdxCount 0 the
         * request names device -1.
         */
        private String wsCheckGroupDetails() {

            String sGrpJson = "";

            sGrpJson += "{\"ajaxData\":{\"jsonCommand\":" + 36;
            sGrpJson += ",\"jsonParams\":{";
            sGrpJson += "\"device\":" + String.valueOf(firstGroup + grpIdxCount);
            sGrpJson += "}},\"ajaxReqID\":" + String.valueOf(1004);
            sGrpJson += "}";

            iExceptionCount = 0;

            // Only the first group, at grpIdxCount 0, is logged unless bLog2 is on, which logs
            // every group.
            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog2 || SoftPhoneApplication.bLog4)
                if (grpIdxCount == 0 || SoftPhoneApplication.bLog2) {
                    Log.e("WEBS", "+iReq GETGROUPDETAILS_AJAXID " + grpIdxCount);
                    DBG_LOG("+iReq GETGROUPDETAILS_AJAXID " + grpIdxCount);
                }

            return sGrpJson;
        }

        private String wsClearMissedCalls() {
            String sMcJson = "";
            sMcJson += "{\"ajaxData\":{\"jsonCommand\":" + 101;
            sMcJson += ",\"jsonParams\":{";
            sMcJson += "\"device\":" + SoftPhoneApplication.spgidx;
            sMcJson += "}},\"ajaxReqID\":" + String.valueOf(1100);
            sMcJson += "}";

            // The flag is cleared as soon as the request is built, not when a reply arrives, so
            // each setting of the flag yields one clear request from here.
            bClearMissedCalls = false;

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq CLEARMISSED_AJAXID");

            return sMcJson;
        }

        private String wsCheckMissedCalls() {
            String sMcJson = "";
            sMcJson += "{\"ajaxData\":{\"jsonCommand\":" + 0;
            sMcJson += ",\"jsonParams\":{";
            sMcJson += "\"device\":" + SoftPhoneApplication.spgidx;
            sMcJson += "}},\"ajaxReqID\":" + String.valueOf(1101);
            sMcJson += "}";

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq CHECKMISSED_AJAXID");

            return sMcJson;
        }

        private String wsGetInternalAddress() {
            String sJson = "";

            sJson += "{\"ajaxData\":{\"jsonCommand\":" + 3;
            sJson += ",\"jsonParams\":{";
            sJson += "\"device\":" + 65535;
            sJson += "}},\"ajaxReqID\":" + String.valueOf(1301);
            sJson += "}";

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq GETINTERNALADDRESS_AJAXID");

            return sJson;
        }

        private String wsGetInternalVerify() {
            String sJson = "";

            sJson += "{\"ajaxData\":{\"jsonCommand\":" + 10;
            sJson += ",\"jsonParams\":{";
            sJson += "\"device\":" + 65535;
            sJson += "}},\"ajaxReqID\":" + String.valueOf(1302);
            sJson += "}";

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq GETINTERNALVERIFY_AJAXID");

            return sJson;
        }

        private String wsGetContacts() {
            String sConJson = "";

            sConJson += "{\"ajaxData\":{\"jsonCommand\":" + 75;
            sConJson += ",\"jsonParams\":{";
            sConJson += "\"device\":" + SoftPhoneApplication.spgidx;
            sConJson += ",\"contactType\":" + 65533;
            sConJson += "}},\"ajaxReqID\":" + String.valueOf(1304);
            sConJson += "}";

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq GETCONTACTS_AJAXID");

            return sConJson;
        }

        private String wsGetContacts2() {
            String sConJson = "";

            sConJson += "{\"ajaxData\":{\"jsonCommand\":" + 76;
            sConJson += ",\"jsonParams\":{";
            sConJson += "\"device\":" + SoftPhoneApplication.spgidx;
            sConJson += "}},\"ajaxReqID\":" + String.valueOf(1305);
            sConJson += "}";

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq GETCONTACTS2_AJAXID");

            return sConJson;
        }

        /**
         * This and wsGetSystemTZ both use command 113 and differ only in the setting name and the
         * ajaxReqID, 1303 versus 1306.
         */
        private String wsGetImplicitDialling(){
            String sImDiJson = "";

            sImDiJson += "{\"ajaxData\":{\"jsonCommand\":" + 113;
            sImDiJson += ",\"jsonParams\":{";
            sImDiJson += "\"setting\":\"SYS_SID_ImplicitExternalDialling\"";
            sImDiJson += "}},\"ajaxReqID\":" + String.valueOf(1303);
            sImDiJson += "}";

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq GETIMPLICITDIAL_AJAXID");

            return sImDiJson;
        }

        private String wsGetSystemTZ() {
            String sTZJson = "";

            sTZJson += "{\"ajaxData\":{\"jsonCommand\":" + 113;
            sTZJson += ",\"jsonParams\":{";
            sTZJson += "\"setting\":\"SYS_SID_Timezone_Adjust\"";
            sTZJson += "}},\"ajaxReqID\":" + String.valueOf(1306);
            sTZJson += "}";

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq GETSYSTEM_TZ_AJAXID");

            return sTZJson;
        }

        private String wsGetMSN() {
            String sMSNJson = "";

            sMSNJson = "{\"ajaxData\":{\"jsonCommand\":" + 132;
            sMSNJson += ",\"jsonParams\":{";
            sMSNJson += "\"device\":" + SoftPhoneApplication.spgidx;
            sMSNJson += "}},\"ajaxReqID\":" + String.valueOf(1307);
            sMSNJson += "}";

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq GET_MSN_AJAXID");

            return sMSNJson;
        }


        private String wsCheckGroupVMs() {
            // With grpIdxCount at -1 the log line below always prints -1. A group-details request
            // built before grpIdxCount is raised again would ask for firstGroup - 1.
            grpIdxCount = -1;

            String sVMJson = "";
            sVMJson += "{\"ajaxData\":{\"jsonCommand\":" + 9;
            sVMJson += ",\"jsonParams\":{";
            sVMJson += "\"device\":" + SoftPhoneApplication.spgidx;
            sVMJson += "}},\"ajaxReqID\":" + String.valueOf(1002);
            sVMJson += "}";

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq GETGROUPVMS_AJAXID " + grpIdxCount);

            return sVMJson;
        }

        /**
         * Writes feature 208 as 1 or 0 from getCLI(), and wsGetCLI reads the same feature 208. The
         * DND pair does the same with feature 130.
         */
        private String wsSetCLI() {
            String sCLIJson = "";
            sCLIJson += "{\"ajaxData\":{\"jsonCommand\":" + 15;
            sCLIJson += ",\"jsonParams\":{";
            sCLIJson += "\"device\":" + SoftPhoneApplication.spgidx + ",";
            sCLIJson += "\"featureID\":" + 208 + ",";
            sCLIJson += "\"value\":";
            if (SoftPhoneApplication.getAppContext().getCLI())
                sCLIJson += "1";
            else sCLIJson += "0";
            sCLIJson += "}},\"ajaxReqID\":" + String.valueOf(1204);
            sCLIJson += "}";

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq SETCLI_AJAXID");

            return sCLIJson;
        }

        private String wsSetDND() {
            String sDNDJson = "";
            sDNDJson += "{\"ajaxData\":{\"jsonCommand\":" + 15;
            sDNDJson += ",\"jsonParams\":{";
            sDNDJson += "\"device\":" + SoftPhoneApplication.spgidx + ",";
            sDNDJson += "\"featureID\":" + 130 + ",";
            sDNDJson += "\"value\":";
            if (SoftPhoneApplication.getAppContext().getDND())
                sDNDJson += "1";
            else sDNDJson += "0";
            sDNDJson += "}},\"ajaxReqID\":" + String.valueOf(1210);
            sDNDJson += "}";

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq SETDND_AJAXID");

            return sDNDJson;
        }

        private String wsGetCLI() {
            String sCLIJson = "";
            sCLIJson += "{\"ajaxData\":{\"jsonCommand\":" + 13;
            sCLIJson += ",\"jsonParams\":{";
            sCLIJson += "\"device\":" + SoftPhoneApplication.spgidx + ",";
            sCLIJson += "\"values\":[" + 208 + "]";
            sCLIJson += "}},\"ajaxReqID\":" + String.valueOf(1205);
            sCLIJson += "}";

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq GETCLI_AJAXID");

            return sCLIJson;
        }

        private String wsGetDND() {
            String sDNDJson = "";
            sDNDJson += "{\"ajaxData\":{\"jsonCommand\":" + 14;
            sDNDJson += ",\"jsonParams\":{";
            sDNDJson += "\"device\":" + SoftPhoneApplication.spgidx + ",";
            sDNDJson += "\"values\":[" + 130 + "]";
            sDNDJson += "}},\"ajaxReqID\":" + String.valueOf(1211);
            sDNDJson += "}";

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq GETDND_AJAXID");

            return sDNDJson;
        }

        /**
         * Divert set requests share command 44 and differ by typeOfDivert: 0 here, 1 for DNA and 2
         * for DOB. A setting of "0" is sent as the string DISABLE, and any other setting is sent
         * as it stands inside quotes. delayTimer is always null here.
         */
        private String wsSetDIV() {
            String sDivJson = "";
            // A non-null sGroupModeNumber switches the target device to sGroupModeIdx, so the two
            // must be set together. A null sGroupModeIdx would be written as device null.
            if (sGroupModeNumber == null)
                sDivJson += "{\"ajaxData\":{\"jsonCommand\":" + 44
                        + ",\"jsonParams\":{" + "\"device\":" + SoftPhoneApplication.spgidx;
            else
                sDivJson += "{\"ajaxData\":{\"jsonCommand\":" + 44
                        + ",\"jsonParams\":{" + "\"device\":" + sGroupModeIdx;

            // getDIVSetting() must not return null, because equals is called on its result.
            if (SoftPhoneApplication.getAppContext().getDIVSetting().equals("0")) {
                sDivJson += ",\"typeOfDivert\":" + 0 + ",\"setDiversionString\":\"DISABLE\"";
                sDivJson += ",\"delayTimer\":" + "null}},\"ajaxReqID\":";

                // bFWD is false after DISABLE and true after any other value, and it is only ever
                // changed for the user's own device.
                if (sGroupModeNumber == null) // only change DIV if we are not in Group Mode
                    SoftPhoneApplication.bFWD = false;
            }
            else {
                sDivJson += ",\"typeOfDivert\":" + 0 + ",\"setDiversionString\":\"" + SoftPhoneApplication.getAppContext().getDIVSetting() + "\"";
                sDivJson += ",\"delayTimer\":" + "null}},\"ajaxReqID\":";

                if (sGroupModeNumber == null) // only change DIV if we are not in Group Mode
                    SoftPhoneApplication.bFWD = true;
            }

            sDivJson += String.valueOf(1200);
            sDivJson += "}";

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq SETDIV_AJAXID " + sGroupModeNumber);

            return sDivJson;
        }



        private String wsSetDNA() {
            String sDivJson = "";
            if (sGroupModeNumber == null)
                sDivJson += "{\"ajaxData\":{\"jsonCommand\":" + 44
                        + ",\"jsonParams\":{" + "\"device\":" + SoftPhoneApplication.spgidx;
            else
                sDivJson += "{\"ajaxData\":{\"jsonCommand\":" + 44
                        + ",\"jsonParams\":{" + "\"device\":" + sGroupModeIdx;

            // Same rules as wsSetDIV but with typeOfDivert 1, and bFWD is left unchanged.
            if (SoftPhoneApplication.getAppContext().getDNASetting().equals("0")) {
                sDivJson += ",\"typeOfDivert\":" + 1 + ",\"setDiversionString\":\"DISABLE\"";
                sDivJson += ",\"delayTimer\":" + "null}},\"ajaxReqID\":";
            }
            else {
                sDivJson += ",\"typeOfDivert\":" + 1 + ",\"setDiversionString\":\"" + SoftPhoneApplication.getAppContext().getDNASetting() + "\"";
                sDivJson += ",\"delayTimer\":" + "null}},\"ajaxReqID\":";
            }

            sDivJson += String.valueOf(1201);
            sDivJson += "}";

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq SETDNA_AJAXID " + sGroupModeNumber);

            return sDivJson;
        }

        private String wsSetDOB() {
            String sDivJson = "";
            if (sGroupModeNumber == null)
                sDivJson += "{\"ajaxData\":{\"jsonCommand\":" + 44
                        + ",\"jsonParams\":{" + "\"device\":" + SoftPhoneApplication.spgidx;
            else
                sDivJson += "{\"ajaxData\":{\"jsonCommand\":" + 44
                        + ",\"jsonParams\":{" + "\"device\":" + sGroupModeIdx;

            // Same rules as wsSetDIV but with typeOfDivert 2, and bFWD is left unchanged.
            if (SoftPhoneApplication.getAppContext().getDOBSetting().equals("0")) {
                sDivJson += ",\"typeOfDivert\":" + 2 + ",\"setDiversionString\":\"DISABLE\"";
                sDivJson += ",\"delayTimer\":" + "null}},\"ajaxReqID\":";
            }
            else {
                sDivJson += ",\"typeOfDivert\":" + 2 + ",\"setDiversionString\":\"" + SoftPhoneApplication.getAppContext().getDOBSetting() + "\"";
                sDivJson += ",\"delayTimer\":" + "null}},\"ajaxReqID\":";
            }

            sDivJson += String.valueOf(1202);
            sDivJson += "}";

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq SETDOB_AJAXID " + sGroupModeNumber);

            return sDivJson;
        }

        /**
         * Sets only the DNA delay, using typeOfDivert 1 with no setDiversionString. getDNATime()
         * is written without quotes, so it must be number text; for example, 20 gives
         * "delayTimer":20.
         */
        private String wsSetDNATime() {
            String sDNATimeJson = "";

            if (sGroupModeNumber == null)
                sDNATimeJson += "{\"ajaxData\":{\"jsonCommand\":" + 44
                        + ",\"jsonParams\":{" + "\"device\":" + SoftPhoneApplication.spgidx;
            else
                sDNATimeJson += "{\"ajaxData\":{\"jsonCommand\":" + 44
                        + ",\"jsonParams\":{" + "\"device\":" + sGroupModeIdx;

            sDNATimeJson += ",\"typeOfDivert\":" + 1;
            sDNATimeJson += ",\"delayTimer\":" + SoftPhoneApplication.getAppContext().getDNATime() + "}},\"ajaxReqID\":";
            sDNATimeJson += String.valueOf(1203);
            sDNATimeJson += "}";

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq SETDNATIME_AJAXID " + sGroupModeNumber);

            return sDNATimeJson;
        }

        /**
         * Reads the DNA delay with command 43, against the group device when in group mode.
         */
        private String wsGetDNATime() {

            String sDNATimeJson = "";

            if (sGroupModeNumber == null)
                sDNATimeJson += "{\"ajaxData\":{\"jsonCommand\":" + 43
                        + ",\"jsonParams\":{" + "\"device\":" + SoftPhoneApplication.spgidx;
            else
                sDNATimeJson += "{\"ajaxData\":{\"jsonCommand\":" + 43
                        + ",\"jsonParams\":{" + "\"device\":" + sGroupModeIdx;

            sDNATimeJson += "}},\"ajaxReqID\":" + String.valueOf(1206);
            sDNATimeJson += "}";

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq GETDNATIME_AJAXID " + sGroupModeNumber);

            return sDNATimeJson;

        }

        /**
         * Get requests use command 20 with typeOfDivert 0, 1 or 2 to read DIV, DNA or DOB,
         * matching the types the set requests write.
         */
        private String wsGetDIV() {
            String sDivJson = "";

            if (sGroupModeNumber == null)
                sDivJson += "{\"ajaxData\":{\"jsonCommand\":" + 20
                        + ",\"jsonParams\":{" + "\"device\":" + SoftPhoneApplication.spgidx;
            else
                sDivJson += "{\"ajaxData\":{\"jsonCommand\":" + 20
                        + ",\"jsonParams\":{" + "\"device\":" + sGroupModeIdx;

            sDivJson += ",\"typeOfDivert\":" + 0;
            sDivJson += "}},\"ajaxReqID\":" + String.valueOf(1207);
            sDivJson += "}";

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq GETDIV_AJAXID " + sGroupModeNumber);

            return sDivJson;
        }

        private String wsGetDNA() {
            String sDivJson = "";

            if (sGroupModeNumber == null)
                sDivJson += "{\"ajaxData\":{\"jsonCommand\":" + 20
                        + ",\"jsonParams\":{" + "\"device\":" + SoftPhoneApplication.spgidx;
            else
                sDivJson += "{\"ajaxData\":{\"jsonCommand\":" + 20
                        + ",\"jsonParams\":{" + "\"device\":" + sGroupModeIdx;

            sDivJson += ",\"typeOfDivert\":" + 1;
            sDivJson += "}},\"ajaxReqID\":" + String.valueOf(1208);
            sDivJson += "}";

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq GETDNA_AJAXID " + sGroupModeNumber);

            return sDivJson;
        }

        private String wsGetDOB() {
            String sDOBJson = "";

            if (sGroupModeNumber == null)
                sDOBJson += "{\"ajaxData\":{\"jsonCommand\":" + 20
                        + ",\"jsonParams\":{" + "\"device\":" + SoftPhoneApplication.spgidx;
            else
                sDOBJson += "{\"ajaxData\":{\"jsonCommand\":" + 20
                        + ",\"jsonParams\":{" + "\"device\":" + sGroupModeIdx;

            sDOBJson += ",\"typeOfDivert\":" + 2;
            sDOBJson += "}},\"ajaxReqID\":" + String.valueOf(1209);
            sDOBJson += "}";

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq GETDOB_AJAXID " + sGroupModeNumber);

            return sDOBJson;
        }

        private String wsGetDiallingCodes() {
            String sDialJson = "";

            sDialJson += "{\"ajaxData\":{\"jsonCommand\":" + 104;
            sDialJson += ",\"jsonParams\":{";
            sDialJson += "\"device\":" + 65535;
            sDialJson += "}},\"ajaxReqID\":" + String.valueOf(1300);
            sDialJson += "}";

            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                Log.e("WEBS", "+iReq GETDIALCODES_AJAXID");

            return sDialJson;
        }

        /**
         * Offset added to firstGroup in group-details requests; wsCheckGroupVMs sets it to -1.
         */
        int grpIdxCount;

        int iExceptionCount;
    }
}
