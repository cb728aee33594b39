package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under jobs 18 and 19: how push data is parsed, and the counts, texts and channels of the notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(AppHost.PERMISSIONS);
        SoftPhoneApplication.bPauseConnection = false;   // as the activity's start does
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ipaddrs1", "127.0.0.1").putBoolean("chatsupport", true).commit();
    }

    /** Hands the service a data message as Firebase would: key, value, key, value... */
    static void push(String... kv) {
        Bundle data = new Bundle();
        // Pairs are read two at a time, so an odd number of arguments throws.
        for (int i = 0; i < kv.length; i += 2) data.putString(kv[i], kv[i + 1]);
        Robolectric.buildService(FirebaseMsgingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private String text(int iId) {
        Notification n = shadowOf(nm).getNotification(iId);
        // The channel id follows " @" so one string checks both text and channel; null means no
        // notification under the id.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT) + " @" + n.getChannelId();
    }

    @Test
    public void countsFromPushData() {
        push("packet", "mdspatch", "cause", "3", "extra", "1");
        assertEquals("1 missed call @NOTIFICATION_ONE_ID", text(12));
        // Only the number before the bracket counts, so "12(4)" gives 12 on NOTIFICATION_MANY_ID
        // where 1 used NOTIFICATION_ONE_ID. A missing extra gives the generic text, and "none"
        // clears the notification.
        push("packet", "mdspatch", "cause", "3", "extra", "12(4)");
        assertEquals("12 missed calls @NOTIFICATION_MANY_ID", text(12));
        push("packet", "mdspatch", "cause", "3");
        assertEquals("You have missed calls @NOTIFICATION_ONE_ID", text(12));
        push("packet", "mdspatch", "cause", "3", "extra", "none");
        assertNull(text(12));

        // For chat counts the bracketed flag selects the channel: 1 gives the ringing channel
        // ending in n, 0 gives NOTIFICATION_MANY_ID.
        push("packet", "mdspatch", "cause", "7", "extra", "3(1)");
        assertEquals("3 unread chat messages @NOTIF_" + SoftPhoneApplication.ringNotifNum + "n", text(17));
        push("packet", "mdspatch", "cause", "7", "extra", "1(0)");   // flag 0: silent
        assertEquals("1 unread chat message @NOTIFICATION_MANY_ID", text(17));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DND", true).commit();
        // With DND on, a voicemail count of 1 goes on NOTIFICATION_MANY_ID, and 0 clears it.
        push("packet", "mdspatch", "cause", "2", "extra", "1");
        assertEquals("1 new voicemail @NOTIFICATION_MANY_ID", text(13));
        push("packet", "mdspatch", "cause", "2", "extra", "0");
        assertNull(text(13));
    }

    @Test
    public void incomingCallText() {
        SoftPhoneApplication.sMyExtn = "201";
        // The extra has four bracketed fields. With a name in the second and 2020 in the fourth,
        // the text reads "from Pizza Place via 2020", and the notification carries three actions.
        push("packet", "mdspatch", "cause", "1", "extra", "[(2)5551234][Pizza Place][(1)601][2020]");
        assertEquals("Incoming call from Pizza Place via 2020 @NOTIF_" + SoftPhoneApplication.ringNotifNum + "d", text(15));
        Notification n = shadowOf(nm).getNotification(15);
        assertEquals("Answer Decline Ignore", n.actions[0].title + " " + n.actions[1].title + " " + n.actions[2].title);
        // Here the third field equals sMyExtn and the fourth is empty, and the text falls back to
        // the number, with no "via".
        push("packet", "mdspatch", "cause", "1", "extra", "[(2)5551234][Al][201][]");
        assertEquals("Incoming call from 5551234 @NOTIF_" + SoftPhoneApplication.ringNotifNum + "d", text(15));
        push("packet", "mdspatch", "cause", "4", "extra", "0");
        assertNull(text(15));
    }

    @Test
    public void withoutPermissionsOnlyRestartIsAsked() {
        // Without RECORD_AUDIO, a missed-call push posts nothing on id 12 and only the restart
        // request on id 16.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        push("packet", "mdspatch", "cause", "3", "extra", "2");
        assertNull(text(12));
        assertEquals("Tap to restart the phone @NOTIF_" + SoftPhoneApplication.ringNotifNum + "ds", text(16));
    }

    @Test
    public void serviceCountsClearAtZero() {
        SoftPhoneService service = Robolectric.buildService(SoftPhoneService.class).create().get();
        // Counts set on the service give the same texts and channels as the push path, and a count
        // of 0 removes each notification.
        service.changeMissedCallNotification(1);
        assertEquals("1 missed call @NOTIFICATION_ONE_ID", text(12));
        service.changeVoiceMailNotification(3);
        assertEquals("3 new voicemails @NOTIFICATION_MANY_ID", text(13));
        service.changeChatNotification(2);
        assertEquals("2 unread chat messages @NOTIF_" + SoftPhoneApplication.ringNotifNum + "n", text(17));
        service.changeMissedCallNotification(0);
        service.changeVoiceMailNotification(0);
        service.changeChatNotification(0);
        assertNull(text(12));
        assertNull(text(13));
        assertNull(text(17));
    }
}
