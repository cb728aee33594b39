package dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import com.amibacom.phone.R;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.SoftPhoneService;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;

public class SoftphoneDialog implements RTP_actionListener, Commandable {

	static Thread localApiThread = null;
    static Thread wsThread = null;


	private static String sSessionToken, sAuthkey;

	static Socket pbxSocket;

	public static boolean bLocalApiThreadRunning = false;

	public static AudioManager mAudioManager;
	public static NotificationManager mNotificationManager;

	static String strSubnetMask;

	public SoftPhoneService softphoneSvc;


	static int MAX_TKN_SIZE = 512;
	static int MAX_TX_SIZE = 61;
	static int MAX_ID_SIZE = 64;

	static public int token_send_state = 0;
	static public int token_length = 0;
	static public int token_ptr = 0;

	static public int iLastConnectMessage = 0;
	static public int iLastNonZeroConnectMessage = 0;
	Context context;

	static public boolean bRegistered = false;
	static public boolean bGoogleConnected = false;

	private SoftPhoneActivity softphoneDiaActivity;

	static int iConnectThreadCount = 0;

	static boolean bRingOnAllDevices;

	static byte payloadType;

	static int iTimeStampIncrement, iRTPStep, iSendRTPPort;


	static Thread contactsThread;
	static Thread connectThread;

	static public String sUser, sPin, sUrl;

	static public int iDataCount = 0;


	public void sendConnectionMessage(int iMessage) {
		if(SoftPhoneApplication.bLog) {
			Time now = new Time(Time.getCurrentTimezone());
			now.setToNow();
			String sDate = now.format("%c");


			String sDebug = "sendConnectionMessage " + iMessage + " " + sDate;
			DBG_LOG(sDebug);
			Log.e("SoftphoneDialog", sDebug);
		}
		byte cBuf[] = new byte[2];
		cBuf[0] = (byte)3;
		cBuf[1] = (byte)iMessage;
		switch(iMessage) {
			case(0):
			{
				if(SoftPhoneApplication.bLog) {
					DBG_LOG("starting connection to pbx");
					Log.e("SoftphoneDialog", "starting connection to pbx");
				}
			}
			break;
			case(1):
			{
				if(SoftPhoneApplication.bLog) {
					DBG_LOG("connected to pbx");
					Log.e("SoftphoneDialog", "connected to pbx");
				}
			}
			break;
			case(2):
			{
				if(SoftPhoneApplication.bLog) {
					DBG_LOG("no LAN connection");
					Log.e("SoftphoneDialog", "no LAN connection");
				}
			}
			break;
			case(3):
			{
				if(SoftPhoneApplication.bLog) {
					DBG_LOG("no data connection");
					Log.e("SoftphoneDialog", "no data connection");
				}

                if(SoftPhoneApplication.bActivityActive || SoftPhoneApplication.bFirstStart) {
                    // iDataCount counts failure reports while the activity is active or on first
                    // start. The notification only changes on the second report. Example: the
                    // first 3 gives a count of 1 and no change, the second gives 2 and
                    // notification 1, and later reports do nothing until a 7 resets the count.
                    if (iDataCount < 2) {
                        iDataCount++;
                        if (iDataCount >= 2) {
                            if (softphoneSvc != null)
                                softphoneSvc.changeNotification(1);

                            if(SoftPhoneActivity.iLastDisplay == R.layout.calling_waiting) {
                                SoftPhoneActivity.iLastDisplay = -1;
                                // Removing the callback first leaves at most one pending
                                // timerTask4 after it is rescheduled 120 ms later.
                                if (SoftPhoneActivity.mHandler != null && SoftPhoneActivity.timerTask4 != null) {
                                    SoftPhoneActivity.mHandler.removeCallbacks(SoftPhoneActivity.timerTask4);
                                    SoftPhoneActivity.mHandler.postDelayed(SoftPhoneActivity.timerTask4, 120);
                                }
                            }
                        }
                    }
                }
			}
			break;
			case(4):
			case(8):
			{
				if(SoftPhoneApplication.bLog) {
					DBG_LOG("failed to register to pbx");
					Log.e("SoftphoneDialog", "failed to register to pbx");
				}

                if(SoftPhoneApplication.bActivityActive || SoftPhoneApplication.bFirstStart) {
                    if (iDataCount < 2) {
                        iDataCount++;
                        if (iDataCount >= 2) {
                            if (softphoneSvc != null)
                                softphoneSvc.changeNotification(2);

                            if(SoftPhoneActivity.iLastDisplay == R.layout.calling_waiting) {
                                SoftPhoneActivity.iLastDisplay = -1;
                                if (SoftPhoneActivity.mHandler != null && SoftPhoneActivity.timerTask4 != null) {
                                    SoftPhoneActivity.mHandler.removeCallbacks(SoftPhoneActivity.timerTask4);
                                    SoftPhoneActivity.mHandler.postDelayed(SoftPhoneActivity.timerTask4, 120);
                                }
                            }
                        }
                    }
                }
			}
			break;
			case(7):
			{
				if(SoftPhoneApplication.bLog) {
					DBG_LOG("registered to pbx");
					Log.e("SoftphoneDialog", "registered to pbx");
				}
				if(SoftPhoneActivity.iConnectionState == 3)
					SoftPhoneActivity.iConnectionState = 4;

				// A successful registration re-arms the two-report threshold used by cases 3, 4
				// and 8.
				iDataCount = 0;

				if(softphoneSvc != null) {

					if(SoftPhoneActivity.apps != null) {
						if(SoftPhoneActivity.apps.GetAllStates(-1,0)) {
							softphoneSvc.scanDevices();
						}
					}
					softphoneSvc.changeNotification(0);
				}
			}
			break;
			default:
			{
				Log.e("SoftphoneDialog", "Invalid Connection State "+ iMessage);
			}
			break;
		}
		// The check reads the previous message before it is updated below. A 4 or 8 is itself
		// forwarded, but the message right after a 4, 8 or 9 is not.
		if(iLastConnectMessage != 4 && iLastConnectMessage != 8 && iLastConnectMessage != 9) {
			sendApiMsg(cBuf);
		}

		// Values of 10 and above are neither recorded nor able to lift the suppression above. A 0
		// (starting) never replaces the last non-zero message.
		if(iMessage < 10) {
			iLastConnectMessage = iMessage;
			if(iMessage != 0) {
				iLastNonZeroConnectMessage = iMessage;
			}
		}
	}


