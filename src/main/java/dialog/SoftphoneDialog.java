package dialog;
import Helper.ChatEdit;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.media.audiofx.AcousticEchoCanceler;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import com.amibacom.phone.R;
import com.elronix.softphonelib.ChatConv;
import com.elronix.softphonelib.ChatMsg;
import com.elronix.softphonelib.ChatSorter;
import com.elronix.softphonelib.NewChatMsg;
import com.elronix.softphonelib.RecentCall;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.SoftPhoneService;
import com.elronix.softphonelib.UsersProvider;
import com.elronix.softphonelib.grpDevices;
import com.elronix.softphonelib.grpMembers;
import com.elronix.softphonelib.rtp.Session;
import com.elronix.softphonelib.rtp.packets.RTPPacket;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.neovisionaries.ws.client.OpeningHandshakeException;
import com.neovisionaries.ws.client.StatusLine;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import static com.elronix.softphonelib.SoftPhoneApplication.bActivityActive;
import static com.elronix.softphonelib.SoftPhoneApplication.bContactsFocus;
import static com.elronix.softphonelib.SoftPhoneApplication.bFirstStart;
import static com.elronix.softphonelib.SoftPhoneApplication.bLog4;
import static com.elronix.softphonelib.SoftPhoneApplication.bLog;
import static com.elronix.softphonelib.SoftPhoneApplication.bMessagesFocus;

