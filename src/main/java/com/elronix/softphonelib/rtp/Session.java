package com.elronix.softphonelib.rtp;

import com.elronix.softphonelib.rtp.packets.RTPPacket;
import com.elronix.softphonelib.rtp.packets.RTP_actionListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * RTP session (RFC 3550) over UDP. It sends payloads with an RTP header from the local RTP port to
 * the far end's, and hands each packet received on the local port to the listeners. One call has
 * one session, so the payload type, SSRC and listeners are static. RTCP is not sent.
 */
public class Session {

	private static String sCName;
	private static String sEMail;
	private static byte bPayloadType = 0;
	private static long lMySSRC;
	private static final CopyOnWriteArrayList<RTP_actionListener> listeners = new CopyOnWriteArrayList<>();

	private DatagramSocket socket;
	private InetSocketAddress remoteAddr;
	private final long lSSRC;
	private int iSeqNum;
	private volatile boolean bRunning;

	// The rate is 8000 for G.711; the caller supplies the timestamps.
	public Session(String sIp, int iRtpPort, int iRtcpPort, int iLocalRtpPort, int iLocalRtcpPort, double dRate, RTP_actionListener owner) {
		Random r = new Random();
		lSSRC = lMySSRC = r.nextInt() & 0xFFFFFFFFL;
		iSeqNum = r.nextInt(0x10000);
		try {
			remoteAddr = new InetSocketAddress(sIp, iRtpPort);
			// The far end may use the same port number on the same host (the PBX stand-in).
			socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(iLocalRtpPort));
		} catch (IOException e) {
			e.printStackTrace();
			if (socket != null) socket.close();
			socket = null;
		}
	}

	public static void setCName(String s) { sCName = s; }

	public static void setEMail(String s) { sEMail = s; }

	public static long GetMySSRC() { return lMySSRC; }

	// Payload type of packets sent with type 0.
	public static void setPayloadType(byte b) { bPayloadType = b; }

	public static void addRTP_actionListener(RTP_actionListener l) { listeners.addIfAbsent(l); }

	// Forgets the listeners of the stopped session; the next call adds its own again.
	public static void RemoveAllSources() { listeners.clear(); }

	public void Start() {
		if (socket == null || bRunning) return;
		bRunning = true;
		new Thread(new Runnable() {
			public void run() { receive(); }
		}, "RTPRx").start();
	}

	public void Stop() {
		bRunning = false;
		if (socket != null) socket.close();
	}

	// Sends one packet; type 0 stands for the session's payload type.
	public synchronized void SendRTPPacket(byte[] payload, long lTimeStamp, int iPayloadType) {
		if (socket == null) return;
		byte[] buf = new byte[12 + payload.length];
		buf[0] = (byte) 0x80;
		buf[1] = (byte) ((iPayloadType == 0 ? bPayloadType : iPayloadType) & 0x7F);
		buf[2] = (byte) (iSeqNum >> 8);
		buf[3] = (byte) iSeqNum;
		for (int i = 0; i < 4; i++) {
			buf[4 + i] = (byte) (lTimeStamp >> (24 - 8 * i));
			buf[8 + i] = (byte) (lSSRC >> (24 - 8 * i));
		}
		System.arraycopy(payload, 0, buf, 12, payload.length);
		iSeqNum = (iSeqNum + 1) & 0xFFFF;
		try {
			socket.send(new DatagramPacket(buf, buf.length, remoteAddr));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void receive() {
		byte[] buf = new byte[2048];
		DatagramPacket dp = new DatagramPacket(buf, buf.length);
		while (bRunning) {
			try {
				dp.setLength(buf.length);
				socket.receive(dp);
			} catch (IOException e) {
				if (bRunning) e.printStackTrace();
				continue;
			}
			int iLen = dp.getLength();
			if (iLen < 12 || (buf[0] & 0xC0) != 0x80) continue;
			int iHdr = 12 + 4 * (buf[0] & 0x0F);
			if ((buf[0] & 0x10) != 0 && iLen >= iHdr + 4)
				iHdr += 4 + 4 * (((buf[iHdr + 2] & 0xff) << 8) | (buf[iHdr + 3] & 0xff));
			if ((buf[0] & 0x20) != 0) iLen -= buf[iLen - 1] & 0xff;
			if (iLen < iHdr) continue;
			RTPPacket p = new RTPPacket();
			p.PayloadType = buf[1] & 0x7F;
			p.SequenceNumber = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
			for (int i = 0; i < 4; i++) {
				p.TimeStamp = (p.TimeStamp << 8) | (buf[4 + i] & 0xff);
				p.SSRC = (p.SSRC << 8) | (buf[8 + i] & 0xff);
			}
			p.data = Arrays.copyOfRange(buf, iHdr, iLen);
			for (RTP_actionListener l : listeners) l.handleRTPEvent(p);
		}
	}
}
