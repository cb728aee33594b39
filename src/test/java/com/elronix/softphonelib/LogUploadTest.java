/*
 * Checks that a log request pushed by the server ends with both log files uploaded. The app
 * registers as 201-alice, and the push posts notification 16, which the restart request in
 * PushRulesTest also uses. The test taps it through the activity's new intent, then polls the
 * server's upload map until both files are there.
 */
package com.elronix.softphonelib;

import static com.elronix.softphonelib.PushRulesTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import pbx.PbxServer;

/** Job 20: the PBX asks for the logs by push; a tap on the notification uploads them to the portal (HTTPS PUT). */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest extends PbxAppTest {
    /**
     * Returns null until the upload has arrived, so the idle loop below can poll it. The key must
     * end in "-201-" plus the file name, for example "...-201-softapp.log", and ISO-8859-1 maps
     * each byte to one char.
     */
    private static String upload(String sFile) {
        for (Map.Entry<String, byte[]> e : PbxServer.uploads.entrySet())
            if (e.getKey().endsWith("-201-" + sFile)) return new String(e.getValue(), StandardCharsets.ISO_8859_1);
        return null;
    }

    @Test
    public void logRequestUploadsTheLogs() {
        AppHost.pointAtPbx("201-alice", "1234", "GEN-201");
        controller = AppHost.launch();
        PushTest.inBackground();
        assertTrue(AppHost.idleUntil(() -> SoftPhoneActivity.iConnectionState == SoftPhoneApplication.cREGISTERED, 30000));

        push("packet", "mdspatch", "cause", "5", "extra", "0");
        Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(16);
        assertEquals("Tap to send the phone's log files", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        controller.newIntent(PushTest.tapped(n));
        assertTrue(AppHost.idleUntil(() -> upload("softapp.log") != null && upload("softphone.log") != null, 30000));
        // The cause value from the push must appear in the uploaded app log.
        assertTrue(upload("softapp.log").contains("cause=5"));
    }
}
