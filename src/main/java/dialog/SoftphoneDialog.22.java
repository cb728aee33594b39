package dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.Time;
import android.util.Log;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class SoftphoneDialog implements RTP_actionListener, Commandable {

	static long lCurrentLocalApiThreadId = 0;
	public static int iLastConnectMessage;

	private int iRetransmits = 0;

	public static boolean bLocalApiThreadEnable = false;

	public static boolean bLocalApiThreadRunning = false;

	public static String strSvrIp = null;
	static int iServerActiveIp = 0;
	static int iTcpPort = 0;
	public static boolean bNetworkChange = false;

	public static Semaphore connectsem = new Semaphore(1, true);

	public static boolean bPbxSocketConnected = false;

	public static SocketChannel pbxSocketChannel = null;
	static Socket pbxSocket = null;

	Context context = null;

	static Thread recvThread = null;

	static boolean bRecvThreadEnable = false;

	private class ConnectThread implements Runnable {

		private final TimerTask timerTaskConnect = new TimerTaskConnect();
		private boolean bTaskConnect = false;

		private boolean isMobileDataEnabled() {
			boolean mobileDataEnabled = false;
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			try {
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				if (activeNetwork != null && activeNetwork.isConnected()) {
					mobileDataEnabled = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return mobileDataEnabled;
		}

		public boolean connectToPABX() throws Exception {
			// While connections are paused this reports success without touching the socket or the
			// semaphore.
			if (SoftPhoneApplication.bPauseConnection)
				return true;

			// No permit left means another connect attempt holds the lock; this only logs, and the
			// acquire below still blocks until it is released.
			if (connectsem.availablePermits() == 0) {
				Log.e("SEMA", "connectToPbx");
			}

			try {
				// The single fair permit serializes connect attempts; every return from here on
				// must release it.
				connectsem.acquire();

			} catch (InterruptedException e1) {
				Log.e("SoftphoneDialog", "retryConn contact sema interrupt");
				DBG_LOG("retryConn contact sema interrupt");
				return false;
			}

			// An existing channel skips the connect step, but the connected flag is still set and
			// a new receive thread is still started.
			if (pbxSocketChannel == null) {

				if (SoftPhoneApplication.bLog) {
					Time time = new Time(Time.getCurrentTimezone());
					time.setToNow();
					String s = time.format("%c");
					DBG_LOG("connectToPABX " + strSvrIp + " "
							+ s);
					Log.e("SoftphoneDialog", "connectToPABX " + strSvrIp + " "
							+ s);
				}


				sendConnectionMessage(iServerActiveIp);
				
				try {
					pbxSocketChannel = SocketChannel.open();
				} catch (Exception e) {
					DBG_LOG("Socket failed");
					e.printStackTrace();
					pbxSocketChannel = null;
					connectsem.release();
					return false;
				}
				pbxSocket = pbxSocketChannel.socket();

				
				try {
					pbxSocket.setTcpNoDelay(true);
					pbxSocket.setTrafficClass(184);
				} catch (Exception e) {
					DBG_LOG("Socket setTcpNoDelay failed");
					e.printStackTrace();
					pbxSocketChannel = null;
					connectsem.release();
					return false;
				}
				
				try {
					InetSocketAddress sockAddr = new InetSocketAddress(strSvrIp, iTcpPort);
					// Gives up after 5000 ms; on failure the channel is cleared so the next
					// attempt opens a fresh one.
					pbxSocket.connect(sockAddr, 5000);
				} catch (Exception e) {
					Log.e("SoftphoneDialog", "connect Exception " + e.getMessage());
					DBG_LOG("connect Exception " + e.getMessage());
					sendConnectionMessage(3);
					e.printStackTrace();
					closeSocket();
					try {
						pbxSocketChannel.close();
					} catch (Exception e1) {
						DBG_LOG("Socket close3 failed");
						e1.printStackTrace();
					}
					pbxSocketChannel = null;
					SoftPhoneActivity.sDialStr = null;
					connectsem.release();
					return false;
				} 
				
			}

			bPbxSocketConnected = true;

			if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog2) {
				Log.e("SoftphoneDialog", "bPBX CONN");
			}
			SoftPhoneApplication.bCheckSettings = true;
			// The retransmit count restarts on every successful connect.
			iRetransmits = 0;
			try {
				recvThread = new Thread(new RecvThread());
			} catch (Exception e1) {
				DBG_LOG("recv Thread failed");
				e1.printStackTrace();
				connectsem.release();
				return false;
			}

			try {
				recvThread.start();
			} catch (IllegalThreadStateException e1) {
				DBG_LOG("recv Thread start failed already running");
				connectsem.release();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				DBG_LOG("Thread start failed");
				connectsem.release();
				return false;
			}

			// Removing before posting keeps a single pending timerTask12, run 8000 ms after this
			// connect.
			if (SoftPhoneActivity.mHandler != null
					&& SoftPhoneActivity.timerTask12 != null) {
				SoftPhoneActivity.mHandler
						.removeCallbacks(SoftPhoneActivity.timerTask12);
				SoftPhoneActivity.mHandler.postDelayed(
						SoftPhoneActivity.timerTask12, 8000);
			}

			// Released before sendRegInfo, so sending registration does not hold the connect lock.
			connectsem.release();
			sendRegInfo();

			return true;

		}

		/**
		 * Blocks the caller until waitTime passes or a wake-up flag changes; with no handler it
		 * returns at once. Example: 5000 ms polls every 200 ms.
		 */
		void taskConnectWait(long waitTime) {
			// Poll more coarsely for longer waits
			int iSleep = 100;
			if (waitTime >= 10000)
				iSleep = 300;
			else if (waitTime >= 1000)
				iSleep = 200;
			if (SoftPhoneActivity.mHandler != null
					&& timerTaskConnect != null) {
				SoftPhoneActivity.mHandler.removeCallbacks(timerTaskConnect);
				SoftPhoneActivity.mHandler.postDelayed(timerTaskConnect, waitTime);

				bTaskConnect = false;
				boolean bPrev = SoftPhoneApplication.bPingedAlive;
				boolean bPrev2 = SoftphoneDialog.bNetworkChange;
				// Cleared so that only a focus event during this wait ends it early.
				SoftPhoneApplication.bFocusAlive = false;


				while (bTaskConnect == false) {
					// Only a false-to-true change counts; flags already set on entry do not
					// shorten the wait.
					if ((!bPrev && !bPrev2)
							&& (SoftPhoneApplication.bPingedAlive || SoftphoneDialog.bNetworkChange)) {
						SoftPhoneActivity.mHandler
								.removeCallbacks(timerTaskConnect);


						if (SoftPhoneApplication.bLog) {
							Time time = new Time(Time.getCurrentTimezone());
							time.setToNow();
							String s = time.format("%c");
							Log.e("Task",
									"Ping Alive taskConnect  " + s + " "
											+ SoftPhoneApplication.bPingedAlive + " "
											+ SoftphoneDialog.bNetworkChange);
							DBG_LOG("Ping Alive taskConnect  " + s + " "
									+ SoftPhoneApplication.bPingedAlive + " "
									+ SoftphoneDialog.bNetworkChange);
						}

						break;
					} else if (SoftPhoneApplication.bFocusAlive) {
						SoftPhoneActivity.mHandler
								.removeCallbacks(timerTaskConnect);


						if (SoftPhoneApplication.bLog) {
							Time time = new Time(Time.getCurrentTimezone());
							time.setToNow();
							String s = time.format("%c");
							Log.e("Task",
									"Focus Alive taskConnect  " + s + " "
											+ SoftPhoneApplication.bPingedAlive + " "
											+ SoftphoneDialog.bNetworkChange);
							DBG_LOG("Focus Alive taskConnect  " + s + " "
									+ SoftPhoneApplication.bPingedAlive + " "
									+ SoftphoneDialog.bNetworkChange);
						}

						break;
					}
					try {
						Thread.sleep(iSleep);
					} catch (InterruptedException e) {
						DBG_LOG("caught TaskC Exception");
						// An interrupt ends the wait early.
						break;
					}
				}
			}
		}

		@Override
		public void run() {
			try {
				connectToPABX();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		class TimerTaskConnect extends TimerTask {
			@Override
			public void run() {
				bTaskConnect = true;
			}
		}

	}

	private class LocalApiThread implements Runnable {


		@Override
		public void run() {

			// Runs the loop only when no doComms thread id is recorded.
			if (lCurrentLocalApiThreadId  == 0) {
				long lThreadId;
				bLocalApiThreadRunning = true;
				bLocalApiThreadEnable = true;
				while (bLocalApiThreadEnable) {
					// The next doComms thread starts only after the recorded id is back to 0.
					while(lCurrentLocalApiThreadId  != 0) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					Thread thread = new Thread(new doComms());
					// Kept false until the new thread's id is recorded, so the new doComms spins
					// instead of exiting on an id mismatch.
					bRecvThreadEnable = false;

					thread.start();
					lThreadId = thread.getId();
					lCurrentLocalApiThreadId  = lThreadId;
					bRecvThreadEnable = true;
				}

				bLocalApiThreadRunning = false;
			}

		}

	}
	
	private class doComms implements Runnable {

		@Override
		public void run() {
			long id = Thread.currentThread().getId();
			sendConnectionMessage(iLastConnectMessage);

			while (bRecvThreadEnable == false) {
			}


			// A doComms thread ends once another thread's id replaces its own or the enable flag
			// is cleared.
			while (bRecvThreadEnable && (id == lCurrentLocalApiThreadId)) {
				if(SoftPhoneActivity.commandBuffer != null) {
					ByteBuffer MyBuf = SoftPhoneActivity.commandBuffer.readCommand();
					// The buffer capacity is taken as the command length, with its whole backing
					// array passed on.
					int responseDataLength = MyBuf.capacity();
					receiveApiCmd(MyBuf.array(), responseDataLength);
				}
				else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
