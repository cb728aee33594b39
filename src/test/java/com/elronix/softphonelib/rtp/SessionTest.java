/*
 * Builds two RTP sessions on loopback with crossed port pairs and starts only b. It then sends two
 * voice packets and one payload-101 packet from a, and checks what b hands to the static listener:
 * payload type, timestamp, SSRC, data and consecutive sequence numbers. Because the payload type
 * and the listener are static Session members, RemoveAllSources runs in the finally block so other
 * tests start clean.
 */
package com.elronix.softphonelib.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.elronix.softphonelib.rtp.packets.RTPPacket;
import java.net.DatagramSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class SessionTest {

	/**
	 * Port 0 makes the OS choose a free port; the socket is closed again before a Session binds
	 * that number.
	 */
	private static int freePort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0)) { return s.getLocalPort(); }
	}

	@Test
	public void packetsReachTheListener() throws Exception {
		int iPortA = freePort(), iPortB = freePort();
		LinkedBlockingQueue<RTPPacket> q = new LinkedBlockingQueue<>();
		Session a = new Session("127.0.0.1", iPortB, iPortB + 1, iPortA, iPortA + 1, 8000d, null);
		long lSSRC = Session.GetMySSRC();
		Session b = new Session("127.0.0.1", iPortA, iPortA + 1, iPortB, iPortB + 1, 8000d, null);
		Session.setPayloadType((byte) 0);
		Session.addRTP_actionListener(q::add);
		b.Start();
		try {
			byte[] voice = new byte[160];
			voice[0] = 0x55;
			byte[] dtmf = {1, 0x0b, 0, (byte) 160};
			a.SendRTPPacket(voice, 160, 0);
			a.SendRTPPacket(voice, 320, 0);
			// With last argument 0 the packet takes the type set by setPayloadType (0 here, 8
			// after the change further down), while 101 is sent as given.
			a.SendRTPPacket(dtmf, 320, 101);
			RTPPacket p1 = q.poll(2, TimeUnit.SECONDS), p2 = q.poll(2, TimeUnit.SECONDS), p3 = q.poll(2, TimeUnit.SECONDS);
			assertEquals(0, p1.PayloadType);
			assertEquals(160, p1.TimeStamp);
			assertEquals(lSSRC, p1.SSRC);
			assertArrayEquals(voice, p1.data);
			// Masking with 0xFFFF keeps the check true when the 16-bit sequence number wraps, for
			// example 65535 followed by 0.
			assertEquals((p1.SequenceNumber + 1) & 0xFFFF, p2.SequenceNumber);
			assertEquals(320, p2.TimeStamp);
			assertEquals((p2.SequenceNumber + 1) & 0xFFFF, p3.SequenceNumber);
			assertEquals(101, p3.PayloadType);
			assertArrayEquals(dtmf, p3.data);
			Session.setPayloadType((byte) 8);
			a.SendRTPPacket(voice, 480, 0);
			assertEquals(8, q.poll(2, TimeUnit.SECONDS).PayloadType);
		} finally {
			a.Stop();
			b.Stop();
			Session.RemoveAllSources();
		}
	}
}
