package dialog;

import Helper.ChatEdit;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import java.io.IOException;
import java.util.concurrent.Semaphore;

/**
 * Holds the call and ringing state in static fields that every instance shares, and reports status
 * back as two-byte messages whose first byte is a message kind.
 */
public class SoftphoneDialog implements RTP_actionListener, Commandable
{
	private SoftPhoneActivity softphoneDiaActivity;

	public static boolean bCallActive;
	static byte payloadType;
	static int iTimeStampIncrement;
	static int iRTPStep;
	static boolean bRxOnly;
	static boolean bCanChangePayload;

	public static NotificationManager mNotificationManager;
	public static AudioManager mAudioManager;
	public static ToneGenerator mToneGen;
	public static Vibrator vibrateManager;
	public MediaPlayer mediaPlayer;
	public final Semaphore ringersem;
	public final Semaphore mediasem;
	private int iRequestAudioFocus = -1;
	private final AFDChangeListener afdChangeListener;

	public static long iRtpTXDPackets;
	public static volatile long iRtpRXDPackets;
	public static int iCurrentApp = -1;
	public static long chatTime;

	private final String[] stateString;

	int STATUS_MSG_MOUSE_KEY;
	Context context;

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
	
}
