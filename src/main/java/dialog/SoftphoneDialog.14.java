package dialog;
import android.content.Context;
import android.util.Log;
import com.google.gson.JsonParser;
import com.elronix.softphonelib.ChatSorter;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import com.neovisionaries.ws.client.WebSocket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class SoftphoneDialog implements RTP_actionListener, Commandable {
	
    public String pbxidx;
    public String versidx;
    private SoftPhoneActivity softphoneDiaActivity;
	public static boolean bRegistered = false;
	public static boolean bInternalChangeIdx = false;
	public static boolean bInternalChangeDB = false;
	public static ArrayList<String> fInternalContactIdx;
	public static ArrayList<String> fInternalContactNames;
	public static ArrayList<String> fInternalContactExtns;
	public static ArrayList<String> fInternalContactType;
	public static ArrayList<String> fInternalContactPics;
	public static boolean bUsersChange = false;
	public static boolean bClearMissedCalls = false;
	public static boolean bSetDivSettings = false;
	public static boolean bSetDnaSettings = false;
	public static boolean bSetDobSettings = false;
	public static boolean bSetDND = false;
	public static boolean bSetCLI = false;
	public static boolean bSaveChatMembers = false;
	public static int iLoadChatMembers = -1;
	public static boolean bCheckGroupVMs = false;
	public static long lWsSettingsDelay = 0;
    public static SocketChannel pbxSocketChannel;
	private WebSocket ws;
	Context context;
	static boolean bWSThreadEnable;

    private class WSThread implements Runnable {
    	final int GETGROUP_AJAXID = 1000;
    	final int GETVERSION_AJAXID = 1001;
		final int GETGROUPVMS_AJAXID = 1002;
		final int GETSYSTEMDETAILS_AJAXID = 1003;
		final int GETGROUPDETAILS_AJAXID = 1004;
    	
    	final int CLEARMISSED_AJAXID = 1100;
    	final int CHECKMISSED_AJAXID = 1101;
    	final int CHECKMISSED0a_AJAXID = 1102;
    	final int CHECKMISSED0b_AJAXID = 1103;
    	final int CHECKMISSED1_AJAXID = 1104;
    	final int CHECKMISSED2_AJAXID = 1105;
		final int GETDELETE_AJAXID = 1106;
		final int SETDIV_AJAXID = 1200;
    	final int SETDNA_AJAXID = 1201;
    	final int SETDOB_AJAXID = 1202;
    	final int SETDNATIME_AJAXID = 1203;
		final int SETCLI_AJAXID = 1204;
		final int GETCLI_AJAXID = 1205;
		final int GETDNATIME_AJAXID = 1206;
		final int GETDIV_AJAXID = 1207;
		final int GETDNA_AJAXID = 1208;
		final int GETDOB_AJAXID = 1209;
		final int SETDND_AJAXID = 1210;
		final int GETDND_AJAXID = 1211;
		final int GETDIALCODES_AJAXID = 1300;
		final int GETINTERNALADDRESS_AJAXID = 1301;
		final int GETINTERNALVERIFY_AJAXID = 1302;
		final int GETIMPLICITDIAL_AJAXID = 1303;
		final int GETCONTACTS_AJAXID = 1304;
		final int GETCONTACTS2_AJAXID = 1305;
		final int GETSYSTEM_TZ_AJAXID = 1306;
		final int GET_MSN_AJAXID = 1307;
		final int GETCHAT_AJAXID = 1400;
		final int SENDCHAT_AJAXID = 1401;
		final int STARTCHAT_AJAXID = 1402;
		final int STOPCHAT_AJAXID = 1403;
		final int GETCHATCOUNT_AJAXID = 1404;
		final int GETCHATMEMBERS_AJAXID = 1405;
		final int CREATECHAT_AJAXID = 1406;
		final int DELCHAT_AJAXID = 1407;
		final int READCHAT_AJAXID = 1408;
		final int UPDATECHAT_AJAXID = 1409;
		int iExceptionCount = 0;
		int iWsConnCount = 0;
		boolean bWaitRx = false;
		final int MAX_CONNECTING_COUNT = 10;
		String sSplitJSON = null;
		long lChatCount = -1;
		private JsonParser parser;

    	private WSThread() {
    		parser = new JsonParser();
		}

		@Override
		public void run() {
			bWSThreadEnable = true;
			Log.e("SoftphoneDialog", "new WSThread");
			DBG_LOG("new WSThread");
			while(bWSThreadEnable) {
				// Non-short-circuit | is used, so every flag is read on each pass; the result is
				// true if any settings change is pending.
				boolean bChangeSettings = bSetDivSettings | bSetDnaSettings | bSetDobSettings | bSetCLI;
				bChangeSettings |= bSetDND;
				boolean bCheckSettings = SoftPhoneApplication.bCheckGroups | SoftPhoneApplication.bCheckSettings | bCheckGroupVMs
										| bClearMissedCalls;
				bCheckSettings |= SoftPhoneActivity.bCheckDelete;
				// The websocket is driven only while connection state is 5, registration holds,
				// the channel exists and there is something to do. Any other pass falls to the
				// else branch.
				if(SoftPhoneActivity.iConnectionState == 5 &&
					(SoftPhoneApplication.bActivityActive || SoftPhoneApplication.bFirstStart || bChangeSettings || bCheckSettings ||
						SoftPhoneApplication.bCheckMissedCalls || SoftPhoneApplication.bChatActive) && bRegistered &&
						pbxSocketChannel != null && iExceptionCount < 5) {
						if(SoftPhoneActivity.apps != null) {
							if(ws == null) {
								if(SoftPhoneApplication.bLog4) {
									Log.e("SoftphoneDialog", "websocket starting clrMis " + bClearMissedCalls + " chkMis " + SoftPhoneApplication.bCheckMissedCalls +
										" chgSet " + bChangeSettings + " chkSet " + SoftPhoneApplication.bCheckSettings + " chkGrp " + SoftPhoneApplication.bCheckGroups +
										" chkVMs " + bCheckGroupVMs);
									DBG_LOG("websocket starting clrMis " + bClearMissedCalls + " chkMis " + SoftPhoneApplication.bCheckMissedCalls +
										" chgSet " + bChangeSettings + " chkSet " + SoftPhoneApplication.bCheckSettings + " chkGrp " + SoftPhoneApplication.bCheckGroups +
										" chkVMs " + bCheckGroupVMs);
								}
								// The counter restarts for each new websocket.
								startWebsocket();
								iWsConnCount = 0;
							}
							else {
								iWsConnCount++;
								// With one pass per second, 10 passes is about 10 s since the
								// websocket started. Past that, bWaitRx is cleared on every pass,
								// so checkWebsocket runs again even if no reply arrived.
								if(iWsConnCount >= MAX_CONNECTING_COUNT && bWaitRx) {
									if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog2 || SoftPhoneApplication.bLog4) {
										Log.e("SoftphoneDialog", "kickstart websockets");
										DBG_LOG("kickstart websockets");
									}
									bWaitRx = false;
								}
								if(SoftPhoneApplication.bLog4) {
									Log.e("WEBS", "ws " + iWsConnCount + " (" + bWaitRx + ")");
									DBG_LOG("ws " + iWsConnCount + " (" + bWaitRx + ")");
								}
								if(!bWaitRx) checkWebsocket();
							}
						}
				}
				else {
					// The websocket is torn down only when registration or the channel is lost.
					// The cached indices are cleared with it, so the next connection starts
					// without them.
					if(ws != null && (!bRegistered || pbxSocketChannel == null)) {
						ws.disconnect();
						ws = null;
						SoftPhoneApplication.spgidx = null;
						pbxidx = null;
						versidx = null;
					}
					iExceptionCount++;
					// iExceptionCount is reset at 5, so the offline branch tries the chat cache
					// about every fifth pass, roughly every 5 s.
					if(iExceptionCount >= 5) {
						iExceptionCount = 0;
						// cache load chats here
						if(SoftPhoneApplication.bChatSupport && !bRegistered && pbxSocketChannel == null && SoftPhoneApplication.chatMsgs.size() == 0 &&
								SoftPhoneApplication.bChatFile) {
							try {
								File chatdatafile = new File(context.getFilesDir(), SoftPhoneApplication.chatsFile);
								FileReader chatdatafileReader = new FileReader(chatdatafile);
								BufferedReader chatdatafileBufferedReader = new BufferedReader(chatdatafileReader);
								// File layout is revision, name, extension, chat index, then one
								// line holding a JSON array of messages. Cached values fill only
								// fields that are still null, so live values are never
								// overwritten.
								String s = chatdatafileBufferedReader.readLine();			// chat revision
								String spName = chatdatafileBufferedReader.readLine();		// my name
								if(SoftPhoneApplication.sMyName == null) {
									SoftPhoneApplication.sMyName = spName;
									Log.e("WEBS", "cached name " + SoftPhoneApplication.sMyName + " rev " + s);
								}
								String spExtn = chatdatafileBufferedReader.readLine();		// my Extn
								if(SoftPhoneApplication.sMyExtn == null) {
									SoftPhoneApplication.sMyExtn = spExtn;
									Log.e("WEBS", "cached extn " + SoftPhoneApplication.sMyExtn);
								}
								String spChatIdx = chatdatafileBufferedReader.readLine();	// my Chat idx
								if(SoftPhoneApplication.sChatIdx == null) {
									SoftPhoneApplication.sChatIdx = spChatIdx;
									Log.e("WEBS", "cached chat idx " + SoftPhoneApplication.sChatIdx);
								}
								String sChLine = chatdatafileBufferedReader.readLine();
								chatdatafileBufferedReader.close();
								// readLine returns null at end of file, so a file without the
								// fifth line is deleted.
								if(sChLine == null) {
									chatdatafile.delete();
									Log.e("SoftphoneDialog", "No load chats DB");
									DBG_LOG("No load chats DB");
								}
								else
								{
									if(SoftPhoneApplication.bLog) {
										Log.e("SoftphoneDialog", "Cache load chats DB");
										DBG_LOG("Cache load chats DB");
									}
									try {
										JSONArray jArr = new JSONArray(sChLine);
										if(readWebsocketChatMsg(jArr, true)) {
											// Messages are sorted and the activity notified only
											// when readWebsocketChatMsg reports true.
											Collections.sort(SoftPhoneApplication.chatMsgs, new ChatSorter());
											if(softphoneDiaActivity != null) softphoneDiaActivity.flagChatActivity(0L);
											if(SoftPhoneApplication.bLog8) Log.e("WEBS", "cache reload chat");
										}
									} catch (JSONException je) {
										Log.e("WEBS", "got JSON excD " + je);
										DBG_LOG("got JSON excD " + je);
									}
								}
							} catch (IOException me) {
								Log.e("SoftphoneDialog", "Read fChats Exc " + me);
							}
						}
					}
				}
				if(lWsSettingsDelay > 0) {
					// Once 4000 ms have passed since lWsSettingsDelay was set, both check flags
					// are forced off so the loop stops waiting on them. The delay is reset only if
					// one of them was still set.
					if((System.currentTimeMillis() - lWsSettingsDelay) >= 4000) {
						if(SoftPhoneApplication.bCheckSettings || SoftPhoneApplication.bCheckGroups) {
							SoftPhoneApplication.bCheckSettings = false;
							SoftPhoneApplication.bCheckGroups = false;
							lWsSettingsDelay = 0;
							Log.e("SoftphoneDialog", "Force bCheckSettings");
						}
					}
				}
				// settings / groups
				if(!bChangeSettings && !bCheckSettings) {
					if(SoftPhoneActivity.bRecentAdapterCleared) {
						if(!SoftPhoneApplication.bCheckMissedCalls && SoftPhoneActivity.bForeground && !SoftPhoneApplication.bChatActive &&
								softphoneDiaActivity != null) {
							softphoneDiaActivity.updateRecentAdaptor();
						}
					}
					// The contacts file is rewritten only after bInternalChangeIdx is set, while
					// bInternalChangeDB and bUsersChange are clear.
					if(bInternalChangeIdx && !bInternalChangeDB && !bUsersChange) {
						if(!SoftPhoneApplication.bCheckMissedCalls && fInternalContactIdx != null) {
							File contactsFile = new File(SoftphoneDialog.this.context.getFilesDir(), SoftPhoneApplication.contactsFile);
							FileWriter fw = null;
							try {
								// Layout is the revision line, then five lines per contact: idx,
								// name, extn, type, pic. All five lists are indexed by the size of
								// fInternalContactIdx.
								fw = new FileWriter(contactsFile, false);
								BufferedWriter bw = new BufferedWriter(fw);
								bw.write(SoftPhoneApplication.contactsRev);
								bw.newLine();
								for(int ce = 0; ce < fInternalContactIdx.size(); ce++) {
									try {
										bw.write(fInternalContactIdx.get(ce));
										bw.newLine();
										bw.write(fInternalContactNames.get(ce));
										bw.newLine();
										bw.write(fInternalContactExtns.get(ce));
										bw.newLine();
										bw.write(fInternalContactType.get(ce));
										bw.newLine();
										bw.write(fInternalContactPics.get(ce));
										bw.newLine();
										bw.flush();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								bw.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							Log.e("SoftphoneDialog", "Contacts write...");
							DBG_LOG("Contacts write...");
							// This is set even when the write threw, so the same change is not
							// written again on the next pass.
							bInternalChangeDB = true;
						}
					}
					// The members file is written only while iLoadChatMembers holds its initial -1
					// and conversations exist.
					if(bSaveChatMembers && iLoadChatMembers == -1 && SoftPhoneApplication.chatConvs != null) {
						File membersFile = new File(SoftphoneDialog.this.context.getFilesDir(), SoftPhoneApplication.membersFile);
						FileWriter fw = null;
						try {
							fw = new FileWriter(membersFile, false);
							BufferedWriter bw = new BufferedWriter(fw);
							// Layout is the revision line, then per conversation: id, name, image,
							// type, description, number and member count, followed by count pairs
							// of dev and admin lines.
							bw.write(SoftPhoneApplication.membersRev);
							bw.newLine();
							for (int ce = 0; ce < SoftPhoneApplication.chatConvs.size(); ce++) {
								try {
									bw.write(Integer.toString(SoftPhoneApplication.chatConvs.get(ce).getConvId()));
									bw.newLine();
									bw.write(SoftPhoneApplication.chatConvs.get(ce).getTName());
									bw.newLine();
									bw.write(SoftPhoneApplication.chatConvs.get(ce).getImage());
									bw.newLine();
									bw.write(Integer.toString(SoftPhoneApplication.chatConvs.get(ce).getType()));
									bw.newLine();
									bw.write(SoftPhoneApplication.chatConvs.get(ce).getDescription());
									bw.newLine();
									bw.write(SoftPhoneApplication.chatConvs.get(ce).getNumber());
									bw.newLine();
									int iMbCnt = SoftPhoneApplication.chatConvs.get(ce).getMembersDevSize();
									// The count line is written even when it is 0, so a reader
									// knows how many pairs follow.
									bw.write(Integer.toString(iMbCnt));
									bw.newLine();
									if(iMbCnt > 0) {
										for(int me = 0; me < iMbCnt; me++) {
											bw.write(SoftPhoneApplication.chatConvs.get(ce).getMembersDev(me));
											bw.newLine();
											bw.write(SoftPhoneApplication.chatConvs.get(ce).getMembersAdmin(me));
											bw.newLine();
										}
									}
									bw.flush();
								} catch (IOException e2) {
									e2.printStackTrace();
								}
							}
							bw.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						Log.e("SoftphoneDialog", "Members write...");
						DBG_LOG("Members write...");
						bSaveChatMembers = false;
					}
				}
				// The flag is rechecked so a stop requested during this pass exits without another
				// 1 s sleep.
				if(!bWSThreadEnable) break;
				try {
					// This 1000 ms pause sets the time scale of every pass counter above.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.e("SoftphoneDialog", "exit WSThread");
        }
    }
}
