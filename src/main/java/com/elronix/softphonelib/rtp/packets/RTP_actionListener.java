package com.elronix.softphonelib.rtp.packets;

/**
 * Gets every RTP packet the Session receives.
 */
public interface RTP_actionListener {

	void handleRTPEvent(RTPPacket theEvent);
}