	public void autoConnect(AudioManager audioManager, NotificationManager notificationManager) {
		bRegistered = false;
		mAudioManager = audioManager;

		mNotificationManager = notificationManager;

		strSubnetMask = "255.255.255.0";

		bRingOnAllDevices = false;

		// The RTP parameters are reset to the same fixed values on every call.
		payloadType = (byte)8;

		iTimeStampIncrement = 160;
		iRTPStep = 160;
		iSendRTPPort = 50000;

		// Any earlier PBX socket is closed and dropped before a new connect thread starts. The
		// reference is cleared even if close throws.
		if (pbxSocket != null) {
			try {
				pbxSocket.close();
			} catch (Exception e) {
				String sError = "Failed to close socket";
				DBG_LOG(sError);
			}
			pbxSocket = null;
		}

		// iConnectThreadCount only grows here, so a non-zero value means autoConnect has run
		// before.
		if(iConnectThreadCount > 0) {
			Log.e("SoftphoneDialog", "iConnectThreadCount " + iConnectThreadCount);
			DBG_LOG("iConnectThreadCount " + iConnectThreadCount);
		}

		// The threads start in the order connect, contacts, websocket. A failure at any step
		// returns, and the later threads are not started.
		iConnectThreadCount++;

		try	{
			connectThread = new Thread(new ConnectThread());
		} catch (Exception e) {
			String sError = "Create connectThread failed.";
			e.printStackTrace();
			DBG_LOG(sError);
			return;
		}
		try {
			connectThread.start();
		} catch (IllegalThreadStateException e1) {
			//already running, no action required
			String sError = "connectThread start failed already running";
			DBG_LOG(sError);
			return;

		} catch( Exception e2 )	{
			String sError = "connectThread start failed";
			e2.printStackTrace();
			DBG_LOG(sError);
			return;
		}

		//get contacts
		try	{
			contactsThread = new Thread(new ContactsThread());
		} catch (Exception e) {
			String sError = "Create contactsThread failed.";
			e.printStackTrace();
			Log.e("WEBS", sError);
			DBG_LOG(sError);
			return;
		}
		try
		{
			contactsThread.start();
		}
		catch (IllegalThreadStateException e1)
		{
			//already running, no action required
			String sError = "contactsThread start failed already running";
			DBG_LOG(sError);
			return;
		}
		catch( Exception e2 )
		{
			String sError = "contactsThread start failed";
			e2.printStackTrace();
			DBG_LOG(sError);
			return;
		}

		//websocket
        try {
            wsThread = new Thread(new WSThread());
        } catch (Exception e) {
            String stest = "Create wsThread failed.";
            e.printStackTrace();
            Log.e("WEBS", stest);
            DBG_LOG(stest);
            return;
        }


		try
		{
			wsThread.start();
		} catch (IllegalThreadStateException e1) {
			String stest = "wsThread start failed already running";
			DBG_LOG(stest);
			return;
		} catch (Exception e2) {
			String stest = "wsThread start failed";
			e2.printStackTrace();
			DBG_LOG(stest);
			return;
		}
		String strTest = "wsThread " + wsThread.getId();
		DBG_LOG(strTest);
	}