/**
 * Most fields are static, so every instance shares the same connection, thread, flag and contact
 * state. Only the fields without static belong to one dialog.
 *
 * Most of the state is static and shared by every instance. The constructor resets the connection
 * and flag statics, then loads the contacts, members and chats caches from the app files
 * directory.
 *
 * Holds the call and ringing state in static fields that every instance shares, and reports status
 * back as two-byte messages whose first byte is a message kind.
 *
 * Call and tone control for the softphone. Most call state is static, so every instance shares one
 * call, one tone player and one set of registration fields.
 *
 * Drives call audio: opens and closes the native streams, chooses input and output devices, holds
 * the playout ring buffer, and releases call wakelocks.
 *
 * Receives RTP audio into a ring of iNumOutSoundBufs decoded slots. A slot whose timestamp is zero
 * is free, and any other timestamp marks it as filled.
 *
 * This is the per-call audio path. RecThread1 plays frames from a ring-buffer jitter buffer, and
 * RecThread2 captures and sends frames. transmitPacket also injects the DTMF events queued in
 * iDigits.
 *
 * Static state is shared by every instance. The contacts lists, the f lists and the thread handles
 * belong to the class, not to one dialog.
 *
 * Carries the softphone's WebSocket link to the server; the socket, its listener and the server
 * identifiers it learns are kept here.
 *
 * Holds the dialog state shared across the app as statics. Most fields start at -1, false or null
 * and are filled by websocket replies.
 *
 * The static fields are shared by every instance. A value of -1 in firstGroup or iLoadChatMembers
 * marks it as not set, and a null sGroupModeNumber means requests target the user's own device,
 * spgidx.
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

	private static final String WS = "WEBS";
	static boolean bEndRec = false;
	static boolean bEndPlay = false;
	public static boolean bLocalApiThreadEnable = false;
	static boolean bRecvThreadEnable = false;
	static boolean bRecThreadEnable = false;
	static boolean bWSThreadEnable;
	static boolean bDTMFSoundThread;
	static boolean bContactsThreadEnable;
	static boolean bCanPlay = false;
	static boolean bCanChangePayload = false;
	static boolean bErrCode = false;
	public static boolean bVoicemailRequest = false;
	public static boolean bVoicemailCall = false;
	static boolean bMicMute = false;
	public static boolean bShowAccountSettingWebpage = false;

	public static long lAdapterTime0a = 0, lAdapterTime0b = 0, lAdapterTime1 = 0, lAdapterTime2 = 0;
	public static boolean bLocalApiThreadRunning = false;
	public static volatile boolean bRecThreadRunning = false;
	public static boolean bPbxSocketConnected = false;
	public static boolean bDevDisplay = false;
	public static boolean bReconnectConnection = false;
	public static boolean bUsersChange = false;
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
	public static boolean bInSettings = false;
	public static boolean bHoldChange = false;
	public static boolean bRefreshChatList;
	static boolean bRingOnAllDevices;
	static boolean bShowIPSetDlg;
	static boolean bSendFunKey;
	public static boolean bSaveChatMembers = false;
	public static boolean bGoogleConnected = false;

	/**
	 * volatile makes reads and writes of these 64-bit counters atomic and visible across threads.
	 * iRtpTXDPackets is not volatile.
	 */
	public static volatile long iRxPackets = 0;
	public static volatile long iRtpRXDPackets = 0;
	public static long iRtpTXDPackets = 0;
	public static int iLastNonZeroConnectMessage = 0;
	public static int iLoadOffset = 0;
	static int iTimeStampIncrement;
	public static int iDataCount = 0;
	public static int firstGroup = -1;
	public static int lastGroup = -1;
	public static long chatTime = 0;
	public static int audio2_in = -1;
	public static int audio1_out = -1;
	public static int audio2_out = -1;
	public static int head_in = -1;
	public static int head_out = -1;

	public static int numberOfGroups = -1;
	public static int numberOfNormalGroups = -1;
	public static int firstCallCentreGroup = -1;

	public static String sGroupModeIdx;
	public static String sGroupModeNumber;
	public static String sArea;
	public static String sCountry;
	public static String sInternational;
	public static String sNational;
	public static String sSystemInfo;
	static int dumpSendPackets = 0;

	private static final String TAG = "SoftphoneDialog";
	public static ArrayList<String> MSNName;
	public static ArrayList<String> MSNNumber;
	public static ArrayList<String> fInternalContactIdx;
	public static ArrayList<String> fInternalContactType;
	public static ArrayList<String> fInternalContactExtns;
	public static ArrayList<String> fInternalContactPics;
	public static ArrayList<String> internalContactSelected;
	public String pbxidx;
	public String versidx;
	public MediaPlayer mediaPlayer;

	/**
	 * Each is a fair semaphore with one permit, so it acts as a lock that waiting threads acquire
	 * in arrival order. Being static, each is shared by every instance.
	 */
	public static Semaphore contactsem = new Semaphore(1, true);

	/**
	 * Unlike the static semaphores above, these are per instance and are assigned in the
	 * constructor.
	 */
	private final Semaphore rtpsem;
	public final Semaphore ringersem;

	/**
	 * Negative sentinels, so they cannot collide with any non-negative value stored in the same
	 * place.
	 */
	public static int appearance_BLANK = -2;
	public static int appearance_EMPTY = -1;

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
	final int CMD_MSG_APP_VOICE_MAILS_NOTIFY;
	final int CMD_MSG_APP_CHAT_NOTIFY;
	final int CMD_MSG_APP_SEND_STATE;
	final int CMD_MSG_APP_SEND_LED;
	final int CMD_MSG_APP_CONTACTS_UPDATE;
	final int CMD_MSG_GET_PUSH_DATA;
	final int CMD_MSG_APP_DEBUG_REQUEST;

	final int MAX_LOGFILE_LENGTH;
	// Stream parameters
	static int iSendRTPPort;
	/**
	 * Static, so one PBX socket and channel are shared by all instances.
	 */
	static Socket pbxSocket = null;
	public static SocketChannel pbxSocketChannel = null;
	static String strSubnetMask;
	static String strRemoteIp;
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

	public static int tick_count = 0;

	// Sound
	final int iBufSize;
	final int iJitterBufSize;
	final int iJitterBufExtra;
	final int sampleRateInHz;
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
	volatile long[] outSoundSeqNum;
	volatile int outSoundInPtrMinus1;
	volatile int outSoundOutPtr;
	long startThreadTime;
	long endThreadTime;
	long tweakThreadTime;
	public int last_print_odiff;
	public long thread_max;

	final int iMaxDigits;
	private final int[] iDigits;
	private int iDigitDelay;
	private int iDigitWriteIndex = 0;
	/**
	 * The digit read and write indexes both start at 0.
	 */
	private int iDigitReadIndex = 0;
	public static NotificationManager mNotificationManager;
	private final AFDChangeListener afdChangeListener;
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
	
	private SoftPhoneActivity				softphoneDiaActivity = null;

	/**
	 * These lists are parallel, so one index refers to the same contact in each. The f-prefixed
	 * lists hold the copy read from the contacts cache file.
	 */
	static public ArrayList<String> internalContactNames, internalContactExtns, internalContactIdx, internalContactType, internalContactPics;
	static byte[]			 flashLCDMsg, rBuffer;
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
	private final String[] sSendStateStrings = {"chat_IDLE","chat_NEW","chat_TYPING", "chat_NOTTYPING", "chat_READ", "chat_NEXTREAD", "chat_DELETED", "chat_NEXTDELETED", "chat_NEW_THREAD", "chat_UPDATE"};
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
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		vibrateManager = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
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

		// One slot per queued digit. A value of -1 marks an empty slot.
		iDigits = new int[iMaxDigits];

		for (int i = 0; i < iMaxDigits; i++)
			iDigits[i] = -1;

		iDigitDelay = 0;
		oboeInit();

		// The lists are static, so they are created only on the first construction. Later
		// instances reuse them, and a cache loaded below replaces their entries.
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

				// The lists are static, so entries read by an earlier construction are dropped
				// first.
				clearFileContacts();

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
					clearFileContacts();
					Log.e("SoftphoneDialog", "No load DB");
					DBG_LOG("No load DB");
				}
				else {
					// The five file lists are the same length here, because every record read to
					// the end. They replace what an earlier construction left in the shown lists,
					// and each contact starts unselected with "0".
					int iSize = fInternalContactIdx.size();

					clearInternalContacts();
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

				// fChatConvs is static, so an earlier construction's entries are dropped first.
				SoftPhoneApplication.fChatConvs.clear();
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
		} catch (IOException | NumberFormatException e) {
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

	/**
	 * -1 means no current app has been selected yet.
	 */
	public static int iCurrentApp = -1;
	/**
	 * This gates all speaker and Bluetooth route changes. Each change clears it.
	 */
	public static boolean bAllow96;
	
	/**
	 * Restart, start and resume leave the same flags: active, not first start, preferences closed.
	 */
	public void handleRestart() {
		if (SoftPhoneApplication.bLog) {
			Log.e("SoftphoneDialog", "handleRestart");
			DBG_LOG("handleRestart");
		}
		SoftPhoneApplication.bFirstStart = false;
		SoftPhoneApplication.bActivityActive = true;
		SoftPhoneApplication.bPrefActive = false;
	}
	
	public void handleStart() {
		if (SoftPhoneApplication.bLog) {
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			String tStr = t.format("%c");
			Log.e("SoftphoneDialog", "handleStart " + tStr );
			DBG_LOG("handleStart " + tStr );
		}
		SoftPhoneApplication.bFirstStart = false;
		SoftPhoneApplication.bActivityActive = true;
		SoftPhoneApplication.bPrefActive = false;
	}
	
	public void handleResume(){
		if (SoftPhoneApplication.bLog) {
			Log.e("SoftphoneDialog", "handleResume");
			DBG_LOG("handleResume");
		}
		SoftPhoneApplication.bFirstStart = false;
		SoftPhoneApplication.bActivityActive = true;
		SoftPhoneApplication.bPrefActive = false;
	}
	
	/**
	 * Pause and stop only mark the activity inactive. They do not touch bPrefActive.
	 */
	public void handlePause(){
		SoftPhoneApplication.bActivityActive = false;
		SoftPhoneApplication.bFirstStart = false;
		if (SoftPhoneApplication.bLog) {
			Log.e("SoftphoneDialog", "handlePause");
			DBG_LOG("handlePause");
			
			}
	}
	
	public void handleStop() {
		SoftPhoneApplication.bActivityActive = false;
		SoftPhoneApplication.bFirstStart = false;
		// The activity is stopped only when spgidx is null and an activity is attached.
		if (SoftPhoneApplication.spgidx == null && softphoneDiaActivity != null)
			softphoneDiaActivity.stopApp();
		if (SoftPhoneApplication.bLog) {
			Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			String tStr = t.format("%c");
			Log.e("SoftphoneDialog", "handleStop " + tStr);
			DBG_LOG("handleStop " + tStr);
		}
	}
	
	public void handleDestroy(){
		if (vibrateManager != null)
			vibrateManager.cancel();
		if (bCallActive) {	
			// if destroy during a call
			stopRec();
			bCallActive = false; // indicate call is over
			if (mToneGen != null) {
				mToneGen.release();
				mToneGen = null;
			}
		}
		// cleanup runs after the call teardown, and it releases the wake lock again itself.
		cleanup();
		wakeWl_release();
		Log.e("SoftphoneDialog", "handleDestroy");
		DBG_LOG("handleDestroy");
		DBG_LOG_CLOSE();
	}

	public void cleanup() {

		Log.e("SoftphoneDialog", "enter CLEANUP");	
		DBG_LOG("enter CLEANUP");
		wakeWl_release();
		// Command 72 is sent before the session and threads are stopped.
		doCommand(TX_EXIT_MSG, null);
		isRunning = false;

		if (bSessionActive) {
			// The flag is cleared before Stop, so a second cleanup does not stop the session
			// again.
			bSessionActive = false;
			rtpSession.Stop();
			Log.e("SoftphoneDialog", "RTPSession stopa");
			DBG_LOG("RTPSession stopa");
		}

		// Each enable flag is cleared before its thread is interrupted. A loop that tests its flag
		// after waking then finds it already false.
		bRecThreadEnable = false;
		// recThread is checked through bRecThreadRunning rather than for null.
		if (bRecThreadRunning) {
			if (recThread.isAlive())
				recThread.interrupt();
		}
		bRecvThreadEnable = false;
		if (recvThread != null) {
			if (recvThread.isAlive())
				recvThread.interrupt();
		}
		bConnectThreadEnable = false;
		if (connectThread != null) {
			if (connectThread.isAlive())
				connectThread.interrupt();
		}
		bWSThreadEnable = false;
		if (wsThread != null) {
			if (wsThread.isAlive())
				wsThread.interrupt();
		}
		bContactsThreadEnable = false;
		if (contactsThread != null) {
			if (contactsThread.isAlive())
				contactsThread.interrupt();
		}
		SoftPhoneApplication.getAppContext().hideNotification();
		DBG_LOG("exit CLEANUP");

	}
	
	@Override
	public int doCommand(int command,RegInfo ri) {
		// dg is a two-byte key message. Byte 0 is the message kind and byte 1 is the key code.
		// Cases that only change local state leave it untouched.
		byte dg[] = new byte[2];
		switch (command) {
		case TX_EXIT_MSG:
			dg[0] = 72;
			dg[1] = 2;
			break;
		case 1:
			dg[0] = (byte) STATUS_MSG_NUMERIC_KEY;
			dg[1] = 1;
			break;
		case 2:
			dg[0] = (byte) STATUS_MSG_NUMERIC_KEY;
			dg[1] = 2;
			break;
		case 3:
			dg[0] = (byte) STATUS_MSG_NUMERIC_KEY;
			dg[1] = 3;
			break;
		case 4:
			dg[0] = (byte) STATUS_MSG_NUMERIC_KEY;
			dg[1] = 4;
			break;
		case 5:
			dg[0] = (byte) STATUS_MSG_NUMERIC_KEY;
			dg[1] = 5;
			break;
		case 6:
			dg[0] = (byte) STATUS_MSG_NUMERIC_KEY;
			dg[1] = 6;
			break;
		case 7:
			dg[0] = (byte) STATUS_MSG_NUMERIC_KEY;
			dg[1] = 7;
			break;
		case 8:
			dg[0] = (byte) STATUS_MSG_NUMERIC_KEY;
			dg[1] = 8;
			break;
		case 9:
			dg[0] = (byte) STATUS_MSG_NUMERIC_KEY;
			dg[1] = 9;
			break;
		case 10:
			// Command 10 sends key 0. Commands 11 and 12 send keys 10 and 11.
			dg[0] = (byte) STATUS_MSG_NUMERIC_KEY;
			dg[1] = 0;
			break;
		case 11:
			dg[0] = (byte) STATUS_MSG_NUMERIC_KEY;
			dg[1] = 10;
			break;
		case 12:
			dg[0] = (byte) STATUS_MSG_NUMERIC_KEY;
			dg[1] = 11;
			break;
		case 13:
			dg[0] = (byte) STATUS_MSG_MOUSE_KEY;
			dg[1] = 0;
			break;
		case 14:
			dg[0] = (byte) STATUS_MSG_MOUSE_KEY;
			dg[1] = 2;
			break;
		case 15:
			dg[0] = (byte) STATUS_MSG_MOUSE_KEY;
			dg[1] = 1;
			break;
		case 16:
			dg[0] = (byte) STATUS_MSG_MOUSE_KEY;
			dg[1] = 4;
			break;
		case 17:
			dg[0] = (byte) STATUS_MSG_MOUSE_KEY;
			dg[1] = 3;
			break;
		case 18:
			// The reconnecting display is reset only while it is shown. The two line strings are
			// cleared in every case.
			if (SoftPhoneActivity.bShowReconnecting) {
				SoftPhoneActivity.apps.SetAllStates(-1, 0);
				if (softphoneDiaActivity != null)
					softphoneDiaActivity.changeDisplay(-1);
				wakeWl_release();
			}
			SoftPhoneActivity.linestr2a = "";
			SoftPhoneActivity.linestr2b = "";
			dg[0] = (byte) STATUS_MSG_MOUSE_KEY;
			dg[1] = 5;
			break;
		case 19:
			dg[0] = (byte) STATUS_MSG_FUNCTION_KEY;
			dg[1] = 17;
			break;
		case 20:
			dg[0] = (byte) STATUS_MSG_FUNCTION_KEY;
			dg[1] = 18;
			break;
		case 21:
			dg[0] = (byte) STATUS_MSG_FUNCTION_KEY;
			dg[1] = 19;
			break;
		case 22:
			dg[0] = (byte) STATUS_MSG_FUNCTION_KEY;
			dg[1] = 20;
			break;
		case 23:
			dg[0] = (byte) STATUS_MSG_FUNCTION_KEY;
			dg[1] = 21;
			break;
		case 24:
			dg[0] = (byte) STATUS_MSG_FUNCTION_KEY;
			dg[1] = 22;
			break;
		case 25:
			dg[0] = (byte) STATUS_MSG_FUNCTION_KEY;
			dg[1] = 1;
			break;
		case 26:
			dg[0] = (byte) STATUS_MSG_FUNCTION_KEY;
			dg[1] = 3;
			break;
		case 27:
			dg[0] = (byte) STATUS_MSG_FUNCTION_KEY;
			dg[1] = 5;
			break;
		case 28:
			dg[0] = (byte) STATUS_MSG_FUNCTION_KEY;
			dg[1] = 7;
			break;
		case 29:
			dg[0] = (byte) STATUS_MSG_FUNCTION_KEY;
			dg[1] = 9;
			break;
		case 30:
			dg[0] = (byte) STATUS_MSG_FUNCTION_KEY;
			dg[1] = 11;
			break;
		case 31:
			dg[0] = (byte) STATUS_MSG_FUNCTION_KEY;
			dg[1] = 13;
			break;
		case 32:
			dg[0] = (byte) STATUS_MSG_FUNCTION_KEY;
			dg[1] = 15;
			break;
		case 33:
			dg[0] = (byte) STATUS_MSG_FUNCTION_KEY;
			dg[1] = 2;
			break;
		case 34:
			dg[0] = (byte) STATUS_MSG_FUNCTION_KEY;
			dg[1] = 4;
			break;
		case 35:
			dg[0] = (byte) STATUS_MSG_FUNCTION_KEY;
			dg[1] = 6;
			break;
		case 36:
			dg[0] = (byte) STATUS_MSG_FUNCTION_KEY;
			dg[1] = 8;
			break;
		case 37:
			dg[0] = (byte) STATUS_MSG_FUNCTION_KEY;
			dg[1] = 10;
			break;
		case 38:
			dg[0] = (byte) STATUS_MSG_FUNCTION_KEY;
			dg[1] = 12;
			break;
		case 39:
			dg[0] = (byte) STATUS_MSG_FUNCTION_KEY;
			dg[1] = 14;
			break;
		case 40:
			dg[0] = (byte) STATUS_MSG_FUNCTION_KEY;
			dg[1] = 16;
			break;
		case 94:
			bRetryConnection = true;
			return 0;
		case CMD_HF_OFF:
			if (!bAllow96) {
				Log.e("SoftphoneDialog", "95: Wait for stream to settle");
				DBG_LOG("95: Wait for stream to settle");
				return 0;
			}
			// bAllow96 is cleared even when no audio change is made. Any further 95, 96, 120 or
			// 121 is refused until something sets bAllow96 true again.
			bAllow96 = false;
			if (mAudioManager != null && bRecThreadRunning) {
				SoftPhoneActivity.setLoudspeaker(false);
				pauseStreams();
				mAudioManager.setSpeakerphoneOn(false);
				Log.e("SoftphoneDialog", "SPEAKER OFF 95");
				DBG_LOG("SPEAKER OFF 95");
			}
			return 0;
		case CMD_HF_ON:
			if (!bAllow96) {
				Log.e("SoftphoneDialog", "96: Wait for stream to settle");
				DBG_LOG("96: Wait for stream to settle");
				return 0;
			}
			// Bluetooth is disabled and SCO is stopped before the speaker is turned on.
			SoftPhoneApplication.bBlueEnabled = false;
			SoftPhoneApplication.getAppContext().setBlueEnabled(false);
			bAllow96 = false;
			if (mAudioManager != null && bRecThreadRunning) {
				if (SoftPhoneApplication.bBlueActive) {
					SoftPhoneApplication.bBlueActive = false;
					try {
						mAudioManager.stopBluetoothSco();
					} catch (NullPointerException e) {
						Log.e("SoftphoneDialog", "BT stop exception");
						DBG_LOG("BT stop exception");
					}
					mAudioManager.setBluetoothScoOn(false);
					if (SoftPhoneApplication.bLog9) {
						Log.e("BT", "FALSE");
					}

				}
				SoftPhoneActivity.setLoudspeaker(true);
				pauseStreams();
				mAudioManager.setSpeakerphoneOn(true);
				Log.e("SoftphoneDialog", "SPEAKER ON 96");
				DBG_LOG("SPEAKER ON 96");
			}
			return 0;
		case 97:
			Log.e("SoftphoneDialog", "enter park");
			return 0;
		case 98:
			Log.e("SoftphoneDialog", "exit park");
			return 0;
		case 99:
			return 0;
		case 100:
			dg[0] = (byte) APP_SPECIFIC_KEY_PRESSED;
			dg[1] = 0;
			break;
		case 101:
			dg[0] = (byte) APP_SPECIFIC_KEY_PRESSED;
			dg[1] = 1;
			break;
		case 102:
			dg[0] = (byte) APP_SPECIFIC_KEY_PRESSED;
			dg[1] = 3;
			break;
		case 103:
			dg[0] = (byte) APP_SPECIFIC_KEY_PRESSED;
			dg[1] = 4;
			break;
		case CMD_GREEN:
			dg[0] = (byte) APP_SPECIFIC_KEY_PRESSED;
			dg[1] = 5;
			break;
		case CMD_RED:
			dg[0] = (byte) APP_SPECIFIC_KEY_PRESSED;
			dg[1] = 6;
			break;
		case CMD_SWAP: {
			// show notification with number and name of the app in state 11
			String text = "";
			SoftPhoneApplication.getAppContext().hideNotification();
			if (SoftPhoneActivity.apps != null) {
				int appIndex = SoftPhoneActivity.apps.GetAppInState(iCurrentApp, 11, false);
				text = SoftPhoneActivity.apps.GetNumber(appIndex);
				if (SoftPhoneActivity.apps.GetName(appIndex) != null)
					text = text.concat(" (" + SoftPhoneActivity.apps.GetName(appIndex) + ")");
			}
			SoftPhoneApplication.getAppContext().showNotification(text);
			break;
		}
		case CMD_REQUEST_CLGINFO:
			// The request is sent only while the current app is in state 5. In any other state,
			// only dg is sent at the end.
			if (SoftPhoneActivity.apps != null
					&& SoftPhoneActivity.apps.GetState(iCurrentApp)== 5) {
				byte[] request = new byte[4];
				request[0] = 73;
				request[1] = 4;
				// iCurrentApp goes out low byte first. For example, 300 becomes 0x2C then 0x01.
				// Values above 65535 lose their upper bits.
				request[2] = (byte) (iCurrentApp & 0xff);
				request[3] = (byte) (iCurrentApp >> 8);
				sendMsg(request);
			}
			break;
		case CMD_SEND_LOG:
			if (SoftPhoneActivity.mHandler != null && sendLogfileTimer != null) {
				// Removing first means repeated 117 commands restart the one-second delay instead
				// of queueing several runs.
				SoftPhoneActivity.mHandler.removeCallbacks(sendLogfileTimer);
				SoftPhoneActivity.mHandler.postDelayed(sendLogfileTimer, 1000L);
			}
			break;
		case CMD_RESTART_STREAM:
			DOrestartStream();
			break;
		case CMD_RESTART_RINGING:
			if (SoftPhoneActivity.apps != null
					&& SoftPhoneActivity.apps.GetState(iCurrentApp)!= 0) {
				SoftPhoneActivity.apps.SetQueued(iCurrentApp, false);
				// Stopping and then starting the ring restarts it after the app is taken out of
				// the queue.
				StartStopRing(false);
				StartStopRing(true);
			}
			break;
		case CMD_BT_ON:
			if (!bAllow96) {
				Log.e("SoftphoneDialog", "BT_ON: Wait for stream to settle");
				return 0;
			}
			SoftPhoneApplication.bBlueEnabled = true;
			SoftPhoneApplication.getAppContext().setBlueEnabled(true);

			if (mAudioManager != null && bRecThreadRunning) {
				// The loudspeaker is switched off before SCO is turned on, so both routes are
				// never requested together.
				if (SoftPhoneActivity.bLoudspeaker) {
					SoftPhoneActivity.setLoudspeaker(false);
					mAudioManager.setSpeakerphoneOn(false);
				}
				if (!SoftPhoneApplication.bBlueActive) {
					// bBlueActive is set before startBluetoothSco, so it stays true even if that
					// call throws.
					SoftPhoneApplication.bBlueActive = true;
					mAudioManager.setBluetoothScoOn(true);
					if (SoftPhoneApplication.bLog9) {
						Log.e("BT", "TRUE");
					}
					try {
						mAudioManager.startBluetoothSco();
					} catch (NullPointerException e) {
						Log.e("SoftphoneDialog", "BT start exception");
						DBG_LOG("BT start exception");
					}
				}
				// bAllow96 is cleared only when the route actually changed. If the record thread
				// is not running, BT_ON can be repeated.
				bAllow96 = false;
				pauseStreams();
				if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog9) {
					Log.e("SoftphoneDialog", "BLUE ON 96");
					DBG_LOG("BLUE ON 96");
				}
				
			}
			return 0;
		case CMD_BT_OFF:
			if (!bAllow96) {
				Log.e("SoftphoneDialog", "BT_OFF: Wait for stream to settle");
				return 0;
			}
			SoftPhoneApplication.bBlueEnabled = false;
			SoftPhoneApplication.getAppContext().setBlueEnabled(false);
			if (mAudioManager != null && bRecThreadRunning) {
				if (SoftPhoneApplication.bBlueActive) {
					SoftPhoneApplication.bBlueActive = false;
					try {
						mAudioManager.stopBluetoothSco();
					} catch (NullPointerException e) {
						Log.e("SoftphoneDialog", "BT stop exception");
						DBG_LOG("BT stop exception");
					}
					mAudioManager.setBluetoothScoOn(false);
					if (SoftPhoneApplication.bLog9) {
						Log.e("BT", "FALSE");
					}

				}			
				bAllow96 = false;
				pauseStreams();
				if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog9) {
					Log.e("SoftphoneDialog", "BLUE OFF 96");
					DBG_LOG("BLUE OFF 96");
				}	
				
			}
			return 0;
		case CMD_DEL_CHAT_NOTIF:
			if (softphoneSvc != null)
				softphoneSvc.changeChatNotification(0L);
			break;
		default:
			// unknown command
			return -1;
		}
		// Every case that ends in break reaches here and sends dg as it stands. Cases that return
		// never send anything, and unknown commands return -1.
		sendMsg(dg);
		return 0;
	}

	public void DOrestartStream() {
		// This runs only while recording is active and a route change is allowed. It clears
		// bAllow96 like the other audio commands do.
		if (bRecThreadRunning && bAllow96) {
			SoftPhoneApplication.bBlueActive = false;
			if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog9) {
				Log.e("SoftphoneDialog", "BT stop CMD_RESTART_STREAM");
				DBG_LOG("BT stop CMD_RESTART_STREAM");
			}
			try {
				mAudioManager.stopBluetoothSco();
			} catch (NullPointerException e) {
				Log.e("SoftphoneDialog", "BT stop exception svc");
			}
			mAudioManager.setBluetoothScoOn(false);
			if (SoftPhoneApplication.bLog9) {
				Log.e("BT", "FALSE");
			}
			bAllow96 = false;
			pauseStreams();
		}
	}

	static public int token_send_state = 0;
	static public int token_length = 0;
	static public int token_ptr = 0;

	static public int iLastConnectMessage = 0;


	public void sendConnectionMessage(int iMessage) {
		if(SoftPhoneApplication.bLog) {
			Time now = new Time(Time.getCurrentTimezone());
			now.setToNow();
			String sDate = now.format("%c");


			String sDebug = "sendConnectionMessage " + iMessage + " " + sDate;
			DBG_LOG(sDebug);
			Log.e("SoftphoneDialog", sDebug);
		}
		byte cBuf[] = new byte[2];
		cBuf[0] = CONNECTION_MSG;
		cBuf[1] = (byte)iMessage;
		switch(iMessage) {
			case(0):
			{
				if(SoftPhoneApplication.bLog) {
					DBG_LOG("starting connection to pbx");
					Log.e("SoftphoneDialog", "starting connection to pbx");
				}
			}
			break;
			case(1):
			{
				if(SoftPhoneApplication.bLog) {
					DBG_LOG("connected to pbx");
					Log.e("SoftphoneDialog", "connected to pbx");
				}
			}
			break;
			case(2):
			{
				if(SoftPhoneApplication.bLog) {
					DBG_LOG("no LAN connection");
					Log.e("SoftphoneDialog", "no LAN connection");
				}
			}
			break;
			case(3):
			{
				if(SoftPhoneApplication.bLog) {
					DBG_LOG("no data connection");
					Log.e("SoftphoneDialog", "no data connection");
				}

                if(SoftPhoneApplication.bActivityActive || SoftPhoneApplication.bFirstStart) {
                    // iDataCount counts failure reports while the activity is active or on first
                    // start. The notification only changes on the second report. Example: the
                    // first 3 gives a count of 1 and no change, the second gives 2 and
                    // notification 1, and later reports do nothing until a 7 resets the count.
                    if (iDataCount < 2) {
                        iDataCount++;
                        if (iDataCount >= 2) {
                            if (softphoneSvc != null)
                                softphoneSvc.changeNotification(1);

                            if(SoftPhoneActivity.iLastDisplay == R.layout.calling_waiting) {
                                SoftPhoneActivity.iLastDisplay = -1;
                                // Removing the callback first leaves at most one pending
                                // timerTask4 after it is rescheduled 120 ms later.
                                if (SoftPhoneActivity.mHandler != null && SoftPhoneActivity.timerTask4 != null) {
                                    SoftPhoneActivity.mHandler.removeCallbacks(SoftPhoneActivity.timerTask4);
                                    SoftPhoneActivity.mHandler.postDelayed(SoftPhoneActivity.timerTask4, 120);
                                }
                            }
                        }
                    }
                }
			}
			break;
			case(4):
			case(8):
			{
				if(SoftPhoneApplication.bLog) {
					DBG_LOG("failed to register to pbx");
					Log.e("SoftphoneDialog", "failed to register to pbx");
				}

                if(SoftPhoneApplication.bActivityActive || SoftPhoneApplication.bFirstStart) {
                    if (iDataCount < 2) {
                        iDataCount++;
                        if (iDataCount >= 2) {
                            if (softphoneSvc != null)
                                softphoneSvc.changeNotification(2);

                            if(SoftPhoneActivity.iLastDisplay == R.layout.calling_waiting) {
                                SoftPhoneActivity.iLastDisplay = -1;
                                if (SoftPhoneActivity.mHandler != null && SoftPhoneActivity.timerTask4 != null) {
                                    SoftPhoneActivity.mHandler.removeCallbacks(SoftPhoneActivity.timerTask4);
                                    SoftPhoneActivity.mHandler.postDelayed(SoftPhoneActivity.timerTask4, 120);
                                }
                            }
                        }
                    }
                }
			}
			break;
			case(7):
			{
				if(SoftPhoneApplication.bLog) {
					DBG_LOG("registered to pbx");
					Log.e("SoftphoneDialog", "registered to pbx");
				}
				if(SoftPhoneActivity.iConnectionState == 3)
					SoftPhoneActivity.iConnectionState = 4;

				// A successful registration re-arms the two-report threshold used by cases 3, 4
				// and 8.
				iDataCount = 0;

				if(softphoneSvc != null) {

					if(SoftPhoneActivity.apps != null) {
						if(SoftPhoneActivity.apps.GetAllStates(-1,0)) {
							softphoneSvc.scanDevices();
						}
					}
					softphoneSvc.changeNotification(0);
				}
			}
			break;
			default:
			{
				Log.e("SoftphoneDialog", "Invalid Connection State "+ iMessage);
			}
			break;
		}
		// The check reads the previous message before it is updated below. A 4 or 8 is itself
		// forwarded, but the message right after a 4, 8 or 9 is not.
		if(iLastConnectMessage != 4 && iLastConnectMessage != 8 && iLastConnectMessage != 9) {
			sendApiMsg(cBuf);
		}

		// Values of 10 and above are neither recorded nor able to lift the suppression above. A 0
		// (starting) never replaces the last non-zero message.
		if(iMessage < 10) {
			iLastConnectMessage = iMessage;
			if(iMessage != 0) {
				iLastNonZeroConnectMessage = iMessage;
			}
		}
	}


	public void autoConnect(AudioManager audioManager, NotificationManager notificationManager) {
		bRegistered = false;
		mAudioManager = audioManager;

		mNotificationManager = notificationManager;

		strSubnetMask = "255.255.255.0";

		bRingOnAllDevices = false;

		// The RTP parameters are reset to the same fixed values on every call.
		payloadType = (byte)8;

		iTimeStampIncrement = 160;
		iRTPStep = 160;
		iSendRTPPort = 50000;

		// Any earlier PBX socket is closed and dropped before a new connect thread starts. The
		// reference is cleared even if close throws.
		if (pbxSocket != null) {
			try {
				pbxSocket.close();
			} catch (Exception e) {
				String sError = "Failed to close socket";
				DBG_LOG(sError);
			}
			pbxSocket = null;
		}

		// iConnectThreadCount only grows here, so a non-zero value means autoConnect has run
		// before.
		if(iConnectThreadCount > 0) {
			Log.e("SoftphoneDialog", "iConnectThreadCount " + iConnectThreadCount);
			DBG_LOG("iConnectThreadCount " + iConnectThreadCount);
		}

		// The threads start in the order connect, contacts, websocket. A failure at any step
		// returns, and the later threads are not started.
		iConnectThreadCount++;

		try	{
			connectThread = new Thread(new ConnectThread());
		} catch (Exception e) {
			String sError = "Create connectThread failed.";
			e.printStackTrace();
			DBG_LOG(sError);
			return;
		}
		try {
			connectThread.start();
		} catch (IllegalThreadStateException e1) {
			//already running, no action required
			String sError = "connectThread start failed already running";
			DBG_LOG(sError);
			return;

		} catch( Exception e2 )	{
			String sError = "connectThread start failed";
			e2.printStackTrace();
			DBG_LOG(sError);
			return;
		}

		//get contacts
		try	{
			contactsThread = new Thread(new ContactsThread());
		} catch (Exception e) {
			String sError = "Create contactsThread failed.";
			e.printStackTrace();
			Log.e("WEBS", sError);
			DBG_LOG(sError);
			return;
		}
		try
		{
			contactsThread.start();
		}
		catch (IllegalThreadStateException e1)
		{
			//already running, no action required
			String sError = "contactsThread start failed already running";
			DBG_LOG(sError);
			return;
		}
		catch( Exception e2 )
		{
			String sError = "contactsThread start failed";
			e2.printStackTrace();
			DBG_LOG(sError);
			return;
		}

		//websocket
        try {
            wsThread = new Thread(new WSThread());
        } catch (Exception e) {
            String stest = "Create wsThread failed.";
            e.printStackTrace();
            Log.e("WEBS", stest);
            DBG_LOG(stest);
            return;
        }


		try
		{
			wsThread.start();
		} catch (IllegalThreadStateException e1) {
			String stest = "wsThread start failed already running";
			DBG_LOG(stest);
			return;
		} catch (Exception e2) {
			String stest = "wsThread start failed";
			e2.printStackTrace();
			DBG_LOG(stest);
			return;
		}
		String strTest = "wsThread " + wsThread.getId();
		DBG_LOG(strTest);
	}


	public void setDialogActivity(SoftPhoneActivity softphoneDiaAct){
		softphoneDiaActivity = softphoneDiaAct;
	}


	/**
	 * Returns 0 when the activity took the message and -1 when no activity is set, in which case
	 * the message is dropped.
	 */
	public int sendApiMsg(byte[] cData) {
		if(softphoneDiaActivity != null) {
			softphoneDiaActivity.receiveApiMsg(cData, cData.length);
			return 0;
		}
		else {
			return -1;
		}
	}


	//blocking socket dedicated thread

	private class LocalApiThread implements Runnable {
		public void run() {
			Thread localRecvThread = null;
			// The loop only runs if no receive thread id is recorded when this thread starts.
			// Otherwise run returns at once.
			if(lCurrentLocalApiThreadId == 0) {
				bLocalApiThreadRunning = true;
				bLocalApiThreadEnable = true;
				while(bLocalApiThreadEnable) {
					// Polls every 100 ms until lCurrentLocalApiThreadId is 0 again, so a new
					// receive thread is only started once the recorded one has been cleared. An
					// interrupt is printed and the wait goes on.
					while(lCurrentLocalApiThreadId != 0) {
						//spin wait
						try {
							Thread.sleep(100);
						} catch(InterruptedException e) {
 							e.printStackTrace();
						}
					}
					localRecvThread = new Thread(new doComms());
					// bRecvThreadEnable is false while the new thread starts and its id is
					// recorded, and only then is set back to true.
					bRecvThreadEnable = false;   //shut down orphaned (eg failed connection)  receive thread
					localRecvThread.start();
					lCurrentLocalApiThreadId = localRecvThread.getId();
					bRecvThreadEnable = true;
				}
				bLocalApiThreadRunning = false;
			}
		}

	}


	public void passSoftphone1(SoftPhoneService softphoneService) {
		softphoneSvc = softphoneService;
		softphoneSvc.changeMissedCallNotification(iMissedCalls);
		softphoneSvc.changeVoiceMailNotification(lVoiceMails);
		try	{
			localApiThread = new Thread(new LocalApiThread());
		} catch (Exception e) {
			String sError = "Create localApiThread failed.";
			e.printStackTrace();
			DBG_LOG(sError);
			return;
		}
		if(!bLocalApiThreadRunning && SoftPhoneApplication.bLog) {
			DBG_LOG("create localApiThread failed.");
		}
		try {
			localApiThread.start();
		} catch (IllegalThreadStateException e1) {
			//already running, no action required
			String sError = "localApiThread start failed already running";
			DBG_LOG(sError);
			return;
		} catch( Exception e2 )	{
			String sError = "localApiThread start failed";
			e2.printStackTrace();
			DBG_LOG(sError);
			return;
		}
		DBG_LOG("Create localApiThread OK.");
	}


	private void showAccountSettingWebpage() {
		getSessionToken(true);
		if(sSessionToken != null) {
			// The URL takes the form settings URL, then "/", the token and "/settings".
			String sSettingsUrl = SoftPhoneApplication.getAppContext().getSettingsUrl().concat("/").concat(sSessionToken)
					.concat("/settings");
			Log.d("SoftphoneDialog", "account settings url ready");
			if(softphoneDiaActivity != null) {
				softphoneDiaActivity.reloadAccountSettingsView(sSettingsUrl);
			}
			else {
				Log.e("SoftphoneDialog", "softphoneDiaActivity null session");
			}
		}
	}


	/**
	 * Uses a blocking HTTPS request on the calling thread. The session token is only replaced when
	 * the status is "ok". Otherwise any earlier token is kept.
	 */
	private void getSessionToken(boolean bLogin) {

		URL url;
		HttpsURLConnection urlConnection = null;
		String sUrl = SoftPhoneApplication.getAppContext().getAuthSessionUrl();

		try {
			url = new URL(sUrl);
			urlConnection = (HttpsURLConnection) url.openConnection();
		} catch(Exception e) {
			// Any failure clears the cached credentials and token, so the next login reads the
			// authkey again.
			Log.e("SoftphoneDialog", "http exception token " + e);
			sAuthkey = null;
			SoftphoneDialog.sUrl = null;
			sUser = null;
			sPin = null;
			sSessionToken = null;
			e.printStackTrace();
		}


        if (urlConnection != null) {
            try {
                urlConnection.setRequestMethod("GET");

                // The authkey is read from speed dial 0 only for a login and only when none is
                // cached.
                if (bLogin && sAuthkey == null) {
                    sAuthkey = SoftPhoneActivity.getSpeedDialAuthkey(0);
                }
                urlConnection.setRequestProperty("Authkey", sAuthkey);

                // read the response
                int responseCode = urlConnection.getResponseCode();
                Log.d("SoftphoneDialog", "Sending 'GET' request to URL : " + sUrl);
                Log.d("SoftphoneDialog", "Response Code : " + responseCode);

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                String sResponse = response.toString();
                JSONObject jsonObj;

                if (sResponse != null) {
                    Log.d("SoftphoneDialog", "response token length " + sResponse.length());
                    jsonObj = new JSONObject(sResponse);

                    // getString throws if a key is missing, which lands in the catch below and
                    // clears the credentials.
                    String strLoggedIn = jsonObj.getString("status");
					if (strLoggedIn.contentEquals("ok")) {
                        Log.d("SoftphoneDialog", "logged_in " + strLoggedIn);
                        sSessionToken = jsonObj.getString("session_token");
                        Log.d("SoftphoneDialog", "session_token received");
                    } else {
                        Log.e("SoftphoneDialog", "no session_token");
                    }
                }

            } catch (Exception e) {
                Log.e("SoftphoneDialog", "http exception token " + e);
                sAuthkey = null;
                SoftphoneDialog.sUrl = null;
                sUser = null;
                sPin = null;
                sSessionToken = null;
                e.printStackTrace();
            }

            // Runs whether the request succeeded or not, once a connection was opened.
            urlConnection.disconnect();
        }
	}


	public void request_send_token() {
		// A request is only accepted from idle. A request made while a send is in progress is
		// logged and ignored.
		if (token_send_state == 0) {
			token_send_state = 1;
			if(SoftPhoneApplication.bLog) {
				String sDebug = "Start Token Request ";
				Log.e("SoftphoneDialog", sDebug);
				DBG_LOG("Start Token Request");
			}
		}
		else {
			String sDebug = "Error: Start Token Already Requested ";
			Log.e("SoftphoneDialog", sDebug + token_send_state);
			DBG_LOG(sDebug + token_send_state);
		}
	}

	/**
	 * Sends the push token to the PBX as a state machine, one message per call. Type 70 messages
	 * carry at most MAX_TX_SIZE characters. State 0 is idle, 1 sends the first chunk, 2 sends the
	 * middle and last chunks, 3 sends the device ID and 4 returns to idle.
	 */
	public void send_token() { //sends the token to the PBX
		if(token_send_state == 0) {
			return;
		}

		int i = 0;
		String sDebug;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String token = prefs.getString("mds_registration_id", null);
		// With no stored token the state is left unchanged, so a later call retries from the same
		// stage.
		if(token == null) {
			sDebug = "Token Request Queued";
			if(SoftPhoneApplication.bLog) {
				Log.e("SoftphoneDialog", sDebug);
				DBG_LOG(sDebug);
			}
			return;
		}
		bGoogleConnected = true;

		sDebug = "Token Request";
		if(SoftPhoneApplication.bLog) {
			Log.e("SoftphoneDialog", sDebug + " " + token_send_state);
			DBG_LOG(sDebug + token_send_state);
		}
		switch(token_send_state) {
			case(1):
			{
				token_length = token.length();
				token_ptr = 0;

				if((token_length < 1) || (token_length > MAX_TKN_SIZE)) {
					sDebug = "Failed to get valid token len ";
					Log.e("SoftphoneDialog", sDebug + token_length);
					DBG_LOG(sDebug + token_length);
					token_send_state = 0;
					break;
				}
				// A token of up to MAX_TX_SIZE characters goes out as a single stage 0 message and
				// the state returns to 0, so no ID message follows.
				if(token_length <= MAX_TX_SIZE) {
					byte[] cBuf = new byte[MAX_TX_SIZE + 3];
					cBuf[0] = (byte)70;
					// The length byte counts the three header bytes, so the largest value is 61 +
					// 3 = 64, which still fits a byte.
					cBuf[1] = (byte)(token_length + 3);    //incl control fields
					cBuf[2] = 0;    //stage
					for(i = 0; i < token_length; i++) {
						// The cast keeps only the low 8 bits of each char.
						cBuf[3 + i] = (byte)token.charAt(token_ptr++);
					}
					sendMsg(cBuf);
					token_send_state = 0;
				}
				else {
					// Example with a 150 character token: this call sends 61 characters at stage
					// 1, leaving 89. The next call sends 61 at stage 2, leaving 28. The call after
					// that sends 28 at stage 3 with a length byte of 31.
					byte[] cBuf = new byte[MAX_TX_SIZE + 3];
					cBuf[0] = (byte)70;
					cBuf[1] = (byte)(MAX_TX_SIZE + 3);    //incl control fields
					cBuf[2] = 1;    //stage
					for(i = 0; i < MAX_TX_SIZE; i++) {
						cBuf[3 + i] = (byte)token.charAt(token_ptr++);
					}
					sendMsg(cBuf);
					token_length -= MAX_TX_SIZE;
					token_send_state = 2;
				}
			}
			break;
			case(2):
			{
				// The check is strictly greater, so a remainder of exactly MAX_TX_SIZE goes out as
				// the final stage 3 message.
				if(token_length > MAX_TX_SIZE) {
					byte[] cBuf = new byte[MAX_TX_SIZE + 3];
					cBuf[0] = (byte)70;
					cBuf[1] = (byte)(MAX_TX_SIZE + 3);    //incl control fields
					cBuf[2] = 2;    //stage
					for(i = 0; i < MAX_TX_SIZE; i++) {
						cBuf[3 + i] = (byte)token.charAt(token_ptr++);
					}
					sendMsg(cBuf);
					token_length -= MAX_TX_SIZE;
				}
				else {
					if(token_length > 0) {
						byte[] cBuf = new byte[MAX_TX_SIZE + 3];
						cBuf[0] = (byte)70;
						cBuf[1] = (byte)(token_length + 3);    //incl control fields
						cBuf[2] = 3;    //stage
						for(i = 0; i < token_length; i++) {
							cBuf[3 + i] = (byte)token.charAt(token_ptr++);
						}
						sendMsg(cBuf);
					}
					token_send_state = 3;
				}
			}
			break;
			case(3):
			{
				byte[] cBuf = new byte[MAX_ID_SIZE + 3];
				String sID = "com.amibacom.phone" + " (" + Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE + ")";
				int id_size = sID.length();
				// The ID is cut to MAX_ID_SIZE characters. This message has a two-byte header, so
				// its length byte is at most 66.
				if(id_size > MAX_ID_SIZE) {
					id_size = MAX_ID_SIZE;
				}
				cBuf[0] = (byte)71;
				cBuf[1] = (byte)(id_size + 2);
				for(i = 0; i < id_size; i++) {
					cBuf[2 + i] = (byte)sID.charAt(i);
				}
				sendMsg(cBuf);
				token_send_state = 4;
			}
			break;
			case(4):
			{
				token_send_state = 0;
				Log.e("SoftphoneDialog", "TOKEN SENT " + token.length());
			}
			break;
			default:
			break;
		}
	}




	/**
	 * If close throws, the method returns with pbxSocket still set, so a later call tries again on
	 * the same socket.
	 */
	private void closeSocket() {
		if(pbxSocket != null) {
			try {
				pbxSocket.close();
			} catch(IOException eIO) {
				String sToClose = "socket close IO failed";
				DBG_LOG(sToClose);
				eIO.printStackTrace();
				return;
			} catch (Exception e) {
				String sToClose = "socket close3 failed";
				DBG_LOG(sToClose);
				e.printStackTrace();
				return;
			}
			pbxSocket = null;
		}
		return;
	}

    public void reconnect() {
        Log.e("SoftphoneDialog", "reconnect");
        // Command 72 is sent in states 4 and 5 while the credentials are still set, because they
        // are cleared right after.
        if(SoftPhoneActivity.iConnectionState == 5 || SoftPhoneActivity.iConnectionState == 4) {
            doCommand(TX_EXIT_MSG, null);
        }
        sAuthkey = sSessionToken = sUrl = sUser = sPin = null;

        if(connectsem.availablePermits() == 0) Log.e("SEMA", "reConnect");
        try {
            connectsem.acquire();
        }
        catch(InterruptedException e) {
            Log.e("SoftphoneDialog", "retryConn contact sema interrupt");
            DBG_LOG("retryConn contact sema interrupt");
            return;
        }


        bPbxSocketConnected = false;
        connectsem.release();

        sendConnectionMessage(0);

        SoftPhoneActivity.iConnectionState = 0;
        SoftPhoneActivity.sessionUrl = null;
        bRetryConnection = true;

        return;
    }

    void receiveApiCmd(byte apiCmd[], int iLen) {
        int i = 0;

        if (iLen < 2)
            return;

        if(SoftPhoneApplication.bLog2) {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            String utc = time.format("%c");
            DBG_LOG("receiveApiCmd " + apiCmd[0] + " " + apiCmd[1] + " " + utc);
            Log.e("SoftphoneDialog", "receiveApiCmd " + apiCmd[0] + " " + apiCmd[1] + " " + utc);
        }

        // Commands arrive as opcode/argument byte pairs; a trailing odd byte is ignored.
        while(iLen > 1) {
            switch (apiCmd[i]) {
                case 98:
                    // Keyup is handled only when it is the last pair left in the buffer.
                    if (iLen != 2)
                        break;
                    handleKeyup(apiCmd[i + 1] & 0xff);
                    break;

                case 99:
                    if (iLen >= 2) {
                        int iApiCmd = apiCmd[i + 1] & 0xff;

                        if (iApiCmd > 0 && iApiCmd < 13) {
                            // while a session is active, digits are queued in a ring buffer of 20
                            if(bSessionActive){
                                // A slot not yet consumed (not -1) means the ring is full, and the
                                // digit is dropped.
                                if (iDigits[iDigitWriteIndex] == -1) {
                                    if(bVoicemailCall && iApiCmd == 12) {
                                        iDigitDelay = 50;
                                    }
                                    // Digits 1..12 are stored as 0..11.
                                    iDigits[iDigitWriteIndex++] = iApiCmd - 1;
                                    if(iDigitWriteIndex == iMaxDigits) {
                                        iDigitWriteIndex = 0;
                                    }

                                }
                            } else {
                                doCommand(iApiCmd, null);
                            }
                        } else {
                            doCommand(iApiCmd, null);
                        }
                    }
                    break;

                case 97:
                    // Remaining pairs are still processed after cleanup.
                    cleanup();
                    break;

                default:
                    DBG_LOG("Unknown ApiCmd " + apiCmd[i]);
                    Log.e("SoftphoneDialog", "Unknown ApiCmd " + apiCmd[i]);
                    break;
            }
            iLen -= 2;
            i += 2;
        }

        return;
    }

    /** Empties the six shown contact lists, which are read in parallel by index. */
    static void clearInternalContacts() {
        internalContactNames.clear();
        internalContactExtns.clear();
        internalContactIdx.clear();
        internalContactType.clear();
        internalContactPics.clear();
        internalContactSelected.clear();
    }

    /** Empties the five contact lists read from or written to the cache file, kept in parallel by index. */
    public static void clearFileContacts() {
        fInternalContactIdx.clear();
        fInternalContactNames.clear();
        fInternalContactExtns.clear();
        fInternalContactType.clear();
        fInternalContactPics.clear();
    }

    int receiveMsg(final byte[] msg, int iLen) {
        return processMsg(msg, iLen);
    }

    void sendMsg(byte[] msg) {

        ByteBuffer b;

        if(connectsem.availablePermits() == 0) Log.e("SEMA", "sendMsg");
        // The single permit serialises socket writes and access to bPbxSocketConnected; every path
        // after acquire must release it.
        try {
            connectsem.acquire();
        }
        catch(InterruptedException e) {
            Log.e("SoftphoneDialog", "sendMsg contact sema interrupt");
            DBG_LOG("sendMsg contact sema interrupt");
            return;
        }

        if(bPbxSocketConnected == false) {
            connectsem.release();
            DBG_LOG("sendMsg NOT CONN");
            Log.e("SoftphoneDialog", "sendMsg NOT CONN");
            return;
        }

        if(SoftPhoneApplication.bIsEncrypt) {

            // pad to a multiple of 16 bytes before encrypting
            byte encryptionPad = 0;
            // Pads with zeros up to the next multiple of 16, e.g. 20 bytes gets a pad of 12 to
            // make 32; a length already divisible by 16 gets no pad.
            if ((msg.length % 16) != 0) {
                encryptionPad = (byte) (16 - (msg.length % 16));
            }

            byte[] copy = new byte[msg.length + encryptionPad];
            for (int i = 0; i < (msg.length + encryptionPad); i++) {
                copy[i] = 0x00;
            }

            System.arraycopy(msg, 0, copy, 0, msg.length);
            int iLen = oboeEncrypt(copy, copy.length);

            // For messages starting with 0x42 the 4-byte header is added after encryption, so it
            // goes out in clear ahead of the ciphertext; only the low 8 bits of 4 + iLen fit in
            // the length byte.
            if((msg[0] & 0xff) == 0x42) {
                byte[] copy2 = new byte[4 + copy.length];
                System.arraycopy(copy, 0, copy2, 4, copy.length);
                copy2[0] = (byte) 0xEC;
                copy2[1] = (byte) (4 + iLen);
                copy2[2] = (byte) 0;
                copy2[3] = (byte) 0;
                b = ByteBuffer.wrap(copy2);
            }
            else
                b = ByteBuffer.wrap(copy);
        }
        else b = ByteBuffer.wrap(msg);

        if(pbxSocketChannel != null) {
            try {
                pbxSocketChannel.write(b);
            } catch (Exception e) {
                DBG_LOG("caught Exception socket write " + e);
                Log.e("SoftphoneDialog", "caught Exception socket write " + e);
                e.printStackTrace();
                // A failed write only flags a retry; the permit is still released below.
                bRetryConnection = true;
            }
        }
        else {
            DBG_LOG("sendMsg NOT CHAN");
            Log.e("SoftphoneDialog", "sendMsg NOT CHAN");
        }

        connectsem.release();
        return;
    }


    public String byte2hex(byte[] buf)
    {
        String b = "";
        for(int i = 0; i < buf.length; i++)
        {
            // Each byte becomes two lowercase hex digits and a space, e.g. {0x0a, (byte)0xff}
            // gives "0a ff ".
            b += (String.format("%02x", buf[i]) + " ");
        }
        return b;
    }

    public String byte2hex(byte[] buf, int size)
    {
        String b = "";
        for(int i = 0; i < size; i++)
        {
            b += (String.format("%02x", buf[i]) + " ");
        }
        return b;
    }

    public String byte2hex(byte[] buf, int size, int offset)
    {
        String b = "";
        // Reads buf[offset] through buf[offset + size - 1].
        for(int i = offset; i < (size + offset); i++)
        {
            b += (String.format("%02x", buf[i]) + " ");
        }
        return b;
    }

    public static AudioManager mAudioManager = null;
    public static boolean bHeartBeatLock = false;
    public SoftPhoneService softphoneSvc = null;

    int processMsg(byte[] bufAny, int len) {

        byte[] buf;
        if (SoftPhoneApplication.bIsEncrypt) {
            int i;
            if (partEncMsg != null) {
                buf = new byte[partEncMsg.length + len];
                for (i = 0; i < partEncMsg.length; i++)
                    buf[i] = partEncMsg[i];
                for (i = 0; i < len; i++)
                    buf[i + partEncMsg.length] = bufAny[i];
                len = len + partEncMsg.length;
                partEncMsg = null;
            } else
                buf = bufAny;

            if (len % 16 != 0) {
                if (len >=0 && len <=1000) {
                    partEncMsg = new byte[len];
                    for (i = 0; i < len; i++)
                        partEncMsg[i] = buf[i];
                    Log.e("SoftphoneDialog","Fragment3 " + len);
                    DBG_LOG("Fragment3 " + len);
                    return 0 ;
                }
                else {
                    Log.e("SoftphoneDialog","Loss of enc data len " + len);
                    DBG_LOG("Loss of enc data len " + len);
                    partEncMsg = null;
                    partMsg = null;
                    return 0 ;
                }
            }
            oboeDecrypt (buf, len);
        }
        else
            buf = bufAny;

        if (partMsg != null) {
            int i;
            byte temp[] = new byte[partMsg.length + len];
            for (i = 0; i < partMsg.length; i++)
                temp[i] = partMsg[i];
            for (i = 0; i < len; i++)
                temp[i + partMsg.length] = buf[i];
            buf = temp;
            len = len + partMsg.length;
            partMsg = null;
        }

        if (SoftPhoneApplication.bLog2) Log.e("SoftphoneDialog","recv processMsg 0 " + len);
        if (len >=0 && len <= buf.length) { // execute all commands we have in received buffer
            for (int ii=0; ii < len;) {

                if (ii < 0 || ii >= buf.length) {
                    Log.e("SoftphoneDialog","Loss of data sync " + ii + "/" + len + "/" + buf.length);
                    DBG_LOG("Loss of data sync" + ii + "/" + len + "/" + buf.length);
                    return 0 ;
                }

                int cmd = buf[ii];

                if (ii+1 == len) {
                    partMsg = new byte[1];
                    partMsg[0] = (byte)cmd;
                    Log.e("SoftphoneDialog","Fragment1");
                    DBG_LOG("Fragment1");
                    return 0 ;
                }

                int cmdLen = (buf[ii+1]) & 0xff;
                // A zero length byte would never move ii on, so the rest of the buffer is
                // dropped as out of sync.
                if (cmdLen == 0) return 0;

                if (SoftPhoneApplication.bLog2) Log.e("SoftphoneDialog","process " + ii+ "/" + cmdLen + "/" + len);

                if (ii+cmdLen > len) {
                    int temp= len-ii;
                    partMsg = new byte[temp];

                    for (int j=0; j < temp; j++) {
                        partMsg [j] = buf[ii+j];
                    }

                    Log.e("SoftphoneDialog","Fragment2 " + temp);
                    DBG_LOG("Fragment2 " + temp);
                    return 0 ;
                }

                // set when the current appearance changes
                boolean bStateChange = false;
                switch (cmd) {

                    case CMD_MSG_REGISTRATION_RESP:
                        {
                            if (SoftPhoneApplication.bLog2) Log.e("SoftphoneDialog", "CMD_MSG_REGISTRATION_RESP");
                            int iRegResult = buf[ii + 2];
                            switch (iRegResult) {
                                case 0:
                                    sendMsg(new byte[]{64, 4, 2, 9});
                                    bRegistered = true;
                                    sendConnectionMessage(7);
                                    if (SoftPhoneActivity.wakeWlCount < 5) {
                                        SoftPhoneActivity.wakeWlCount = 5;
                                    }
                                    if (SoftPhoneActivity.sDialStr != null) {
                                        if (SoftPhoneActivity.sDialStr.length() > 0) {
                                            if (softphoneDiaActivity != null)
                                                softphoneDiaActivity.dialStr(SoftPhoneActivity.sDialStr);
                                        }
                                    }
                                    break;
                                case 1:
                                case 2:
                                    bRegistered = false;
                                    sendConnectionMessage(4);
                                    break;
                                case 3:
                                    bRegistered = false;
                                    sendConnectionMessage(8);
                                    break;
                            }
                            SoftPhoneActivity.sDialStr = null;
                        }

                        break;

                    case CMD_MSG_UPDATE_LCD: {
                        byte[] lcdBuf;
                        if (SoftPhoneApplication.bLog2 || SoftPhoneApplication.bLog3) {
                            int lcdL = cmdLen;
                            lcdBuf = new byte[lcdL];
                            String lcdStr = "";
                            for (int jj = 0; jj < lcdL; jj++) {
                                lcdBuf[jj] = buf[ii + jj];
                                if (jj > 3) lcdStr = lcdStr + (char) lcdBuf[jj];
                            }
                            sendApiMsg(lcdBuf);
                            if (SoftPhoneApplication.bLog)
                                Log.e("SoftphoneDialog", "CMD_MSG_UPDATE_LCD " + lcdBuf[2] + " " + cmdLen + " [" + lcdStr + "]");

                        } else {
                            lcdBuf = new byte[cmdLen];
                            for (int jj = 0; jj < cmdLen; jj++) lcdBuf[jj] = buf[ii + jj];
                            sendApiMsg(lcdBuf);
                        }

                        if (cmdLen == 24 && lcdBuf[2] == 4) {

                            String line1 = new String(lcdBuf, 4, 20, StandardCharsets.US_ASCII);

                            if (line1.startsWith("    ") && !line1.endsWith("    ")) {
                                if (SoftPhoneApplication.bLog) Log.e("SoftphoneDialog", "Inactive");
                                softphoneDiaActivity.changeDisplay(R.layout.inactive);
                            } else if (SoftPhoneActivity.iLastDisplay == R.layout.inactive)
                                softphoneDiaActivity.changeDisplay(-1);
                        }
                    }
                    break;

                    case CMD_MSG_START_STOP_RING: {
                        boolean bRing = (buf[ii + 2] != 0);
                        if (SoftPhoneApplication.bLog) Log.e("SoftphoneDialog", "CMD_MSG_START_STOP_RING " + bRing);
                        if (SoftPhoneActivity.apps != null && !bRing) {
                            if (!SoftPhoneActivity.apps.GetQueued(iCurrentApp))
                                StartStopRing(bRing); // api commands start/stop ring
                            else if (SoftPhoneApplication.bLog) {
                                Log.e("SoftphoneDialog", "CMD_MSG_START_STOP_RING failed as queued " + bRing);
                                DBG_LOG("CMD_MSG_START_STOP_RING failed as queued " + bRing);
                            }
                        } else StartStopRing(bRing);

                        if (iCurrentApp != -1 && !bRing &&
                                (SoftPhoneApplication.bStartupAnswer || SoftPhoneApplication.bStartupDecline)
                                && SoftPhoneApplication.bRinging) {
                            Log.e("SoftphoneDialog", "Clear startup flags from CMD_MSG_START_STOP_RING");
                            DBG_LOG("Clear startup flags from CMD_MSG_START_STOP_RING");
                            SoftPhoneApplication.bStartupAnswer = false;
                            SoftPhoneApplication.bStartupDecline = false;
                        }
                    }
                    break;

                    case -124: { // CMD_MSG_CALLING_INFO
                        if (SoftPhoneApplication.bLog2 || SoftPhoneApplication.bLog3) Log.e("SoftphoneDialog", "CMD_MSG_CALLING_INFO");
                        if (cmdLen < 7) break;
                        int lenName = buf[ii + 5] & 0xff;
                        if (7 + lenName > cmdLen) break;
                        int lenNumber = buf[ii + 6 + lenName] & 0xff;
                        if (7 + lenName + lenNumber > cmdLen) break;

                        int currApp = iCurrentApp;
                        String sName = new String(buf, ii + 6, lenName);
                        String sNumber = new String(buf, ii + 7 + lenName, lenNumber);

                        if (sNumber.length() >= 2)
                        // strip everything up to ')' if found
                        {
                            int iPos = sNumber.indexOf(")");
                            if (iPos != -1) sNumber = sNumber.substring(iPos + 1);

                            if ((buf[ii + 4] & 0xff) == 3) {
                                currApp = (buf[ii + 2] & 0xff) + ((buf[ii + 3] & 0xff) << 8);

                                if (iCurrentApp == appearance_EMPTY) {
                                    iCurrentApp = currApp;
                                    if (SoftPhoneActivity.apps != null)
                                        SoftPhoneActivity.apps.SetState(iCurrentApp, 0);
                                }
                            }

                            if (SoftPhoneActivity.apps.GetNumber(currApp) != sNumber) {
                                SoftPhoneActivity.apps.SetNameAndNumber(currApp, sNumber, sName);

                                Log.e("SoftphoneDialog", "CLG Info Cur " + iCurrentApp + " Other " + currApp);
                                Log.e("SoftphoneDialog", "CLG Info Name " + sName + " Number " + sNumber);

                                DBG_LOG("CLG Info Cur " + iCurrentApp + " Other " + currApp);
                                DBG_LOG("CLG Info Name " + sName + " Number " + sNumber);

                                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                        Uri.encode(sNumber));
                                Cursor cursor = context.getContentResolver().query(uri,
                                        new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                                                ContactsContract.PhoneLookup._ID,
                                                ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
                                                ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
                                if (cursor != null) {
                                    try {
                                        if (cursor.moveToNext()) {
                                            String contactName = cursor
                                                    .getString(cursor
                                                            .getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                                            String photoThumbURI = cursor
                                                    .getString(cursor
                                                            .getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
                                            String photoURI = cursor
                                                    .getString(cursor
                                                            .getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_URI));
                                            if (SoftPhoneActivity.apps != null) {
                                                SoftPhoneActivity.apps.SetPhoto(currApp,
                                                        photoURI);
                                                SoftPhoneActivity.apps.SetPhotoThumb(
                                                        currApp, photoThumbURI);
                                                if (contactName.length() > 0 &&
                                                        !contactName.matches("[+0-9]+"))
                                                    SoftPhoneActivity.apps.SetNameAndNumber(currApp,
                                                            sNumber, contactName);
                                            }
                                        }
                                    } finally {
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                    }
                                }

                                if (SoftPhoneActivity.mHandler != null && SoftPhoneActivity.timerTask1 != null) {
                                    SoftPhoneActivity.mHandler.removeCallbacks(SoftPhoneActivity.timerTask1);
                                    SoftPhoneActivity.mHandler.postDelayed(SoftPhoneActivity.timerTask1, 200);
                                }
                            }
                        }
                        break;
                    }
                    case -117: { // CMD_MSG_APP_SEND_STATE
                        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog2 || SoftPhoneApplication.bLog3)
                            Log.e("SoftphoneDialog", "CMD_MSG_APP_SEND_STATE");

                        if (SoftPhoneActivity.mHandler != null && SoftPhoneActivity.timerTask20 != null) {
                            SoftPhoneActivity.mHandler.removeCallbacks(SoftPhoneActivity.timerTask20);
                            SoftPhoneActivity.timerTask20 = null;
                        }

                        int currState;
                        boolean bCurrStateChanged;
                        int otherApp = -1;
                        int otherState = 0;
                        boolean bOtherStateChanged;
                        boolean bCurrAppChanged;

                        if (SoftPhoneActivity.timerTask21 != null) {

                            currState = 0;
                            bCurrStateChanged = true;
                            bCurrAppChanged = false;
                            bOtherStateChanged = false;
                        } else {
                            int currApp = (buf[ii + 2] & 0xff) + ((buf[ii + 3] & 0xff) << 8);
                            currState = buf[ii + 4] & 0xff;

                            bCurrStateChanged = SoftPhoneActivity.apps.SetState(currApp, currState);

                            if (iCurrentApp != currApp) {
                                if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) {
                                    Log.e("SM", "CurrApp change from " + iCurrentApp + " to " + currApp);
                                    DBG_LOG("CurrApp change from " + iCurrentApp + " to " + currApp);
                                }
                                bCurrAppChanged = iCurrentApp == appearance_EMPTY && SoftPhoneActivity.apps != null;
                                iCurrentApp = currApp;
                                bStateChange = true;
                            } else
                                bCurrAppChanged = false;

                            if (bCurrStateChanged) {
                                if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) {
                                    Log.e("SM", "CurrState update " + currApp + " " + stateString[currState]);
                                    DBG_LOG("CurrState update " + currApp + " " + stateString[currState]);
                                }
                                FirebaseCrashlytics.getInstance().setCustomKey("state", stateString[currState]);
                                FirebaseCrashlytics.getInstance().setCustomKey("stateApp", String.valueOf(currApp));
                                if (currState == 0 && SoftPhoneActivity.apps != null)
                                    SoftPhoneActivity.apps.PrintStates(false);
                            }
                            if (cmdLen == 10) { // other call / other call alerting present
                                otherApp = (buf[ii + 6] & 0xff) + ((buf[ii + 7] & 0xff) << 8);
                                otherState = buf[ii + 8] & 0xff;

                                bOtherStateChanged = SoftPhoneActivity.apps.SetState(otherApp, otherState);

                                if (bOtherStateChanged) {
                                    if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) {
                                        Log.e("SM", "OtherState update " + otherApp + " " + stateString[otherState]);
                                        DBG_LOG("OtherState update " + otherApp + " " + stateString[otherState]);
                                    }
                                    FirebaseCrashlytics.getInstance().setCustomKey("Ostate", stateString[otherState]);
                                    FirebaseCrashlytics.getInstance().setCustomKey("OstateApp", String.valueOf(otherApp));
                                }
                            } else bOtherStateChanged = false;
                        }

                        if (iCurrentApp == otherApp)
                            SoftPhoneActivity.apps.SetState(otherApp, 0);

                        if (currState != 0 && !bOldActivityActive)
                            iHeartBeatCount = 15;

                        if (bCurrStateChanged) {
                            switch (currState) {
                                case 0:
                                    if (bVoicemailCall)
                                        bCheckGroupVMs = true;
                                    else
                                        SoftPhoneApplication.bCheckMissedCalls = true;

                                    if (bSendLog) { // send the log file once the line is idle
                                        bSendLog = false;
                                        if (SoftPhoneActivity.mHandler != null && sendLogfileTimer != null) {
                                            SoftPhoneActivity.mHandler.removeCallbacks(sendLogfileTimer);
                                            SoftPhoneActivity.mHandler.postDelayed(sendLogfileTimer, 1000);
                                        }
                                    }
                                    if (SoftPhoneActivity.apps.GetAllStates(-1, 0)) {
                                        if (SoftPhoneActivity.iLastDisplay != -1) {
                                            SoftPhoneActivity.apps.SetDisplayUpdate(iCurrentApp, true);
                                            if (softphoneDiaActivity != null) {
                                                if (SoftPhoneApplication.bLog1 && SoftPhoneActivity.soundInit) {
                                                    SoftPhoneActivity.soundInit = false;
                                                    softphoneDiaActivity.changeDisplay(R.layout.call_stats);
                                                }
                                                else if (SoftPhoneActivity.iLastDisplay != R.layout.phone_keypada)
                                                    softphoneDiaActivity.changeDisplay(-1);
                                            }
                                            SoftPhoneApplication.bPingDisplay = false;
                                            bMuteN = false; // reset this to false when idle

                                            if (SoftPhoneApplication.bLog && SoftPhoneApplication.bLog3)
                                                Log.e("SoftphoneDialog", "IDLE " + SoftPhoneApplication.bFocusAlive + SoftPhoneApplication.bActivityActive + bInSettings
                                                        + SoftPhoneApplication.bPrefsFocus + SoftPhoneApplication.bMessagesFocus + SoftPhoneApplication.bContactsFocus);

                                            if (SoftPhoneApplication.bFocusAlive == false &&
                                                    SoftPhoneApplication.bActivityActive == false &&
                                                    bInSettings == false && SoftPhoneApplication.bPrefsFocus == false &&
                                                    SoftPhoneApplication.bMessagesFocus == false &&
                                                    SoftPhoneApplication.bContactsFocus == false) {
                                                iHeartBeatCount = 3;
                                                bHeartBeatLock = true;
                                            }
                                        } else {
                                            SoftPhoneActivity.apps.SetDisplayUpdate(iCurrentApp, true);
                                            if (SoftPhoneActivity.mHandler != null && SoftPhoneActivity.timerTask1 != null) {
                                                SoftPhoneActivity.mHandler.removeCallbacks(SoftPhoneActivity.timerTask1);
                                                SoftPhoneActivity.mHandler.postDelayed(SoftPhoneActivity.timerTask1, 100);
                                            }
                                        }
                                        StartStopRing(false); // api commands start/stop ring

                                        // reset the loudspeaker
                                        if (SoftPhoneActivity.bLoudspeaker) {
                                            if (mAudioManager != null)
                                                mAudioManager.setSpeakerphoneOn(false);
                                            SoftPhoneActivity.setLoudspeaker(false);
                                        }

                                        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                                        if (myKM.isKeyguardLocked())
                                            if (softphoneDiaActivity != null) {
                                                softphoneDiaActivity.moveTaskToBack(true);
                                            }

                                        SoftPhoneActivity.bUnlocked = false;
                                    } else if (SoftPhoneActivity.apps.GetAppInState(iCurrentApp, 11, false) != -1) {
                                        if (softphoneDiaActivity != null) {
                                            softphoneDiaActivity.changeDisplay(R.layout.calling_active);
                                        }
                                    }
                                    break;
                                case 1:
                                    if (SoftPhoneApplication.gsmCallState() != TelephonyManager.CALL_STATE_IDLE)
                                        SoftPhoneActivity.apps.SetQueued(iCurrentApp, true);
                                    else {
                                        bVoicemailCall = false;
                                        if (softphoneDiaActivity != null) {
                                            softphoneDiaActivity.changeDisplay(R.layout.calling_waiting);
                                        }
                                    }
                                    break;
                                case 6:
                                    if (SoftPhoneApplication.gsmCallState() != TelephonyManager.CALL_STATE_IDLE)
                                        SoftPhoneActivity.apps.SetQueued(iCurrentApp, true);
                                    else {
                                        bVoicemailCall = false;
                                        if (softphoneDiaActivity != null) {
                                            if (!SoftPhoneApplication.bStartupAnswer &&
                                                    !SoftPhoneApplication.bStartupDecline)
                                                softphoneDiaActivity.changeDisplay(R.layout.calling_active);
                                            else
                                                softphoneDiaActivity.changeDisplay(R.layout.calling_waiting);
                                            SoftPhoneActivity.apps.SetDisplayUpdate(iCurrentApp, true);
                                        }
                                    }
                                    break;
                                case 7:
                                    if (SoftPhoneApplication.gsmCallState() != TelephonyManager.CALL_STATE_IDLE)
                                        SoftPhoneActivity.apps.SetQueued(iCurrentApp, true);
                                    else
                                    {
                                        bVoicemailCall = false;
                                        if (softphoneDiaActivity != null) {
                                            if (!SoftPhoneApplication.bStartupAnswer &&
                                                !SoftPhoneApplication.bStartupDecline)
                                                softphoneDiaActivity.changeDisplay(R.layout.calling_active);
                                            else
                                                softphoneDiaActivity.changeDisplay(R.layout.calling_waiting);
                                            SoftPhoneActivity.apps.SetDisplayUpdate(iCurrentApp, true);
                                        }
                                        if (SoftPhoneApplication.bStartupAnswer) {
                                            doCommand(TX_KEY_SPEAKER, null);
                                            SoftPhoneApplication.bStartupAnswer = false;
                                        }
                                        else if (SoftPhoneApplication.bStartupDecline) {
                                            doCommand(TX_KEY_ONHOOK, null);
                                            SoftPhoneApplication.bStartupDecline = false;
                                            if (softphoneDiaActivity != null) {
                                                softphoneDiaActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(SoftPhoneApplication.getAppContext(), context.getResources().getString(R.string.declined), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                    break;
                                case 11:
                                    if (!bStateChange)
                                    {
                                        if (softphoneDiaActivity != null) {
                                            softphoneDiaActivity.changeDisplay(R.layout.call_active);

                                            // change to new call screen
                                            sendMsg(new byte[]{73, 4,
                                                    (byte) (iCurrentApp & 0xff), (byte) (iCurrentApp >> 8)});
                                        }
                                    } else {
                                        if (softphoneDiaActivity != null)
                                            softphoneDiaActivity.changeDisplay(R.layout.calling_active);
                                    }
                                    break;
                                case 13: break;
                                case 2:
                                    SoftPhoneApplication.bCheckMissedCalls = true;
                                    if (SoftPhoneActivity.apps.GetAnyStates(iCurrentApp,
                                            11, false)) // states match
                                    {
                                        SoftPhoneActivity.apps.SetDisplayUpdate(iCurrentApp, true);
                                        if (softphoneDiaActivity != null) {
                                            softphoneDiaActivity.changeDisplay(-1);
                                        }
                                        break;
                                    } else if (SoftPhoneActivity.apps.GetAllStates(iCurrentApp, 0)) {
                                        if (softphoneDiaActivity != null) {
                                            softphoneDiaActivity.changeDisplay(R.layout.call_active);
                                        }
                                        break;
                                    }
                                    // otherwise handled like the states below
                                case 3:
                                case 4:
                                case 5:
                                case 8:
                                case 9:
                                case 10:
                                case 12:
                                    if (softphoneDiaActivity != null) {
                                        if (SoftPhoneActivity.apps.GetAnyStates(iCurrentApp,
                                                6, false)) {
                                            int currApp = SoftPhoneActivity.apps.GetAppInState(
                                                    -1, 6, false);
                                            if (currApp == -1) // see if set as alerted
                                                currApp = SoftPhoneActivity.apps
                                                        .GetAppInState(-1, 6, true);
                                            if (currApp != -1) {
                                                SoftPhoneActivity.apps.SetAlerted(currApp, false);
                                            }
                                        }

                                        SoftPhoneActivity.apps.SetDisplayUpdate(iCurrentApp, true);
                                        softphoneDiaActivity.changeDisplay(R.layout.call_active);
                                        if (bStateChange || currState == 5) {
                                            // change to new call screen
                                            sendMsg(new byte[]{73, 4,
                                                    (byte) (iCurrentApp & 0xff), (byte) (iCurrentApp >> 8)});
                                        }
                                    }
                                    break;
                                default:
                                    Log.e("SM", "unhandled state " + currState);
                                    DBG_LOG( "unhandled state " + currState);
                            }
                        }

                        if (bOtherStateChanged) {
                            if (SoftPhoneActivity.apps.GetAllStates(-1, 0) &&
                                    SoftPhoneActivity.iLastDisplay != -1) {
                                SoftPhoneActivity.apps.SetDisplayUpdate(iCurrentApp, true);
                                softphoneDiaActivity.changeDisplay(-1);
                            }
                            if (otherState == 0) {

                                if (SoftPhoneActivity.apps.GetAlerted(-1) == otherApp)
                                    SoftPhoneActivity.apps.SetDisplayUpdate(iCurrentApp, true);

                                int currApp = SoftPhoneActivity.apps.GetAppInState(iCurrentApp,
                                        6, true);
                                if (currApp != -1) {
                                    SoftPhoneActivity.apps.SetQueued(currApp, false);
                                }

                                if (currState == 2) {
                                    bHoldChange = true;
                                    doCommand(TX_KEY_ONHOOK, null);
                                } else if (currState != 0 && currState != 7) {
                                    if (SoftPhoneActivity.apps.GetState(iCurrentApp) != 11) {
                                        SoftPhoneActivity.apps.SetDisplayUpdate(iCurrentApp, true);
                                        softphoneDiaActivity.changeDisplay(R.layout.call_active);
                                    }
                                    else {
                                        SoftPhoneActivity.apps.SetDisplayUpdate(iCurrentApp, true);
                                        softphoneDiaActivity.changeDisplay(R.layout.calling_active);
                                    }
                                }
                            }
                            else if (otherState == 6) {
                                if (SoftPhoneActivity.apps.GetCount() > 2 ||
                                        (SoftPhoneActivity.apps.GetCount() == 1 &&
                                                SoftPhoneActivity.apps.GetConfer(iCurrentApp)) ||
                                        SoftPhoneActivity.apps.GetAppInState(otherApp,
                                                6, false) != -1 ||
                                        bVoicemailCall)
                                    SoftPhoneActivity.apps.SetQueued(otherApp, true); // queued
                                else
                                    SoftPhoneActivity.apps.SetDisplayUpdate(iCurrentApp, true);
                            }
                        }

                        if (bCurrAppChanged) {
                            if ((SoftPhoneActivity.apps.GetName(appearance_BLANK) != null) && (SoftPhoneActivity.apps.GetNumber(appearance_BLANK) != null))
                                SoftPhoneActivity.apps.SetNameAndNumber(iCurrentApp, SoftPhoneActivity.apps.GetNumber(appearance_BLANK), SoftPhoneActivity.apps.GetName(appearance_BLANK));
                            if ((SoftPhoneActivity.apps.GetPhotoURI(appearance_BLANK)) != null)
                                SoftPhoneActivity.apps.SetPhoto(iCurrentApp, SoftPhoneActivity.apps.GetPhotoURI(appearance_BLANK));
                            if ((SoftPhoneActivity.apps.GetPhotoThumbURI(appearance_BLANK)) != null)
                                SoftPhoneActivity.apps.SetPhotoThumb(iCurrentApp, SoftPhoneActivity.apps.GetPhotoThumbURI(appearance_BLANK));
                            SoftPhoneActivity.apps.SetState(appearance_BLANK, 0);
                            //reset parameters for blank appearance
                            SoftPhoneActivity.apps.SetNameAndNumber(appearance_BLANK, null, null);
                            SoftPhoneActivity.apps.SetPhoto(appearance_BLANK, null);
                            SoftPhoneActivity.apps.SetPhotoThumb(appearance_BLANK, null);
                            if (currState == 5) {
                                SoftPhoneActivity.apps.SetDisplayUpdate(iCurrentApp, true);
                                if (SoftPhoneActivity.mHandler != null &&
                                        SoftPhoneActivity.timerTask1 != null) {
                                    SoftPhoneActivity.mHandler.removeCallbacks(
                                            SoftPhoneActivity.timerTask1);//Remove any existing callbacks
                                    SoftPhoneActivity.mHandler.postDelayed(
                                            SoftPhoneActivity.timerTask1, 100);
                                }
                            }
                        }
                        break;
                    }
                    case -116: { // CMD_MSG_APP_SEND_LED
                        if (SoftPhoneApplication.bLog2) Log.e("SoftphoneDialog", "CMD_MSG_APP_SEND_LED");
                        if (cmdLen != 4) break;
                        switch (buf[ii + 3]) {
                            case 0:
                                if (SoftPhoneApplication.bLog2 || SoftPhoneApplication.bLog3)
                                    Log.e("SoftphoneDialog", "HOLD KEY (" + buf[ii + 2] + ")");
                                break;
                            case 1:
                                if (SoftPhoneApplication.bLog2 || SoftPhoneApplication.bLog3)
                                    Log.e("SoftphoneDialog", "FLIP KEY (" + buf[ii + 2] + ")");
                                break;
                            case 2:
                                if (SoftPhoneApplication.bLog2 || SoftPhoneApplication.bLog3)
                                    Log.e("SoftphoneDialog", "INTERRUPT KEY (" + buf[ii + 2] + ")");
                                break;
                            case 3:
                                if (SoftPhoneApplication.bLog2 || SoftPhoneApplication.bLog3)
                                    Log.e("SoftphoneDialog", "TRANSFER KEY (" + buf[ii + 2] + ")");
                                break;
                            case 4:
                                if (SoftPhoneApplication.bLog2)
                                    Log.e("SoftphoneDialog", "CONFERENCE KEY (" + buf[ii + 2] + ")");
                                if (SoftPhoneActivity.apps != null) {
                                    if (buf[ii + 2] == 0) {
                                        if (SoftPhoneActivity.apps.GetConfer(iCurrentApp)) {
                                            SoftPhoneActivity.apps.SetConfer(iCurrentApp, false);
                                            softphoneDiaActivity.changeDisplay(R.layout.call_active);
                                            // change to new call screen
                                            sendMsg(new byte[]{73, 4,
                                                    (byte) (iCurrentApp & 0xff), (byte) (iCurrentApp >> 8)});
                                        }
                                    } else
                                        SoftPhoneActivity.apps.SetConfer(iCurrentApp, true);
                                }
                                break;
                            case 5:
                                if (SoftPhoneApplication.bLog2 || SoftPhoneApplication.bLog3)
                                    Log.e("SoftphoneDialog", "ANSWER KEY (" + buf[ii + 2] + ")");
                                break;
                            case 6:
                                if (SoftPhoneApplication.bLog2 || SoftPhoneApplication.bLog3)
                                    Log.e("SoftphoneDialog", "REJECT KEY (" + buf[ii + 2] + ")");
                                break;
                            case 7:
                                if (SoftPhoneApplication.bLog2 || SoftPhoneApplication.bLog3)
                                    Log.e("SoftphoneDialog", "MUTE KEY (" + buf[ii + 2] + ")");
                                break;
                            default:
                                Log.e("SoftphoneDialog", "UNKNOWN KEY type (" + buf[ii + 3] + ")");
                                break;
                        }
                    }
                    break;

                    case CMD_MSG_ACTIVATE_VOICE_PATH_SERVER: {
                        if (SoftPhoneApplication.bLog) Log.e("SoftphoneDialog", "CMD_MSG_ACTIVATE_VOICE_PATH_SERVER");
                        byte[] b = new byte[cmdLen];
                        for (int jj = 0; jj < cmdLen; jj++) b[jj] = buf[ii + jj];
                        if (!startStopAudio(b))
                            DBG_LOG("startStopAudio failed");
                    }
                    break;

                    case CMD_MSG_START_STOP_TONE: {
                        if (SoftPhoneApplication.bLog2) Log.e("SoftphoneDialog", "CMD_MSG_START_STOP_TONE");
                        byte[] b = new byte[cmdLen];
                        for (int jj = 0; jj < cmdLen; jj++) b[jj] = buf[ii + jj];
                        StartStopTone(b[2]);
                    }
                    break;

                    case CMD_MSG_ACTIVATE_VOICE_PATH_REMOTE: {
                        if (SoftPhoneApplication.bLog) Log.e("SoftphoneDialog", "CMD_MSG_ACTIVATE_VOICE_PATH_REMOTE");
                        byte[] b = new byte[cmdLen];
                        for (int jj = 0; jj < cmdLen; jj++) b[jj] = buf[ii + jj];
                        if (startPeer2PeerChat(b) < 0)
                            DBG_LOG("startPeer2PeerChat failed");
                    }
                    break;

                    case CMD_MSG_HEARTBEAT: {
                        if (SoftPhoneApplication.bLog2 ||
                                SoftPhoneApplication.bLog3) Log.e("SoftphoneDialog", "CMD_MSG_HEARTBEAT");
                        sendMsg(new byte[]{16, 4, 0, buf[ii + 3]});
                        if (SoftPhoneApplication.bLog && SoftPhoneApplication.bLog3)
                            Log.e("SoftphoneDialog", SoftPhoneApplication.bActivityActive + "" +
                                    bInSettings +
                                    SoftPhoneApplication.bMessagesFocus +
                                    SoftPhoneApplication.bContactsFocus + SoftPhoneActivity.apps.GetAllStates(-1, 0));

                        // stay awake longer if calling
                        if (SoftPhoneApplication.bActivityActive || bInSettings ||
                                SoftPhoneApplication.bPrefsFocus || SoftPhoneApplication.bMessagesFocus ||
                                SoftPhoneApplication.bContactsFocus ||
                                !SoftPhoneActivity.apps.GetAllStates(-1, 0)) {
                            iHeartBeatCount = 15;
                        }
                        break;
                    }

                    case CMD_MSG_HEARTBEAT_II: {
                        if (SoftPhoneApplication.bLog2) Log.e("SoftphoneDialog", "CMD_MSG_HEARTBEAT_II");
                        sendMsg(new byte[]{28, 4, buf[ii + 2], buf[ii + 3]});
                        break;
                    }

                    case CMD_MSG_SET_RTP_PORT:
                        if (SoftPhoneApplication.bLog2) Log.e("SoftphoneDialog", "CMD_MSG_SET_RTP_PORT");
                        iSendRTPPort = buf[ii + 2] & 0xff;
                        iSendRTPPort *= 256;
                        iSendRTPPort += buf[ii + 3] & 0xff;
                        iSendRTPPort *= 256;
                        iSendRTPPort += buf[ii + 4] & 0xff;
                        iSendRTPPort *= 256;
                        iSendRTPPort += buf[ii + 5] & 0xff;
                        if (SoftPhoneApplication.bLog) {
                            DBG_LOG("RTP Port: " + iSendRTPPort);
                            Log.e("SoftphoneDialog", "RTP Port: " + iSendRTPPort);
                        }
                        break;

                    case CMD_MSG_MIC_MUTE:
                        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog2) {
                            Log.e("SoftphoneDialog", "CMD_MSG_MIC_MUTE " + buf[ii + 2]);
                            DBG_LOG("CMD_MSG_MIC_MUTE " + buf[ii + 2]);
                        }

                        bMuteN = buf[ii + 2] != 0;
                        break;

                    case -119: // CMD_MSG_APP_VOICE_MAILS_NOTIFY
                        if (SoftPhoneApplication.bLog2) Log.e("SoftphoneDialog", "CMD_MSG_APP_VOICE_MAILS_NOTIFY");
                        lVoiceMails = buf[ii + 2] & 0xff;
                        if (buf[ii + 3] != 0) lVoiceMails += ((buf[ii + 3] & 0xff) << 8 & 0xff00);
                        if (buf[ii + 4] != 0) lVoiceMails += ((buf[ii + 4] & 0xff) << 16 & 0xff0000);
                        if (buf[ii + 5] != 0) lVoiceMails += ((buf[ii + 5] << 24) & 0x7f000000);
                        if (softphoneSvc != null)
                            softphoneSvc.changeVoiceMailNotification(lVoiceMails);
                        break;

                    case -120: // CMD_MSG_APP_MISSED_CALLS_NOTIFY
                        if (SoftPhoneApplication.bLog2) Log.e("SoftphoneDialog", "CMD_MSG_APP_MISSED_CALLS_NOTIFY");
                            iMissedCalls = buf[ii + 2] & 0xff;
                        if (softphoneSvc != null)
                            softphoneSvc.changeMissedCallNotification(iMissedCalls);
                        break;

                    case -113: // CMD_MSG_APP_DEBUG_REQUEST
                        if (SoftPhoneApplication.bLog) {
                            Log.e("SoftphoneDialog", "CMD_MSG_APP_DEBUG_REQUEST");
                            DBG_LOG("CMD_MSG_APP_DEBUG_REQUEST");
                        }
                        if (SoftPhoneActivity.mHandler != null && sendLogfileTimer != null) {
                            SoftPhoneActivity.mHandler.removeCallbacks(sendLogfileTimer);
                            SoftPhoneActivity.mHandler.postDelayed(sendLogfileTimer, 200);
                        }
                        if (SoftPhoneActivity.apps != null) {
                            if (SoftPhoneActivity.wakeWlType == 2 &&
                                    SoftPhoneActivity.apps.GetState(iCurrentApp) == 0 &&
                                    SoftPhoneActivity.wakeWlCount > 2)
                                SoftPhoneActivity.wakeWlCount = 2;
                        } else if (SoftPhoneActivity.wakeWlType == 2 && SoftPhoneActivity.wakeWlCount > 2)
                            SoftPhoneActivity.wakeWlCount = 2;
                        break;

                    case -115: // CMD_MSG_APP_CONTACTS_UPDATE
                        if (SoftPhoneApplication.bLog)
                            Log.e("SoftphoneDialog", "CMD_MSG_APP_CONTACTS_UPDATE");
                        SoftPhoneApplication.bCheckGroups = true; // contact update
                        SoftPhoneApplication.bCheckSettings = true; // contact update
                        break;

                    case -114: { // CMD_MSG_GET_PUSH_DATA
                        if (SoftPhoneApplication.bLog2) Log.e("SoftphoneDialog", "CMD_MSG_GET_PUSH_DATA");

                        request_send_token();
                    }
                    break;

                    case -118: { // CMD_MSG_APP_CHAT_NOTIFY
                        if (SoftPhoneApplication.bLog2 || SoftPhoneApplication.bLog8)
                            Log.e("SoftphoneDialog", "CMD_MSG_APP_CHAT_NOTIFY");
                        if (SoftPhoneApplication.bChatSupport && SoftPhoneApplication.iStartupChat == 0) {
                            long lChatNotifyCount = buf[ii + 2] & 0xff;
                            if (buf[ii + 3] != 0) lChatNotifyCount += ((buf[ii + 3] & 0xff) << 8 & 0xff00);
                            if (buf[ii + 4] != 0) lChatNotifyCount += ((buf[ii + 4] & 0xff) << 16 & 0xff0000);
                            if (buf[ii + 5] != 0) lChatNotifyCount += ((buf[ii + 5] << 24) & 0x7f000000);

                            if (softphoneDiaActivity != null)
                                softphoneDiaActivity.flagChatActivity(lChatNotifyCount);
                        }
                        break;
                    }
                }

                if (SoftPhoneApplication.bIsEncrypt) {
                    int residualBytes = cmdLen % 16;
                    if (residualBytes != 0)
                        cmdLen += 16 - residualBytes;
                }

                ii = ii + cmdLen;
            }
        } else {
            Log.e("SoftphoneDialog","Loss of data len " + len);
            DBG_LOG("Loss of data len " + len);
            partEncMsg = null;
            partMsg = null;
        }
        return 0 ;
    }

	/**
	 * Sends the OFFHOOK/ONHOOK status message for the given key state.
	 * @param keycode 1 for off hook, 0 for on hook
	 */
	public void handleKeyup(int keycode)
	{
		switch(keycode)
		{
			case 1:
			{
				byte b[] = new byte[2];
				b[0] = (byte)STATUS_MSG_MOUSE_KEY;
				b[1] = 0x04; //OFFHOOK
				sendMsg(b);
				DBG_LOG("OFF HOOK");
			}
			break;

			case 0:
			{
				byte b[] = new byte[2];
				b[0] = (byte)STATUS_MSG_MOUSE_KEY;
				b[1] = 0x05; //ONHOOK
				sendMsg(b);
				DBG_LOG("ON HOOK");
			}
			break;

			// Key codes other than 0 and 1 send nothing.
			default:
			break;
		}
	}

	/**
	 * Starts or stops ringing. Calls are serialized by ringersem. Any playing media is stopped
	 * first, before the semaphore is taken. If the wait on the semaphore is interrupted, the ring
	 * state is left unchanged and no API message is sent.
	 */
	public void StartStopRing(boolean bStart)
	{
		String PACKAGE_NAME = SoftPhoneApplication.getAppContext().getPackageName();
		stopMedia();
		try
		{
			ringersem.acquire();
			if((SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) && SoftPhoneActivity.apps!= null)
			{
				Time time = new Time(Time.getCurrentTimezone());
				time.setToNow();
				String strtime = time.format("%c");
				DBG_LOG("StartStopRing " + bStart + "/" + SoftPhoneApplication.bRinging + " " +
					strtime + "/" + stateString[SoftPhoneActivity.apps.GetState(iCurrentApp)]);
				Log.e("SoftphoneDialog","StartStopRing " + bStart + "/" + SoftPhoneApplication.bRinging + " " +
					strtime + "/" + stateString[SoftPhoneActivity.apps.GetState(iCurrentApp)]);
			}
			if(bStart)
			{
				// A second start while already ringing only logs, so the notification and the wake
				// lock are not repeated.
				if(SoftPhoneApplication.bRinging == false)
				{
					ChatEdit.ResetCurrentConvId();
					SoftPhoneApplication.bRinging = true;
					if (SoftPhoneActivity.apps != null)
					{
						String text = SoftPhoneActivity.apps.GetNumber(iCurrentApp);
						if (SoftPhoneActivity.apps.GetName(iCurrentApp) != null)
							text = text.concat(" (" + SoftPhoneActivity.apps.GetName(iCurrentApp) + ")");
						SoftPhoneApplication.getAppContext().showNotification(text);
					}
					if(softphoneDiaActivity != null)
					{
						softphoneDiaActivity.wakeWl_acquire(3);
					}
					SoftPhoneApplication.bPingedAlive = false;

					// While an incoming notification is firing, a startup answer or decline is
					// pending, or a GSM call is not idle, there is no sound and no vibration. The
					// notification and the wake lock above still happen.
					if(SoftPhoneApplication.bNotifIncomfire || SoftPhoneApplication.bStartupAnswer
							|| SoftPhoneApplication.bStartupDecline || SoftPhoneApplication.gsmCallState() != TelephonyManager.CALL_STATE_IDLE)
					{
						if(SoftPhoneApplication.bLog) Log.e("SoftphoneDialog","RING1 flag not ready - ans " + SoftPhoneApplication.bStartupAnswer + " dec " + SoftPhoneApplication.bStartupDecline
							+ " fire " + SoftPhoneApplication.bNotifIncomfire + " gsm " + SoftPhoneApplication.gsmCallState());
						if(SoftPhoneApplication.bLog) DBG_LOG("RING1 flag not ready - ans " + SoftPhoneApplication.bStartupAnswer + " dec " + SoftPhoneApplication.bStartupDecline
							+ " fire " + SoftPhoneApplication.bNotifIncomfire + " gsm " + SoftPhoneApplication.gsmCallState());
					}
					else if(mAudioManager != null)
					{
						// Focus is requested only once per ring. iRequestAudioFocus records
						// GAIN_TRANSIENT even when exclusive focus was granted, and -1 means no
						// focus is held.
						if(iRequestAudioFocus != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
						{
							// Exclusive focus is tried first. If it is refused, plain transient
							// focus is requested instead.
							int gainFocusRes = mAudioManager.requestAudioFocus( afdChangeListener,AudioManager.STREAM_RING,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
							if(gainFocusRes != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
							{
								Log.e("SoftphoneDialog","not exc");
								DBG_LOG("not exc");	
								gainFocusRes = mAudioManager.requestAudioFocus( afdChangeListener,AudioManager.STREAM_RING,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
							}
							if(gainFocusRes == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
							{
								iRequestAudioFocus = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
								if(SoftPhoneApplication.bLog)
								{
									Log.e("SoftphoneDialog","RING1 audiofocus");
									DBG_LOG("RING1 audiofocus");
								}
							}
							else
							{
								Log.e("SoftphoneDialog","RING1 audiofocus NOT granted in StartStopRing");
								DBG_LOG("RING1 audiofocus NOT granted in StartStopRing");
							}
						}
						else
						{
							if(SoftPhoneApplication.bLog)
							{
								Log.e("SoftphoneDialog","RING1 focus already set");
								DBG_LOG("RING1 focus already set");
							}
						}
						int mode = mAudioManager.getRingerMode();
						Uri uri = null;
						Ringtone ringtone = null;
						String ringTone = SoftPhoneApplication.getAppContext().getRingTone();
						// An empty ringtone setting leaves ringtone null. In normal mode that
						// means no sound and no vibration, because the vibrate-only branch below
						// needs RINGER_MODE_VIBRATE.
						if (ringTone.length() > 0)
						{
							uri = Uri.parse(ringTone);
							ringtone = RingtoneManager.getRingtone(SoftPhoneApplication.getAppContext(), uri);
						}
						// The else pairs with the uri check, so neither message is logged unless
						// one of the two log flags is set.
						if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5) if(uri != null) { Log.e("SoftphoneDialog","RING1 mode " + mode + " uri " + uri); DBG_LOG("RING1 mode " + mode + " uri " + uri); }
						else { Log.e("SoftphoneDialog","RING1 mode " + mode + " no uri"); DBG_LOG("RING1 mode " + mode + " no uri"); }
						if(SoftPhoneApplication.bLog)
						{
						switch(mode)
						{
							case AudioManager.RINGER_MODE_SILENT:
								Log.e("SoftphoneDialog","RINGER_MODE_SILENT (" + Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) + ")");
								DBG_LOG("RINGER_MODE_SILENT (" + Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) + ")");
							break;

							case AudioManager.RINGER_MODE_VIBRATE:
								Log.e("SoftphoneDialog","RINGER_MODE_VIBRATE (" + Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) + ")");
								DBG_LOG("RINGER_MODE_VIBRATE (" + Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) + ")");
							break;

							case AudioManager.RINGER_MODE_NORMAL:
								Log.e("SoftphoneDialog","RINGER_MODE_NORMAL (" + Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) + ")");
								DBG_LOG("RINGER_MODE_NORMAL (" + Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) + ")");
							break;

							default:
								Log.e("SoftphoneDialog","RINGER_MODE_UNKNOWN (" + Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) + ")");
								DBG_LOG("RINGER_MODE_UNKNOWN (" + Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) + ")");
							break;
						}
						}
						if(mode == AudioManager.RINGER_MODE_NORMAL && ringtone != null)
						{
							if(vibrateManager != null && Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) == 1)
							{
								// Starts at once, then 800 ms on and 4200 ms off, repeating from
								// index 0. That gives a 5 s cycle until cancel().
								long[] pattern = { 0, 800, 4200};
								vibrateManager.vibrate(pattern,0);
							}
							
							try
							{
								// Creating mediaPlayer is serialized with other holders of
								// mediasem.
								mediasem.acquire();
							}
							catch (InterruptedException e)
							{
								Log.e("SoftphoneDialog", "StartMedia exception");
								DBG_LOG("StartMedia exception");
								ringersem.release();
								return;
							}
							mediaPlayer = new MediaPlayer();

							try
							{
								// With a Bluetooth link up and enabled, the ring is played as
								// voice communication on the voice call stream. Otherwise it is
								// played as signalling on the ring stream.
								if (SoftPhoneApplication.bBlueAclConnected && SoftPhoneApplication.bBlueEnabled)
								{
									if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog9)
										Log.e("SoftphoneDialog", "BT media player");
									mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().
										setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED).
										setLegacyStreamType(AudioManager.STREAM_VOICE_CALL).
										setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).
										setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
								}
								else
								{
									if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog9)
										Log.e("SoftphoneDialog", "Normal media player");
									mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().
										setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED).
										setLegacyStreamType(AudioManager.STREAM_RING).
										setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING).
										setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
								}
								// The data source must be set before prepare(), and prepare()
								// before start(). Looping keeps the ring going until it is
								// stopped.
								mediaPlayer.setLooping(true);
								mediaPlayer.setDataSource(context, uri);
								mediaPlayer.prepare();
								mediaPlayer.start();
							}
							catch (IllegalArgumentException | IllegalStateException e)
							{
								// A null mediaPlayer tells later code that nothing is playing.
								mediaPlayer = null;
								Log.e("SoftphoneDialog", "mediaPlayer exception");
								DBG_LOG("mediaPlayer exception");
							}
							catch (IOException e)
							{
								mediaPlayer = null;
								Log.e("SoftphoneDialog", "mediaPlayer exception");
								DBG_LOG("mediaPlayer exception");
							}
							catch (SecurityException e)
							{
								mediaPlayer = null;
								Log.e("SoftphoneDialog", "mediaPlayer exception");
								DBG_LOG("mediaPlayer exception");
							}
							// Each catch above only logs, so this release is reached on every path
							// after a successful acquire.
							mediasem.release();
						}
						else
						{
							if(mode == AudioManager.RINGER_MODE_VIBRATE)
							{
								if(vibrateManager != null)
									vibrateManager.vibrate(new long []{0,800,4200},0);
							}
						}
					}
					else
					{
						Log.e("SoftphoneDialog","RING1 mAudioManager null");
						DBG_LOG("RING1 mAudioManager null");	
					}
				}
				else
				{
					if(SoftPhoneApplication.bLog)
					{
						Log.e("SoftphoneDialog","RING1 flag already ringing");
						DBG_LOG("RING1 flag already ringing");	
					}
				}
			}
			else
			{
				// Notification 15 is cancelled only when a ring was active and the fire flag was
				// set.
				if(SoftPhoneApplication.bRinging)
				{
					if(SoftPhoneApplication.bNotifIncomfire)
					{
					
						if(SoftPhoneApplication.bLog5)
							Log.e("FIRE","CANCEL notif5");
						if(SoftphoneDialog.mNotificationManager != null)
							SoftphoneDialog.mNotificationManager.cancel(15);
						SoftPhoneApplication.bNotifIncomfire = false;
					}
				}
				SoftPhoneApplication.bRinging = false;	
				SoftPhoneApplication.getAppContext().hideNotification();
				if(vibrateManager != null)
					vibrateManager.cancel();
				// In app states 7 and 11 the audio focus is kept, and this is only logged.
				if((SoftPhoneActivity.apps.GetState(iCurrentApp) == 7) || (SoftPhoneActivity.apps.GetState(iCurrentApp) == 11))
				{
					Log.e("SoftphoneDialog","abandon audio focus a FAIL " + iRequestAudioFocus + "/" + stateString[SoftPhoneActivity.apps.GetState(iCurrentApp)]);
					DBG_LOG("abandon audio focus a FAIL " + iRequestAudioFocus + "/" + stateString[SoftPhoneActivity.apps.GetState(iCurrentApp)]);
				}
				else
				{
					if(mAudioManager != null && iRequestAudioFocus != -1)
					{
						if (SoftPhoneApplication.bLog)
						{
							Log.e("SoftphoneDialog", "abandon audio focus a " + iRequestAudioFocus + "/" + stateString[SoftPhoneActivity.apps.GetState(iCurrentApp)]);
							DBG_LOG("abandon audio focus a " + iRequestAudioFocus + "/" + stateString[SoftPhoneActivity.apps.GetState(iCurrentApp)]);
						}
						mAudioManager.abandonAudioFocus(afdChangeListener);
						// Resetting to -1 makes the next ring request focus again.
						iRequestAudioFocus = -1;
					}
				}
				if(SoftPhoneActivity.apps != null)
				{
					// With wake lock type 3 and a non-zero app state, the count drops to 1 instead
					// of releasing. Types 2 and 4 keep the lock.
					if(SoftPhoneActivity.wakeWlType == 3
						&& SoftPhoneActivity.apps.GetState(iCurrentApp) != 0)
					{
						SoftPhoneActivity.wakeWlCount = 1;
					}
					else if(SoftPhoneActivity.wakeWlType != 2 && SoftPhoneActivity.wakeWlType != 4)
					{
						wakeWl_release();
					}
				}
				else
				{
					// Without apps, only type 2 keeps the lock.
					if(SoftPhoneActivity.wakeWlType != 2)
					{
						wakeWl_release();
					}
				}	
			}
			// {5, 0} reports a ring start and {5, 1} a stop. It is sent even when the ring state
			// did not change.
			byte b[] = new byte[2];
			b[0] = 5;
			if(bStart) b[1] = 0x00;
			else b[1] = 0x01;
			sendApiMsg(b);
			ringersem.release();
		}
		catch (InterruptedException e) { Log.e("SoftphoneDialog","ringer exception"); }
		if(SoftPhoneApplication.bLog) Log.e("SoftphoneDialog","StartStopRing exit");
	}


	public static boolean isCallActive()
	{
		return bCallActive;
	}

	/**
	 * msg[2] selects the action: 1 starts the audio path, 0 stops it, and any other value returns
	 * false. The two payload flags are reset on every call.
	 */
	boolean startStopAudio(byte msg[])
	{
		bCanChangePayload = false;
		bRxOnly = false;
		if(SoftPhoneApplication.bLog)
		{
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			String strtime = time.format("%c");
			DBG_LOG(strtime + " startStopAudio " + msg[2] );
			Log.e("SoftphoneDialog",strtime + " startStopAudio " + msg[2] );
		}
		switch(msg[2])
		{
			case 1:
			{
				if(SoftPhoneApplication.bLog)
				{
					Log.e("SoftphoneDialog","START AUDIO PATH");
					DBG_LOG("START AUDIO PATH");	
				}
				// Uses a monotonic millisecond base for the elapsed-time logs.
				chatTime = (System.nanoTime()/1000000);
				byte b[] = new byte[2];
				b[0] = 5;
				// {5, 3} is sent before recording starts, even if startRec fails later.
				b[1] = 0x03;
				sendApiMsg(b);
				bCanChangePayload = true;
				// Only message kinds 8, 9 and 11 carry a codec in msg[3] and a frame size in
				// msg[4]. Other kinds keep the previous payload type and steps and allow the
				// payload to change.
				if (msg[1] == 8 || msg[1] == 9 || msg[1] == 11)
				{
					bCanChangePayload = false;
					// Uses RTP static payload types: 8 is A-law, 0 is µ-law, and 18 is G.729. Code
					// 2 and unknown codes fall through to G.729.
					switch (msg[3])
					{
						case 0:
							payloadType = 8;
							DBG_LOG("Codec: G711_ALAW");
							break;

						case 1:
							payloadType = 0;
							DBG_LOG("Codec: G711_ULAW");
							break;

						default:
						case 2:
							payloadType = 18;
							DBG_LOG("Codec: G729_8K");
							break;
					}
					// The increments are 8 kHz sample counts: 10 ms is 80, 20 ms is 160, and 40 ms
					// is 320. Code 2 and unknown codes give 320. Only 20 ms G.729 uses a step
					// different from the increment.
					switch (msg[4])
					{
						case 0:
							iTimeStampIncrement = iRTPStep = 80;
							if (SoftPhoneApplication.bLog)
								Log.e("SoftphoneDialog", "FrameSize: 10ms");
							break;
						case 1:
							iTimeStampIncrement = iRTPStep = 160;
							if(payloadType == 18) iRTPStep = 20;
							if (SoftPhoneApplication.bLog)
							{
								if(payloadType == 18) Log.e("SoftphoneDialog", "RTP step: 20");
								Log.e("SoftphoneDialog", "FrameSize: 20ms");
							}
							break;

						case 3:
							iTimeStampIncrement = iRTPStep = 320;
							if (SoftPhoneApplication.bLog)
								Log.e("SoftphoneDialog", "FrameSize: 40ms");
							break;

						case 2:
						default:
							iTimeStampIncrement = iRTPStep = 320;
							if (SoftPhoneApplication.bLog)
								Log.e("SoftphoneDialog", "FrameSize: 40ms");
							break;
					}
					// For kind 9 the message must be at least 9 bytes long, because msg[8] holds
					// the receive-only flag.
					if (msg[1] == 9)
						bRxOnly = (msg[8] != 0);
				}
				if (mAudioManager != null)
				{
					// The communication mode and the speaker route are set before recording
					// starts.
					mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					mAudioManager.setSpeakerphoneOn(SoftPhoneActivity.bLoudspeaker);
					if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog2) Log.e("SoftphoneDialog","AudioManager.IN_COMMUNICATION " + SoftPhoneActivity.bLoudspeaker);
				}
				if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog2 || SoftPhoneApplication.bRtpLog
								|| SoftPhoneApplication.bRtpLog1 || SoftPhoneApplication.bRtpLog2)
				{
					long time2 = (System.nanoTime()/1000000) - chatTime;
					Log.e("AUDIO", "preStartRec " + time2);
					DBG_LOG("preStartRec " + time2);
				}
				// On failure bCallActive stays false, so a later stop skips stopRec().
				if(startRec(false) == false)
				{
					return false;
				}
				bCallActive = true;
			}
			break;

			case 0:
			{
				if(SoftPhoneApplication.bLog)
				{
					Log.e("SoftphoneDialog","STOP AUDIO PATH (rxd " + iRtpRXDPackets + ") (txd " + iRtpTXDPackets + ")");
					DBG_LOG("STOP AUDIO PATH (rxd " + iRtpRXDPackets + ") (txd " + iRtpTXDPackets + ")");	
				}
				if(bCallActive)
				{
					stopRec();
					bCallActive = false;
					if(mToneGen != null)
					{
						// Nulling after release means the next user must create a new tone
						// generator.
						mToneGen.release();
						mToneGen = null;
					}
				}
				DBG_CHECK_LOG();
			}
			break;

			default:
			return false;
		}
		return true;
	}

    public static String strSvrIp = null;
    static boolean bRxOnly = false;
    static String strName = null;
    static String strPin = null;
    /**
     * -1 means audio focus is not held and 0 means it is held. It is only changed by the request
     * and abandon calls in this class.
     */
    private int iRequestAudioFocus = -1;
    /**
     * Guards mediaPlayer. Take it before creating, stopping or releasing the player.
     */
    public final Semaphore mediasem;
    //  start peer-to-peer chat
    int startPeer2PeerChat(byte[] msg) {
        // These two are reset on every call, even when the message below does not start a chat.
        bRxOnly = false;
        bCanChangePayload = false;
        if (SoftPhoneApplication.bLog)
        {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            String date = t.format("%c");
            // msg[2] is read here before msg[1] is checked, so msg must hold at least 3 bytes
            // whatever its type.
            DBG_LOG(date + " startPeer2PeerChat " + msg[2]);
            Log.e("SoftphoneDialog",date + " startPeer2PeerChat " + msg[2]);
        }
        // Only message type 11 starts a chat. Any other type returns 0 and leaves the call state
        // as it was.
        if (msg[1] == 11)
        {
//  remote IP
            chatTime = System.nanoTime() / 1000000;
            // Bytes 2..5 are the IPv4 octets. The mask turns a signed byte into 0..255, so
            // (byte)-64 becomes 192 rather than -64.
            strRemoteIp = (msg[2] & 0x0FF) + "."+ (msg[3] & 0x0FF) + "."+ (msg[4] & 0x0FF) + "."+ (msg[5] & 0x0FF);
            if (SoftPhoneApplication.bLog)
            {
                Log.e("SoftphoneDialog", "startPeer2PeerChat "+strRemoteIp);
                DBG_LOG("startPeer2PeerChat" + strRemoteIp);
            }
//  payloadType
            switch(msg[6])
            {
                case 0:
                    payloadType = 8;
                    DBG_LOG("Codec: G711_ALAW");
                    if (SoftPhoneApplication.bLog)
                       Log.e("SoftphoneDialog", "Codec PP: G711_ALAW");
                    break;
                case 1:
                    payloadType = 0;
                    DBG_LOG("Codec: G711_ULAW");
                    if (SoftPhoneApplication.bLog)
                       Log.e("SoftphoneDialog", "Codec PP: G711_ULAW");
                    break;
                default:
                    payloadType = 18;
                    DBG_LOG("Codec: G729_8K");
                    if (SoftPhoneApplication.bLog)
                       Log.e("SoftphoneDialog", "Codec: G729_8K");
                    break;
            }
//  frame size
            switch(msg[7])
            {
                default:
                    iTimeStampIncrement = 320;iRTPStep = 320;
                    if (SoftPhoneApplication.bLog)
                        Log.e("SoftphoneDialog", "FrameSize: 40ms");
                    break;

                case 1:
                    iTimeStampIncrement = 160;
                    iRTPStep = 160;
                    // G.729 sends 10 bytes per 10 ms, so a 20 ms packet carries 20 bytes even
                    // though the timestamp still advances by 160.
                    if (payloadType == 18)
                    {
                        iRTPStep = 20;
                        if (SoftPhoneApplication.bLog)
                            Log.e("SoftphoneDialog", "RTP step: 20");
                    }
                    if (SoftPhoneApplication.bLog)
                        Log.e("SoftphoneDialog", "FrameSize: 20ms");
                    break;
                case 0:
                    iTimeStampIncrement = 80;
                    iRTPStep = 80;
                    if (SoftPhoneApplication.bLog)
                        Log.e("SoftphoneDialog", "FrameSize: 10ms");
                    break;
            }
            // If recording fails to start, return -1 without marking the call active.
            if (!startRec(true)) return -1;
            bCallActive = true;
        }
        return 0;
    }
    //  stop media player

    void stopMedia()
    {
        try
        {
            // If the wait is interrupted, return without touching the player.
            mediasem.acquire();
        }catch(InterruptedException e) {
            Log.e("SoftphoneDialog","StopMedia exception");
            DBG_LOG("StopMedia exception");
            return;
        }
        if (mediaPlayer != null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediasem.release();
    }

    /**
     * Switches the single tone player to iTone. 0 means silence, 100 and above play once, 8 is a
     * short beep during a call, and the other known codes loop.
     */
    void StartStopTone(int iTone)
    {
        Uri uriAlarm;
        int looping = 0;
        String app = SoftPhoneApplication.getAppContext().getPackageName();

        // While ringing, requests are dropped entirely and iTone is not updated, so the same
        // request can succeed later.
        if (SoftPhoneApplication.bRinging)
        {
            DBG_LOG("StartStopTone FAIL ringing " + iTone);
            Log.e("SoftphoneDialog", "StartStopTone FAIL ringing " + iTone);
            return;
        }
        // Asking for the tone that is already current does nothing. This also stops repeated 8
        // requests from beeping again.
        if (SoftPhoneApplication.iTone == iTone)
        {
            if (SoftPhoneApplication.bLog)
            {
                DBG_LOG("StartStopTone FAIL no change " + iTone);
                Log.e("SoftphoneDialog", "StartStopTone FAIL no change " + iTone);
            }
            return;
        }
        if (SoftPhoneApplication.bLog)
        {
            DBG_LOG("StartStopTone " + iTone);
            Log.e("SoftphoneDialog", "StartStopTone " + iTone);
        }
        // iTone is recorded and the current player is stopped before the code is validated. An
        // unknown code therefore still silences the old tone.
        SoftPhoneApplication.iTone = iTone;
                //  stop primary tone
        stopMedia();
        //	silence
        if (iTone == 0) {
            // In these call states, silence stops the player but keeps audio focus.
            if (SoftPhoneActivity.apps.GetState(iCurrentApp) == 5 || SoftPhoneActivity.apps.GetState(iCurrentApp) == 2 || SoftPhoneActivity.apps.GetState(iCurrentApp) == 3 || SoftPhoneActivity.apps.GetState(iCurrentApp) == 11)
            {//  leave audiofocus w/tone
                // stateString is indexed by the app state, so every state value must have an
                // entry.
                Log.e("SoftphoneDialog", "abandon audio focus b FAIL " + iRequestAudioFocus + "/" + stateString[SoftPhoneActivity.apps.GetState(iCurrentApp)]);
                DBG_LOG("abandon audio focus b FAIL " + iRequestAudioFocus + "/" + stateString[SoftPhoneActivity.apps.GetState(iCurrentApp)]);
                return;
            }
            if (mAudioManager != null)
            {
                if (iRequestAudioFocus != -1)
                {
                    if (SoftPhoneApplication.bLog)
                    {
                        Log.e("SoftphoneDialog", "abandon audio focus b " + iRequestAudioFocus + "/" + stateString[SoftPhoneActivity.apps.GetState(iCurrentApp)]);
                        DBG_LOG("abandon audio focus b " + iRequestAudioFocus + "/" + stateString[SoftPhoneActivity.apps.GetState(iCurrentApp)]);
                    }
                    mAudioManager.abandonAudioFocus(afdChangeListener);
                    iRequestAudioFocus = -1;
                }
            }
            return;
        }
        switch (iTone)
        {
            default: DBG_LOG("got unknown tone " + iTone);return;

            case 101:
                uriAlarm = Uri.parse("android.resource://" + app + "/" + R.raw.msg2);
                iRid = R.raw.msg2;
                break;

            case 100:
                uriAlarm = Uri.parse("android.resource://" + app + "/" + R.raw.msg);
                iRid = R.raw.msg;
                break;

            case 1:
            case 11:
            case 12:
            case 17:
                uriAlarm = Uri.parse("android.resource://" + app + "/" + R.raw.s5101);
                iRid = R.raw.s5101;
                looping = 1;
                break;

            case 2:
            case 13:
                uriAlarm = Uri.parse("android.resource://" + app + "/" + R.raw.s5102);
                iRid = R.raw.s5102;
                looping = 1;
                break;

            case 3:
            case 14:
                uriAlarm = Uri.parse("android.resource://" + app + "/" + R.raw.s5103);
                iRid = R.raw.s5103;
                looping = 1;
                break;

            case 4:
                uriAlarm = Uri.parse("android.resource://" + app + "/" + R.raw.s5104);
                iRid = R.raw.s5104;
                looping = 1;
                break;

            case 5:
            case 9:
            case 10:
            case 15:
            case 16:
                uriAlarm = Uri.parse("android.resource://" + app + "/" + R.raw.s5105);
                iRid = R.raw.s5105;
                looping = 1;
                break;

            case 6:
                uriAlarm = Uri.parse("android.resource://" + app + "/" + R.raw.s5106);
                iRid = R.raw.s5106;
                looping=1;
                break;

            case 7:
                uriAlarm = Uri.parse("android.resource://" + app + "/" + R.raw.s5107);
                iRid = R.raw.s5107;
                looping=1;
                break;

            //  short beep while a call is active
            case 8:
                if (bCallActive)
                {
                    // The beep uses a separate ToneGenerator, so the media player stopped above
                    // stays stopped and only iTone changes.
                    if (mToneGen == null) mToneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
                    if (mToneGen != null)
                        mToneGen.startTone(ToneGenerator.TONE_CDMA_NETWORK_CALLWAITING, 500);
                }
                return;
        }
    //  tone player
        if (mAudioManager != null)
        {
            // Request focus only when it is not already held. If focus is refused, the tone still
            // plays.
            if (iRequestAudioFocus != 0)
            {
                int requestAudioFocus = mAudioManager.requestAudioFocus(afdChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                if (requestAudioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                {
                    iRequestAudioFocus = 0;
                    if (SoftPhoneApplication.bLog)
                    {
                        Log.e("SoftphoneDialog", "TONE audiofocus");
                        DBG_LOG("TONE audiofocus");
                    }
                }
                else
                {
                    Log.e("SoftphoneDialog", "TONE audiofocus tone not granted in StartStopTone");
                    DBG_LOG("TONE audiofocus tone not granted in StartStopTone");
                }
            }
        }
        try
        {
            mediasem.acquire();
        }catch(InterruptedException e){
            Log.e("SoftphoneDialog","StartMedia interrupt");
            DBG_LOG("StartMedia interrupt");
            return;
        }
        // The semaphore is held from here until the player is configured, so stopMedia cannot
        // release it halfway through setup.
        mediaPlayer = new MediaPlayer();
        try
        {
            // Routed as voice-call audio so tones follow the call's stream and routing.
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED).setLegacyStreamType(AudioManager.STREAM_VOICE_CALL).setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            if (looping > 0)
                mediaPlayer.setLooping(true);
            else mediaPlayer.setLooping(false);        //  play until completed
            mediaPlayer.setDataSource(context,uriAlarm);
            mediaPlayer.prepare();
            mediaPlayer.start();

        }catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e)
        {
            // On failure no player is kept, so the completion listener below is skipped.
            mediaPlayer = null;
            Log.e("SoftphoneDialog","mediaPlayer exception");
            DBG_LOG("mediaPlayer exception");
        }
        //  one-shot tones clear themselves when playback completes
        if (SoftPhoneApplication.iTone >= 100 && mediaPlayer != null)
        {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    // Checked again at completion because a newer tone may have replaced this one.
                    // In that case neither that tone nor focus is cleared.
                    if (SoftPhoneApplication.iTone >= 100)
                    {
                        SoftPhoneApplication.iTone = 0;
                        stopMedia();
                    //	release audiofocus
                        if (mAudioManager != null)
                        {
                            if (iRequestAudioFocus != -1)
                            {
                                mAudioManager.abandonAudioFocus(afdChangeListener);
                                iRequestAudioFocus = -1;
                            }
                        }
                    }
                }
            });
        }
        mediasem.release();
    }
        //  terminate voip call
    private void terminateCall() {
        if (SoftPhoneApplication.bLog)
		{
			Log.e("SoftphoneDialog", "terminateCall");
			DBG_LOG("terminateCall");
		}
        bVoicemailCall = false;
        bCallActive = false;
		if (mToneGen != null)
		{
			mToneGen.release();
			mToneGen = null;
		}
        iDialState = 0;
        bRecThreadEnable = false;
        int count = 0;
        // No timeout here. This blocks until the receive thread clears bRecThreadRunning after
        // seeing bRecThreadEnable false.
        while (bRecThreadRunning) {
            try {
                Thread.sleep(100);
            } catch (Exception e) { Log.e("SoftphoneDialog","sleep exception");DBG_LOG("sleep exception");}
            count++;
        }
        if (SoftPhoneApplication.bLog) {
            // count is the number of 100 ms waits, so 3 means about 300 ms.
            DBG_LOG("after check bRecThreadsRunning2 " + count);
            Log.e("SoftphoneDialog", "after check bRecThreadsRunning2 " + count);
        }

        if (bSessionActive) {
            bSessionActive = false;
                rtpSession.Stop();
                rtpSession = null;
                Session.RemoveAllSources();
                Log.e("SoftphoneDialog", "RTPSession stopb");
                DBG_LOG("RTPSession stopb");
        }
        // Audio focus is left held here, and this branch only logs it.
        if (mAudioManager != null)
        {
            if (iRequestAudioFocus != -1)
            {
                if (SoftPhoneApplication.bLog)
                {
                    Log.e("SoftphoneDialog", "NO abandon audio focus c " + iRequestAudioFocus + "/" + SoftPhoneActivity.apps.GetState(iCurrentApp));
                    DBG_LOG("NO abandon audio focus c " + iRequestAudioFocus + "/" + SoftPhoneActivity.apps.GetState(iCurrentApp));
                }
            }
        }
        // Cancels the pending audio timer so it cannot fire after teardown.
        if (SoftPhoneActivity.mHandler != null) SoftPhoneActivity.mHandler.removeCallbacks(audioTimer);
        stop_audio_streams();	//stop audio streams
        if (SoftPhoneApplication.bBlueActive)
        {//BT audio stop
            SoftPhoneApplication.bBlueActive = false;
            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog9)
            {
                Log.e("SoftphoneDialog", "BT stop");
                DBG_LOG("BT stop");
            }
			try
		    {
                mAudioManager.stopBluetoothSco();
			}
			catch(NullPointerException e)
			{
				Log.e("SoftphoneDialog","BT stop exception");
				DBG_LOG("BT stop exception");
			}
            mAudioManager.setBluetoothScoOn(false);
            if (SoftPhoneApplication.bLog9) Log.e("BT", "FALSE");
        }
    }
    //	send registration
    void sendRegInfo()
    {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int iInterfaceType = -1;
        if (connectivityManager != null)
        {
            networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null)
            {
                // iInterfaceType stays -1 with no active network, and that counts as not WiFi in
                // byte 51.
                iInterfaceType = networkInfo.getType();
                DBG_LOG("*** networkInfo type " + iInterfaceType + " ***");
            }
            else  DBG_LOG("networkInfo null");
        }
        else  DBG_LOG("connectivityManager null");
        byte[] msg = new byte[MAX_REG_SIZE];
        // On a connection error nothing is sent at all.
        if (bErrCode) {DBG_LOG("Connect to server error. Please check server ip and port.");return;}

        for (int i = 0; i < MAX_REG_SIZE; i++) msg[i] = 0;
        msg[0] = 66;
