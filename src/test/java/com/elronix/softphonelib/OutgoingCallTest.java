/*
 * Places a call to 202 from the keypad and follows it through dialling, connection on both sides,
 * voice packets both ways, and hang-up back to idle. Both the server's call record c and the app's
 * call state are checked. text reads a view's text, or null when the view is absent.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.amibacom.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dialog.SoftphoneDialog;
import pbx.PbxServer;

/** Job 8: a number keyed on the keypad is called, answered, carries RTP both ways and is hung up. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest extends PbxAppTest {
    @Test
    public void keypadCallConnectsCarriesVoiceBothWaysAndHangsUp() {
        AppHost.pointAtPbx("201-alice", "1234", "GEN-201");
        controller = AppHost.launch();
        SoftPhoneActivity a = controller.get();
        assertTrue(AppHost.idleUntil(() -> SoftphoneDialog.bRegistered, 30000));
        // Set before dialling, since the dialling check below needs the call to stay unanswered
        // until it passes.
        PbxServer.iAnswerMs = 3000;
        a.findViewById(R.id.keypad1).performClick();
        // Keys 2, 0, 2 then call dial extension 202, which is shown on line2 under the name "Bob
        // Baker".
        for (int iId : new int[]{R.id.key_2, R.id.key_0, R.id.key_2, R.id.btn_call}) a.findViewById(iId).performClick();

        // calling screen with the callee and the ringback tone, then connected
        assertTrue(AppHost.idleUntil(() -> SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == SoftphoneDialog.ST_INITIATED_DIALLING
                && "Bob Baker".equals(text(a, R.id.line1)) && SoftPhoneApplication.iTone == 2, 30000));
        assertEquals(R.layout.call_active, SoftPhoneActivity.iLastDisplay);
        assertEquals("202", text(a, R.id.line2));
        PbxServer.Call c = PbxServer.call(12);
        assertTrue(AppHost.idleUntil(() -> c.iState == 5 && SoftPhoneActivity.apps.GetState(c.iApp) == SoftphoneDialog.ST_CONNECTED, 30000));

        // voice: the stand-in counts the app's packets, the app decodes the echo
        assertTrue(AppHost.idleUntil(() -> c.iRtpIn > 25 && SoftphoneDialog.iRtpRXDPackets > 25, 30000));

        a.findViewById(R.id.btn_hangup).performClick();
        // The hang-up counts as done only when the server has no calls, no call screen is shown
        // (-1) and the recording thread has stopped.
        assertTrue(AppHost.idleUntil(() -> PbxServer.calls.isEmpty() && SoftPhoneActivity.iLastDisplay == -1
                && !SoftphoneDialog.bRecThreadRunning, 30000));
        assertEquals(SoftphoneDialog.ST_NULL_IDLE, SoftPhoneActivity.apps.GetState(c.iApp));
    }

    static String text(SoftPhoneActivity a, int iId) {
        TextView v = a.findViewById(iId);
        return v == null ? null : v.getText().toString();
    }
}
