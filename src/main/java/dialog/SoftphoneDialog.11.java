package dialog;
import android.text.format.Time;
import android.util.Log;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.rtp.packets.RTPPacket;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;
import java.util.concurrent.Semaphore;

/**
 * Receives RTP audio into a ring of iNumOutSoundBufs decoded slots. A slot whose timestamp is zero
 * is free, and any other timestamp marks it as filled.
 */
public class SoftphoneDialog implements RTP_actionListener, Commandable {

    public static volatile long iRxPackets;
    static int iRTPStep;
    int iNumOutSoundBufs;
    int iWaitOutSoundBufs;
    long lastRtpRxTime;
    long rtpRxTime;

    public static long chatTime = 0;

    public static boolean iRxRestart;



//////////////////////////////////////
// INBOUND RTP AUDIO

    public static volatile long iRtpRXDPackets ;
    public static long iRtpTXDPackets ;

    volatile short[][] outSoundBufs;
    volatile long[] outSoundTimeStamp;
    volatile long[] outSoundSeqNum;
    volatile int outSoundInPtr;
    volatile int outSoundOutPtr;
    volatile int outSoundInPtrMinus1;
    static int iRangeCount = 0;
    volatile short[] outRange1Buf;
    volatile short[] outRange2Buf;
    volatile long outRange1TimeStamp;
    volatile long outRange2TimeStamp;
    volatile long outRange1SeqNum;
    volatile long outRange2SeqNum;
    static byte payloadType;
    public static boolean bJitterPlay;
    public int rtp_dump;
    public int rtp_early;
    public int rtp_late;
    public int rtp_skip;
    public int rtp_resync;
    public int rtp_full;
    public int rtp_ovr;
    public static boolean bSendLog;

    private final Semaphore rtpsem;


    /**
     * Places each packet by sequence number relative to the last stored packet,
     * outSoundInPtrMinus1. Early packets leave gaps, late ones within 15 are stored, and a run of
     * three out-of-range packets restarts the ring.
     */
    public void handleRTPEvent(RTPPacket theEvent) {

        // Only packets of exactly iRTPStep bytes are accepted. Others are dropped before the
        // semaphore is taken, so no release is needed.
        if (theEvent.data.length != iRTPStep) {
            Log.e("SoftphoneDialog", "bad rtp len "+theEvent.data.length );
            DBG_LOG("bad rtp len "+theEvent.data.length );
            return;
        }

        try {
            // rtpsem guards all ring state, and every later return releases it first. An
            // interrupted wait drops the packet.
            rtpsem.acquire();
        }  catch (InterruptedException e) {
            Log.e("SoftphoneDialog", "Rtp interrupt");
            DBG_LOG("Rtp interrupt");
            return;

        }

        long seqNum = theEvent.SequenceNumber;
        int skipPtr = outSoundInPtr;

        // Milliseconds from the monotonic clock. The value also marks the slot as filled.
        rtpRxTime = System.nanoTime()/1000000L;

        if (chatTime != 0) {
            if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog2 || SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog1 || SoftPhoneApplication.bRtpLog2) {
                Log.e("AUDIO", "Rx Pkt" + iRtpRXDPackets + " (" + iRtpTXDPackets + ") " + (System.nanoTime()/1000000L - chatTime));
                DBG_LOG("Rx Pkt" + iRtpRXDPackets + " (" + iRtpTXDPackets + ") " + (System.nanoTime()/1000000L - chatTime));
            }
            // Startup logging stops once more than two packets have gone each way.
            if ((iRtpRXDPackets>2) && (iRtpTXDPackets > 2)) {
                chatTime = 0;
                if (SoftPhoneApplication.bLog) {
                    Log.e("AUDIO", "- oDiff " + oDiff() + " (" + outSoundSeqNum[outSoundOutPtr] + ")");
                    DBG_LOG("audio - oDiff " + oDiff() + " (" + outSoundSeqNum[outSoundOutPtr] + ")");
                }
            }
        }

        iRxRestart = false;