	public void setDialogActivity(SoftPhoneActivity softphoneDiaAct){
		softphoneDiaActivity = softphoneDiaAct;
	}


	/**
	 * Returns 0 when the activity took the message and -1 when no activity is set, in which case
	 * the message is dropped.
	 */
	public int sendApiMsg(byte[] cData) {
		int i = 0;

		if(softphoneDiaActivity != null) {
			softphoneDiaActivity.receiveApiMsg(cData, cData.length);
			return i;
		}
		else {
			return -1;
		}
	}


	//blocking socket dedicated thread

	private class LocalApiThread implements Runnable {
		public void run() {
			Thread localRecvThread = null;
			// The loop only runs if no receive thread id is recorded when this thread starts.
			// Otherwise run returns at once.
			if(lCurrentLocalApiThreadId == 0) {
				bLocalApiThreadRunning = true;
				bLocalApiThreadEnable = true;
				while(bLocalApiThreadEnable) {
					// Polls every 100 ms until lCurrentLocalApiThreadId is 0 again, so a new
					// receive thread is only started once the recorded one has been cleared. An
					// interrupt is printed and the wait goes on.
					while(lCurrentLocalApiThreadId != 0) {
						//spin wait
						try {
							Thread.sleep(100);
						} catch(InterruptedException e) {
 							e.printStackTrace();
						}
					}
					localRecvThread = new Thread(new doComms());
					// bRecvThreadEnable is false while the new thread starts and its id is
					// recorded, and only then is set back to true.
					bRecvThreadEnable = false;   //shut down orphaned (eg failed connection)  receive thread
					localRecvThread.start();
					lCurrentLocalApiThreadId = localRecvThread.getId();
					bRecvThreadEnable = true;
				}
				bLocalApiThreadRunning = false;
			}
		}

	}


	public void passSoftphone1(SoftPhoneService softphoneService) {
		softphoneSvc = softphoneService;
		try	{
			localApiThread = new Thread(new LocalApiThread());
		} catch (Exception e) {
			String sError = "Create localApiThread failed.";
			e.printStackTrace();
			DBG_LOG(sError);
			return;
		}
		if(!bLocalApiThreadRunning && SoftPhoneApplication.bLog) {
			DBG_LOG("create localApiThread failed.");
		}
		try {
			localApiThread.start();
		} catch (IllegalThreadStateException e1) {
			//already running, no action required
			String sError = "localApiThread start failed already running";
			DBG_LOG(sError);
			return;
		} catch( Exception e2 )	{
			String sError = "localApiThread start failed";
			e2.printStackTrace();
			DBG_LOG(sError);
			return;
		}
		DBG_LOG("Create localApiThread OK.");
	}


	private void showAccountSettingWebpage() {
		getSessionToken(true);
		if(sSessionToken != null) {
			// The URL takes the form settings URL, then "/", the token and "/settings".
			String sSettingsUrl = SoftPhoneApplication.getAppContext().getSettingsUrl().concat("/").concat(sSessionToken)
					.concat("/settings");
			Log.d("SoftphoneDialog", "account settings url ready");
			if(softphoneDiaActivity != null) {
				softphoneDiaActivity.reloadAccountSettingsView(sSettingsUrl);
			}
			else {
				Log.e("SoftphoneDialog", "softphoneDiaActivity null session");
			}
		}
	}


