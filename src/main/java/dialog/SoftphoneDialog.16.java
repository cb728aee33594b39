package dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.amibacom.phone.R;
import com.elronix.softphonelib.ChatConv;
import com.elronix.softphonelib.ChatMsg;
import com.elronix.softphonelib.ChatSorter;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import com.neovisionaries.ws.client.WebSocket;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoftphoneDialog     implements RTP_actionListener, Commandable {

    public static boolean bCheckGroupVMs;
    public static boolean bClearMissedCalls;
    public static boolean bInternalChangeDB;
    public static boolean bInternalChangeIdx;
    public static boolean bLoadChat;
    public static boolean bLoadChatCount;
    public static boolean bRefreshChatList;
    public static boolean bSendChat;
    public static boolean bSetCLI;
    public static boolean bSetDND;
    public static boolean bSetDivSettings;
    public static boolean bSetDnaSettings;
    public static boolean bSetDobSettings;
    public static boolean bUsersChange;
    /**
     * -1 means idle. Setting it to 0 starts a chat member load on the next check.
     */
    public static int iLoadChatMembers = -1;

    /**
     * A single fair permit, held only around building the outgoing chat message.
     */
    public static Semaphore chatsem = new Semaphore(1, true);

    public static String sSystemInfo;

    private WebSocket ws;
    Context context;



    private SoftPhoneActivity softphoneDiaActivity;


    private class WSThread implements Runnable {

        boolean bWaitRx;
        int iExceptionCount;

        /**
         * Counts calls only while group checks are pending. Every fifth counted call resets the
         * count and redraws the toolbar. The chat cache read below runs on every counted call.
         */
        void wsExceptionCheck() {

            if (!SoftPhoneApplication.bCheckGroups)
                return;

            iExceptionCount++;
            if (iExceptionCount >= 5) {

                if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) {
                    Log.e("WEBS", "WebSocketException timeout");
                    DBG_LOG("WebSocketException timeout");
                }
                iExceptionCount = 0;

                if (sSystemInfo == null) {
                    sSystemInfo = "(" + SoftPhoneApplication.getAppContext().getAppVersion() + ")";
                }

                if (softphoneDiaActivity != null) {
                    // Toolbar views may only be touched on the UI thread.
                    softphoneDiaActivity.runOnUiThread(new Runnable() {

                        public void run() {
                            if (SoftPhoneActivity.myToolbar != null) {

                                // While a search is open the title and icons are left alone, but
                                // the options menu is still invalidated.
                                if (!SoftPhoneActivity.bSearchCon && !SoftPhoneActivity.bSearchUse) {

                                    SoftPhoneActivity.myToolbar.setTitle(SoftPhoneApplication.sTitle);

                                    ImageView logoView = (ImageView) SoftPhoneActivity.myToolbar.findViewById(
                                            R.id.logoXmarks);
                                    if (logoView != null)
                                        logoView.setVisibility(View.VISIBLE);
                                    logoView = (ImageView) SoftPhoneActivity.myToolbar.findViewById(R.id.logoXmarks2);
                                    if (logoView != null) {
                                        // The second logo is hidden unless DND or forwarding is
                                        // on. DND's icon wins when both are set.
                                        if (!SoftPhoneApplication.bDND && !SoftPhoneApplication.bFWD)
                                            logoView.setVisibility(View.GONE);
                                        else {

                                            if (SoftPhoneApplication.bDND) {

                                                logoView.setImageResource(R.drawable.dnd);
                                            } else {

                                                logoView.setImageResource(R.drawable.fwd);
                                            }
                                            logoView.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    Button button = (Button) SoftPhoneActivity.myToolbar.findViewById(
                                            R.id.logoXmarks3); // ADD BUTTON TO TOOL BAR TO CREATE

                                    if (button != null) {
                                        // The add button is shown only on the first pager page and
                                        // only with chat support.
                                        if (SoftPhoneActivity.iPagerPrimaryPosition == 0
                                                && SoftPhoneApplication.bChatSupport) {
                                            button.setBackgroundResource(R.drawable.chat_add);
                                            button.setVisibility(View.VISIBLE);
                                            button.setOnClickListener(SoftPhoneActivity.softphoneActivity);
                                        } else {
                                            button.setVisibility(View.GONE);

                                        }
                                    }
                                }

                                softphoneDiaActivity.invalidateOptionsMenu();
                            }
                        }
                    });
                }
            }

            // The cache file holds five lines: revision, name, extension, chat index, then a JSON
            // array of conversations. Cached values fill only fields that are still null.
            if (SoftPhoneApplication.sChatIdx == null && SoftPhoneApplication.chatMsgs.size() == 0 &&
                    SoftPhoneApplication.bChatFile) { // INIT READ CHAT CACHE
                try {
                    FileReader fChats;
                    BufferedReader fChatsRead;
                    File fChatsT = new File(context.getFilesDir(), SoftPhoneApplication.chatsFile);
                    fChats = new FileReader(fChatsT);
                    fChatsRead = new BufferedReader(fChats);

                    String sTemp = fChatsRead.readLine();
                    String sName = fChatsRead.readLine();
                    if (SoftPhoneApplication.sMyName == null) {
                        SoftPhoneApplication.sMyName = sName;
                        Log.e("WEBS", "cached name " + SoftPhoneApplication.sMyName + " rev " + sTemp);
                    }

                    sTemp = fChatsRead.readLine();
                    if (SoftPhoneApplication.sMyExtn == null) {
                        SoftPhoneApplication.sMyExtn = sTemp;
                        Log.e("WEBS", "cached extn " + SoftPhoneApplication.sMyExtn);
                    }

                    sTemp = fChatsRead.readLine();
                    if (SoftPhoneApplication.sChatIdx == null) {
                        SoftPhoneApplication.sChatIdx = sTemp;
                        Log.e("WEBS", "cached chat idx " + SoftPhoneApplication.sChatIdx);
                    }

                    sTemp = fChatsRead.readLine();
                    fChatsRead.close();

                    // Without the conversation line the file is deleted, so a bad cache is not
                    // read again.
                    if (sTemp != null) {
                        if (SoftPhoneApplication.bLog) {
                            Log.e("SoftphoneDialog", "Cache load chats DB");
                            DBG_LOG("Cache load chats DB");
                        }

                        try {
                            JSONArray jsonArray = new JSONArray(sTemp);

                            // isCache true keeps cached type 1 messages from triggering a member
                            // reload.
                            if (readWebsocketChatMsg(jsonArray, true)) {
                                Collections.sort(SoftPhoneApplication.chatMsgs, new ChatSorter());
                                if (softphoneDiaActivity != null)
                                    softphoneDiaActivity.flagChatActivity(0L);

                                if (SoftPhoneApplication.bLog8)
                                    Log.e("WEBS", "cache reload chat");
                            }
                        } catch (JSONException e) {
                            Log.e("WEBS", "got JSON excD " + e);
                            DBG_LOG("got JSON excD " + e);
                        }
                    } else {
                        fChatsT.delete();
                        Log.e("SoftphoneDialog", "No load chats DB");
                        DBG_LOG("No load chats DB");
                    }
                } catch (IOException e) {
                    Log.e("SoftphoneDialog", "Read fChats Exc " + e);
                }
            }
        }

        int iWsConnCount;

        /**
         * Sends at most one request per call. The first set flag in this chain wins, so the order
         * sets priority. Earlier requests still go out while the DB, index or users are changing.
         * Chat send, chat load and member load wait until those flags clear.
         */
        void checkWebsocket() {
            String stringToSend = "";

            if (SoftPhoneApplication.spgidx == null) // NOT CONNECTED YET

                return;

            if (SoftPhoneApplication.bCheckGroups) {
                stringToSend = wsCheckGroupSettings();
            } else if (SoftPhoneApplication.bCheckSettings) {
                stringToSend = wsGetDIV();
            } else if (bSetCLI) {
                stringToSend = wsSetCLI();
            } else if (bSetDND) {
                stringToSend = wsSetDND();
            } else if (bSetDivSettings) {
                stringToSend = wsSetDIV();
            } else if (bSetDnaSettings) {
                stringToSend = wsSetDNA();
            } else if (bSetDobSettings) {
                stringToSend = wsSetDOB();
            } else if (bCheckGroupVMs) {
                stringToSend = wsCheckGroupVMs();
            } else if (bClearMissedCalls) {
                stringToSend = wsClearMissedCalls();
            } else if (SoftPhoneActivity.bCheckDelete) {
                stringToSend = wsCheckDelete();
                // A null delete check ends the delete cycle, and a version request is sent
                // instead.
                if (stringToSend == null) {
                    SoftPhoneActivity.bCheckDelete = false;
                    stringToSend = wsGetVersion();
                }
            } else if (SoftPhoneApplication.bCheckMissedCalls) {
                stringToSend = wsCheckMissedCalls();
            } else if (bLoadChatCount) {
                stringToSend = wsLoadChatCount();
            }
            // DO NOT CONTINUE WHILE THE DB OR USERS ARE BEING CHANGED
            else if (bInternalChangeDB || bInternalChangeIdx || bUsersChange) {
                Log.e("WEBS", "Waiting..." + bInternalChangeDB + bInternalChangeIdx + bUsersChange);

                return;
            }
            else if (bSendChat) {
                try {
                    chatsem.acquire();
                    stringToSend = wsSendChat();
                    chatsem.release();
                } catch (InterruptedException e) {
                    Log.e("SoftphoneDialog", "Chat exception");
                }

                // Null means nothing is left to send, so the flag clears. An empty string,
                // including after an interrupted wait, keeps the flag and sends nothing this
                // round.
                if (stringToSend == null) {
                    bSendChat = false;
                    return;
                } else if (stringToSend.length() == 0)
                    return;

            } else if (bLoadChat) {
                stringToSend = wsLoadChat();
            } else if (iLoadChatMembers == -1) {
                return;
            } else {
                stringToSend = wsLoadChatMembers();

                // A null result ends member loading by restoring the -1 idle value.
                if (stringToSend == null) {
                    iLoadChatMembers = -1;
                    return;
                }
            }

            wsSendStr(stringToSend);
        }

        void wsSendStr(String stringToSend) {

            if (SoftPhoneApplication.bLog4) {
                Log.e("WEBS", "---\n");
                Log.e("WEBS", "send " + stringToSend);
                DBG_LOG("send " + stringToSend);
            }

            // Both counters are reset before sending, so the receive side sees a fresh wait.
            iWsConnCount = 0;
            bWaitRx = true;
            ws.sendText(stringToSend, false);
        }

        private void readWebsocketChat(JSONObject jsonObject) {

            if (!SoftPhoneApplication.bChatSupport)
                return;

            try {
                String sResponse;
                sResponse = jsonObject.getString("wsResponse");
                // Only responses "0" and "1" carry chat data. Anything else is dropped.
                if (!sResponse.equals("0") && !sResponse.equals("1")) {
                    if (SoftPhoneApplication.bLog8)
                        Log.e("WEBS", "Invalid wsResponse " + sResponse);

                    return;
                }
            } catch (JSONException e) {
                Log.e("WEBS", "got JSON excA " + e);
                DBG_LOG("got JSON excA " + e);
                return;
            }

            try {
                JSONArray wsAjax = jsonObject.getJSONArray("wsAjax");

                // The command and converseId come from the first wsAjax entry only.
                JSONObject jo = wsAjax.getJSONObject(0);
                int ty_chatCommand = jo.getInt("Ty_chatCommand");
                int converseId = jo.getInt("converseId");
                if (SoftPhoneApplication.bLog8) {
                    Log.e("WEBS", "Ty_chatCommand " + ty_chatCommand + " for converseId "
                            + converseId);
                    Log.e("WEBS", jo.toString());
                }

                switch (ty_chatCommand) {
                    case -1:
                        break;
                    case 0: // MESSAGES
                        try {
                            // The whole wsAjax array is parsed as messages. A change schedules a
                            // count reload, a chat reload and a member reload starting at 0.
                            if (readWebsocketChatMsg(jsonObject.getJSONArray("wsAjax"), false)) {
                                Collections.sort(SoftPhoneApplication.chatMsgs, new ChatSorter());
                                bLoadChatCount = true;
                                bLoadChat = true;
                                iLoadChatMembers = 0;

                                if (SoftPhoneApplication.bLog8)
                                    Log.e("WEBS", "Ty_chatCommand 0 reload chat");
                            }
                        } catch (JSONException e) {
                            Log.e("WEBS", "got JSON excC " + e);
                            DBG_LOG("got JSON excC " + e);
                            return;
                        }
                        break;
                    case 1: // CHAT TYPING
                    case 2: // NOT TYPING

                        if (softphoneDiaActivity != null) {
                            // Command 1 shows a typing marker. Command 2 clears it.
                            if (ty_chatCommand == 1)
                                softphoneDiaActivity.flagChatTyping(converseId, ".  .  .");
                            else
                                softphoneDiaActivity.flagChatTyping(converseId, "");
                        }
                        break;
                    case 3:
                        Log.e("SoftphoneDialog", "COMMAND 3: " + jsonObject);
                        break;

                    default:
                        break;
                }
            } catch (JSONException e) {
                // Payloads carrying monitorPortalTimestamp are not chat data, so their parse
                // failure is logged quietly.
                if (!jsonObject.toString().contains("monitorPortalTimestamp")) {
                    Log.e("WEBS", "got JSON excB " + e);
                    DBG_LOG("got JSON excB " + e);
                } else if (SoftPhoneApplication.bLog)
                    Log.e("WEBS", "TS");
            }
        }

        /**
         * Returns true only when the message list changed and needs a sort and redisplay. An array
         * whose text is exactly "[]" wipes the chat cache and all message, new-message and
         * conversation lists, and returns false. A JSON error partway through returns false but
         * keeps messages already added.
         */
        private boolean readWebsocketChatMsg(JSONArray wsAjax, boolean isCache) {

            if (wsAjax.toString().equals("[]")) { // CLEAR ALL

                SoftPhoneApplication.getAppContext().delete_chat_cache();
                SoftPhoneApplication.chatMsgs.clear();
                SoftPhoneApplication.newChatMsgs.clear();
                SoftPhoneApplication.chatConvs.clear();

                return false;
            }

            try {
                int i;
                boolean bChats = false;

                for (i = 0; i < wsAjax.length(); i++) {

                    JSONObject jo = wsAjax.getJSONObject(i);
                    int converseId = jo.getInt("converseId");
                    JSONArray jsonArray = jo.getJSONArray("messages");

                    int j, k;
                    for (j = 0; j < jsonArray.length(); j++) {
                        JSONObject jos = jsonArray.getJSONObject(j);
                        String sMessage = jos.getString("message");
                        int messageType = jos.getInt("messageType");
                        int msgId = jos.getInt("msgId");
                        int read = jos.getInt("read");
                        String sentBy = jos.getString("sentBy");
                        long timestamp = jos.getLong("timestamp");
                        // Applied before both storing and comparing, so a resent type 1 message
                        // matches its stored time. For example, timestamp 1000 is stored as 999;
                        // receiving 1000 again gives 999 and no time update.
                        if (messageType == 1)
                            timestamp--; // TYPE 1 TIMESTAMPS ARE SHIFTED BACK BY ONE

                        ChatMsg chatMsg = new ChatMsg(sentBy, converseId, msgId, timestamp, read,
                                messageType, sMessage);

                        // Duplicates are detected by msgId alone, across every conversation, with
                        // a linear scan per message.
                        for (k = 0; k < SoftPhoneApplication.chatMsgs.size(); k++)
                            if (SoftPhoneApplication.chatMsgs.get(k).getMsgId() == msgId)
                                break;

                        if (k == SoftPhoneApplication.chatMsgs.size()) { // NEW MSG

                            // Only live (non-cache) type 1 messages trigger a member reload. The
                            // first conversation ever added triggers one even from the cache.
                            if (!isCache && messageType == 1)
                                iLoadChatMembers = 0;

                            SoftPhoneApplication.chatMsgs.add(chatMsg);

                            for (k = 0; k < SoftPhoneApplication.chatConvs.size(); k++)
                                if (SoftPhoneApplication.chatConvs.get(k).getConvId() == converseId)
                                    break;

                            if (k == SoftPhoneApplication.chatConvs.size()) { // NEW CONV
                                if (SoftPhoneApplication.chatConvs.size() == 0)
                                    iLoadChatMembers = 0;

                                ChatConv chatConv = new ChatConv(converseId);
                                SoftPhoneApplication.chatConvs.add(chatConv);

                                if (SoftPhoneApplication.bLog8)
                                    Log.e("IM", "New Conv " + chatConv);
                            }

                            bChats = true;
                            if (SoftPhoneApplication.bLog8)
                                Log.e("IM", "New Msg " + chatMsg);
                        } else if (!SoftPhoneApplication.chatMsgs.get(k).compareReadState(converseId,
                                read)) { // READ STATE CHANGED

                            if (SoftPhoneApplication.bLog8)
                                Log.e("IM", "Update Msg Read " + chatMsg.getConvId());
                            // Updates remove the old entry and append the new one, which breaks
                            // date order until the caller sorts.
                            SoftPhoneApplication.chatMsgs.remove(k);
                            SoftPhoneApplication.chatMsgs.add(chatMsg);
                            bRefreshChatList = false;
                            bChats = true;
                        } else if (timestamp != SoftPhoneApplication.chatMsgs.get(k).getlTime()) { // TIME CHANGED

                            if (SoftPhoneApplication.bLog8)
                                Log.e("IM", "Update Msg lTime " + chatMsg.getConvId() + " " + timestamp
                                        + " " + SoftPhoneApplication.chatMsgs.get(k).getlTime());
                            SoftPhoneApplication.chatMsgs.remove(k);
                            SoftPhoneApplication.chatMsgs.add(chatMsg);
                            bRefreshChatList = false;
                            bChats = true;
                        } else if (bRefreshChatList) {
                            bRefreshChatList = false;
                            bChats = true;
                        }
                    }
                }

                return bChats;
            } catch (JSONException e) {
                Log.e("WEBS", "got JSON excF " + e);
                DBG_LOG("got JSON excF " + e);
                return false;
            }
        }
    }


}
