/*
 * Holds process-wide softphone state in static fields that the activity, dialog, services and
 * receivers read and write directly: call and chat lists, many flags, and the GSM, Bluetooth and
 * registration state. onCreate runs once per process. It stores the singleton, takes a two-minute
 * wake lock, registers the preference listener and three broadcast receivers, and loads the log
 * flags. On a version change it retires the old ringing channels, then creates the current
 * channels and resets a stale ringtone preference. Settings live in the default SharedPreferences
 * behind getter/setter pairs. The CLI, DND and DIV/DNA/DOB setters raise suppress flags that
 * onSharedPreferenceChanged consumes once, so the UI is not refreshed for their own writes.
 */
package com.elronix.softphonelib;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import androidx.enterprise.feedback.KeyedAppState;
import androidx.enterprise.feedback.KeyedAppStatesReporter;
import androidx.work.WorkManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dialog.SoftphoneDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

/**
 * Registers itself as the preference listener in onCreate, so every preference write made anywhere
 * in the process comes back through onSharedPreferenceChanged.
 */
public class SoftPhoneApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {
	protected static final String TAG = "SoftPhoneApplication";
	/**
	 * Type codes are one-digit strings, "0" to "6", so compare them with equals rather than ==.
	 */
	public static final String TYPE_UNUSED = "0";
	public static final String TYPE_LOCKED = "1";
	public static final String TYPE_SELF = "2";
	public static final String TYPE_EXTN = "3";
	public static final String TYPE_GROUP = "4";
	public static final String TYPE_SKILL = "5";
	public static final String TYPE_ADDRESS = "6";
    /**
     * Notification IDs run from 10 to 17. MyBroadcastReceiver matches NOTIFICATION_INCOMFIRE_ID
     * against an extra of action-less intents, and ACTION_IGNORE cancels the notification with
     * that ID.
     */
    public static final int NOTIFICATION_ID = 10;
    public static final int NOTIFICATION_REG_IDQ = 11;
    public static final int NOTIFICATION_MC_ID = 12;
    public static final int NOTIFICATION_VM_ID = 13;
    public static final int NOTIFICATION_WAIT_ID = 14;
    public static final int NOTIFICATION_INCOMFIRE_ID = 15;
    public static final int NOTIFICATION_RESTART_ID = 16;
    public static final int NOTIFICATION_CHAT_ID = 17;
		public static final int MESSAGE_LOAD_COUNT = 50;

	/**
	 * Registration states run from 0 to 5 in this order.
	 */
	public static final int cUNREGISTERED = 0;
	public static final int cREGISTERED_WAITING = 1;
	public static final int cPAID_WAITING = 2;
	public static final int cLOGGEDIN = 3;
	public static final int cPERMISSION = 4;
	public static final int cREGISTERED = 5;
	
	public static int iTone;
	public static String calledName;
	public static String calledNumber;

    public static String sTitle = null;
    public static String sMyName = null;
    public static String sMyExtn = null;
    public static String spgidx = null;
    public static String sChatIdx = null;

	/**
	 * The call and chat lists start null here. delete_chat_cache clears fChatConvs inside a try
	 * whose catch ignores every exception, so a null list there is passed over.
	 */
	public static ArrayList<RecentCall> missedCalls;
	public static ArrayList<RecentCall> incomingCalls;
	public static ArrayList<RecentCall> outgoingCalls;
	public static ArrayList<ChatMsg> chatMsgs;
	public static ArrayList<ChatConv> chatConvs = null;
	public static ArrayList<ChatConv> fChatConvs;

	/**
	 * File names are resolved against getFilesDir(). delete_cache removes contactsFile, and
	 * delete_chat_cache removes chatsFile and membersFile.
	 */
	public static String contactsFile = "contacts.txt";
	public static String membersFile = "members.txt";
	public static String chatsFile = "chats.txt";
	public static String contactsRev = "0";
	public static String membersRev = "6";
	public static String chatsRev = "5";
	public static boolean bFirstStart = true;

	public static ArrayList<NewChatMsg> newChatMsgs;
	public static boolean bChatActive = false;
	public static boolean bChatEnable = false;
	public static boolean bIsEncrypt = true;
	public static boolean bMsgStart = false;
	public static boolean bFWD = false;
	public static boolean bDND = false;
	public static boolean bRingFail = false;
	public static boolean bNotifComplete = false;
	public static boolean bNotifIncomfire = false;
	public static boolean bPrefActive = false;
	public static boolean bStartupAnswer = false;
	public static boolean bStartupDecline = false;
	public static boolean bFocusAlive = false;
	/**
	 * Starts true, unlike most flags here, which start false.
	 */
	public static boolean bPingedAlive = true;
	public static boolean bActivityActive = false;
	public static boolean bCheckSettings = true;
	public static boolean bCheckGroups = true;
	public static boolean bCheckMissedCalls = true;
	public static boolean bContactsFocus = false;
	public static boolean bSoftActFocus = false;
	public static boolean bPrefsFocus = false;
	public static boolean bRinging = false;
	public static boolean bMessagesFocus = false;
	public static boolean bPauseConnection = false;
	public static boolean bChatFile = false;
	/**
	 * Loaded from the "notifnum" preference in onCreate and embedded in every ringing-channel ID
	 * as "NOTIF_<n><suffix>". For example, 3 gives "NOTIF_3ds" and "NOTIF_3dv".
	 */
	public static int ringNotifNum = 0;
	public static int typingConvId;
	public static boolean typingState = false;

	public static int iPingedReason;
	public static int iMyNewVM = 0;

    public static int iStartupChat = 0;
    /**
     * Set as the first step of onCreate, so getAppContext returns null before the Application has
     * been created.
     */
    private static SoftPhoneApplication appContext = null;
	public static SoftphoneDialog softphoneAppDialog = null;
	/**
	 * Set only through setActivity. The receivers and the preference listener check it for null
	 * before calling into the activity.
	 */
	private static SoftPhoneActivity softphoneAppActivity = null;
    /**
     * Incremented before each DBG_LOG write, so the first line in the log file starts with "1: ".
     */
    public static int iLog = 0;
    /**
     * Values stored in callState, which HandlePhoneStateBroadcast updates from EXTRA_STATE.
     */
    public static final int GSM_IDLE = 0;
    public static final int GSM_OFF_HOOK = 1;
    public static final int GSM_RINGING = 2;
    /**
     * Has the same value as TelephonyManager.ACTION_PHONE_STATE_CHANGED.
     */
    private static final String PHONE_STATE_INTENT = "android.intent.action.PHONE_STATE";
    /**
     * Nothing in this class changes this value after it is initialised. gsmSimState returns it as
     * it stands.
     */
    public static int simState = TelephonyManager.SIM_STATE_ABSENT;
    public static int callState = GSM_IDLE;

	/**
	 * MyBroadcastReceiver sets the ACL and SCO flags. getStartupPref loads bBlueEnabled from
	 * "BlueEnabled01". This class only reads bBlueActive.
	 */
	public static boolean bBlueAclConnected = false;
	public static boolean bBlueScoConnected = false;
	public static boolean bBlueActive = false;
	public static boolean bBlueEnabled = false;

	public static boolean bChatSupport = false;
	public static boolean bSystemDetailsSupport = false;
	public static boolean bContactPicSupport = false;
	public static boolean bMSNSupport = false;


    /**
     * These initial values hold only until getStartupPref reads the blog* preferences in onCreate.
     * There an unset bLog2 becomes false, although it starts true here.
     */
    public static boolean bLog = true;
    public static boolean bLog1 = false;
    public static boolean bLog2 = true;
    public static boolean bLog3 = false;
    public static boolean bLog4 = false;
    public static boolean bLog5 = false;
    public static boolean bLog8 = false;
    public static boolean bLog9 = false;

    /**
     * getStartupPref copies bLog into bRtpLog, so the RTP log follows the main log switch at each
     * start.
     */
    public static boolean bRtpLog = true;
    public static boolean bRtpLog1 = false;
    public static boolean bRtpLog2 = false;

    public static boolean bPingDisplay = false;

	/**
	 * The wake lock is created once per process, because of the null check in onCreate.
	 */
	public static PowerManager powerPM = null;
	public static PowerManager.WakeLock powerWl = null;
	public static TelephonyManager telephonyManager = null;
	public SharedPreferences prefs;
	public static File lfpApp = null;
	public static BufferedWriter recvlogfileApp = null;
	private Resources res;
	private String appVersion = null;

