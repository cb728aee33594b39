package dialog;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.amibacom.phone.R;
import com.elronix.softphonelib.ChatSorter;
import com.elronix.softphonelib.RecentCall;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.grpDevices;
import com.elronix.softphonelib.grpMembers;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the dialog state shared across the app as statics. Most fields start at -1, false or null
 * and are filled by websocket replies.
 */
public class SoftphoneDialog implements RTP_actionListener, Commandable {

    public static boolean bLoadChat,bLoadChat0,bLoadChatCount;
    public static int iLoadChatMembers = -1;
    public static boolean bSaveChatMembers;
    public static boolean bInternalChangeDB;
    public static boolean bInternalChangeIdx;
    public static int iLoadConvId = 0;
    public static boolean bCheckGroupVMs;
    public static long lAdapterTime0a,lAdapterTime0b,lAdapterTime1,lAdapterTime2;

    public static String sInternational;
    public static String sNational;
    public static String sCountry;
    public static String sArea;

    public static boolean bSetDnaSettings,bSetDobSettings,bSetDivSettings,bSetCLI,bSetDND;

    /**
     * These are parallel lists. Index i in each one describes the same MSN entry.
     */
    public static ArrayList<String> MSNIdx;
    public static ArrayList<String> MSNName;
    public static ArrayList<String> MSNNumber;

    Context context;
    /**
     * These stay -1 until the system details reply arrives. Later code tests maxPhoneDeviceID
     * against -1 to know whether they are valid.
     */
    public static int maxPhoneDeviceID = -1;
    public static int firstCallCentreGroup = -1;
    public static int firstGroup = -1;
    public static int lastGroup = -1;
    public static int numberOfGroups = -1;
    public static int numberOfNormalGroups = -1;
    public static boolean bDublineGroupMode;

    public static String sGroupModeNumber;
    public static String sGroupModeIdx;

    /**
     * Stays "0" until a system TZ reply arrives.
     */
    public static String sTZ = "0";

    private SoftPhoneActivity softphoneDiaActivity;

    /**
     * These are fair single-permit semaphores. contactsem guards the contact lists, and recentsem
     * guards the recent call list used by the delete check.
     */
    public static Semaphore contactsem=new Semaphore(1,true);
    public static Semaphore recentsem=new Semaphore(1,true);

    /**
     * These are parallel lists: index i in each one describes the same contact. The f* lists are
     * compared against these to detect a change.
     */
    public static ArrayList<String> internalContactExtns;
    public static ArrayList<String> internalContactIdx;
    public static ArrayList<String> internalContactNames;
    public static ArrayList<String> internalContactPics;
    public static ArrayList<String> internalContactType;

    /**
     * Staging lists for contacts, rebuilt on every internal address reply. All five must grow and
     * shrink together so index j refers to one contact in each.
     */
    public static ArrayList<String> fInternalContactNames;
    public static ArrayList<String> fInternalContactExtns;
    public static ArrayList<String> fInternalContactIdx;
    public static ArrayList<String> fInternalContactType;
    public static ArrayList<String> fInternalContactPics;

    /**
     * Request and reply loop for the websocket. grpIdxCount is a cursor reused by three chains:
     * group details, group VMs and per-group missed calls. Each chain sets it before use, so
     * running two of these chains at once would corrupt it. iWsConnCount and bWaitRx are cleared
     * whenever a chain finishes.
     */
    private class WSThread implements Runnable {
        int grpIdxCount;
        int iWsConnCount;
        boolean bWaitRx;
        long lChatCount;

        /**
         * Handles one websocket reply, picked by its request id. Most cases finish by sending the
         * next request, so the replies form chains. System details lead to group details (once per
         * group), then dial codes, internal address, internal verify, contacts, and then group VMs
         * or GETCONTACTS2. Group VMs lead to implicit dial or version, then system TZ, then MSN or
         * DIV. DIV leads to DNA time, DNA, DOB, CLI and DND. The missed-call chain runs 1101,
         * 1102, 1103 (repeated), 1104 and 1105. A chain ends where iWsConnCount is set to 0 and
         * bWaitRx to false. Changing what a case sends next reorders or cuts the whole chain.
         */
        private void readWebsocket(int iReq, JSONObject servResponse) {
            if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog2 || SoftPhoneApplication.bLog4 || SoftPhoneApplication.bLog8) {

                // Logging only. The group details and chat members lines are limited to the first
                // item of their walk unless the wider log flag is set.
                if (iReq != -1)
                    switch (iReq) {
                        case 1001:
                            Log.e("WEBS", "-iReq GETVERSION_AJAXID");
                            DBG_LOG("-iReq GETVERSION_AJAXID");
                            break;
                        case 1003:
                            Log.e("WEBS", "-iReq GETSYSTEMDETAILS_AJAXID");
                            DBG_LOG("-iReq GETSYSTEMDETAILS_AJAXID");
                            break;
                        case 1004:
                            if (grpIdxCount == 0 || SoftPhoneApplication.bLog2) {
                                Log.e("WEBS", "-iReq GETGROUPDETAILS_AJAXID " + grpIdxCount);
                                DBG_LOG("-iReq GETGROUPDETAILS_AJAXID " + grpIdxCount);
                            }
                            break;
                        case 1002:
                            Log.e("WEBS", "-iReq GETGROUPVMS_AJAXID " + grpIdxCount);
                            DBG_LOG("-iReq GETGROUPVMS_AJAXID" + grpIdxCount);
                            break;
                        case 1000:
                            Log.e("WEBS", "-iReq GETGROUP_AJAXID");
                            DBG_LOG("-iReq GETGROUP_AJAXID");
                            break;
                        case 1101:
                            Log.e("WEBS", "-iReq CHECKMISSED_AJAXID");
                            DBG_LOG("-iReq CHECKMISSED_AJAXID");
                            break;
                        case 1102:
                            Log.e("WEBS", "-iReq CHECKMISSED0a_AJAXID");
                            DBG_LOG("-iReq CHECKMISSED0a_AJAXID");
                            break;
                        case 1103:
                            Log.e("WEBS", "-iReq CHECKMISSED0b_AJAXID");
                            DBG_LOG("-iReq CHECKMISSED0b_AJAXID");
                            break;
                        case 1104:
                            Log.e("WEBS", "-iReq CHECKMISSED1_AJAXID");
                            DBG_LOG("-iReq CHECKMISSED1_AJAXID");
                            break;
                        case 1105:
                            Log.e("WEBS", "-iReq CHECKMISSED2_AJAXID");
                            DBG_LOG("-iReq CHECKMISSED2_AJAXID");
                            break;
                        case 1200:
                            Log.e("WEBS", "-iReq SETDIV_AJAXID");
                            DBG_LOG("-iReq SETDIV_AJAXID");
                            break;

                        case 1201:
                            Log.e("WEBS", "-iReq SETDNA_AJAXID");
                            DBG_LOG("-iReq SETDNA_AJAXID");
                            break;
                        case 1202:
                            Log.e("WEBS", "-iReq SETDOB_AJAXID");
                            DBG_LOG("-iReq SETDOB_AJAXID");
                            break;
                        case 1203:
                            Log.e("WEBS", "-iReq SETDNATIME_AJAXID");
                            DBG_LOG("-iReq SETDNATIME_AJAXID");
                            break;
                        case 1204:
                            Log.e("WEBS", "-iReq SETCLI_AJAXID");
                            DBG_LOG("-iReq SETCLI_AJAXID");
                            break;
                        case 1210:
                            Log.e("WEBS", "-iReq SETDND_AJAXID");
                            DBG_LOG("-iReq SETDND_AJAXID");
                            break;
                        case 1205:
                            Log.e("WEBS", "-iReq GETCLI_AJAXID");
                            DBG_LOG("-iReq GETCLI_AJAXID");
                            break;
                        case 1206:
                            Log.e("WEBS", "-iReq GETDNATIME_AJAXID");
                            DBG_LOG("-iReq GETDNATIME_AJAXID");
                            break;
                        case 1207:
                            Log.e("WEBS", "-iReq GETDIV_AJAXID");
                            DBG_LOG("-iReq GETDIV_AJAXID");
                            break;
                        case 1208:
                            Log.e("WEBS", "-iReq GETDNA_AJAXID");
                            DBG_LOG("-iReq GETDNA_AJAXID");
                            break;
                        case 1209:
                            Log.e("WEBS", "-iReq GETDOB_AJAXID");
                            DBG_LOG("-iReq GETDOB_AJAXID");
                            break;
                        case 1211:
                            Log.e("WEBS", "-iReq GETDND_AJAXID");
                            DBG_LOG("-iReq GETDND_AJAXID");
                            break;
                        case 1100:
                            Log.e("WEBS", "-iReq CLEARMISSED_AJAXID");
                            DBG_LOG("-iReq CLEARMISSED_AJAXID");
                            break;
                        case 1300:
                            Log.e("WEBS", "-iReq GETDIALCODES_AJAXID");
                            DBG_LOG("-iReq GETDIALCODES_AJAXID");
                            break;
                        case 1302:
                            Log.e("WEBS", "-iReq GETINTERNALVERIFY_AJAXID");
                            DBG_LOG("-iReq GETINTERNALVERIFY_AJAXID");
                            break;
                        case 1305:
                            Log.e("WEBS", "-iReq GETCONTACTS2_AJAXID");
                            DBG_LOG("-iReq GETCONTACTS2_AJAXID");
                            break;
                        case 1304:
                            Log.e("WEBS", "-iReq GETCONTACTS_AJAXID");
                            DBG_LOG("-iReq GETCONTACTS_AJAXID");
                            break;
                        case 1301:
                            Log.e("WEBS", "-iReq GETINTERNALADDRESS_AJAXID");
                            DBG_LOG("-iReq GETINTERNALADDRESS_AJAXID");
                            break;
                        case 1106:
                            Log.e("WEBS", "-iReq GETDELETE_AJAXID");
                            DBG_LOG("-iReq GETDELETE_AJAXID");
                            break;
                        case 1303:
                            Log.e("WEBS", "-iReq GETIMPLICITDIAL_AJAXID");
                            DBG_LOG("-iReq GETIMPLICITDIAL_AJAXID");
                            break;
                        case 1306:
                            Log.e("WEBS", "-iReq GETSYSTEM_TZ_AJAXID");
                            DBG_LOG("-iReq GETSYSTEM_TZ_AJAXID");
                            break;
                        case 1307:
                            Log.e("WEBS", "-iReq GET_MSN_AJAXID");
                            DBG_LOG("-iReq GET_MSN_AJAXID");
                            break;
                        case 1400:
                            if(bLoadChat0) {
                                Log.e("WEBS", "-iReq GETCHAT_AJAXID0");
                                DBG_LOG("-iReq GETCHAT_AJAXID0");
                            }else{
                                Log.e("WEBS", "-iReq GETCHAT_AJAXID");
                                DBG_LOG("-iReq GETCHAT_AJAXID");
                            }
                            break;
                        case 1406:
                            Log.e("WEBS", "-iReq CREATECHAT_AJAXID");
                            DBG_LOG("-iReq CREATECHAT_AJAXID");
                            break;
                        case 1401:
                            Log.e("WEBS", "-iReq SENDCHAT_AJAXID");
                            DBG_LOG("-iReq SENDCHAT_AJAXID");
                            break;
                        case 1402:
                            Log.e("WEBS", "-iReq STARTCHAT_AJAXID");
                            DBG_LOG("-iReq STARTCHAT_AJAXID");
                            break;
                        case 1403:
                            Log.e("WEBS", "-iReq STOPCHAT_AJAXID");
                            DBG_LOG("-iReq STOPCHAT_AJAXID");
                            break;
                        case 1404:
                            Log.e("WEBS", "-iReq GETCHATCOUNT_AJAXID");
                            DBG_LOG("-iReq GETCHATCOUNT_AJAXID");
                            break;
                        case 1405:
                            if (iLoadChatMembers == 0) {
                                Log.e("WEBS", "-iReq GETCHATMEMBERS_AJAXID " + iLoadChatMembers);
                                DBG_LOG("-iReq GETCHATMEMBERS_AJAXID");
                            }
                            break;
                        case 1407:
                            Log.e("WEBS", "-iReq DELCHAT_AJAXID");
                            DBG_LOG("-iReq DELCHAT_AJAXID");
                            break;
                        case 1408:
                            Log.e("WEBS", "-iReq READCHAT_AJAXID");
                            DBG_LOG("-iReq READCHAT_AJAXID");
                            break;
                        case 1409:
                            Log.e("WEBS", "-iReq UPDATECHAT_AJAXID");
                            DBG_LOG("-iReq UPDATECHAT_AJAXID");
                            break;
                            default:
                            Log.e("WEBS", "Unknown iReqId " + iReq);
                            DBG_LOG("Unknown iReqId " + iReq);
                            break;
                    }
                if (SoftPhoneApplication.bLog4)
                    Log.e("WEBS", "---\n");
            }
            // A request id of -1 carries nothing to handle.
            if(iReq == -1)
                return;

