package dialog;
import android.content.ContentValues;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;
import android.util.Log;
import com.google.gson.JsonParser;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.SoftPhoneService;
import com.elronix.softphonelib.UsersProvider;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * Static state is shared by every instance. The contacts lists, the f lists and the thread handles
 * belong to the class, not to one dialog.
 */
public class SoftphoneDialog implements RTP_actionListener, Commandable {

    public SoftPhoneService softphoneSvc;
    private SoftPhoneActivity softphoneDiaActivity;

    public static AudioManager mAudioManager = null;

    public static int blue_in = -1;
    public static int blue_out = -1;

    public static boolean bAllow96;
    static int playErrCount = 0;

    public static boolean bInternalChangeDB = false;
    public static boolean bInternalChangeIdx = false;
    public static boolean bUsersChange = false;

    public static volatile long iRxPackets = 0;
    public static int iHeartBeatCount = 15;

    public static ArrayList<String> internalContactExtns;
    public static ArrayList<String> internalContactNames;
    public static ArrayList<String> internalContactIdx;
    public static ArrayList<String> internalContactType;
    public static ArrayList<String> internalContactPics;
    public static ArrayList<String> internalContactSelected;

    public static ArrayList<String> fInternalContactExtns;
    public static ArrayList<String> fInternalContactNames;
    public static ArrayList<String> fInternalContactIdx;
    public static ArrayList<String> fInternalContactType;
    public static ArrayList<String> fInternalContactPics;

    /**
     * The fair semaphore guards the internalContact lists, which are changed in step by index.
     */
    public static Semaphore contactsem = new Semaphore(1, true);

    public static int rx_good = 0;
    public static boolean bJitterPlay = false;

    /**
     * The outSound arrays form a ring of iNumOutSoundBufs slots indexed by outSoundInPtr and
     * outSoundOutPtr.
     */
    volatile short[] outSoundSil;
    volatile long[] outSoundTimeStamp;
    volatile long[] outSoundSeqNum;

    static boolean bConnectThreadEnable;
    static boolean bContactsThreadEnable;
    static boolean bRecThreadEnable;
    public static boolean bRecThreadRunning;
    static boolean bStreamsRunning;
    static boolean bWSThreadEnable;
    static Thread connectThread;
    static Thread contactsThread;
    static Thread wsThread;

    int iNumOutSoundBufs;
    volatile int outSoundInPtr;
    volatile int outSoundInPtrMinus1;
    volatile int outSoundOutPtr;
    long startThreadTime;
    long endThreadTime;
    long tweakThreadTime;
    long rtpRxTime;
    public int dry_drop;
    public int last_print_odiff;
    public int jloPlay;
    public long thread_max;
    AudioRecord audioRecord;
    private final Semaphore rtpsem;
    private final AudioTimerTask audioTimer;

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
                                internalContactNames.clear();
                                internalContactExtns.clear();
                                internalContactIdx.clear();
                                internalContactType.clear();
                                internalContactPics.clear();
                                internalContactSelected.clear();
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

    private class WSThread implements Runnable {
        int GETGROUP_AJAXID;
        int GETGROUPVMS_AJAXID;
        int GETGROUPDETAILS_AJAXID;
        int CLEARMISSED_AJAXID;
        int CHECKMISSED_AJAXID;
        int CHECKMISSED0a_AJAXID;
        int CHECKMISSED0b_AJAXID;
        int CHECKMISSED1_AJAXID;
        int CHECKMISSED2_AJAXID;
        int GETDELETE_AJAXID;
        int SETDIV_AJAXID;
        int SETDNA_AJAXID;
        int SETDOB_AJAXID;
        int SETDNATIME_AJAXID;
        int SETCLI_AJAXID;
        int GETCLI_AJAXID;
        int GETDNATIME_AJAXID;
        int GETDIV_AJAXID;
        int GETDNA_AJAXID;
        int GETDOB_AJAXID;
        int SETDND_AJAXID;
        int GETDND_AJAXID;
        int GETDIALCODES_AJAXID;
        int GETINTERNALADDRESS_AJAXID;
        int GETINTERNALVERIFY_AJAXID;
        int GETIMPLICITDIAL_AJAXID;
        int GETCONTACTS_AJAXID;
        int GETCONTACTS2_AJAXID;
        int GETSYSTEM_TZ_AJAXID;
        int GETSYSTEMDETAILS_AJAXID;
        int GETVERSION_AJAXID;

        int GET_MSN_AJAXID;
        int GETCHAT_AJAXID;
        int SENDCHAT_AJAXID;
        int STARTCHAT_AJAXID;
        int STOPCHAT_AJAXID;
        int GETCHATCOUNT_AJAXID;
        int GETCHATMEMBERS_AJAXID;
        int CREATECHAT_AJAXID;
        int DELCHAT_AJAXID;
        int READCHAT_AJAXID;
        int UPDATECHAT_AJAXID;

        int iExceptionCount = 0;
        int iWsConnCount = 0;
        boolean bWaitRx = false;
        int MAX_CONNECTING_COUNT;
        int grpIdxCount = 0;
        String sSplitJSON;
        long lChatCount;
        private JsonParser parser;

        public void run() {
            bWSThreadEnable = true;
            Log.e("SoftphoneDialog", "new WSThread");
            DBG_LOG("new WSThread");

            // Without wsConn the thread returns at once. Otherwise it only idles until
            // bWSThreadEnable is cleared.
            if (!SoftPhoneApplication.wsConn) {
                Log.e("SoftphoneDialog", "Not wsconn!");
            } else {
                while (bWSThreadEnable) {
                    try {
                        // The idle interval is 1.5 s below Honeycomb and 2 s otherwise.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                            Thread.sleep(1500);
                        else
                            Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.e("SoftphoneDialog", "exit WSThread");
            DBG_LOG("exit WSThread");
        }
    }

    long lastPlayTime = 0;
    long lastPlayTime0 = 0;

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
                    } catch (NullPointerException e1) {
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
                                } catch (NullPointerException e1) {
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
                SoftPhoneActivity.mHandler.postDelayed(audioTimer, 600);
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
                    long rem_time2 = rem_time - (rem_timeMS * 1000000);
                    Thread.sleep(rem_timeMS, (int) rem_time2);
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
}