    /**
     * The restrictions receiver does nothing while this is null. This class never assigns it.
     */
    public static RestrictionsManager myRestrictionsMgr = null;
    static String prov_domain = null;
		/**
		 * When this is null, the restrictions receiver still reads prov_domain but reports no
		 * keyed state.
		 */
		static KeyedAppStatesReporter reporter = null;
    /**
     * Guards startPhoneService and stopPhoneService so that each one sends its intent only once
     * per start/stop pair.
     */
    static boolean startServ = false;

		public static String ringUriPath = null;
		public static String notifUriPath = null;
    /**
     * 0 turns the debug registration off. A value n from 1 to 12 picks index n-1 in the three
     * parallel arrays below. For example, 4 picks index 3 and also sets pbxname2 to "patch". A
     * value above 12 would throw ArrayIndexOutOfBoundsException in onCreate.
     */
    public static int registration_debug = 0;
    public static String [] registration_ip =
            {"pbx-a.example", "pbx-a.example", "pbx-a.example",
                    "192.168.1.77", "pbx-a.example", "pbx-b.example",
                    "pbx-c.example", "pbx-d.example", "pbx-e.example",
										"pbx-f.example", "pbx-a.example", "pbx-g.example",
            };
    /**
     * Parallel to registration_ip: the same index gives the same account.
     */
    public static String [] registration_name =
            {"user-01", "user-02", "user-03",
                    "user-04", "user-05", "user-06",
                    "user-07", "user-08", "user-09",
										"user-10", "user-11", "user-12",
            };
    /**
     * Parallel to registration_ip and registration_name, indexed the same way.
     */
    public static String [] registration_pin =
            {"PIN_PLACEHOLDER", "PIN_PLACEHOLDER", "PIN_PLACEHOLDER",
                    "PIN_PLACEHOLDER", "PIN_PLACEHOLDER", "PIN_PLACEHOLDER",
                    "PIN_PLACEHOLDER", "PIN_PLACEHOLDER", "PIN_PLACEHOLDER",
										"PIN_PLACEHOLDER", "PIN_PLACEHOLDER", "PIN_PLACEHOLDER",
            };
	/**
	 * The order of steps matters. appContext and prefs must be set before anything that calls
	 * getAppContext or reads preferences. ringUriPath must exist before getRingTone and
	 * createChannels. ringNotifNum must be updated by the version check before createChannels
	 * builds channel IDs from it.
	 */
	public void onCreate() {
		super.onCreate();
		Log.e(TAG, "OnCreate softphone_commercial");

		appContext = this;
				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
				crashlytics.setCrashlyticsCollectionEnabled(true);
        powerPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// acquire with a timeout releases the lock by itself after two minutes, so nothing
				// in this class releases it.
				if (powerWl == null) {
            powerWl = powerPM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "softphone:power");
            powerWl.acquire(2 * 60 * 1000L /*2 minutes*/);
        }

		res = getResources();
		sTitle = "";
		// The listener is registered right after prefs is assigned, so the writes that follow in
		// onCreate (lastver, notifnum, the debug registration) reach onSharedPreferenceChanged.
		// All of those keys are in its early-return list.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
			// Chat is switched on at every start, whatever the stored chatsupport preference
			// holds.
			bChatEnable = true;

		// One receiver instance handles the phone-state, SCO audio and Bluetooth ACL actions. The
		// action-less and ACTION_IGNORE intents it also handles are not in this filter.
		MyBroadcastReceiver receiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(PHONE_STATE_INTENT);
		filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		registerReceiver(receiver, filter);

		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The connectivity receiver only raises SoftphoneDialog.bNetworkChange, leaving the
		// reaction to whoever polls that flag.
		registerReceiver(mIRNetwork, iFilter);

