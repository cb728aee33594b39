/*
 * Opens the settings screen once the app has registered and loaded its settings, then drives each
 * preference. It checks what reaches the server through ForwardingTest.pbx, what the screen shows
 * and what the app stores. The steps run in order on one PrefActivity and end with logout, which
 * clears the registration name and drops the server link.
 */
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import dialog.SoftphoneDialog;

/** Job 11: the settings screen's switches, time, ringtone, info rows and logout against the PBX stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrefSettingsTest extends PbxAppTest {
    @Test
    public void switchesTimeRingtoneInfoAndLogout() throws Exception {
        AppHost.pointAtPbx("201-alice", "1234", "GEN-201");
        controller = AppHost.launch();
        SoftPhoneActivity main = controller.get();
        // The group list and DNA time come from the server, so the screen is opened only after
        // both have arrived and the settings check is done.
        assertTrue(AppHost.idleUntil(() -> SoftphoneDialog.bRegistered && !SoftPhoneApplication.bCheckSettings
                && SoftPhoneApplication.getAppContext().getDNATime().equals("20") && SoftPhoneActivity.grpdevices.size() == 2, 30000));
        main.onOptionsItemSelected(new RoboMenuItem(2));
        PrefActivity prefs = ForwardingTest.next(main, PrefActivity.class);
        assertEquals("    *Grp: 601  [Sales]\n    Grp: 602  [Support]\n", prefs.findPreference("group_setting").getSummary());
        assertTrue(prefs.findPreference("extn_setting").getSummary().toString().startsWith("Number: 201\nName: Alice Archer\n\nSystem: "));

        ForwardingTest.click(prefs, "DND");
        ForwardingTest.click(prefs, "CLI");
        // 200 is typed, but the server gets 180 and the summary reads "180s", so the value is
        // capped at 180.
        assertTrue(ForwardingTest.type(prefs, "dna_time", "200"));
        View mark = SoftPhoneActivity.myToolbar.findViewById(R.id.logoXmarks2);
        assertTrue(AppHost.idleUntil(() -> ForwardingTest.pbx("dnd").equals("1") && ForwardingTest.pbx("cli").equals("0")
                && ForwardingTest.pbx("dnaTime").equals("180") && mark.getVisibility() == View.VISIBLE, 30000));
        // The summary is read after the screen is given focus.
        prefs.onWindowFocusChanged(true);
        assertEquals("180s", prefs.findPreference("dna_time").getSummary());

        ForwardingTest.click(prefs, "ringToneKey");
        Intent pick = shadowOf(prefs).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The picker's result arrives as if the user chose media item 7, and its URI string
        // becomes the app's ringtone.
        shadowOf(prefs).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), SoftPhoneApplication.getAppContext().getRingTone());
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // After the pick, a channel must exist for each of these seven suffixes under the current
        // ringNotifNum.
        for (String sCh : new String[]{"x", "xv", "d", "ds", "dsv", "dv", "n"})
            assertNotNull(sCh, nm.getNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + sCh));

        ForwardingTest.click(prefs, "logOut");
        // Logout starts an activity, which the test hands back to the main activity as a new
        // intent.
        controller.newIntent(shadowOf(prefs).getNextStartedActivity());
        assertEquals("", SoftPhoneApplication.getAppContext().getRegName());
        assertTrue(AppHost.idleUntil(() -> !SoftphoneDialog.bPbxSocketConnected, 30000));
    }
}
