package dialog;
import android.util.Log;
import com.elronix.softphonelib.ChatConv;
import com.elronix.softphonelib.ChatMsg;
import com.elronix.softphonelib.NewChatMsg;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;

public class SoftphoneDialog implements RTP_actionListener, Commandable {
    static int iSendState;
    private final String[] iSendStateString;
    
    public static boolean bLoadChatCount;
    public static boolean bLoadChat;
    public static boolean bLoadChat0;
    public static int     iLoadConvId;
    public static int     iLoadOffset;
    public String pbxidx;

    private class WSThread implements Runnable {

        // Picks the next pending chat action and returns its request, or null when nothing is pending.
        private String wsSendChat() {
            if (SoftPhoneApplication.bLog8) Log.e("WSstate", "wsSendChat: " + iSendStateString[iSendState]);
            ChatMsg cMsg;
            ChatConv cConv;
            int idx = 0;
            switch (iSendState) {
                case 0:
                    if (SoftPhoneApplication.newChatMsgs.size() > 0) {
                        if (SoftPhoneApplication.bLog8) Log.e("WEBS", "NewChatSize update tone "+SoftPhoneApplication.newChatMsgs.size());
                        StartStopTone(101);
                        iSendState = 1;
                    } else if (SoftPhoneApplication.typingConvId != 0) {
                        for (idx = 0; idx < SoftPhoneApplication.chatMsgs.size(); idx++) {
                            if (SoftPhoneApplication.typingConvId == SoftPhoneApplication.chatMsgs.get(idx).getConvId()) {
                                if (SoftPhoneApplication.typingState) {
                                    iSendState = 2;
                                } else {
                                    iSendState = 3;
                                }
                                break;
                            }
                        }
                        if (idx == SoftPhoneApplication.chatMsgs.size()) return null;
                    } else {
                        for (idx=0; idx<SoftPhoneApplication.chatMsgs.size(); idx++) {
                            if  (SoftPhoneApplication.chatMsgs.get(idx).getWrite() == 1) {
                                iSendState = 4;
                                break;
                            } else if  (SoftPhoneApplication.chatMsgs.get(idx).getWrite() == 2) {
                                iSendState = 6;
                                break;
                            }
                        }
                        if (idx == SoftPhoneApplication.chatMsgs.size()) {
                            for (idx=0; idx<SoftPhoneApplication.chatConvs.size(); idx++) {
                                if  (SoftPhoneApplication.chatConvs.get(idx).getUpdate()) {
                                    iSendState = 9;
                                    break;
                                }
                            }
                            if (idx == SoftPhoneApplication.chatConvs.size()) return null;
                        }
                    }
                    break;
                case 5:
                    for (idx=0; idx<SoftPhoneApplication.chatMsgs.size(); idx++) {
                        if  (SoftPhoneApplication.chatMsgs.get(idx).getWrite() == 1) break;
                    }
                    if (idx == SoftPhoneApplication.chatMsgs.size()) {
                        SoftphoneDialog.bLoadChatCount = true;
                        SoftphoneDialog.bLoadChat = true;
                        iSendState = 0;
                        if (SoftPhoneApplication.bLog8) Log.e("WSstate", "" + iSendStateString[iSendState]);
                        return null;
                    } else {
                        iSendState = 4;
                    }
                    break;
                case 7:
                    for (idx=0; idx<SoftPhoneApplication.chatMsgs.size(); idx++) {
                        if  (SoftPhoneApplication.chatMsgs.get(idx).getWrite() == 2) break;
                    }
                    if (idx == SoftPhoneApplication.chatMsgs.size()) {
                        SoftphoneDialog.bLoadChatCount = true;
                        SoftphoneDialog.bLoadChat = true;
                        iSendState = 0;
                        if (SoftPhoneApplication.bLog8) Log.e("WSstate", "" + iSendStateString[iSendState]);
                        return null;
                    } else {
                        iSendState = 6;
                    }
                    break;
                case 8:
                    if (SoftPhoneApplication.newChatMsgs.get(0).getConvId() == -1) {
                        return("");
                    }
                    iSendState = 1;
                    if (SoftPhoneApplication.bLog8) Log.e("WSstate", "" + iSendStateString[iSendState]);
                    break;
                default:
                    iSendState = 0;
                    if (SoftPhoneApplication.bLog8) Log.e("WSstate", "" + iSendStateString[iSendState]);
                    return null;
            }
            if (SoftPhoneApplication.bLog8) Log.e("WSstate", "" + iSendStateString[iSendState]);
            switch (iSendState) {
                case 1: // A: SEND CHAT
                    ChatMsg msg;
                    NewChatMsg nmsg = SoftPhoneApplication.newChatMsgs.get(0);
                    if (nmsg != null) {
                        String m;
                        if (nmsg.getConvId() == -1 && nmsg.getType() == 0) {
                            //CREATE ADHOC
                            m = "{\"ajaxData\":{\"jsonCommand\":86,\"jsonParams\":{\"pbxID\":"+pbxidx;
                            m += ",\"Ty_chatCommand\":3,\"Ty_chatCommandParams\":{\"Ty_chatCC_COMMAND\":4";
                            m += ",\"name\":\""+nmsg.getTName()+"\"";
                            m += ",\"number\":\""+nmsg.getChatNumber()+"\"";
                            m += ",\"description\":\""+nmsg.getDescription()+"\"";
                            m += ",\"Ty_converseType\":"+nmsg.getType();
                            m += ",\"members\":[";
                            m += "{\"member\":\""+nmsg.getMembersDev(0)+"\"";
                            m += ",\"admin\":"+nmsg.getMembersAdmin(0)+"}";
                            for (idx = 1; idx < nmsg.getMembersDevSize(); idx++) {
                                m += ",{\"member\":\""+nmsg.getMembersDev(idx)+"\"";
                                m += ",\"admin\":"+nmsg.getMembersAdmin(idx)+"}";
                            }
                            m += "]}";
                            m += ",\"member\":[\"D_"+SoftPhoneApplication.spgidx+"\"]";
                            m += "}}";
                            m += ",\"ajaxReqID\":1406}";
                            iSendState = 8;
                            if (SoftPhoneApplication.bLog8) Log.e("WSstate", "" + iSendStateString[iSendState]);
                            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e("WEBS", "+iReq CREATECHAT_AJAXID (adhoc)");
                        } else if (nmsg.getConvId() == -1 && nmsg.getType() == 1) {
                            m = "{\"ajaxData\":{\"jsonCommand\":86,\"jsonParams\":{\"pbxID\":"+pbxidx;
                            m += ",\"Ty_chatCommand\":3,\"Ty_chatCommandParams\":{\"Ty_chatCC_COMMAND\":4,\"Ty_converseType\":"+nmsg.getType()+",\"members\":[";
                            m += "{\"member\":\""+nmsg.getMembersDev(0)+"\"}";
                            for (idx = 1; idx < nmsg.getMembersDevSize(); idx++) {
                                m += ",{\"member\":\""+nmsg.getMembersDev(idx)+"\"}";
                            }
                            m += "]}";
                            m += ",\"member\":[\"D_"+SoftPhoneApplication.spgidx+"\"]";
                            m += "}}";
                            m += ",\"ajaxReqID\":1406}";
                            iSendState = 8;
                            if (SoftPhoneApplication.bLog8) Log.e("WSstate", "" + iSendStateString[iSendState]);
                            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e("WEBS", "+iReq CREATECHAT_AJAXID (one2one)");
                        } else {
                            m = "{\"ajaxData\":{\"jsonCommand\":86,\"jsonParams\":{\"pbxID\":"+pbxidx;
                            m += ",\"member\":[\"D_"+SoftPhoneApplication.spgidx+"\"]";
                            m += ",\"converseId\":["+nmsg.getConvId()+"]";
                            m += ",\"Ty_chatCommand\":0,\"Ty_chatCommandParams\":{";
                            m += "\"messageType\":0";
                            m += ",\"message\":\""+nmsg.getMsg()+"\"";
                            m += "}}}"; 
                            m += ",\"ajaxReqID\":1401}";
                            SoftPhoneApplication.newChatMsgs.remove(0);
                            if (SoftPhoneApplication.bLog8) Log.e("WEBS", "- "+ m);
                            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e("WEBS", "+iReq SENDCHAT_AJAXID");
                        }
                        return m;
                    }
                    break;
                case 2: // typing started
                case 3: // typing stopped
                    cMsg = SoftPhoneApplication.chatMsgs.get(idx);
                    if (cMsg != null) {
                        String m = "{\"ajaxData\":{\"jsonCommand\":86,\"jsonParams\":{\"pbxID\":"+pbxidx;
                        m += ",\"member\":[\"D_"+SoftPhoneApplication.spgidx+"\"]";
                        m += ",\"converseid\":["+cMsg.getConvId()+"]";
                        if (iSendState == 2) {
                            m += ",\"Ty_chatCommand\":1,\"Ty_chatCommandParams\":{";
                            m += "\"messageType\":0";
                            m += ",\"message\":\". . .\"";
                            m += "}}}";
                            m += ",\"ajaxReqID\":1402}";
                            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e("WEBS", "+iReq STARTCHAT_AJAXID");
                        } else {
                            m += ",\"Ty_chatCommand\":2,\"Ty_chatCommandParams\":{";
                            m += "\"messageType\":0";
                            m += ",\"message\":\". . .\"";
                            m += "}}}";
                            m += ",\"ajaxReqID\":1403}";
                            SoftPhoneApplication.typingConvId = 0;
                            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e("WEBS", "+iReq STOPCHAT_AJAXID");
                        }
                        if (SoftPhoneApplication.bLog8) Log.e("WEBS", "- "+ m);
                        return m;
                    }
                    break;
                case 4: //B. SEND CHAT READ
                    msg = SoftPhoneApplication.chatMsgs.get(idx);
                    if (msg != null) {
                        String m = "{\"ajaxData\":{\"jsonCommand\":86,\"jsonParams\":{\"pbxID\":"+pbxidx;
                        m += ",\"Ty_chatCommand\":3,\"Ty_chatCommandParams\":{\"Ty_chatCC_COMMAND\":1";
                        m += "}";
                        m += ",\"converseId\":["+msg.getConvId()+"]";
                        m += ",\"member\":[\"D_"+SoftPhoneApplication.spgidx+"\"]";
                        m += ",\"messageStatus\":1";
                        m += "}}";
                        m += ",\"ajaxReqID\":1408}";
                        if (SoftPhoneApplication.bLog8) Log.e("WEBS", "- "+ m);
                        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e("WEBS", "+iReq READCHAT_AJAXID (read)");
                        msg.setWrite(0);
                        iSendState = 5;
                        if (SoftPhoneApplication.bLog8) Log.e("WSstate", "" + iSendStateString[iSendState]);
                        return m;
                    }
                    break;
                case 6: //C. DELETE CHAT MESSAGE
                    msg = SoftPhoneApplication.chatMsgs.get(idx);
                    if (msg != null) {
                        msg.setWrite(0);
                        String m = "{\"ajaxData\":{\"jsonCommand\":131,\"jsonParams\":{\"deleteForEverybody\": false";
                        m += ", \"messages\": ["+msg.getMsgId()+"]";
                        m += ", \"member\": \"D_"+SoftPhoneApplication.spgidx+"\"}},\"ajaxReqID\":1407}";
                        if (SoftPhoneApplication.bLog8) Log.e("WEBS", "- "+ m);
                        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e("WEBS", "+iReq DELCHAT_AJAXID (del)");
                        iSendState = 7;
                        if (SoftPhoneApplication.bLog8) Log.e("WSstate", "" + iSendStateString[iSendState]);
                        SoftPhoneApplication.chatMsgs.remove(idx);
                        return m;
                    }
                    break;
                case 9://G. SEND CHAT MEMBER UPDATE
                    cConv = SoftPhoneApplication.chatConvs.get(idx);
                    if (cConv != null) {
                        cConv.setUpdate(false);
                        String m = "{\"ajaxData\":{\"jsonCommand\":86,\"jsonParams\":{\"pbxID\":"+pbxidx;
                        m += ",\"Ty_chatCommand\":3,\"Ty_chatCommandParams\":{\"Ty_chatCC_COMMAND\":4";
                        m += ",\"name\":\""+cConv.getTName()+"\"";
                        m += ",\"number\":\""+cConv.getNumber()+"\"";
                        m += ",\"description\":\""+cConv.getDescription()+"\"";
                        m += ",\"Ty_converseType\":"+cConv.getType();
                        m += ",\"members\":[";
                        m += "{\"member\":\""+cConv.getMembersDev(0)+"\"";
                        m += ",\"admin\":"+cConv.getMembersAdmin(0)+"}";
                        for (idx = 1; idx < cConv.getMembersDevSize(); idx++) {
                            m += ",{\"member\":\""+cConv.getMembersDev(idx)+"\"";
                            m += ",\"admin\":"+cConv.getMembersAdmin(idx)+"}";
                        }
                        m += "]}";
                        m += ",\"converseId\":["+cConv.getConvId()+"]";
                        m += ",\"member\":[\"D_"+SoftPhoneApplication.spgidx+"\"]";
                        m += "}}";
                        m += ",\"ajaxReqID\":1409}";
                        if (SoftPhoneApplication.bLog8) Log.e("WEBS", "- "+ m);
                        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) Log.e("WEBS", "+iReq UPDATECHAT_AJAXID");
                        iSendState = 0;
                        if (SoftPhoneApplication.bLog8) Log.e("WSstate", "" + iSendStateString[iSendState]);
                        return m;
                    }
                    break;
                default:
                    iSendState = 0;
                    if (SoftPhoneApplication.bLog8) Log.e("WSstate", "" + iSendStateString[iSendState]);
                    break;
            }
            return null;
        }
        