		IntentFilter newFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
		// On a managed-configuration change, reads the "prov_name_server" restriction into
		// prov_domain and, when a reporter exists, reports it as a single INFO keyed state.
		BroadcastReceiver myRestrictionsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle appRestrictions;
				if (myRestrictionsMgr != null) {
					appRestrictions = myRestrictionsMgr.getApplicationRestrictions();
					prov_domain = appRestrictions.getString("prov_name_server");
					if (reporter != null) {
						Collection<KeyedAppState> states;
						states = new HashSet<>();
						KeyedAppState provName = KeyedAppState.builder().setKey("prov_name_server")
								.setSeverity(KeyedAppState.SEVERITY_INFO)
								.setMessage("Prov Name Set Correctly")
								.setData(prov_domain).build();
						states.add(provName);
						reporter.setStates(states);
					}
				}
			}
		};
		registerReceiver(myRestrictionsReceiver, newFilter);

		// Loads the log flags and bBlueEnabled. The onCreate log at the end depends on bLog being
		// loaded here.
		getStartupPref();

		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		}
		ringUriPath = "android.resource://" + getPackageName() + "/" + R.raw.vox_ring_2;
		notifUriPath = "android.resource://" + getPackageName() + "/" + R.raw.bipup;
		// A stored lastver that differs from VERSION_CODE retires the ringing channels of the
		// current number. This includes a first install, where lastver reads 0. For example, with
		// notifnum 2 after an upgrade, NOTIF_2ds through NOTIF_2xv are deleted and the number
		// becomes 3. On a first install nothing is found to delete, but the number still moves
		// from 0 to 1.
		ringNotifNum = prefs.getInt("notifnum", 0);
		int lastVer = prefs.getInt("lastver", 0);
		if (lastVer != BuildConfig.VERSION_CODE) {
			Log.e(TAG, "VERSION UPDATE " + lastVer + " " + BuildConfig.VERSION_CODE);
			DBG_LOG("VERSION UPDATE " + lastVer + " " + BuildConfig.VERSION_CODE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationChannel delChannel = mNotificationManager.getNotificationChannel("NOTIF_" + ringNotifNum + "ds");
				if (delChannel != null) {
					mNotificationManager.deleteNotificationChannel("NOTIF_" + ringNotifNum + "ds");
					Log.e(TAG, "DELETE NOTIF_" + ringNotifNum + "ds");
				}
				delChannel = mNotificationManager.getNotificationChannel("NOTIF_" + ringNotifNum + "dsv");
				if (delChannel != null) {
					mNotificationManager.deleteNotificationChannel("NOTIF_" + ringNotifNum + "dsv");
					Log.e(TAG, "DELETE NOTIF_" + ringNotifNum + "dsv");
				}
				delChannel = mNotificationManager.getNotificationChannel("NOTIF_" + ringNotifNum + "d");
				if (delChannel != null) {
					mNotificationManager.deleteNotificationChannel("NOTIF_" + ringNotifNum + "d");
					Log.e(TAG, "DELETE NOTIF_" + ringNotifNum + "d");
				}
				delChannel = mNotificationManager.getNotificationChannel("NOTIF_" + ringNotifNum + "dv");
				if (delChannel != null) {
					mNotificationManager.deleteNotificationChannel("NOTIF_" + ringNotifNum + "dv");
					Log.e(TAG, "DELETE NOTIF_" + ringNotifNum + "dv");
				}
				delChannel = mNotificationManager.getNotificationChannel("NOTIF_" + ringNotifNum + "x");
				if (delChannel != null) {
					mNotificationManager.deleteNotificationChannel("NOTIF_" + ringNotifNum + "x");
					Log.e(TAG, "DELETE NOTIF_" + ringNotifNum + "x");
				}
				delChannel = mNotificationManager.getNotificationChannel("NOTIF_" + ringNotifNum + "xv");
				if (delChannel != null) {
					mNotificationManager.deleteNotificationChannel("NOTIF_" + ringNotifNum + "xv");
					Log.e(TAG, "DELETE NOTIF_" + ringNotifNum + "xv");
				}
				// The number only advances on API 26 and above. Below that, lastver is still
				// saved, so the check does not repeat.
				ringNotifNum++;
			}
			// Both values are persisted together. Their keys are in the listener's early-return
			// list, so this write does not refresh the settings screen.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("lastver", BuildConfig.VERSION_CODE);
			editor.putInt("notifnum", ringNotifNum);
			editor.apply();
		}

		// Runs after the version check, so the channels are created under the new ringNotifNum.
		createChannels();
			String ringtone = getRingTone();
			if (ringtone.contains("android.resource")) {
	  		Uri ringUri = Uri.parse(ringtone);
				Uri defUri = Uri.parse(ringUriPath);

				if (!ringUri.equals(defUri)) {
					setRingTone(ringUriPath);
					Log.e(TAG, "Ringtone fail " + ringtone + " - " + ringUriPath);
				}
    	}
		// Cancels every WorkManager request for this app at each process start.
		WorkManager.getInstance(this).cancelAllWork();
        bIsEncrypt = appContext.getEncrypt();

		// From API 29 on, when the app is not exempt from battery optimisation, bPauseConnection
		// is raised for other code to read.
		if (Build.VERSION.SDK_INT > 28) {
        	if ((powerPM != null) && !powerPM.isIgnoringBatteryOptimizations(getPackageName())) {
				bPauseConnection = true;
			}
		}
		 // Writes the debug account into the preferences. setIpAddr1, setRegName, setRegPin and
		 // setPbxName2 all use apply, so the values are visible to later getters at once.
		 if (registration_debug != 0) {
			Log.e(TAG, registration_ip[registration_debug -1]);
			getAppContext().setIpAddr1(registration_ip[registration_debug -1]);
		 	getAppContext().setRegName(registration_name[registration_debug -1]);
  		 	getAppContext().setRegPin(registration_pin[registration_debug -1]);
			if (registration_debug == 4) {
				getAppContext().setPbxName2("patch");
			} else {
				getAppContext().setPbxName2("");
			}
	 	}
        if (bLog) {
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			String dateString = time.format("%c");
          Log.e(TAG, "OnCreateApp " + dateString);
		  DBG_LOG("OnCreateApp " + dateString);
        }
	}

	/**
	 * The notification channels of the current ringNotifNum: at the start, and after a ringtone pick
	 * moves the number on.
	 * Each channel is created only when it is missing. An existing channel keeps its current
	 * settings, because the platform ignores later changes to a channel's sound and vibration.
	 */
	public void createChannels() {
	  // Channels exist only from API 26. Below that the method does nothing.
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Create the NotificationChannels, but only on API 26+
         NotificationManager mNotificationManager = getSystemService(NotificationManager.class);
         int importance = NotificationManager.IMPORTANCE_DEFAULT;

		 // The five fixed-ID channels (registration, one, many, waiting, on-call) do not depend on
		 // ringNotifNum and are created once for the life of the install.
		 if (mNotificationManager.getNotificationChannel("NOTIFICATION_REG_IDQ") == null) {
		 	NotificationChannel regChannel = new NotificationChannel("NOTIFICATION_REG_IDQ", "Registration Notification", importance);
		 	regChannel.setDescription("Notification to indicate a problem connecting/registering the app");
		 	mNotificationManager.createNotificationChannel(regChannel);
					if (bLog || bLog5) {
						 Log.e(TAG, "NOTIFICATION_REG_IDQ create");
						 DBG_LOG("NOTIFICATION_REG_IDQ create");
					}
		 }
		// Only one msg
		if (mNotificationManager.getNotificationChannel("NOTIFICATION_ONE_ID") == null) {
			NotificationChannel oneChannel = new NotificationChannel("NOTIFICATION_ONE_ID", "Single Notification", importance);
			oneChannel.setDescription("Notification to indicate a single missed call or voicemail");
			oneChannel.enableLights(true);
			oneChannel.enableVibration(false);
			oneChannel.setLightColor(Color.CYAN);
			oneChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			mNotificationManager.createNotificationChannel(oneChannel);
					if (bLog || bLog5) {
						 Log.e(TAG, "NOTIFICATION_ONE_ID create");
						 DBG_LOG("NOTIFICATION_ONE_ID create");
					}
		 }
		// Many msgs
		if (mNotificationManager.getNotificationChannel("NOTIFICATION_MANY_ID") == null) {
			NotificationChannel manyChannel = new NotificationChannel("NOTIFICATION_MANY_ID", "Many Notification", importance);
			manyChannel.setDescription("Notification to indicate more than one missed call or voicemail");
			// A null sound makes the channel silent. It differs from the one-message channel,
			// which keeps the default sound.
			manyChannel.setSound(null, null);
			manyChannel.enableLights(true);
			manyChannel.enableVibration(false);
			manyChannel.setLightColor(Color.MAGENTA);
			manyChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			mNotificationManager.createNotificationChannel(manyChannel);
						if (bLog || bLog5) {
						 Log.e(TAG, "NOTIFICATION_MANY_ID create");
						 DBG_LOG("NOTIFICATION_MANY_ID create");
						}
		 }
		if (mNotificationManager.getNotificationChannel("NOTIFICATION_WAITING_ID") == null) {
			// The vibration pattern alternates off and on durations in milliseconds: start at
			// once, buzz 400, pause 200, buzz 400, then pause 4000.
			NotificationChannel waitChannel = new NotificationChannel("NOTIFICATION_WAITING_ID", "Call Waiting Notification", NotificationManager.IMPORTANCE_HIGH);
			waitChannel.setDescription("Notification to indicate ringing call is waiting");
			waitChannel.setSound(null, null);
			waitChannel.enableVibration(true);
			 final long[] dPattern = {0, 400, 200, 400, 4000 };
			waitChannel.setVibrationPattern(dPattern);
			waitChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			mNotificationManager.createNotificationChannel(waitChannel);
						if (bLog || bLog5) {
						 Log.e(TAG, "NOTIFICATION_WAITING_ID create");
						 DBG_LOG("NOTIFICATION_WAITING_ID create");
						}
		 }
		if (mNotificationManager.getNotificationChannel("NOTIFICATION_ONCALL_ID") == null) {
			// Low importance with no sound or vibration, for the ongoing-call notification.
			NotificationChannel callChannel = new NotificationChannel("NOTIFICATION_ONCALL_ID", "On-call Notification", NotificationManager.IMPORTANCE_LOW);
			callChannel.setDescription("Notification to indicate active call");
			callChannel.setSound(null, null);
			callChannel.enableVibration(false);
			callChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			mNotificationManager.createNotificationChannel(callChannel);
						if (bLog || bLog5) {
						 Log.e(TAG, "NOTIFICATION_ONCALL_ID create");
						 DBG_LOG("NOTIFICATION_ONCALL_ID create");
						}
		 }
		// The numbered channels are named by suffix as their display names show: "ds" is silent,
		// "dsv" silent with vibration, "d" the default tone, "dv" the default tone with vibration,
		// "n" the chat tone, and "x" and "xv" the selected tone without and with vibration.
		// Changing the number makes a fresh set, since sound cannot be changed on an existing
		// channel.
		if (mNotificationManager.getNotificationChannel("NOTIF_" + ringNotifNum + "ds") == null) {
			NotificationChannel ringnosndChannel = new NotificationChannel("NOTIF_" + ringNotifNum + "ds", "Incoming Call Silent", NotificationManager.IMPORTANCE_HIGH);
			ringnosndChannel.setDescription("Notification to indicate ringing call no volume");
			ringnosndChannel.setSound(null, null);
			ringnosndChannel.enableVibration(false);
			ringnosndChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			mNotificationManager.createNotificationChannel(ringnosndChannel);
					if (bLog || bLog5) {
						 Log.e(TAG, "NOTIF_" + ringNotifNum + "ds create");
						 DBG_LOG("NOTIF_" + ringNotifNum + "ds create");
					}
		 }
		if (mNotificationManager.getNotificationChannel("NOTIF_" + ringNotifNum + "dsv") == null) {
			NotificationChannel ringnosndVChannel = new NotificationChannel("NOTIF_" + ringNotifNum + "dsv", "Incoming Call Silent with Vibrate", NotificationManager.IMPORTANCE_HIGH);
			ringnosndVChannel.setDescription("Notification to indicate ringing call no volume with vibrate");
			ringnosndVChannel.setSound(null, null);
			ringnosndVChannel.enableVibration(true);
			 // Pattern of 0 ms delay, 800 ms buzz and 4200 ms pause, a five-second cycle. The
			 // other vibrating ringing channels use the same pattern.
			 final long[] dPattern = {0, 800, 4200 };
			ringnosndVChannel.setVibrationPattern(dPattern);
			ringnosndVChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			mNotificationManager.createNotificationChannel(ringnosndVChannel);
					if (bLog || bLog5) {
						 Log.e(TAG, "NOTIF_" + ringNotifNum + "dsv create");
						 DBG_LOG("NOTIF_" + ringNotifNum + "dsv create");
					}
		 }
// use of default ring so use R.raw.
		if (mNotificationManager.getNotificationChannel("NOTIF_" + ringNotifNum + "d") == null) {
			NotificationChannel ringdefChannel = new NotificationChannel("NOTIF_" + ringNotifNum + "d", "Incoming Call Default Tone", NotificationManager.IMPORTANCE_HIGH);
			ringdefChannel.setDescription("Notification to indicate ringing call default tone");
			// The default tone comes from the app's raw resource through ringUriPath, with null
			// audio attributes.
			ringdefChannel.setSound(Uri.parse(ringUriPath), null);
			ringdefChannel.enableVibration(false);
			ringdefChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			mNotificationManager.createNotificationChannel(ringdefChannel);
					if (bLog || bLog5) {
						 Log.e(TAG, "NOTIF_" + ringNotifNum + "d create");
						 DBG_LOG("NOTIF_" + ringNotifNum + "d create");
					}
		 }
		if (mNotificationManager.getNotificationChannel("NOTIF_" + ringNotifNum + "n") == null) {
			NotificationChannel ringnotifChannel = new NotificationChannel("NOTIF_" + ringNotifNum + "n", "Chat Default Tone", NotificationManager.IMPORTANCE_HIGH);
			ringnotifChannel.setDescription("Notification to indicate chat default tone");
			ringnotifChannel.setSound(Uri.parse(notifUriPath), null);
			ringnotifChannel.enableVibration(false);
			ringnotifChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			mNotificationManager.createNotificationChannel(ringnotifChannel);
					if (bLog || bLog5) {
						 Log.e(TAG, "NOTIF_" + ringNotifNum + "n create");
						 DBG_LOG("NOTIF_" + ringNotifNum + "n create");
					}
		 }
		if (mNotificationManager.getNotificationChannel("NOTIF_" + ringNotifNum + "dv") == null) {
			NotificationChannel ringdefVChannel = new NotificationChannel("NOTIF_" + ringNotifNum + "dv", "Incoming Call Default Tone with Vibrate", NotificationManager.IMPORTANCE_HIGH);
			ringdefVChannel.setDescription("Notification to indicate ringing call default tone with vibrate");
			ringdefVChannel.setSound(Uri.parse(ringUriPath), null);
			ringdefVChannel.enableVibration(true);
			 final long[] dPattern = {0, 800, 4200 };
			ringdefVChannel.setVibrationPattern(dPattern);
			ringdefVChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			mNotificationManager.createNotificationChannel(ringdefVChannel);
					if (bLog || bLog5) {
						 Log.e(TAG, "NOTIF_" + ringNotifNum + "dv create");
						 DBG_LOG("NOTIF_" + ringNotifNum + "dv create");
					}
		 }
		// The selected-tone channels are made only when the preference is non-empty,
		// RingtoneManager resolves it to a Ringtone (it returns null otherwise), and it is not the
		// default ringUriPath. With the default tone selected, only the d and dv channels exist
		// for this number.
		if (mNotificationManager.getNotificationChannel("NOTIF_" + ringNotifNum + "x") == null) {
			String ringtone = getAppContext().getRingTone();
			Uri ringtoneUri = null;
			Ringtone myRingtone = null;
			if (ringtone.length() > 0) {
				ringtoneUri = Uri.parse(ringtone);
				myRingtone = RingtoneManager.getRingtone(getAppContext(), ringtoneUri);
			}
			if ((ringtoneUri != null) && (myRingtone != null) && (!ringtone.equals(ringUriPath))) {
				NotificationChannel ringxChannel = new NotificationChannel("NOTIF_" + ringNotifNum + "x", "Incoming Call Selected Tone", NotificationManager.IMPORTANCE_HIGH);
				ringxChannel.setDescription("Notification to indicate ringing call selected tone");
				ringxChannel.setSound(ringtoneUri, null);
				ringxChannel.enableVibration(false);
				ringxChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				mNotificationManager.createNotificationChannel(ringxChannel);
						if (bLog || bLog5) {
						 Log.e(TAG, "NOTIF_" + ringNotifNum + "x create");
						 DBG_LOG("NOTIF_" + ringNotifNum + "x create");
						}
			}
		 }
		// Repeats the checks made for "x", so "xv" is created under the same conditions.
		if (mNotificationManager.getNotificationChannel("NOTIF_" + ringNotifNum + "xv") == null) {
			String ringtone = getAppContext().getRingTone();
			Uri ringtoneUri = null;
			Ringtone myRingtone = null;
			if (ringtone.length() > 0) {
				ringtoneUri = Uri.parse(ringtone);
				myRingtone = RingtoneManager.getRingtone(getAppContext(), ringtoneUri);
			}
			if ((ringtoneUri != null) && (myRingtone != null)  && (!ringtone.equals(ringUriPath))) {
				NotificationChannel ringxvChannel = new NotificationChannel("NOTIF_" + ringNotifNum + "xv", "Incoming Call Selected Tone with Vibrate", NotificationManager.IMPORTANCE_HIGH);
				ringxvChannel.setDescription("Notification to indicate ringing call selected tone with vibrate");
				ringxvChannel.setSound(ringtoneUri, null);
				ringxvChannel.enableVibration(true);
				 final long[] dPattern = {0, 800, 4200 };
				ringxvChannel.setVibrationPattern(dPattern);
				ringxvChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				mNotificationManager.createNotificationChannel(ringxvChannel);
						if (bLog || bLog5) {
						 Log.e(TAG, "NOTIF_" + ringNotifNum + "xv create");
						 DBG_LOG("NOTIF_" + ringNotifNum + "xv create");
						}
			}
		 }
	 }
	}

	/**
	 * Called by MyBroadcastReceiver for PHONE_STATE. It maps EXTRA_STATE onto callState. A missing
	 * or unknown state matches no branch and leaves callState unchanged, because each comparison
	 * calls equals on the constant.
	 */
	protected static void HandlePhoneStateBroadcast(Context context, Intent intent) {
		String strState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

		if (bLog) {
			Log.e(TAG, "GSM call state " + strState);
			if (softphoneAppDialog != null) {
				softphoneAppDialog.DBG_LOG("GSM call state " + strState);
			}
		}
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(strState)) {
			callState = GSM_RINGING;
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(strState)) {
			// callState is set before the null checks, so it stays current even when the dialog,
			// activity or apps list is not there to act on.
			callState = GSM_IDLE;
			if (SoftPhoneActivity.apps == null) {
				Log.e(TAG, "apps is NULL");
				return;
			}
			if (softphoneAppDialog == null) {
				Log.e(TAG, "softphoneAppDialog is NULL");
				return;
			}
			if (softphoneAppActivity == null) {
				Log.e(TAG, "softphoneAppActivity is NULL");
				return;
			}
		    // All three references were checked above because this block calls into each of them.
		    // It runs only when GetAnyStates(-1, 7, true) is true, and then clears the queued flag
		    // of SoftphoneDialog.iCurrentApp and shows the active-call layout.
		    if (SoftPhoneActivity.apps.GetAnyStates(-1, 7, true)) {
                SoftPhoneActivity.apps.SetQueued(SoftphoneDialog.iCurrentApp, false);
                softphoneAppDialog.StartStopRing(false);	// the ring held silent restarts, as command 119 does
                softphoneAppDialog.StartStopRing(true);
                softphoneAppActivity.changeDisplay(R.layout.calling_active);
                SoftPhoneActivity.apps.SetDisplayUpdate(SoftphoneDialog.iCurrentApp, true);
			}
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(strState)) {
			callState = GSM_OFF_HOOK;
		}
	}
	
	/**
	 * getNetworkInfo returns null when the device has no Wi-Fi network. That case counts as down.
	 */
	public boolean IsWifiUp() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (activeNetInfo != null) {
			return activeNetInfo.isConnected();
		}
		return false;
	}

	/**
	 * Returns the last GSM state recorded from a broadcast, which is GSM_IDLE until one arrives.
	 */
	public static int gsmCallState() {
		return callState;
	}

	public static int gsmSimState() {
		return simState;
	}
	
	/**
	 * Static and public with an empty constructor, so the platform can build it without an outer
	 * instance.
	 */
	public static class MyBroadcastReceiver extends BroadcastReceiver {
		public MyBroadcastReceiver() { }

		public void onReceive(Context context, Intent i) {
			String intentAction = i.getAction();
			int notifId = 0;
			// An intent with no action is treated as a notification action. Objects.requireNonNull
			// throws if it carries no extras. getInt returns 0 for a missing key, and that 0 is
			// logged as an unknown ID.
			if (intentAction == null) {
				Bundle extras = Objects.requireNonNull(i.getExtras());
				notifId = extras.getInt("NOTIFICATION_INCOMFIRE_ID");
				if (notifId == SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID) {
					Log.e(TAG, "MyBroadcastReceiver NOTIFICATION_INCOMFIRE_ID");
					// Stopping the ring only acts while bRinging is set. The dialog's mediasem is
					// held around stop, release and the null assignment, so other holders of the
					// semaphore never see a released player. Only acquire can throw
					// InterruptedException here, so on that path no permit is held and the player
					// is left playing.
					if (bRinging) {
						if (softphoneAppDialog != null) {
							if (softphoneAppDialog.mediaPlayer != null) {
								try {
									softphoneAppDialog.mediasem.acquire();
									softphoneAppDialog.mediaPlayer.stop();
									softphoneAppDialog.mediaPlayer.release();
									softphoneAppDialog.mediaPlayer = null;
									softphoneAppDialog.mediasem.release();
								} catch (InterruptedException e) {
									Log.e(TAG, "broadcast exception");
								}
							}
							if (SoftphoneDialog.vibrateManager != null) {
								SoftphoneDialog.vibrateManager.cancel();
							}
							bRinging = false;
						} else {
							Log.e(TAG, "softphoneAppDialog is NULL");
							bRingFail = true;
						}
						// Stops ActiveCallService, which removes its notification, and clears the
						// incoming-call notification flag.
						getAppContext().hideNotification();
						bNotifIncomfire = false;
					}
				} else {
					Log.e(TAG, "MyBroadcastReceiver unknownID " + notifId);
				}
				return;
			}
			// compareTo returning 0 is plain string equality. Each branch tests one action.
			if (intentAction.compareTo(PHONE_STATE_INTENT) == 0) {
				Log.e(TAG, "MyBroadcastReceiver PHONE_STATE_INTENT");
                HandlePhoneStateBroadcast(context, i);
			} else if (intentAction.compareTo(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) == 0) {
				// notifId is reused here for the SCO state. It is -1 when the extra is missing,
				// which goes to the default case.
				notifId = i.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				switch(notifId) {
					case 	AudioManager.SCO_AUDIO_STATE_CONNECTED:
						Log.e(TAG, "SCO_AUDIO_STATE_CONNECTED - Acl " + bBlueAclConnected + "  Act " + bBlueActive + "  Allow96 " + SoftphoneDialog.bAllow96);
						bBlueAclConnected = true;
						bBlueScoConnected = true;
						// Restarts the audio stream to move it to the headset only when Bluetooth
						// is enabled, not yet active, bAllow96 is set and an activity is
						// registered.
						if (bBlueEnabled && !bBlueActive && SoftphoneDialog.bAllow96 && (softphoneAppActivity != null) ) {
							softphoneAppActivity.restartStream();
						}
						break ;
					case 	AudioManager.SCO_AUDIO_STATE_CONNECTING:
						Log.e(TAG, "SCO_AUDIO_STATE_CONNECTING");
						bBlueScoConnected = true;
						break ;
					case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
						Log.e(TAG, "SCO_AUDIO_STATE_DISCONNECTED - Acl " + bBlueAclConnected + "  Act " + bBlueActive + "  Allow96 " + SoftphoneDialog.bAllow96);
						// Restarts the stream only if Bluetooth audio was active and SCO had been
						// connected. bBlueScoConnected is cleared on both paths, and on the
						// restart path it is cleared before the restart runs.
						if ((softphoneAppActivity != null) && bBlueActive && bBlueScoConnected && SoftphoneDialog.bAllow96) {
							bBlueScoConnected = false;
							softphoneAppActivity.restartStream();
						} else {
							bBlueScoConnected = false;
						}
						break ;
					default:
						Log.e(TAG, "Unhandled Audio SCO State = " + notifId);
				}
			} else if (intentAction.compareTo(BluetoothDevice.ACTION_ACL_CONNECTED) == 0) {
				// An ACL connection also marks SCO as connected, before any SCO broadcast arrives.
				bBlueAclConnected = true;
				bBlueScoConnected = true;
				Log.e(TAG, "ACL_CONNECTED - Acl " + bBlueAclConnected + "  Act " + bBlueActive);
			} else if (intentAction.compareTo(BluetoothDevice.ACTION_ACL_DISCONNECTED) == 0) {
				// Only the ACL flag is cleared. The SCO flag waits for its own DISCONNECTED
				// broadcast.
				bBlueAclConnected = false;
				Log.e(TAG, "ACL_DISCONNECTED - Acl " + bBlueAclConnected + "  Act " + bBlueActive);
			} else if (intentAction.compareTo(Intent.ACTION_BOOT_COMPLETED) == 0) {
				Log.e(TAG, "BOOT_COMPLETED");
			} else if (intentAction.compareTo("ACTION_IGNORE") == 0) {
							if (bLog5) {
							 Log.e("FIRE", "CANCEL notif7");
							}
						NotificationManager mNotificationManager = (NotificationManager) SoftPhoneApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
						if (mNotificationManager != null) {
								mNotificationManager.cancel(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID);
						}
						if (bRinging) {
								if (softphoneAppDialog != null) {
										if (softphoneAppDialog.mediaPlayer != null) {
												try {
														softphoneAppDialog.mediasem.acquire();
														softphoneAppDialog.mediaPlayer.stop();
														softphoneAppDialog.mediaPlayer.release();
														softphoneAppDialog.mediaPlayer = null;
														softphoneAppDialog.mediasem.release();
												} catch (InterruptedException e) {
														Log.e(TAG, "ignored exception");
												}
										}
										if (SoftphoneDialog.vibrateManager != null) {
												SoftphoneDialog.vibrateManager.cancel();
										}
										bRinging = false;
								} else {
										Log.e(TAG, "softphoneAppDialog is NULL");
										bRingFail = true;
								}
								getAppContext().hideNotification();
								bNotifIncomfire = false;
						}
        } else {
				Log.e(TAG, "Unhandled MyBroadcastReceiver " + intentAction);
			}
		}
	}

	/**
	 * Runs on every preference write. Its steps run in order: consume suppress flags, skip keys
	 * that need no reaction, raise CLI/DND pending flags, clamp dna_time, and then (only with an
	 * activity present) refresh the DIV, DNA, DOB or general settings.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (bLog) {
			Log.e(TAG, "onSharedPreferenceChanged " +  key);
		}

		// Each suppress flag is consumed once by the write it was raised for. For example,
		// setDND(true, true) raises bSuppressDNDSettings and writes DND, and this check clears the
		// flag and returns without setting bSetDND. With bSuppress false, the write reaches the
		// DND branch below. The setters raise a flag only when they actually write, so no flag is
		// left waiting.
		if (SoftPhoneActivity.bSuppressCLISettings && key.compareTo("CLI") == 0) {
			SoftPhoneActivity.bSuppressCLISettings = false;
			return;
		}
		if (SoftPhoneActivity.bSuppressDNDSettings && key.compareTo("DND") == 0) {
			SoftPhoneActivity.bSuppressDNDSettings = false;
			return;
		}
		if (SoftPhoneActivity.bSuppressDIVSettings && key.compareTo("div_setting") == 0) {
			SoftPhoneActivity.bSuppressDIVSettings = false;
			return;
		}
		if (SoftPhoneActivity.bSuppressDIVDestSettings && key.compareTo("div_dest") == 0) {
			SoftPhoneActivity.bSuppressDIVDestSettings = false;
			return;
		}
		if (SoftPhoneActivity.bSuppressDNATimeSettings && key.compareTo("dna_time") == 0) {
			SoftPhoneActivity.bSuppressDNATimeSettings = false;
			return;
		}
		if (SoftPhoneActivity.bSuppressDNASettings && key.compareTo("dna_setting") == 0) {
			SoftPhoneActivity.bSuppressDNASettings = false;
			return;
		}
		if (SoftPhoneActivity.bSuppressDNADestSettings && key.compareTo("dna_dest") == 0) {
			SoftPhoneActivity.bSuppressDNADestSettings = false;
			return;
		}
		if (SoftPhoneActivity.bSuppressDOBSettings && key.compareTo("dob_setting") == 0) {
			SoftPhoneActivity.bSuppressDOBSettings = false;
			return;
		}
		if (SoftPhoneActivity.bSuppressDOBDestSettings && key.compareTo("dob_dest") == 0) {
			SoftPhoneActivity.bSuppressDOBDestSettings = false;
			return;
		}

		// These keys are read where they are used, so a change needs no refresh. They include the
		// keys onCreate and the simple setters write.
		if (key.compareTo("regpin") == 0 || key.compareTo("setupurl") == 0 ||
				key.compareTo("baseurl") == 0 || key.compareTo("settingsurl") == 0 ||
				key.compareTo("sessionurl") == 0 || key.compareTo("userurl") == 0 ||
				key.compareTo("ipaddrs1") == 0 || key.compareTo("ipaddrs2") == 0 ||
				key.compareTo("regname") == 0 || key.compareTo("regname2") == 0 ||
				key.compareTo("regpin") == 0 || key.compareTo("pbxname2") == 0 ||
				key.compareTo("blog") == 0 || key.compareTo("blog1") == 0 ||
				key.compareTo("blog2") == 0 || key.compareTo("blog3") == 0 ||
				key.compareTo("blog4") == 0 || key.compareTo("blog5") == 0 ||
				key.compareTo("blog8") == 0 || key.compareTo("blog9") == 0 ||
				key.compareTo("resCount") == 0 || key.compareTo("jitterMin") == 0 ||
				key.compareTo("jitterMinWiFi") == 0 || key.compareTo("iecholevel") == 0 ||
				key.compareTo("Encrypt") == 0 || key.compareTo("SwapMode") == 0 ||
				key.compareTo("lChatTime") == 0 || key.compareTo("notifnum") == 0 ||
				key.compareTo("lastver") == 0 || key.compareTo("mds_registration_id") == 0 ||
				key.compareTo("ringTonePref") == 0 || key.compareTo("BlueEnabled01") == 0 ||
				key.compareTo("aecId01") == 0 || key.compareTo("aecspkrId01") == 0 ||
				key.compareTo("aeclevelId01") == 0 || key.compareTo("adv_setting") == 0 ||
				key.compareTo("agcId02") == 0 || key.compareTo("lineaccess") == 0 ||
                key.compareTo("implicit") == 0 || key.compareTo("xtraCliId") == 0 ||
				key.compareTo("batt2chk") == 0 || key.compareTo("chatsupport") == 0) {
		    return;			// don't need to update simple changes
		}
		// CLI and DND only set pending flags in SoftphoneDialog and return, so they need no
		// activity.
		if (key.compareTo("CLI") == 0) {
            SoftphoneDialog.bSetCLI = true;
			return;
		}
		if (key.compareTo("DND") == 0) {
            SoftphoneDialog.bSetDND = true;
			return;
		}
		// Keeps dna_time between 5 and 180, with 30 used when it cannot be parsed. For example,
		// "200" is rewritten as "180" and "abc" as "30". setDNATime writes with bSuppress false,
		// so the corrected value comes back through this method. This call also carries on to the
		// dna_ branch below.
		if (key.compareTo("dna_time") == 0) {
			int iDNATime = 30;
			String sDNATime = getDNATime();
			try {
				iDNATime = Integer.parseInt(sDNATime);
			} catch (Exception E) {
				Log.e(TAG, "caught integer exception");
				iDNATime = 30;
				setDNATime("30", false);
			}
			if (iDNATime < 5) {
				setDNATime("5", false);
			} else if (iDNATime > 180) {
				setDNATime("180", false);
			}
		}
		// The div/dna/dob pending flags below are set only when an activity is registered to apply
		// them.
		if (softphoneAppActivity == null) {
			return;
		}
		// The setting and destination keys (and, for DNA, the time) trigger an update, since a new
		// setting may keep the same destination text. The typed *_number keys stop here.
		if (key.startsWith("div_")) {
			if (key.startsWith("div_d") || key.startsWith("div_s")) {
                SoftphoneDialog.bSetDivSettings = true;
				softphoneAppActivity.divSettings();
			}
			return ;
		}
		if (key.startsWith("dna_")) {
			if ((key.startsWith("dna_d")) || (key.startsWith("dna_t")) || (key.startsWith("dna_s"))) {
                SoftphoneDialog.bSetDnaSettings = true;
				softphoneAppActivity.dnaSettings();
			}
			return ;
		}
		if (key.startsWith("dob_")) {
			if (key.startsWith("dob_d") || key.startsWith("dob_s")) {
                SoftphoneDialog.bSetDobSettings = true;
				softphoneAppActivity.dobSettings();
			}
			return ;
		}
		// Keys starting with "default" do not refresh anything. Every other key not handled above
		// falls through to genSettings.
		if (key.startsWith("default")) {
			return ;
		}
		softphoneAppActivity.genSettings();
	}

	public SharedPreferences getPrefs() {
		return (prefs);
	}

	/**
	 * Null until onCreate has run.
	 */
	public static SoftPhoneApplication getAppContext() {
		return appContext;
	}
	
	/**
	 * Each simple setter writes one key with apply, which updates the in-memory preferences at
	 * once and writes to disk later. Their keys are in the listener's early-return list, so they
	 * trigger no refresh.
	 */
	public void setIpAddr1(String ip1) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("ipaddrs1", ip1);
		editor.apply();
	}
		
	public void setIpAddr2(String ip2) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("ipaddrs2", ip2);
		editor.apply();
	}
		
	public void setRegName(String reg1) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("regname", reg1);
		editor.apply();
	}

	public void setRegName2(String reg2) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("regname2", reg2);
		editor.apply();
	}

	public void setRegPin(String pin) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("regpin", pin);
		editor.apply();
	}
		
	public void setPbxName2(String name) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pbxname2", name);
		editor.apply();
	}

	/**
	 * An empty string removes the key, so getSetupUrl falls back to its built-in default rather
	 * than returning "". The other URL setters below work the same way.
	 */
	public void setSetupUrl(String setup) {
		SharedPreferences.Editor editor = prefs.edit();
		if (setup.length() == 0) {
			editor.remove("setupurl");
		} else {
			editor.putString("setupurl", setup);
		}
		editor.apply();
	}
	
	public String getSetupUrl() {
		return prefs.getString("setupurl", "https://setup.example");
	}

	public void setBaseUrl(String base) {
		SharedPreferences.Editor editor = prefs.edit();
		if (base.length() == 0) {
			editor.remove("baseurl");
		} else {
			editor.putString("baseurl", base);
		}
		editor.apply();
	}
	
	public String getBaseUrl() {
		return prefs.getString("baseurl", "https://provisioning.example");
	}

	public void setSettingsUrl(String settings) {
		SharedPreferences.Editor editor = prefs.edit();
		if (settings.length() == 0) {
			editor.remove("settingsurl");
		} else {
			editor.putString("settingsurl", settings);
		}
		editor.apply();
	}
	
	public String getSettingsUrl() {
		return prefs.getString("settingsurl", "https://provisioning.example/test/gate");
	}

	public void setAuthSessionUrl(String session) {
		SharedPreferences.Editor editor = prefs.edit();
		if (session.length() == 0) {
			editor.remove("sessionurl");
		} else {
			editor.putString("sessionurl", session);
		}
		editor.apply();
	}
	
	public String getAuthSessionUrl() {
		return prefs.getString("sessionurl", "https://provisioning.example/test/v1/auth/key");
	}

	public void setAuthUserUrl(String user) {
		SharedPreferences.Editor editor = prefs.edit();
		if (user.length() == 0) {
			editor.remove("userurl");
		} else {
			editor.putString("userurl", user);
		}
		editor.apply();
	}
	
	public String getAuthUserUrl() {
		return prefs.getString("userurl", "https://provisioning.example/test/v1/auth/supply");
	}

	/**
	 * The address, name, PIN and PBX getters return "" when the key is unset.
	 */
	public String getIpAddr1() {
		return prefs.getString("ipaddrs1", "");
	}

	public String getIpAddr2() {
		return prefs.getString("ipaddrs2", "");
	}

	public String getRegName() {
		return prefs.getString("regname", "");
	}

	public String getRegName2() {
		return prefs.getString("regname2", "");
	}

	public String getRegPin() {
		return prefs.getString("regpin", "");
	}

	public String getPbxName2() {
		return prefs.getString("pbxname2", "");
	}

	public String getRingDest2() {
		return prefs.getString("ringdest2", "");
	}

	/**
	 * Loads the log flags and Bluetooth switch into the static fields. It must run after prefs is
	 * assigned in onCreate.
	 */
	public void getStartupPref() {
		bLog = prefs.getBoolean("blog", true);
		bLog1 = prefs.getBoolean("blog1", false);
		bLog2 = prefs.getBoolean("blog2", false);
		bLog3 = prefs.getBoolean("blog3", false);
		bLog4 = prefs.getBoolean("blog4", false);
		bLog5 = prefs.getBoolean("blog5", false);
		bLog8 = prefs.getBoolean("blog8", false);
		bLog9 = prefs.getBoolean("blog9", false);
		bRtpLog = bLog;
		bBlueEnabled = getBlueEnabled();
	}

	/**
	 * Returns false without reading the preference unless SoftPhoneActivity.bSamsung is set.
	 * Otherwise an unset preference reads as true.
	 */
	public boolean getBatt2Chk() {
		if (!SoftPhoneActivity.bSamsung) {
			return false;
		}

		return prefs.getBoolean("batt2chk", true);
	}

	public void setBatt2Chk(boolean set) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("batt2chk", set);
		editor.apply();
	}

	public boolean getChatSupport() {
		return prefs.getBoolean("chatsupport", false);
	}

	public void setChatSupport(boolean set) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("chatsupport", set);
		editor.apply();
	}

	public SoftphoneDialog getDialog() {
		return (softphoneAppDialog);
	}

	/**
	 * Static, unlike setDialog, so the activity can register or clear itself without the
	 * Application instance.
	 */
	public static void setActivity(SoftPhoneActivity act) {
		softphoneAppActivity = act;
	}
	
	/**
	 * Completes a ring stop deferred by MyBroadcastReceiver. When the receiver found no dialog it
	 * set bRingFail, and here the flag is cleared and the new dialog's player is stopped under
	 * mediasem.
	 */
	public void setDialog(SoftphoneDialog dialog) {
		softphoneAppDialog = dialog;
		Log.e(TAG, "softphoneAppDialog init");
		if (bRingFail) {
			bRingFail = false;
			Log.e(TAG, "vRingFail");
			softphoneAppDialog.DBG_LOG("vRingFail");
			if (softphoneAppDialog.mediaPlayer != null) {
				try {
					softphoneAppDialog.mediasem.acquire();
					softphoneAppDialog.mediaPlayer.stop();
					softphoneAppDialog.mediaPlayer.release();
					softphoneAppDialog.mediaPlayer = null;
					softphoneAppDialog.mediasem.release();
				} catch (InterruptedException e) {
					Log.e(TAG, "setDialog exception");
				}
			}
		}
	}
	
	/**
	 * Null until setAppVersion is called.
	 */
	public String getAppVersion() {
		return (appVersion);
	}
	
	public void setAppVersion(String aVers) {
		appVersion = aVers;
	}

	/**
	 * The string resource of that name, so a distributor's resources can brand it. A name with no
	 * resource is returned as it is.
	 */
	public String getDistributorString(String sName) {
		int iId = getResources().getIdentifier(sName, "string", getPackageName());
		return (iId != 0) ? getResources().getString(iId) : sName;
	}
	
	/**
	 * A value loaded into SoftphoneDialog takes precedence. Null falls back to the string
	 * resource. The national, country and area getters work the same way.
	 */
	public String getInternationalCode() {
		if (SoftphoneDialog.sInternational == null) {
			return (res.getString(R.string.mds_international_access_code));
		}
		return (SoftphoneDialog.sInternational);
	}
	
	public String getNationalCode() {
		if (SoftphoneDialog.sNational == null) {
			return (res.getString(R.string.mds_national_access_code));
		}
		return (SoftphoneDialog.sNational);
	}
	
	public String getCountryCode() {
		if (SoftphoneDialog.sCountry == null) {
			return (res.getString(R.string.mds_country_code));
		}
		return (SoftphoneDialog.sCountry);
	}
	
	public String getAreaCode() {
		if (SoftphoneDialog.sArea == null) {
			return (res.getString(R.string.mds_area_code));
		}
		return (SoftphoneDialog.sArea);
	}

	public void setLineAccessCode(String acc) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("lineaccess", acc);
		editor.apply();
	}

	/**
	 * An unset key falls back to the line access code from the string resource.
	 */
	public String getLineAccessCode() {
		return (prefs.getString("lineaccess", res.getString(R.string.mds_line_access_code)));
	}

	public void setImplicitDial(boolean set) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("implicit", set);
		editor.apply();
	}

	public boolean getImplicitDial() {
			return (prefs.getBoolean("implicit", false));
	}

	/**
	 * Writes only the fields that change, and raises each field's suppress flag only with its own
	 * write, so each flag matches exactly one listener callback. The two applies are separate, so
	 * changing both fields gives two callbacks. bFWD follows the destination only with no
	 * group-mode number or in dubline group mode, where "disabled" clears it.
	 */
	public void setDIVpref(String setting, String dest, boolean bSuppress) {
		if (bLog2 || bLog4) {
				Log.e(TAG, "setDIV " + setting + " " + dest + " " +  SoftphoneDialog.sGroupModeNumber);
		}
	    SharedPreferences.Editor editor = prefs.edit();
		if (!getDIVSetting().equals(setting)) {
				SoftPhoneActivity.bSuppressDIVSettings = bSuppress;
				editor.putString("div_setting", setting);
				editor.apply();
		}
		if (!getDIVDest().equals(dest)) {
			SoftPhoneActivity.bSuppressDIVDestSettings = bSuppress;
			editor.putString("div_dest", dest);
			editor.apply();
		}
		if ((SoftphoneDialog.sGroupModeNumber == null) || SoftphoneDialog.bDublineGroupMode) {
				if (dest.equals("disabled")) {
						bFWD = false;
				} else {
						bFWD = true;
				}
		}
		return;
	}

	public String getDIVSetting() {
		return (prefs.getString("div_setting", "0"));
	}

	public String getDIVDest() {
		return (prefs.getString("div_dest", "disabled"));
	}

	/**
	 * Same as setDIVpref, but it never touches bFWD.
	 */
	public void setDNApref(String setting, String dest, boolean bSuppress) {
		if (bLog2 || bLog4) {
				Log.e(TAG, "setDNApref " + setting + " " + dest + " " +  SoftphoneDialog.sGroupModeNumber);
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (!getDNASetting().equals(setting)) {
				SoftPhoneActivity.bSuppressDNASettings = bSuppress;
				editor.putString("dna_setting", setting);
				editor.apply();
		}
		if (!getDNADest().equals(dest)) {
			SoftPhoneActivity.bSuppressDNADestSettings = bSuppress;
			editor.putString("dna_dest", dest);
			editor.apply();
		}
		return;
	}

	/**
	 * Writes only when the value differs. The listener's clamp therefore does not loop, because
	 * the clamped value passes on the second pass and is not rewritten. For example, "3" is
	 * rewritten once as "5".
	 */
	public void setDNATime(String time, boolean bSuppress) {
		if (bLog2 || bLog4) {
				Log.e(TAG, "setDNATime " + time + " " +  SoftphoneDialog.sGroupModeNumber);
		}
		if (!getDNATime().equals(time)) {
			SoftPhoneActivity.bSuppressDNATimeSettings = bSuppress;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("dna_time", time);
			editor.apply();
		}
		return;
	}

	public String getDNASetting() {
		return (prefs.getString("dna_setting", "0"));
	}

	public String getDNADest() {
		return (prefs.getString("dna_dest", "Disabled"));
	}

	public String getDNATime() {
		return (prefs.getString("dna_time", "30"));
	}

	public void setDOBpref(String setting, String dest, boolean bSuppress) {
		if (bLog2 || bLog4) {
				Log.e(TAG, "setDOBpref " + setting + " " + dest + " " +  SoftphoneDialog.sGroupModeNumber);
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (!getDOBSetting().equals(setting)) {
				SoftPhoneActivity.bSuppressDOBSettings = bSuppress;
				editor.putString("dob_setting", setting);
				editor.apply();
		}
		if (!getDOBDest().equals(dest)) {
			SoftPhoneActivity.bSuppressDOBDestSettings = bSuppress;
			editor.putString("dob_dest", dest);
			editor.apply();
		}
		return;
	}

	public String getDOBSetting() {
		return (prefs.getString("dob_setting", "0"));
	}

	public String getDOBDest() {
		return (prefs.getString("dob_dest", "Disabled"));
	}

	/**
	 * An unset key falls back to the boolean resource default.
	 */
	public boolean getXtraCli() {
		return (prefs.getBoolean("xtraCliId", getResources().getBoolean(R.bool.xtraCli_default)));
	}

	/**
	 * Saves all eight log flags in one apply. Their keys are in the listener's early-return list.
	 */
	public void setLoggingPref() {
	    SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("blog", bLog);
		editor.putBoolean("blog1", bLog1);
		editor.putBoolean("blog2", bLog2);
		editor.putBoolean("blog3", bLog3);
		editor.putBoolean("blog4", bLog4);
		editor.putBoolean("blog5", bLog5);
		editor.putBoolean("blog8", bLog8);
		editor.putBoolean("blog9", bLog9);
		editor.apply();
		return;
	}

	/**
	 * Writes and raises the suppress flag only when the value changes, because an equal write
	 * would bring no callback to consume the flag.
	 */
	public void setCLI(boolean CLI, boolean bSuppress) {
		if (getCLI() != CLI) {
				SoftPhoneActivity.bSuppressCLISettings = bSuppress;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("CLI", CLI);
				editor.apply();
		}
	}

	public boolean getCLI() {
		return (prefs.getBoolean("CLI", true));
	}

	/**
	 * Also mirrors the new value into bDND. getDND refreshes bDND from the preference each time it
	 * is called.
	 */
	public void setDND(boolean DND, boolean bSuppress) {
		if (getDND() != DND) {
				bDND = DND;
				SoftPhoneActivity.bSuppressDNDSettings = bSuppress;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("DND", DND);
				editor.apply();
		}
	}

	public boolean getDND() {
		bDND = prefs.getBoolean("DND", false);
		return (bDND);
	}

	public void setRingTone(String ringtone) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("ringTonePref", ringtone);
		editor.apply();
	}

	/**
	 * Defaults to ringUriPath, which is null before onCreate builds it.
	 */
	public String getRingTone() {
		return (prefs.getString("ringTonePref", ringUriPath));
	}

	/**
	 * Only the preference changes here. The static ringNotifNum and the channels stay as they are
	 * until other code updates them.
	 */
	public void setRingNotifNum(int num) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("notifnum", num);
		editor.apply();
	}

	public void setResCounter(int resCount) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("resCount", resCount);
		editor.apply();
	}

	public int getResCounter() {
		return (prefs.getInt("resCount", 0));
}

	public void setEncrypt(boolean Encrypt) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("Encrypt", Encrypt);
		editor.apply();
	}

	/**
	 * An unset key reads as true, which matches bIsEncrypt's initial value.
	 */
	public boolean getEncrypt() {
		 return (prefs.getBoolean("Encrypt", true));
	}

	public void setSwapMode(int swapmode) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("SwapMode", swapmode);
		editor.apply();
	}

	public int getSwapMode() {
		return (prefs.getInt("SwapMode", 0));
	}

	public void setJitterMin(int jitterMin) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("jitterMin", jitterMin);
		editor.apply();
	}

	public void setBlueEnabled(boolean bEnable) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("BlueEnabled01", bEnable);
		editor.apply();
	}

	public boolean getBlueEnabled() {
		return (prefs.getBoolean("BlueEnabled01", true));
	}

	/**
	 * Starts ActiveCallService by class name with title and text extras. The title comes through
	 * getDistributorString. startService throws IllegalStateException when the platform refuses a
	 * background start, and that is only logged.
	 */
	public void showNotification(String text) {
		String title = getAppContext().getDistributorString("app_name");
		try {
			Intent notiIntent = new Intent();
			notiIntent.setClassName(getPackageName(), "com.elronix.softphonelib.ActiveCallService");
			notiIntent.putExtra("contentTitle", title);
			notiIntent.putExtra("contentText", text);
			startService(notiIntent);
		} catch (java.lang.IllegalStateException e) {
			Log.e(TAG, "showNotif fail " + e);
		}
	}
	
	public void hideNotification() {
		try {
			Intent notiIntent = new Intent();
			notiIntent.setClassName(getPackageName(), "com.elronix.softphonelib.ActiveCallService");
			stopService(notiIntent);
		} catch (java.lang.IllegalStateException e) {
			Log.e(TAG, "hideNotif fail " + e);
		}
	}

	/**
	 * Returns true at once if already started. startServ is set only after startService succeeds,
	 * so a refused start returns false and can be tried again.
	 */
	public boolean startPhoneService() {
		if (!startServ) {
			try {
				Log.e(TAG, "startSvc");
				Intent phoneSvcIntent = new Intent();
				phoneSvcIntent.setClassName(getPackageName(), "com.elronix.softphonelib.SoftPhoneService");
				startService(phoneSvcIntent);
			} catch(IllegalStateException e) {
				Log.e(TAG, "Service Start Fail " + e);
				return(false);
			}
			startServ = true;
		}
		return (true);
	}

	/**
	 * Acts only after a successful startPhoneService. The flag is cleared before stopService.
	 */
	public void stopPhoneService() {
		if (startServ) {
			startServ = false;
			Log.e(TAG, "stopSvc");
			Intent phoneSvcIntent = new Intent();
			phoneSvcIntent.setClassName(getPackageName(), "com.elronix.softphonelib.SoftPhoneService");
			stopService(phoneSvcIntent);
		}
	}

	/**
	 * The first call picks the log file, choosing debugapp.log when registration_debug is set and
	 * softapp.log otherwise, then opens it in append mode and keeps the writer open. If opening
	 * fails, the call returns and the next call tries again. Each line is numbered from iLog and
	 * flushed at once, for example "1: VERSION UPDATE 0 41".
	 */
	public void DBG_LOG(String logText) {

		if (lfpApp == null) {
			if (registration_debug != 0) {
				lfpApp = new File(getAppContext().getFilesDir(), "debugapp.log");
			} else {
				lfpApp = new File(getAppContext().getFilesDir(), "softapp.log");
			}
		}
		if (lfpApp == null) {
			Log.e(TAG, "softact.log failed failed");
			return;
		}
		if (recvlogfileApp == null) {
			try {
				recvlogfileApp = new BufferedWriter(new FileWriter(lfpApp, true));
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		if (recvlogfileApp != null) {
			try {
				iLog++;
				recvlogfileApp.write(iLog + ": " + logText + "\n");
				recvlogfileApp.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes the contacts cache and clears the dialog's file contacts, then the chat caches.
	 * File.delete returns false rather than throwing when the file is missing.
	 */
	public void delete_cache() {
		try {
			File delFile = new File(getFilesDir(), contactsFile);
			delFile.delete();
			SoftphoneDialog.clearFileContacts();
		} catch (Exception e) {
		}
		delete_chat_cache();
	}

	/**
	 * Removes the chats and members files and empties fChatConvs. Each step has its own try, so a
	 * failure in the first does not skip the second.
	 */
	public void delete_chat_cache() {
		try {
			File delFile = new File(getAppContext().getFilesDir(), chatsFile);
			delFile.delete();
		} catch (Exception e) {
		}
		try {
			File delFile = new File(getAppContext().getFilesDir(), membersFile);
			delFile.delete();
			fChatConvs.clear();
		} catch (Exception e) {
		}
				return;
	}

	/**
	 * Raised on every connectivity broadcast, whatever the network change was.
	 */
	private BroadcastReceiver mIRNetwork = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			SoftphoneDialog.bNetworkChange = true;
	 	}
	};
}
