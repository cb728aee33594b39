package com.elronix.softphonelib.rtp.packets;

/**
 * One received RTP packet: the RFC 3550 header fields and the payload.
 */
public class RTPPacket {

	public int PayloadType;
	public long SequenceNumber;
	public long TimeStamp;
	public long SSRC;
	public byte[] data;
}
