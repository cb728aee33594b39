package dialog;

import android.app.KeyguardManager;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.amibacom.phone.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.SoftPhoneService;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import java.nio.charset.StandardCharsets;

public class SoftphoneDialog implements RTP_actionListener, Commandable {

    public static boolean bRegistered = false;
    public static boolean bMuteN = false;
    public static int appearance_EMPTY = -1;
    public static int appearance_BLANK = -2;
    public static int iCurrentApp = -1;
    public static boolean bHoldChange = false;
    public static AudioManager mAudioManager = null;
    public static int iHeartBeatCount = 15; // heartbeat countdown
    public static boolean bHeartBeatLock = false;
    public static boolean bInSettings = false;
    public static boolean bSendLog = false;
    public static boolean bVoicemailCall = false;
    public static boolean bCheckGroupVMs = false;
    static int iSendRTPPort;
    public int iMissedCalls;
    private long lVoiceMails;
    public SendLogfileTask sendLogfileTimer;
    Context context;
    private SoftPhoneActivity softphoneDiaActivity = null;
    public SoftPhoneService softphoneSvc = null;
    private final String[] stateString;
    byte[] partMsg;
    byte[] partEncMsg;
    private static boolean bOldActivityActive;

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

                    case 99: // CMD_MSG_REGISTRATION_RESP
                        {
                            if (SoftPhoneApplication.bLog2) Log.e("SoftphoneDialog", "CMD_MSG_REGISTRATION_RESP");
                            int temp = buf[ii + 2];
                            switch (temp) {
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

                    case 18: { // CMD_MSG_UPDATE_LCD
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

                    case 49: { // CMD_MSG_START_STOP_RING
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
                                            doCommand(16, null);
                                            SoftPhoneApplication.bStartupAnswer = false;
                                        }
                                        else if (SoftPhoneApplication.bStartupDecline) {
                                            doCommand(18, null);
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
                                    doCommand(18, null);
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

                    case 96: { // CMD_MSG_ACTIVATE_VOICE_PATH_SERVER
                        if (SoftPhoneApplication.bLog) Log.e("SoftphoneDialog", "CMD_MSG_ACTIVATE_VOICE_PATH_SERVER");
                        byte[] b = new byte[cmdLen];
                        for (int jj = 0; jj < cmdLen; jj++) b[jj] = buf[ii + jj];
                        if (!startStopAudio(b))
                            DBG_LOG("startStopAudio failed");
                    }
                    break;

                    case 81: { // CMD_MSG_START_STOP_TONE
                        if (SoftPhoneApplication.bLog2) Log.e("SoftphoneDialog", "CMD_MSG_START_STOP_TONE");
                        byte[] b = new byte[cmdLen];
                        for (int jj = 0; jj < cmdLen; jj++) b[jj] = buf[ii + jj];
                        StartStopTone(b[2]);
                    }
                    break;

                    case 98: { // CMD_MSG_ACTIVATE_VOICE_PATH_REMOTE
                        if (SoftPhoneApplication.bLog) Log.e("SoftphoneDialog", "CMD_MSG_ACTIVATE_VOICE_PATH_REMOTE");
                        byte[] b = new byte[cmdLen];
                        for (int jj = 0; jj < cmdLen; jj++) b[jj] = buf[ii + jj];
                        if (startPeer2PeerChat(b) < 0)
                            DBG_LOG("startPeer2PeerChat failed");
                    }
                    break;

                    case 16: { // CMD_MSG_HEARTBEAT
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

                    case 28: { // CMD_MSG_HEARTBEAT_II
                        if (SoftPhoneApplication.bLog2) Log.e("SoftphoneDialog", "CMD_MSG_HEARTBEAT_II");
                        sendMsg(new byte[]{28, 4, buf[ii + 2], buf[ii + 3]});
                        break;
                    }

                    case 100: // CMD_MSG_SET_RTP_PORT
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

                    case 69: // CMD_MSG_MIC_MUTE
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
                        if (buf[ii + 5] != 0) lVoiceMails += ((buf[ii + 5] << 24) & 0xff & 0x7f000000);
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
                            if (buf[ii + 5] != 0) lChatNotifyCount += ((buf[ii + 5] << 24) & 0xff & 0x7f000000);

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
}
