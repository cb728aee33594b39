/*
 * Checks the phone service's notifications as the server's data changes: at start, after a missed
 * call, after clearing, for a voicemail left and heard, and across a server stop and restart. text
 * reads a notification by id. Each step polls with AppHost.idleUntil, since notifications change
 * only as server messages are handled.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.amibacom.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pbx.PbxServer;

/** Job 19: the phone service's notifications of registration state, missed calls and voicemail, from the PBX; cleared at zero. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends PbxAppTest {
    private final NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    private String text(int iId) {
        Notification n = shadowOf(nm).getNotification(iId);
        // Null means nothing is posted under that id, which is how a cleared count is checked; id
        // 12 carries missed calls and id 13 voicemails.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void registrationMissedCallsAndVoicemail() throws Exception {
        AppHost.pointAtPbx("201-alice", "1234", "GEN-201");
        controller = AppHost.launch();
        String[] states = controller.get().getResources().getStringArray(R.array.sp_conn_states);
        // states holds the app's connection-state strings; the test expects entry 7 while
        // connected and entry 3 after the server stops.
        assertTrue(AppHost.idleUntil(() -> states[7].equals(text(SoftPhoneApplication.NOTIFICATION_REG_IDQ))
                && "2 missed calls".equals(text(12)) && "2 new voicemails".equals(text(13)), 30000));   // the counts waiting at start

        PbxServer.offerCall(12, "07700900999", "");                       // a call missed: the PBX sends the count
        assertTrue(AppHost.idleUntil(() -> SoftPhoneApplication.bRinging, 30000));
        // Ending the call while it still rings makes it missed, taking the count from 2 to 3.
        PbxServer.clearCall(12);
        assertTrue(AppHost.idleUntil(() -> "3 missed calls".equals(text(12)), 30000));
        shadowOf(controller.get()).clickMenuItem(4);                      // clear missed calls: the PBX sends 0
        assertTrue(AppHost.idleUntil(() -> text(12) == null, 30000));
        PbxServer.sendTo("12", (byte) 0x89, (byte) 6, (byte) 1, (byte) 0, (byte) 0, (byte) 0);   // a voicemail left
        assertTrue(AppHost.idleUntil(() -> "1 new voicemail".equals(text(13)), 30000));
        // Differs from the previous send only in the third byte, 0 instead of 1, and the voicemail
        // notification goes away.
        PbxServer.sendTo("12", (byte) 0x89, (byte) 6, (byte) 0, (byte) 0, (byte) 0, (byte) 0);   // and heard
        assertTrue(AppHost.idleUntil(() -> text(13) == null, 30000));

        PbxServer.stop();
        assertTrue(AppHost.idleUntil(() -> states[3].equals(text(SoftPhoneApplication.NOTIFICATION_REG_IDQ)), 60000));
        AppHost.startPbx();
        assertTrue(AppHost.idleUntil(() -> states[7].equals(text(SoftPhoneApplication.NOTIFICATION_REG_IDQ))
                && "2 missed calls".equals(text(12)) && "2 new voicemails".equals(text(13)), 60000));   // as the PBX has them again
    }
}
