package dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;

/**
 * Drives call audio: opens and closes the native streams, chooses input and output devices, holds
 * the playout ring buffer, and releases call wakelocks.
 */
public class SoftphoneDialog implements RTP_actionListener, Commandable {

    public static boolean bJitterPlay = false;
    /**
     * Device ids, where -1 means no such device; every routing choice below tests for -1 before
     * using one.
     */
    public static int audio1_in = -1;
    public static int audio1_out = -1;
    public static int audio2_in = -1;
    public static int audio2_out = -1;
    public static int blue_in = -1;
    public static int blue_out = -1;
    public static int head_out = -1;
    public static boolean bSendLog = false;
    public static boolean bAllow96;

    /**
     * Volatile so that counts written by the receive path are seen by other threads.
     */
    public static volatile long iRxPackets;
    public static long iRtpTXDPackets;
    public static volatile long iRtpRXDPackets;

    public static AudioManager mAudioManager = null;

    /**
     * Static, so one running or stopped state is shared by every instance; start and stop check it
     * to avoid double open or close.
     */
    static boolean bStreamsRunning = false;
    static int audioSessionId;
    static int dumpSendPackets;
    static int iRTPStep;
    static int iRangeCount;
    static long lTimeStamp;
    static int playErrCount;

    public static boolean bRecThreadRunning = false;

    // microphone buffer
    short[] inSoundBuf;

    // speaker ring buffer
    volatile short[][] outSoundBufs;
    volatile long[] outSoundSeqNum;
    volatile long[] outSoundTimeStamp;
    volatile short[] outSoundSil;
    /**
     * Slot count of the ring; it must be set before the first initOutBuffer call.
     */
    int iNumOutSoundBufs;
    /**
     * Write and read positions in the ring, plus the slot just behind the write position; all are
     * reset together in initOutBuffer.
     */
    volatile int outSoundInPtr;
    volatile int outSoundInPtrMinus1;
    volatile int outSoundOutPtr;

    volatile short[] outRange1Buf;
    volatile long outRange1SeqNum;
    volatile long outRange1TimeStamp;
    volatile short[] outRange2Buf;
    volatile long outRange2SeqNum;
    volatile long outRange2TimeStamp;

    long spkrTime0, spkrTime;
    long lastPlayTime0, lastPlayTime;
    long lastSendTime0, lastSendTime;
    long rtpRxTime, lastRtpRxTime;

    private SoftPhoneActivity softphoneDiaActivity;

    public int rtp_dump, rtp_early, rtp_late, rtp_skip, rtp_resync, rtp_full, rtp_ovr, spkr_drop, dry_drop;
    public int jPlay, jloPlay;
    public long thread_max;

    Context context;
    // AudioRecord
    AudioRecord audioRecord;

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
        if (Build.VERSION.SDK_INT < 28) {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
            int audioBufSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Double the platform minimum buffer, at 8 kHz mono 16-bit PCM from the
            // voice-communication source.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, audioBufSize * 2);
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
        if (SoftPhoneActivity.bSamsung && Build.VERSION.SDK_INT < 29) {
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
            AcousticEchoCanceler aec = AcousticEchoCanceler.create(audioSessionId);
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
        if (Build.VERSION.SDK_INT < 28) {
            try {
                audioRecord.startRecording();
            } catch (Exception e) {
                e.printStackTrace();
                DBG_LOG("audioRecord start FAILURE");
                Log.e("SoftphoneDialog", "audioRecord start FAILURE");
                return;
            }

            // startRecording can return without throwing and still not be recording, so the state
            // is checked again. On failure startStreams is never called.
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

}
