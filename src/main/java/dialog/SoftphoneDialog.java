package dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.util.Log;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.SoftPhoneService;
import com.elronix.softphonelib.rtp.Session;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import com.neovisionaries.ws.client.WebSocket;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * Most fields are static, so every instance shares the same connection, thread, flag and contact
 * state. Only the fields without static belong to one dialog.
 */
public class SoftphoneDialog implements RTP_actionListener, Commandable
{
	/**
	 * Dialog state codes, contiguous from 0 to 13.
	 */
	public final static int ST_NULL_IDLE = 0;
	public final static int ST_NULL_BOOKED = 1;
	public final static int ST_INITIATED_DIALTONE = 2;
	public final static int ST_INITIATED_DIALLING = 3;
	public final static int ST_QUEUED = 4;
	public final static int ST_CONNECTED = 5;
	public final static int ST_ALERTING_OFFERED = 6;
	public final static int ST_ALERTING_RINGING = 7;
	public final static int ST_ALERTING_ENTERING_DISTRIBUTION = 8;
	public final static int ST_FAIL_BUSY = 9;
	public final static int ST_FAIL_SPECIAL_INFO = 10;
	public final static int ST_HOLD = 11;
	public final static int ST_MENU = 12;
	public final static int ST_ONHOOK_DIALLING = 13;

	/**
	 * These codes are not contiguous: 2 is not assigned among them.
	 */
	static final int APPB_HOLD = 0;
	
	static final int APPB_FLIP = 1;

	static final int APPB_TRANSFER = 3;

	static final int APPB_CONFER = 4;

	static final int APPB_ANSWER = 5;

	static final int APPB_REJECT = 6;
	
	
	public static final byte CONNECTION_MSG = 3;

	public final static int TX_KEY_SPEAKER = 16;
	public final static int TX_KEY_ONHOOK = 18;
	public final static int TX_EXIT_MSG = 72;

	/**
	 * Command codes 104 to 107 and 117 to 122 share one number space with CMD_HF_OFF and CMD_HF_ON
	 * (95, 96), so a new code must not reuse any of these values.
	 */
	public static final int CMD_GREEN = 104;
	public static final int CMD_RED = 105;
	public static final int CMD_SWAP = 106;

	public static final int CMD_REQUEST_CLGINFO = 107;
	public static final int CMD_RESTART_STREAM = 118;
	public static final int CMD_RESTART_RINGING = 119;
	public static final int CMD_BT_ON = 120;
	public static final int CMD_BT_OFF = 121;
	public static final int CMD_DEL_CHAT_NOTIF = 122;
	public static final int CMD_SEND_LOG = 117;

	public static final int BT_Audio_Delay = 600;

	public static final int TONE_DUR = 60;
	public static final int TONE_MAXVOL = 40;

	public static final int CMD_HF_OFF = 95;
	public static final int CMD_HF_ON = 96;

	static boolean bMessageN = false;
	static boolean bForwardN = false;
	static boolean bParkN = false;
	static boolean bRedialN = false;
	static boolean bHoldN = false;
	public static boolean bMuteN = false;

	/**
	 * CANCELLED is 0, not 1. The numeric order differs from the declaration order.
	 */
	public static final int led_NO_DATA                        = 1;
	public static final int led_CANCELLED                      = 0;
	public static final int led_NO_REGISTRATION				   = 2;


	// Chat message types
	static final int chat_IDLE = 0;
	/**
	 * chat_IDLE is a static 0, but these are final instance fields with no initializer. Every
	 * constructor must assign each of them exactly once or the class will not compile.
	 */
	final int chat_NEW;
	final int chat_TYPING;
	final int chat_NOTTYPING;
	final int chat_READ;
	final int chat_NEXTREAD;
	final int chat_DELETED;
	final int chat_NEXTDELETED;
	final int chat_NEW_THREAD;
	final int chat_UPDATE;

	/**
	 * Final reference, assigned once per instance.
	 */
	private final String[] iSendStateString;

