/*
 * Runs the app in Robolectric against pbx.PbxServer and walks the Advanced screen. After the first
 * connection and sync it checks both status lines, turns Bluetooth off, changes PBX data and
 * resets to defaults. The reset must delete the cached files, re-enable Bluetooth and replace the
 * notification channels under a new ringNotifNum. The resync that follows must then show the
 * changed PBX data.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.preference.CheckBoxPreference;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import dialog.SoftphoneDialog;

/** Job 13: the Advanced screen's status lines, Bluetooth switch and reset to defaults. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedTest extends PbxAppTest {
    @Test
    public void statusBluetoothAndResetToDefaults() throws Exception {
        AppHost.pointAtPbx("201-alice", "1234", "GEN-201");
        controller = AppHost.launch();
        SoftPhoneActivity main = controller.get();
        File contacts = new File(main.getFilesDir(), "contacts.txt"), chats = new File(main.getFilesDir(), "chats.txt");
        // Waits until the app is connected, settings are checked, both group devices are known and
        // both cache files exist, so the reset has something to delete.
        assertTrue(AppHost.idleUntil(() -> SoftphoneDialog.bWebSocketConnected && !SoftPhoneApplication.bCheckSettings
                && SoftPhoneActivity.grpdevices.size() == 2 && contacts.exists() && chats.exists(), 30000));
        main.onOptionsItemSelected(new RoboMenuItem(2));
        PrefActivity prefs = ForwardingTest.next(main, PrefActivity.class);
        ForwardingTest.click(prefs, "advanced");
        AdvActivity adv = ForwardingTest.next(prefs, AdvActivity.class);
        assertEquals("Connected", adv.findPreference("tcp_setting").getSummary());
        assertEquals("Connected", adv.findPreference("web_setting").getSummary());

        // Bluetooth starts enabled, so one click turns it off, and the reset must turn it back on.
        ForwardingTest.click(adv, "BlueEnabled01");
        assertFalse(SoftPhoneApplication.bBlueEnabled);

        // These changes come before the reset, so only a fresh sync afterwards can show one group
        // device and the new name.
        pbx.PbxServer.device(201).getAsJsonArray("members").remove(0);    // Alice left Support on the PBX
        pbx.PbxServer.conversation(2).addProperty("name", "Team B");      // and the group chat was renamed
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The old number is kept because the reset moves ringNotifNum, and the old channel must be
        // gone.
        int iOld = SoftPhoneApplication.ringNotifNum;
        ForwardingTest.click(adv, "defaultId");
        assertFalse(contacts.exists() || chats.exists());
        adv = ForwardingTest.next(adv, AdvActivity.class);
        assertTrue(((CheckBoxPreference) adv.findPreference("BlueEnabled01")).isChecked());
        assertTrue(SoftPhoneApplication.bBlueEnabled);
        assertNull(nm.getNotificationChannel("NOTIF_" + iOld + "d"));
        for (String sCh : new String[]{"d", "ds", "dsv", "dv", "n"})
            assertNotNull(sCh, nm.getNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + sCh));
        assertTrue(AppHost.idleUntil(() -> SoftPhoneActivity.grpdevices.size() == 1 && chatNamed("Team B"), 30000));
    }

    static boolean chatNamed(String sName) {
        try {
            // The list is copied first because another thread changes it; an exception during the
            // copy counts as not found, and idleUntil simply asks again.
            for (ChatConv c : new ArrayList<>(SoftPhoneApplication.chatConvs)) if (sName.equals(c.getTName())) return true;
        } catch (RuntimeException e) { }    // the app's WebSocket thread is changing the list
        return false;
    }
}
