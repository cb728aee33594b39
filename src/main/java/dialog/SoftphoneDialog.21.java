package dialog;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.amibacom.phone.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.SoftPhoneService;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;

public class SoftphoneDialog implements RTP_actionListener, Commandable {
    /**
     * One permit with fair FIFO ordering, held around socket teardown.
     */
    public static Semaphore connectsem = new Semaphore(1,true);
    private static boolean bOldActivityActive;
    public static boolean bHeartBeatLock = false;
    public static boolean bRetryConnection;
    public static boolean bReconnectConnection = false;
    public static boolean bPbxSocketConnected = false;
    public static SocketChannel pbxSocketChannel = null;
    public static boolean bDevDisplay;

    public static AudioManager mAudioManager = null;
    /**
     * Heartbeat budget in one-second passes. It is reset to 15 before each connect attempt.
     */
    public static int iHeartBeatCount = 15;

    public static boolean bNetworkChange=false;

    public static String strSvrIp=null;
    static int iServerActiveIp;
    public static boolean bShowAccountSettingWebpage = false;

    public static int token_send_state = 0;

    static Thread recvThread = null;
    static Socket pbxSocket = null;
    public static boolean bCallActive = false;
    public static boolean bVoicemailCall = false;

    public static boolean bInSettings = false;

    static boolean bConnectThreadEnable=false;
    static boolean bRecThreadEnable=false;

    public static ToneGenerator mToneGen = null;

    public static Vibrator vibrateManager = null;
    boolean bCacheUpdate = false;
    Context context;

    public static int iCurrentApp = -1;

    public static int iDataCount = 0;

    public static int maxTypeStr = 26;

    private SoftPhoneActivity softphoneDiaActivity;

    static int iTcpPort;

    static String strName = null;
    static String strPin = null;
    private int iRetransmits = 0;
    static boolean isRunning = false;

    private static String sAuthkey = null;
    public static String sUrl = null;
    public static String sUser = null;
    public static String sPin = null;
    public static String sUserName = null;
    public static String sUserNumber = null;

    private static String sSessionToken = null;
    public SoftPhoneService softphoneSvc;


    /**
     * Connection worker loop. It polls SoftPhoneActivity.iConnectionState and per state either
     * authenticates, idles, or runs a connect, heartbeat and teardown cycle until
     * bConnectThreadEnable is cleared.
     */
    private class ConnectThread implements Runnable {
        boolean bRes;
        int iCallState;
        int iLastCallState;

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
                            int i = sId.length();
                            strName = strName.concat(".");
                            strName = strName.concat(sId.substring(0, 2));
                            strName = strName.concat(sId.substring(i - 2, i));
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
                                if (SoftPhoneActivity.timerTask21 != null) doCommand(18, null);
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
                                        doCommand(18, null);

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
                                            for (int i1 = 0; i1 < devices.length; i1++) {
                                                AudioDeviceInfo dev = devices[i1];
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
                                            for (int i1 = 0; i1 < devices2.length; i1++) {
                                                AudioDeviceInfo dev = devices2[i1];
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
                            } catch (IOException i) {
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
    }

}