	private static final String WS = "WEBS";
	static boolean bEndRec = false;
	static boolean bEndPlay = false;
	public static boolean bLocalApiThreadEnable = false;
	static boolean bRecvThreadEnable = false;
	static boolean bRecThreadEnable = false;
	static boolean bWSThreadEnable;
	static boolean bDTMFSoundThread;
	static boolean bConnectThreadEnable;
	static boolean bContactsThreadEnable;
	static boolean bStreamsRunning = false;
	static boolean bCanPlay = false;
	static boolean bCanChangePayload = false;
	static boolean bErrCode = false;
	public static boolean bVoicemailRequest = false;
	public static boolean bVoicemailCall = false;
	static boolean bMicMute = false;
	public static boolean bShowAccountSettingWebpage = false;

	public static long lAdapterTime0a = 0, lAdapterTime0b = 0, lAdapterTime1 = 0, lAdapterTime2 = 0;
	public static long lWsSettingsDelay;
	
	public static boolean bJitterPlay = false;
	public static boolean bLocalApiThreadRunning = false;
	public static boolean bRecThreadRunning = false;
	public static boolean bPbxSocketConnected = false;
	public static boolean bWebSocketConnected = false;
	public static boolean bDevDisplay = false;
	public static boolean bClearMissedCalls;
	public static boolean bRetryConnection;
	public static boolean bReconnectConnection = false;
	public static boolean bUsersChange = false;
	public static boolean bLoadChatCount;
	public static boolean bCheckGroupVMs = false;
	public static boolean bSetCLI = false;
	public static boolean bSetDobSettings = false;
	public static boolean bSetDivSettings = false;
	public static boolean bSetDnaSettings = false;
	public static boolean bSetDND = false;
	static boolean bLoadGif = false;
	static boolean bUsbTone;
	static boolean bUsbPhoneOpen = false;
	public static boolean bDublineGroupMode = false;
	public static boolean bInternalChangeDB = false;
	public static boolean bInternalChangeIdx = false;
	public static boolean bNetworkChange = false;
	public static boolean bSendChat = false;
	public static boolean bSendLog = false;
	public static boolean bRegistered = false;
	private static boolean bOldActivityActive;
	static boolean isRunning = false;
	public static boolean bCallActive = false;
	public static boolean bAllow96;
	public static boolean bInSettings = false;
	public static boolean bHoldChange = false;
	public static boolean bHeartBeatLock;
	public static boolean bRefreshChatList;
	public static boolean bLoadChat0;
	public static boolean bLoadChat;
	static boolean bRingOnAllDevices;
	static boolean bShowIPSetDlg;
	static boolean bRxOnly;
	static boolean bSendFunKey;
	public static boolean bSaveChatMembers = false;
	public static boolean bGoogleConnected = false;
	public static boolean iRxRestart;

	/**
	 * volatile makes reads and writes of these 64-bit counters atomic and visible across threads.
	 * iRtpTXDPackets is not volatile.
	 */
	public static volatile long iRxPackets = 0;
	public static volatile long iRtpRXDPackets = 0;
	public static long iRtpTXDPackets = 0;

	public static int iCurrentApp = -1;
	public static int iLastNonZeroConnectMessage = 0;
	public static int iLoadConvId;
	public static int iLoadOffset = 0;
	public static int iLoadChatMembers = -1;
	static int iTimeStampIncrement;
	public static int iDataCount = 0;
	public static int firstGroup = -1;
	public static int lastGroup = -1;
	public static int lo_jitter;
	public static long chatTime = 0;
	public static int audio1_in = -1;
	public static int audio2_in = -1;
	public static int audio1_out = -1;
	public static int audio2_out = -1;
	public static int head_in = -1;
	public static int blue_in = -1;
	public static int head_out = -1;
	public static int blue_out = -1;
	public static int iLastConnectMessage;

	public static int iHeartBeatCount = 15;

	public static int numberOfGroups = -1;
	public static int numberOfNormalGroups = -1;
	public static int firstCallCentreGroup = -1;

	public static String sGroupModeIdx;
	public static String sGroupModeNumber;
	public static String sTZ = "0";
	public static String sUser;
	public static String sUserName;
	public static String sUserNumber;
	public static String sArea;
	public static String sCountry;
	public static String sInternational;
	public static String sNational;
	public static String sPin;
	public static String sSystemInfo;
	public static String sUrl;
	static int dumpSendPackets = 0;

	private static final String TAG = "SoftphoneDialog";

