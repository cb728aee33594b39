package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;

import com.amibacom.phone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import dialog.SoftphoneDialog;

/** Job 11: the settings screen's switches, time, ringtone, info rows and logout against the PBX stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrefSettingsTest {
    private ActivityController<SoftPhoneActivity> controller;

    @After
    public void tearDown() { AppHost.stop(controller); }

    @Test
    public void switchesTimeRingtoneInfoAndLogout() throws Exception {
        AppHost.startPbx();
        AppHost.pointAtPbx("201-alice", "1234", "GEN-201");
        controller = AppHost.launch();
        SoftPhoneActivity main = controller.get();
        System.out.println("XXT 0 " + System.currentTimeMillis());
        assertTrue(AppHost.idleUntil(() -> SoftphoneDialog.bRegistered && !SoftPhoneApplication.bCheckSettings
                && SoftPhoneApplication.getAppContext().getDNATime().equals("20") && SoftPhoneActivity.grpdevices.size() == 2, 30000));
        main.onOptionsItemSelected(new RoboMenuItem(2));
        PrefActivity prefs = ForwardingTest.next(main, PrefActivity.class);
        assertEquals("    *Grp: 601  [Sales]\n    Grp: 602  [Support]\n", prefs.findPreference("group_setting").getSummary());
        System.out.println("XXT 47 " + System.currentTimeMillis());
        assertTrue(prefs.findPreference("extn_setting").getSummary().toString().startsWith("Number: 201\nName: Alice Archer\n\nSystem: "));
        System.out.println("XXT 48 " + System.currentTimeMillis());

        ForwardingTest.click(prefs, "DND");
        ForwardingTest.click(prefs, "CLI");
        assertTrue(ForwardingTest.type(prefs, "dna_time", "200"));
        System.out.println("XXT 52 " + System.currentTimeMillis());
        View mark = SoftPhoneActivity.myToolbar.findViewById(R.id.logoXmarks2);
        assertTrue(AppHost.idleUntil(() -> ForwardingTest.pbx("dnd").equals("1") && ForwardingTest.pbx("cli").equals("0")
                && ForwardingTest.pbx("dnaTime").equals("180") && mark.getVisibility() == View.VISIBLE, 30000));
        prefs.onWindowFocusChanged(true);
        assertEquals("180s", prefs.findPreference("dna_time").getSummary());
        System.out.println("XXT 57 " + System.currentTimeMillis());

        ForwardingTest.click(prefs, "ringToneKey");
        Intent pick = shadowOf(prefs).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        System.out.println("XXT 61 " + System.currentTimeMillis());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(prefs).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), SoftPhoneApplication.getAppContext().getRingTone());
        System.out.println("XXT 64 " + System.currentTimeMillis());
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (String sCh : new String[]{"x", "xv", "d", "ds", "dsv", "dv", "n"})
            assertNotNull(sCh, nm.getNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + sCh));
        System.out.println("XXT 67 " + System.currentTimeMillis());

        ForwardingTest.click(prefs, "logOut");
        controller.newIntent(shadowOf(prefs).getNextStartedActivity());
        assertEquals("", SoftPhoneApplication.getAppContext().getRegName());
        System.out.println("XXT 71 " + System.currentTimeMillis());
        assertTrue(AppHost.idleUntil(() -> {     // the connect thread's waits run on the main looper's clock
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return !SoftphoneDialog.bPbxSocketConnected;
        }, 30000));

    }
}
