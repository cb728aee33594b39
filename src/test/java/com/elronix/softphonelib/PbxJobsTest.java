package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import dialog.SoftphoneDialog;

/** Jobs 2-4 against the PBX stand-in: provisioning and the account page, registration and the link, WebSocket login and discovery. */
@RunWith(RobolectricTestRunner.class)
public class PbxJobsTest extends PbxAppTest {
    static int users() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(UsersProvider.CONTENT_URI, null, "type = ?", new String[]{"3"}, null)) {
            return c.getCount();
        }
    }

    static String subtitle() { return String.valueOf(SoftPhoneActivity.myToolbar.getSubtitle()); }

    static String notification() {
        Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getNotification(SoftPhoneApplication.NOTIFICATION_REG_IDQ);
        return n == null ? "" : String.valueOf(shadowOf(n).getContentText());
    }

    /** The URL of the next page the app opened in the browser, or "". */
    private String page() {
        for (Intent i; (i = shadowOf(controller.get()).getNextStartedActivity()) != null; )
            if (Intent.ACTION_VIEW.equals(i.getAction())) return i.getDataString();
        return "";
    }

    private static String fetch(String sUrl) throws Exception {
        try (InputStream in = new URL(sUrl).openStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    @Test
    public void provisionsOpensTheAccountPageRegistersKeepsTheLinkAndLoadsTheDirectory() throws Exception {
        JsonObject bob = pbx.PbxServer.device(13);            // what the PBX holds for the account
        bob.addProperty("dnd", 1); bob.addProperty("cli", 0); bob.addProperty("div", "N_203"); bob.addProperty("dnaTime", 25);
        AppHost.pointAtPbx("", "", "GEN-202");                // no account yet: the generator provisions it over HTTPS
        controller = AppHost.launch();
        SoftPhoneApplication app = SoftPhoneApplication.getAppContext();

        // job 3: the account, then its page, opened with a session token the PBX issued for it
        String[] sPage = {""};
        assertTrue(AppHost.idleUntil(() -> !(sPage[0] = page()).isEmpty(), 30000));
        assertTrue(sPage[0], sPage[0].startsWith("https://127.0.0.1/test/gate/"));
        assertTrue(fetch(sPage[0]).contains("Bob Baker"));
        assertEquals("202-bob", app.getRegName());

        // job 2: registered over TCP, shown in the toolbar and the notification
        assertTrue(AppHost.idleUntil(() -> "Registered".equals(subtitle()) && "Registered".equals(notification()), 30000));

        // job 4: the directory and the settings the PBX holds
        View dnd = SoftPhoneActivity.myToolbar.findViewById(R.id.logoXmarks2);
        assertTrue(AppHost.idleUntil(() -> users() == 3 && app.getDND() && dnd.getVisibility() == View.VISIBLE, 30000));
        assertFalse(app.getCLI());
        assertEquals("Carol Chen", app.getDIVDest());
        assertEquals("25", app.getDNATime());
        assertEquals("9", app.getLineAccessCode());
        assertTrue(app.getImplicitDial());
        assertEquals("[02070000001, 02070000002]", SoftphoneDialog.MSNNumber.toString());
        assertEquals("Sales", SoftPhoneActivity.grpdevices.get(0).getName());
        assertEquals(1, SoftPhoneActivity.grpdevices.get(0).getNewVM());

        // the account menu opens the settings page
        shadowOf(controller.get()).clickMenuItem(3);
        assertTrue(AppHost.idleUntil(() -> (sPage[0] = page()).endsWith("/settings"), 30000));
        assertTrue(fetch(sPage[0]).contains("Bob Baker"));

        // the PBX's heartbeat keeps the link past the app's 15 s budget
        SocketChannel link = SoftphoneDialog.pbxSocketChannel;
        assertFalse(AppHost.idleUntil(() -> link != SoftphoneDialog.pbxSocketChannel, 18000));

        // the PBX goes away: shown; it comes back: the app registers and logs in again
        pbx.PbxServer.stop();
        assertTrue(AppHost.idleUntil(() -> "No data connection".equals(notification()) && SoftPhoneApplication.spgidx == null, 30000));
        AppHost.startPbx();
        assertTrue(AppHost.idleUntil(() -> "Registered".equals(subtitle()) && "Registered".equals(notification())
                && "13".equals(SoftPhoneApplication.spgidx), 30000));
    }
}