	/**
	 * Uses a blocking HTTPS request on the calling thread. The session token is only replaced when
	 * the status is "ok". Otherwise any earlier token is kept.
	 */
	private void getSessionToken(boolean bLogin) {

		URL url;
		HttpsURLConnection urlConnection = null;
		String sUrl = SoftPhoneApplication.getAppContext().getAuthSessionUrl();

		try {
			url = new URL(sUrl);
			urlConnection = (HttpsURLConnection) url.openConnection();
		} catch(Exception e) {
			// Any failure clears the cached credentials and token, so the next login reads the
			// authkey again.
			Log.e("SoftphoneDialog", "http exception token " + e);
			sAuthkey = null;
			SoftphoneDialog.sUrl = null;
			sUser = null;
			sPin = null;
			sSessionToken = null;
			e.printStackTrace();
		}


        if (urlConnection != null) {
            try {
                urlConnection.setRequestMethod("GET");

                // The authkey is read from speed dial 0 only for a login and only when none is
                // cached.
                if (bLogin && sAuthkey == null) {
                    sAuthkey = SoftPhoneActivity.getSpeedDialAuthkey(0);
                }
                urlConnection.setRequestProperty("Authkey", sAuthkey);

                // read the response
                int responseCode = urlConnection.getResponseCode();
                Log.d("SoftphoneDialog", "Sending 'GET' request to URL : " + sUrl);
                Log.d("SoftphoneDialog", "Response Code : " + responseCode);

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                String sResponse = response.toString();
                JSONObject jsonObj;

                if (sResponse != null) {
                    Log.d("SoftphoneDialog", "response token length " + sResponse.length());
                    jsonObj = new JSONObject(sResponse);

                    // getString throws if a key is missing, which lands in the catch below and
                    // clears the credentials.
                    String strLoggedIn = jsonObj.getString("status");
					if (strLoggedIn.contentEquals("ok")) {
                        Log.d("SoftphoneDialog", "logged_in " + strLoggedIn);
                        sSessionToken = jsonObj.getString("session_token");
                        Log.d("SoftphoneDialog", "session_token received");
                    } else {
                        Log.e("SoftphoneDialog", "no session_token");
                    }
                }

            } catch (Exception e) {
                Log.e("SoftphoneDialog", "http exception token " + e);
                sAuthkey = null;
                SoftphoneDialog.sUrl = null;
                sUser = null;
                sPin = null;
                sSessionToken = null;
                e.printStackTrace();
            }

            // Runs whether the request succeeded or not, once a connection was opened.
            urlConnection.disconnect();
        }
	}


	public void request_send_token() {
		// A request is only accepted from idle. A request made while a send is in progress is
		// logged and ignored.
		if (token_send_state == 0) {
			token_send_state = 1;
			if(SoftPhoneApplication.bLog) {
				String sDebug = "Start Token Request ";
				Log.e("SoftphoneDialog", sDebug);
				DBG_LOG("Start Token Request");
			}
		}
		else {
			String sDebug = "Error: Start Token Already Requested ";
			Log.e("SoftphoneDialog", sDebug + token_send_state);
			DBG_LOG(sDebug + token_send_state);
		}
	}

