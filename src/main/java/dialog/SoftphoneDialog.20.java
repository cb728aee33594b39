package dialog;
import android.media.AudioManager;
import android.util.Log;
import com.elronix.softphonelib.RecentCall;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class SoftphoneDialog implements RTP_actionListener, Commandable
{
	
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
	
	
	private class WSThread implements Runnable
	{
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
	
	
	private class ConnectThread implements Runnable
	{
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
	
	
	private class StopPathTimerTask extends TimerTask
	{
		public void run ()
		{
			// The call is stopped before the audio mode returns to normal and the loudspeaker is
			// switched off.
			stopRecReal ();
			terminateCall ();
			
			if (mAudioManager != null)
			{
				mAudioManager.setMode (AudioManager.MODE_NORMAL);
				if (SoftPhoneApplication.bLog)
				{
					Log.e ("SoftphoneDialog", "AudioManager.NORMALb");
					DBG_LOG ("AudioManager.NORMALb");
				}
			}
			
			if (SoftPhoneActivity.bLoudspeaker)
			{
				if (mAudioManager != null)
					mAudioManager.setSpeakerphoneOn (false);
				SoftPhoneActivity.setLoudspeaker (false);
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
	
	
	static Thread recvThread;
	public static SocketChannel pbxSocketChannel;
	
	public static boolean bPbxSocketConnected = false;
	public static boolean bRetryConnection = false;
	public static AudioManager mAudioManager;
	/**
	 * Single permit, fair ordering.
	 */
	public static Semaphore recentsem = new Semaphore (1, true);
	
	static boolean isRunning = false;
	
	private SoftPhoneActivity softphoneDiaActivity;
	
	private final AFDChangeListener afdChangeListener;
	/**
	 * -1 until set, so focus loss triggers no new request.
	 */
	private int iRequestAudioFocus = -1;
	
}