        // The first two packets are stored in order with no sequence check. This seeds the
        // reference at outSoundInPtrMinus1.
        if (iRxPackets<2) {

            // first 2 packets

            if (SoftPhoneApplication.bRtpLog) {
                Time now = new Time(Time.getCurrentTimezone());
                now.setToNow();
                String timeString = now.format("%c");

                Log.e("SoftphoneDialog", "RTPin seq "+seqNum+" "+timeString );
                DBG_LOG("RTPin seq "+seqNum+" "+timeString );
            }

            lastRtpRxTime = rtpRxTime;

            iRtpRXDPackets++;
            iRxPackets++;

            // Payload type 0 decodes as u-law. Other types decode as A-law, and only for 160-byte
            // packets.
            if (payloadType != 0) {
                if (iRTPStep == 160) {
                    G711.a_decode(theEvent.data, iRTPStep, outSoundBufs[outSoundInPtr], iRTPStep*2);
                }
            } else {
                G711.u_decode(theEvent.data, iRTPStep, outSoundBufs[outSoundInPtr], iRTPStep*2);
            }
            outSoundTimeStamp[outSoundInPtr] = rtpRxTime;
            outSoundSeqNum[outSoundInPtr] = seqNum;
            outSoundInPtrMinus1 = outSoundInPtr;

            if (++outSoundInPtr >= iNumOutSoundBufs) outSoundInPtr = 0;

            rtpsem.release();

            return;
        }


        if (SoftPhoneApplication.bRtpLog1) {
            Log.e("SoftphoneDialog", "RTPin seq " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                    " (" + outSoundInPtr + " " + outSoundOutPtr + ") oDiff " + oDiff() + " rtime " + (rtpRxTime - lastRtpRxTime));
            DBG_LOG("RTPin seq " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                    " (" + outSoundInPtr + " " + outSoundOutPtr + ") oDiff " + oDiff() + " rtime " + (rtpRxTime - lastRtpRxTime));
        }
        lastRtpRxTime = rtpRxTime;


        iRtpRXDPackets++;
        iRxPackets++;

        // handle the 16 bit sequence number rollover

        long lSeqNum;
        // Sequence numbers are 16 bits, so a new number far below the last stored one is taken as
        // a wrap. Example: last stored 65535, new 2. Since 2 + 65000 is below 65535, 2 is compared
        // as 65538 and lDiff is 3. The slot still stores the raw number.
        if (seqNum+65000L < outSoundSeqNum[outSoundInPtrMinus1])
             lSeqNum = seqNum + 65536L;
        else
            lSeqNum = seqNum;

        boolean bEarly = false;