	private static File lfp;
	public static ArrayList<String> MSNIdx;
	public static ArrayList<String> MSNName;
	public static ArrayList<String> MSNNumber;
	public static ArrayList<String> fInternalContactIdx;
	public static ArrayList<String> fInternalContactNames;
	public static ArrayList<String> fInternalContactType;
	public static ArrayList<String> fInternalContactExtns;
	public static ArrayList<String> fInternalContactPics;
	public static ArrayList<String> internalContactIdx;
	public static ArrayList<String> internalContactNames;
	public static ArrayList<String> internalContactType;
	public static ArrayList<String> internalContactExtns;
	public static ArrayList<String> internalContactPics;
	public static ArrayList<String> internalContactSelected;
	public String pbxidx;
	public String versidx;
	private static String sAuthkey;
	private static String sSessionToken;
	int iDialState;

	private SoftPhoneActivity softphoneDiaActivity;
	public SoftPhoneService softphoneSvc;
	public MediaPlayer mediaPlayer;
	static BufferedWriter recvlogfile;

	/**
	 * Each is a fair semaphore with one permit, so it acts as a lock that waiting threads acquire
	 * in arrival order. Being static, each is shared by every instance.
	 */
	public static Semaphore contactsem = new Semaphore(1, true);
	public static Semaphore recentsem = new Semaphore(1, true);
	public static Semaphore chatsem = new Semaphore(1, true);
	public static Semaphore connectsem = new Semaphore(1, true);

	/**
	 * Unlike the static semaphores above, these are per instance and are assigned in the
	 * constructor.
	 */
	private final Semaphore rtpsem;
	public final Semaphore mediasem;
	public final Semaphore ringersem;

	/**
	 * Negative sentinels, so they cannot collide with any non-negative value stored in the same
	 * place.
	 */
	public static int appearance_BLANK = -2;
	public static int appearance_EMPTY = -1;
	public static int maxPhoneDeviceID = -1;

	/**
	 * Equals the number of entries in typeStr (indices 0 to 25). A type value must be below this
	 * before it is used to index typeStr, or the lookup throws ArrayIndexOutOfBoundsException.
	 * Keep the two in step when adding names.
	 */
	public static int maxTypeStr = 26;

	// Audio device type names, indexed by type value
	private static final String[] typeStr = new String[]{
			"TYPE_UNKNOWN",                // 0
			"TYPE_BUILTIN_EARPIECE",       // 1
			"TYPE_BUILTIN_SPEAKER",        // 2
			"TYPE_WIRED_HEADSET",          // 3
			"TYPE_WIRED_HEADPHONES",       // 4
			"TYPE_LINE_ANALOG",            // 5
			"TYPE_LINE_DIGITAL",           // 6
			"TYPE_BLUETOOTH_SCO",          // 7
			"TYPE_BLUETOOTH_A2DP",         // 8
			"TYPE_HDMI",                   // 9
			"TYPE_HDMI_ARC",               // 10
			"TYPE_USB_DEVICE",             // 11
			"TYPE_USB_ACCESSORY",          // 12
			"TYPE_DOCK",                   // 13
			"TYPE_FM",                     // 14
			"TYPE_BUILTIN_MIC",            // 15
			"TYPE_FM_TUNER",               // 16
			"TYPE_TV_TUNER",               // 17
			"TYPE_TELEPHONY",              // 18
			"TYPE_AUX_LINE",               // 19
			"TYPE_IP",                     // 20
			"TYPE_BUS",                    // 21
			"TYPE_USB_HEADSET",            // 22
			"TYPE_HEARING_AID",            // 23
			"TYPE_BUILTIN_SPEAKER_SAFE",   // 24
			"TYPE_REMOTE_SUBMIX"           // 25
	};

	/**
	 * Final, so the array reference is fixed once assigned. Its contents can still be changed.
	 */
	private final String[] stateString;

	static int iSendState = 0;
	static long lCurrentLocalApiThreadId = 0;
	int STATUS_MSG_NUMERIC_KEY;
	int STATUS_MSG_FUNCTION_KEY;
	int STATUS_MSG_MOUSE_KEY;
	int APP_SPECIFIC_KEY_PRESSED;
	/**
	 * Final with no initializer, like the key and command codes below. Each constructor must
	 * assign them exactly once.
	 */
	final int TX_DIGIT_1;
	final int TX_DIGIT_2;
	final int TX_DIGIT_3;
	final int TX_DIGIT_4;
	final int TX_DIGIT_5;
	final int TX_DIGIT_6;
	final int TX_DIGIT_7;
	final int TX_DIGIT_8;
	final int TX_DIGIT_9;
	final int TX_DIGIT_0;
	final int TX_DIGIT_STAR;
	final int TX_DIGIT_HASH;

