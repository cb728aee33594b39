package dialog;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;

import com.amibacom.phone.R;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.rtp.Session;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.Semaphore;

/**
 * Call and tone control for the softphone. Most call state is static, so every instance shares one
 * call, one tone player and one set of registration fields.
 */
public class SoftphoneDialog implements RTP_actionListener, Commandable {
    static ConnectivityManager connectivityManager;
    static NetworkInfo networkInfo;
    public static boolean bVoicemailCall = false;
    static boolean bErrCode = false;
    public static boolean bCallActive = false;
    public static boolean bRecThreadRunning = false;
    static boolean bRecThreadEnable = false;
    public static long chatTime = 0;
    public static String strSvrIp = null;
    public static AudioManager mAudioManager = null;
    static int MAX_REG_SIZE = 52;
    static String strRemoteIp;
    static byte payloadType;
    static int iTimeStampIncrement, iRTPStep;
    static boolean bRxOnly = false;
    static boolean bCanChangePayload = false;
    static String strSubnetMask;
    static String strName = null;
    static String strPin = null;
    public static ToneGenerator mToneGen;
    static int iRid;
    public static int iCurrentApp = -1;
    public Session rtpSession;
    private final AFDChangeListener afdChangeListener;
    Context context;
    int iDialState;
    private boolean bSessionActive;
    /**
     * -1 means audio focus is not held and 0 means it is held. It is only changed by the request
     * and abandon calls in this class.
     */
    private int iRequestAudioFocus = -1;
    private final String[] stateString;
    /**
     * Guards mediaPlayer. Take it before creating, stopping or releasing the player.
     */
    public final Semaphore mediasem;
    private final AudioTimerTask audioTimer;
    public MediaPlayer mediaPlayer;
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
                        mToneGen.startTone(43, 500);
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
                int requestAudioFocus = mAudioManager.requestAudioFocus(afdChangeListener, 0, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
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
        // unknown.
        if (strSvrIp == null) {
            msg[12] = 0;msg[13] = 0;msg[14] = 0;msg[15] = 0;
        }
        else
        {
            delimiters = strSvrIp.split(".");
            if (delimiters.length != 4) {
                msg[12] = 0;msg[13] = 0;msg[14] = 0;msg[15] = 0;
            }
            else for (int i = 0; i< delimiters.length; i++) msg[i  + 12] = Byte.decode(delimiters[i]);
        }
//  subnet mask
        delimiters = strSubnetMask.split(".");
        if (delimiters.length != 4)
        {
            msg[16] = (byte)128;msg[17] = (byte)128;msg[18] = (byte)128;msg[19] = 0;
        }
        else for (int i=0; i< delimiters.length; i++) msg[i + 16] = Byte.decode(delimiters[i]);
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
        String u = "https://" + SoftPhoneApplication.getAppContext().getIpAddr1() + "/portal.cgi/" + dts + num + "-" + fileName;
        if (SoftPhoneApplication.bLog2) Log.e("SoftphoneDialog", "URL :" + u);

        String boundary = "*****";
        DataOutputStream dataOutputStream;
        // Reads are capped at 1 MiB (1048576 bytes), sized by what the stream reports as
        // available.
        final int maxBufferSize = 1 * 1024 * 1024;
        try {
            fileInputStream = new FileInputStream(sourceFile);

            URL url = new URL(u);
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
                dataOutputStream.write(buffer, 0, chunkSize);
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
}
