package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;

import com.amibacom.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import dialog.SoftphoneDialog;
import pbx.PbxServer;

/** Job 9: the PBX offers a call: it rings, is answered, a second call waits and is taken; a call is declined, one ignored. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest extends PbxAppTest {
    static String callNotification() {
        Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(SoftPhoneApplication.NOTIFICATION_ID);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void ringsAnswersTakesAWaitingCallDeclinesAndIgnores() {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.pointAtPbx("201-alice", "1234", "GEN-201");
        controller = AppHost.launch();
        SoftPhoneActivity a = controller.get();
        assertTrue(AppHost.idleUntil(() -> SoftphoneDialog.bRegistered, 30000));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(SoftPhoneApplication.getAppContext().getRingTone())),
                new ShadowMediaPlayer.MediaInfo(5000, 0));     // the device can play the ringtone

        // ringing: ring screen with the caller, ringtone, notification
        PbxServer.Call c = PbxServer.offerCall(12, "203", "");
        assertTrue(AppHost.idleUntil(() -> SoftPhoneActivity.iLastDisplay == R.layout.calling_active
                && "Carol Chen".equals(OutgoingCallTest.text(a, R.id.line1)) && callNotification() != null, 30000));
        assertEquals("203 (Carol Chen)", callNotification());
        assertTrue(AppHost.idleUntil(() -> SoftPhoneActivity.softphoneActDialog.mediaPlayer != null
                && SoftPhoneActivity.softphoneActDialog.mediaPlayer.isPlaying(), 10000));

        a.findViewById(R.id.btn_answer).performClick();
        assertTrue(AppHost.idleUntil(() -> c.iState == 5 && SoftPhoneActivity.iLastDisplay == R.layout.call_active
                && c.iRtpIn > 10 && !SoftPhoneApplication.bRinging, 30000));
        assertNull(SoftPhoneActivity.softphoneActDialog.mediaPlayer);

        // a second call waits while this one is up; swap takes it and holds the first
        PbxServer.Call w = PbxServer.offerCall(12, "204", "");
        assertTrue(AppHost.idleUntil(() -> SoftPhoneActivity.apps.GetState(w.iApp) == SoftphoneDialog.ST_ALERTING_OFFERED
                && "Dave Dunn".equals(SoftPhoneActivity.apps.GetName(w.iApp)), 30000));
        a.findViewById(R.id.btn_swap).performClick();
        assertTrue(AppHost.idleUntil(() -> w.iState == 5 && c.iState == 11 && SoftphoneDialog.iCurrentApp == w.iApp
                && SoftPhoneActivity.apps.GetState(c.iApp) == SoftphoneDialog.ST_HOLD, 30000));

        // hanging up the second leaves the held one on the ring screen; answer takes it back
        a.findViewById(R.id.btn_hangup).performClick();
        assertTrue(AppHost.idleUntil(() -> SoftPhoneActivity.iLastDisplay == R.layout.calling_active && PbxServer.calls.size() == 1
                && "Carol Chen".equals(OutgoingCallTest.text(a, R.id.line1)), 30000));
        a.findViewById(R.id.btn_answer).performClick();
        assertTrue(AppHost.idleUntil(() -> c.iState == 5 && SoftPhoneActivity.iLastDisplay == R.layout.call_active, 30000));
        a.findViewById(R.id.btn_hangup).performClick();
        assertTrue(AppHost.idleUntil(() -> PbxServer.calls.isEmpty() && SoftPhoneActivity.iLastDisplay == -1, 30000));

        // declined: the caller is cleared and the ring stops
        PbxServer.offerCall(12, "202", "");
        assertTrue(AppHost.idleUntil(() -> SoftPhoneApplication.bRinging && SoftPhoneActivity.iLastDisplay == R.layout.calling_active, 30000));
        a.findViewById(R.id.btn_decline).performClick();
        assertTrue(AppHost.idleUntil(() -> PbxServer.calls.isEmpty() && SoftPhoneActivity.iLastDisplay == -1
                && !SoftPhoneApplication.bRinging && callNotification() == null, 30000));

        // ignored: silent, the call rings on at the PBX until the caller gives up, then it is a missed call
        int iMissed = SoftPhoneActivity.softphoneActDialog.iMissedCalls;
        PbxServer.Call i = PbxServer.offerCall(12, "202", "");
        assertTrue(AppHost.idleUntil(() -> SoftPhoneActivity.softphoneActDialog.mediaPlayer != null, 30000));
        a.findViewById(R.id.btn_ignore).performClick();
        assertNull(SoftPhoneActivity.softphoneActDialog.mediaPlayer);
        assertEquals(-1, SoftPhoneActivity.iLastDisplay);
        PbxServer.clearCall(i);
        assertTrue(AppHost.idleUntil(() -> !SoftPhoneApplication.bRinging && callNotification() == null
                && SoftPhoneActivity.softphoneActDialog.iMissedCalls == iMissed + 1, 30000));
    }
}