	/**
	 * Sends the push token to the PBX as a state machine, one message per call. Type 70 messages
	 * carry at most MAX_TX_SIZE characters. State 0 is idle, 1 sends the first chunk, 2 sends the
	 * middle and last chunks, 3 sends the device ID and 4 returns to idle.
	 */
	public void send_token() { //sends the token to the PBX
		if(token_send_state == 0) {
			return;
		}

		int i = 0;
		String sDebug;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String token = prefs.getString("mds_registration_id", null);
		// With no stored token the state is left unchanged, so a later call retries from the same
		// stage.
		if(token == null) {
			sDebug = "Token Request Queued";
			if(SoftPhoneApplication.bLog) {
				Log.e("SoftphoneDialog", sDebug);
				DBG_LOG(sDebug);
			}
			return;
		}
		bGoogleConnected = true;

		sDebug = "Token Request";
		if(SoftPhoneApplication.bLog) {
			Log.e("SoftphoneDialog", sDebug + " " + token_send_state);
			DBG_LOG(sDebug + token_send_state);
		}
		switch(token_send_state) {
			case(1):
			{
				token_length = token.length();
				token_ptr = 0;

				if((token_length < 1) || (token_length > MAX_TKN_SIZE)) {
					sDebug = "Failed to get valid token len ";
					Log.e("SoftphoneDialog", sDebug + token_length);
					DBG_LOG(sDebug + token_length);
					token_send_state = 0;
					break;
				}
				// A token of up to MAX_TX_SIZE characters goes out as a single stage 0 message and
				// the state returns to 0, so no ID message follows.
				if(token_length <= MAX_TX_SIZE) {
					byte[] cBuf = new byte[MAX_TX_SIZE + 3];
					cBuf[0] = (byte)70;
					// The length byte counts the three header bytes, so the largest value is 61 +
					// 3 = 64, which still fits a byte.
					cBuf[1] = (byte)(token_length + 3);    //incl control fields
					cBuf[2] = 0;    //stage
					for(i = 0; i < token_length; i++) {
						// The cast keeps only the low 8 bits of each char.
						cBuf[3 + i] = (byte)token.charAt(token_ptr++);
					}
					sendMsg(cBuf);
					token_send_state = 0;
				}
				else {
					// Example with a 150 character token: this call sends 61 characters at stage
					// 1, leaving 89. The next call sends 61 at stage 2, leaving 28. The call after
					// that sends 28 at stage 3 with a length byte of 31.
					byte[] cBuf = new byte[MAX_TX_SIZE + 3];
					cBuf[0] = (byte)70;
					cBuf[1] = (byte)(MAX_TX_SIZE + 3);    //incl control fields
					cBuf[2] = 1;    //stage
					for(i = 0; i < MAX_TX_SIZE; i++) {
						cBuf[3 + i] = (byte)token.charAt(token_ptr++);
					}
					sendMsg(cBuf);
					token_length -= MAX_TX_SIZE;
					token_send_state = 2;
				}
			}
			break;
			case(2):
			{
				// The check is strictly greater, so a remainder of exactly MAX_TX_SIZE goes out as
				// the final stage 3 message.
				if(token_length > MAX_TX_SIZE) {
					byte[] cBuf = new byte[MAX_TX_SIZE + 3];
					cBuf[0] = (byte)70;
					cBuf[1] = (byte)(MAX_TX_SIZE + 3);    //incl control fields
					cBuf[2] = 2;    //stage
					for(i = 0; i < MAX_TX_SIZE; i++) {
						cBuf[3 + i] = (byte)token.charAt(token_ptr++);
					}
					sendMsg(cBuf);
					token_length -= MAX_TX_SIZE;
				}
				else {
					if(token_length > 0) {
						byte[] cBuf = new byte[MAX_TX_SIZE + 3];
						cBuf[0] = (byte)70;
						cBuf[1] = (byte)(token_length + 3);    //incl control fields
						cBuf[2] = 3;    //stage
						for(i = 0; i < token_length; i++) {
							cBuf[3 + i] = (byte)token.charAt(token_ptr++);
						}
						sendMsg(cBuf);
					}
					token_send_state = 3;
				}
			}
			break;
			case(3):
			{
				byte[] cBuf = new byte[MAX_ID_SIZE + 3];
				String sID = "com.amibacom.phone" + " (" + Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE + ")";
				int id_size = sID.length();
				// The ID is cut to MAX_ID_SIZE characters. This message has a two-byte header, so
				// its length byte is at most 66.
				if(id_size > MAX_ID_SIZE) {
					id_size = MAX_ID_SIZE;
				}
				cBuf[0] = (byte)71;
				cBuf[1] = (byte)(id_size + 2);
				for(i = 0; i < id_size; i++) {
					cBuf[2 + i] = (byte)sID.charAt(i);
				}
				sendMsg(cBuf);
				token_send_state = 4;
			}
			break;
			case(4):
			{
				token_send_state = 0;
				Log.e("SoftphoneDialog", "TOKEN SENT " + token.length());
			}
			break;
			default:
			break;
		}
	}




	/**
	 * If close throws, the method returns with pbxSocket still set, so a later call tries again on
	 * the same socket.
	 */
	private void closeSocket() {
		if(pbxSocket != null) {
			try {
				pbxSocket.close();
			} catch(IOException eIO) {
				String sToClose = "socket close IO failed";
				DBG_LOG(sToClose);
				eIO.printStackTrace();
				return;
			} catch (Exception e) {
				String sToClose = "socket close3 failed";
				DBG_LOG(sToClose);
				e.printStackTrace();
				return;
			}
			pbxSocket = null;
		}
		return;
	}

}
