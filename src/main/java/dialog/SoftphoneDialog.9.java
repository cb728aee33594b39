package dialog;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import com.amibacom.phone.R;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.rtp.Session;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class SoftphoneDialog implements RTP_actionListener, Commandable
{
    private boolean bSessionActive;		// indicates that we have an RTP session ongoing
	public static boolean bRetryConnection;
	private SoftPhoneActivity softphoneDiaActivity;
    private String rtpSessionIp;
    private int rtpSessionPort;
    public Session rtpSession;
    public static boolean bCallActive;
    public static boolean bRecThreadRunning;

    static int iCountRec;									// -- RTP packets rcvd this session
	public static volatile long iRtpRXDPackets;
	public static long iRtpTXDPackets;
    public static boolean iRxRestart;
    public static long chatTime;
    static int iSendRTPPort;
    static String strRemoteIp;
    public static String strSvrIp;
	static byte payloadType;
	public static int iCurrentApp = -1;						// Identifies the app to be updated in the display
	private int iRequestAudioFocus = -1;

	public int rtp_dump, rtp_early, rtp_late, rtp_skip, rtp_resync, rtp_full, rtp_ovr;
	public int spkr_drop, dry_drop;
	public int jPlay, jloPlay;
	public long thread_max;
	/**
	 * -1 means no Bluetooth input or output id is set.
	 */
	public static int blue_in = -1, blue_out = -1;

    static boolean bRecThreadEnable;
    static Thread recThread = null;
	private static File lfp = null;
	static BufferedWriter recvlogfile = null;
    private final AudioTimerTask audioTimer;
    private final StopPathTimerTask stopPathTimer;
    private final AFDChangeListener afdChangeListener;
    public static AudioManager mAudioManager;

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
            SoftphoneDialog.iRxRestart = true;
            bCallActive = true;
			return false;
		}
        SoftphoneDialog.iRxRestart = false;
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
			SoftPhoneActivity.mHandler.postDelayed(audioTimer, 600);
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
			if (cLen > 500 * 1024) {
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
}