//  message length
        msg[1] = 52;
        msg[2] = 1;
        msg[3] = 0;
//  os type
        msg[4] = 'U';msg[5] = 'N';msg[6] = '0';
//  app version
        String appVersion = SoftPhoneApplication.getAppContext().getAppVersion();
        msg[7] = (byte) appVersion.charAt(0);msg[8] = (byte) appVersion.charAt(2);
        msg[9] = (byte) appVersion.charAt(4);msg[10] = (byte) appVersion.charAt(6);
//  ip
        msg[11] = 0;
        String[] delimiters = null;
        // Bytes 12..15 carry the server IPv4 address, and they are left as zeros when it is
        // unknown or not a dotted IPv4 address (a host name).
        if (strSvrIp == null) {
            msg[12] = 0;msg[13] = 0;msg[14] = 0;msg[15] = 0;
        }
        else
        {
            delimiters = strSvrIp.split("\\.");
            if (delimiters.length != 4 || !strSvrIp.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
                msg[12] = 0;msg[13] = 0;msg[14] = 0;msg[15] = 0;
            }
            else for (int i = 0; i< delimiters.length; i++) msg[i  + 12] = (byte) Integer.parseInt(delimiters[i]);
        }
//  subnet mask
        delimiters = strSubnetMask.split("\\.");
        if (delimiters.length != 4)
        {
            msg[16] = (byte)128;msg[17] = (byte)128;msg[18] = (byte)128;msg[19] = 0;
        }
        else for (int i=0; i< delimiters.length; i++) msg[i + 16] = (byte) Integer.parseInt(delimiters[i]);
