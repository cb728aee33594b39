/*
 * Registers, calls extension 202, then presses hold, mute and speaker twice each, keys four digits
 * and leaves the keypad with Back. It then hangs up and checks the stats screen before closing it.
 * After each press it waits on the fake PBX's record of call 12 or on the app's static state, so
 * every control is checked in both directions.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.view.KeyEvent;

import com.amibacom.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dialog.SoftphoneDialog;
import pbx.PbxServer;

/** Job 10: hold and resume, mute, loudspeaker, DTMF from the keypad, the ongoing-call notification and the call stats screen. */
@RunWith(RobolectricTestRunner.class)
public class InCallControlsTest extends PbxAppTest {
    @Test
    public void holdMuteSpeakerDigitsNotificationAndStats() {
        AppHost.pointAtPbx("201-alice", "1234", "GEN-201");
        controller = AppHost.launch();
        SoftPhoneActivity a = controller.get();
        AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // The flag has to be on before hang-up, because the call stats screen checked later
        // appears only when it is set.
        SoftPhoneApplication.bLog1 = true;      // the stored debug setting "blog1": call stats after a call
        assertTrue(AppHost.idleUntil(() -> SoftphoneDialog.bRegistered, 30000));
        a.makeCall("202");
        // Waits until more than 25 RTP packets have arrived and the stream is not silent, so the
        // mute test below starts from real audio.
        assertTrue(AppHost.idleUntil(() -> PbxServer.call(12) != null && PbxServer.call(12).iState == 5
                && PbxServer.call(12).iRtpIn > 25 && !PbxServer.call(12).bQuiet, 30000));
        // The same Call object is kept and read after each press; the checks below rely on its
        // fields changing in place.
        PbxServer.Call c = PbxServer.call(12);
        assertEquals("202 (Bob Baker)", IncomingCallTest.callNotification());

        a.findViewById(R.id.btn_hold).performClick();
        // Holding must also stop the recording thread, and resuming must start it again with
        // sound.
        assertTrue(AppHost.idleUntil(() -> c.iState == 11 && SoftPhoneActivity.apps.GetState(c.iApp) == SoftphoneDialog.ST_HOLD
                && !SoftphoneDialog.bRecThreadRunning, 30000));
        a.findViewById(R.id.btn_hold).performClick();
        assertTrue(AppHost.idleUntil(() -> c.iState == 5 && SoftPhoneActivity.apps.GetState(c.iApp) == SoftphoneDialog.ST_CONNECTED
                && SoftphoneDialog.bRecThreadRunning && !c.bQuiet, 30000));

        // muted: the app sends silence; unmuted: its microphone again
        a.findViewById(R.id.btn_mute).performClick();
        assertTrue(AppHost.idleUntil(() -> c.bQuiet, 30000));
        a.findViewById(R.id.btn_mute).performClick();
        assertTrue(AppHost.idleUntil(() -> !c.bQuiet, 30000));

        a.findViewById(R.id.btn_speaker).performClick();
        // The activity flag and the AudioManager speakerphone state are both checked, so the
        // button must change the real audio route and not just the UI.
        assertTrue(AppHost.idleUntil(() -> SoftPhoneActivity.bLoudspeaker && am.isSpeakerphoneOn(), 30000));
        a.findViewById(R.id.btn_speaker).performClick();
        assertTrue(AppHost.idleUntil(() -> !SoftPhoneActivity.bLoudspeaker && !am.isSpeakerphoneOn(), 30000));

        // digits keyed during the call reach the far end as RTP events
        a.findViewById(R.id.btn_keypad).performClick();
        // The keys are pressed in this order, and sbDtmf must hold the same four characters in the
        // same order.
        for (int iId : new int[]{R.id.key_5, R.id.key_star, R.id.key_0, R.id.key_hash}) a.findViewById(iId).performClick();
        assertTrue(AppHost.idleUntil(() -> "5*0#".equals(c.sbDtmf.toString()), 30000));
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back from the keypad returns to the active-call screen rather than leaving the call.
        assertEquals(R.layout.call_active, SoftPhoneActivity.iLastDisplay);

        a.findViewById(R.id.btn_hangup).performClick();
        assertTrue(AppHost.idleUntil(() -> SoftPhoneActivity.iLastDisplay == R.layout.call_stats
                && IncomingCallTest.callNotification() == null, 30000));
        String sStats = OutgoingCallTest.text(a, R.id.stats_text);
        // The pattern needs both counts to be non-zero with no leading zeros, and the stats text
        // is the failure message.
        assertTrue(sStats, sStats.matches("RTP sent [1-9]\\d*\nRTP received [1-9]\\d*"));
        a.findViewById(R.id.btn_close).performClick();
        // -1 is the value iLastDisplay takes here once the stats screen is closed.
        assertEquals(-1, SoftPhoneActivity.iLastDisplay);
    }
}