	final int TX_KEY_LEFT;
	final int TX_KEY_UP;
	final int TX_KEY_RIGHT;
	final int TX_KEY_DOWN;
	final int TX_KEY_MESSAGE;
	final int TX_KEY_MUTE;
	final int TX_KEY_REDIAL;
	final int TX_KEY_PARK;
	final int TX_KEY_FORWARD;
	final int TX_KEY_HOLD;

	final int TX_KEY_L1;
	final int TX_KEY_L2;
	final int TX_KEY_L3;
	final int TX_KEY_L4;
	final int TX_KEY_L5;
	final int TX_KEY_L6;

	final int TX_KEY_P7;
	final int TX_KEY_P8;
	final int TX_KEY_P9;
	final int TX_KEY_P10;
	final int TX_KEY_P11;
	final int TX_KEY_P12;
	final int TX_KEY_P13;
	final int TX_KEY_P14;

	final int TX_KEY_CONFER;
	final int TX_KEY_PICKUP;


	final int CMD_MSG_HEARTBEAT;
	final int CMD_MSG_UPDATE_LCD;
	final int CMD_MSG_HEARTBEAT_II;
	final int CMD_MSG_START_STOP_RING;
	final int CMD_MSG_MIC_MUTE;
	final int CMD_MSG_START_STOP_TONE;
	final int CMD_MSG_ACTIVATE_VOICE_PATH_SERVER;
	final int CMD_MSG_ACTIVATE_VOICE_PATH_REMOTE;
	final int CMD_MSG_REGISTRATION_RESP;
	final int CMD_MSG_SET_RTP_PORT;
	final int CMD_MSG_CALLING_INFO;
	final int CMD_MSG_APP_MISSED_CALLS_NOTIFY;
	final int CMD_MSG_APP_VOICE_MAILS_NOTIFY;
	final int CMD_MSG_APP_CHAT_NOTIFY;
	final int CMD_MSG_APP_SEND_STATE;
	final int CMD_MSG_APP_SEND_LED;
	final int CMD_MSG_APP_CONTACTS_UPDATE;
	final int CMD_MSG_GET_PUSH_DATA;
	final int CMD_MSG_APP_DEBUG_REQUEST;

	final int MAX_LOGFILE_LENGTH;

	boolean bCacheUpdate;
	// Stream parameters
	static int iSendRTPPort;
	/**
	 * Static, so one PBX socket and channel are shared by all instances.
	 */
	static Socket pbxSocket = null;
	public static SocketChannel pbxSocketChannel = null;
	static String strPin;
	static String strName;
	static String strSubnetMask;
	static String strRemoteIp;
	public static String strSvrIp;
	static int iServerActiveIp;
	static int iMicID;
	static int iSpeakerID;
	/**
	 * The cast to byte is needed because the literal is an int.
	 */
	static byte payloadType = (byte) (0);
	static int audioSessionId;

	public Session rtpSession;
	private boolean bSessionActive = false;
	private String rtpSessionIp;
	private int rtpSessionPort;
	static int iConnectThreadCount = 0;

	byte[] partMsg;
	byte[] partEncMsg;
	private int iRetransmits = 0;

	public int iMissedCalls = 0;
	private long lVoiceMails = 0;

	private WebSocket ws;

	static int MAX_ID_SIZE = 64;
	static int MAX_REG_SIZE = 52;
	static int MAX_TX_SIZE = 61;
	static int MAX_TKN_SIZE = 512;
	// Server port variables
	static int iTcpPort;

	public static int token_length;
	public static int token_ptr;
	public static int token_send_state;

	static Thread connectThread;
	static Thread localApiThread;
	static Thread localApiConnThread;
	static Thread wsThread;
	static Thread recvThread;
	static Thread recThread;
	static Thread contactsThread;

	public static int tick_count = 0;
	public static int rx_count = 0;
	public static int rx_good = 0;