        // lDiff is never 1 inside this block. More than iNumOutSoundBufs-16 ahead, or
        // iNumOutSoundBufs or more behind, is a break in the stream. From 2 up to that limit ahead
        // is early. From 0 to -15 is late or a duplicate, and anything further behind is dropped.
        if (lSeqNum != (outSoundSeqNum[outSoundInPtrMinus1] + 1L)) {
            long lDiff = lSeqNum - outSoundSeqNum[outSoundInPtrMinus1];

            // save this range or copy to buf
            if (lDiff>(iNumOutSoundBufs - 1 - 15)) {

                // These packets and our previous are not in sequence
                iRangeCount++;
                // The first two consecutive out-of-range packets are only stashed and dropped. A
                // third one, in either direction, treats the stream as restarted. Any packet that
                // passes the checks clears the count at the reset below.
                if (iRangeCount<=2) {
                    // likely a big jump forward.. save in a temporary buffer
                    if (iRangeCount==1) {
                        if (payloadType != 0) {
                            if (iRTPStep == 160) {
                                G711.a_decode(theEvent.data, iRTPStep, outRange1Buf, iRTPStep * 2);
                            }
                        } else {
                            G711.u_decode(theEvent.data, iRTPStep, outRange1Buf, iRTPStep * 2);
                        }
                        outRange1TimeStamp = rtpRxTime;
                        outRange1SeqNum = seqNum;
                    } else if (iRangeCount==2) {
                        if (payloadType != 0) {
                            if (iRTPStep == 160) {
                                G711.a_decode(theEvent.data, iRTPStep, outRange2Buf, iRTPStep * 2);
                            }
                        } else {
                            G711.u_decode(theEvent.data, iRTPStep, outRange2Buf, iRTPStep * 2);
                        }
                        outRange2TimeStamp = rtpRxTime;
                        outRange2SeqNum = seqNum;
                    }

                    if (SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog2) {
                        Log.e("SoftphoneDialog", "RTP skipdump " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                                " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                        DBG_LOG("RTP skipdump " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                                " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                    }
                    rtp_dump++;

                    rtpsem.release();
                    return;
                } else {
                    // we have a range saved
                    if (SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog2) {
                        Log.e("SoftphoneDialog", "RTP skip " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                                " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                        DBG_LOG("RTP skip " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                                " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                    }
                    rtp_skip++;
                    // The two stashed packets were counted as dumps but are now played, so those
                    // counts are taken back.
                    rtp_dump -= 2;

                    // Empties the ring and puts the two stashed packets into slots 0 and 1, oldest
                    // first. The current packet then goes to slot 2 and becomes the new reference.
                    outSoundInPtr = 0;
                    outSoundOutPtr = 0;
                    outSoundInPtrMinus1 = iNumOutSoundBufs - 1;
                    for (int i = 0; i < iNumOutSoundBufs; i++)
                        outSoundTimeStamp[i] = 0;
                    iRxPackets = 0;
                    bJitterPlay = false;

                    // saves the range we had saved (order is important)
                    for (int i=0; i<iRTPStep; i++)
                        outSoundBufs[outSoundInPtr][i] = outRange1Buf[i];
                    outSoundTimeStamp[outSoundInPtr] = outRange1TimeStamp;
                    outSoundSeqNum[outSoundInPtr] = outRange1SeqNum;
                    outSoundInPtrMinus1 = outSoundInPtr;
                    if (++outSoundInPtr>=iNumOutSoundBufs)
                        outSoundInPtr = 0;

                    for (int i=0; i<iRTPStep; i++)
                        outSoundBufs[outSoundInPtr][i] = outRange2Buf[i];
                    outSoundTimeStamp[outSoundInPtr] = outRange2TimeStamp;
                    outSoundSeqNum[outSoundInPtr] = outRange2SeqNum;
                    outSoundInPtrMinus1 = outSoundInPtr;
                    if (++outSoundInPtr>=iNumOutSoundBufs)
                        outSoundInPtr = 0;

                    outRange1TimeStamp = 0;
                    outRange2TimeStamp = 0;
                    outRange1SeqNum = 0;
                    outRange2SeqNum = 0;
                    iRxPackets=2;

                    // this packet goes in after the two saved ones
                    skipPtr = 2;
                }
            } else if (lDiff >= 1) { // early
                if (SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog2) {
                    Log.e("SoftphoneDialog", "RTP rx early " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                            " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                    DBG_LOG("RTP rx early " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                            " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                }
                // Leaves room for the missing packets. With the input pointer at 5 and lDiff 3,
                // this packet goes to slot 7, and slots 5 and 6 wait for the gap. One wrap
                // subtraction is enough because lDiff is at most iNumOutSoundBufs-16.
                skipPtr = outSoundInPtr + (int) lDiff - 1;
                if (skipPtr >= iNumOutSoundBufs)
                    skipPtr -= iNumOutSoundBufs;
                rtp_early++;

                // The input pointer and reference stay put, so a missing packet arriving next
                // still counts as in order.
                bEarly = true;
            } else if (lDiff >= -15) { // late
                if (SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog2) {
                    Log.e("SoftphoneDialog", "RTP late " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                            " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                    DBG_LOG("RTP late " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                            " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                }
                // A late or duplicate packet is not dropped here. It falls through and is stored
                // at the input slot like an in-order one.
                rtp_late++;
            } else if (lDiff > -iNumOutSoundBufs) {
                if (SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog2) {
                    Log.e("SoftphoneDialog", "RTP latedump " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                            " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                    DBG_LOG("RTP latedump " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                            " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                }
                rtp_dump++;
                rtpsem.release();
                return;
            } else { // late

                // These packets and our previous are not in sequence
                iRangeCount++;
                if (iRangeCount<=2) {
                    // likely a big jump backward.. save in a temporary buffer
                    if (iRangeCount==1) {
                        if (payloadType != 0) {
                            if (iRTPStep == 160) {
                                G711.a_decode(theEvent.data, iRTPStep, outRange1Buf, iRTPStep * 2);
                            }
                        } else {
                            G711.u_decode(theEvent.data, iRTPStep, outRange1Buf, iRTPStep * 2);
                        }
                        outRange1TimeStamp = rtpRxTime;
                        outRange1SeqNum = seqNum;
                    }
                    if (iRangeCount ==2) {
                        if (payloadType != 0) {
                            if (iRTPStep == 160) {
                                G711.a_decode(theEvent.data, iRTPStep, outRange2Buf, iRTPStep * 2);
                            }
                        } else {
                            G711.u_decode(theEvent.data, iRTPStep, outRange2Buf, iRTPStep * 2);
                        }
                        outRange2TimeStamp = rtpRxTime;
                        outRange2SeqNum = seqNum;
                    }

                    if (SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog2) {
                        Log.e("SoftphoneDialog", "RTP skipdump " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                                " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                        DBG_LOG("RTP skipdump " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                                " (" + outSoundInPtr + " " + outSoundOutPtr + ") lDiff " + lDiff);
                    }
                    rtp_dump++;

                    rtpsem.release();
                    return;
                } else {
                    // we have a range saved
                    if (SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog2) {
                        Log.e("SoftphoneDialog", "RTP skip " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                                " (" + outSoundInPtr + " " + outSoundOutPtr + ")) lDiff " + lDiff);
                        DBG_LOG("RTP skip " + seqNum + "/" + outSoundSeqNum[outSoundInPtrMinus1] +
                                " (" + outSoundInPtr + " " + outSoundOutPtr + ")) lDiff " + lDiff);
                    }
                    rtp_skip++;
                    rtp_dump -= 2;

                    outSoundInPtr = 0;
                    outSoundOutPtr = 0;
                    outSoundInPtrMinus1 = iNumOutSoundBufs - 1;
                    for (int i = 0; i < iNumOutSoundBufs; i++)
                        outSoundTimeStamp[i] = 0;
                    iRxPackets = 0;
                    bJitterPlay = false;

                    // saves the range we had saved (order is important)
                    for (int i=0; i<iRTPStep; i++)
                        outSoundBufs[outSoundInPtr][i] = outRange1Buf[i];
                    outSoundTimeStamp[outSoundInPtr] = outRange1TimeStamp;
                    outSoundSeqNum[outSoundInPtr] = outRange1SeqNum;
                    outSoundInPtrMinus1 = outSoundInPtr;
                    if (++outSoundInPtr>=iNumOutSoundBufs)
                        outSoundInPtr = 0;

                    for (int i=0; i<iRTPStep; i++)
                        outSoundBufs[outSoundInPtr][i] = outRange2Buf[i];
                    outSoundTimeStamp[outSoundInPtr] = outRange2TimeStamp;
                    outSoundSeqNum[outSoundInPtr] = outRange2SeqNum;
                    outSoundInPtrMinus1 = outSoundInPtr;
                    if (++outSoundInPtr>=iNumOutSoundBufs)
                        outSoundInPtr = 0;

                    outRange1TimeStamp = 0;
                    outRange2TimeStamp = 0;
                    outRange1SeqNum = 0;
                    outRange2SeqNum = 0;
                    iRxPackets = 2;

                    // this packet goes in after the two saved ones
                    skipPtr = 2;
                }
            }
        }
        iRangeCount = 0;



        // A filled slot is never overwritten. The new packet is dropped instead.
        if (outSoundTimeStamp[skipPtr] != 0) {
            rtp_ovr++;
            if (SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog2) {
                Log.e("SoftphoneDialog", "RTP buf overwrite " + seqNum + "/"
                        + outSoundSeqNum[skipPtr] + "/" + skipPtr + " (" + outSoundInPtr + " " + outSoundOutPtr + ") ");
                DBG_LOG("RTP buf overwrite " + seqNum + "/"
                        + outSoundSeqNum[skipPtr] + "/" + skipPtr + " (" + outSoundInPtr + " " + outSoundOutPtr + ")");
            }
            // the slot is still in use - abort this packet
            rtpsem.release();
            return;
        }



        if ((oDiff(skipPtr) >= (iNumOutSoundBufs-1))) {
            rtp_full++;
            // After 2000 packets, hitting a full buffer on more than 2% of them raises bSendLog.
            // At 5000 packets that takes more than 100 full events.
            if ((iRtpRXDPackets>2000) && (rtp_full > (iRtpRXDPackets/50))) {
                Log.e("SoftphoneDialog", "bSendLog "+rtp_full+"/"+iRtpRXDPackets/50);
                DBG_LOG("bSendLog "+rtp_full+"/"+iRtpRXDPackets/50);
                bSendLog = true;
            }
            if (SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog2) {
                Log.e("SoftphoneDialog", "RTP buf full " + seqNum + "/"
                        + skipPtr + " (" + outSoundInPtr + " " + outSoundOutPtr + ")");
                DBG_LOG("RTP buf full " + seqNum + "/"
                        + skipPtr + " (" + outSoundInPtr + " " + outSoundOutPtr + ")");
            }
            // we are about to encroach on the buffer being played out
            inc_outDiff();
            inc_outDiff();
            inc_outDiff();
        }



        // add this packet to our buffer
        if (payloadType != 0) {
            if (iRTPStep == 160) {
                G711.a_decode(theEvent.data, iRTPStep, outSoundBufs[skipPtr], iRTPStep*2);
            }
        } else {
            G711.u_decode(theEvent.data, iRTPStep, outSoundBufs[skipPtr], iRTPStep*2);
        }
        outSoundTimeStamp[skipPtr] = rtpRxTime;
        outSoundSeqNum[skipPtr] = seqNum;

        if (SoftPhoneApplication.bRtpLog1) {
            Log.e("SoftphoneDialog", "RTPsave "+seqNum+"/"+skipPtr+" ("+outSoundInPtr+" "+outSoundOutPtr+") oDiff "+oDiff());
            DBG_LOG("RTPsave "+seqNum+"/"+skipPtr+" ("+outSoundInPtr+" "+outSoundOutPtr+") oDiff "+oDiff());
        }

        // inc our pointer if it wasn't an Early packet and we would not overflow
        if (!bEarly) {
            // When the ring is already at iNumOutSoundBufs-1, the packet is stored but neither the
            // input pointer nor the reference advances.
            if (oDiff()<(iNumOutSoundBufs - 1)) {
                outSoundInPtrMinus1 = outSoundInPtr;
                if (++outSoundInPtr >= iNumOutSoundBufs) outSoundInPtr = 0;
            }
        } else {
            // count the filled slots after the input pointer, up to the output pointer
            boolean bLag = false;
            // Counts filled slots from just past the input pointer up to the output pointer,
            // stopping at iWaitOutSoundBufs. Reaching that count means enough audio is queued
            // beyond the gap that waiting for the missing packets is given up.
            int iTrace = outSoundInPtr + 1;
            if (iTrace >= iNumOutSoundBufs)
                iTrace = 0;
            int iLen = 0;
            while ((iTrace != outSoundOutPtr) && (iLen<iWaitOutSoundBufs)) {
                if (outSoundTimeStamp[iTrace] != 0) iLen++;
                if (++iTrace >= iNumOutSoundBufs) iTrace = 0;
            }
            if (iLen >= iWaitOutSoundBufs) bLag = true;

            if (bLag) {

                // skip the gap and move the input pointer past the run of filled slots
                int iBStart = outSoundInPtr;
                // Finds the first filled slot from the input pointer onward. It then walks the run
                // of consecutive filled slots up to and including this packet's slot. The input
                // pointer moves just past that run, and the skipped gap slots stay empty.
                while ((iBStart != skipPtr) && (outSoundTimeStamp[iBStart] == 0)) {
                    iBStart++;
                    if (iBStart == iNumOutSoundBufs) iBStart = 0;
                }

                int iBidStart = iBStart;
                iBStart++;
                if (iBStart == iNumOutSoundBufs) iBStart = 0;

                int iBEnd = skipPtr + 1;
                if (iBEnd >= iNumOutSoundBufs) iBEnd -= iNumOutSoundBufs;

                while ((iBStart != iBEnd) && (outSoundTimeStamp[iBStart] != 0)) {
                    iBidStart = iBStart;
                    if (++iBStart == iNumOutSoundBufs) iBStart = 0;
                }

                outSoundInPtrMinus1 = iBidStart;
                outSoundInPtr = iBStart;

                if (SoftPhoneApplication.bRtpLog || SoftPhoneApplication.bRtpLog2) {
                    Log.e("SoftphoneDialog", "RTP skip resync " + seqNum + " (" +
                            outSoundSeqNum[outSoundInPtrMinus1] + "/" + outSoundInPtrMinus1 + ") (" +
                            outSoundSeqNum[outSoundOutPtr] + "/" + outSoundOutPtr + ")");
                    DBG_LOG("RTP skip resync " + seqNum + " (" +
                            outSoundSeqNum[outSoundInPtrMinus1] + "/" + outSoundInPtrMinus1 + ") (" +
                            outSoundSeqNum[outSoundOutPtr] + "/" + outSoundOutPtr + ")");
                }

                // This packet is counted as a resync instead of an early one.
                rtp_early--;
                rtp_resync++;
            }
        }


        rtpsem.release();

    }

}