//  name
        if (strName != null)
        {
            byte[] nameStr = strName.getBytes();
            // The name fills bytes 20..38, at most 19 bytes, so byte 39 stays zero.
            for (int i=0; i<(nameStr.length > 19?19:nameStr.length); i++) msg[i+20] = nameStr[i];
        }
//  pin
        if (strPin != null)
        {
            byte[] pinStr = strPin.getBytes();
            // The PIN fills bytes 40..43, at most 4 bytes, and anything longer is cut off.
            for (int i=0; i<(pinStr.length > 4?4:pinStr.length); i++) msg[i+40] = pinStr[i];
        }
//  option flag
        msg[44] = 0;msg[45] = 0;msg[46] = 0;
        msg[47] = 31;
//  RTP type
        msg[48] = 0;
//  LAN
        msg[49] = 1;
//  VPN
        msg[50] = 0;
//  WiFi
        if (iInterfaceType != ConnectivityManager.TYPE_WIFI) msg[51] = (byte)0x87;
        else msg[51] = 7;

        sendMsg(msg);	//	send registration info
    }
    /**
     * upload file to server via https PUT
     */
    public int uploadFile(String dir,String fileName) {
        String filePath = dir + "/" + fileName;
        FileInputStream fileInputStream;
        Calendar calendar = Calendar.getInstance();
        CharSequence dts = DateFormat.format("yyMMdd-HHmm.ss-", calendar);
        File sourceFile = new File(filePath);
        if (!sourceFile.exists())
        {
            Log.e("SoftphoneDialog","File Upload Fail " + filePath + " does not exist");
            return -1;
        }
        String portal = SoftPhoneApplication.getAppContext().getRegName();
        // The registration name must contain '-'. Its prefix, for example "1234" from "1234-x",
        // becomes part of the upload name, and a name without '-' throws outside the try.
        String num = portal.substring(0, portal.indexOf("-"));
        // The uploaded file name is a yyMMdd-HHmm.ss- timestamp, then the number, then '-' and the
        // local file name.
        String sUploadUrl = "https://" + SoftPhoneApplication.getAppContext().getIpAddr1() + "/portal.cgi/" + dts + num + "-" + fileName;
        if (SoftPhoneApplication.bLog2) Log.e("SoftphoneDialog", "URL :" + sUploadUrl);

        String boundary = "*****";
        DataOutputStream dataOutputStream;
        // Reads are capped at 1 MiB (1048576 bytes), sized by what the stream reports as
        // available.
        final int maxBufferSize = 1 * 1024 * 1024;
        try {
            fileInputStream = new FileInputStream(sourceFile);

            URL url = new URL(sUploadUrl);
            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("User-agent", "mdssmartphoneapp");

            conn.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + boundary);
            conn.setRequestProperty("uploaded_file", filePath);
            dataOutputStream = new DataOutputStream(conn.getOutputStream());
            dataOutputStream.writeBytes("--" + boundary + "\r\n");
            dataOutputStream
                    .writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\""
                            + filePath + "\"" + "\r\n");
            dataOutputStream.writeBytes("\r\n");
            int chunkSize = Math.min(fileInputStream.available(), maxBufferSize);
            byte[] buffer = new byte[chunkSize];
            int bytesRead = fileInputStream.read(buffer, 0, chunkSize);
            while (bytesRead > 0) {
                dataOutputStream.write(buffer, 0, bytesRead);
                chunkSize = Math.min(fileInputStream.available(), maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, chunkSize);
            }
            dataOutputStream.writeBytes("\r\n");
            dataOutputStream.writeBytes("--" + boundary + "--" + "\r\n");
            int serverResponseCode = conn.getResponseCode();
            if (serverResponseCode != 200 && serverResponseCode != 201) {
                Log.e("SoftphoneDialog", "File Upload Error " + fileName + " ("+serverResponseCode+") "+conn.getResponseMessage());
            }
            fileInputStream.close();
            dataOutputStream.flush();
            dataOutputStream.close();
            return serverResponseCode;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e("Upload file to server", "error: " + e.getMessage(), e);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SoftphoneDialog","Exception : " + e);
        }
        return 0;
    }

    static int iCountRec;									// -- RTP packets rcvd this session

	public int rtp_dump, rtp_early, rtp_late, rtp_skip, rtp_resync, rtp_full, rtp_ovr;
	/**
	 * -1 means no Bluetooth input or output id is set.
	 */
	public static int blue_in = -1, blue_out = -1;
	private static File lfp = null;
	static BufferedWriter recvlogfile = null;

    synchronized boolean startRec(boolean remoteSession)
	{
		if (SoftPhoneApplication.bLog) { Log.e("SoftphoneDialog", "startRec "+bSessionActive); DBG_LOG("startRec "+bSessionActive); }

		// Cancels a deferred stop posted by stopRec, so a quick restart reuses the live session
		// instead of having it torn down 500 ms later.
		SoftPhoneActivity.mHandler.removeCallbacks(stopPathTimer);

		// While a session is active, no new Session is built. The call only flags a restart and
		// returns false.
		if (bSessionActive) 
		{
			if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog2 || SoftPhoneApplication.bRtpLog)
			{
				Log.e("SoftphoneDialog", "RESTART STREAM - oDiff "+oDiff());
				DBG_LOG("RESTART STREAM - oDiff "+oDiff());
			}
            SoftphoneDialog.bRxRestart = true;
            bCallActive = true;
			return false;
		}
        SoftphoneDialog.bRxRestart = false;
        SoftPhoneActivity.mHandler.removeCallbacks(audioTimer);
		return startRecReal(remoteSession);
	}

	synchronized boolean startRecReal(boolean remoteSession)
	{
		long ltime;
		String title = "";

		// nanoTime/1000000 gives milliseconds, e.g. 1500000000 ns becomes 1500. chatTime must be
		// on the same millisecond scale for the difference to make sense.
		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog2 || SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog1 || SoftPhoneApplication.bRtpLog2) { ltime = System.nanoTime()/1000000; ltime -= chatTime; DBG_LOG("StartRec "+ltime); Log.e("AUDIO", "StartRec "+ltime); }

		stopMedia();

		//Get the number of the current call and display as an enduring notification
		if (SoftPhoneActivity.apps != null)
		{
			title = SoftPhoneActivity.apps.GetNumber(SoftphoneDialog.iCurrentApp);
            if (SoftPhoneActivity.apps.GetName(SoftphoneDialog.iCurrentApp) != null)
        		title = title+" ("+SoftPhoneActivity.apps.GetName(SoftphoneDialog.iCurrentApp)+")";
		}
        SoftPhoneApplication.getAppContext().showNotification(title);

		// hold the wake lock for the call
		if (softphoneDiaActivity != null)
			softphoneDiaActivity.wakeWl_acquire(4);

		init_audio_variables();
			
		// Create the RTP Session
		Session.setCName("Softphone");
		Session.setEMail("user@softphone.example");

		iCountRec = 0;
		
		if (remoteSession == true)
		{
			rtpSessionIp = strRemoteIp;
			// Both local and remote use the port pair iSendRTPPort and iSendRTPPort+1, e.g. 5004
			// and 5005. The rate passed is 8000.
			rtpSession = new Session(strRemoteIp, iSendRTPPort, iSendRTPPort+1, iSendRTPPort, iSendRTPPort+1, 8000d, this);
		}
		else if (remoteSession == false)
		{
			rtpSessionIp = strSvrIp;
			rtpSession = new Session(strSvrIp, iSendRTPPort, iSendRTPPort+1, iSendRTPPort, iSendRTPPort+1, 8000d, this);
		}

		rtpSessionPort = iSendRTPPort;
		
		if (SoftPhoneApplication.bLog) { Log.e("SoftphoneDialog", "session port "+iSendRTPPort); DBG_LOG("session port "+iSendRTPPort); }

		// The flag is set only when a Session exists. rtpSession.Start below depends on it.
		if (rtpSession != null)
		{
			bSessionActive = true;
			Log.e("SoftphoneDialog", "RTPSession starta");
			DBG_LOG("RTPSession starta");
		}
		long my_ssrc = Session.GetMySSRC();
		if (SoftPhoneApplication.bLog) { Log.d("SoftphoneDialog", "ssrc "+my_ssrc); DBG_LOG("ssrc "+my_ssrc); }
		
		// Message the server with our SSRC
		byte[] ba = new byte[5];
		ba[0] = (byte) 0x44;
		ba[1] = (byte) ((my_ssrc >>>24) & 0xff);
		ba[2] = (byte) ((my_ssrc >>>16) & 0xff);
		ba[3] = (byte) ((my_ssrc >>>8) & 0xff);
		ba[4] = (byte) (my_ssrc & 0xff);
		sendMsg(ba);

		Session.setPayloadType(payloadType);
		Session.addRTP_actionListener(this);

		// short pause before starting the session
		try {
            // This sleep holds the monitor, so stopRec and startRec calls block for the 200 ms. An
            // interrupt is only logged and startup carries on.
            Thread.sleep(200);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
			Log.e("SoftphoneDialog", "StartRecReal exception");
			DBG_LOG("StartRecReal exception");
        }

        if (bSessionActive)
			rtpSession.Start();
		
		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog2 || SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog1 || SoftPhoneApplication.bRtpLog2) { ltime = System.nanoTime()/1000000; ltime -= chatTime; DBG_LOG("Session " + ltime); Log.e("AUDIO", "Session " + ltime); }

		// Send a few RTP packets up front
		for (int i=0; i<5; i++)
		{
			transmitPacket();
		}
		// Reset after the five priming packets, so the transmit count excludes them.
		iRtpTXDPackets = 0;

		if (softphoneDiaActivity != null)
		{
			if (SoftPhoneApplication.bBlueAclConnected == true && SoftPhoneApplication.bBlueEnabled == true)
			{
				if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog9) Log.e("SoftphoneDialog", "BT music stream");
				SoftPhoneApplication.bBlueScoConnected = true;
				softphoneDiaActivity.setVolControlStream(AudioManager.STREAM_MUSIC);
			}
			else
				softphoneDiaActivity.setVolControlStream(AudioManager.STREAM_VOICE_CALL);
		}

		// 0 marks that audio focus is held
		if (mAudioManager !=null && iRequestAudioFocus != 0)
		{
			int result = mAudioManager.requestAudioFocus(afdChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			{
		    	iRequestAudioFocus = 0;
                if (SoftPhoneApplication.bLog) { Log.e("SoftphoneDialog", "VOICE1 audiofocus"); DBG_LOG("VOICE1 audiofocus"); }
		    }
			else 
			{
                Log.e("SoftphoneDialog", "VOICE1 audiofocus not granted in startRecReal 1");
                DBG_LOG("VOICE1 audiofocus not granted in startRecReal 1");
		    }
		}

		// SCO is started only with the loudspeaker off, both Bluetooth ids set (not -1), Bluetooth
		// enabled and SCO not already active. bBlueActive is set before the start call, so
		// stopRecReal still stops SCO even if the start throws.
		if (SoftPhoneActivity.bLoudspeaker == false && blue_out != -1 && blue_in != -1 && !SoftPhoneApplication.bBlueActive && SoftPhoneApplication.bBlueEnabled)
		{
			if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog9) { Log.e("SoftphoneDialog", "BT needs Sco start"); DBG_LOG("BT needs Sco start"); }
			SoftPhoneApplication.bBlueActive = true;
			mAudioManager.setBluetoothScoOn(true);
			if (SoftPhoneApplication.bLog9) Log.e("BT","TRUE");
			try
			{
				mAudioManager.startBluetoothSco();
			}
			catch (java.lang.NullPointerException e)
			{
				Log.e("SoftphoneDialog", "BT start exception");
				DBG_LOG("BT start exception");
			}
		}

		// With Bluetooth active, audio start is left to audioTimer after 600 ms. Any earlier
		// pending run is removed first so only one fires.
		if (SoftPhoneApplication.bBlueActive) // delay the audio start while bluetooth is active
		{
			SoftPhoneActivity.mHandler.removeCallbacks(audioTimer);
			SoftPhoneActivity.mHandler.postDelayed(audioTimer, BT_Audio_Delay);
		}
		else
			start_audio_streams();

		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog9) { Log.e("SoftphoneDialog", "AudioManager.getMode "+mAudioManager.getMode()); DBG_LOG("AudioManager.getMode "+mAudioManager.getMode()); }
		
		if (SoftPhoneApplication.bLog) { DBG_LOG("Create recThread"); Log.e("SoftphoneDialog","Create recThread"); } 

		try
		{
			recThread = new Thread(new RecThread());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			DBG_LOG("Create recThread failed.");
			return false;
		}

		bRecThreadEnable = true;
		
		try
		{
			recThread.start();
			// Priority is raised only after start succeeds.
			recThread.setPriority(Thread.MAX_PRIORITY);
		}
		catch (IllegalThreadStateException e)  // Shouldn't happen..
		{
			DBG_LOG("recThread start failed already running");
			return false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			DBG_LOG("recThread start failed");
			return false;
		}
		// stopRecReal waits on this flag, so it must be set only once the thread has really
		// started.
		bRecThreadRunning = true;
		
		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog2 || SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog1 || SoftPhoneApplication.bRtpLog2) { ltime = System.nanoTime()/1000000; ltime -= chatTime; DBG_LOG("RecThreadRunning "+ltime); Log.e("AUDIO", "RecThreadRunning "+ltime); }

		return true;
	}

	/**
	 * Unless a retry is pending or a GSM call is ringing, teardown is deferred by 500 ms through
	 * stopPathTimer. A startRec inside that window cancels the deferral and keeps the running
	 * session.
	 */
	synchronized void stopRec()
	{
		if (SoftPhoneApplication.bLog) { Log.e("SoftphoneDialog", "stoprec - gsm state "+SoftPhoneApplication.gsmCallState()); DBG_LOG("stoprec - gsm state "+SoftPhoneApplication.gsmCallState()); }
		if (bRetryConnection == false && SoftPhoneApplication.gsmCallState() != TelephonyManager.CALL_STATE_RINGING)
		{
            SoftPhoneActivity.mHandler.removeCallbacks(stopPathTimer);
            SoftPhoneActivity.mHandler.postDelayed(stopPathTimer, 500);
			return;
		}
        stopRecReal();  // this stops the rx/tx threads
        terminateCall();

		if (mAudioManager != null)
		{
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			if (SoftPhoneApplication.bLog) { Log.e("SoftphoneDialog", "AudioManager.NORMALa"); DBG_LOG("AudioManager.NORMALa"); }
		}

	    if (SoftPhoneActivity.bLoudspeaker == true)
	    {
	    	if (mAudioManager != null)
				mAudioManager.setSpeakerphoneOn(false);

			SoftPhoneActivity.setLoudspeaker(false);
	    }
	}

	/**
	 * Teardown order: receive thread first, then the RTP session, pending audioTimer, audio
	 * streams, Bluetooth SCO, and finally the wake lock.
	 */
	synchronized void stopRecReal( ) 
	{
		int i = 0;
		boolean bStreamingActive = false;

        if (SoftPhoneApplication.bLog) { Log.e("SoftphoneDialog", "*** STOPRECREAL ***"); DBG_LOG("*** STOPRECREAL ***"); }
		
		if (softphoneDiaActivity != null)
			softphoneDiaActivity.setVolControlStream(Integer.MIN_VALUE);

        SoftPhoneApplication.getAppContext().hideNotification();

		// Stop the recorder
		bRecThreadEnable = false;
		// There is no timeout. This polls every 100 ms, holding this object's monitor, until the
		// receive thread clears bRecThreadRunning.
		while(bRecThreadRunning == true)
		{
			try
			{
				Thread.sleep(100);
			}
			catch(Exception e)
			{
				Log.e("SoftphoneDialog", "sleep exception");
			}

			i++;
			bRecThreadEnable = false;
			if (SoftPhoneApplication.bLog) Log.e("SoftphoneDialog", "during bRecThreadsRunning ("+i+") "+bRecThreadRunning +" "+bRecThreadEnable);
		}
		if (SoftPhoneApplication.bLog) { DBG_LOG("after check bRecThreadsRunning"); Log.e("SoftphoneDialog", "after check bRecThreadsRunning "+i); }
		
		//Stop recording
		if (bSessionActive)
		{
			bSessionActive = false;
	    	// Stats are logged only when a live session was actually stopped here.
	    	bStreamingActive = true;
			rtpSession.Stop();
			rtpSession = null;
			
			Session.RemoveAllSources();
			Log.e("SoftphoneDialog", "RTPSession stopc");
			DBG_LOG("RTPSession stopc");
		}

        if (SoftPhoneActivity.mHandler != null)
            SoftPhoneActivity.mHandler.removeCallbacks(audioTimer);

        stop_audio_streams();
			
		if (SoftPhoneApplication.bBlueActive)
		{
			SoftPhoneApplication.bBlueActive = false;
			if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog9) { Log.e("SoftphoneDialog", "BT stop"); DBG_LOG("BT stop"); }
			try
			{
				mAudioManager.stopBluetoothSco();
			}
			catch (java.lang.NullPointerException e)
			{
				Log.e("SoftphoneDialog", "BT stop exception");
				DBG_LOG("BT stop exception");
			}
			mAudioManager.setBluetoothScoOn(false);
			if (SoftPhoneApplication.bLog9) Log.e("BT","FALSE");
		}

	    if (bStreamingActive)
	    {
			// log the rtp statistics
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			String dateTime = time.format("%c");

			Log.e("SoftphoneDialog", "rtp stats: rxd "+iRtpRXDPackets+" txd "+iRtpTXDPackets+" dumped "+rtp_dump+" early "+rtp_early+" late "+rtp_late+" skips "+rtp_skip+" resync "+rtp_resync+" rtp_full "+rtp_full+" rtp_ovr "+rtp_ovr);
			// thread_max is logged divided by 1,000,000, the same divisor used on nanoTime above.
			// For example, 25000000 shows as 25.
			Log.e("SoftphoneDialog", "           spkr_drop "+spkr_drop+" dry_drop "+dry_drop+ " jPlay "+jPlay+" jloPlay "+jloPlay+" thread max "+(thread_max/1000000));
			Log.e("SoftphoneDialog", "           wifi ("+SoftPhoneApplication.getAppContext().IsWifiUp()+") - "+dateTime);
			DBG_LOG("rtp stats: rxd "+iRtpRXDPackets+" txd "+iRtpTXDPackets+" dumped "+rtp_dump+" early "+rtp_early+" late "+rtp_late+" skips "+rtp_skip+" resync "+rtp_resync+" rtp_full "+rtp_full+" rtp_ovr "+rtp_ovr);
			DBG_LOG("           spkr_drop "+spkr_drop+" dry_drop "+dry_drop+ " jPlay "+jPlay+" jloPlay "+jloPlay+" thread max "+(thread_max/1000000));
			DBG_LOG("           wifi ("+SoftPhoneApplication.getAppContext().IsWifiUp()+") - "+dateTime);
	    }
	    
	    wakeWl_release();

		if (SoftPhoneApplication.bLog1 && SoftPhoneActivity.soundInit && softphoneDiaActivity != null)
		{
			if (SoftPhoneActivity.apps.GetAllStates(-1, 0))
			{
				SoftPhoneActivity.soundInit = false;
				softphoneDiaActivity.changeDisplay(R.layout.call_stats);
			}
		}
	}

	/**
	 * Runs only when no writer is open, so the size check happens once per open, not once per
	 * line. Above 500*1024 = 512000 bytes, the file is copied over the "2" file and then reopened
	 * truncated. Otherwise it is reopened for appending.
	 */
	private void DBG_CHECK_LOG() {

		if (lfp == null) return;
		long cLen = lfp.length();
		// keep the debug file clean
		try {
			if (cLen > MAX_LOGFILE_LENGTH) {
				// stash an old copy
				File pfp;
				if (SoftPhoneApplication.registration_debug != 0)
					pfp = new File(SoftPhoneApplication.getAppContext().getFilesDir(), "debugphone2.log");
				else
					pfp = new File(SoftPhoneApplication.getAppContext().getFilesDir(), "softphone2.log");

				FileChannel src = new FileInputStream(lfp).getChannel();
				FileChannel dst = new FileOutputStream(pfp, false).getChannel();
				dst.transferFrom(src, 0, src.size());
				src.close();
				dst.close();
				recvlogfile = new BufferedWriter(new FileWriter(lfp, false)); // clear old logs
			} else if (recvlogfile == null)
				recvlogfile = new BufferedWriter(new FileWriter(lfp, true));

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The file name is chosen from registration_debug only while lfp is unset. After that, lfp
	 * stays fixed in this class.
	 */
	public void DBG_LOG(String mssg) {
		if (lfp == null)
			if (SoftPhoneApplication.registration_debug != 0) {
				lfp = new File(SoftPhoneApplication.getAppContext().getFilesDir(), "debugphone.log");
			}
			else
				lfp = new File(SoftPhoneApplication.getAppContext().getFilesDir(), "softphone.log");

		if (lfp == null) {
			Log.e("SoftphoneDialog", "softphone.log failed");
			return;
		}

		if (recvlogfile == null)
			DBG_CHECK_LOG();

		if (recvlogfile == null) return;

		try {
			// Every line carries the shared SoftPhoneApplication.iLog counter. It is flushed per
			// write so lines reach the file immediately.
			recvlogfile.write(++SoftPhoneApplication.iLog+": "+mssg+"\n");
			recvlogfile.flush();
		} catch (IOException e)
			{ e.printStackTrace(); }
	}
	
	/**
	 * Writers are nulled after closing so the next DBG_LOG reopens the file and re-checks its
	 * size.
	 */
	public void DBG_LOG_CLOSE()
	{
		if (recvlogfile != null)
		{
			try { recvlogfile.close(); }
			catch (IOException e) { e.printStackTrace(); }
			recvlogfile = null;
		}

		if (SoftPhoneActivity.recvlogfileAct != null)
		{
			try { SoftPhoneActivity.recvlogfileAct.close(); }
			catch (IOException e) { e.printStackTrace(); }
			SoftPhoneActivity.recvlogfileAct = null;
		}
		if (SoftPhoneApplication.recvlogfileApp != null)
		{
			try { SoftPhoneApplication.recvlogfileApp.close(); }
			catch (IOException e) { e.printStackTrace(); }
			SoftPhoneApplication.recvlogfileApp = null;
		}

	}
	
	/**
	 * Closes the writers first, then deletes only this class's rotated "2" copy plus the
	 * application and activity log files. The current lfp file stays and is appended to on the
	 * next DBG_LOG.
	 */
	public void DBG_LOG_DELETE()
	{
		DBG_LOG_CLOSE();
		File flog;
		if (SoftPhoneApplication.registration_debug != 0)
			flog = new File(SoftPhoneApplication.getAppContext().getFilesDir(), "debugphone2.log");
		else
			flog = new File(SoftPhoneApplication.getAppContext().getFilesDir(), "softphone2.log");
		flog.delete();

		if (SoftPhoneApplication.lfpApp != null)
		{
			SoftPhoneApplication.lfpApp.delete();
			SoftPhoneApplication.lfpApp = null;
		}
		if (SoftPhoneActivity.lfpAct != null)
		{
			SoftPhoneActivity.lfpAct.delete();
			SoftPhoneActivity.lfpAct = null;
		}
	}

    /**
     * Device ids, where -1 means no such device; every routing choice below tests for -1 before
     * using one.
     */
    public static int audio1_in = -1;

    /**
     * Static, so one running or stopped state is shared by every instance; start and stop check it
     * to avoid double open or close.
     */
    static boolean bStreamsRunning = false;

    // speaker ring buffer
    volatile short[][] outSoundBufs;
    /**
     * Slot count of the ring; it must be set before the first initOutBuffer call.
     */
    int iNumOutSoundBufs;
    /**
     * Write and read positions in the ring, plus the slot just behind the write position; all are
     * reset together in initOutBuffer.
     */
    volatile int outSoundInPtr;
    long rtpRxTime, lastRtpRxTime;
    // AudioRecord
    AudioRecord audioRecord;
    AcousticEchoCanceler aec;

    /**
     * Sizes are fixed on the first call only: iNumOutSoundBufs slots of iRTPStep samples each.
     * Later calls reuse the arrays and reset their state, so changing iRTPStep or iNumOutSoundBufs
     * afterwards does not resize anything. Slot samples in outSoundBufs are not cleared here; only
     * their sequence numbers and timestamps are.
     */
    void initOutBuffer() {

        if (outSoundBufs == null) {  // not yet initialised
            outSoundBufs = new short[iNumOutSoundBufs][];
            outSoundTimeStamp = new long[iNumOutSoundBufs];
            outSoundSeqNum = new long[iNumOutSoundBufs];

            for (int i = 0; i < iNumOutSoundBufs; i++)
                outSoundBufs[i] = new short[iRTPStep];
            outSoundSil = new short[iRTPStep];

            outRange1Buf = new short[iRTPStep];
            outRange2Buf = new short[iRTPStep];
        }

        // Zero sequence numbers and timestamps mark every slot as empty.
        for (int i = 0; i < iNumOutSoundBufs; i++) {
            outSoundTimeStamp[i] = 0;
            outSoundSeqNum[i] = 0;
        }

        for (int i = 0; i < iRTPStep; i++) {
            outRange1Buf[i] = 0;
            outRange2Buf[i] = 0;
        }
        outRange1TimeStamp = 0;
        outRange2TimeStamp = 0;
        outRange1SeqNum = 0;
        outRange2SeqNum = 0;

        for (int i = 0; i < iRTPStep; i++)
            outSoundSil[i] = 0;

        outSoundInPtr = 0;
        // Starts one slot behind the write pointer, wrapped to the last slot. With 8 buffers,
        // InPtr is 0 and InPtrMinus1 is 7. If iNumOutSoundBufs were 0 this would be -1.
        outSoundInPtrMinus1 = iNumOutSoundBufs - 1;
        outSoundOutPtr = 0;

        bAllow96 = false;
    }

    /**
     * Allocated once and reused. soundInit is set on every call, even when the buffer already
     * exists.
     */
    void initInBuffer() {
        if (inSoundBuf == null)  // not yet initialised
            inSoundBuf = new short[iRTPStep];
        SoftPhoneActivity.soundInit = true;
    }

    /**
     * Resets every counter, timer and flag before a call. The stream flags are cleared without
     * closing anything, so this should run only while the streams are stopped.
     */
    void init_audio_variables() {
        // Must be set before initOutBuffer and initInBuffer, which size their arrays from it. At
        // the 8000 Hz rate used for recording, 160 samples is 20 ms per frame.
        iRTPStep = 160;
        iRtpRXDPackets = 0;
        iRxPackets = 0;
        iRtpTXDPackets = 0;
        iRangeCount = 0;

        initOutBuffer();
        initInBuffer();

        bJitterPlay = false;

        spkrTime = spkrTime0 = 0;
        lastPlayTime = lastPlayTime0 = 0;
        lastSendTime = lastSendTime0 = 0;
        rtpRxTime = lastRtpRxTime = 0;
        rtp_dump = rtp_early = rtp_late = rtp_skip = rtp_resync = rtp_full = rtp_ovr = spkr_drop = dry_drop = 0;
        jPlay = jloPlay = 0;
        thread_max = 0;
        bSendLog = false;
        playErrCount = 0;
        lTimeStamp = 0;
        dumpSendPackets = 0;
        bRecThreadRunning = false;
        bStreamsRunning = false;
    }

    /**
     * Calling this when the streams are not running only logs and returns.
     */
    void stop_audio_streams() {
        int ret;
        if (!bStreamsRunning) {
            Log.e("SoftphoneDialog", "stop_audio_streams: not running");
            DBG_LOG("stop_audio_streams: not running");
            return;
        }
        Log.e("SoftphoneDialog", "stop_audio_streams - Acl " + SoftPhoneApplication.bBlueAclConnected + "  Act " + SoftPhoneApplication.bBlueActive + "  Sco " + SoftPhoneApplication.bBlueScoConnected);
        DBG_LOG("stop_audio_streams - Acl " + SoftPhoneApplication.bBlueAclConnected + "  Act " + SoftPhoneApplication.bBlueActive + "  Sco " + SoftPhoneApplication.bBlueScoConnected);

        // Cleared before closing, so a failed close still leaves the dialog marked stopped and a
        // repeated call returns early.
        bStreamsRunning = false;
        // stop Android streams and close jni stream
        ret = closeStreams();
        if (ret != 0) {
            Log.e("SoftphoneDialog", "Stream Close error " + ret);
            DBG_LOG("Stream Close error " + ret);
        }
        // the echo canceller made at start is released with the streams
        if (aec != null) {
            aec.release();
            aec = null;
        }
    }

    /**
     * A second start while the streams are running is refused, so the streams cannot be opened
     * twice.
     */
    void start_audio_streams() {
        int ret;

        if (bStreamsRunning) {
            Log.e("SoftphoneDialog", "start_audio_streams fail");
            DBG_LOG("start_audio_streams fail");
            return;
        }

        Log.e("SoftphoneDialog", "start_audio_streams - Acl " + SoftPhoneApplication.bBlueAclConnected + "  Act " + SoftPhoneApplication.bBlueActive + "  Sco " + SoftPhoneApplication.bBlueScoConnected);
        DBG_LOG("start_audio_streams - Acl " + SoftPhoneApplication.bBlueAclConnected + "  Act " + SoftPhoneApplication.bBlueActive + "  Sco " + SoftPhoneApplication.bBlueScoConnected);
        // Below API 28 a Java AudioRecord owns the capture session and supplies the session id.
        // Any previous recorder is released first so two never hold the microphone. From API 28
        // only a fresh session id is generated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
            int audioBufSize = AudioRecord.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Double the platform minimum buffer, at 8 kHz mono 16-bit PCM from the
            // voice-communication source.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRateInHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, audioBufSize * 2);
            if (SoftPhoneApplication.bLog) {
                Log.e("SoftphoneDialog", "audioRecord VOICE_COMMUNICATION (minBuf " + audioBufSize + ")");
                DBG_LOG("audioRecord VOICE_COMMUNICATION (minBuf " + audioBufSize + ")");
            }
            if (audioRecord == null) {
                Log.e("SoftphoneDialog", "audioRecord FAILURE");
                DBG_LOG("audioRecord FAILURE");
                return;
            }

            audioSessionId = audioRecord.getAudioSessionId();
            // On a failed initialisation the recorder is released and the method returns before
            // any native stream is opened.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                DBG_LOG("audioRecord failed to initialise");
                Log.e("SoftphoneDialog", "audioRecord failed to initialise");
                try {
                    audioRecord.stop();
                    audioRecord.release();
                } catch (Exception e) {
                    DBG_LOG("audioRecord stop FAILURE");
                    Log.e("SoftphoneDialog", "audioRecord stop FAILURE");
                    e.printStackTrace();
                    // stop throws on a recorder that never initialised, so it is released here
                    audioRecord.release();
                }
                audioRecord = null;
                return;
            }
        } else {
            audioSessionId = mAudioManager.generateAudioSessionId();
        }

        int out_dev = -1, in_dev = -1;
        boolean bBTon = false;
        // Defaults when a preference was never stored: AEC off, speaker AEC on, level 0, AGC off.
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean aecS = defaultSharedPreferences.getBoolean("aecId01", false);
        boolean aecSpkr = defaultSharedPreferences.getBoolean("aecspkrId01", true);
        int aecLvl = defaultSharedPreferences.getInt("aeclevelId01", 0);
        boolean agc = defaultSharedPreferences.getBoolean("agcId02", false);
        boolean aecdev = AcousticEchoCanceler.isAvailable();

        // On these devices AGC is turned on whatever the stored preference says.
        if (SoftPhoneActivity.bSamsung && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (SoftPhoneApplication.bLog) {
                Log.e("SoftphoneDialog", "Samsung forced AGC");
                DBG_LOG("Samsung forced AGC");
            }
            agc = true;
        }

        if (SoftPhoneApplication.bLog) {
            Log.e("SoftphoneDialog", "TWEAK: aecS(" + aecS + ") aecSpkr(" + aecSpkr + ") aeclvl(" + aecLvl + ") agc(" + agc + ") aecdev(" + aecdev + ")");
            DBG_LOG("TWEAK: aecS(" + aecS + ") aecSpkr(" + aecSpkr + ") aeclvl(" + aecLvl + ") agc(" + agc + ") aecdev(" + aecdev + ")");

        }

        if (!SoftPhoneActivity.bLoudspeaker) { // headset
            // Bluetooth is used only when it is enabled, both Bluetooth device ids are known and
            // SCO is connected. Device ids of -1 are passed, so no explicit device is chosen here.
            // A mismatch in the active or ACL flags is only logged, and the streams still open.
            if (SoftPhoneApplication.bBlueEnabled && blue_out != -1 && blue_in != -1 && SoftPhoneApplication.bBlueScoConnected) {
                bBTon = true;
                out_dev = -1;
                in_dev = -1;
                if (!SoftPhoneApplication.bBlueActive || !SoftPhoneApplication.bBlueAclConnected) {
                    // should be active but is not
                    Log.e("SoftphoneDialog", "start_audio_stream Error: BT not active " + SoftPhoneApplication.bBlueAclConnected + "  Act " + SoftPhoneApplication.bBlueActive);
                    DBG_LOG("start_audio_stream Error: BT not active " + SoftPhoneApplication.bBlueAclConnected + "  Act " + SoftPhoneApplication.bBlueActive);
                }
                ret = openStreams(audioSessionId, -1, -1, Build.VERSION.SDK_INT, SoftPhoneActivity.bLoudspeaker, bBTon, aecdev, aecS, aecSpkr, aecLvl, agc);
                Log.e("SoftphoneDialog", "Stream Open(blue) (" + ret + ") " + audioSessionId + " " + out_dev + " " + in_dev + " ");
                DBG_LOG("Stream Open(blue) (" + ret + ") " + audioSessionId + " " + out_dev + " " + in_dev + " ");

            } else if (head_out != -1) { // wired headset
                // Same flag and -1 device ids as the Bluetooth path, so the open call is identical
                // to it.
                bBTon = true;
                out_dev = -1;
                in_dev = -1;

                ret = openStreams(audioSessionId, -1, -1, Build.VERSION.SDK_INT, SoftPhoneActivity.bLoudspeaker, bBTon, aecdev, aecS, aecSpkr, aecLvl, agc);
                DBG_LOG("Stream Open(head) (" + ret + ") " + audioSessionId + " " + out_dev + " " + in_dev + " ");
                Log.e("SoftphoneDialog", "Stream Open(head) (" + ret + ") " + audioSessionId + " " + out_dev + " " + in_dev + " ");

            } else { // built-in devices
                // if swap-mode is activated we have to consider it
                out_dev = audio1_out;
                in_dev = audio1_in;

                // Swap mode 1 or 3 moves the speaker to the second device, and 2 or 3 moves the
                // mic. A swap happens only when that device id is known (not -1).
                if (audio2_out != -1 &&
                        (SoftPhoneApplication.getAppContext().getSwapMode() == 1 || SoftPhoneApplication.getAppContext().getSwapMode() == 3)) {
                    out_dev = audio2_out;
                    Log.e("AUDIO", "Spkr swap to dev " + out_dev);
                    DBG_LOG("Spkr swap to dev " + out_dev);
                }
                if (audio2_in != -1 &&
                        (SoftPhoneApplication.getAppContext().getSwapMode() == 2 || SoftPhoneApplication.getAppContext().getSwapMode() == 3)) {
                    in_dev = audio2_in;
                    Log.e("AUDIO", "Mic swap to dev " + in_dev);
                    DBG_LOG("Mic swap to dev " + in_dev);
                }
                ret = openStreams(audioSessionId, out_dev, in_dev, Build.VERSION.SDK_INT, SoftPhoneActivity.bLoudspeaker, bBTon, aecdev, aecS, aecSpkr, aecLvl, agc);
                DBG_LOG("Stream Open (" + ret + ") " + audioSessionId + " " + out_dev + " " + in_dev);
                Log.e("SoftphoneDialog", "Stream Open (" + ret + ") " + audioSessionId + " " + out_dev + " " + in_dev);

            }
        } else { // loudspeaker
            // Loudspeaker and an active Bluetooth route conflict, so the flag is cleared and SCO
            // is torn down before the speaker streams open.
            if (SoftPhoneApplication.bBlueActive) {
                Log.e("SoftphoneDialog", "start_audio_stream Error: BT active spkr " + SoftPhoneApplication.bBlueAclConnected + "  Act " + SoftPhoneApplication.bBlueActive);
                DBG_LOG("start_audio_stream Error: BT active spkr " + SoftPhoneApplication.bBlueAclConnected + "  Act " + SoftPhoneApplication.bBlueActive);
                SoftPhoneApplication.bBlueActive = false;
                if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog9) {
                    Log.e("SoftphoneDialog", "BT stop");
                    DBG_LOG("BT stop");
                }
                // Only stopBluetoothSco is guarded; a failure here still lets SCO be switched off
                // below.
                try {
                    mAudioManager.stopBluetoothSco();
                } catch (NullPointerException e) {
                    Log.e("SoftphoneDialog", "BT stop exception");
                    DBG_LOG("BT stop exception");
                }
                mAudioManager.setBluetoothScoOn(false);
                if (SoftPhoneApplication.bLog9)
                    Log.e("BT", "FALSE");
            }
            // if swap-mode is activated the "1" devices are selected instead
            out_dev = audio2_out;
            in_dev = audio2_in;

            // Mirror of the headset case: the "2" devices are the default and swap modes pick the
            // "1" devices.
            if (audio1_out != -1 &&
                    (SoftPhoneApplication.getAppContext().getSwapMode() == 1 || SoftPhoneApplication.getAppContext().getSwapMode() == 3)) {
                out_dev = audio1_out;
                Log.e("AUDIO", "Spkr swap to dev " + out_dev);
                DBG_LOG("Spkr swap to dev " + out_dev);
            }
            if (audio1_in != -1 &&
                    (SoftPhoneApplication.getAppContext().getSwapMode() == 2 || SoftPhoneApplication.getAppContext().getSwapMode() == 3)) {
                in_dev = audio1_in;
                Log.e("AUDIO", "Mic swap to dev " + in_dev);
                DBG_LOG("Mic swap to dev " + in_dev);
            }
            bBTon = false;
            ret = openStreams(audioSessionId, out_dev, in_dev, Build.VERSION.SDK_INT, SoftPhoneActivity.bLoudspeaker, bBTon, aecdev, aecS, aecSpkr, aecLvl, agc);
            DBG_LOG("Stream Open (" + ret + ") " + audioSessionId + " " + out_dev + " " + in_dev);
            Log.e("SoftphoneDialog", "Stream Open (" + ret + ") " + audioSessionId + " " + out_dev + " " + in_dev);

        }

        // The echo canceller is attached to the same session id that was passed to openStreams, so
        // it acts on those streams.
        if (!aecdev) {
            Log.e("SoftphoneDialog", "AEC is not available");
            DBG_LOG("AEC is not available");
        } else {
            // Create the AcousticEchoCanceler
            aec = AcousticEchoCanceler.create(audioSessionId);
            if (aec != null) {
                // Enable the AEC
                if (!aec.getEnabled()) {
                    aec.setEnabled(true);
                    Log.e("SoftphoneDialog", "AEC is " + (aec.getEnabled() ? "enabled" : "disabled"));
                    DBG_LOG("AEC is " + (aec.getEnabled() ? "enabled" : "disabled"));

                } else {
                    Log.e("SoftphoneDialog", "AEC is enabled");
                    DBG_LOG("AEC is enabled");
                }
            } else {
                Log.e("SoftphoneDialog", "AEC is null");
                DBG_LOG("AEC is null");
            }

        }

        // Start recording, then the native streams
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            try {
                audioRecord.startRecording();
            } catch (Exception e) {
                e.printStackTrace();
                DBG_LOG("audioRecord start FAILURE");
                Log.e("SoftphoneDialog", "audioRecord start FAILURE");
                closeStreams();
                return;
            }

            // startRecording can return without throwing and still not be recording, so the state
            // is checked again. On failure startStreams is never called and the opened native
            // streams are closed again.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                DBG_LOG("audioRecord start2 FAILURE");
                Log.e("SoftphoneDialog", "audioRecord start2 FAILURE");
                try {
                    audioRecord.stop();
                    audioRecord.release();

                } catch (Exception e) {
                    DBG_LOG("audioRecord stop2 FAILURE");
                    Log.e("SoftphoneDialog", "audioRecord stop2 FAILURE");
                    e.printStackTrace();
                }

                audioRecord = null;
                closeStreams();
                return;
            }
        }

        // Runs only after recording has started when below API 28.
        ret = startStreams();
        if (ret != 0) {
            Log.e("SoftphoneDialog", "Stream Start error " + ret);
            DBG_LOG("Stream Start error " + ret);
        }
        // Set even when startStreams reports an error, so a later stop_audio_streams still reaches
        // closeStreams. The early returns above leave it false, so the guard at the top does not
        // block a retry.
        bStreamsRunning = true;
    }

    void wakeWl_release() {
        // During a call (type 4) the release is deferred when GetAllStates reports false.
        // wakeWlCount is set to 5 and nothing is released, not even powerWl or wake2Wl.
        if (SoftPhoneActivity.apps != null && SoftPhoneActivity.wakeWlType == 4) {
            if (!SoftPhoneActivity.apps.GetAllStates(-1, 0)) {
                SoftPhoneActivity.wakeWlCount = 5;
                if (SoftPhoneApplication.bLog) {
                    Log.e("SoftphoneDialog", "Release callWl delayed");
                    DBG_LOG("Release callWl delayed");
                }
                return;
            }
        }

        // Done before the wakelocks are dropped.
        if (softphoneDiaActivity != null) softphoneDiaActivity.breakKeyguard(0);

        // Every release below is wrapped so that a throwing release still nulls the reference and
        // the next one is still attempted.
        if (SoftPhoneApplication.powerWl != null) {
            try {
                SoftPhoneApplication.powerWl.release();
            } catch (Throwable th) {
                // ignoring this exception
                Log.e("SoftphoneDialog", "Release powerup wakelock exception");
                DBG_LOG("Release powerup wakelock exception");
            }
            SoftPhoneApplication.powerWl = null;
            if (SoftPhoneApplication.bLog) {
                Log.e("SoftphoneDialog", Build.MANUFACTURER + " (" + Build.MODEL + ")");
                DBG_LOG(Build.MANUFACTURER + " (" + Build.MODEL + ")");

                Log.e("SoftphoneDialog", "Release powerWl");
                DBG_LOG("Release powerWl");
            }
        }
        if (SoftPhoneActivity.wakeWl != null) {
            if (SoftPhoneApplication.bLog) {
                switch (SoftPhoneActivity.wakeWlType) {
                    case 0:
                        Log.e("SoftphoneDialog", "wakeWl_release noWL !!!");
                        DBG_LOG("wakeWl_release noWL !!!");
                        break;

                    case 1:
                        Log.e("SoftphoneDialog", "wakeWl_release partialWL");
                        DBG_LOG("wakeWl_release partialWL");
                        break;
                    case 2:
                        Log.e("SoftphoneDialog", "wakeWl_release full");
                        DBG_LOG("wakeWl_release full");
                        break;

                    case 3:
                        Log.e("SoftphoneDialog", "wakeWl_release ringWL");
                        DBG_LOG("wakeWl_release ringWL");
                        break;

                    case 4:
                        Log.e("SoftphoneDialog", "wakeWl_release callWL"); // in call
                        DBG_LOG("wakeWl_release callWL");
                        break;

                    default:
                        Log.e("SoftphoneDialog", "wakeWl_release invalid value");
                        DBG_LOG("wakeWl_release invalid value");
                        break;
                }
            }

            try {
                SoftPhoneActivity.wakeWl.release();
            } catch (Throwable th) {
                // ignoring this exception
                Log.e("SoftphoneDialog", "Release wakelock exception");
                DBG_LOG("Release powerup wakelock exception");
            }
            SoftPhoneActivity.wakeWl = null;
        }
        // Reset even when no wakeWl was held, so a later call does not take the deferred path
        // again.
        SoftPhoneActivity.wakeWlType = 0;
        SoftPhoneActivity.wakeWlCount = 0;

        if (SoftPhoneActivity.wake2Wl != null) {
            try {
                SoftPhoneActivity.wake2Wl.release();
            } catch (Throwable th) {
                // ignoring this exception
                Log.e("SoftphoneDialog", "Release wake2Wl wakelock exception");
                DBG_LOG("Release wake2Wl wakelock exception");
            }
            SoftPhoneActivity.wake2Wl = null;
            if (SoftPhoneApplication.bLog) {
                Log.e("SoftphoneDialog", "Release wake2Wl");
                DBG_LOG("Release wake2Wl");
            }
        }
    }


    /**
     * Places each packet by sequence number relative to the last stored packet,
     * outSoundInPtrMinus1. Early packets leave gaps, late or duplicate ones are dropped, and a run of
     * three out-of-range packets restarts the ring.
     */
    public void handleRTPEvent(RTPPacket theEvent) {

        // Only packets of exactly iRTPStep bytes are accepted. Others are dropped before the
        // semaphore is taken, so no release is needed.
        if (theEvent.data.length != iRTPStep) {
            Log.e("SoftphoneDialog", "bad rtp len "+theEvent.data.length );
            DBG_LOG("bad rtp len "+theEvent.data.length );
            return;
        }

        try {
            // rtpsem guards all ring state, and every later return releases it first. An
            // interrupted wait drops the packet.
            rtpsem.acquire();
        }  catch (InterruptedException e) {
            Log.e("SoftphoneDialog", "Rtp interrupt");
            DBG_LOG("Rtp interrupt");
            return;

        }

        long seqNum = theEvent.SequenceNumber;
        int skipPtr = outSoundInPtr;

        // Milliseconds from the monotonic clock. The value also marks the slot as filled.
        rtpRxTime = System.nanoTime()/1000000L;

        if (chatTime != 0) {
            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog2 || SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog1 || SoftPhoneApplication.bRtpLog2) {
                Log.e("AUDIO", "Rx Pkt" + iRtpRXDPackets + " (" + iRtpTXDPackets + ") " + (System.nanoTime()/1000000L - chatTime));
                DBG_LOG("Rx Pkt" + iRtpRXDPackets + " (" + iRtpTXDPackets + ") " + (System.nanoTime()/1000000L - chatTime));
            }
            // Startup logging stops once more than two packets have gone each way.
            if ((iRtpRXDPackets>2) && (iRtpTXDPackets > 2)) {
                chatTime = 0;
                if (SoftPhoneApplication.bLog) {
                    Log.e("AUDIO", "- oDiff " + oDiff() + " (" + outSoundSeqNum[outSoundOutPtr] + ")");
                    DBG_LOG("audio - oDiff " + oDiff() + " (" + outSoundSeqNum[outSoundOutPtr] + ")");
                }
            }
        }

        bRxRestart = false;

        // The first two packets are stored in order with no sequence check. This seeds the
        // reference at outSoundInPtrMinus1.
        if (iRxPackets<2) {

            // first 2 packets

            if (SoftPhoneApplication.bRtpLog) {
                Time now = new Time(Time.getCurrentTimezone());
                now.setToNow();
                String timeString = now.format("%c");

                Log.e("SoftphoneDialog", "RTPin seq "+seqNum+" "+timeString );
                DBG_LOG("RTPin seq "+seqNum+" "+timeString );
            }

            lastRtpRxTime = rtpRxTime;

            iRtpRXDPackets++;
            iRxPackets++;

            // Payload type 0 decodes as u-law. Other types decode as A-law, and only for 160-byte
            // packets.
            if (payloadType != 0) {
                if (iRTPStep == 160) {
                    G711.a_decode(theEvent.data, iRTPStep, outSoundBufs[outSoundInPtr], iRTPStep*2);
                }
            } else {
                G711.u_decode(theEvent.data, iRTPStep, outSoundBufs[outSoundInPtr], iRTPStep*2);
            }
            outSoundTimeStamp[outSoundInPtr] = rtpRxTime;
            outSoundSeqNum[outSoundInPtr] = seqNum;
            outSoundInPtrMinus1 = outSoundInPtr;

            if (++outSoundInPtr >= iNumOutSoundBufs) outSoundInPtr = 0;

            rtpsem.release();

            return;
        }


        if (SoftPhoneApplication.bRtpLog1) {
            Log.e("SoftphoneDialog", "RTPin seq " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                    " (" + outSoundInPtr + " " + outSoundOutPtr + ") oDiff " + oDiff() + " rtime " + (rtpRxTime - lastRtpRxTime));
            DBG_LOG("RTPin seq " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                    " (" + outSoundInPtr + " " + outSoundOutPtr + ") oDiff " + oDiff() + " rtime " + (rtpRxTime - lastRtpRxTime));
        }
        lastRtpRxTime = rtpRxTime;


        iRtpRXDPackets++;
        iRxPackets++;

        // handle the 16 bit sequence number rollover

        long lSeqNum;
        // Sequence numbers are 16 bits, so a new number far below the last stored one is taken as
        // a wrap. Example: last stored 65535, new 2. Since 2 + 65000 is below 65535, 2 is compared
        // as 65538 and lDiff is 3. The slot still stores the raw number.
        if (seqNum+65000L < outSoundSeqNum[outSoundInPtrMinus1])
             lSeqNum = seqNum + 65536L;
        else
            lSeqNum = seqNum;

        boolean bEarly = false;

        // lDiff is never 1 inside this block. More than iNumOutSoundBufs-16 ahead, or
        // iNumOutSoundBufs or more behind, is a break in the stream. From 2 up to that limit ahead
        // is early. From 0 to -15 is late or a duplicate and dropped, as is anything further behind.
        if (lSeqNum != (outSoundSeqNum[outSoundInPtrMinus1] + 1L)) {
            long lDiff = lSeqNum - outSoundSeqNum[outSoundInPtrMinus1];

            // save this range or copy to buf
            if (lDiff>(iNumOutSoundBufs - 1 - 15)) {

                // These packets and our previous are not in sequence
                iRangeCount++;
                // The first two consecutive out-of-range packets are only stashed and dropped. A
                // third one, in either direction, treats the stream as restarted. Any packet that
                // passes the checks clears the count at the reset below.
                if (iRangeCount<=2) {
                    // likely a big jump forward.. save in a temporary buffer
                    if (iRangeCount==1) {
                        if (payloadType != 0) {
                            if (iRTPStep == 160) {
                                G711.a_decode(theEvent.data, iRTPStep, outRange1Buf, iRTPStep * 2);
                            }
                        } else {
                            G711.u_decode(theEvent.data, iRTPStep, outRange1Buf, iRTPStep * 2);
                        }
                        outRange1TimeStamp = rtpRxTime;
                        outRange1SeqNum = seqNum;
                    } else if (iRangeCount==2) {
                        if (payloadType != 0) {
                            if (iRTPStep == 160) {
                                G711.a_decode(theEvent.data, iRTPStep, outRange2Buf, iRTPStep * 2);
                            }
                        } else {
                            G711.u_decode(theEvent.data, iRTPStep, outRange2Buf, iRTPStep * 2);
                        }
                        outRange2TimeStamp = rtpRxTime;
                        outRange2SeqNum = seqNum;
                    }

                    if (SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog2) {
                        Log.e("SoftphoneDialog", "RTP skipdump " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                                " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                        DBG_LOG("RTP skipdump " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                                " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                    }
                    rtp_dump++;

                    rtpsem.release();
                    return;
                } else {
                    // we have a range saved
                    if (SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog2) {
                        Log.e("SoftphoneDialog", "RTP skip " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                                " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                        DBG_LOG("RTP skip " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                                " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                    }
                    rtp_skip++;
                    // The two stashed packets were counted as dumps but are now played, so those
                    // counts are taken back.
                    rtp_dump -= 2;

                    // Empties the ring and puts the two stashed packets into slots 0 and 1, oldest
                    // first. The current packet then goes to slot 2 and becomes the new reference.
                    outSoundInPtr = 0;
                    outSoundOutPtr = 0;
                    outSoundInPtrMinus1 = iNumOutSoundBufs - 1;
                    for (int i = 0; i < iNumOutSoundBufs; i++)
                        outSoundTimeStamp[i] = 0;
                    iRxPackets = 0;
                    bJitterPlay = false;

                    // saves the range we had saved (order is important)
                    for (int i=0; i<iRTPStep; i++)
                        outSoundBufs[outSoundInPtr][i] = outRange1Buf[i];
                    outSoundTimeStamp[outSoundInPtr] = outRange1TimeStamp;
                    outSoundSeqNum[outSoundInPtr] = outRange1SeqNum;
                    outSoundInPtrMinus1 = outSoundInPtr;
                    if (++outSoundInPtr>=iNumOutSoundBufs)
                        outSoundInPtr = 0;

                    for (int i=0; i<iRTPStep; i++)
                        outSoundBufs[outSoundInPtr][i] = outRange2Buf[i];
                    outSoundTimeStamp[outSoundInPtr] = outRange2TimeStamp;
                    outSoundSeqNum[outSoundInPtr] = outRange2SeqNum;
                    outSoundInPtrMinus1 = outSoundInPtr;
                    if (++outSoundInPtr>=iNumOutSoundBufs)
                        outSoundInPtr = 0;

                    outRange1TimeStamp = 0;
                    outRange2TimeStamp = 0;
                    outRange1SeqNum = 0;
                    outRange2SeqNum = 0;
                    iRxPackets=2;

                    // this packet goes in after the two saved ones
                    skipPtr = 2;
                }
            } else if (lDiff >= 1) { // early
                if (SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog2) {
                    Log.e("SoftphoneDialog", "RTP rx early " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                            " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                    DBG_LOG("RTP rx early " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                            " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                }
                // Leaves room for the missing packets. With the input pointer at 5 and lDiff 3,
                // this packet goes to slot 7, and slots 5 and 6 wait for the gap. One wrap
                // subtraction is enough because lDiff is at most iNumOutSoundBufs-16.
                skipPtr = outSoundInPtr + (int) lDiff - 1;
                if (skipPtr >= iNumOutSoundBufs)
                    skipPtr -= iNumOutSoundBufs;
                rtp_early++;

                // The input pointer and reference stay put, so a missing packet arriving next
                // still counts as in order.
                bEarly = true;
            } else if (lDiff >= -15) { // late
                if (SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog2) {
                    Log.e("SoftphoneDialog", "RTP late " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                            " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                    DBG_LOG("RTP late " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                            " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                }
                // A late or duplicate packet is dropped, so it is neither played out of order
                // nor taken as the new reference.
                rtp_late++;
                rtpsem.release();
                return;
            } else if (lDiff > -iNumOutSoundBufs) {
                if (SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog2) {
                    Log.e("SoftphoneDialog", "RTP latedump " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                            " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                    DBG_LOG("RTP latedump " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                            " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                }
                rtp_dump++;
                rtpsem.release();
                return;
            } else { // late

                // These packets and our previous are not in sequence
                iRangeCount++;
                if (iRangeCount<=2) {
                    // likely a big jump backward.. save in a temporary buffer
                    if (iRangeCount==1) {
                        if (payloadType != 0) {
                            if (iRTPStep == 160) {
                                G711.a_decode(theEvent.data, iRTPStep, outRange1Buf, iRTPStep * 2);
                            }
                        } else {
                            G711.u_decode(theEvent.data, iRTPStep, outRange1Buf, iRTPStep * 2);
                        }
                        outRange1TimeStamp = rtpRxTime;
                        outRange1SeqNum = seqNum;
                    }
                    if (iRangeCount ==2) {
                        if (payloadType != 0) {
                            if (iRTPStep == 160) {
                                G711.a_decode(theEvent.data, iRTPStep, outRange2Buf, iRTPStep * 2);
                            }
                        } else {
                            G711.u_decode(theEvent.data, iRTPStep, outRange2Buf, iRTPStep * 2);
                        }
                        outRange2TimeStamp = rtpRxTime;
                        outRange2SeqNum = seqNum;
                    }

                    if (SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog2) {
                        Log.e("SoftphoneDialog", "RTP skipdump " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                                " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                        DBG_LOG("RTP skipdump " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                                " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                    }
                    rtp_dump++;

                    rtpsem.release();
                    return;
                } else {
                    // we have a range saved
                    if (SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog2) {
                        Log.e("SoftphoneDialog", "RTP skip " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                                " (" + outSoundInPtr + " " + outSoundOutPtr + ")) lDiff " + lDiff);
                        DBG_LOG("RTP skip " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                                " (" + outSoundInPtr + " " + outSoundOutPtr + ")) lDiff " + lDiff);
                    }
                    rtp_skip++;
                    rtp_dump -= 2;

                    outSoundInPtr = 0;
                    outSoundOutPtr = 0;
                    outSoundInPtrMinus1 = iNumOutSoundBufs - 1;
                    for (int i = 0; i < iNumOutSoundBufs; i++)
                        outSoundTimeStamp[i] = 0;
                    iRxPackets = 0;
                    bJitterPlay = false;

                    // saves the range we had saved (order is important)
                    for (int i=0; i<iRTPStep; i++)
                        outSoundBufs[outSoundInPtr][i] = outRange1Buf[i];
                    outSoundTimeStamp[outSoundInPtr] = outRange1TimeStamp;
                    outSoundSeqNum[outSoundInPtr] = outRange1SeqNum;
                    outSoundInPtrMinus1 = outSoundInPtr;
                    if (++outSoundInPtr>=iNumOutSoundBufs)
                        outSoundInPtr = 0;

                    for (int i=0; i<iRTPStep; i++)
                        outSoundBufs[outSoundInPtr][i] = outRange2Buf[i];
                    outSoundTimeStamp[outSoundInPtr] = outRange2TimeStamp;
                    outSoundSeqNum[outSoundInPtr] = outRange2SeqNum;
                    outSoundInPtrMinus1 = outSoundInPtr;
                    if (++outSoundInPtr>=iNumOutSoundBufs)
                        outSoundInPtr = 0;

                    outRange1TimeStamp = 0;
                    outRange2TimeStamp = 0;
                    outRange1SeqNum = 0;
                    outRange2SeqNum = 0;
                    iRxPackets = 2;

                    // this packet goes in after the two saved ones
                    skipPtr = 2;
                }
            }
        }
        iRangeCount = 0;



        // A filled slot is never overwritten. The new packet is dropped instead.
        if (outSoundTimeStamp[skipPtr] != 0) {
            rtp_ovr++;
            if (SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog2) {
                Log.e("SoftphoneDialog", "RTP buf overwrite " + seqNum + "/"
                        + outSoundSeqNum[skipPtr] + "/" + skipPtr + " (" + outSoundInPtr + " " + outSoundOutPtr + ") ");
                DBG_LOG("RTP buf overwrite " + seqNum + "/"
                        + outSoundSeqNum[skipPtr] + "/" + skipPtr + " (" + outSoundInPtr + " " + outSoundOutPtr + ")");
            }
            // the slot is still in use - abort this packet
            rtpsem.release();
            return;
        }



        if ((oDiff(skipPtr) >= (iNumOutSoundBufs-1))) {
            rtp_full++;
            // After 2000 packets, hitting a full buffer on more than 2% of them raises bSendLog.
            // At 5000 packets that takes more than 100 full events.
            if ((iRtpRXDPackets>2000) && (rtp_full > (iRtpRXDPackets/50))) {
                Log.e("SoftphoneDialog", "bSendLog "+rtp_full+"/"+iRtpRXDPackets/50);
                DBG_LOG("bSendLog "+rtp_full+"/"+iRtpRXDPackets/50);
                bSendLog = true;
            }
            if (SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog2) {
                Log.e("SoftphoneDialog", "RTP buf full " + seqNum + "/"
                        + skipPtr + " (" + outSoundInPtr + " " + outSoundOutPtr + ")");
                DBG_LOG("RTP buf full " + seqNum + "/"
                        + skipPtr + " (" + outSoundInPtr + " " + outSoundOutPtr + ")");
            }
            // we are about to encroach on the buffer being played out
            inc_outDiff();
            inc_outDiff();
            inc_outDiff();
        }



        // add this packet to our buffer
        if (payloadType != 0) {
            if (iRTPStep == 160) {
                G711.a_decode(theEvent.data, iRTPStep, outSoundBufs[skipPtr], iRTPStep*2);
            }
        } else {
            G711.u_decode(theEvent.data, iRTPStep, outSoundBufs[skipPtr], iRTPStep*2);
        }
        outSoundTimeStamp[skipPtr] = rtpRxTime;
        outSoundSeqNum[skipPtr] = seqNum;

        if (SoftPhoneApplication.bRtpLog1) {
            Log.e("SoftphoneDialog", "RTPsave "+seqNum+"/"+skipPtr+" ("+outSoundInPtr+" "+outSoundOutPtr+") oDiff "+oDiff());
            DBG_LOG("RTPsave "+seqNum+"/"+skipPtr+" ("+outSoundInPtr+" "+outSoundOutPtr+") oDiff "+oDiff());
        }

        // inc our pointer if it wasn't an Early packet and we would not overflow
        if (!bEarly) {
            // When the ring is already at iNumOutSoundBufs-1, the packet is stored but neither the
            // input pointer nor the reference advances.
            if (oDiff()<(iNumOutSoundBufs - 1)) {
                outSoundInPtrMinus1 = outSoundInPtr;
                if (++outSoundInPtr >= iNumOutSoundBufs) outSoundInPtr = 0;
            }
        } else {
            // count the filled slots after the input pointer, up to the output pointer
            boolean bLag = false;
            // Counts filled slots from just past the input pointer up to the output pointer,
            // stopping at iWaitOutSoundBufs. Reaching that count means enough audio is queued
            // beyond the gap that waiting for the missing packets is given up.
            int iTrace = outSoundInPtr + 1;
            if (iTrace >= iNumOutSoundBufs)
                iTrace = 0;
            int iLen = 0;
            while ((iTrace != outSoundOutPtr) && (iLen<iWaitOutSoundBufs)) {
                if (outSoundTimeStamp[iTrace] != 0) iLen++;
                if (++iTrace >= iNumOutSoundBufs) iTrace = 0;
            }
            if (iLen >= iWaitOutSoundBufs) bLag = true;

            if (bLag) {

                // skip the gap and move the input pointer past the run of filled slots
                int iBStart = outSoundInPtr;
                // Finds the first filled slot from the input pointer onward. It then walks the run
                // of consecutive filled slots up to and including this packet's slot. The input
                // pointer moves just past that run, and the skipped gap slots stay empty.
                while ((iBStart != skipPtr) && (outSoundTimeStamp[iBStart] == 0)) {
                    iBStart++;
                    if (iBStart == iNumOutSoundBufs) iBStart = 0;
                }

                int iBidStart = iBStart;
                iBStart++;
                if (iBStart == iNumOutSoundBufs) iBStart = 0;

                int iBEnd = skipPtr + 1;
                if (iBEnd >= iNumOutSoundBufs) iBEnd -= iNumOutSoundBufs;

                while ((iBStart != iBEnd) && (outSoundTimeStamp[iBStart] != 0)) {
                    iBidStart = iBStart;
                    if (++iBStart == iNumOutSoundBufs) iBStart = 0;
                }

                outSoundInPtrMinus1 = iBidStart;
                outSoundInPtr = iBStart;

                if (SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog2) {
                    Log.e("SoftphoneDialog", "RTP skip resync " + seqNum + " (" +
                            outSoundSeqNum[outSoundInPtrMinus1] + "/" + outSoundInPtrMinus1 + ") (" +
                            outSoundSeqNum[outSoundOutPtr] + "/" + outSoundOutPtr + ")");
                    DBG_LOG("RTP skip resync " + seqNum + " (" +
                            outSoundSeqNum[outSoundInPtrMinus1] + "/" + outSoundInPtrMinus1 + ") (" +
                            outSoundSeqNum[outSoundOutPtr] + "/" + outSoundOutPtr + ")");
                }

                // This packet is counted as a resync instead of an early one.
                rtp_early--;
                rtp_resync++;
            }
        }


        rtpsem.release();

    }

/**
 * A zero timestamp marks a slot empty.
 */
volatile long[] outSoundTimeStamp;
public static boolean bRxRestart = false;
public static int rx_count = 0; // for DEBUG only
public static int rx_good = 0; // for DEBUG only
public static int lo_jitter = 0;
public int spkr_drop = 0; // for DEBUG only
public int dry_drop = 0; // for DEBUG only
public int jPlay = 0; // for DEBUG only
public int jloPlay = 0; // for DEBUG only
static int playErrCount = 0;
long spkrTime = 0; // for DEBUG only
long spkrTime0 = 0; // for DEBUG only
public static boolean bJitterPlay = false; // for DEBUG only
long lastPlayTime = 0; // for DEBUG only
long lastPlayTime0 = 0; // for DEBUG only
long lastSendTime = 0; // for DEBUG only
long lastSendTime0 = 0; // for DEBUG only

private void RecThread1()
{
	if((bRecThreadRunning) && (bRecThreadEnable) && (iRtpRXDPackets != 0))
	{

		int u;

		long currentTimeMillis = System.nanoTime()/1000000;
		spkrTime = currentTimeMillis;
		if (spkrTime0 == 0) spkrTime0 = currentTimeMillis;
		spkrTime = spkrTime - spkrTime0;

		// Make sure we aren't receiving garbage...  The call may have just started.
		if(iRxPackets < 15)
		{
			// Under 15 received packets the call may have just started; only the statistics are
			// reset and nothing plays.
			tick_count = 0;
			rx_count = 0;
			rx_good = 0;
			bJitterPlay = false;
			return;
		}

		if (!bStreamsRunning)
		{
			// Before the streams run, playback waits until 30 slots hold data so it starts with a
			// full cushion.
			if (ooDiff() < 30) return;
		}

		// dry / under run policy
		if (ooDiff() == 0)
		{
			if(iRxPackets >= 15)
			{
				if (bCallActive)
				{
					// The buffer ran dry, so the ring is reset to empty and playback waits for a
					// new fill. The write pointer's predecessor goes back to the last slot.
					// bRxRestart skips the count and the log once.
					iRxPackets = 0;
					outSoundInPtr = 0;
					outSoundOutPtr = 0;
					outSoundInPtrMinus1 = iNumOutSoundBufs -1;
					for (u = 0; u < iNumOutSoundBufs; u++) outSoundTimeStamp[u] = 0;
					if (bRxRestart)
					{
						bRxRestart = false;
						return;
					}
					dry_drop++; // for DEBUG only
					if ((SoftPhoneApplication.bRtpLog) || (SoftPhoneApplication.bRtpLog2))
					{
						if (bVoicemailCall)
						{
							Log.e("SoftphoneDialog", "RTP VM dry (rx_g "+rx_good+")");
							DBG_LOG("RTP VM dry (rx_g "+rx_good+")");
						}
						else
						{
							Log.e("SoftphoneDialog", "RTP dry (rx_g "+rx_good+")");
							DBG_LOG("RTP dry (rx_g "+rx_good+")");
						}
					}
					rx_good = 0;
				}
			}
			return;
		}

		if (oDiff() == 0)
		{
			return;
		}

		// if play start, and have room in jitter, then wait before playing
		if ((oDiff() > 0) && (oDiff() < 16))
		{
			// A gap at the head with fewer than 16 frames queued is treated as a lost packet:
			// silence plays in its place and the slot is skipped.
			if(outSoundTimeStamp[outSoundOutPtr] == 0)
			{
				if (bJitterPlay)
				{
					bJitterPlay = false;
					jPlay++;  // for DEBUG only
				}
				if (bStreamsRunning) play_sil();
				spkr_drop++; // for DEBUG only
				inc_outDiff();
				rx_count--; // for DEBUG only
				return;
			}
		}

		if(outSoundTimeStamp[outSoundOutPtr] != 0)
		{
			if (bJitterPlay)
			{
				bJitterPlay = false;
				jPlay++; // for DEBUG only
			}
			if (lo_jitter > 25)
			{
				if (bStreamsRunning) play_sil();
				lo_jitter = 0;
				jloPlay++; // for DEBUG only
			}
			else
			{
				if (bStreamsRunning) play_seq();
				// Counts consecutive frames played while fewer than 14 are queued. Once it passes
				// 25, the branch above plays silence without advancing, which gives the ring one
				// more frame of slack.
				if ((iRxPackets >= 15) && (oDiff() < 14)) lo_jitter++;
				else lo_jitter = 0;
				inc_outDiff();
				rx_count++; // for DEBUG only
				rx_good++;
			}
		}
		else
		{
			// With 16 or more frames queued, a missing head slot is skipped without playing
			// anything, so the backlog shrinks instead of adding delay.
			if ((SoftPhoneApplication.bRtpLog) || (SoftPhoneApplication.bRtpLog2))
			{
				Log.e("SoftphoneDialog", "spkr drop " + outSoundOutPtr + " oDiff " + oDiff());
				DBG_LOG("spkr drop " + outSoundOutPtr + " oDiff " + oDiff());
			}
			spkr_drop++; // for DEBUG only
			inc_outDiff();

		}
	}
}

private void RecThread2()
{
	// Note: if we're receiving packets then send just to start...
	if(((iRtpRXDPackets > 0) && (!bStreamsRunning)))
	{
		// Once the far end is heard but local streams are not running, silence keeps the outgoing
		// stream and its timestamps moving.
		transmitPacket();
		return;
	}

	if((bRecThreadRunning) && (bRecThreadEnable) && (bStreamsRunning))
	{
		int numBytesRead = -1;

		// Read the data into the read buffer, then write the contents to the output stream
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			numBytesRead = readStream(inSoundBuf);

			// readStream reports 0 on success; -2 triggers the full audio restart below.
			if (numBytesRead != 0)  // nonzero indicates an error
			{
				Log.e("SoftphoneDialog", "Stream Read error " + numBytesRead);
				DBG_LOG("Stream Read error " + numBytesRead);
				bAllow96 = false;
				transmitPacket();
				if (numBytesRead == -2)
				{
					// The restart order is: stop streams, release Bluetooth SCO, rescan devices,
					// empty the jitter buffer, reconnect SCO if a headset qualifies, then rerun
					// audioTimer after 600 ms.
					stop_audio_streams();
					if (SoftPhoneApplication.bBlueActive)
					{
						SoftPhoneApplication.bBlueActive = false;
						try
						{
							mAudioManager.stopBluetoothSco();
						}
						catch (NullPointerException ex)
						{
							Log.e("SoftphoneDialog", "BT stop exception");
							DBG_LOG("BT stop exception");
						}
						mAudioManager.setBluetoothScoOn(false);
						if (SoftPhoneApplication.bLog9)
							Log.e("BT", "FALSE");
					}

					softphoneSvc.scanDevices();
					iRxPackets = 0;
					outSoundInPtr = 0;
					outSoundOutPtr = 0;
					outSoundInPtrMinus1 = iNumOutSoundBufs -1;
					for (int u = 0; u < iNumOutSoundBufs; u++) outSoundTimeStamp[u] = 0;
					rx_good = 0;

					// check if headset connected...if so, connect
					if(!SoftPhoneActivity.bLoudspeaker && (blue_out != -1) && (blue_in != -1) &&
						SoftPhoneApplication.bBlueScoConnected && !SoftPhoneApplication.bBlueActive && SoftPhoneApplication.bBlueEnabled)
					{
						if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog9)
						{
							Log.e("SoftphoneDialog", "BT needs Sco start readErr");
							DBG_LOG("BT needs Sco start readErr");
						}
						SoftPhoneApplication.bBlueActive = true;
						mAudioManager.setBluetoothScoOn(true);
						if (SoftPhoneApplication.bLog9)
							Log.e("BT", "TRUE");
						try
						{
							mAudioManager.startBluetoothSco();
						}
						catch (NullPointerException ex)
						{
							Log.e("SoftphoneDialog", "BT start exception");
							DBG_LOG("BT start exception");
						}
					}
					// Removing the pending callback first leaves only one audioTimer scheduled.
					SoftPhoneActivity.mHandler.removeCallbacks(audioTimer);
					SoftPhoneActivity.mHandler.postDelayed(audioTimer, BT_Audio_Delay);
				}
			}
			else
			{
				bAllow96 = true;
				if (bMuteN) transmitPacket();
				else transmitPacket(inSoundBuf);
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Read into buffer
			if (bMuteN) transmitPacket();
			else
			{
				int numBytesReadSum = 0;

				do // read entire buffer at a time
				{
					if (audioRecord == null) break;
					// Reads repeat until a full frame of iRTPStep samples is in inSoundBuf. A
					// negative return or a missing recorder ends the loop, and a silent frame is
					// sent instead.
					numBytesRead = audioRecord.read(inSoundBuf, numBytesReadSum, iRTPStep - numBytesReadSum, AudioRecord.READ_NON_BLOCKING);  // READ_NON_BLOCKING
					if (numBytesRead < 0) break;
					numBytesReadSum += numBytesRead;
				} while (numBytesReadSum != iRTPStep);

				if(numBytesRead >= 0)
				{
					adjustStream(inSoundBuf);
					transmitPacket(inSoundBuf);
				}
				else transmitPacket();
			}
		}
		else
		{
			// Read into buffer
			if (bMuteN) transmitPacket();
			else
			{
				int numBytesReadSum = 0;

				do // read entire buffer at a time
				{
					if (audioRecord == null) break;
					numBytesRead = audioRecord.read(inSoundBuf, numBytesReadSum, iRTPStep - numBytesReadSum);
					if (numBytesRead < 0) break;
					numBytesReadSum += numBytesRead;
				} while (numBytesReadSum != iRTPStep);

				if(numBytesRead >= 0)
				{
					adjustStream(inSoundBuf);
					transmitPacket(inSoundBuf);
				}
				else transmitPacket();
			}
		}
	}
}

private void transmitPacket(short[] inSoundBuf)
{
	if (chatTime != 0)
	{
		if((SoftPhoneApplication.bLog) || (SoftPhoneApplication.bLog2) || (SoftPhoneApplication.bRtpLog) || (SoftPhoneApplication.bRtpLog1) || (SoftPhoneApplication.bRtpLog2))
		{
			Log.e("AUDIO", "Tx Pkt" + iRtpTXDPackets + " (" + iRtpRXDPackets + ") " + (System.nanoTime()/1000000 - chatTime));
			DBG_LOG("Tx Pkt" + iRtpTXDPackets + " (" + iRtpRXDPackets + ") " + (System.nanoTime()/1000000 - chatTime));
		}

		// Per-packet logging stops once more than two packets have gone each way.
		if ((iRtpRXDPackets > 2) && (iRtpTXDPackets > 2))
		{
			if(SoftPhoneApplication.bLog)
			{
				Log.e("AUDIO", "- oDiff " + oDiff() + " (" + outSoundSeqNum[outSoundOutPtr] + ")");
				DBG_LOG("audio - oDiff " + oDiff() + " (" + outSoundSeqNum[outSoundOutPtr] + ")");
			}
			chatTime = 0;
		}
	}

	byte[] rtpData = new byte[iRTPStep];
	byte[] dtmfPayload = new byte[4];

	if(iDigitDelay > 0) iDigitDelay--;

	if ((iDigits[iDigitReadIndex] != -1) && (iDigitDelay == 0))
	{
		// here we do the dtmf mock-tone to get send when a digit is pushed
		doCommand((iDigits[iDigitReadIndex] + 1), null);
		// Stored values below 9 are sent as value+1, 9 is sent as 0, and larger values pass
		// through unchanged.
		if(iDigits[iDigitReadIndex] < 9)
		{
			dtmfPayload[0] = (byte) (iDigits[iDigitReadIndex] + 1);
		}
		else
		{
			if(iDigits[iDigitReadIndex] == 9)
			{
				dtmfPayload[0] = (byte) 0;
			}
			else // event is * or #
			{
				dtmfPayload[0] = (byte) iDigits[iDigitReadIndex];
			}
		}

		if (bSessionActive)
		{
			dtmfPayload[1] = (byte) 0x0b; // 11
			for (int x = 1; x < 4; x++)
			{
				// The three event packets share the start timestamp lTimeStamp, with durations
				// growing 160, 320, 480 timestamp units.
				int iDuration = x * 160;
				dtmfPayload[2] = (byte) ((iDuration & 0xff00) >> 8);
				dtmfPayload[3] = (byte) ((iDuration & 0xff));
				rtpSession.SendRTPPacket(dtmfPayload, lTimeStamp, 101);
			}
		}

		if (bSessionActive)
		{
			dtmfPayload[1] = (byte) 0x8b; // 139 (this is the E bit)
			dtmfPayload[2] = (byte) 0x03; // 800
			dtmfPayload[3] = (byte) 0x20;
			// The end packet is repeated three times so that losing one does not leave the tone
			// running at the far end.
			for (int x = 1; x < 4; x++)
			{
				rtpSession.SendRTPPacket(dtmfPayload, lTimeStamp, 101);
			}
		}
		iDigits[iDigitReadIndex] = -1;
		iDigitReadIndex++;
		// iDigits is a 20-slot ring; -1 marks an empty slot.
		if(iDigitReadIndex == iMaxDigits) iDigitReadIndex = 0;
		// The next five voice frames are withheld while the timestamp still advances, so they
		// don't overlap the digit event.
		if(bSessionActive) dumpSendPackets +=5;
	}

	if(iRTPStep == 160)
	{
		if(payloadType != 0)
		{
			// The length argument is in bytes: 160 16-bit samples are 320 bytes, encoded to 160
			// G.711 bytes, 20 ms at 8 kHz. A nonzero payloadType selects A-law, zero selects
			// u-law.
			G711.a_encode(inSoundBuf, iRTPStep * 2, rtpData, iRTPStep);
		}
		else
		{
			G711.u_encode(inSoundBuf, iRTPStep * 2, rtpData, iRTPStep);
		}
	}

	if(bSessionActive)
	{
		if(dumpSendPackets > 0)
		{
			if((dumpSendPackets == 1) && (SoftPhoneApplication.bRtpLog))
			{
				Log.e("SoftphoneDialog", "Keypress DumpPackets");
				DBG_LOG("Keypress DumpPackets");
			}
			dumpSendPackets--;
		}
		else
		{
			rtpSession.SendRTPPacket(rtpData, lTimeStamp, 0);
			long t2 = System.nanoTime()/1000000;
			lastSendTime = t2;
			if (lastSendTime0 == 0) lastSendTime0 = t2;
			lastSendTime = lastSendTime - lastSendTime0;

			if (SoftPhoneApplication.bRtpLog1)
			{
				Log.e("SoftphoneDialog", "RTPout " + lastSendTime + " oDiff " + oDiff());
				DBG_LOG("RTPout " + lastSendTime + " oDiff " + oDiff());
			}
			else if (lastSendTime > 25) // classify stalls
			{
				Log.e("SoftphoneDialog", "RTPout " + lastSendTime + " oDiff " + oDiff());
				DBG_LOG("RTPout " + lastSendTime + " oDiff " + oDiff());
			}
			lastSendTime0 = System.nanoTime()/1000000;
		}
		lTimeStamp += iTimeStampIncrement;
		iRtpTXDPackets++;
	}
}

// sends one packet of encoded silence
private void transmitPacket()
{
	if (!bSessionActive) return;

	if ((chatTime != 0) && ((SoftPhoneApplication.bLog) || (SoftPhoneApplication.bLog2) || (SoftPhoneApplication.bRtpLog) || (SoftPhoneApplication.bRtpLog1) || (SoftPhoneApplication.bRtpLog2)))
	{
		Log.e("AUDIO", "Txs Pkt" + iRtpTXDPackets + " (" + iRtpRXDPackets + ") " + (System.nanoTime()/1000000 - chatTime) + " (" + bStreamsRunning + ")");
		DBG_LOG("Txs Pkt" + iRtpTXDPackets + " (" + iRtpRXDPackets + ") " + (System.nanoTime()/1000000 - chatTime) + " (" + bStreamsRunning + ")");
	}

	// After this the capture buffer holds silence, not the last recorded frame.
	for (int u = 0; u < iRTPStep; u++) inSoundBuf[u] = 0;

	byte[] rtpData = new byte[iRTPStep];

	if(iRTPStep == 160)
	{
		if(payloadType != 0)
		{
			G711.a_encode(inSoundBuf, iRTPStep * 2, rtpData, iRTPStep);
		}
		else
		{
			G711.u_encode(inSoundBuf, iRTPStep * 2, rtpData, iRTPStep);
		}
	}

	rtpSession.SendRTPPacket(rtpData, lTimeStamp, 0);
	lTimeStamp += iTimeStampIncrement;
	// While chatTime is nonzero, silence packets are not counted, so the check that clears
	// chatTime rests on voice packets.
	if (chatTime == 0) iRtpTXDPackets++;
}

private int oDiff()
{
	// Distance from the read pointer to the write pointer, wrapping at iNumOutSoundBufs. With 32
	// slots, in=3 and out=30 give 32+3-30=5. Equal pointers give 0 whether the ring is empty or
	// full, so fill checks use ooDiff instead.
	if(outSoundOutPtr > outSoundInPtr) return ((iNumOutSoundBufs + outSoundInPtr) - outSoundOutPtr);
	else
	{
		return (outSoundInPtr - outSoundOutPtr);
	}
}

private int oDiff(int inPtr)
{
	if(outSoundOutPtr > inPtr) return ((iNumOutSoundBufs + inPtr) - outSoundOutPtr);
	else
	{
		return (inPtr - outSoundOutPtr);
	}
}

// number of filled slots in the jitter buffer
private int ooDiff()
{
	int count = 0;
	for (int u = 0; u < iNumOutSoundBufs; u++)
	{
		// A slot counts as filled only while its timestamp is nonzero; inc_outDiff and the resets
		// mark slots empty by zeroing it.
		if (outSoundTimeStamp[u] != 0) count++;
	}
	return count;
}

private void inc_outDiff()
{
	// The slot is emptied even when the read pointer cannot advance, so the read pointer never
	// passes the write pointer.
	outSoundTimeStamp[outSoundOutPtr] = 0;
	if(outSoundOutPtr == outSoundInPtr) return;
	outSoundOutPtr++;
	if(outSoundOutPtr == iNumOutSoundBufs) outSoundOutPtr = 0;
}

protected void play_seq()
{
	// play_seq() is called when jitter buffer has data (seq)

	long currentTimeMillis = System.nanoTime()/1000000;
	lastPlayTime = currentTimeMillis;
	if (lastPlayTime0 == 0) lastPlayTime0 = currentTimeMillis;
	lastPlayTime = lastPlayTime - lastPlayTime0;

	if (SoftPhoneApplication.bRtpLog1)
	{
		Log.e("SoftphoneDialog", "Play Seq " + outSoundSeqNum[outSoundOutPtr] + " (" + outSoundInPtr + "/" + outSoundOutPtr + ") ptime (" + lastPlayTime + ") oDiff " + oDiff());
		DBG_LOG("Play Seq " + outSoundSeqNum[outSoundOutPtr] + " (" + outSoundInPtr + "/" + outSoundOutPtr + ") ptime (" + lastPlayTime + ") oDiff " + oDiff());
	}

	// lastPlayTime is the time since the previous write finished, because lastPlayTime0 is set at
	// the end. A gap over 21 ms with more than 15 frames queued marks a jitter play.
	if ((lastPlayTime > 21) && (oDiff() > 15))
	{
		bJitterPlay = true;
		if (SoftPhoneApplication.bRtpLog)
		{
			if (lastPlayTime > 25) // stalls
			{
				Log.e("SoftphoneDialog", "jPlay " + lastPlayTime + " (" + outSoundSeqNum[outSoundOutPtr] + ")");
				DBG_LOG("jPlay " + lastPlayTime + " (" + outSoundSeqNum[outSoundOutPtr] + ")");
			}
		}
	}

	int numBytesWritten = playStream(outSoundBufs[outSoundOutPtr]);

	if (numBytesWritten != 0) // nonzero indicates an error
	{
		Log.e("SoftphoneDialog", "Stream Play error " + numBytesWritten);
		DBG_LOG("Stream Play error " + numBytesWritten);
		bAllow96 = false;
		if(numBytesWritten == -1)
		{
			playErrCount++;
			// More than 10 consecutive -1 play errors are treated like -2 and trigger the full
			// restart; any successful write resets the count.
			if(playErrCount > 10)
			{
				playErrCount = 0;
				numBytesWritten = -2;
			}
		}
		if (numBytesWritten == -2)
		{
			stop_audio_streams();
			if (SoftPhoneApplication.bBlueActive)
			{
				SoftPhoneApplication.bBlueActive = false;
				try
				{
					mAudioManager.stopBluetoothSco();
				}
				catch (NullPointerException ex)
				{
					Log.e("SoftphoneDialog", "BT stop exception");
					DBG_LOG("BT stop exception");
				}
				mAudioManager.setBluetoothScoOn(false);
				if (SoftPhoneApplication.bLog9)
					Log.e("BT", "FALSE");
			}

			softphoneSvc.scanDevices();
			iRxPackets = 0;
			outSoundInPtr = 0;
			outSoundOutPtr = 0;
			outSoundInPtrMinus1 = iNumOutSoundBufs - 1;
			for (int u = 0; u < iNumOutSoundBufs; u++) outSoundTimeStamp[u] = 0;
			rx_good = 0;

			// check if headset connected...if so, connect
			if(!SoftPhoneActivity.bLoudspeaker && (blue_out != -1) && (blue_in != -1) &&
				SoftPhoneApplication.bBlueScoConnected && !SoftPhoneApplication.bBlueActive && SoftPhoneApplication.bBlueEnabled)
			{
				if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog9)
				{
					Log.e("SoftphoneDialog", "BT needs Sco start playErr");
					DBG_LOG("BT needs Sco start playErr");
				}

				SoftPhoneApplication.bBlueActive = true;
				mAudioManager.setBluetoothScoOn(true);
				if (SoftPhoneApplication.bLog9)
					Log.e("BT", "TRUE");
				try
				{
					mAudioManager.startBluetoothSco();
				}
				catch (NullPointerException ex)
				{
					Log.e("SoftphoneDialog", "BT start exception");
					DBG_LOG("BT start exception");
				}
			}
			SoftPhoneActivity.mHandler.removeCallbacks(audioTimer);
			SoftPhoneActivity.mHandler.postDelayed(audioTimer, BT_Audio_Delay);
		}
	}
	else
	{
		bAllow96 = true;
		playErrCount = 0;
	}
	lastPlayTime0 = System.nanoTime()/1000000;
}

    /**
     * The outSound arrays form a ring of iNumOutSoundBufs slots indexed by outSoundInPtr and
     * outSoundOutPtr.
     */
    volatile short[] outSoundSil;

    private class ContactsThread implements Runnable {
        public void run() {
            bContactsThreadEnable = true;
            Log.e("SoftphoneDialog", "new ContactsThread");
            DBG_LOG("new ContactsThread");

            // The thread polls once a second and does work only when bInternalChangeDB is set.
            // Without an activity the flag stays set and the update is retried on the next poll.
            while (bContactsThreadEnable) {
                if (bInternalChangeDB) {
                    if (softphoneDiaActivity != null) {
                        ContentValues cVal = new ContentValues();

                        if (SoftPhoneApplication.bLog) {
                            Log.e("SoftphoneDialog", "Contacts STARTING...");
                            DBG_LOG("Contacts STARTING...");
                        }
                        int iCount = 0;

                        try {
                            // The users provider is always wiped and rebuilt. The in-memory lists
                            // are rebuilt only when bInternalChangeIdx is also set.
                            softphoneDiaActivity.getContentResolver().delete(UsersProvider.CONTENT_URI, null, null);

                            if (bInternalChangeIdx) {
                                if (SoftPhoneApplication.bLog) {
                                    Log.e("SoftphoneDialog", "Contacts clear...");
                                    DBG_LOG("Contacts clear...");
                                }
                                contactsem.acquire();
                                clearInternalContacts();
                                contactsem.release();
                            }

                            // The f lists are read in parallel by index, so each must hold at
                            // least as many entries as fInternalContactIdx.
                            int iSize = fInternalContactIdx.size();
                            for (int i = 0; i < iSize; i++) {
                                // contactsem is taken per entry, not for the whole rebuild, so
                                // readers can run between entries and may see a partly filled
                                // list.
                                contactsem.acquire();

                                if (bInternalChangeIdx) {
                                    internalContactNames.add(fInternalContactNames.get(i));
                                    internalContactExtns.add(fInternalContactExtns.get(i));
                                    internalContactIdx.add(fInternalContactIdx.get(i));
                                    internalContactType.add(fInternalContactType.get(i));
                                    internalContactPics.add(fInternalContactPics.get(i));
                                    internalContactSelected.add("0");
                                }
                                if (fInternalContactType.get(i).equals("0") || (fInternalContactType.get(i).equals("1")) || fInternalContactType.get(i).equals("2")) {
                                }
                                else {
                                    // Only contacts of other types go into the users provider
                                    iCount++;
                                    cVal.clear();
                                    // "code" is the entry's position in the f lists, not a count
                                    // of inserted rows.
                                    cVal.put("code", Integer.toString(i));
                                    cVal.put("name", fInternalContactNames.get(i));
                                    cVal.put("number", fInternalContactExtns.get(i));

                                    if (SoftPhoneApplication.bContactPicSupport) {
                                        cVal.put("photo", fInternalContactPics.get(i));
                                    } else {
                                        cVal.put("photo", "");
                                    }

                                    cVal.put("type", fInternalContactType.get(i));

                                    softphoneDiaActivity.getContentResolver().insert(UsersProvider.CONTENT_URI, cVal);
                                }
                                contactsem.release();
                            }
                        } catch (InterruptedException e) {
                            Log.e("SoftphoneDialog", "Contact exception b");
                            DBG_LOG("Contact exception b");
                        }

                        if (SoftPhoneApplication.bLog) {
                            Log.e("SoftphoneDialog", "Contacts FINISHED (" + iCount + ")...");
                            DBG_LOG("Contacts FINISHED (" + iCount + ")...");
                        }
                        // The flags are cleared even after an interrupted rebuild, so a partial
                        // rebuild is not retried until someone sets them again.
                        bInternalChangeDB = false;
                        bInternalChangeIdx = false;

                        bUsersChange = true;

                        if (SoftPhoneActivity.mHandler != null) {
                            if (SoftPhoneActivity.timerTask1 != null) {
                                // Removing before posting folds repeated updates into a single
                                // timerTask1 run 200 ms later.
                                SoftPhoneActivity.mHandler.removeCallbacks(SoftPhoneActivity.timerTask1);
                                SoftPhoneActivity.mHandler.postDelayed(SoftPhoneActivity.timerTask1, 200);
                            }
                        }
                    }
                }
                // The sleep is skipped once disabled, so the thread exits without waiting another
                // second.
                if (bContactsThreadEnable) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.e("SoftphoneDialog", "exit ContactsThread");
        }
    }

    protected void play_sil() {
        // lastPlayTime becomes the milliseconds since the previous play_sil returned, because
        // lastPlayTime0 is stamped at the end. On the first call the base is still 0, so the gap
        // comes out as 0.
        lastPlayTime = (System.nanoTime() / 1000000);

        if (lastPlayTime0 == 0) {
            lastPlayTime0 = lastPlayTime;
        }
        lastPlayTime -= lastPlayTime0;

        if (SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog1 || SoftPhoneApplication.bRtpLog2) {
            Log.e("SoftphoneDialog", "Play Sil  (" + outSoundInPtr + "/" + outSoundOutPtr + ") ptime (" + lastPlayTime + ") oDiff " + oDiff());
            DBG_LOG("Play Sil  (" + outSoundInPtr + "/" + outSoundOutPtr + ") ptime (" + lastPlayTime + ") oDiff " + oDiff());
        }

        // A gap above 21 ms while oDiff() exceeds 15 sets bJitterPlay, which makes the record loop
        // run its extra RecThread1 pass.
        if (lastPlayTime > 21) {
            if (oDiff() > 15) {
                bJitterPlay = true;
                if (SoftPhoneApplication.bRtpLog) {
                    if (lastPlayTime > 25) {
                        Log.e("SoftphoneDialog", "jPlayS " + lastPlayTime + " (" + outSoundSeqNum[outSoundOutPtr] + ")");
                        DBG_LOG("jPlayS " + lastPlayTime + " (" + outSoundSeqNum[outSoundOutPtr] + ")");
                    }
                }
            }
        }

        int iErr = playStream(outSoundSil);

        if (iErr != 0) {
            Log.e("SoftphoneDialog", "Stream Playsil error " + iErr);
            DBG_LOG("Stream Playsil error " + iErr);
            bAllow96 = false;

            // A -1 from playStream is tolerated until the count passes 10, so the eleventh in a
            // row escalates to the -2 recovery. Any successful play resets the count.
            if (iErr == -1) {
                playErrCount++;
                if (playErrCount > 10) {
                    playErrCount = 0;
                    iErr = -2;
                }
            }

            // Recovery stops the streams, drops Bluetooth SCO, rescans devices, empties the ring,
            // and reselects SCO only if a Bluetooth route is still usable.
            if (iErr == -2) {
                stop_audio_streams();
                if (SoftPhoneApplication.bBlueActive) {
                    SoftPhoneApplication.bBlueActive = false;
                    try {
                        mAudioManager.stopBluetoothSco();
                    } catch (NullPointerException e) {
                        Log.e("SoftphoneDialog", "BT stop exception");
                        DBG_LOG("BT stop exception");
                    }
                    mAudioManager.setBluetoothScoOn(false);
                    if (SoftPhoneApplication.bLog9) Log.e("BT", "FALSE");
                }

                softphoneSvc.scanDevices();

                iRxPackets = 0;
                outSoundInPtr = 0;
                outSoundOutPtr = 0;
                // With both pointers at 0, the slot before the in pointer wraps to the last
                // buffer.
                outSoundInPtrMinus1 = iNumOutSoundBufs - 1;
                for (int ctr = 0; ctr < iNumOutSoundBufs; ctr++) {
                    outSoundTimeStamp[ctr] = 0;
                }

                rx_good = 0;

                if (!SoftPhoneActivity.bLoudspeaker) {
                    if (blue_out != -1 && blue_in != -1) {
                        if (SoftPhoneApplication.bBlueScoConnected && !SoftPhoneApplication.bBlueActive) {
                            if (SoftPhoneApplication.bBlueEnabled) {
                                if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog9) {
                                    Log.e("SoftphoneDialog", "BT needs Sco start playErr2");
                                    DBG_LOG("BT needs Sco start playErr2");
                                }
                                SoftPhoneApplication.bBlueActive = true;
                                mAudioManager.setBluetoothScoOn(true);
                                if (SoftPhoneApplication.bLog9) Log.e("BT", "TRUE");

                                try {
                                    mAudioManager.startBluetoothSco();
                                } catch (NullPointerException e) {
                                    Log.e("SoftphoneDialog", "BT start exception");
                                    DBG_LOG("BT start exception");
                                }
                            }
                        }
                    }
                }
                // Removing first leaves at most one pending audioTimer, which runs 600 ms after
                // the latest recovery.
                SoftPhoneActivity.mHandler.removeCallbacks(audioTimer);
                SoftPhoneActivity.mHandler.postDelayed(audioTimer, BT_Audio_Delay);
            }
        } else {
            // bAllow96 follows only the most recent play result.
            bAllow96 = true;
            playErrCount = 0;
        }
        lastPlayTime0 = (System.nanoTime() / 1000000);
    }

    void print_rtp_map() {
        if (!SoftPhoneApplication.bRtpLog2) {
            return;
        }
        // Only changes in oDiff() are logged, so a steady buffer level prints nothing.
        if (last_print_odiff == oDiff()) {
            return;
        }
        last_print_odiff = oDiff();

        String sMap = last_print_odiff + "(" + ooDiff() + "): ";
        Log.e("SoftphoneDialog", sMap + " " + dry_drop + " " + iRxPackets + " " + jloPlay);
    }

    public void handletimeout() {
        Log.e("SoftphoneDialog", "handletimeout");
        DBG_LOG("handletimeout");
        // Each enable flag is cleared before its interrupt, so a thread woken from sleep rechecks
        // its flag and leaves its loop. The reference is nulled so handletimein will build a new
        // thread.
        bWSThreadEnable = false;
        if (wsThread != null) {
            if (wsThread.isAlive()) {
                wsThread.interrupt();
            }
        }
        wsThread = null;

        bContactsThreadEnable = false;
        if (contactsThread != null) {
            if (contactsThread.isAlive()) {
                contactsThread.interrupt();
            }
        }
        contactsThread = null;

        bConnectThreadEnable = false;
        if (connectThread != null) {
            if (connectThread.isAlive()) {
                connectThread.interrupt();
            }
        }
        connectThread = null;
    }

    public boolean handletimein() {
        Log.e("SoftphoneDialog", "handletimein");
        DBG_LOG("handletimein");
        // Each call resets the heartbeat count to 15.
        iHeartBeatCount = 15;

        if (softphoneDiaActivity != null) {
            softphoneDiaActivity.unStopApp();
        }

        boolean bConn = false;

        // A new thread is made only when its enable flag is clear and no reference is kept. The
        // contacts and ws threads set their own flags only once they run.
        if (!bConnectThreadEnable) {            //Start our connect thread--------------
            if (connectThread == null) {
                try {
                    connectThread = new Thread(new ConnectThread());
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("SoftphoneDialog", "Create connectThread failed.");
                    // The first failure returns false at once, and the threads after it are not
                    // attempted.
                    return false;
                }

                try {
                    connectThread.start();
                    bConn = true;
                } catch (IllegalThreadStateException e) {
                    Log.e("SoftphoneDialog", "connectThread start failed already running");
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("SoftphoneDialog", "connectThread start failed");
                    return false;
                }
            }
        }

        if (!bContactsThreadEnable) {            //Start our contacts thread--------------
            if (contactsThread == null) {
                try {
                    contactsThread = new Thread(new ContactsThread());
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("SoftphoneDialog", "Create contactsThread failed.");
                    return false;
                }

                try {
                    contactsThread.start();
                    bConn = true;
                } catch (IllegalThreadStateException e) {
                    Log.e("SoftphoneDialog", "contactsThread start failed already running");
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("SoftphoneDialog", "contactsThread start failed");
                    return false;
                }

                Log.e("SoftphoneDialog", "contactsThread " + contactsThread.getId());
            }
        }

        if (!bWSThreadEnable) {            //Start our ws thread--------------
            if (wsThread == null) {
                try {
                    wsThread = new Thread(new WSThread());

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("WEBS", "Create wsThread failed.");
                    return false;
                }

                try {
                    wsThread.start();
                    bConn = true;
                } catch (IllegalThreadStateException e) {
                    Log.e("SoftphoneDialog", "wsThread start failed already running");
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("SoftphoneDialog", "wsThread start failed");
                    return false;
                }
                Log.e("SoftphoneDialog", "wsThread " + wsThread.getId());
            }
        }

        // The result is true only if this call started at least one thread. If all were already
        // present it returns false.
        return bConn;
    }

    private class RecThread implements Runnable {

        @Override
        public void run() {
            while (bRecThreadEnable) {
                startThreadTime = System.nanoTime();

                try {
                    rtpsem.acquire();
                    RecThread1();
                    rtpsem.release();
                } catch (InterruptedException e) {
                    Log.e("SoftphoneDialog", "Rec1a interrupt");
                    DBG_LOG("Rec1a interrupt");
                }

                RecThread2();

                try {
                    rtpsem.acquire();
                    // A second RecThread1 pass runs in the same period only when jitter is flagged
                    // or oDiff() exceeds 20. rtpsem is held only around RecThread1, and RecThread2
                    // runs without it.
                    if (bJitterPlay || (oDiff() > 20)) {
                        RecThread1();
                    }
                    rtpsem.release();
                } catch (InterruptedException e) {
                    Log.e("SoftphoneDialog", "Rec1b interrupt");
                    DBG_LOG("Rec1b interrupt");
                }

                if (SoftPhoneApplication.bRtpLog2) {
                    print_rtp_map();
                }

                endThreadTime = System.nanoTime();
                long evtThreadTime = endThreadTime - startThreadTime;       // time elapsed back here

                // thread_max only counts passes with streams running and at least 15 received
                // packets, so start-up passes do not inflate it.
                if (bRecThreadRunning && bRecThreadEnable && bStreamsRunning && (iRxPackets >= 15)) {
                    if (evtThreadTime > thread_max)
                        thread_max = evtThreadTime;
                }

                // The loop is paced to a 20 ms period, 20000000 ns. tweakThreadTime holds the
                // learned oversleep and is taken off the target. For example, 3 ms of work and a
                // tweak of 50000 ns leave 16950000 ns to sleep.
                long rem_time = 20000000 - evtThreadTime;
                rem_time -= tweakThreadTime;
                // Work that overran the period still sleeps 1 ns rather than passing zero or a
                // negative value to Thread.sleep.
                if (rem_time <= 0)
                    rem_time = 1;

                try {        // sleep out the rest of the 20ms period
                    // Thread.sleep takes whole milliseconds plus extra nanoseconds, so 16950000 ns
                    // is split into 16 ms and 950000 ns.
                    int rem_timeMS = (int) (rem_time / 1000000);
                    long rem_timeNS = rem_time - (rem_timeMS * 1000000);
                    Thread.sleep(rem_timeMS, (int) rem_timeNS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                long comp_time = System.nanoTime() - startThreadTime;

                // The whole period is measured against a 19.99 to 20.01 ms window, and the tweak
                // moves 1 us per pass. Slow periods lengthen the correction and fast ones shorten
                // it, so timing drifts back toward 20 ms over many passes.
                if (comp_time > 20010000) {                //we are drifting too slow
                    tweakThreadTime += 1000;
                } else {
                    if (comp_time < 19990000) {
                        tweakThreadTime -= 1000;
                    }
                }
            }

            // The recorder is stopped and released only after the loop ends, and bRecThreadRunning
            // is cleared last. A caller waiting on that flag therefore sees it drop only after the
            // recorder is gone.
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                    audioRecord.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                audioRecord = null;
            }

            rtpRxTime = 0;

            if (SoftPhoneApplication.bLog) {
                DBG_LOG("reset bRecThreadRunning");
                Log.e("SoftphoneDialog", "reset bRecThreadRunning");
            }
            bRecThreadRunning = false;
        }
    }

    public native int openStreams(int framesPerBurst, int frameRates, int bufferReserve, int numberProps,
                                  boolean bAggression, boolean bBT, boolean bRate, boolean bPool, boolean bMute, int localID, boolean bEncyrpted);

    public native int adjustStream(short[] outSound);

    public native int closeStreams();

    public native int startStreams();

    public native int pauseStreams();

    public native int readStream(short[] inSound);

    public native int playStream(short[] outSound);

    public native int oboeEncrypt(byte[] buff_encrypted, int length);

    public native int oboeDecrypt(byte[] buff_encrypted, int length);

    public native int oboeInit();

	public static boolean bClearMissedCalls = false;
	public static long lWsSettingsDelay = 0;

    /**
     * Request and reply loop for the websocket. grpIdxCount is a cursor reused by three chains:
     * group details, group VMs and per-group missed calls. Each chain sets it before use, so
     * running two of these chains at once would corrupt it. iWsConnCount and bWaitRx are cleared
     * whenever a chain finishes.
     *
     * Each ws* method returns one complete request of the form
     * {"ajaxData":{"jsonCommand":C,"jsonParams":{...}},"ajaxReqID":R}. Every method uses its own
     * R, so requests that share a command number, such as 113, differ by ID.
     */
    private class WSThread implements Runnable {
        /**
         * Offset added to firstGroup in group-details requests; wsCheckGroupVMs sets it to -1.
         */
        int grpIdxCount = 0;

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
		/**
		 * Cleared by the first reply after connecting, so that reply's identifiers are taken
		 * before any request reply is handed on.
		 */
		boolean bWaitRx = false;
		final int MAX_CONNECTING_COUNT = 10;
		/**
		 * Text held back while a JSON reply is split over several messages; null when nothing is
		 * pending.
		 */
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
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								// closes the file when a write failed before bw.close
								if (fw != null) try { fw.close(); } catch (IOException e) { e.printStackTrace(); }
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
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							bw.close();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							// closes the file when a write failed before bw.close
							if (fw != null) try { fw.close(); } catch (IOException e) { e.printStackTrace(); }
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

		/**
		 * Synchronized so two callers cannot each build a socket into ws. With no address
		 * configured it returns without creating one.
		 */
		private synchronized void startWebsocket() {
			String ipaddr = SoftPhoneApplication.getAppContext().getIpAddr1();
			if (ipaddr == null || ipaddr.isEmpty()) {
				return;
			}

			try {
				// Create a WebSocket factory and set 5000 milliseconds as a timeout
				// value for socket connection.
				WebSocketFactory factory = new WebSocketFactory().setConnectionTimeout(5000);
				String wssurl;
				wssurl = "wss://".concat(SoftPhoneApplication.getAppContext().getIpAddr1()).concat("/MDS_WS_AJAX");
				if (bLog4) {
					Log.e("SoftphoneDialog", "wss url " + wssurl);
				}
				ws = factory.createSocket(wssurl);
				// Register a listener to receive WebSocket events.
				ws.addListener(new WebSocketAdapter() {

					// Received a text message; it may hold several replies, each closed by "wsAjaxEnd".
					@Override
					public void onTextMessage(WebSocket websocket, String message) throws Exception {
						String sSplMsg = message;

						int iStart = 0;
						String sSrchStr = "\"wsAjaxEnd\"";
						int iFind;
						boolean doneSplit = false;
						// Each piece ends at the first "}" after a "wsAjaxEnd" marker, e.g.
						// {"a":1,"wsAjaxEnd":1}{"b":2,"wsAjaxEnd":1} gives two calls. Text after
						// the last marker, or with no marker, goes through whole and may be the
						// start of a split reply.
						while (sSplMsg.length() > 0) {
							doneSplit = false;
							iFind = sSplMsg.indexOf(sSrchStr);
							if (iFind != -1) {
								iStart = iFind;
								iFind = sSplMsg.indexOf("}", iStart);
								if (iFind != -1) {
									String submsg = sSplMsg.substring(0, iFind+1);
									OnTextSubMessage(submsg);
									sSplMsg = sSplMsg.substring(iFind+1);
									doneSplit = true;
								}
							}

							if (!doneSplit) {
								OnTextSubMessage(sSplMsg);
								sSplMsg = "";
							}
						}
					}

					// Parses one reply, collects split replies until they parse, then routes them
					// by ajaxReqID. While spgidx is null, the message is first read as the
					// server's identification.
					void OnTextSubMessage(String message) {
						boolean bNotJSON = true;
						int iReqID = -1;
						JSONObject obj = null;

						if (bLog4) {
							Log.e("WEBS", "onTextMessage " + message);
							DBG_LOG("onTextMessage " + message);
						}

						// First reply after connecting carries the server identifiers
						if (SoftPhoneApplication.spgidx == null) {
							bWaitRx = false;

							try {
								JsonObject jsonobj = parser.parse(message).getAsJsonObject();
								SoftPhoneApplication.spgidx = jsonobj.get("spgIdx").getAsString();
								pbxidx = jsonobj.get("pbxIdx").getAsString();
								versidx = jsonobj.get("softwareVersion").getAsString();
								if (SoftPhoneApplication.spgidx.equals("0") && pbxidx.equals("0")) {
									Log.e("WEBS", "Failed to get spgidx " + jsonobj);
									DBG_LOG("Failed to get spgidx " + jsonobj);
								}

								// Without featureVersion, chatRev stays -1, so chat counts as
								// unsupported below.
								int wsRev;
								int chatRev = -1;
								try {
									JsonObject jsonFeatureVersion = jsonobj.get("featureVersion").getAsJsonObject();
									chatRev = jsonFeatureVersion.get("chat").getAsInt();
									wsRev = jsonFeatureVersion.get("wsCommand").getAsInt();

								} catch (Exception ex) {
									Log.e("WEBS", "got JSON exc no obj2 " + ex+" msg ("+message+")");
									DBG_LOG("got JSON exc no obj2 " + ex+" msg ("+message+")");
									wsRev = 1;
								}

								// Built before the dots are stripped from versidx.
								sSystemInfo = "(" + SoftPhoneApplication.getAppContext().getAppVersion() + ", " + versidx + ")";

								// Dots are removed so the version compares as an integer, e.g.
								// "2.20.19" becomes 22019, which enables System Details. A
								// non-numeric version throws, and the catch below resets the
								// identifiers.
								if (versidx != null) {
									versidx = versidx.replace(".", "");
								}

								if (bLog || bLog4) {
									Log.e("WEBS", "spgIdx " + SoftPhoneApplication.spgidx);
									Log.e("WEBS", "pbxIdx " + pbxidx);
									Log.e("WEBS", "versIdx " + versidx);

									Log.e("WEBS", "chatRev " + chatRev);

									DBG_LOG("spgIdx " + SoftPhoneApplication.spgidx);
									DBG_LOG("pbxIdx " + pbxidx);
									DBG_LOG("versIdx " + versidx);
									DBG_LOG("wsRev " + wsRev);
									DBG_LOG("chatRev " + chatRev);
								}

								if (Integer.parseInt(versidx) > 21500) {
									Log.e("WEBS", "Contact Pics supported");
									DBG_LOG("Contact Pics supported");
									SoftPhoneApplication.bContactPicSupport =true;
								}

								if (Integer.parseInt(versidx) > 21897) {
									Log.e("WEBS", "MSN Select supported");
									DBG_LOG("MSN Select supported");
									SoftPhoneApplication.bMSNSupport =true;
								}

								if (Integer.parseInt(versidx) >= 22019) {
									Log.e("WEBS", "Support for System Details");
									DBG_LOG("Support for System Details");
									SoftPhoneApplication.bSystemDetailsSupport = true;
								} else {
									Log.e("WEBS", "No support for System Details");
									DBG_LOG("No support for System Details");
								}

								// has PBX socket been connected to
								if (bPbxSocketConnected) {
									boolean bUpdateMenu = false;
									// The stored chat flag decides what happens. If it already
									// matches the server, chat loads now; if not, the flag is
									// saved and the app restarts, so a restart happens only when
									// support changes.
									if (SoftPhoneApplication.bChatEnable &&
											(Integer.parseInt(versidx) >= 22077) &&
											(SoftPhoneActivity.memoryClass > SoftPhoneActivity.memoryChatLimit) &&
											(chatRev == 1)) {
										if (SoftPhoneApplication.bChatSupport) {
											Log.e("WEBS", "Chat supported");
											DBG_LOG("Chat supported");
											bLoadChatCount = true;
											bLoadChat = true;
											iLoadChatMembers = 0;
											bUpdateMenu = true;
										} else {
											SoftPhoneApplication.bChatSupport = true;
											SoftPhoneApplication.getAppContext().setChatSupport(SoftPhoneApplication.bChatSupport);
											Log.e("WEBS", "Chat supported - restart");
											DBG_LOG("Chat supported - restart");
											softphoneDiaActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													softphoneDiaActivity.restartApp();
												}
											});
										}
									} else {
										if (SoftPhoneApplication.bChatSupport) {
											SoftPhoneApplication.bChatSupport = false;
											SoftPhoneApplication.getAppContext().setChatSupport(SoftPhoneApplication.bChatSupport);
											Log.e("WEBS", "Chat not supported - restart");
											DBG_LOG("Chat not supported - restart");
											softphoneDiaActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													softphoneDiaActivity.restartApp();
												}
											});
										} else {
											Log.e("WEBS", "Chat not supported");
											DBG_LOG("Chat not supported");
										}
									}

									// Refresh the options menu now that chat is available
									if (bUpdateMenu) {
										if (softphoneDiaActivity != null) {
											softphoneDiaActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (SoftPhoneActivity.myToolbar != null) {
														softphoneDiaActivity.invalidateOptionsMenu();
													}
												}
											});
										}
									}
								}
							} catch (Exception ex) {
								// Resetting spgidx makes the next message be read as the server's
								// identification again.
								Log.e("WEBS", "got JSON exc " + ex+" msg ("+message+")");
								DBG_LOG("got JSON exc " + ex);
								SoftPhoneApplication.spgidx = null;
								pbxidx = null;
								versidx = null;
							}
						}

						// The identification message, once read, also reaches this point and is
						// parsed and routed like any other reply.
						if (SoftPhoneApplication.spgidx != null) {
							if (sSplitJSON == null) {
								try {
									obj = new JSONObject(message);
									bNotJSON = false;
								} catch (Exception ex) {
									// With spaces removed, a reply whose wsAjax value is empty is
									// dropped rather than kept as the start of a split reply.
									if (message.replace(" ","").startsWith("{\"wsAjax\":,\"ajaxReqID\":")) {
										if (bLog || bLog4) {
											Log.e("WEBS", "got JSON exc NOnullSplit " + ex);
											DBG_LOG("got JSON exc NOnullSplit " + ex);
										}
									} else {
										if (bLog || bLog4) {
											Log.e("WEBS", "got JSON exc nullSplit " + ex);
											DBG_LOG("got JSON exc nullSplit " + ex);
										}
										// keep the start of a message split over several frames
										sSplitJSON = message;
									}
									bNotJSON = true;
								}
							} else {
								try {
									// Every later message is appended until the whole text parses.
									// A broken start is dropped once a reply's end arrives and the
									// text still does not parse, so it cannot keep growing.
									String sTestJSON = sSplitJSON.concat(message);
									if (bLog || bLog4) {
										Log.e("WEBS", "json try len " + sTestJSON.length());
										Log.e("WEBS", " " + sTestJSON);

										DBG_LOG("json try len " + sTestJSON.length());
										DBG_LOG(" " + sTestJSON);
									}
									obj = new JSONObject(sTestJSON);
									bNotJSON = false;
								} catch (Exception ex) {
									if (bLog || bLog4) {
										Log.e("WEBS", "got JSON exc Split " + ex);
										DBG_LOG("got JSON exc Split " + ex);
									}
									if (message.contains("\"wsAjaxEnd\"") && message.endsWith("}"))
										sSplitJSON = null;
									else
										sSplitJSON = sSplitJSON.concat(message);
									bNotJSON = true;
								}
							}
						}

						if (!bNotJSON) {

							// remove concatted message
							if (sSplitJSON != null) {
								sSplitJSON = null;
							}

							try {
								if (obj.has("ajaxReqID")) {
									iReqID = obj.getInt("ajaxReqID");
								} else {
									iReqID = -1;
								}
							} catch (Exception exid) {
								iReqID = -1;
								if (bLog4) {
                                    Log.e("WEBS", "no ajaxReqID");
									DBG_LOG("no ajaxReqID");
                                }
							}

							// While waiting, replies with a request id go to readWebsocket and the
							// rest go to chat. Otherwise only replies without an id are handled,
							// and those with an id are ignored.
							if (bWaitRx) {
								if (iReqID != -1) {
									try {
										// If acquire is interrupted, the reply is skipped and no
										// permit is held.
										chatsem.acquire();
										readWebsocket(iReqID, obj);
										chatsem.release();
									} catch (InterruptedException ex) {
										Log.e("SoftphoneDialog", "Chat exception");
									}
								} else {
									try {
										chatsem.acquire();
										readWebsocketChat(obj);
										chatsem.release();
									} catch (InterruptedException ex) {
										Log.e("SoftphoneDialog", "Chat exception");
									}
								}
							} else {
								if (iReqID == -1) {
									try {
										chatsem.acquire();
										readWebsocketChat(obj);
										chatsem.release();
									} catch (InterruptedException ex) {
										Log.e("SoftphoneDialog", "Chat exception");
									}
								}
							}

							// checkWebsocket runs only after the identification step has cleared
							// bWaitRx.
							if (!bWaitRx) {
								checkWebsocket();
							}
						}
					}

					@Override
					public void onStateChanged(final WebSocket websocket, WebSocketState newState) throws Exception {
						if (newState == WebSocketState.CREATED)  {
							if (bLog4) {
								Log.e("WEBS", "websocket CREATED");
							}
						} else if (newState == WebSocketState.CONNECTING) {
							if (bLog4) {
								Log.e("WEBS", "websocket CONNECTING");
							}

							bWebSocketConnected = false;
						} else if (newState == WebSocketState.OPEN)  {
							if (bLog || bLog4) {
								Log.e("WEBS", "websocket OPEN");
							}

							if (softphoneDiaActivity != null) {
								softphoneDiaActivity.unStopApp();
							}
							bWebSocketConnected = true;
						} else if (newState == WebSocketState.CLOSING)  {
							if (bLog4) {
								Log.e("WEBS", "websocket CLOSING");
							}

							bWebSocketConnected = false;
						} else if (newState == WebSocketState.CLOSED)  {
							if (bLog || bLog4) {
								Log.e("WEBS", "websocket CLOSED");
							}

							// Dropping the socket lets a later startWebsocket build a fresh one.
							ws = null;
							// The app is stopped on close only when no screen or first-start flag
							// still needs it.
							if (!(bActivityActive |
									bFirstStart |
									bMessagesFocus |
									bContactsFocus |
									SoftPhoneApplication.bPrefsFocus)) {
								if (softphoneDiaActivity != null) {
									softphoneDiaActivity.stopApp();
								}
							}
							bWebSocketConnected = false;
						} else
							Log.e("WEBS", "websocket bad state "+newState);
					}

					@Override
					public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
						if (bLog4) {
							Log.e("WEBS","onConnected");
						}
						String username = SoftPhoneApplication.getAppContext().getRegName();
						String password = SoftPhoneApplication.getAppContext().getRegPin();
						String pbxname = SoftPhoneApplication.getAppContext().getIpAddr1();
						// The PBX name is the host up to its first dot, e.g. "abc.def" gives
						// "abc", and a host without a dot is taken whole. A getPbxName2 value
						// longer than one character replaces it.
						if (pbxname.indexOf('.') != -1) pbxname = (String) pbxname.subSequence(0,pbxname.indexOf('.'));
						if (SoftPhoneApplication.getAppContext().getPbxName2().length() > 1) {
							pbxname = SoftPhoneApplication.getAppContext().getPbxName2();
						}
						if (username!=null && password!=null && pbxname!=null) {
							// Login is sent as wsCommand 0 with ajaxReqID 0, right after the
							// handshake completes.
							String jsoncmd = "{\"ajaxData\":{\"wsCommand\":0,\"wsParams\":{\"pbxName\":\"" + pbxname
									+ "\",\"username\":\"" + username + "\",\"password\":\"" + password
									+ "\"}},\"ajaxReqID\":0}";
							wsSendStr(jsoncmd);
						} else {
							Log.e("sendText ","could not get name and password");
						}
					}

					@Override
					public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
						if (bLog || bLog4) {
							Log.e("WEBS","onConnectError");
						}
					}

					@Override
					public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
						if (bLog || bLog4) {
							Log.e("WEBS","onDisconnected");
						}
					}

					@Override
					public void onContinuationFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
					}

					@Override
					public void onFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
					}

					@Override
					public void onFrameSent(WebSocket websocket, WebSocketFrame frame) throws Exception {
					}

					@Override
				  	public void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) throws Exception {
					}

					@Override
					public void onSendingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
					}

					@Override
					public void onSendingHandshake(WebSocket websocket, String requestLine, List<String[]> headers) throws Exception {
					}

				  	@Override
				  	public void onBinaryFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
					}

				  	@Override
				  	public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception {
					}

					@Override
					public void onCloseFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
						if (bLog4) {
							Log.e("WEBS", "onCloseFrame");
						}

						if (ws != null) {
							ws.disconnect();
							ws = null;
						}
						// Clearing spgidx makes the first reply on the next connection be read as
						// the server's identification. Every error callback below repeats this
						// reset.
						SoftPhoneApplication.spgidx = null;
						pbxidx = null;
						versidx = null;
					}

					@Override
					public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
						if (bLog || bLog4) {
							Log.e("WEBS", "onError " + cause.toString());
						}

						if (ws != null) {
							ws.disconnect();
							ws = null;
						}
						SoftPhoneApplication.spgidx = null;
						pbxidx = null;
						versidx = null;
					}

					@Override
					public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
						if (bLog || bLog4) {
					   		Log.e("WEBS", "onFrameError " + cause.toString());
						}

						if (ws != null) {
							ws.disconnect();
							ws = null;
						}
						SoftPhoneApplication.spgidx = null;
						pbxidx = null;
						versidx = null;
					}

					@Override
					public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) throws Exception {
						if (bLog || bLog4) {
							Log.e("WEBS", "onMessageError " + cause.toString());
						}

						if (ws != null) {
							ws.disconnect();
							ws = null;
						}
						SoftPhoneApplication.spgidx = null;
						pbxidx = null;
						versidx = null;
					}

				  	@Override
				  	public void onMessageDecompressionError(WebSocket websocket, WebSocketException cause, byte[] compressed) throws Exception {
						if (bLog || bLog4) {
							Log.e("WEBS", "onMessageDecompressionError " + cause.toString());
						}

						if (ws != null) {
							ws.disconnect();
							ws = null;
						}
						SoftPhoneApplication.spgidx = null;
						pbxidx = null;
						versidx = null;
					}

					@Override
				  	public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) throws Exception {
						if (bLog || bLog4) {
							Log.e("WEBS", "onTextMessageError " + cause.toString());
						}

						if (ws != null) {
							ws.disconnect();
							ws = null;
						}
						SoftPhoneApplication.spgidx = null;
						pbxidx = null;
						versidx = null;
					}

					@Override
					public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
						if (bLog || bLog4) {
							Log.e("WEBS", "onSendError " + cause.toString());
						}

						if (ws != null) {
							ws.disconnect();
							ws = null;
						}
						SoftPhoneApplication.spgidx = null;
						pbxidx = null;
						versidx = null;
					}

				  	@Override
				  	public void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception {
						if (bLog || bLog4) {
							Log.e("WEBS", "onUnexpectedError " + cause.toString());
						}

						if (ws != null) {
							ws.disconnect();
							ws = null;
						}
						SoftPhoneApplication.spgidx = null;
						pbxidx = null;
						versidx = null;
					}

				  	@Override
				  	public void handleCallbackError(WebSocket websocket, Throwable cause) throws Exception {
						if (bLog || bLog4) {
							Log.e("WEBS", "handleCallbackError " + cause.toString());
						}

						if (ws != null) {
							ws.disconnect();
							ws = null;
						}
						SoftPhoneApplication.spgidx = null;
						pbxidx = null;
						versidx = null;
					}
				});
			} catch (Exception ex) {
				Log.e("WEBS", "WS got exca "+ ex);
				DBG_LOG("WS got exca "+ ex);

				System.err.println(ex);
				// A failure while building the socket or its listener ends the whole process.
				System.exit(1);
			}

			try {
				// Connect to the server and perform an opening handshake.
				// This method blocks until the opening handshake is finished.
				ws.connect();
			} catch (final OpeningHandshakeException e) {
				if (bLog4) {
					Log.e("WEBS","OpeningHandshakeException");
				}

				// A violation against the WebSocket protocol was detected
				// during the opening handshake.

				// Status line.
				StatusLine sl = e.getStatusLine();
				System.out.println("=== Status Line ===");
				System.out.format("HTTP Version  = %s\n", sl.getHttpVersion());
				System.out.format("Status Code   = %d\n", sl.getStatusCode());
				System.out.format("Reason Phrase = %s\n", sl.getReasonPhrase());

				// HTTP headers.
				Map<String, List<String>> headers = e.getHeaders();
				System.out.println("=== HTTP Headers ===");
				for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
					// Header name.
					String name = entry.getKey();

					// Values of the header.
					List<String> values = entry.getValue();

					if (values == null || values.size() == 0) {
						// Print the name only.
						System.out.println(name);
						continue;
					}

					for (String value : values) {
						// Print the pair of the name and the value.
						System.out.format("%s: %s\n", name, value);
					}
				}
				// Handshake failures and other connection failures both end in wsExceptionCheck.
				wsExceptionCheck();
			} catch (final WebSocketException e) {
				// Failed to establish a WebSocket connection.
				if (bLog4) {
					Log.e("WEBS","WebSocketException");
				}

				wsExceptionCheck();
			}
		}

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

                                    ImageView logoView = SoftPhoneActivity.myToolbar.findViewById(
                                            R.id.logoXmarks);
                                    if (logoView != null)
                                        logoView.setVisibility(View.VISIBLE);
                                    logoView = SoftPhoneActivity.myToolbar.findViewById(R.id.logoXmarks2);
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

                                    Button button = SoftPhoneActivity.myToolbar.findViewById(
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
            ws.sendText(stringToSend);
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
                            case GETGROUP_AJAXID:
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
                            case GETVERSION_AJAXID:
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
                            case GETGROUPVMS_AJAXID:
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
                            case GETSYSTEMDETAILS_AJAXID:

                                try {
                                    JSONObject jsonObject2 = servResponse.getJSONObject("wsAjax");

                                    maxPhoneDeviceID = Integer.parseInt(jsonObject2.getString("maxPhoneDeviceID"));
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
                                            String sLine = bufferedReader.readLine();
                                            if (SoftPhoneApplication.sMyName == null){
                                                SoftPhoneApplication.sMyName = sLine;
                                                Log.e("WEBS","cached name " + SoftPhoneApplication.sMyName+" rev "+revStr);
                                            }
                                            sLine = bufferedReader.readLine();
                                            if (SoftPhoneApplication.sMyExtn == null) {
                                                SoftPhoneApplication.sMyExtn = sLine;

                                                Log.e("WEBS","cached extn " + SoftPhoneApplication.sMyExtn);
                                            }
                                            sLine = bufferedReader.readLine();
                                            if(SoftPhoneApplication.sChatIdx == null)
                                            {
                                                SoftPhoneApplication.sChatIdx = sLine;

                                                Log.e("WEBS","cached chat idx " + SoftPhoneApplication.sChatIdx);
                                            }
                                            sLine = bufferedReader.readLine();
                                            bufferedReader.close();
                                            // A file with fewer than five lines is deleted. The
                                            // return leaves the whole handler, but the group
                                            // details request above has already been sent, so that
                                            // chain goes on.
                                            if(sLine == null){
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
                                                if(readWebsocketChatMsg(new JSONArray(sLine),true)) {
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
                            case GETGROUPDETAILS_AJAXID:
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
                            case CLEARMISSED_AJAXID:
                                try {
                                    // an emptied missed list has no newest record to compare, so the list reloads as after a delete
                                    if (softphoneDiaActivity != null) softphoneDiaActivity.clearRecentAdaptor();
                                    SoftPhoneApplication.bCheckMissedCalls = true;
                                    wsSendStr(wsCheckMissedCalls());//CHECKMISSED
                                } catch (Exception ex) {
                                    Log.e("WEBS", "WS got excb " + ex);
                                    DBG_LOG("WS got excb " + ex);
                                    System.err.println(ex);
                                    System.exit(1);
                                }
                                break;
                            case CHECKMISSED_AJAXID:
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
                            case CHECKMISSED0a_AJAXID:
                                try {
                                    try {
                                        // The recent list is cleared only at the start of a
                                        // refresh. Cases 1103 to 1105 append to it, so the order
                                        // of the chain sets the order of the list.
                                        SoftPhoneActivity.recentCalls.clear();
                                        JSONArray jsonArray1 = servResponse.getJSONObject("wsAjax").getJSONObject("lists").getJSONArray("0");
                                        for (int i = 0; i < jsonArray1.length(); i++) {
                                            JSONArray nextRec = jsonArray1.getJSONArray(i);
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
                            case CHECKMISSED0b_AJAXID:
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
                                                JSONArray nextRec = jsonArray1.getJSONArray(i);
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
                            case CHECKMISSED1_AJAXID:
                                try {
                                    try {
                                        // List "1" is stored with call type 1, and list "2" below
                                        // with type 2. The list key matches the callListType that
                                        // was sent.
                                        JSONArray jsonArray1 = servResponse.getJSONObject("wsAjax").getJSONObject("lists").getJSONArray("1");
                                        for (int i = 0; i < jsonArray1.length(); i++) {
                                            JSONArray nextRec = jsonArray1.getJSONArray(i);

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
                            case CHECKMISSED2_AJAXID:
                                try {
                                    try {
                                        JSONArray jsonArray1 = servResponse.getJSONObject("wsAjax").getJSONObject("lists").getJSONArray("2");
                                        for (int i = 0; i < jsonArray1.length(); i++) {
                                            JSONArray nextRec = jsonArray1.getJSONArray(i);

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
                            case GETDELETE_AJAXID:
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

                                                softphoneDiaActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                                                softphoneDiaActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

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
                            case SETDIV_AJAXID:
                            case SETDND_AJAXID:
                            try {
                                // One handler serves both set replies and clears only the flag
                                // that matches the reply.
                                if (iReq == SETDND_AJAXID)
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
                            case SETDNA_AJAXID:
                                try {
                                    wsSendStr(wsSetDNATime());
                                } catch (Exception exc) {
                                    Log.e("WEBS", "WS got excb " + exc);
                                    DBG_LOG("WS got excb " + exc);
                                    System.err.println(exc);
                                    System.exit(1);
                                }
                                break;
                            case SETDOB_AJAXID:
                            case SETDNATIME_AJAXID:
                            case SETCLI_AJAXID:
                                // These three replies each clear their own pending flag and end
                                // the chain.
                                if (iReq == SETDOB_AJAXID)
                                    bSetDobSettings = false;
                                else if (iReq == SETDNATIME_AJAXID)
                                    bSetDnaSettings = false;
                                else
                                    bSetCLI = false;
                                iWsConnCount = 0;
                                bWaitRx = false;
                                break;
                            case GETCLI_AJAXID:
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
                            case GETDNATIME_AJAXID:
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
                            case GETDIV_AJAXID:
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
                            case GETDNA_AJAXID:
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
                            case GETDOB_AJAXID:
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
                            case GETDND_AJAXID:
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
                            case GETDIALCODES_AJAXID:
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
                            case GETINTERNALADDRESS_AJAXID:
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
                                        wsSendStr(wsGetInternalAddress());
                                        return;
                                    }
                                   try {
                                       contactsem.acquire();
                                       clearFileContacts();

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
                            case GETINTERNALVERIFY_AJAXID:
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
                            case GETIMPLICITDIAL_AJAXID:
                                try{
                                    JSONObject jsonObject2 = servResponse.getJSONObject("wsAjax");
                                    String sImplicitDial = jsonObject2.getString("value");
                                    if(SoftPhoneApplication.bLog4) {
                                        Log.e("SoftphoneDialog", "implicit dial "+sImplicitDial);
                                        DBG_LOG("implicit dial "+sImplicitDial);
                                    }
                                    // Implicit dial is on only for a value of exactly "1".
                                    SoftPhoneApplication.getAppContext().setImplicitDial(sImplicitDial.contentEquals("1"));

                                    wsSendStr(wsGetSystemTZ());


                                } catch (Exception ex) {
                                    Log.e("WEBS", "got JSON exc GETIMPLICITDIAL_AJAXID " + ex);
                                    DBG_LOG("got JSON exc GETIMPLICITDIAL_AJAXID " + ex);
                                }
                                break;
                            case GETCONTACTS_AJAXID:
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
                            case GETCONTACTS2_AJAXID:
                                try {
                                    jsonArray = servResponse.getJSONArray("wsAjax");
                                    for(int i = 0; i < jsonArray.length();i++){
                                        JSONArray nextRec = jsonArray.getJSONArray(i);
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
                            case GETSYSTEM_TZ_AJAXID:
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

                            case GET_MSN_AJAXID:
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

                            case GETCHAT_AJAXID:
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
                            case SENDCHAT_AJAXID:
                            case STARTCHAT_AJAXID:
                            case STOPCHAT_AJAXID:
                            case DELCHAT_AJAXID:
                            case READCHAT_AJAXID:
                            case UPDATECHAT_AJAXID:
                                iWsConnCount = 0;
                                bWaitRx = false;
                                break;
                            case GETCHATCOUNT_AJAXID:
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
                            case GETCHATMEMBERS_AJAXID:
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
                            case CREATECHAT_AJAXID:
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

        // Picks the next pending chat action and returns its request, or null when nothing is pending.
        private String wsSendChat() {
            if (SoftPhoneApplication.bLog8) Log.e("WSstate", "wsSendChat: " + sSendStateStrings[iSendState]);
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
                        if (idx == SoftPhoneApplication.chatMsgs.size()) { SoftPhoneApplication.typingConvId = 0; return null; }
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
                        if (SoftPhoneApplication.bLog8) Log.e("WSstate", "" + sSendStateStrings[iSendState]);
                        return "";  // bSendChat stays set: a message, read or delete flagged meanwhile goes next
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
                        if (SoftPhoneApplication.bLog8) Log.e("WSstate", "" + sSendStateStrings[iSendState]);
                        return "";  // bSendChat stays set: a message, read or delete flagged meanwhile goes next
                    } else {
                        iSendState = 6;
                    }
                    break;
                case 8:
                    if (SoftPhoneApplication.newChatMsgs.get(0).getConvId() == -1) {
                        return("");
                    }
                    iSendState = 1;
                    if (SoftPhoneApplication.bLog8) Log.e("WSstate", "" + sSendStateStrings[iSendState]);
                    break;
                default:
                    iSendState = 0;
                    if (SoftPhoneApplication.bLog8) Log.e("WSstate", "" + sSendStateStrings[iSendState]);
                    return null;
            }
            if (SoftPhoneApplication.bLog8) Log.e("WSstate", "" + sSendStateStrings[iSendState]);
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
                            if (SoftPhoneApplication.bLog8) Log.e("WSstate", "" + sSendStateStrings[iSendState]);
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
                            if (SoftPhoneApplication.bLog8) Log.e("WSstate", "" + sSendStateStrings[iSendState]);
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
                            iSendState = 0;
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
                        m += ",\"converseId\":["+cMsg.getConvId()+"]";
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
                            iSendState = 0;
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
                        if (SoftPhoneApplication.bLog8) Log.e("WSstate", "" + sSendStateStrings[iSendState]);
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
                        if (SoftPhoneApplication.bLog8) Log.e("WSstate", "" + sSendStateStrings[iSendState]);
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
                        if (SoftPhoneApplication.bLog8) Log.e("WSstate", "" + sSendStateStrings[iSendState]);
                        return m;
                    }
                    break;
                default:
                    iSendState = 0;
                    if (SoftPhoneApplication.bLog8) Log.e("WSstate", "" + sSendStateStrings[iSendState]);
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
		 * Returns the delete request for the first recent call flagged for deletion, or null if
		 * none is flagged. The flag is cleared as the request is built, so each deletion is
		 * produced once. With idx 5, type 3, time 1700 and number "123" it yields
		 * {"ajaxData":{"jsonCommand":117,"jsonParams":{"device":5,"callListDevice":5,"callListType":0,"epochTime":1700,"number":"123"}},"ajaxReqID":1106}.
		 */
		private String wsCheckDelete ()
		{
			String retval = null;
			
			try
			{
				// recentsem guards recentActCalls and must be released on every return path.
				recentsem.acquire ();
				int i;
				for (i = 0; i < SoftPhoneActivity.recentActCalls.size (); i++)
				{
					RecentCall tmpRec = SoftPhoneActivity.recentActCalls.get (i);
					if (tmpRec.getDelete ())
					{
						tmpRec.setDelete (false);
						
						StringBuilder sbuf = new StringBuilder ();
						sbuf.append ("{\"ajaxData\":{\"jsonCommand\":");
						sbuf.append (117);
						sbuf.append (",\"jsonParams\":{\"device\":");
						sbuf.append (tmpRec.getIdx ());
						sbuf.append (",\"callListDevice\":");
						sbuf.append (tmpRec.getIdx ());
						sbuf.append (",\"callListType\":");
						// Type 3 is sent as type 0.
						if (tmpRec.getType () == 3)
							sbuf.append (0);
						else
							sbuf.append (tmpRec.getType ());
						sbuf.append (",\"epochTime\":");
						sbuf.append (tmpRec.getlTime ());
						sbuf.append (",\"number\":\"");
						// The number "0000000000" is sent as an empty string.
						if (!tmpRec.getNumber ().equals ("0000000000"))
							sbuf.append (tmpRec.getNumber ());
						sbuf.append ("\"}},\"ajaxReqID\":");
						sbuf.append (1106);
						sbuf.append ("}");
						
						retval = sbuf.toString ();
						
						// Release before the early return, since the release at the end is
						// skipped.
						recentsem.release ();
						if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog4)
							Log.e ("WEBS", "+iReq GETDELETE_AJAXID");
						return retval;
					}
				}
				
			}
			catch (InterruptedException e)
			{
				Log.e ("SoftphoneDialog", "Recent exception");
				DBG_LOG ("Recent exception");
			}
			
			recentsem.release ();
			return retval;
		}
    }

	/**
	 * Static so other screens can read it; only the state callbacks below set it, and only OPEN
	 * sets it true.
	 */
	public static boolean bWebSocketConnected = false;
	/**
	 * -1 until chat is found supported; the first reply then sets it to 0 along with both load
	 * flags.
	 */
	public static int iLoadChatMembers = -1;
	/**
	 * One fair permit, so readWebsocket and readWebsocketChat never run at the same time and
	 * waiting messages are handled in arrival order.
	 */
	public static Semaphore chatsem = new Semaphore(1, true);

    public static boolean bLoadChat,bLoadChat0,bLoadChatCount;
    public static int iLoadConvId = 0;

    /**
     * These are parallel lists. Index i in each one describes the same MSN entry.
     */
    public static ArrayList<String> MSNIdx;
    /**
     * These stay -1 until the system details reply arrives. Later code tests maxPhoneDeviceID
     * against -1 to know whether they are valid.
     */
    public static int maxPhoneDeviceID = -1;

    /**
     * Stays "0" until a system TZ reply arrives.
     */
    public static String sTZ = "0";

    /**
     * Staging lists for contacts, rebuilt on every internal address reply. All five must grow and
     * shrink together so index j refers to one contact in each.
     */
    public static ArrayList<String> fInternalContactNames;
	
	/**
	 * Reads from pbxSocketChannel until receiveMsg returns nonzero, isRunning or
	 * bPbxSocketConnected is cleared, or a read fails. On exit it always sets bRetryConnection.
	 */
	private class RecvThread implements Runnable
	{
		public void run ()
		{
			// Set here rather than by the starter, so clearing isRunning from another thread only
			// stops the loop after the next read returns.
			SoftphoneDialog.isRunning = true;
			if (SoftPhoneApplication.bLog)
			{
				Log.e ("SoftphoneDialog", "recvThread " + SoftphoneDialog.recvThread.getId());
				DBG_LOG("recvThread " + SoftphoneDialog.recvThread.getId());
			}
			
			ByteBuffer buf = null;
			int bytesRead = 0;
			while (true)
			{		
				// A fresh buffer each pass starts at position 0 with 1024 bytes free. array()
				// still returns all 1024 bytes, so only the first bytesRead of them are valid.
				buf = ByteBuffer.allocate (1024);
				try
				{
					bytesRead = pbxSocketChannel.read (buf);
				}
				catch (Exception ex)
				{
					DBG_LOG ("caught Exception pbxSocketChannel read " + SoftphoneDialog.recvThread.getId() + " (" + ex + ")");
					// A failed read is handled like end of stream (-1), so the loop ends below.
					bytesRead = -1;
					Log.e ("SoftphoneDialog", "caught Exception pbxSocketChannel read " + ex);
					ex.printStackTrace();
				}
				
				if (bytesRead > 0)
				{
					byte[] b = buf.array ();
					
					if (receiveMsg (b, bytesRead) != 0)
						break;
				}
				else if (bytesRead < 0)
					DBG_LOG ("socketChannel read -1");
				// A read of 0 bytes neither dispatches nor exits, so the loop reads again.
				if (!SoftphoneDialog.isRunning || !bPbxSocketConnected || bytesRead == -1)
				{
					break;
				}
			}
			
			
			DBG_LOG ("EXIT RecvThread " + bytesRead);
			Log.e ("SoftphoneDialog", "EXIT RecvThread " + bytesRead);
			
			// Flag a reconnect and clear isRunning whichever exit condition ended the loop.
			bRetryConnection = true;
			SoftphoneDialog.isRunning = false;
			
			if (SoftPhoneActivity.apps != null)
				SoftPhoneActivity.apps.SetVerify ();
		}
	}
	
	
	class AFDChangeListener implements AudioManager.OnAudioFocusChangeListener
	{
		@Override
		public void onAudioFocusChange (int focusChange)
		{
			switch (focusChange)
			{
				case AudioManager.AUDIOFOCUS_GAIN:
				case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
				case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
				case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
					Log.e ("SoftphoneDialog", "audio focus gain " + focusChange + "  iReq " + iRequestAudioFocus);
					DBG_LOG ("audio focus gain " + focusChange + "  iReq " + iRequestAudioFocus);
					if (mAudioManager != null)
					{
						// Switching speakerphone on and then off again leaves the earpiece active.
						// This happens only when iRequestAudioFocus is 0 and neither the
						// loudspeaker nor Bluetooth is in use.
						if (iRequestAudioFocus == 0)
							if (!SoftPhoneActivity.bLoudspeaker)
								if (!SoftPhoneApplication.bBlueEnabled && !SoftPhoneApplication.bBlueActive)
								{
									mAudioManager.setSpeakerphoneOn (true);
									SoftPhoneActivity.setLoudspeaker (true);
									mAudioManager.setSpeakerphoneOn (false);
									SoftPhoneActivity.setLoudspeaker (false);
								}
					}
					else
					{
						Log.e ("SoftphoneDialog", "VOICE2 fail no mAudioMan");
						DBG_LOG ("VOICE2 fail no mAudioMan");
					}
					break;
				
				case AudioManager.AUDIOFOCUS_LOSS:
					int res;
					
					Log.e ("SoftphoneDialog", "audio focus loss " + focusChange + "  iReq " + iRequestAudioFocus);
					DBG_LOG ("audio focus loss " + focusChange + "  iReq " + iRequestAudioFocus);
					
					if (mAudioManager != null)
					{
						// Focus is requested again only for mode 0 (voice call stream) or 2 (ring
						// stream). Any other value, including the initial -1, just logs.
						if (iRequestAudioFocus == 0)
						{
							res = mAudioManager.requestAudioFocus (afdChangeListener, AudioManager.STREAM_VOICE_CALL,
							                                       AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
							if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
							{
								if (SoftPhoneApplication.bLog)
								{
									Log.e ("SoftphoneDialog", "VOICE2 audiofocus");
									DBG_LOG ("VOICE2 audiofocus");
								}
							}
							else
							{
								Log.e ("SoftphoneDialog", "VOICE2 audiofocus not granted in onAudioFocusChange");
								DBG_LOG ("VOICE2 audiofocus not granted in onAudioFocusChange");
							}
						}
						else if (iRequestAudioFocus == 2)
						{
							// Try exclusive focus first, then fall back to plain transient focus.
							res = mAudioManager.requestAudioFocus (afdChangeListener, AudioManager.STREAM_RING,
							                                       AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
							
							if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
							{
								Log.e ("SoftphoneDialog", "not exc");
								DBG_LOG ("not exc");
								res = mAudioManager.requestAudioFocus (afdChangeListener, AudioManager.STREAM_RING,
								                                       AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
							}
							
							if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
							{
								if (SoftPhoneApplication.bLog)
								{
									Log.e ("SoftphoneDialog", "RING3 audiofocus");
									DBG_LOG ("RING3 audiofocus");
								}
							}
							else
							{
								Log.e ("SoftphoneDialog", "RING3 audiofocus not granted in onAudioFocusChange");
								DBG_LOG ("RING3 audiofocus not granted in onAudioFocusChange");
							}
						}
					}
					else
					{
						Log.e ("SoftphoneDialog", "RING3 fail no mAudioMan");
						DBG_LOG ("RING3 fail no mAudioMan");
					}
					break;
				
				// Transient losses are only logged, and focus is not requested again.
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					Log.e ("SoftphoneDialog", "audio focus loss " + focusChange + "  iReq " + iRequestAudioFocus);
					DBG_LOG ("audio focus loss " + focusChange + "  iReq " + iRequestAudioFocus);
					break;
			}
		}
	}
	
	
	private class SendLogfileTask extends TimerTask
	{
		public void run ()
		{
			// Uploads run on their own thread so the timer thread is not held up.
			new Thread (new Runnable ()
			{
				public void run ()
				{
					String envPath = null;
					Log.e ("SoftphoneDialog", "SendLogfileTask");
					
					DBG_LOG ("SendLogfileTask");
					
					try
					{
						// If this throws, envPath stays null and the uploads are still attempted
						// with it.
						envPath = SoftPhoneApplication.getAppContext ().getFilesDir ().getAbsolutePath ();
					}
					catch (NullPointerException e)
					{
						Log.e ("SoftphoneDialog", "env path exception");
					}
					
					// registration_debug selects which set of log files is sent.
					if (SoftPhoneApplication.registration_debug != 0)
					{
						uploadFile (envPath, "debugact.log");
						uploadFile (envPath, "debugapp.log");
						uploadFile (envPath, "debugphone.log");
						uploadFile (envPath, "debugphone2.log");
					}
					else
					{
						uploadFile (envPath, "softact.log");
						uploadFile (envPath, "softapp.log");
						uploadFile (envPath, "softphone.log");
						uploadFile (envPath, "softphone2.log");
					}
					// remove the local log files after the upload attempt
					DBG_LOG_DELETE ();
				}
			}).start ();
		}
	}
	
	
	private class AudioTimerTask extends TimerTask
	{
		public void run ()
		{
			if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog2 || SoftPhoneApplication.bLog9 ||
					SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog1 || SoftPhoneApplication.bRtpLog2)
			{
				Log.e ("SoftphoneDialog", "AUDIO TIMER - Acl " + SoftPhoneApplication.bBlueAclConnected +
						"  Act " + SoftPhoneApplication.bBlueActive + "  Sco " + SoftPhoneApplication.bBlueScoConnected);
				DBG_LOG ("AUDIO TIMER - Acl " + SoftPhoneApplication.bBlueAclConnected +
						"  Act " + SoftPhoneApplication.bBlueActive + "  Sco " + SoftPhoneApplication.bBlueScoConnected);
			}
			
			if (softphoneDiaActivity != null)
			{
				// The music stream is used only when ACL and SCO are connected and Bluetooth is
				// enabled. Otherwise the voice call stream is used.
				if (SoftPhoneApplication.bBlueAclConnected)
					if (SoftPhoneApplication.bBlueEnabled)
						if (SoftPhoneApplication.bBlueScoConnected)
						{
							softphoneDiaActivity.setVolControlStream (AudioManager.STREAM_MUSIC);
						}
						else
						{
							softphoneDiaActivity.setVolControlStream (AudioManager.STREAM_VOICE_CALL);
						}
					else
					{
						softphoneDiaActivity.setVolControlStream (AudioManager.STREAM_VOICE_CALL);
					}
				else
				{
					softphoneDiaActivity.setVolControlStream (AudioManager.STREAM_VOICE_CALL);
				}
			}
			
			// Runs even when softphoneDiaActivity is null.
			start_audio_streams ();
		}
	}
	public static boolean bRetryConnection = false;
	/**
	 * Single permit, fair ordering.
	 */
	public static Semaphore recentsem = new Semaphore (1, true);

    /**
     * One permit with fair FIFO ordering, held around socket teardown.
     */
    public static Semaphore connectsem = new Semaphore(1,true);
    /**
     * Heartbeat budget in one-second passes. It is reset to 15 before each connect attempt.
     */
    public static int iHeartBeatCount = 15;

    static boolean bConnectThreadEnable=false;

    public static ToneGenerator mToneGen = null;

    public static Vibrator vibrateManager = null;
    boolean bCacheUpdate = false;

    private static String sAuthkey = null;
    public static String sUrl = null;
    public static String sUser = null;
    public static String sPin = null;
    public static String sUserName = null;
    public static String sUserNumber = null;

    private static String sSessionToken = null;


    /**
     * Connection worker loop. It polls SoftPhoneActivity.iConnectionState and per state either
     * authenticates, idles, or runs a connect, heartbeat and teardown cycle until
     * bConnectThreadEnable is cleared.
     */
    private class ConnectThread implements Runnable {
		boolean bRes;
		int iCallState;
		int iLastCallState;
		
		class TimerTaskConnect extends TimerTask
		{
			@Override
			public void run ()
			{
				// Only raises the flag. Acting on it is left to whoever reads bTaskConnect.
				bTaskConnect = true;
			}
		}
		
		private final TimerTask timerTaskConnect = new TimerTaskConnect ();
		private boolean bTaskConnect = false;

        @Override
        public void run() {
            // Clearing this flag from elsewhere stops the loop at its next check.
            bConnectThreadEnable = true;
            Log.e("SoftphoneDialog", "new ConnectThread");
            DBG_LOG("new ConnectThread");
            iLastCallState = -1;

            while (bConnectThreadEnable) {
                if (SoftPhoneApplication.bLog2) {
                    DBG_LOG("iConnectionState = " + SoftPhoneActivity.iConnectionState);
                    Log.e("SoftphoneDialog", "iConnectionState = " + SoftPhoneActivity.iConnectionState);
                }
                switch (SoftPhoneActivity.iConnectionState) {
                    case 1:
                        // The auth key is fetched once. Every pass without a key repeats the GET.
                        // An exception clears key, url, user and pin so the next pass starts over.
                        // A non-"ok" status leaves them unset.
                        if (sAuthkey == null) {
                            String authUrl = SoftPhoneApplication.getAppContext().getAuthUserUrl();

                            HttpsURLConnection myConnection = null;

                            try {
                                URL url = new URL(authUrl);
                                myConnection = (HttpsURLConnection) url.openConnection();
                            } catch (Exception e) {
                                Log.e("SoftphoneDialog", "http exception auth " + e);
                                e.printStackTrace();
                            }
                            if (myConnection != null) {
                                try {
                                    myConnection.setRequestMethod("GET");
                                    myConnection.setRequestProperty("Generator", SoftPhoneActivity.sGenerator);
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(myConnection.getInputStream()));
                                    StringBuffer response = new StringBuffer();
                                    String inputLine;
                                    while ((inputLine = reader.readLine()) != null) {
                                        response.append(inputLine);
                                    }
                                    reader.close();

                                    String authJson = response.toString();
                                    if (authJson != null) {
                                        JSONObject authJsonReply = new JSONObject(authJson);
                                        // getString throws when a field is missing. The catch
                                        // below then clears key, url, user and pin, while name and
                                        // number keep whatever was already assigned.
                                        if (authJsonReply.getString("status").contentEquals("ok")) {
                                            sAuthkey = authJsonReply.getString("authkey");
                                            sUrl = authJsonReply.getString("url");
                                            sUser = authJsonReply.getString("user");
                                            sPin = authJsonReply.getString("pin");

                                            sUserName = authJsonReply.getString("name");
                                            sUserNumber = authJsonReply.getString("phoneNumber");
                                            SoftPhoneActivity.addSpeedDial(sUserName, sUserNumber, sAuthkey);
                                        } else {
                                            Log.e("SoftphoneDialog", "not logged_in");
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("SoftphoneDialog", "http exception " + e);
                                    sAuthkey = null;
                                    sUrl = null;
                                    sUser = null;
                                    sPin = null;
                                    e.printStackTrace();
                                }
                                // Runs after both success and failure, because the catch does not
                                // rethrow.
                                myConnection.disconnect();
                            }
                        } else {
                            // With a key present, a session token is requested until one is
                            // obtained. The settings page is then loaded as settings URL + "/" +
                            // token.
                            if (sSessionToken == null) {
                                getSessionToken(false);
                                if (sSessionToken != null) {
                                    String url = SoftPhoneApplication.getAppContext().getSettingsUrl().concat("/").concat(sSessionToken);
                                    if (softphoneDiaActivity != null) {
                                        softphoneDiaActivity.reloadWebView(url);
                                    } else {
                                        Log.e("SoftphoneDialog", "softphoneActivity null session");
                                    }
                                }
                            }
                        }
                        // State 1 polls every 3 s, whether or not the steps above succeeded.
                        taskConnectWait(3000);
                        break;

                    // States 0 and 4 only poll the state once per second.
                    case 0:
                    case 4:
                        taskConnectWait(1000);
                        break;

                    // Every other state runs a full connect, heartbeat and teardown cycle.
                    default:
                        //Start Connect
                        String strIp = SoftPhoneApplication.getAppContext().getIpAddr1();
                        // The TCP port is fixed and set again on every cycle.
                        iTcpPort = 5075;

                        strName = SoftPhoneApplication.getAppContext().getRegName();
                        strPin = SoftPhoneApplication.getAppContext().getRegPin();

                        // The suffix is added only once, because a name already containing "." is
                        // left alone. strName must not be null here. For example, "alice" with an
                        // ANDROID_ID starting "3f" and ending "c9" becomes "alice.3fc9". The id
                        // must be at least 2 characters long or substring throws.
                        if (strName.length() != 0 && !strName.contains(".")) {
                            String sId = Settings.Secure.getString(SoftPhoneApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                            int iIdLen = sId.length();
                            strName = strName.concat(".");
                            strName = strName.concat(sId.substring(0, 2));
                            strName = strName.concat(sId.substring(iIdLen - 2, iIdLen));
                            // The 20-character cap is applied after the suffix, so a long name
                            // loses suffix characters. An 18-character name gives 18 + 5 = 23,
                            // which is cut to 20.
                            if (strName.length() > 20)
                                strName = strName.substring(0, 20);
                        }

                        // The server address is seeded from the primary only when it is empty, and
                        // index 0 marks the primary.
                        if ((strSvrIp ==  null || strSvrIp.length() == 0) && (strIp != null && strIp.length() > 0)) {
                            strSvrIp = strIp;
                            iServerActiveIp = 0;
                        }

                        if (strName != null) {
                            FirebaseCrashlytics.getInstance().setCustomKey("user", strName);
                        }
                        if (strSvrIp != null) {
                            FirebaseCrashlytics.getInstance().setCustomKey("server", strSvrIp);
                        }

                        while (softphoneDiaActivity == null) taskConnectWait(100);

                        // The toast is posted to the UI thread because this runs on the connect
                        // thread.
                        if (bCacheUpdate && softphoneDiaActivity != null) {
                            bCacheUpdate = false;
                            softphoneDiaActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SoftPhoneApplication.getAppContext(), context.getResources().getString(R.string.cacheupdate), Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        // Mobile data state is read once per cycle. The loop below compares it
                        // with fresh readings to notice the network coming up.
                        boolean bActiveNetwork = isMobileDataEnabled();
                        int ix = 0;

                        // Idle back-off while the app is in the background, not first-started, in
                        // app state 0 and not pinged. Passes 0 to 10 wait 500 ms each (5.5 s), ix
                        // 11 to 60 wait 1 s each (50 s), and after that every pass waits 10 s
                        // without counting further.
                        while (!(SoftPhoneApplication.bActivityActive | SoftPhoneApplication.bFirstStart) && SoftPhoneActivity.apps.GetState(iCurrentApp) == 0 && !SoftPhoneApplication.bPingedAlive && bConnectThreadEnable) {
                            // Without mobile data, message 0 is sent before each wait and message
                            // 3 after it.
                            if (!bActiveNetwork) sendConnectionMessage(0);
                            if (ix > 60) {
                                taskConnectWait(10000);
                            } else if (ix > 10) {
                                taskConnectWait(1000);
                                ix += 1;
                            } else {
                                taskConnectWait(500);
                                ix += 1;
                            }
                            if (SoftPhoneApplication.bActivityActive || SoftPhoneApplication.bFirstStart)
                                if (!bActiveNetwork && (bActiveNetwork != isMobileDataEnabled())) {
                                    // The wait is left early only when data has appeared, the
                                    // activity or first start is active, and the connection state
                                    // is 5.
                                    if (SoftPhoneActivity.iConnectionState == 5) break;
                                }
                            if (!bActiveNetwork) sendConnectionMessage(3);

                            // Each idle pass counts the wake count down by one and releases the
                            // wake when it reaches zero.
                            if (SoftPhoneActivity.wakeWlCount > 0) {
                                SoftPhoneActivity.wakeWlCount -= 1;
                                if (SoftPhoneApplication.bLog) {
                                    Log.e("SoftphoneDialog", "Wakees Count " + SoftPhoneActivity.wakeWlCount);
                                    DBG_LOG("Wakees Count " + SoftPhoneActivity.wakeWlCount);
                                }
                                if (SoftPhoneActivity.wakeWlCount == 0) {
                                    wakeWl_release();
                                }
                            }
                        }
                        // A stop request during the wait ends the cycle, and the outer loop then
                        // exits on its flag.
                        if (!bConnectThreadEnable) break;

                        iHeartBeatCount = 15;
                        bRetryConnection = false;

                        bRes = true;
                        // With no server address there is no attempt, and the cycle takes the
                        // failure path below.
                        if (strSvrIp == null) {
                            bRes = false;
                        } else {
                            try {
                                bRes = connectToPABX();
                            } catch(Exception e){
                                Log.e("SoftphoneDialog", "caught connectToPABX exception");
                                DBG_LOG("caught connectToPABX exception");
                                bRes = false;
                            }

                            // When pinged, the 1 s pause is skipped so that the next attempt
                            // starts right away.
                            if (!bRes) {
                                if (SoftPhoneApplication.bPingedAlive) {
                                    bRetryConnection = true;
                                    Log.e("SoftphoneDialog","Retry Connection from Ping");
                                    DBG_LOG("Retry Connection from Ping");
                                } else {
                                    taskConnectWait(1000);    //bail for 1s
                                }
                            } else {
                                if (SoftPhoneActivity.timerTask21 != null) doCommand(TX_KEY_ONHOOK, null);
                            }
                        }

                        // Server fallback after a failed attempt. Index 0 reloads the primary
                        // address. Index 1 switches back to the primary only when one is
                        // configured.
                        if (!bRes) {
                            if (iServerActiveIp == 0) {
                                if (strIp != null) strSvrIp = strIp;
                            } else if (iServerActiveIp == 1) {
                                if (strIp != null && strIp.length() > 0) {            //Try primary server
                                    strSvrIp = strIp;
                                    iServerActiveIp = 0;
                                }
                            }
                            if (SoftPhoneActivity.wakeWlCount > 0) {
                                SoftPhoneActivity.wakeWlCount -= 1;
                                if (SoftPhoneApplication.bLog) {
                                    Log.e("SoftphoneDialog", "Wake Count " + SoftPhoneActivity.wakeWlCount);
                                    DBG_LOG("Wake Count " + SoftPhoneActivity.wakeWlCount);
                                }
                                if (SoftPhoneActivity.wakeWlCount == 0) {
                                    wakeWl_release();
                                }
                            }

                            if (SoftPhoneApplication.bPingedAlive) {
                                if (SoftPhoneApplication.bLog) {
                                    Time time = new Time(Time.getCurrentTimezone());
                                    time.setToNow();
                                    String currentDateTimeString = time.format("%c");
                                    DBG_LOG("Ping Alive B  " + currentDateTimeString);
                                    Log.e("SoftphoneDialog", "Ping Alive B  " + currentDateTimeString);
                                }
                                SoftPhoneApplication.bPingedAlive = false;
                            }
                            // Skips the heartbeat loop and teardown, so the outer loop re-reads
                            // the connection state and tries again.
                            continue;
                        }

                        // Heartbeat phase: up to 60 one-second passes per round, repeated until a
                        // retry is requested or the heartbeat budget runs out.
                        while (!bRetryConnection) {
                            int i = 0;
                            while (i < 60) {
                                // Consumes the one-shot request so the page opens once per
                                // request.
                                if (bShowAccountSettingWebpage) {
                                    bShowAccountSettingWebpage = false;
                                    showAccountSettingWebpage();
                                }
                                i += 1;
                                if (!bRetryConnection) {
                                    if (SoftPhoneActivity.timerTask21 != null)
                                        doCommand(TX_KEY_ONHOOK, null);

                                    if (SoftPhoneApplication.bPingedAlive) {
                                        if (SoftPhoneApplication.bLog) {
                                            Time time = new Time(Time.getCurrentTimezone());
                                            time.setToNow();
                                            String currentDateTimeString = time.format("%c");
                                            DBG_LOG("Ping Alive A  " + currentDateTimeString);
                                            Log.e("SoftphoneDialog", "Ping Alive A  " + currentDateTimeString);
                                        }
                                        SoftPhoneApplication.bPingedAlive = false;
                                        iLastCallState = -1;
                                    }
                                    // During first start, foreground state is copied from the
                                    // activity so this pass sends pings as if active.
                                    if (SoftPhoneApplication.bFirstStart) {
                                        SoftPhoneApplication.bActivityActive = SoftPhoneActivity.bForeground;
                                    }
                                    if (SoftPhoneApplication.bActivityActive || bRecThreadEnable) {
                                        if (SoftPhoneApplication.bLog && SoftPhoneApplication.bLog3) {
                                            Time time = new Time(Time.getCurrentTimezone());
                                            time.setToNow();
                                            String currentDateTimeString = time.format("%c");
                                            DBG_LOG("Ping  " + currentDateTimeString);
                                            Log.e("SoftphoneDialog", "Ping  " + currentDateTimeString);
                                        }
                                        byte[] message = {16, 0x04, (byte) 0x80, (byte) iRetransmits};

                                        iCallState = SoftPhoneApplication.gsmCallState();

                                        // Byte 3 carries the GSM call state in its top two bits:
                                        // (iCallState << 6) & 0xC0 keeps only call states 0 to 3,
                                        // so state 2 ORs in 0x80. The low six bits hold
                                        // iRetransmits, so a count above 63 would overlap the
                                        // call-state bits.
                                        message[3] |= (iCallState << 6) & 0xC0;

                                        sendMsg(message);
                                        // The budget is refilled to 15 only when the previous pass
                                        // saw the activity inactive and no lock is held. Later
                                        // foreground passes keep whatever count remains.
                                        if (!bHeartBeatLock && !bOldActivityActive) iHeartBeatCount = 15;
                                        bOldActivityActive = SoftPhoneApplication.bActivityActive;
                                    } else {
                                        if (SoftPhoneApplication.bLog && SoftPhoneApplication.bLog3) {
                                            Time time = new Time(Time.getCurrentTimezone());
                                            time.setToNow();
                                            String currentDateTimeString = time.format("%c");
                                            DBG_LOG("Pong  " + currentDateTimeString);
                                            Log.e("SoftphoneDialog", "Pong  " + currentDateTimeString);
                                        }

                                        iCallState = SoftPhoneApplication.gsmCallState();
                                        // Background passes send a ping only when the GSM call
                                        // state changes. iLastCallState is reset to -1 at thread
                                        // start and after a ping-alive, which forces the next
                                        // background pass to send one.
                                        if (iCallState != iLastCallState) {
                                            byte[] message = {16, 0x04, (byte) 0x80, (byte) 0x00};
                                            message[3] |= (iCallState << 6) & 0xC0;
                                            sendMsg(message);

                                            iLastCallState = iCallState;
                                        }

                                        // Fires once, on the pass where the activity was active
                                        // last time and the app is now in state 0. The budget
                                        // becomes 15 while settings, prefs, messages or contacts
                                        // has focus and 3 otherwise. A set bHeartBeatLock is
                                        // consumed here instead and leaves the budget unchanged.
                                        if (bOldActivityActive && SoftPhoneActivity.apps.GetState(iCurrentApp) == 0) {
                                            if (!bHeartBeatLock) {
                                                if (bInSettings || SoftPhoneApplication.bPrefsFocus || SoftPhoneApplication.bMessagesFocus || SoftPhoneApplication.bContactsFocus)
                                                    iHeartBeatCount = 15;
                                                else iHeartBeatCount = 3;
                                            } else bHeartBeatLock = false;
                                            bOldActivityActive = SoftPhoneApplication.bActivityActive;
                                        }
                                    }

                                    // Each ping reason is handled once and then cleared to 0.
                                    if (SoftPhoneApplication.iPingedReason != 0) {
                                        if (SoftPhoneApplication.bLog) {
                                            Time time = new Time(Time.getCurrentTimezone());
                                            time.setToNow();
                                            String currentDateTimeString = time.format("%c");
                                            DBG_LOG("Pinged Reason " + SoftPhoneApplication.iPingedReason + " " + currentDateTimeString);
                                            Log.e("SoftphoneDialog", "Pinged Reason " + SoftPhoneApplication.iPingedReason + " " + currentDateTimeString);
                                            if (SoftPhoneApplication.iPingedReason == 1) {
                                                DBG_LOG("token change/reconnect");
                                                Log.e("SoftphoneDialog", "token change/reconnect");
                                            }
                                        }
                                        switch (SoftPhoneApplication.iPingedReason) {
                                            case 1:
                                                if (softphoneDiaActivity != null) {
                                                    softphoneDiaActivity.wakeWl_acquire(2);
                                                }
                                                request_send_token();
                                                break;

                                            case 2:
                                                if (softphoneDiaActivity != null) {
                                                    softphoneDiaActivity.wakeWl_acquire(2);
                                                    softphoneDiaActivity.wakeWl_acquire(3);
                                                    softphoneDiaActivity.goToFront();
                                                }
                                                break;

                                            case 3:
                                                if (softphoneDiaActivity != null) {
                                                    softphoneDiaActivity.wakeWl_acquire(2);
                                                    softphoneDiaActivity.goToFront();
                                                }
                                                break;

                                            default:
                                                break;
                                        }
                                        SoftPhoneApplication.iPingedReason = 0;
                                    }

                                    if (SoftPhoneApplication.bLog && bNetworkChange) {
                                        boolean bUp = SoftPhoneApplication.getAppContext().IsWifiUp();
                                        Time time = new Time(Time.getCurrentTimezone());
                                        time.setToNow();
                                        String currentDateTimeString = time.format("%c");

                                        DBG_LOG("Network Change wifi " + bUp + " " + currentDateTimeString);
                                        Log.e("SoftphoneDialog", "Network Change wifi " + bUp + " " + currentDateTimeString);
                                        bNetworkChange = false;
                                    }
                                    // The wake count only counts down while the token send state
                                    // is below 2, nothing is ringing and the app state is not 7.
                                    // When it reaches zero with the call-waiting layout showing,
                                    // the display is reset and timerTask4 is re-posted 120 ms
                                    // later before the wake is released.
                                    if (SoftPhoneActivity.wakeWlCount > 0 && token_send_state < 2 && !SoftPhoneApplication.bRinging && SoftPhoneActivity.apps.GetState(iCurrentApp) != 7) {
                                        SoftPhoneActivity.wakeWlCount -= 1;
                                        if (SoftPhoneApplication.bLog) {
                                            Log.e("SoftphoneDialog", "Wakes Count " + SoftPhoneActivity.wakeWlCount);
                                            DBG_LOG("Wakes Count " + SoftPhoneActivity.wakeWlCount);
                                        }
                                        if (SoftPhoneActivity.wakeWlCount == 0) {
                                            if (SoftPhoneActivity.iLastDisplay == R.layout.calling_waiting) {
                                                SoftPhoneActivity.iLastDisplay = -1;
                                                if (SoftPhoneActivity.mHandler != null && SoftPhoneActivity.timerTask4 != null) {
                                                    SoftPhoneActivity.mHandler.removeCallbacks(SoftPhoneActivity.timerTask4);
                                                    SoftPhoneActivity.mHandler.postDelayed(SoftPhoneActivity.timerTask4, 120);
                                                }
                                            }
                                            wakeWl_release();
                                        }
                                    }

                                    // The heartbeat budget only drains on idle passes: not
                                    // ringing, not pinged and no pending wake count. The
                                    // pre-decrement means a budget of 15 allows 15 one-second
                                    // passes and a budget of 3 allows 3 before breaking out to
                                    // reconnect.
                                    if (!SoftPhoneApplication.bRinging && !SoftPhoneApplication.bPingedAlive && SoftPhoneActivity.wakeWlCount == 0) {
                                        // heartbeat expired: leave to reconnect
                                        if (--iHeartBeatCount <= 0) break;
                                        if (SoftPhoneApplication.bLog && SoftPhoneApplication.bLog3) {
                                            DBG_LOG("Heartbeat Count Check " + iHeartBeatCount);
                                            Log.e("SoftphoneDialog", "Heartbeat Count Check " + iHeartBeatCount);
                                        }
                                    }
                                    // Runs on every heartbeat pass, including passes where the
                                    // heartbeat check above did not run.
                                    send_token();

                                    taskConnectWait(1000);    //bail for 1s

                                    // One-shot device dump, re-armed by setting bDevDisplay.
                                    // typeStr is indexed only for types in [0, maxTypeStr), so
                                    // maxTypeStr must not exceed the length of typeStr.
                                    if (bDevDisplay && mAudioManager != null) {
                                        bDevDisplay = false;
                                        if ((SoftPhoneApplication.bLog || SoftPhoneApplication.bLog9) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            Log.e("SoftphoneDialog", "----------------------------------------------");
                                            DBG_LOG("----------------------------------------------");
                                            Log.e("SoftphoneDialog", "Out Devices:");
                                            DBG_LOG("Out Devices:");

                                            AudioDeviceInfo[] devices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                                            for (int iDev = 0; iDev < devices.length; iDev++) {
                                                AudioDeviceInfo dev = devices[iDev];
                                                if (dev.getType() < maxTypeStr && dev.getType() >= 0) {
                                                    Log.e("SoftphoneDialog", "DevId " + dev.getId() + " Type " + dev.getType() + " (" + typeStr[dev.getType()] + ")");
                                                    DBG_LOG("DevId " + dev.getId() + " Type " + dev.getType() + " (" + typeStr[dev.getType()] + ")");
                                                } else {
                                                    Log.e("SoftphoneDialog", "DevId " + dev.getId() + " Type " + dev.getType() + " unknown type");
                                                    DBG_LOG("DevId " + dev.getId() + " Type " + dev.getType() + " unknown type");
                                                }
                                            }

                                            Log.e("SoftphoneDialog", "----------------------------------------------");
                                            DBG_LOG("----------------------------------------------");
                                            Log.e("SoftphoneDialog", "In Devices:");
                                            DBG_LOG("In Devices:");

                                            AudioDeviceInfo[] devices2 = mAudioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
                                            for (int iDev = 0; iDev < devices2.length; iDev++) {
                                                AudioDeviceInfo dev = devices2[iDev];
                                                if (dev.getType() < maxTypeStr && dev.getType() >= 0) {
                                                    Log.e("SoftphoneDialog", "DevId " + dev.getId() + " Type " + dev.getType() + " (" + typeStr[dev.getType()] + ")");
                                                    DBG_LOG("DevId " + dev.getId() + " Type " + dev.getType() + " (" + typeStr[dev.getType()] + ")");
                                                } else {
                                                    Log.e("SoftphoneDialog", "DevId " + dev.getId() + " Type " + dev.getType() + " unknown type");
                                                    DBG_LOG("DevId " + dev.getId() + " Type " + dev.getType() + " unknown type");
                                                }
                                            }

                                            Log.e("SoftphoneDialog", "----------------------------------------------");
                                            DBG_LOG("----------------------------------------------");
                                        }
                                    }
                                } else {
                                    // Another thread requested a retry. Clearing the server
                                    // address makes the next connect cycle re-seed it from the
                                    // primary address.
                                    strSvrIp = null;
                                    break;
                                }
                            }
                            // The inner loop ends after 60 passes, on an expired heartbeat, or on
                            // a retry request. Only the last two leave the heartbeat loop.
                            // Otherwise a new round of 60 passes begins.
                            if (bRetryConnection || iHeartBeatCount <= 0) {
                                if (SoftPhoneApplication.bLog) {
                                    Time time = new Time(Time.getCurrentTimezone());
                                    time.setToNow();
                                    String currentDateTimeString = time.format("%c");
                                    DBG_LOG("RetryConnection - heartbeat count " + iHeartBeatCount + " " + currentDateTimeString);
                                    Log.e("SoftphoneDialog", "RetryConnection - heartbeat count " + iHeartBeatCount + " " + currentDateTimeString);
                                }
                                break;
                            }
                        }

                        // Before reconnecting, the data count and all notification badges are
                        // reset to zero.
                        if (bReconnectConnection) {
                            bReconnectConnection = false;

                            if(softphoneSvc != null){
                                iDataCount=0;
                                softphoneSvc.changeNotification(0);
                                softphoneSvc.changeMissedCallNotification(0);
                                softphoneSvc.changeVoiceMailNotification(0L);
                                softphoneSvc.changeChatNotification(0L);
                            }
                            reconnect();
                        }

                        // Teardown stops vibration, recording and tones so nothing keeps running
                        // on a dead connection.
                        if (vibrateManager != null) vibrateManager.cancel();
                        if (bCallActive) {
                            stopRec();
                            bCallActive = false;
                            bVoicemailCall = false;
                            if (mToneGen != null) {
                                mToneGen.release();
                                mToneGen = null;
                            }
                        }

                        StartStopTone(0);
                        // Logs when another holder has the permit and this thread is about to
                        // block.
                        if (connectsem.availablePermits() == 0) Log.e("SEMA","retryConn");

                        try {
                            // A single fair permit serialises socket teardown with other holders
                            // of connectsem. If this thread is interrupted while waiting, it
                            // returns and ends run() without closing the socket.
                            connectsem.acquire();
                        } catch (InterruptedException e) {
                            Log.e("SoftphoneDialog", "retryConn contact sema interrupt");
                            DBG_LOG("retryConn contact sema interrupt");
                            return;
                        }

                        // Both directions are shut down before closing so that blocked reads on
                        // the socket see end-of-stream. A failure here is ignored and the close
                        // still runs.
                        if (pbxSocket != null) {
                            try {
                                pbxSocket.shutdownInput();
                                pbxSocket.shutdownOutput();
                            } catch (IOException ignored) {
                            }
                            closeSocket();
                        }
                        if (pbxSocketChannel != null) {
                            try {
                                pbxSocketChannel.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }

                        // The connected flag and channel are cleared while the permit is still
                        // held, so the next holder always sees a disconnected state.
                        bPbxSocketConnected = false;
                        pbxSocketChannel = null;
                        connectsem.release();

                        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog2)
                            Log.e("SoftphoneDialog", "bPBX DISC");
                        if (recvThread != null && recvThread.isAlive()) recvThread.interrupt();
                        while (isRunning) taskConnectWait(1000);
                        // This stays set until the next connect cycle resets it before connecting.
                        bRetryConnection = true;

                        // Wake type 4 keeps the wake for another 20 count-down passes, and type 3
                        // keeps it as is. Every other type is released at once.
                        if(SoftPhoneActivity.wakeWlType==4){
                            SoftPhoneActivity.wakeWlCount = 20;
                        } else if(SoftPhoneActivity.wakeWlType!=3) {
                            wakeWl_release();
                        }
                }
            }
            Log.e("SoftphoneDialog", "exit ConnectThread");
        }

		private boolean isMobileDataEnabled() {
			boolean mobileDataEnabled = false;
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			try {
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				if (activeNetwork != null && activeNetwork.isConnected()) {
					mobileDataEnabled = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return mobileDataEnabled;
		}

		public boolean connectToPABX() throws Exception {
			// While connections are paused this reports success without touching the socket or the
			// semaphore.
			if (SoftPhoneApplication.bPauseConnection)
				return true;

			// No permit left means another connect attempt holds the lock; this only logs, and the
			// acquire below still blocks until it is released.
			if (connectsem.availablePermits() == 0) {
				Log.e("SEMA", "connectToPbx");
			}

			try {
				// The single fair permit serializes connect attempts; every return from here on
				// must release it.
				connectsem.acquire();

			} catch (InterruptedException e) {
				Log.e("SoftphoneDialog", "retryConn contact sema interrupt");
				DBG_LOG("retryConn contact sema interrupt");
				return false;
			}

			// An existing channel skips the connect step, but the connected flag is still set and
			// a new receive thread is still started.
			if (pbxSocketChannel == null) {

				if (SoftPhoneApplication.bLog) {
					Time time = new Time(Time.getCurrentTimezone());
					time.setToNow();
					String s = time.format("%c");
					DBG_LOG("connectToPABX " + strSvrIp + " "
							+ s);
					Log.e("SoftphoneDialog", "connectToPABX " + strSvrIp + " "
							+ s);
				}


				sendConnectionMessage(iServerActiveIp);
				
				try {
					pbxSocketChannel = SocketChannel.open();
				} catch (Exception e) {
					DBG_LOG("Socket failed");
					e.printStackTrace();
					pbxSocketChannel = null;
					connectsem.release();
					return false;
				}
				pbxSocket = pbxSocketChannel.socket();

				
				try {
					pbxSocket.setTcpNoDelay(true);
					pbxSocket.setTrafficClass(184);
				} catch (Exception e) {
					DBG_LOG("Socket setTcpNoDelay failed");
					e.printStackTrace();
					pbxSocketChannel = null;
					connectsem.release();
					return false;
				}
				
				try {
					InetSocketAddress sockAddr = new InetSocketAddress(strSvrIp, iTcpPort);
					// Gives up after 5000 ms; on failure the channel is cleared so the next
					// attempt opens a fresh one.
					pbxSocket.connect(sockAddr, 5000);
				} catch (Exception e) {
					Log.e("SoftphoneDialog", "connect Exception " + e.getMessage());
					DBG_LOG("connect Exception " + e.getMessage());
					sendConnectionMessage(3);
					e.printStackTrace();
					closeSocket();
					try {
						pbxSocketChannel.close();
					} catch (Exception e1) {
						DBG_LOG("Socket close3 failed");
						e1.printStackTrace();
					}
					pbxSocketChannel = null;
					SoftPhoneActivity.sDialStr = null;
					connectsem.release();
					return false;
				} 
				
			}

			bPbxSocketConnected = true;

			if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog2) {
				Log.e("SoftphoneDialog", "bPBX CONN");
			}
			SoftPhoneApplication.bCheckSettings = true;
			// The retransmit count restarts on every successful connect.
			iRetransmits = 0;
			try {
				recvThread = new Thread(new RecvThread());
			} catch (Exception e) {
				DBG_LOG("recv Thread failed");
				e.printStackTrace();
				connectsem.release();
				return false;
			}

			try {
				recvThread.start();
			} catch (IllegalThreadStateException e) {
				DBG_LOG("recv Thread start failed already running");
				connectsem.release();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				DBG_LOG("Thread start failed");
				connectsem.release();
				return false;
			}

			// Removing before posting keeps a single pending timerTask12, run 8000 ms after this
			// connect.
			if (SoftPhoneActivity.mHandler != null
					&& SoftPhoneActivity.timerTask12 != null) {
				SoftPhoneActivity.mHandler
						.removeCallbacks(SoftPhoneActivity.timerTask12);
				SoftPhoneActivity.mHandler.postDelayed(
						SoftPhoneActivity.timerTask12, 8000);
			}

			// Released before sendRegInfo, so sending registration does not hold the connect lock.
			connectsem.release();
			sendRegInfo();

			return true;

		}

		/**
		 * Blocks the caller until waitTime passes or a wake-up flag changes; with no handler it
		 * returns at once. Example: 5000 ms polls every 200 ms.
		 */
		void taskConnectWait(long waitTime) {
			// Poll more coarsely for longer waits
			int iSleep = 100;
			if (waitTime >= 10000)
				iSleep = 300;
			else if (waitTime >= 1000)
				iSleep = 200;
			if (SoftPhoneActivity.mHandler != null
					&& timerTaskConnect != null) {
				SoftPhoneActivity.mHandler.removeCallbacks(timerTaskConnect);
				SoftPhoneActivity.mHandler.postDelayed(timerTaskConnect, waitTime);

				bTaskConnect = false;
				boolean bPrevPinged = SoftPhoneApplication.bPingedAlive;
				boolean bPrevNetworkChange = SoftphoneDialog.bNetworkChange;
				// Cleared so that only a focus event during this wait ends it early.
				SoftPhoneApplication.bFocusAlive = false;


				while (bTaskConnect == false) {
					// Only a false-to-true change counts; flags already set on entry do not
					// shorten the wait.
					if ((!bPrevPinged && !bPrevNetworkChange)
							&& (SoftPhoneApplication.bPingedAlive || SoftphoneDialog.bNetworkChange)) {
						SoftPhoneActivity.mHandler
								.removeCallbacks(timerTaskConnect);


						if (SoftPhoneApplication.bLog) {
							Time time = new Time(Time.getCurrentTimezone());
							time.setToNow();
							String s = time.format("%c");
							Log.e("Task",
									"Ping Alive taskConnect  " + s + " "
											+ SoftPhoneApplication.bPingedAlive + " "
											+ SoftphoneDialog.bNetworkChange);
							DBG_LOG("Ping Alive taskConnect  " + s + " "
									+ SoftPhoneApplication.bPingedAlive + " "
									+ SoftphoneDialog.bNetworkChange);
						}

						break;
					} else if (SoftPhoneApplication.bFocusAlive) {
						SoftPhoneActivity.mHandler
								.removeCallbacks(timerTaskConnect);


						if (SoftPhoneApplication.bLog) {
							Time time = new Time(Time.getCurrentTimezone());
							time.setToNow();
							String s = time.format("%c");
							Log.e("Task",
									"Focus Alive taskConnect  " + s + " "
											+ SoftPhoneApplication.bPingedAlive + " "
											+ SoftphoneDialog.bNetworkChange);
							DBG_LOG("Focus Alive taskConnect  " + s + " "
									+ SoftPhoneApplication.bPingedAlive + " "
									+ SoftphoneDialog.bNetworkChange);
						}

						break;
					}
					try {
						Thread.sleep(iSleep);
					} catch (InterruptedException e) {
						DBG_LOG("caught TaskC Exception");
						// An interrupt ends the wait early.
						break;
					}
				}
			}
		}
    }

	static int iServerActiveIp = 0;
	// Server port variables
	static int iTcpPort = 0;

	Context context = null;
	
	private class doComms implements Runnable {

		@Override
		public void run() {
			long id = Thread.currentThread().getId();
			sendConnectionMessage(iLastConnectMessage);

			while (bRecvThreadEnable == false) {
			}


			// A doComms thread ends once another thread's id replaces its own or the enable flag
			// is cleared.
			while (bRecvThreadEnable && (id == lCurrentLocalApiThreadId)) {
				if(SoftPhoneActivity.commandBuffer != null) {
					ByteBuffer MyBuf = SoftPhoneActivity.commandBuffer.readCommand();
					// The buffer capacity is taken as the command length, with its whole backing
					// array passed on.
					receiveApiCmd(MyBuf.array(), MyBuf.capacity());
				}
				else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
