package dialog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.util.Log;
import com.elronix.softphonelib.ChatConv;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * Most of the state is static and shared by every instance. The constructor resets the connection
 * and flag statics, then loads the contacts, members and chats caches from the app files
 * directory.
 */
public class SoftphoneDialog implements RTP_actionListener, Commandable {
	
	private SoftPhoneActivity				softphoneDiaActivity = null;

	/**
	 * These lists are parallel, so one index refers to the same contact in each. The f-prefixed
	 * lists hold the copy read from the contacts cache file.
	 */
	static public ArrayList<String> internalContactNames, internalContactExtns, internalContactIdx, internalContactType, internalContactPics;
	static public ArrayList<String> fInternalContactIdx, fInternalContactNames, fInternalContactExtns, fInternalContactType, fInternalContactPics;
    static public ArrayList<String> internalContactSelected;
	static public ArrayList<String> MSNIdx, MSNNumber, MSNName;
    static public boolean	 bInternalChangeDB = false;
	static public boolean	 bRegistered, bMuteN;
	static boolean			 bCanChangePayload, bCanPlay, bDTMF, bDTMFSoundThread, bEndPlay, bEndRec, bErrCode;
	static boolean			 bForwardN, bHoldN, bLoadGif, bMessageN, bMicMute, bParkN, bRedialN, bRingOnAllDevices;
	static boolean			 bRxOnly, bSendFunKey, bShowIPSetDlg, bUsbPhoneOpen, bUsbTone;
	static byte[]			 flashLCDMsg, rBuffer;
	static int				 iMicID, iServerActiveIp, iSpeakerID;
	static Socket			 pbxSocket;
	static public SocketChannel pbxSocketChannel;
	static ByteArrayInputStream	 sockin;
	static ByteArrayOutputStream sockout;
	
	public static Vibrator	vibrateManager;
	public static Semaphore chatsem = new Semaphore(1, true);
	final int 	chat_NEW = 1;
	final int 	chat_TYPING = 2, 
				chat_NOTTYPING = 3, 
				chat_READ = 4, 
				chat_NEXTREAD = 5, 
				chat_DELETED = 6,
				chat_NEXTDELETED = 7,
				chat_NEW_THREAD = 8,
				chat_UPDATE = 9;
	/**
	 * This is indexed by chat state value. Index 0 is chat_IDLE, so chat_NEW = 1 maps to
	 * "chat_NEW". The order must follow the chat_ constants.
	 */
	private final String[] iSendStateString = {"chat_IDLE","chat_NEW","chat_TYPING", "chat_NOTTYPING", "chat_READ", "chat_NEXTREAD", "chat_DELETED", "chat_NEXTDELETED", "chat_NEW_THREAD", "chat_UPDATE"};
	int iDialState = -1;
	/**
	 * The codes are not contiguous: digit 0 is 10, and 16 and 18 are unused.
	 */
	final int 		TX_DIGIT_1 = 1,
				TX_DIGIT_2 = 2, 
				TX_DIGIT_3 = 3, 
				TX_DIGIT_4 = 4, 
				TX_DIGIT_5 = 5, 
				TX_DIGIT_6 = 6, 
				TX_DIGIT_7 = 7, 
				TX_DIGIT_8 = 8, 
				TX_DIGIT_9 = 9, 
				TX_DIGIT_0 = 10, 
				TX_DIGIT_STAR = 11, 
				TX_DIGIT_HASH = 12, 
				TX_KEY_LEFT = 13, 
				TX_KEY_UP = 14, 
				TX_KEY_RIGHT = 15, 
				TX_KEY_DOWN = 17,  
				TX_KEY_MESSAGE = 19, 
				TX_KEY_MUTE = 20, 
				TX_KEY_REDIAL = 21, 
				TX_KEY_PARK = 22, 
				TX_KEY_FORWARD = 23,  
				TX_KEY_HOLD = 24,
				TX_KEY_L1 = 25, 
				TX_KEY_L2 = 26, 
				TX_KEY_L3 = 27, 
				TX_KEY_L4 = 28, 
				TX_KEY_L5 = 29, 
				TX_KEY_L6 = 30, 
				TX_KEY_P7 = 31, 
				TX_KEY_P8 = 32, 
				TX_KEY_P9 = 33, 
				TX_KEY_P10 = 34, 
				TX_KEY_P11 = 35, 
				TX_KEY_P12 = 36, 
				TX_KEY_P13 = 37,
				TX_KEY_P14 = 38,
				TX_KEY_CONFER = 39,
				TX_KEY_PICKUP = 40;
	
