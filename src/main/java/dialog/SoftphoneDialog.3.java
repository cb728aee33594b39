package dialog;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.text.format.Time;
import android.util.Log;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.SoftPhoneService;
import com.elronix.softphonelib.rtp.Session;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;

public class SoftphoneDialog implements RTP_actionListener,Commandable {
	
	int STATUS_MSG_NUMERIC_KEY;
	int STATUS_MSG_FUNCTION_KEY;
	int STATUS_MSG_MOUSE_KEY;
	int APP_SPECIFIC_KEY_PRESSED;
	
	public static boolean bCallActive;
	static boolean bRecvThreadEnable;
	static boolean bRecThreadEnable;
	public static boolean bRecThreadRunning;
	private boolean bSessionActive;
	static Thread recvThread;
	static Thread connectThread;
	static Thread contactsThread;
	static Thread wsThread;;
	static Thread recThread;
	
	static boolean bWSThreadEnable;
	static boolean bConnectThreadEnable;
	static boolean bContactsThreadEnable;
	static boolean isRunning;
	private SoftPhoneActivity softphoneDiaActivity;
	public Session rtpSession;
	public SoftPhoneService softphoneSvc;
	/**
	 * -1 means no current app has been selected yet.
	 */
	public static int iCurrentApp = -1;
	/**
	 * This gates all speaker and Bluetooth route changes. Each change clears it.
	 */
	public static boolean bAllow96;
	public static AudioManager mAudioManager;
	public static Vibrator vibrateManager;
	public static ToneGenerator mToneGen; 
	public static boolean bRetryConnection;
	
	public SendLogfileTask sendLogfileTimer;
	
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
		doCommand(72, null);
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
		case 72:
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
		case 95:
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
		case 96:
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
		case 104:
			dg[0] = (byte) APP_SPECIFIC_KEY_PRESSED;
			dg[1] = 5;
			break;
		case 105:
			dg[0] = (byte) APP_SPECIFIC_KEY_PRESSED;
			dg[1] = 6;
			break;
		case 106: {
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
		case 107:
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
		case 117:
			if (SoftPhoneActivity.mHandler != null && sendLogfileTimer != null) {
				// Removing first means repeated 117 commands restart the one-second delay instead
				// of queueing several runs.
				SoftPhoneActivity.mHandler.removeCallbacks(sendLogfileTimer);
				SoftPhoneActivity.mHandler.postDelayed(sendLogfileTimer, 1000L);
			}
			break;
		case 118:
			DOrestartStream();
			break;
		case 119:
			if (SoftPhoneActivity.apps != null
					&& SoftPhoneActivity.apps.GetState(iCurrentApp)!= 0) {
				SoftPhoneActivity.apps.SetQueued(iCurrentApp, false);
				// Stopping and then starting the ring restarts it after the app is taken out of
				// the queue.
				StartStopRing(false);
				StartStopRing(true);
			}
			break;
		case 120:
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
		case 121:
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
		case 122:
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
	
	}