                    try {

                        JSONArray jsonArray;

                        switch (iReq) {
                            case 1000://GETGROUPS
                                jsonArray = servResponse.getJSONArray("wsAjax");
                                // Group mode is reset before every scan, so a previous reply's
                                // mode cannot carry over.
                                bDublineGroupMode = false;

                                int nrs=jsonArray.length();

                                for(int i =0;i<nrs;i++){
                                    JSONArray nextRec = jsonArray.getJSONArray(i);

                                    String number = nextRec.getString(1);
                                    if (number.startsWith("DublineGrpIs")) {
                                        // The 12-character prefix is stripped. For example,
                                        // "DublineGrpIs123" gives "123". Only the first marker
                                        // record counts.
                                        sGroupModeNumber = number.substring(12);
                                        sGroupModeIdx = nextRec.getString(2);
                                        if (SoftPhoneApplication.bLog4) {
                                            Log.e("WEBS", "Found Group Mode Number " + sGroupModeNumber + " Idx " + sGroupModeIdx);
                                            DBG_LOG("Found Group Mode Number " + sGroupModeNumber + " Idx " + sGroupModeIdx);
                                        }
                                        bDublineGroupMode = true;
                                        break;
                                    }
                                }

                                int pos = 0;
                                if(bDublineGroupMode){

                                    // In Dubline mode only the first non-marker record becomes a
                                    // group device, numbered with the group mode number.
                                    // sGroupModeIdx is replaced by that record's idx.
                                    for(pos =0;pos < nrs;pos++) {
                                        JSONArray nextRec = jsonArray.getJSONArray(pos);
                                        String number = nextRec.getString(1);
                                        String sName = nextRec.getString(3);
                                        if(!number.startsWith("DublineGrpIs")) {
                                            sGroupModeIdx = nextRec.getString(2);
                                            grpDevices grpdev = new grpDevices(sGroupModeIdx, "", sGroupModeNumber, "", sName);
                                            SoftPhoneActivity.grpdevices.add(grpdev);

                                            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) {
                                                Log.e("WEBS", "Found Group Mode Number " + sGroupModeNumber + " Idx " + sGroupModeIdx);
                                                DBG_LOG("Found Group Mode Number " + sGroupModeNumber + " Idx " + sGroupModeIdx);
                                            }
                                            break;
                                        }
                                    }

                                }

                                if(!bDublineGroupMode) {
                                    SoftPhoneActivity.grpdevices.clear();
                                    if(SoftPhoneApplication.bLog4) Log.e("SoftphoneDialog","Non-Dubline group mode");
                                    nrs=jsonArray.length();

                                    for(pos =0;pos < nrs;pos++) {
                                        JSONArray nextRec = jsonArray.getJSONArray(pos);
                                        String number = nextRec.getString(1);
                                        String name = nextRec.getString(3);
                                        String sIdx = nextRec.getString(2);
                                        // Column 0 has a two-character prefix. A shorter or
                                        // non-numeric value throws into the outer handler.
                                        String dev = nextRec.getString(0).substring(2);
                                        if(SoftPhoneApplication.bLog) {
                                            Log.e("WEBS", "Found Group Idx " + sIdx + " Group Device " + dev);
                                            DBG_LOG("Found Group Idx " + sIdx + " Group Device " + dev);
                                        }
                                        // A group is kept only when both its idx and its device
                                        // are below 60000.
                                        if (Integer.parseInt(sIdx) < 60000 && Integer.parseInt(dev) < 60000) {
                                            grpDevices grpdev = new grpDevices(sIdx, dev, "", number, name);
                                            SoftPhoneActivity.grpdevices.add(grpdev);
                                            if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) {
                                                Log.e("WEBS", "Found Group dev " + dev + " Idx " + sIdx);
                                                DBG_LOG("Found Group dev " + dev + " Idx " + sIdx);
                                            }
                                        }
                                    }
                                }else if(SoftPhoneApplication.bLog4){
                                    Log.e("SoftphoneDialog","Dubline group mode");
                                }
                                // Whether system details are requested depends on
                                // bSystemDetailsSupport. Without it, the chain jumps straight to
                                // dial codes and the group details stage is skipped.
                                wsSendStr(SoftPhoneApplication.bSystemDetailsSupport ? wsCheckSystemDetails():wsGetDiallingCodes());
                                break;
                            case 1001://GETVERSION
                                try {
                                    if (softphoneDiaActivity != null && !SoftPhoneActivity.bSearchCon && !SoftPhoneActivity.bSearchUse) {
                                        // View changes have to run on the UI thread, and this
                                        // handler runs in WSThread. The toolbar is left alone
                                        // while either search is open.
                                        softphoneDiaActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (SoftPhoneActivity.myToolbar != null) {
                                                    if (!SoftPhoneActivity.bSearchCon && !SoftPhoneActivity.bSearchUse) {
                                                        SoftPhoneActivity.myToolbar.setTitle(SoftPhoneApplication.sTitle);

                                                        ImageView image = SoftPhoneActivity.myToolbar.findViewById(R.id.logoXmarks);
                                                        if (image != null)
                                                            image.setVisibility(View.VISIBLE);
                                                        ImageView image2 = SoftPhoneActivity.myToolbar.findViewById(R.id.logoXmarks2);
                                                        if (image2 != null) {
                                                            // The DND icon is shown in preference to the FWD
                                                            // icon when both are set.
                                                            if(SoftPhoneApplication.bDND || SoftPhoneApplication.bFWD){
                                                                if(SoftPhoneApplication.bDND)
                                                                    image2.setImageResource(R.drawable.dnd);
                                                                else
                                                                    image2.setImageResource(R.drawable.fwd);
                                                                image2.setVisibility(View.VISIBLE);
                                                            }else image2.setVisibility(View.GONE);
                                                        }
                                                        Button add3 = SoftPhoneActivity.myToolbar.findViewById(R.id.logoXmarks3);
                                                        if(add3 != null){
                                                            // The add-chat button shows only on the first pager
                                                            // page and only with chat support.
                                                            if (SoftPhoneActivity.iPagerPrimaryPosition == 0 && SoftPhoneApplication.bChatSupport){
                                                                add3.setBackgroundResource(R.drawable.chat_add);
                                                                add3.setVisibility(View.VISIBLE);
                                                                add3.setOnClickListener(SoftPhoneActivity.softphoneActivity);
                                                            }else
                                                                add3.setVisibility(View.GONE);
                                                        }
                                                    }
                                                    softphoneDiaActivity.invalidateOptionsMenu();
                                                }
                                            }
                                        });
                                    }

                                    // The version reply ends the chain.
                                    iWsConnCount = 0;
                                    bWaitRx = false;

                                } catch (Exception exc) {
                                    Log.e("WEBS", "WS got excb " + exc);
                                    DBG_LOG("WS got excb " + exc);
                                    System.err.println(exc);
                                    System.exit(1);
                                }
                                break;
                            case 1002://GETGROUPVMS
                                try {
                                    JSONObject jsonObject = servResponse.getJSONObject("wsAjax");
                                    int new_vm = jsonObject.getInt("numberOfNewVM");

                                    // A grpIdxCount of -1 stands for this device itself, and its
                                    // count goes to iMyNewVM. Any other value writes into that
                                    // grpdevices entry. A value at or past the list size throws
                                    // and is logged, and the chain stops without a next request.
                                    if(grpIdxCount == -1) {
                                        SoftPhoneApplication.iMyNewVM = new_vm;
                                    }else{
                                        SoftPhoneActivity.grpdevices.get(grpIdxCount).setNewVM(new_vm);
                                    }

                                    String wsReq;


                                    // Each reply asks for the next group with reply id 1002, so
                                    // this case repeats until every grpdevices entry has been
                                    // visited. Starting from -1 with three entries, it handles
                                    // four replies and then moves on.
                                    if (++grpIdxCount < SoftPhoneActivity.grpdevices.size()) {
                                        wsReq = "{\"ajaxData\":{\"jsonCommand\":9,\"jsonParams\":{\"device\":"
                                                .concat(SoftPhoneActivity.grpdevices.get(grpIdxCount).getIdx())
                                                .concat("}},\"ajaxReqID\":").concat(String.valueOf(1002)).concat("}");
                                        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
                                            Log.e("WEBS", "+iReq GETGROUPVMS_AJAXID " + grpIdxCount);
                                    } else {
                                        wsReq = SoftPhoneApplication.bCheckGroups ? wsGetImplicitDialling(): wsGetVersion();

                                    }
                                    // This is cleared after every VM reply, not only after the
                                    // last one.
                                    bCheckGroupVMs = false;
                                    wsSendStr(wsReq);
                                } catch (Exception ex) {
                                    Log.e("WEBS", "got JSON exc GETGROUPVMS_AJAXID " + ex);
                                    DBG_LOG("got JSON exc GETGROUPVMS_AJAXID " + ex);
                                }
                                break;
                            case 1003://GETSYSTEMDETAILS

                                try {
                                    JSONObject jsonObject2 = servResponse.getJSONObject("wsAjax");

                                    int maxPhoneDevID = Integer.parseInt(jsonObject2.getString("maxPhoneDeviceID"));
                                    maxPhoneDeviceID =  maxPhoneDevID;
                                    int fGroup = Integer.parseInt(jsonObject2.getString("firstGroup"));
                                    firstGroup =  fGroup;
                                    int lastgroup = Integer.parseInt(jsonObject2.getString("lastGroup"));
                                    lastGroup =  lastgroup;

                                    firstCallCentreGroup = Integer.parseInt(jsonObject2.getString("firstCallCentreGroup"));
                                    // Derived counts: with firstGroup 10, lastGroup 19 and
                                    // firstCallCentreGroup 15, there are 10 groups in all and 5
                                    // normal ones before the call centre groups.
                                    numberOfNormalGroups = firstCallCentreGroup - fGroup;
                                    numberOfGroups = lastgroup - fGroup + 1;

                                    // The group offset starts at 0 before the first details
                                    // request, because the GETGROUPDETAILS case reads it as the
                                    // offset of the group just answered.
                                    grpIdxCount = 0;
                                    wsSendStr(wsCheckGroupDetails());
                                    // The chat cache is read only when no chat messages are in
                                    // memory and the file option is on. Name, extension and chat
                                    // idx are taken from the file only when they are still null,
                                    // so live values always win.
                                    if(SoftPhoneApplication.chatMsgs.size() == 0 && SoftPhoneApplication.bChatFile) {
                                        // reload the cached chats: revision, name, extension, chat idx, then the messages
                                        try {
                                            File file = new File(context.getFilesDir(), SoftPhoneApplication.chatsFile);
                                            FileReader fileReader = new FileReader(file);
                                            BufferedReader bufferedReader = new BufferedReader(fileReader);
                                            String revStr = bufferedReader.readLine();
                                            String cName = bufferedReader.readLine();
                                            if (SoftPhoneApplication.sMyName == null){
                                                SoftPhoneApplication.sMyName = cName;
                                                Log.e("WEBS","cached name " + SoftPhoneApplication.sMyName+" rev "+revStr);
                                            }
                                            cName = bufferedReader.readLine();
                                            if (SoftPhoneApplication.sMyExtn == null) {
                                                SoftPhoneApplication.sMyExtn = cName;

                                                Log.e("WEBS","cached extn " + SoftPhoneApplication.sMyExtn);
                                            }
                                            cName = bufferedReader.readLine();
                                            if(SoftPhoneApplication.sChatIdx == null)
                                            {
                                                SoftPhoneApplication.sChatIdx = cName;

                                                Log.e("WEBS","cached chat idx " + SoftPhoneApplication.sChatIdx);
                                            }
                                            cName = bufferedReader.readLine();
                                            bufferedReader.close();
                                            // A file with fewer than five lines is deleted. The
                                            // return leaves the whole handler, but the group
                                            // details request above has already been sent, so that
                                            // chain goes on.
                                            if(cName == null){
                                                    file.delete();
                                                    Log.e("SoftphoneDialog", "No load chats DB");
                                                    DBG_LOG("No load chats DB");
                                                return;
                                            }
                                            if(SoftPhoneApplication.bLog){
                                                Log.e("SoftphoneDialog", "Cache load chats DB");
                                                DBG_LOG("Cache load chats DB");
                                            }
                                            try {
                                                // True marks the messages as coming from the cache.
                                                // They are sorted, and the chat view is flagged with
                                                // a count of 0.
                                                if(readWebsocketChatMsg(new JSONArray(cName),true)) {
                                                    Collections.sort(SoftPhoneApplication.chatMsgs, new ChatSorter());
                                                    if (softphoneDiaActivity != null) {
                                                        softphoneDiaActivity.flagChatActivity(0L);
                                                    }
                                                    if (SoftPhoneApplication.bLog8) {
                                                        Log.e("WEBS","cache reload chat");
                                                    }
                                                }
                                            }
                                            catch (JSONException ex) {
                                                Log.e("WEBS", "got JSON excD " + ex);
                                                DBG_LOG("got JSON excD " + ex);

                                            }
                                        } catch (IOException e) {
                                            Log.e("SoftphoneDialog", "Read fChats Exc " + e);
                                        }
                                    }
                                } catch (Exception ex) {
                                    Log.e("WEBS", "WS got excb " + ex);
                                    DBG_LOG("WS got excb " + ex);
                                    System.err.println(ex);
                                    System.exit(1);
                                }

                                break;
                            case 1004://GETGROUPDETAILS
                                int gMembers=0;
                                try {
                                    jsonArray = servResponse.getJSONArray("wsAjax");
                                    // Group members are keyed by maxPhoneDeviceID plus the group
                                    // offset. For example, 200 + 3 gives 203. A record with type
                                    // "0" is a member: its user name comes from column 3, or from
                                    // column 4 when column 3 is empty. Type "1" gives the group
                                    // number. Any other type is ignored.
                                    grpMembers new_grp1 = new grpMembers(maxPhoneDeviceID+grpIdxCount);
                                    JSONArray nextRec;
                                    for(int i = 0; i < jsonArray.length();i++){
                                        nextRec = jsonArray.getJSONArray(i);
                                        if(nextRec.getString(0).equals("0")){
                                            gMembers++;
                                            String name = nextRec.getString(1);
                                            String userName = nextRec.getString(3);
                                            if(userName.length() == 0)
                                                userName = nextRec.getString(4);
                                            new_grp1.setName(name,userName);

                                        }else{
                                            if(nextRec.getString(0).equals("1")){
                                                new_grp1.setNumber(nextRec.getString(1),nextRec.getString(3));
                                            }
                                        }
                                    }
                                    // One grpMembers entry is added per reply, including groups
                                    // with no members, so the list keeps one entry per offset.
                                    SoftPhoneActivity.grpmembers.add(new_grp1);
                                    if(SoftPhoneApplication.bLog2 && gMembers > 0){
                                        // get(grpIdxCount) reads the entry just added only if
                                        // grpmembers held exactly grpIdxCount entries before this
                                        // group.
                                        DBG_LOG("grpMembers: "+SoftPhoneActivity.grpmembers.get(grpIdxCount).toString());
                                        Log.e("WEBS", "grpMembers: "+SoftPhoneActivity.grpmembers.get(grpIdxCount).toString());
                                    }
                                    String wsReq;
                                    // Exactly numberOfGroups detail requests are made, offsets 0
                                    // to numberOfGroups - 1. After that the dial codes are
                                    // requested.
                                    if (++grpIdxCount < numberOfGroups) {
                                        wsReq = wsCheckGroupDetails();//GETGROUPDETAILS
                                    }else{
                                        wsReq = wsGetDiallingCodes();//GETDIALCODES
                                    }
                                    wsSendStr(wsReq);
                                } catch (Exception exc) {
                                    Log.e("WEBS", "WS got excb " + exc);
                                    DBG_LOG("WS got excb " + exc);
                                    System.err.println(exc);
                                    System.exit(1);
                                }
                                break;
                            case 1100://CLEARMISSED
                                try {
                                    wsSendStr(wsCheckMissedCalls());//CHECKMISSED
                                } catch (Exception ex) {
                                    Log.e("WEBS", "WS got excb " + ex);
                                    DBG_LOG("WS got excb " + ex);
                                    System.err.println(ex);
                                    System.exit(1);
                                }
                                break;
                            case 1101://CHECKMISSED
                                int appState=0;
                                // jsonObject stays null when the reply had no usable object. The
                                // chain then ends here instead of asking for call lists.
                                JSONObject jsonObject=null;
                                try {
                                    jsonObject = servResponse.getJSONObject("wsAjax");
                                    appState = jsonObject.getInt("currentAppearanceState");
                                    if(SoftPhoneApplication.bLog4){
                                        Log.e("WEBS", "currentAppearanceState "+appState);
                                        DBG_LOG("currentAppearanceState "+appState);
                                    }
                                } catch (Exception ex) {
                                    Log.e("WEBS", "got JSON exc CHECKMISSED_AJAXID " + ex);
                                    DBG_LOG("got JSON exc CHECKMISSED_AJAXID " + ex);

                                }
                                try {
                                    if (jsonObject != null) {
                                        // This asks for call list 0 (reply 1102). The list is for
                                        // this device's idx, or for the group mode idx in Dubline
                                        // mode.
                                        String wsReq = "{\"ajaxData\":{\"jsonCommand\":71,\"jsonParams\":{\"device\":"
                                                .concat(!bDublineGroupMode? SoftPhoneApplication.spgidx :  sGroupModeIdx)
                                                .concat(", \"callListType\":0}},\"ajaxReqID\":")
                                                .concat(String.valueOf(1102)).concat("}");
                                        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) {
                                            Log.e("WEBS", "+iReq CHECKMISSED0a_AJAXID");
                                        }
                                        wsSendStr(wsReq);
                                    } else {
                                        iWsConnCount = 0;
                                        bWaitRx = false;

                                    }
                                } catch (Exception exc) {
                                    Log.e("WEBS", "WS got excb " + exc);
                                    DBG_LOG("WS got excb " + exc);
                                    System.err.println(exc);
                                    System.exit(1);
                                }
                                break;
                            case 1102://CHECKMISSED0a
                                try {
                                    try {
                                        // The recent list is cleared only at the start of a
                                        // refresh. Cases 1103 to 1105 append to it, so the order
                                        // of the chain sets the order of the list.
                                        SoftPhoneActivity.recentCalls.clear();
                                        JSONArray jsonArray1 = servResponse.getJSONObject("wsAjax").getJSONObject("lists").getJSONArray("0");
                                        for (int i = 0; i < jsonArray1.length(); i++) {
                                            JSONArray nextRec = new JSONArray();
                                            nextRec = jsonArray1.getJSONArray(i);
                                            String sNumber = nextRec.getString(1);
                                            String sName = nextRec.getString(2);
                                            long callTime = nextRec.getLong(3);
                                            String sGrpIdx = !bDublineGroupMode? SoftPhoneApplication.spgidx: sGroupModeIdx;

                                            RecentCall recCall = new RecentCall(sNumber, sName, callTime, 0, "", sGrpIdx);

                                            if(sNumber != null && sName != null)
                                                SoftPhoneActivity.recentCalls.add(recCall);

                                            // Only the newest record of each list is compared with
                                            // its own saved time. The adapter is cleared when that
                                            // time changes and it was not already cleared. Each
                                            // list keeps its own stamp (0a, 0b, 1, 2) so one list
                                            // cannot mask another.
                                            if(i==0){

                                                if(!SoftPhoneActivity.bRecentAdapterCleared && callTime != lAdapterTime0a && softphoneDiaActivity != null )
                                                    softphoneDiaActivity.clearRecentAdaptor();
                                                    // The stamp is updated even when no activity exists,
                                                    // so a change seen while the activity was gone does
                                                    // not clear the adapter later.
                                                    lAdapterTime0a = callTime;
                                                if (SoftPhoneApplication.bLog4) {
                                                    Log.e("WEBS", "missed num " + sNumber + " name " + sName+" at "+callTime);
                                                    DBG_LOG("missed num " + sNumber + " name " + sName+" at "+callTime);
                                                }
                                            }
                                        }
                                    } catch (JSONException ex) {
                                        Log.e("WEBS", "got JSON exc CHECKMISSED0a_AJAXID " + ex);
                                        DBG_LOG("got JSON exc CHECKMISSED0a_AJAXID " + ex);
                                    }
                                        // In Dubline mode, or with no groups, the per-group lists
                                        // are skipped and the chain goes straight to list 1.
                                        // Otherwise it starts the per-group walk at index 0 with
                                        // reply 1103.
                                        if (bDublineGroupMode || SoftPhoneActivity.grpdevices.size() == 0) {

                                        String wsReq = "{\"ajaxData\":{\"jsonCommand\":71,\"jsonParams\":{\"device\":"
                                                .concat(SoftPhoneApplication.spgidx)
                                                .concat(", \"callListType\":1}},\"ajaxReqID\":")
                                                .concat(String.valueOf(1104)).concat("}");
                                        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) {
                                            Log.e("WEBS", "+iReq CHECKMISSED1_AJAXID");
                                        }
                                        wsSendStr(wsReq);
                                    } else {
                                        grpIdxCount = 0;
                                        String wsReq = "{\"ajaxData\":{\"jsonCommand\":71,\"jsonParams\":{\"device\":"
                                                .concat(SoftPhoneActivity.grpdevices.get(0).getIdx())
                                                .concat(", \"callListType\":0}},\"ajaxReqID\":")
                                                .concat(String.valueOf(1103)).concat("}");
                                        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) {
                                            Log.e("WEBS", "+iReq CHECKMISSED0b_AJAXID");
                                        }
                                        wsSendStr(wsReq);
                                    }
                                } catch (Exception exc) {
                                    Log.e("WEBS", "WS got excb " + exc);
                                    DBG_LOG("WS got excb " + exc);
                                    System.err.println(exc);
                                    System.exit(1);
                                }
                                break;
                            case 1103://CHECKMISSED0b
                                try {
                                    String wsReq;
                                    String sName = "";
                                    String sIdx = "";
                                    boolean bleader = false;
                                    // Group entries default to call type 3. In Dubline mode, or
                                    // with no groups, the list uses type 0 and the group mode idx.
                                    // Only groups marked leader have their list read.
                                    int callType = 3;
                                    try {
                                        if (bDublineGroupMode || SoftPhoneActivity.grpdevices.size() == 0) {
                                            bleader = true;
                                            callType = 0;
                                            sIdx = sGroupModeIdx;
                                        } else {
                                            grpDevices grpdev = SoftPhoneActivity.grpdevices.get(grpIdxCount);
                                            sName = sName.concat(grpdev.getName());
                                            bleader = grpdev.getLeader();
                                            sIdx = grpdev.getIdx();
                                        }
                                        if (bleader) {
                                            JSONArray jsonArray1 = servResponse.getJSONObject("wsAjax").getJSONObject("lists").getJSONArray("0");
                                            for (int i = 0; i < jsonArray1.length(); i++) {
                                                JSONArray nextRec = new JSONArray();
                                                nextRec = jsonArray1.getJSONArray(i);
                                                String extn = nextRec.getString(1);
                                                String name = nextRec.getString(2);
                                                long callTime = nextRec.getLong(3);
                                                RecentCall recCall = new RecentCall(extn, name, callTime, callType, sName, sIdx);
                                                if(extn != null && name != null)
                                                    SoftPhoneActivity.recentCalls.add(recCall);

                                                if(i==0){
                                                    if(!SoftPhoneActivity.bRecentAdapterCleared && callTime != lAdapterTime0b && softphoneDiaActivity != null)
                                                        softphoneDiaActivity.clearRecentAdaptor();
                                                    lAdapterTime0b = callTime;
                                                    if (SoftPhoneApplication.bLog4) {
                                                        Log.e("WEBS", "missed grp num " + extn + " name " + name+" at "+callTime);
                                                        DBG_LOG("missed grp num " + extn + " name " + name+" at "+callTime);

                                                    }
                                                }

                                            }
                                        }
                                    } catch (JSONException ex) {

                                        Log.e("WEBS", "got JSON exc CHECKMISSED0_AJAXID " + ex);
                                        DBG_LOG("got JSON exc CHECKMISSED0_AJAXID " + ex);
                                    }
                                    // The per-group walk ends by asking for list 1 (reply 1104)
                                    // for this device.
                                    if (++grpIdxCount < SoftPhoneActivity.grpdevices.size()) {
                                        wsReq = "{\"ajaxData\":{\"jsonCommand\":71,\"jsonParams\":{\"device\":"
                                                .concat(SoftPhoneActivity.grpdevices.get(grpIdxCount).getIdx())
                                                .concat(", \"callListType\":0}},\"ajaxReqID\":")
                                                .concat(String.valueOf(1103)).concat("}");
                                        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) {
                                            Log.e("WEBS", "+iReq CHECKMISSED0b_AJAXID");
                                        }
                                    } else {
                                        wsReq = "{\"ajaxData\":{\"jsonCommand\":71,\"jsonParams\":{\"device\":"
                                                .concat(SoftPhoneApplication.spgidx)
                                                .concat(", \"callListType\":1}},\"ajaxReqID\":")
                                                .concat(String.valueOf(1104)).concat("}");
                                        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) {
                                            Log.e("WEBS", "+iReq CHECKMISSED1_AJAXID");
                                        }
                                    }
                                    wsSendStr(wsReq);
                                } catch (Exception exc) {
                                    Log.e("WEBS", "WS got excb " + exc);
                                    DBG_LOG("WS got excb " + exc);
                                    System.err.println(exc);
                                    System.exit(1);
                                }
                                break;
                            case 1104://CHECKMISSED1
                                try {
                                    try {
                                        // List "1" is stored with call type 1, and list "2" below
                                        // with type 2. The list key matches the callListType that
                                        // was sent.
                                        JSONArray jsonArray1 = servResponse.getJSONObject("wsAjax").getJSONObject("lists").getJSONArray("1");
                                        for (int i = 0; i < jsonArray1.length(); i++) {
                                            JSONArray nextRec = new JSONArray();
                                            nextRec = jsonArray1.getJSONArray(i);

                                            String sNumber = nextRec.getString(1);
                                            String sName = nextRec.getString(2);
                                            long callTime = nextRec.getLong(3);
                                            String sGrpIdx = SoftPhoneApplication.spgidx;

                                            RecentCall recCall = new RecentCall(sNumber, sName, callTime, 1, "", sGrpIdx);
                                            if(sNumber != null && sName != null)
                                                SoftPhoneActivity.recentCalls.add(recCall);

                                            if(i==0){
                                                if(!SoftPhoneActivity.bRecentAdapterCleared && callTime != lAdapterTime1 && softphoneDiaActivity != null)
                                                    softphoneDiaActivity.clearRecentAdaptor();
                                                lAdapterTime1 = callTime;
                                                if (SoftPhoneApplication.bLog4){
                                                    Log.e("WEBS", "outgoing num " + sNumber + " name " + sName+" at "+callTime);
                                                    DBG_LOG("outgoing num " + sNumber + " name " + sName+" at "+callTime);

                                                }
                                            }

                                        }
                                    } catch (JSONException ex) {
                                        Log.e("WEBS", "got JSON exc CHECKMISSED1_AJAXID " + ex);
                                        DBG_LOG("got JSON exc CHECKMISSED1_AJAXID " + ex);

                                    }

                                    String wsReq = "{\"ajaxData\":{\"jsonCommand\":71,\"jsonParams\":{\"device\":"
                                            .concat(SoftPhoneApplication.spgidx)
                                            .concat(", \"callListType\":2}},\"ajaxReqID\":")
                                            .concat(String.valueOf(1105)).concat("}");
                                    if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) {
                                        Log.e("WEBS", "+iReq CHECKMISSED2_AJAXID");
                                    }
                                    wsSendStr(wsReq);
                                } catch (Exception exc) {
                                    Log.e("WEBS", "WS got excb " + exc);
                                    DBG_LOG("WS got excb " + exc);
                                    System.err.println(exc);
                                    System.exit(1);
                                }
                                break;
                            case 1105://CHECKMISSED2
                                try {
                                    try {
                                        JSONArray jsonArray1 = servResponse.getJSONObject("wsAjax").getJSONObject("lists").getJSONArray("2");
                                        for (int i = 0; i < jsonArray1.length(); i++) {
                                            JSONArray nextRec = new JSONArray();
                                            nextRec = jsonArray1.getJSONArray(i);

                                            String sNumber = nextRec.getString(1);
                                            String sName = nextRec.getString(2);
                                            long callTime = nextRec.getLong(3);
                                            String sGrpIdx = SoftPhoneApplication.spgidx;

                                            RecentCall recCall = new RecentCall(sNumber, sName, callTime, 2, "", sGrpIdx);
                                            if(sNumber != null && sName != null) {
                                                SoftPhoneActivity.recentCalls.add(recCall);
                                            }

                                            if(i==0){
                                                if(!SoftPhoneActivity.bRecentAdapterCleared && callTime != lAdapterTime2 && softphoneDiaActivity != null)
                                                    softphoneDiaActivity.clearRecentAdaptor();
                                                    lAdapterTime2 = callTime;
                                                if (SoftPhoneApplication.bLog4){
                                                    Log.e("WEBS", "incoming num " + sNumber + " name " + sName+" at "+callTime);
                                                    DBG_LOG("incoming num " + sNumber + " name " + sName+" at "+callTime);

                                                }
                                            }
                                        }
                                    } catch (JSONException ex) {
                                        Log.e("WEBS", "got JSON exc CHECKMISSED2_AJAXID " + ex);
                                        DBG_LOG("got JSON exc CHECKMISSED2_AJAXID " + ex);

                                    }
                                    // This ends the missed-call chain and clears the pending check
                                    // flag. It is reached even when the list could not be parsed.
                                    iWsConnCount = 0;
                                    bWaitRx = false;
                                    SoftPhoneApplication.bCheckMissedCalls = false;

                                } catch (Exception exc) {
                                    Log.e("WEBS", "WS got excb " + exc);
                                    DBG_LOG("WS got excb " + exc);
                                    System.err.println(exc);
                                    System.exit(1);
                                }
                                break;
                            case 1106://GETDELETE
                                try {
                                    try {

                                        // If any recent entry is still marked for delete, the
                                        // handler releases the semaphore and returns early.
                                        // bCheckDelete stays set and nothing else here runs.
                                        recentsem.acquire();
                                        for(int i = 0;i < SoftPhoneActivity.recentActCalls.size();i++){
                                            if(SoftPhoneActivity.recentActCalls.get(i).getDelete()){
                                                recentsem.release();
                                                return;
                                            }

                                        }
                                        SoftPhoneActivity.bCheckDelete = false;

                                    } catch (InterruptedException ignored) {
                                        Log.e("SoftphoneDialog","Recent exception");
                                    }
                                    recentsem.release();
                                    if(softphoneDiaActivity != null){
                                        softphoneDiaActivity.clearRecentAdaptor();
                                        softphoneDiaActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(SoftPhoneApplication.getAppContext(), context.getResources().getString(R.string.deleted), Toast.LENGTH_LONG).show();

                                                softphoneDiaActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                                                softphoneDiaActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

                                            }
                                        });
                                    }
                                    // After a delete, a fresh missed-call check is requested so
                                    // the list reloads.
                                    SoftPhoneApplication.bCheckMissedCalls = true;
                                    iWsConnCount = 0;
                                    bWaitRx = false;

                                } catch (Exception exc) {
                                    Log.e("WEBS", "WS got excb " + exc);
                                    DBG_LOG("WS got excb " + exc);
                                    System.err.println(exc);
                                    System.exit(1);
                                }
                                break;
                            case 1200://SETDIV
                            case 1210://SETDND
                            try {
                                // One handler serves both set replies and clears only the flag
                                // that matches the reply.
                                if (iReq == 1210)
                                    bSetDND = false;
                                else
                                    bSetDivSettings = false;

                                if(softphoneDiaActivity != null) {
                                    softphoneDiaActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (SoftPhoneActivity.myToolbar != null) {
                                                if (!SoftPhoneActivity.bSearchCon && !SoftPhoneActivity.bSearchUse) {
                                                    SoftPhoneActivity.myToolbar.setTitle(SoftPhoneApplication.sTitle);

                                                    ImageView image = SoftPhoneActivity.myToolbar.findViewById(R.id.logoXmarks);
                                                    if (image != null)
                                                        image.setVisibility(View.VISIBLE);
                                                    ImageView image2 = SoftPhoneActivity.myToolbar.findViewById(R.id.logoXmarks2);
                                                    if (image2 != null) {
                                                        if(SoftPhoneApplication.bDND || SoftPhoneApplication.bFWD){
                                                            if(SoftPhoneApplication.bDND)
                                                                image2.setImageResource(R.drawable.dnd);
                                                            else
                                                                image2.setImageResource(R.drawable.fwd);
                                                            image2.setVisibility(View.VISIBLE);
                                                        }else image2.setVisibility(View.GONE);
                                                    }
                                                    Button add3 = SoftPhoneActivity.myToolbar.findViewById(R.id.logoXmarks3);
                                                    if(add3 != null){
                                                        if (SoftPhoneActivity.iPagerPrimaryPosition == 0 && SoftPhoneApplication.bChatSupport){
                                                            add3.setBackgroundResource(R.drawable.chat_add);
                                                            add3.setVisibility(View.VISIBLE);
                                                            add3.setOnClickListener(SoftPhoneActivity.softphoneActivity);
                                                        }else
                                                            add3.setVisibility(View.GONE);
                                                    }
                                                }
                                                softphoneDiaActivity.invalidateOptionsMenu();
                                            }
                                        }
                                    });
                                }

                                iWsConnCount = 0;
                                bWaitRx = false;
                            } catch (Exception exc) {
                                Log.e("WEBS", "WS got excb " + exc);
                                DBG_LOG("WS got excb " + exc);
                                System.err.println(exc);
                                System.exit(1);
                            }
                            break;
                            case 1201://SETDNA
                                try {
                                    wsSendStr(wsSetDNATime());
                                } catch (Exception exc) {
                                    Log.e("WEBS", "WS got excb " + exc);
                                    DBG_LOG("WS got excb " + exc);
                                    System.err.println(exc);
                                    System.exit(1);
                                }
                                break;
                            case 1202://SETDOB
                            case 1203://SETDNATIME
                            case 1204://SETCLI
                                // These three replies each clear their own pending flag and end
                                // the chain.
                                if (iReq == 1202)
                                    bSetDobSettings = false;
                                else if (iReq == 1203)
                                    bSetDnaSettings = false;
                                else
                                    bSetCLI = false;
                                iWsConnCount = 0;
                                bWaitRx = false;
                                break;
                            case 1205://GETCLI
                                try{

                                    // The reply is read as text, and brackets are stripped and
                                    // split on commas. The -1 limit keeps trailing empty fields.
                                    // Quoted elements keep their quotes, so only a bare 0 in field
                                    // 1 turns CLI off. For example, [0,1] gives CLI on.
                                    String resp = servResponse.getString("wsAjax");
                                    resp = resp.trim();
                                    resp = resp.replace("[","");
                                    resp = resp.replace("]","");
                                    List<String> resp1 = Arrays.asList(resp.split(",",-1));
                                    SoftPhoneApplication.getAppContext().setCLI(!resp1.get(1).equalsIgnoreCase("0"), true);
                                    wsSendStr(wsGetDND());

                                }catch (Exception exc) {
                                    Log.e("WEBS", "got JSON exc GETCLI_AJAXID " + exc);
                                    DBG_LOG("got JSON exc GETCLI_AJAXID " + exc);
                                }
                                break;
                            case 1206://GETDNATIME
                                try{
                                    String resp = servResponse.getString("wsAjax");
                                    // The first and last characters are dropped. For example,
                                    // "[abc]" gives "abc". A reply shorter than two characters
                                    // throws, is logged, and the settings chain stops here.
                                    resp = resp.substring(1,resp.length()-1);
                                    SoftPhoneApplication.getAppContext().setDNATime(resp, true);
                                    wsSendStr(wsGetDNA());

                                }catch (Exception exc) {
                                    Log.e("WEBS", "got JSON exc GETDNATIME_AJAXID " + exc);
                                    DBG_LOG("got JSON exc GETDNATIME_AJAXID " + exc);
                                }
                                break;
                            case 1207://GETDIV
                                try{
                                    jsonArray = servResponse.getJSONArray("wsAjax");
                                    JSONArray nextRec =jsonArray.getJSONArray(0);
                                    String num = nextRec.getString(0);
                                    // A first record whose column 0 starts with "0" means the
                                    // setting is disabled. Otherwise the values are read from the
                                    // second record. The same rule applies to DNA and DOB below.
                                    if(num.startsWith("0")) {
                                        SoftPhoneApplication.getAppContext().setDIVpref(nextRec.getString(0), "disabled",true);
                                    }
                                    else {
                                        nextRec =jsonArray.getJSONArray(1);
                                        SoftPhoneApplication.getAppContext().setDIVpref(nextRec.getString(0), nextRec.getString(1),true);
                                    }
                                    wsSendStr(wsGetDNATime());

                                }catch (Exception exc) {
                                    Log.e("WEBS", "got JSON exc GETDIV_AJAXID " + exc);
                                    DBG_LOG("got JSON exc GETDIV_AJAXID " + exc);
                                }
                                break;
                            case 1208://GETDNA
                                try{
                                    jsonArray = servResponse.getJSONArray("wsAjax");
                                    JSONArray nextRec =jsonArray.getJSONArray(0);
                                    String num = nextRec.getString(0);
                                    if(num.startsWith("0")) {
                                        SoftPhoneApplication.getAppContext().setDNApref(nextRec.getString(0), "disabled",true);
                                    }
                                    else {
                                        nextRec =jsonArray.getJSONArray(1);
                                        SoftPhoneApplication.getAppContext().setDNApref(nextRec.getString(0), nextRec.getString(1),true);
                                    }

                                    wsSendStr(wsGetDOB());

                                }catch (Exception exc) {
                                    Log.e("WEBS", "got JSON exc GETDNA_AJAXID " + exc);
                                    DBG_LOG("got JSON exc GETDNA_AJAXID " + exc);
                                }
                                break;
                            case 1209://GETDOB
                                try{
                                    jsonArray = servResponse.getJSONArray("wsAjax");
                                    JSONArray nextRec =jsonArray.getJSONArray(0);
                                    String num = nextRec.getString(0);
                                    if(num.startsWith("0")) {
                                        SoftPhoneApplication.getAppContext().setDOBpref(nextRec.getString(0), "disabled",true);
                                    }
                                    else {
                                        nextRec =jsonArray.getJSONArray(1);
                                        SoftPhoneApplication.getAppContext().setDOBpref(nextRec.getString(0), nextRec.getString(1),true);
                                    }

                                    wsSendStr(wsGetCLI());

                                }catch (Exception exc) {
                                    Log.e("WEBS", "got JSON exc GETDOB_AJAXID " + exc);
                                    DBG_LOG("got JSON exc GETDOB_AJAXID " + exc);
                                }
                                break;
                            case 1211://GETDND
                                try{

                                    String resp = servResponse.getString("wsAjax");
                                    resp = resp.trim();
                                    resp = resp.replace("[","");
                                    resp = resp.replace("]","");
                                    List<String> resp1 = Arrays.asList(resp.split(",",-1));
                                    // DND is on unless field 2 is "0" or "9". For example, [4,1,0]
                                    // gives DND off.
                                    SoftPhoneApplication.getAppContext().setDND(!resp1.get(2).equalsIgnoreCase("0") && !resp1.get(2).equalsIgnoreCase("9"), true);
                                    if(softphoneDiaActivity != null) {
                                        softphoneDiaActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (SoftPhoneActivity.myToolbar != null) {
                                                    if (!SoftPhoneActivity.bSearchCon && !SoftPhoneActivity.bSearchUse) {
                                                        SoftPhoneActivity.myToolbar.setTitle(SoftPhoneApplication.sTitle);

                                                        ImageView image = SoftPhoneActivity.myToolbar.findViewById(R.id.logoXmarks);
                                                        if (image != null)
                                                            image.setVisibility(View.VISIBLE);
                                                        ImageView image2 = SoftPhoneActivity.myToolbar.findViewById(R.id.logoXmarks2);
                                                        if (image2 != null) {
                                                            if(SoftPhoneApplication.bDND || SoftPhoneApplication.bFWD){
                                                                if(SoftPhoneApplication.bDND)
                                                                    image2.setImageResource(R.drawable.dnd);
                                                                else
                                                                    image2.setImageResource(R.drawable.fwd);
                                                                image2.setVisibility(View.VISIBLE);
                                                            }else image2.setVisibility(View.GONE);
                                                        }
                                                        Button add3 = SoftPhoneActivity.myToolbar.findViewById(R.id.logoXmarks3);
                                                        if(add3 != null){
                                                            if (SoftPhoneActivity.iPagerPrimaryPosition == 0 && SoftPhoneApplication.bChatSupport){
                                                                add3.setBackgroundResource(R.drawable.chat_add);
                                                                add3.setVisibility(View.VISIBLE);
                                                                add3.setOnClickListener(SoftPhoneActivity.softphoneActivity);
                                                            }else
                                                                add3.setVisibility(View.GONE);
                                                        }
                                                    }
                                                    softphoneDiaActivity.invalidateOptionsMenu();
                                                }
                                            }
                                        });
                                    }
                                    SoftPhoneApplication.bCheckSettings = false;
                                    iWsConnCount = 0;
                                    bWaitRx = false;

                                }catch (Exception exc) {
                                    Log.e("WEBS", "got JSON exc GETDND_AJAXID " + exc);
                                    DBG_LOG("got JSON exc GETDND_AJAXID " + exc);
                                }
                                break;
                            case 1300://GETDIALCODES
                            try{

                                JSONObject jsonObject1 = servResponse.getJSONObject("wsAjax");
                                sInternational = jsonObject1.getString("international");
                                sNational = jsonObject1.getString("national");
                                sCountry = jsonObject1.getString("country");
                                sArea = jsonObject1.getString("area");
                                // Only the first line access code is used. An empty array throws,
                                // and the chain stops before the internal address request.
                                JSONArray lineAccessCode = jsonObject1.getJSONArray("lineAccessCode");
                                JSONObject jsonObject2 =  lineAccessCode.getJSONObject(0);
                                String extPrefix = jsonObject2.getString("code");
                                SoftPhoneApplication.getAppContext().setLineAccessCode(extPrefix);
                                if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4){
                                    Log.e("WEBS", "ext/int/nat/area/cty " + extPrefix +"/"+sInternational+"/"+sNational+"/"+sArea+"/"+sCountry);
                                    DBG_LOG("ext/int/nat/area/cty " + extPrefix +"/"+sInternational+"/"+sNational+"/"+sArea+"/"+sCountry);
                                    }
                                wsSendStr(wsGetInternalAddress());
                            }catch (Exception exc) {
                                Log.e("WEBS", "got JSON exc GETDIALCODES_AJAXID " + exc);
                                DBG_LOG("got JSON exc GETDIALCODES_AJAXID " + exc);
                            }
                            break;
                            case 1301://GETINTERNALADDRESS
                                    String verifyReq=null;
                                try {
                                   // While bInternalChangeDB is set, the reply is thrown away. The
                                   // thread sleeps 300 ms and asks for the internal address again,
                                   // and the return skips all parsing. This repeats on every reply
                                   // until the flag is cleared elsewhere, so a flag that stays set
                                   // keeps this loop going.
                                   if(bInternalChangeDB){
                                        if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4){
                                            Log.e("WEBS", "Delaying GETINTERNALADDRESS_AJAXID");
                                        }
                                        try {
                                            // The sleep blocks the websocket thread itself, so no
                                            // other reply is handled during the 300 ms.
                                            Thread.sleep(300);
                                        } catch (InterruptedException ex) {
                                            ex.printStackTrace();
                                        }
                                        verifyReq = wsGetInternalAddress();
                                        wsSendStr(verifyReq);
                                        return;
                                    }
                                   try {
                                       contactsem.acquire();
                                       fInternalContactNames.clear();
                                       fInternalContactExtns.clear();
                                       fInternalContactIdx.clear();
                                       fInternalContactType.clear();
                                       fInternalContactPics.clear();

                                       jsonArray = servResponse.getJSONArray("wsAjax");

                                       for(int i = 0; i < jsonArray.length();i++){

                                           JSONObject item = jsonArray.getJSONObject(i);

                                           String sIdx = item.getString("spgIdx");
                                           String sName = item.getString("name");
                                           String sExtn = item.getString("number");
                                           fInternalContactNames.add(sName);
                                           fInternalContactExtns.add(sExtn);
                                           fInternalContactIdx.add(sIdx);
                                           fInternalContactType.add("1");

                                           if(SoftPhoneApplication.bContactPicSupport){
                                            String sPic = item.getString("pic");
                                            if(!sPic.contains(" ")) {//filter bad entries
                                                fInternalContactPics.add(sPic);
                                            }else{
                                               fInternalContactPics.add("");
                                            }
                                           }else{
                                               fInternalContactPics.add("");
                                           }

                                       }

                                       // verifyReq is built only after every item has parsed. If
                                       // any item throws, it stays null, no verify request goes
                                       // out, and the contact chain stops here. The f* lists are
                                       // then left partly rebuilt.
                                       verifyReq = wsGetInternalVerify();

                                   } catch (Exception ex) {
                                       Log.e("WEBS", "got JSON excb GETINTERNALADDRESS_AJAXID " + ex);
                                       DBG_LOG("got JSON excb GETINTERNALADDRESS_AJAXID " + ex);
                                   }
                                   // The permit is released even after an exception. All five f*
                                   // lists must stay the same length from here on, because the
                                   // loop below and the later stages index them together by j.
                                   contactsem.release();
                                    String sName;
                                    String sExtn;
                                   for(int j = 0;j < fInternalContactIdx.size();j++){
                                       sExtn = fInternalContactExtns.get(j);
                                       sName = fInternalContactNames.get(j);
                                       // The entry for this device is retyped to "2". If the name
                                       // or extension no longer matches what is stored, all chat
                                       // messages, conversations and the chat cache are dropped,
                                       // and a full chat reload is scheduled (when chat is
                                       // supported). This is because the cache is tied to the old
                                       // identity.
                                       if (fInternalContactIdx.get(j).equals(SoftPhoneApplication.spgidx)) {

                                           fInternalContactType.set(j, "2");
                                           if (SoftPhoneApplication.sMyName == null){
                                               SoftPhoneApplication.sMyName = sName;
                                               SoftPhoneApplication.sMyExtn = sExtn;
                                               if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) {
                                                   Log.e("WEBS", "Found Dev Num " + sExtn + " Dev Name " + sName);
                                                   DBG_LOG("Found Dev Num " + sExtn + " Dev Name " + sName);
                                               }
                                           }else if(!SoftPhoneApplication.sMyName.equals(sName) || !SoftPhoneApplication.sMyExtn.equals(sExtn)) {
                                               SoftPhoneApplication.sMyName = sName;
                                               SoftPhoneApplication.sMyExtn = sExtn;
                                               if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) {
                                                   Log.e("WEBS","RESET: Found Dev Num " + sExtn + " Dev Name " + sName);
                                                   DBG_LOG("RESET: Found Dev Num " + sExtn + " Dev Name " + sName);
                                               }
                                               SoftPhoneApplication.chatMsgs.clear();
                                               SoftPhoneApplication.chatConvs.clear();
                                               SoftPhoneApplication.getAppContext().delete_chat_cache();
                                                if(SoftPhoneApplication.bChatSupport) {
                                                    bLoadChatCount = true;

                                                    bLoadChat = true;

                                                    iLoadChatMembers = 0;
                                                }
                                           }
                                        }else if(SoftPhoneActivity.grpdevices.size() > 0){
                                           // Groups are matched on getDevice(), the device field,
                                           // not on the idx field used elsewhere.
                                           for(int old=0;old < SoftPhoneActivity.grpdevices.size();old++){
                                               if(fInternalContactIdx.get(j).equals(SoftPhoneActivity.grpdevices.get(old).getDevice())){
                                                   // A group whose extension is "809" or shorter than
                                                   // two characters is removed from grpdevices. The
                                                   // break right after it keeps the loop from reading a
                                                   // shifted index.
                                                   if(sExtn.equals("809") || sExtn.length() < 2){
                                                       if(SoftPhoneActivity.grpdevices.get(old).getLeader())
                                                           SoftPhoneActivity.grpdevices.get(old).removeLeader();
                                                       SoftPhoneActivity.grpdevices.remove(old);
                                                       if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) {
                                                           Log.e("WEBS", "Del Group Num " + sExtn + " Group Name " + sName);
                                                           DBG_LOG("Del Group Num " + sExtn + " Group Name " + sName);
                                                       }
                                                   }else {
                                                       SoftPhoneActivity.grpdevices.get(old).setName(sName);
                                                       SoftPhoneActivity.grpdevices.get(old).setNumber(sExtn);
                                                       if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4) {
                                                           Log.e("WEBS", "Found Group Num " + sExtn + " Group Name " + sName);
                                                           DBG_LOG("Found Group Num " + sExtn + " Group Name " + sName);
                                                       }
                                                   }
                                                   break;
                                               }
                                           }
                                       }
                                   }

                                    if(verifyReq != null)
                                        wsSendStr(verifyReq);

                                } catch (Exception ex) {
                                    Log.e("WEBS", "WS got excb " + ex);
                                    DBG_LOG("WS got excb " + ex);
                                    System.err.println(ex);
                                    System.exit(1);
                                }
                            break;
                            case 1302://GETINTERNALVERIFY
                                try{
                                    jsonArray = servResponse.getJSONArray("wsAjax");
                                    for(int i = 0; i < jsonArray.length();i++) {
                                         JSONArray nextRec = jsonArray.getJSONArray(i);
                                         String currentIdx = nextRec.getString(1);
                                         // The semaphore is taken and released once per reply
                                         // record, not once for the whole reply. Other users of
                                         // the lists can run between records.
                                         try {
                                         contactsem.acquire();
                                         // Contacts are retyped by where their index falls. With
                                         // maxPhoneDeviceID 200, numberOfNormalGroups 5 and
                                         // numberOfGroups 10: idx 150 becomes "3", 203 becomes
                                         // "4", 207 becomes "5", and 215 keeps its type. Without
                                         // system details (maxPhoneDeviceID still -1), every match
                                         // becomes "4".
                                         int MAXCONTACT = fInternalContactIdx.size();
                                         for(int j = 0; j < MAXCONTACT;j++){
                                               String idx = fInternalContactIdx.get(j);
                                               // Entries for this device's own extension, for
                                               // "809", and for one-character extensions are never
                                               // retyped.
                                               if(idx.contentEquals(currentIdx) && fInternalContactExtns.get(j).length() > 1 &&
                                                       !fInternalContactExtns.get(j).equals("809") && !fInternalContactExtns.get(j).equals(SoftPhoneApplication.sMyExtn)){
                                                   if(maxPhoneDeviceID != -1) {
                                                           int devIdx = Integer.parseInt(currentIdx);
                                                           if (devIdx < maxPhoneDeviceID) {
                                                               fInternalContactType.set(j, "3");
                                                           } else if (devIdx < (maxPhoneDeviceID + numberOfNormalGroups)) {
                                                               fInternalContactType.set(j, "4");
                                                           } else if (devIdx < (maxPhoneDeviceID + numberOfGroups)) {
                                                               fInternalContactType.set(j, "5");
                                                           }
                                                       }else{
                                                           fInternalContactType.set(j, "4");
                                                       }
                                                   break;
                                               }
                                           }
                                         } catch (Exception exc) {
                                           Log.e("WEBS", "got JSON exc GETINTERNALVERIFY_AJAXID " + exc);
                                           DBG_LOG("got JSON exc GETINTERNALVERIFY_AJAXID " + exc);
                                         }
                                         contactsem.release();
                                    }
                                    wsSendStr(wsGetContacts());


                                } catch (Exception ex) {
                                    Log.e("WEBS", "got JSON exc GETINTERNALVERIFY_AJAXID " + ex);
                                    DBG_LOG("got JSON exc GETINTERNALVERIFY_AJAXID " + ex);
                                }
                            break;
                            case 1303://GETIMPLICITDIAL
                                try{
                                    JSONObject jsonObject2 = servResponse.getJSONObject("wsAjax");
                                    String iDL = jsonObject2.getString("value");
                                    if(SoftPhoneApplication.bLog4) {
                                        Log.e("SoftphoneDialog", "implicit dial "+iDL);
                                        DBG_LOG("implicit dial "+iDL);
                                    }
                                    // Implicit dial is on only for a value of exactly "1".
                                    SoftPhoneApplication.getAppContext().setImplicitDial(iDL.contentEquals("1"));

                                    verifyReq=wsGetSystemTZ();
                                    wsSendStr(verifyReq);


                                } catch (Exception ex) {
                                    Log.e("WEBS", "got JSON exc GETIMPLICITDIAL_AJAXID " + ex);
                                    DBG_LOG("got JSON exc GETIMPLICITDIAL_AJAXID " + ex);
                                }
                                break;
                            case 1304://GETCONTACTS
                            try {
                                jsonArray = servResponse.getJSONArray("wsAjax");
                                // records before the first type 1 record hold names, matched by id to the numbers after it
                                int current = 0;
                                for(int i = 0; i < jsonArray.length();i++) {
                                    JSONArray nextRec = jsonArray.getJSONArray(i);
                                    int haveTime = nextRec.getInt(0);

                                    if(haveTime == 1){current=i;break;}
                                }


                                if(current < jsonArray.length()){
                                    for(int i = 0; i < current;i++){
                                        JSONArray nextRec = jsonArray.getJSONArray(i);
                                        int currentId =nextRec.getInt(1);

                                        // Each name record adds at most one contact, taken from
                                        // the first number record with the same id. The added
                                        // contact gets index "65535", type "6" and no picture.
                                        for(int k = current; k < jsonArray.length();k++){
                                            JSONArray pairRec =jsonArray.getJSONArray(k);
                                            if(pairRec.getInt(1) != currentId) continue;
                                            try {
                                                contactsem.acquire();
                                                fInternalContactNames.add(nextRec.getString(3));
                                                fInternalContactExtns.add(pairRec.getString(3));
                                                fInternalContactIdx.add("65535");
                                                fInternalContactType.add("6");
                                                fInternalContactPics.add("");

                                            } catch (Exception ex) {
                                                Log.e("WEBS", "got JSON exc GETCONTACTS_AJAXID " + ex);
                                                DBG_LOG("got JSON exc GETCONTACTS_AJAXID " + ex);
                                            }
                                            contactsem.release();
                                            break;
                                        }
                                    }
                                }
                                // maxPhoneDeviceID is still -1 when system details were never
                                // read. In that case GETCONTACTS2 is requested, and it does this
                                // same comparison itself before moving on to group VMs.
                                if(maxPhoneDeviceID != -1) {
                                    contactsem.acquire();
                                // Any difference in size, name, extension, index or type sets
                                // bInternalChangeIdx. Pictures are compared only with contact
                                // picture support. This code only ever sets the flag, never clears
                                // it.
                                if(fInternalContactIdx.size() == internalContactIdx.size()) {
                                    for (int i = 0; i < fInternalContactIdx.size(); i++) {
                                        if (!fInternalContactNames.get(i).equals(internalContactNames.get(i)) ||
                                                !fInternalContactExtns.get(i).equals(internalContactExtns.get(i)) ||
                                                !fInternalContactIdx.get(i).equals(internalContactIdx.get(i)) ||
                                                !fInternalContactType.get(i).equals(internalContactType.get(i))) {
                                            bInternalChangeIdx = true;
                                            Log.e("SoftphoneDialog", "Change " + fInternalContactExtns.get(i) + "  " +internalContactExtns.get(i));
                                            DBG_LOG("Change " + fInternalContactExtns.get(i) + "  " +internalContactExtns.get(i));

                                            break;
                                        }
                                        if (!SoftPhoneApplication.bContactPicSupport) continue;
                                        if (!fInternalContactPics.get(i).equals(internalContactPics.get(i))) {
                                            bInternalChangeIdx = true;
                                            Log.e("SoftphoneDialog", "Change " + fInternalContactExtns.get(i) + "  " +internalContactExtns.get(i));
                                            DBG_LOG("Change " + fInternalContactExtns.get(i) + "  " +internalContactExtns.get(i));

                                            break;
                                        }
                                    }
                                }else
                                    bInternalChangeIdx = true;
                                contactsem.release();
                                    wsSendStr(wsCheckGroupVMs());
                                }else{
                                    wsSendStr(wsGetContacts2());//GETCONTACTS2
                                }
                            } catch (Exception ex) {
                                Log.e("WEBS", "got JSON exc GETCONTACTS_AJAXID " + ex);
                                DBG_LOG("got JSON exc GETCONTACTS_AJAXID " + ex);
                            }
                            break;
                            case 1305://GETCONTACTS2
                                try {
                                    jsonArray = servResponse.getJSONArray("wsAjax");
                                    for(int i = 0; i < jsonArray.length();i++){
                                        JSONArray nextRec = new JSONArray();
                                        nextRec = jsonArray.getJSONArray(i);
                                        String sIdxCheck = nextRec.getString(0);
                                        try {
                                            contactsem.acquire();
                                            int MAXCONTACT = fInternalContactIdx.size();
                                            for(int j = 0; j < MAXCONTACT;j++){
                                                String idx = fInternalContactIdx.get(j);
                                                // Column 0 carries a two-character prefix that is
                                                // dropped before matching. A contact found here
                                                // changes from type "4" to type "3"; other types are
                                                // left alone.
                                                if(idx.contentEquals(sIdxCheck.substring(2))){
                                                    if(fInternalContactType.get(j).equals("4")){
                                                        fInternalContactType.set(j,"3");
                                                    }
                                                    break;
                                                }
                                            }
                                        } catch (Exception ex) {
                                            Log.e("WEBS", "got JSON exc GETCONTACTS2_AJAXID " + ex);
                                            DBG_LOG("got JSON exc GETCONTACTS2_AJAXID " + ex);
                                        }
                                        contactsem.release();
                                    }
                                    // This is the same change check as in GETCONTACTS. It has to
                                    // run here too, because that case skips it when
                                    // maxPhoneDeviceID is unknown.
                                    contactsem.acquire();
                                    if(fInternalContactIdx.size() == internalContactIdx.size()) {
                                        for (int i = 0; i < fInternalContactIdx.size(); i++) {
                                            if (!fInternalContactNames.get(i).equals(internalContactNames.get(i)) ||
                                                    !fInternalContactExtns.get(i).equals(internalContactExtns.get(i)) ||
                                                    !fInternalContactIdx.get(i).equals(internalContactIdx.get(i)) ||
                                                    !fInternalContactType.get(i).equals(internalContactType.get(i))) {
                                                bInternalChangeIdx = true;
                                                Log.e("SoftphoneDialog", "Change " + fInternalContactExtns.get(i) + "  " +internalContactExtns.get(i));
                                                DBG_LOG("Change " + fInternalContactExtns.get(i) + "  " +internalContactExtns.get(i));
                                                break;
                                            }
                                            if (!SoftPhoneApplication.bContactPicSupport) continue;
                                            if (!fInternalContactPics.get(i).equals(internalContactPics.get(i))) {
                                                bInternalChangeIdx = true;
                                                Log.e("SoftphoneDialog", "Change " + fInternalContactExtns.get(i) + "  " +internalContactExtns.get(i));
                                                DBG_LOG("Change " + fInternalContactExtns.get(i) + "  " +internalContactExtns.get(i));

                                                break;
                                            }
                                        }
                                    }else
                                        bInternalChangeIdx = true;
                                    contactsem.release();
                                    wsSendStr(wsCheckGroupVMs());
                                } catch (Exception ex) {
                                    Log.e("WEBS", "got JSON exc GETCONTACTS2_AJAXID " + ex);
                                    DBG_LOG("got JSON exc GETCONTACTS2_AJAXID " + ex);
                                }
                                break;
                            case 1306://GETSYSTEM_TZ
                                try {
                                    JSONObject jsonObject1 = servResponse.getJSONObject("wsAjax");
                                    sTZ = jsonObject1.getString("value");
                                    if(SoftPhoneApplication.bLog4){
                                        Log.e("SoftphoneDialog", "system tz "+ sTZ);
                                        DBG_LOG("system tz "+ sTZ);
                                    }

                                    // Without MSN support the chain either goes on to DIV (when
                                    // settings are pending) or ends. bCheckGroups is cleared in
                                    // both cases.
                                    if(!SoftPhoneApplication.bMSNSupport) {
                                        if (SoftPhoneApplication.bCheckSettings)
                                            wsSendStr(wsGetDIV());
                                        else {
                                            iWsConnCount = 0;
                                            bWaitRx = false;
                                        }
                                        SoftPhoneApplication.bCheckGroups=false;
                                        return;
                                    }
                                    wsSendStr(wsGetMSN());
                                } catch (Exception ex) {
                                    Log.e("WEBS", "got JSON exc GETSYSTEM_TZ_AJAXID " + ex);
                                    DBG_LOG("got JSON exc GETSYSTEM_TZ_AJAXID " + ex);
                                }
                                break;

                            case 1307://GET_MSN
                                try {
                                    MSNIdx.clear();
                                    MSNName.clear();
                                    MSNNumber.clear();

                                    JSONArray wsAjax = servResponse.getJSONArray("wsAjax");
                                    for (int i = 0; i < wsAjax.length(); i++) {
                                        JSONObject wsAjaxObject = wsAjax.getJSONObject(i);
                                        String msn_number = wsAjaxObject.getString("number");
                                        // Records with an empty number are skipped. All three MSN
                                        // lists are added to together so their indices stay
                                        // aligned.
                                        if(msn_number.length() > 0) {
                                            MSNIdx.add(String.valueOf(wsAjaxObject.getInt("idx")));
                                            MSNName.add(wsAjaxObject.getString("name"));
                                            MSNNumber.add(wsAjaxObject.getString("number"));
                                        }
                                    }
                                    if (SoftPhoneApplication.bCheckSettings)
                                        wsSendStr(wsGetDIV());
                                    else {
                                        iWsConnCount = 0;
                                        bWaitRx = false;
                                    }
                                } catch (Exception ex) {
                                    Log.e("WEBS", "got JSON exc GET_MSN_AJAXID " + ex);
                                    DBG_LOG("got JSON exc GET_MSN_AJAXID " + ex);
                                }
                                // bCheckGroups is cleared even when the MSN reply failed to parse.
                                SoftPhoneApplication.bCheckGroups=false;
                                break;

                            case 1400://GETCHAT
                                jsonArray = servResponse.getJSONArray("wsAjax");
                                if(readWebsocketChatMsg(jsonArray,false)) {
                                    Collections.sort(SoftPhoneApplication.chatMsgs,new ChatSorter());
                                // The chat view is flagged here only when no member load is in
                                // progress. Otherwise the GETCHATMEMBERS case flags it when that
                                // load ends.
                                if (softphoneDiaActivity != null && iLoadChatMembers == -1)
                                    softphoneDiaActivity.flagChatActivity(lChatCount);

                                if (iLoadConvId == 0) {
                                    // This writes the same five-line layout the cache reader
                                    // expects: revision, name, extension, chat idx, then the raw
                                    // message array. The file is overwritten, not appended. It is
                                    // written only when iLoadConvId is 0.
                                    File file = new File(context.getFilesDir(), SoftPhoneApplication.chatsFile);
                                    try {
                                        BufferedWriter writer = new BufferedWriter(new FileWriter(file, false));
                                        try {
                                            writer.write(SoftPhoneApplication.chatsRev);
                                            writer.newLine();
                                            writer.write(SoftPhoneApplication.sMyName);
                                            writer.newLine();
                                            writer.write(SoftPhoneApplication.sMyExtn);
                                            writer.newLine();
                                            writer.write(SoftPhoneApplication.spgidx);
                                            // The chat idx is set to this device's idx at the
                                            // moment the cache is written, so a later reload
                                            // attributes the cache to this device.
                                            SoftPhoneApplication.sChatIdx = SoftPhoneApplication.spgidx;
                                            writer.newLine();
                                            writer.write(jsonArray.toString());
                                            writer.flush();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        writer.close();
                                    } catch (IOException e) {
                                            e.printStackTrace();
                                    }
                                        Log.e("SoftphoneDialog", "Chats write...");
                                        DBG_LOG("Chats write...");

                                }

                                } else if (softphoneDiaActivity != null) {
                                    softphoneDiaActivity.flagChatActivity(-1L);
                                }

                                // Each reply clears only one of the two load flags, with
                                // bLoadChat0 first. A second reply is needed to clear bLoadChat
                                // when both were set.
                                if (bLoadChat0)
                                    bLoadChat0 = false;
                                else
                                    bLoadChat = false;

                                iWsConnCount = 0;
                                bWaitRx = false;
                                break;
                            // The default sits between the cases, but a switch picks by value, so
                            // its position has no effect.
                            default:
                                if (SoftPhoneApplication.bLog4) {
                                    Log.e("WEBS", "bad iReqId " + iReq);
                                    DBG_LOG("bad iReqId " + iReq);
                                }
                                break;
                            // These replies carry nothing to parse; they only end the chain.
                            case 1401:
                            case 1402:
                            case 1403:
                            case 1407:
                            case 1408:
                            case 1409:
                                iWsConnCount = 0;
                                bWaitRx = false;
                                break;
                            case 1404://GETCHATCOUNT
                                bLoadChatCount = false;
                                jsonObject = servResponse.getJSONObject("wsAjax");
                                long iCount = jsonObject.getInt("numberUnreadTotal");

                                // An lChatCount of -1 means no earlier count, so the first reply
                                // never plays the tone. The tone plays only when the unread total
                                // goes up.
                                if(lChatCount != -1 && iCount > lChatCount) {
                                    if(SoftPhoneApplication.bLog8){
                                        Log.e("WEBS", "ChatCount update tone "+iCount+" "+lChatCount);
                                    }
                                    StartStopTone(100);
                                }

                                lChatCount = iCount;

                                iWsConnCount = 0;
                                bWaitRx = false;
                                break;
                            case 1405://GETCHATMEMBERS
                                jsonArray = servResponse.getJSONArray("wsAjax");
                                // A null first element means the server has no such conversation.
                                // All chat state and the cache are dropped, and, when chat is
                                // supported, a full reload of count, messages and members from
                                // index 0 is scheduled.
                                if(jsonArray.isNull(0)){
                                    Log.e("WEBS", "Failed to load convid - delete cache");
                                    DBG_LOG("Failed to load convid - delete cache");
                                    SoftPhoneApplication.getAppContext().delete_chat_cache();
                                    SoftPhoneApplication.chatMsgs.clear();
                                    SoftPhoneApplication.newChatMsgs.clear();
                                    SoftPhoneApplication.chatConvs.clear();
                                    if(SoftPhoneApplication.bChatSupport) {

                                        bLoadChatCount = true;

                                        bLoadChat = true;

                                        iLoadChatMembers = 0;
                                    }
                                    iWsConnCount = 0;
                                    bWaitRx = false;
                                    return;
                                }
                                jsonObject = jsonArray.getJSONObject(0);
                                int convId = jsonObject.getInt("converseId");
                                int convType = jsonObject.getInt("Ty_converseType");
                                String description = jsonObject.getString("description");
                                String number = jsonObject.getString("number");
                                String image = jsonObject.getString("image");
                                String convTitle = jsonObject.getString("name");

                                JSONArray jsonArray1 = jsonObject.getJSONArray("members");
                                for(int i = 0; i < jsonArray1.length();i++){
                                    JSONObject jsonObject1 = jsonArray1.getJSONObject(i);
                                    String member = jsonObject1.getString("member");
                                    String admin = jsonObject1.getString("admin");

                                    // The conversation with the matching id is ticked as answered.
                                    // bSaveChatMembers is set only when addMember reports a
                                    // change.
                                    for(int y = 0;y < SoftPhoneApplication.chatConvs.size();y++){
                                        if(SoftPhoneApplication.chatConvs.get(y).getConvId() == convId){
                                            SoftPhoneApplication.chatConvs.get(y).setTick(true);
                                            if(SoftPhoneApplication.chatConvs.get(y).addMember(member,convTitle,image,convType,description,number,admin)) {
                                                if (SoftPhoneApplication.bLog8)
                                                    Log.e("IM", "Add Conv " + SoftPhoneApplication.chatConvs.get(y).toString());
                                                bSaveChatMembers = true;
                                            }
                                            break;
                                        }
                                    }
                                }


                                // iLoadChatMembers walks chatConvs one reply at a time. A null
                                // request from wsLoadChatMembers ends the walk at -1 without
                                // ending the chain flags.
                                iLoadChatMembers++;
                                if(iLoadChatMembers < SoftPhoneApplication.chatConvs.size()){
                                    String wsReq;
                                    wsReq = wsLoadChatMembers();
                                    if(wsReq == null) {
                                        iLoadChatMembers = -1;
                                        return;
                                    }
                                    wsSendStr(wsReq);
                                    return;
                                }

                                // Any conversation still unticked after the walk causes the same
                                // full drop and reload as a null reply.
                                for(int i = 0; i < SoftPhoneApplication.chatConvs.size();i++) {
                                    if(!SoftPhoneApplication.chatConvs.get(i).getTick()) {
                                        Log.e("WEBS", "Failed to load convid "+SoftPhoneApplication.chatConvs.get(i).getConvId()+" - delete cache");
                                      DBG_LOG("Failed to load convid "+SoftPhoneApplication.chatConvs.get(i).getConvId()+" - delete cache");

                                        SoftPhoneApplication.getAppContext().delete_chat_cache();
                                        SoftPhoneApplication.chatMsgs.clear();
                                        SoftPhoneApplication.newChatMsgs.clear();
                                        SoftPhoneApplication.chatConvs.clear();
                                        if(SoftPhoneApplication.bChatSupport) {

                                            bLoadChatCount = true;

                                            bLoadChat = true;

                                            iLoadChatMembers = 0;
                                        }
                                        iWsConnCount = 0;
                                        bWaitRx = false;
                                        return;
                                    }
                                }
                                iLoadChatMembers = -1;
                                iWsConnCount = 0;
                                bWaitRx = false;
                                if(softphoneDiaActivity != null)
                                    softphoneDiaActivity.flagChatActivity(lChatCount);
                                break;
                            case 1406://CREATECHAT
                                jsonObject = servResponse.getJSONArray("wsAjax").getJSONObject(0);
                                convId = jsonObject.getInt("converseId");
                                // The new conversation id goes to the first pending new message.
                                // An empty newChatMsgs throws into the outer handler.
                                SoftPhoneApplication.newChatMsgs.get(0).setConvId(convId);
                                iWsConnCount = 0;
                                bWaitRx = false;
                                if (softphoneDiaActivity != null)
                                    softphoneDiaActivity.flagChatConvId(convId);
                                break;
                        }
                    } catch (Exception ex) {
                        Log.e("WEBS", "WS got excb " + ex);
                        DBG_LOG("WS got excb " + ex);
                        System.err.println(ex);
                        System.exit(1);
                    }
            }
    }
}