	int	STATUS_MSG_NUMERIC_KEY = 0x20, STATUS_MSG_FUNCTION_KEY = 0x21, STATUS_MSG_MOUSE_KEY = 0x22, APP_SPECIFIC_KEY_PRESSED = 0x25;
	
	final int	CMD_MSG_HEARTBEAT = 0x10;
	final int	CMD_MSG_UPDATE_LCD = 0x12;
	final int	CMD_MSG_HEARTBEAT_II = 0x1c;
	final int	CMD_MSG_START_STOP_RING = 0x31;
	final int	CMD_MSG_MIC_MUTE = 0x45;
	final int	CMD_MSG_START_STOP_TONE = 0x51;
	final int	CMD_MSG_ACTIVATE_VOICE_PATH_SERVER = 0x60;
	final int	CMD_MSG_ACTIVATE_VOICE_PATH_REMOTE = 0x62;
	final int	CMD_MSG_REGISTRATION_RESP = 0x63;
	final int	CMD_MSG_SET_RTP_PORT = 0x64;
	final int	CMD_MSG_CALLING_INFO = 0x84;
	final int	CMD_MSG_APP_MISSED_CALLS_NOTIFY = 0x88;
	
	static ConnectivityManager connectivityManager = null;
	
	static	Thread			recvThread = null, localApiConnThread = null, connectThread = null, recThread = null, wsThread = null, localApiThread = null, contactsThread = null;

