package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.database.Cursor;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dialog.SoftphoneDialog;

/** Jobs 2-4 against the PBX stand-in: provisioning, registration over TCP, WebSocket login and the directory. */
@RunWith(RobolectricTestRunner.class)
public class PbxJobsTest {
    private ActivityController<SoftPhoneActivity> controller;

    @Before
    public void setUp() throws Exception { AppHost.startPbx(); }

    @After
    public void tearDown() { AppHost.stop(controller); }

    private static int users() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(UsersProvider.CONTENT_URI, null, "type = ?", new String[]{"3"}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void provisionsRegistersAndLoadsTheDirectory() {
        AppHost.pointAtPbx("", "", "GEN-202");   // no account yet: the generator provisions it over HTTPS
        controller = AppHost.launch();
        assertTrue(AppHost.idleUntil(() -> SoftphoneDialog.bRegistered, 30000));
        assertEquals("202-bob", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("regname", ""));
        assertTrue(AppHost.idleUntil(() -> users() == 3, 30000));
        assertEquals("Registered", String.valueOf(SoftPhoneActivity.myToolbar.getSubtitle()));
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertTrue(org.robolectric.Shadows.shadowOf(nm).getNotification(SoftPhoneApplication.NOTIFICATION_REG_IDQ) != null);
    }
}