	// Sound
	final int iBufSize;
	final int iJitterBufSize;
	final int iJitterBufExtra;
	final int sampleRateInHz;
	int iNumOutSoundBufs;
	int iWaitOutSoundBufs;

	/**
	 * The volatile ring-buffer fields make each array reference and index visible across threads.
	 * The array elements they point to are not volatile.
	 */
	short[] inSoundBuf;
	volatile short[] outRange1Buf;
	volatile long outRange1SeqNum;
	volatile long outRange1TimeStamp;
	volatile short[] outRange2Buf;
	volatile long outRange2SeqNum;
	volatile long outRange2TimeStamp;
	volatile short[][] outSoundBufs;
	volatile long[] outSoundSeqNum;
	volatile short[] outSoundSil;
	volatile long[] outSoundTimeStamp;
	volatile int outSoundInPtr;
	volatile int outSoundInPtrMinus1;
	volatile int outSoundOutPtr;

	long spkrTime;
	long spkrTime0;
	long lastPlayTime;
	long lastPlayTime0;
	long lastSendTime;
	long lastSendTime0;
	long startThreadTime;
	long endThreadTime;
	long tweakThreadTime;
	long rtpRxTime;
	long lastRtpRxTime;
	public int rtp_dump;
	public int rtp_early;
	public int rtp_late;
	public int rtp_skip;
	public int rtp_resync;
	public int rtp_full;
	public int rtp_ovr;
	public int spkr_drop;
	public int dry_drop;
	public int last_print_odiff;
	public int jPlay;
	public int jloPlay;
	public long thread_max;
	AudioRecord audioRecord;
	static int playErrCount;
	static int iCountRec;

	final int iMaxDigits;
	private final int[] iDigits;
	private int iDigitDelay;
	private int iDigitWriteIndex = 0;
	/**
	 * The digit read and write indexes both start at 0.
	 */
	private int iDigitReadIndex = 0;
	public static ToneGenerator mToneGen;
	static byte[] flashLCDMsg;
	public static AudioManager mAudioManager;
	public static Vibrator vibrateManager;
	public static NotificationManager mNotificationManager;
	private int iRequestAudioFocus = -1;
	private final AFDChangeListener afdChangeListener;
	Context context;

	static byte[] rBuffer;
	static ConnectivityManager connectivityManager = null;
	static NetworkInfo networkInfo;

	static long lTimeStamp;
	static boolean bDTMF;
	static int iRid = 0;
	static int iRangeCount = 0;
	static int iRTPStep = 0;

	/**
	 * A TimerTask object can be scheduled only once. java.util.Timer throws IllegalStateException
	 * if the same task is scheduled again or was cancelled, so each of these final tasks serves a
	 * single scheduling per dialog.
	 */
	private final StopPathTimerTask stopPathTimer;
	private final AudioTimerTask audioTimer;
	public SendLogfileTask sendLogfileTimer;

	// I/O
	static ByteArrayOutputStream sockout;
	static ByteArrayInputStream sockin;

	// Tears down the voice path and restores normal audio routing
	private class StopPathTimerTask extends TimerTask {
		/**
		 * When scheduled on a java.util.Timer, this runs on the timer's background thread, not on
		 * the UI thread.
		 */
		@Override
		public void run() {
			// Recording is stopped and the call terminated before the audio mode is returned to
			// normal.
			stopRecReal();
			terminateCall();
			// mAudioManager is a public static that may still be null, so the mode reset is
			// skipped rather than throwing.
			if( mAudioManager != null ) {
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				if(SoftPhoneApplication.bLog){
					Log.e(TAG, "AudioManager.NORMALb");
					DBG_LOG("AudioManager.NORMALb");
				}
			}
			// The activity's loudspeaker flag is cleared even when mAudioManager is null, so the
			// flag is reset whether or not the system speakerphone could be switched off.
			if( SoftPhoneActivity.bLoudspeaker ) {
				if( mAudioManager != null ) {
					mAudioManager.setSpeakerphoneOn(false);
				}
				SoftPhoneActivity.setLoudspeaker(false);
			}
		}
	}

	static {
		// Runs once, when the class is first initialized and before any instance exists. If the
		// library cannot be found, class initialization fails with UnsatisfiedLinkError and the
		// class cannot be used.
		System.loadLibrary("native-lib");
	}
}