	public SoftphoneDialog(Context context) {
		// Every field is set before the cache loading below, because that code can return early.
		CMD_MSG_APP_VOICE_MAILS_NOTIFY = 0x89;
		CMD_MSG_APP_CHAT_NOTIFY = 0x8A;
		CMD_MSG_APP_SEND_STATE = 0x8B;
		CMD_MSG_APP_SEND_LED = 0x8C;
		CMD_MSG_APP_CONTACTS_UPDATE = 0x8D;
		CMD_MSG_GET_PUSH_DATA = 0x8E;
		CMD_MSG_APP_DEBUG_REQUEST = 0x8F;
		MAX_LOGFILE_LENGTH = 512000;
		mediaPlayer = null;
		softphoneSvc = null;
		rtpSession = null;
		bSessionActive = false;
		iMaxDigits = 20;
		sampleRateInHz = 8000;
		iDigitDelay = 0;
		iDigitWriteIndex = 0;
		iDigitReadIndex = 0;
		partMsg = null;
		partEncMsg = null;
		iRetransmits = 0;
		iMissedCalls = 0;
		lVoiceMails = 0L;
		ws = null;
		pbxidx = null;
		versidx = null;
		bCacheUpdate = false;
		iBufSize = 160;
		iNumOutSoundBufs = 45;
		iWaitOutSoundBufs = 2;
		iJitterBufSize = 15;
		iJitterBufExtra = 20;
		outSoundInPtr = 0;
		// This is the index just before outSoundInPtr in the ring of iNumOutSoundBufs buffers:
		// with 45 buffers it is 44. It must be set after iNumOutSoundBufs.
		outSoundInPtrMinus1 = iNumOutSoundBufs - 1;
		outSoundOutPtr = 0;
		spkrTime = 0L;
		spkrTime0 = 0L;
		lastPlayTime = 0L;
		lastPlayTime0 = 0L;
		lastSendTime = 0L;
		lastSendTime0 = 0L;
		startThreadTime = 0L;
		endThreadTime = 0L;
		tweakThreadTime = 0L;
		rtpRxTime = 0L;
		lastRtpRxTime = 0L;
		rtp_dump = 0;
		rtp_early = 0;
		rtp_late = 0;
		rtp_skip = 0;
		rtp_resync = 0;
		rtp_full = 0;
		rtp_ovr = 0;
		spkr_drop = 0;
		dry_drop = 0;
		last_print_odiff = 0;
		jPlay = 0;
		jloPlay = 0;
		thread_max = 0L;
		audioRecord = null;
		stateString = new String[] {"ST_NULL_IDLE", "ST_NULL_BOOKED", "ST_INITIATED_DIALTONE", "ST_INITIATED_DIALLING", "ST_QUEUED", "ST_CONNECTED", "ST_ALERTING_OFFERED", "ST_ALERTING_RINGING", "ST_ALERTING_ENTERING_DISTRIBUTION","ST_FAIL_BUSY","ST_FAIL_SPECIAL_INFO", "ST_HOLD", "ST_MENU", "ST_ONHOOK_DIALLING"};
		rtpsem = new Semaphore(1, true);
		mediasem = new Semaphore(1, true);
		ringersem = new Semaphore(1, true);
		stopPathTimer = new StopPathTimerTask();
		audioTimer = new AudioTimerTask();
		sendLogfileTimer = new SendLogfileTask();
		rtpSessionIp = "";
		rtpSessionPort = -1;
		afdChangeListener = new AFDChangeListener();
		this.context = context;

		pbxSocket = null;
		pbxSocketChannel = null;
		sockout = null;
		sockin = null;
		rBuffer = new byte[1024];
		bRegistered = false;
		// "connectivity" and "vibrator" are the values of Context.CONNECTIVITY_SERVICE and
		// Context.VIBRATOR_SERVICE.
		connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
		vibrateManager = (Vibrator) context.getSystemService("vibrator");
		bEndPlay = false;
		bEndRec = false;
		flashLCDMsg = new byte[] {0, 0, 0, 0, 0};
		bErrCode = false;
		recvThread = null;
		localApiConnThread = null;
		connectThread = null;
		wsThread = null;
		recThread = null;
		contactsThread = null;
		bCanPlay = true;
		bMicMute = false;
		bDTMF = false;
		bDTMFSoundThread = false;
		bUsbPhoneOpen = false;
		bUsbTone = true;
		bLoadGif = true;
		bShowIPSetDlg = false;
		bSendFunKey = true;
		bCanChangePayload = false;
		bRxOnly = false;
		bRingOnAllDevices = false;
		iServerActiveIp = 0;
		iMicID = 0;
		iSpeakerID = 0;
		localApiThread = null;
		bMessageN = true;
		bMuteN = false;
		bRedialN = true;
		bParkN = true;
		bForwardN = true;
		bHoldN = true;

		// There are 20 slots, matching iMaxDigits, and the loop below uses the literal 20, so both
		// must change together. A value of -1 marks an empty slot.
		iDigits = new int[20];

		for (int i = 0; i < 20; i++)
			iDigits[i] = -1;

		iDigitDelay = 0;
		oboeInit();

		// The lists are static, so they are created only on the first construction. Later
		// instances reuse them as they are.
		if (internalContactIdx == null) {
			internalContactNames = new ArrayList<>();
			internalContactExtns = new ArrayList<>();
			internalContactIdx = new ArrayList<>();
			internalContactType = new ArrayList<>();
			internalContactPics = new ArrayList<>();
			internalContactSelected = new ArrayList<>();
		}

		if (fInternalContactIdx == null) {
			fInternalContactIdx = new ArrayList<>();
			fInternalContactNames = new ArrayList<>();
			fInternalContactExtns = new ArrayList<>();
			fInternalContactType = new ArrayList<>();
			fInternalContactPics = new ArrayList<>();
		}

		if (MSNIdx == null) {
			MSNIdx = new ArrayList<>();
			MSNNumber = new ArrayList<>();
			MSNName = new ArrayList<>();
		}

		// contacts cache: revision line, then index, name, extn, type and pic per contact
		try {
			File			aFile = new File(context.getFilesDir(), SoftPhoneApplication.contactsFile);
			BufferedReader	fl = new BufferedReader(new FileReader(aFile));
			String			sRev = fl.readLine();

			// A missing or different revision line, including an empty file, discards the cache
			// and sets bCacheUpdate. Setting fl to null skips the parse.
			if (sRev == null || !sRev.equals(SoftPhoneApplication.contactsRev)) {
				fl.close();
				aFile.delete();
				bCacheUpdate = true;
				fl = null;
			}

			if (fl != null) {
				// After n complete records iRecord is n - 1, so the log below prints the record
				// count as iRecord + 1.
				int iRecord = -1;	// last complete record, -1 when the cache is unusable

				while (true) {
					String sIdx = fl.readLine();

					if (sIdx == null) {
						if (SoftPhoneApplication.bLog)
							Log.e("SoftphoneDialog", "Contacts Read " + (iRecord + 1));
						break;
					}

					// Each field is appended before the next line is checked, so a truncated
					// record leaves the lists at different lengths. They are cleared together
					// below when that happens.
					fInternalContactIdx.add(sIdx);

					String sName = fl.readLine();

					if (sName == null) {
						Log.e("SoftphoneDialog", "Contacts Read Name Error " + iRecord);
						iRecord = -1;
						break;
					}

					fInternalContactNames.add(sName);

					String sExtn = fl.readLine();

					if (sExtn == null) {
						Log.e("SoftphoneDialog", "Contacts Read Extn Error " + iRecord);
						iRecord = -1;
						break;
					}

					fInternalContactExtns.add(sExtn);

					String sType = fl.readLine();

					if (sType == null) {
						Log.e("SoftphoneDialog", "Contacts Read Type Error " + iRecord);
						iRecord = -1;
						break;
					}

					fInternalContactType.add(sType);

					String sPic = fl.readLine();

					if (sPic == null) {
						Log.e("SoftphoneDialog", "Contacts Read Pic Error " + iRecord);
						iRecord = -1;
						break;
					}

					fInternalContactPics.add(sPic);
					iRecord++;
				}

				fl.close();

				// iRecord is also still -1 when the file holds only the revision line, so an empty
				// contacts cache is treated as unusable and deleted.
				if (iRecord == -1) {
					aFile.delete();
					fInternalContactIdx.clear();
					fInternalContactNames.clear();
					fInternalContactExtns.clear();
					fInternalContactType.clear();
					fInternalContactPics.clear();
					Log.e("SoftphoneDialog", "No load DB");
					DBG_LOG("No load DB");
				}
				else {
					// The five file lists are the same length here, because every record read to
					// the end. Each contact starts unselected with "0".
					int iSize = fInternalContactIdx.size();

					for (int i = 0; i < iSize; i++) {
						internalContactNames.add(fInternalContactNames.get(i));
						internalContactExtns.add(fInternalContactExtns.get(i));
						internalContactIdx.add(fInternalContactIdx.get(i));
						internalContactType.add(fInternalContactType.get(i));
						internalContactPics.add(fInternalContactPics.get(i));
						internalContactSelected.add("0");
					}

					bInternalChangeDB = true;

					if (SoftPhoneApplication.bLog) {
						Log.e("SoftphoneDialog", "Cache load users DB");
						DBG_LOG("Cache load users DB");
					}
				}
			}
		} catch (IOException e) {
			Log.e("SoftphoneDialog", "Read fContacts Exc " + e);
			// A missing contacts file also lands here, since FileReader throws
			// FileNotFoundException, an IOException. The chat cache is then deleted and the
			// constructor returns without reading the members or chats caches.
			SoftPhoneApplication.getAppContext().delete_chat_cache();
			return;
		}

		// The members and chats caches are read only when the contacts cache loaded. This flag is
		// static and nothing here clears it, so it can still be true from an earlier construction.
		if (!bInternalChangeDB) {
			SoftPhoneApplication.getAppContext().delete_chat_cache();
			return;
		}

		// members cache: revision line, then per conversation id, name, image, type, description,
		// number, member count and two lines per member
		try {
			File			aFile = new File(context.getFilesDir(), SoftPhoneApplication.membersFile);
			BufferedReader	fl = new BufferedReader(new FileReader(aFile));
			String			sRev = fl.readLine();

			if (sRev == null || !sRev.equals(SoftPhoneApplication.membersRev)) {
				fl.close();
				aFile.delete();
				bCacheUpdate = true;
				fl = null;
			}

			if (fl != null) {
				int iRecord = -1;	// last complete record, -1 when the cache is unusable

				while (true) {
					String sConv = fl.readLine();

					if (sConv == null) {
						if (SoftPhoneApplication.bLog)
							Log.e("SoftphoneDialog", "Members Read " + (iRecord + 1));
						break;
					}

					int iConvId = Integer.parseInt(sConv);
					String sTName = fl.readLine();

					if (sTName == null) {
						Log.e("SoftphoneDialog", "Members Read sTName Error " + iRecord);
						iRecord = -1;
						break;
					}

					String sImg = fl.readLine();

					if (sImg == null) {
						Log.e("SoftphoneDialog", "Members Read sImg Error " + iRecord);
						iRecord = -1;
						break;
					}

					String sType = fl.readLine();

					if (sType == null) {
						Log.e("SoftphoneDialog", "Members Read iType Error " + iRecord);
						iRecord = -1;
						break;
					}

					int iType = Integer.parseInt(sType);
					String sDesc = fl.readLine();

					if (sDesc == null) {
						Log.e("SoftphoneDialog", "Members Read sDesc Error " + iRecord);
						iRecord = -1;
						break;
					}

					String sNumber = fl.readLine();

					if (sNumber == null) {
						Log.e("SoftphoneDialog", "Members Read sNumber Error " + iRecord);
						iRecord = -1;
						break;
					}

					String sLen = fl.readLine();

					if (sLen == null) {
						Log.e("SoftphoneDialog", "Members Read MembersLen Error " + iRecord);
						iRecord = -1;
						break;
					}

					int		iMembers = Integer.parseInt(sLen);
					boolean	bMembsError = false;

					// A conversation with a member count of zero or less is not added, but it
					// still counts as a complete record.
					if (iMembers > 0) {
						// The conversation is added before its members are read. If a member line
						// is missing, the whole fChatConvs list is cleared below.
						ChatConv conv = new ChatConv(iConvId);
						SoftPhoneApplication.fChatConvs.add(conv);

						while (iMembers > 0) {
							String sMember = fl.readLine();

							if (sMember == null) {
								Log.e("SoftphoneDialog", "Members Read Membs Error " + iRecord);
								bMembsError = true;
								break;
							}

							String sMemberInfo = fl.readLine();

							if (sMemberInfo == null) {
								Log.e("SoftphoneDialog", "Members Read Membs Error " + iRecord);
								bMembsError = true;
								break;
							}

							// Every member carries the conversation-wide name, image, type,
							// description and number read above.
							conv.addMember(sMember, sTName, sImg, iType, sDesc, sNumber, sMemberInfo);
							iMembers--;
						}
					}

					if (bMembsError) {
						iRecord = -1;
						break;
					}

					iRecord++;
				}

				fl.close();

				if (iRecord == -1) {
					aFile.delete();
					SoftPhoneApplication.fChatConvs.clear();
					Log.e("SoftphoneDialog", "No load membs DB");
					DBG_LOG("No load membs DB");
				}
				else {
					try {
						// chatConvs is cleared and refilled while chatsem is held. The copy adds
						// the same ChatConv objects that fChatConvs holds.
						chatsem.acquire();

						int iSize = SoftPhoneApplication.fChatConvs.size();
						SoftPhoneApplication.chatConvs.clear();

						for (int i = 0; i < iSize; i++)
							SoftPhoneApplication.chatConvs.add(SoftPhoneApplication.fChatConvs.get(i));

						chatsem.release();
					} catch (InterruptedException e) {
						Log.e("CHAT", "Chat Adapter exception");
					}

					if (SoftPhoneApplication.bLog) {
						Log.e("SoftphoneDialog", "Cache load membs DB");
						DBG_LOG("Cache load membs DB");
					}
				}
			}
		} catch (IOException e) {
			Log.e("SoftphoneDialog", "Read fMembers Exc " + e);
		}

		// chats cache is usable when the revision matches and four more lines follow
		try {
			File			aFile = new File(context.getFilesDir(), SoftPhoneApplication.chatsFile);
			BufferedReader	fl = new BufferedReader(new FileReader(aFile));
			BufferedReader	chatReader = null;
			String			sRev = fl.readLine();

			if (sRev != null && sRev.equals(SoftPhoneApplication.chatsRev)) {
				chatReader = fl;
			}
			else {
				fl.close();
				aFile.delete();
				bCacheUpdate = true;
			}

			if (chatReader != null) {
				// Only the presence of four lines after the revision is checked, and their
				// contents are ignored. bChatFile is set only when all four exist, otherwise the
				// file is deleted.
				String sLine = chatReader.readLine();

				if (sLine != null)
					sLine = chatReader.readLine();

				if (sLine != null)
					sLine = chatReader.readLine();

				if (sLine != null)
					sLine = chatReader.readLine();

				if (sLine != null)
					SoftPhoneApplication.bChatFile = true;

				chatReader.close();

				if (sLine == null)
					aFile.delete();
			}
		} catch (IOException e) {
			Log.e("SoftphoneDialog", "Read fChats Exc " + e);
		}
	}
}
