package dialog;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;
import android.util.Log;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.SoftPhoneService;
import com.elronix.softphonelib.rtp.Session;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;

/**
 * This is the per-call audio path. RecThread1 plays frames from a ring-buffer jitter buffer, and
 * RecThread2 captures and sends frames. transmitPacket also injects the DTMF events queued in
 * iDigits.
 */
public class SoftphoneDialog implements RTP_actionListener, Commandable
{
public SoftPhoneService softphoneSvc;

private final AudioTimerTask audioTimer;
int iNumOutSoundBufs;
short[] inSoundBuf;
volatile short[][] outSoundBufs;
/**
 * A zero timestamp marks a slot empty.
 */
volatile long[] outSoundTimeStamp;
volatile long[] outSoundSeqNum;
volatile int outSoundInPtr;
volatile int outSoundInPtrMinus1;
volatile int outSoundOutPtr;
public static AudioManager mAudioManager;
public static int blue_out = -1;
public static int blue_in = -1;
private final int[] iDigits;
private int iDigitReadIndex;
private int iDigitDelay;
public Session rtpSession;
static long lTimeStamp;

static byte payloadType = 0x0;
static boolean bStreamsRunning = false;
static boolean bRecThreadEnable;
public static boolean bRecThreadRunning = false;
public static volatile long iRxPackets = 0;
public static boolean iRxRestart = false;
public static volatile long iRtpRXDPackets = 0;
public static long iRtpTXDPackets = 0;
public static long chatTime;
static int iRTPStep;
static int iTimeStampIncrement;
public static int tick_count = 0;
public static int rx_count = 0; // for DEBUG only
public static int rx_good = 0; // for DEBUG only
public static int lo_jitter = 0;
public int spkr_drop = 0; // for DEBUG only
public int dry_drop = 0; // for DEBUG only
public int jPlay = 0; // for DEBUG only
public int jloPlay = 0; // for DEBUG only
public static boolean bCallActive = false;
static int playErrCount = 0;
public static boolean bAllow96;
public static boolean bVoicemailCall = false;
long spkrTime = 0; // for DEBUG only
long spkrTime0 = 0; // for DEBUG only
public static boolean bJitterPlay = false; // for DEBUG only
static int dumpSendPackets = 0;
private boolean bSessionActive = false;
long lastPlayTime = 0; // for DEBUG only
long lastPlayTime0 = 0; // for DEBUG only
long lastSendTime = 0; // for DEBUG only
long lastSendTime0 = 0; // for DEBUG only
public static boolean bMuteN = false;

AudioRecord audioRecord;

private void RecThread1()
{
	if((bRecThreadRunning) && (bRecThreadEnable) && (iRtpRXDPackets != 0))
	{

		int u;

		long currentTimeMillis = System.nanoTime()/1000000;
		spkrTime = currentTimeMillis;
		if (spkrTime0 == 0) spkrTime0 = currentTimeMillis;
		spkrTime = spkrTime - spkrTime0;

		// Make sure we aren't receiving garbage...  The call may have just started.
		if(iRxPackets < 15)
		{
			// Under 15 received packets the call may have just started; only the statistics are
			// reset and nothing plays.
			tick_count = 0;
			rx_count = 0;
			rx_good = 0;
			bJitterPlay = false;
			return;
		}

		if (!bStreamsRunning)
		{
			// Before the streams run, playback waits until 30 slots hold data so it starts with a
			// full cushion.
			if (ooDiff() < 30) return;
		}

		// dry / under run policy
		if (ooDiff() == 0)
		{
			if(iRxPackets >= 15)
			{
				if (bCallActive)
				{
					// The buffer ran dry, so the ring is reset to empty and playback waits for a
					// new fill. The write pointer's predecessor goes back to the last slot.
					// iRxRestart skips the count and the log once.
					iRxPackets = 0;
					outSoundInPtr = 0;
					outSoundOutPtr = 0;
					outSoundInPtrMinus1 = iNumOutSoundBufs -1;
					for (u = 0; u < iNumOutSoundBufs; u++) outSoundTimeStamp[u] = 0;
					if (iRxRestart)
					{
						iRxRestart = false;
						return;
					}
					dry_drop++; // for DEBUG only
					if ((SoftPhoneApplication.bRtpLog) || (SoftPhoneApplication.bRtpLog2))
					{
						if (bVoicemailCall)
						{
							Log.e("SoftphoneDialog", "RTP VM dry (rx_g "+rx_good+")");
							DBG_LOG("RTP VM dry (rx_g "+rx_good+")");
						}
						else
						{
							Log.e("SoftphoneDialog", "RTP dry (rx_g "+rx_good+")");
							DBG_LOG("RTP dry (rx_g "+rx_good+")");
						}
					}
					rx_good = 0;
				}
			}
			return;
		}

		if (oDiff() == 0)
		{
			return;
		}

		// if play start, and have room in jitter, then wait before playing
		if ((oDiff() > 0) && (oDiff() < 16))
		{
			// A gap at the head with fewer than 16 frames queued is treated as a lost packet:
			// silence plays in its place and the slot is skipped.
			if(outSoundTimeStamp[outSoundOutPtr] == 0)
			{
				if (bJitterPlay)
				{
					bJitterPlay = false;
					jPlay++;  // for DEBUG only
				}
				if (bStreamsRunning) play_sil();
				spkr_drop++; // for DEBUG only
				inc_outDiff();
				rx_count--; // for DEBUG only
				return;
			}
		}

		if(outSoundTimeStamp[outSoundOutPtr] != 0)
		{
			if (bJitterPlay)
			{
				bJitterPlay = false;
				jPlay++; // for DEBUG only
			}
			if (lo_jitter > 25)
			{
				if (bStreamsRunning) play_sil();
				lo_jitter = 0;
				jloPlay++; // for DEBUG only
			}
			else
			{
				if (bStreamsRunning) play_seq();
				// Counts consecutive frames played while fewer than 14 are queued. Once it passes
				// 25, the branch above plays silence without advancing, which gives the ring one
				// more frame of slack.
				if ((iRxPackets >= 15) && (oDiff() < 14)) lo_jitter++;
				else lo_jitter = 0;
				inc_outDiff();
				rx_count++; // for DEBUG only
				rx_good++;
			}
		}
		else
		{
			// With 16 or more frames queued, a missing head slot is skipped without playing
			// anything, so the backlog shrinks instead of adding delay.
			if ((SoftPhoneApplication.bRtpLog) || (SoftPhoneApplication.bRtpLog2))
			{
				Log.e("SoftphoneDialog", "spkr drop " + outSoundOutPtr + " oDiff " + oDiff());
				DBG_LOG("spkr drop " + outSoundOutPtr + " oDiff " + oDiff());
			}
			spkr_drop++; // for DEBUG only
			inc_outDiff();

		}
	}
}

private void RecThread2()
{
	// Note: if we're receiving packets then send just to start...
	if(((iRtpRXDPackets > 0) && (!bStreamsRunning)))
	{
		// Once the far end is heard but local streams are not running, silence keeps the outgoing
		// stream and its timestamps moving.
		transmitPacket();
		return;
	}

	if((bRecThreadRunning) && (bRecThreadEnable) && (bStreamsRunning))
	{
		int numBytesRead = -1;

		// Read the data into the read buffer, then write the contents to the output stream
		if (Build.VERSION.SDK_INT >= 28)
		{
			numBytesRead = readStream(inSoundBuf);

			// readStream reports 0 on success; -2 triggers the full audio restart below.
			if (numBytesRead != 0)  // nonzero indicates an error
			{
				Log.e("SoftphoneDialog", "Stream Read error " + numBytesRead);
				DBG_LOG("Stream Read error " + numBytesRead);
				bAllow96 = false;
				transmitPacket();
				if (numBytesRead == -2)
				{
					// The restart order is: stop streams, release Bluetooth SCO, rescan devices,
					// empty the jitter buffer, reconnect SCO if a headset qualifies, then rerun
					// audioTimer after 600 ms.
					stop_audio_streams();
					if (SoftPhoneApplication.bBlueActive)
					{
						SoftPhoneApplication.bBlueActive = false;
						try
						{
							mAudioManager.stopBluetoothSco();
						}
						catch (NullPointerException ex)
						{
							Log.e("SoftphoneDialog", "BT stop exception");
							DBG_LOG("BT stop exception");
						}
						mAudioManager.setBluetoothScoOn(false);
						if (SoftPhoneApplication.bLog9)
							Log.e("BT", "FALSE");
					}

					softphoneSvc.scanDevices();
					iRxPackets = 0;
					outSoundInPtr = 0;
					outSoundOutPtr = 0;
					outSoundInPtrMinus1 = iNumOutSoundBufs -1;
					for (int u = 0; u < iNumOutSoundBufs; u++) outSoundTimeStamp[u] = 0;
					rx_good = 0;

					// check if headset connected...if so, connect
					if(!SoftPhoneActivity.bLoudspeaker && (blue_out != -1) && (blue_in != -1) &&
						SoftPhoneApplication.bBlueScoConnected && !SoftPhoneApplication.bBlueActive && SoftPhoneApplication.bBlueEnabled)
					{
						if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog9)
						{
							Log.e("SoftphoneDialog", "BT needs Sco start readErr");
							DBG_LOG("BT needs Sco start readErr");
						}
						SoftPhoneApplication.bBlueActive = true;
						mAudioManager.setBluetoothScoOn(true);
						if (SoftPhoneApplication.bLog9)
							Log.e("BT", "TRUE");
						try
						{
							mAudioManager.startBluetoothSco();
						}
						catch (NullPointerException ex)
						{
							Log.e("SoftphoneDialog", "BT start exception");
							DBG_LOG("BT start exception");
						}
					}
					// Removing the pending callback first leaves only one audioTimer scheduled.
					SoftPhoneActivity.mHandler.removeCallbacks(audioTimer);
					SoftPhoneActivity.mHandler.postDelayed(audioTimer, 600);
				}
			}
			else
			{
				bAllow96 = true;
				if (bMuteN) transmitPacket();
				else transmitPacket(inSoundBuf);
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Read into buffer
			if (bMuteN) transmitPacket();
			else
			{
				int numBytesReadSum = 0;

				do // read entire buffer at a time
				{
					if (audioRecord == null) break;
					// Reads repeat until a full frame of iRTPStep samples is in inSoundBuf. A
					// negative return or a missing recorder ends the loop, and a silent frame is
					// sent instead.
					numBytesRead = audioRecord.read(inSoundBuf, numBytesReadSum, iRTPStep - numBytesReadSum, AudioRecord.READ_NONBLOCKING);  // READ_NONBLOCKING
					if (numBytesRead < 0) break;
					numBytesReadSum += numBytesRead;
				} while (numBytesReadSum != iRTPStep);

				if(numBytesRead >= 0)
				{
					adjustStream(inSoundBuf);
					transmitPacket(inSoundBuf);
				}
				else transmitPacket();
			}
		}
		else
		{
			// Read into buffer
			if (bMuteN) transmitPacket();
			else
			{
				int numBytesReadSum = 0;

				do // read entire buffer at a time
				{
					if (audioRecord == null) break;
					numBytesRead = audioRecord.read(inSoundBuf, numBytesReadSum, iRTPStep - numBytesReadSum);
					if (numBytesRead < 0) break;
					numBytesReadSum += numBytesRead;
				} while (numBytesReadSum != iRTPStep);

				if(numBytesRead >= 0)
				{
					adjustStream(inSoundBuf);
					transmitPacket(inSoundBuf);
				}
				else transmitPacket();
			}
		}
	}
}

private void transmitPacket(short[] inSoundBuf)
{
	if (chatTime != 0)
	{
		if((SoftPhoneApplication.bLog) || (SoftPhoneApplication.bLog2) || (SoftPhoneApplication.bRtpLog) || (SoftPhoneApplication.bRtpLog1) || (SoftPhoneApplication.bRtpLog2))
		{
			Log.e("AUDIO", "Tx Pkt" + iRtpTXDPackets + " (" + iRtpRXDPackets + ") " + (System.nanoTime()/1000000 - chatTime));
			DBG_LOG("Tx Pkt" + iRtpTXDPackets + " (" + iRtpRXDPackets + ") " + (System.nanoTime()/1000000 - chatTime));
		}

		// Per-packet logging stops once more than two packets have gone each way.
		if ((iRtpRXDPackets > 2) && (iRtpTXDPackets > 2))
		{
			if(SoftPhoneApplication.bLog)
			{
				Log.e("AUDIO", "- oDiff " + oDiff() + " (" + outSoundSeqNum[outSoundOutPtr] + ")");
				DBG_LOG("audio - oDiff " + oDiff() + " (" + outSoundSeqNum[outSoundOutPtr] + ")");
			}
			chatTime = 0;
		}
	}

	byte[] rtpData = new byte[iRTPStep];
	byte[] userAuthBuffer = new byte[4];

	if(iDigitDelay > 0) iDigitDelay--;

	if ((iDigits[iDigitReadIndex] != -1) && (iDigitDelay == 0))
	{
		// here we do the dtmf mock-tone to get send when a digit is pushed
		doCommand((iDigits[iDigitReadIndex] + 1), null);
		// Stored values below 9 are sent as value+1, 9 is sent as 0, and larger values pass
		// through unchanged.
		if(iDigits[iDigitReadIndex] < 9)
		{
			userAuthBuffer[0] = (byte) (iDigits[iDigitReadIndex] + 1);
		}
		else
		{
			if(iDigits[iDigitReadIndex] == 9)
			{
				userAuthBuffer[0] = (byte) 0;
			}
			else // event is * or #
			{
				userAuthBuffer[0] = (byte) iDigits[iDigitReadIndex];
			}
		}

		if (bSessionActive)
		{
			userAuthBuffer[1] = (byte) 0x0b; // 11
			for (int x = 1; x < 4; x++)
			{
				// The three event packets share the start timestamp lTimeStamp, with durations
				// growing 160, 320, 480 timestamp units.
				int iDelay = x * 160;
				userAuthBuffer[2] = (byte) ((iDelay & 0xff00) >> 8);
				userAuthBuffer[3] = (byte) ((iDelay & 0xff));
				rtpSession.SendRTPPacket(userAuthBuffer, lTimeStamp, 101);
			}
		}

		if (bSessionActive)
		{
			userAuthBuffer[1] = (byte) 0x8b; // 139 (this is the E bit)
			userAuthBuffer[2] = (byte) 0x03; // 800
			userAuthBuffer[3] = (byte) 0x20;
			// The end packet is repeated three times so that losing one does not leave the tone
			// running at the far end.
			for (int x = 1; x < 4; x++)
			{
				rtpSession.SendRTPPacket(userAuthBuffer, lTimeStamp, 101);
			}
		}
		iDigits[iDigitReadIndex] = -1;
		iDigitReadIndex++;
		// iDigits is a 20-slot ring; -1 marks an empty slot.
		if(iDigitReadIndex == 20) iDigitReadIndex = 0;
		// The next five voice frames are withheld while the timestamp still advances, so they
		// don't overlap the digit event.
		if(bSessionActive) dumpSendPackets +=5;
	}

	if(iRTPStep == 160)
	{
		if(payloadType != 0)
		{
			// The length argument is in bytes: 160 16-bit samples are 320 bytes, encoded to 160
			// G.711 bytes, 20 ms at 8 kHz. A nonzero payloadType selects A-law, zero selects
			// u-law.
			G711.a_encode(inSoundBuf, iRTPStep * 2, rtpData, iRTPStep);
		}
		else
		{
			G711.u_encode(inSoundBuf, iRTPStep * 2, rtpData, iRTPStep);
		}
	}

	if(bSessionActive)
	{
		if(dumpSendPackets > 0)
		{
			if((dumpSendPackets == 1) && (SoftPhoneApplication.bRtpLog))
			{
				Log.e("SoftphoneDialog", "Keypress DumpPackets");
				DBG_LOG("Keypress DumpPackets");
			}
			dumpSendPackets--;
		}
		else
		{
			rtpSession.SendRTPPacket(rtpData, lTimeStamp, 0);
			long t2 = System.nanoTime()/1000000;
			lastSendTime = t2;
			if (lastSendTime0 == 0) lastSendTime0 = t2;
			lastSendTime = lastSendTime - lastSendTime0;

			if (SoftPhoneApplication.bRtpLog1)
			{
				Log.e("SoftphoneDialog", "RTPout " + lastSendTime + " oDiff " + oDiff());
				DBG_LOG("RTPout " + lastSendTime + " oDiff " + oDiff());
			}
			else if (lastSendTime > 25) // classify stalls
			{
				Log.e("SoftphoneDialog", "RTPout " + lastSendTime + " oDiff " + oDiff());
				DBG_LOG("RTPout " + lastSendTime + " oDiff " + oDiff());
			}
			lastSendTime0 = System.nanoTime()/1000000;
		}
		lTimeStamp += iTimeStampIncrement;
		iRtpTXDPackets++;
	}
}

// sends one packet of encoded silence
private void transmitPacket()
{
	if (!bSessionActive) return;

	if ((chatTime != 0) && ((SoftPhoneApplication.bLog) || (SoftPhoneApplication.bLog2) || (SoftPhoneApplication.bRtpLog) || (SoftPhoneApplication.bRtpLog1) || (SoftPhoneApplication.bRtpLog2)))
	{
		Log.e("AUDIO", "Txs Pkt" + iRtpTXDPackets + " (" + iRtpRXDPackets + ") " + (System.nanoTime()/1000000 - chatTime) + " (" + bStreamsRunning + ")");
		DBG_LOG("Txs Pkt" + iRtpTXDPackets + " (" + iRtpRXDPackets + ") " + (System.nanoTime()/1000000 - chatTime) + " (" + bStreamsRunning + ")");
	}

	// After this the capture buffer holds silence, not the last recorded frame.
	for (int u = 0; u < iRTPStep; u++) inSoundBuf[u] = 0;

	byte[] rtpData = new byte[iRTPStep];

	if(iRTPStep == 160)
	{
		if(payloadType != 0)
		{
			G711.a_encode(inSoundBuf, iRTPStep * 2, rtpData, iRTPStep);
		}
		else
		{
			G711.u_encode(inSoundBuf, iRTPStep * 2, rtpData, iRTPStep);
		}
	}

	rtpSession.SendRTPPacket(rtpData, lTimeStamp, 0);
	lTimeStamp += iTimeStampIncrement;
	// While chatTime is nonzero, silence packets are not counted, so the check that clears
	// chatTime rests on voice packets.
	if (chatTime == 0) iRtpTXDPackets++;
}

private int oDiff()
{
	// Distance from the read pointer to the write pointer, wrapping at iNumOutSoundBufs. With 32
	// slots, in=3 and out=30 give 32+3-30=5. Equal pointers give 0 whether the ring is empty or
	// full, so fill checks use ooDiff instead.
	if(outSoundOutPtr > outSoundInPtr) return ((iNumOutSoundBufs + outSoundInPtr) - outSoundOutPtr);
	else
	{
		return (outSoundInPtr - outSoundOutPtr);
	}
}

private int oDiff(int inPtr)
{
	if(outSoundOutPtr > inPtr) return ((iNumOutSoundBufs + inPtr) - outSoundOutPtr);
	else
	{
		return (inPtr - outSoundOutPtr);
	}
}

// number of filled slots in the jitter buffer
private int ooDiff()
{
	int count = 0;
	for (int u = 0; u < iNumOutSoundBufs; u++)
	{
		// A slot counts as filled only while its timestamp is nonzero; inc_outDiff and the resets
		// mark slots empty by zeroing it.
		if (outSoundTimeStamp[u] != 0) count++;
	}
	return count;
}

private void inc_outDiff()
{
	// The slot is emptied even when the read pointer cannot advance, so the read pointer never
	// passes the write pointer.
	outSoundTimeStamp[outSoundOutPtr] = 0;
	if(outSoundOutPtr == outSoundInPtr) return;
	outSoundOutPtr++;
	if(outSoundOutPtr == iNumOutSoundBufs) outSoundOutPtr = 0;
}

protected void play_seq()
{
	// play_seq() is called when jitter buffer has data (seq)

	long currentTimeMillis = System.nanoTime()/1000000;
	lastPlayTime = currentTimeMillis;
	if (lastPlayTime0 == 0) lastPlayTime0 = currentTimeMillis;
	lastPlayTime = lastPlayTime - lastPlayTime0;

	if (SoftPhoneApplication.bRtpLog1)
	{
		Log.e("SoftphoneDialog", "Play Seq " + outSoundSeqNum[outSoundOutPtr] + " (" + outSoundInPtr + "/" + outSoundOutPtr + ") ptime (" + lastPlayTime + ") oDiff " + oDiff());
		DBG_LOG("Play Seq " + outSoundSeqNum[outSoundOutPtr] + " (" + outSoundInPtr + "/" + outSoundOutPtr + ") ptime (" + lastPlayTime + ") oDiff " + oDiff());
	}

	// lastPlayTime is the time since the previous write finished, because lastPlayTime0 is set at
	// the end. A gap over 21 ms with more than 15 frames queued marks a jitter play.
	if ((lastPlayTime > 21) && (oDiff() > 15))
	{
		bJitterPlay = true;
		if (SoftPhoneApplication.bRtpLog)
		{
			if (lastPlayTime > 25) // stalls
			{
				Log.e("SoftphoneDialog", "jPlay " + lastPlayTime + " (" + outSoundSeqNum[outSoundOutPtr] + ")");
				DBG_LOG("jPlay " + lastPlayTime + " (" + outSoundSeqNum[outSoundOutPtr] + ")");
			}
		}
	}

	int numBytesWritten = playStream(outSoundBufs[outSoundOutPtr]);

	if (numBytesWritten != 0) // nonzero indicates an error
	{
		Log.e("SoftphoneDialog", "Stream Play error " + numBytesWritten);
		DBG_LOG("Stream Play error " + numBytesWritten);
		bAllow96 = false;
		if(numBytesWritten == -1)
		{
			playErrCount++;
			// More than 10 consecutive -1 play errors are treated like -2 and trigger the full
			// restart; any successful write resets the count.
			if(playErrCount > 10)
			{
				playErrCount = 0;
				numBytesWritten = -2;
			}
		}
		if (numBytesWritten == -2)
		{
			stop_audio_streams();
			if (SoftPhoneApplication.bBlueActive)
			{
				SoftPhoneApplication.bBlueActive = false;
				try
				{
					mAudioManager.stopBluetoothSco();
				}
				catch (NullPointerException ex)
				{
					Log.e("SoftphoneDialog", "BT stop exception");
					DBG_LOG("BT stop exception");
				}
				mAudioManager.setBluetoothScoOn(false);
				if (SoftPhoneApplication.bLog9)
					Log.e("BT", "FALSE");
			}

			softphoneSvc.scanDevices();
			iRxPackets = 0;
			outSoundInPtr = 0;
			outSoundOutPtr = 0;
			outSoundInPtrMinus1 = iNumOutSoundBufs - 1;
			for (int u = 0; u < iNumOutSoundBufs; u++) outSoundTimeStamp[u] = 0;
			rx_good = 0;

			// check if headset connected...if so, connect
			if(!SoftPhoneActivity.bLoudspeaker && (blue_out != -1) && (blue_in != -1) &&
				SoftPhoneApplication.bBlueScoConnected && !SoftPhoneApplication.bBlueActive && SoftPhoneApplication.bBlueEnabled)
			{
				if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog9)
				{
					Log.e("SoftphoneDialog", "BT needs Sco start playErr");
					DBG_LOG("BT needs Sco start playErr");
				}

				SoftPhoneApplication.bBlueActive = true;
				mAudioManager.setBluetoothScoOn(true);
				if (SoftPhoneApplication.bLog9)
					Log.e("BT", "TRUE");
				try
				{
					mAudioManager.startBluetoothSco();
				}
				catch (NullPointerException ex)
				{
					Log.e("SoftphoneDialog", "BT start exception");
					DBG_LOG("BT start exception");
				}
			}
			SoftPhoneActivity.mHandler.removeCallbacks(audioTimer);
			SoftPhoneActivity.mHandler.postDelayed(audioTimer, 600);
		}
	}
	else
	{
		bAllow96 = true;
		playErrCount = 0;
	}
	lastPlayTime0 = System.nanoTime()/1000000;
}

}