        private String wsLoadChatCount() { //D. LOAD CHAT COUNT
            String m = "{\"ajaxData\":{\"jsonCommand\":86,\"jsonParams\":{\"pbxID\":"+pbxidx;
            m += ",\"Ty_chatCommand\":3";
            m += ",\"Ty_chatCommandParams\":{\"Ty_chatCC_COMMAND\":2}";
            m += ",\"member\": [\"D_"+SoftPhoneApplication.spgidx+"\"]}}";
            m += ",\"ajaxReqID\":1404}";
            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4 || SoftPhoneApplication.bLog8) Log.e("WEBS", "+iReq GETCHATCOUNT_AJAXID");
            return m;
        }
        
        private String wsLoadChat() { //E. LOAD CHAT
            String m = "";
            if (iLoadConvId == 0) {
                    m += "{\"ajaxData\":{\"jsonCommand\":86,\"jsonParams\":{\"pbxID\":"+pbxidx;
                    m += ",\"member\":[\"D_"+SoftPhoneApplication.spgidx+"\"]";
                    m += ",\"Ty_chatCommand\":3";
                    m += ",\"Ty_chatCommandParams\":{\"Ty_chatCC_COMMAND\":0";
                    m += ",\"limit\":1}";
                    m += "}}";
                    m += ",\"ajaxReqID\":1400}";
            } else {
                    m += "{\"ajaxData\":{\"jsonCommand\":86,\"jsonParams\":{\"pbxID\":"+pbxidx;
                    m += ",\"member\":[\"D_"+SoftPhoneApplication.spgidx+"\"]";
                    m += ",\"Ty_chatCommand\":3";
                    m += ",\"Ty_chatCommandParams\":{\"Ty_chatCC_COMMAND\":0";
                    if (bLoadChat0) {
                        m += ",\"limit\":1";
                        m += ",\"offset\":0";
                        m += "}";
                        m += ",\"converseId\":["+iLoadConvId+"]";
                        m += "}}";
                    } else{
                        m += ",\"limit\":50"; 
                        m += ",\"offset\":"+iLoadOffset*50;
                        m += "}";
                        m += ",\"converseId\":["+iLoadConvId+"]";
                        m += "}}";
                    }
                    m += ",\"ajaxReqID\":1400}";
            }
            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4 || SoftPhoneApplication.bLog8) {
                if (bLoadChat0) {
                    Log.e("WEBS", "+iReq GETCHAT_AJAXID0");
                    DBG_LOG("+iReq GETCHAT_AJAXID0");
                } else {
                    Log.e("WEBS", "+iReq GETCHAT_AJAXID");
                    DBG_LOG("+iReq GETCHAT_AJAXID");
                }
            }
            return m;
        }

    }
}
