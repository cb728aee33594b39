/*
 * Uses push messages to run the incoming-call notification while the app is in the background.
 * Each step pushes a call, reads the full-screen notification and delivers one of its actions or
 * its delete intent the way Android would. It then offers or clears the call on the fake PBX and
 * waits until the app and device 12 are idle again. The last step pushes a cancel before any offer
 * and checks that the notification is gone.
 */
package com.elronix.softphonelib;

import static com.elronix.softphonelib.PushRulesTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dialog.SoftphoneDialog;
import pbx.PbxServer;

/** Job 18, incoming-call push (app in the background): the full-screen notification's Answer, Decline, Ignore, swipe, and cancel ringing. */
@RunWith(RobolectricTestRunner.class)
public class IncomingPushTest extends PbxAppTest {
    /**
     * The call's extra carries the caller number 07700900123 that the contact installed in the
     * test resolves to a name; CANCEL differs only in its cause and extra values.
     */
    private static final String[] CALL = {"packet", "mdspatch", "cause", "1", "extra", "[07700900123][][201][]"};
    private static final String[] CANCEL = {"packet", "mdspatch", "cause", "4", "extra", "0"};
    private final NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    /**
     * Each use pushes a fresh CALL, and the asserted text shows the caller was matched to the
     * phone contact.
     */
    private Notification incoming() {
        push(CALL);
        Notification n = shadowOf(nm).getNotification(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID);
        assertEquals("Incoming call from Pizza Place", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        return n;
    }

    /** Android delivers the notification's pending intent: an activity intent to the running activity, a broadcast to the receiver. */
    private void send(PendingIntent pi) {
        // Activity intents go to the running activity as a new intent, and any other kind is
        // treated as a broadcast and passed directly to a new receiver instance.
        if (shadowOf(pi).isActivityIntent()) controller.newIntent(shadowOf(pi).getSavedIntent());
        else new SoftPhoneApplication.MyBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), shadowOf(pi).getSavedIntent());
    }

    /**
     * Holds only when the PBX has no call for device 12 and the app's states all match
     * GetAllStates(-1, 0).
     */
    private static boolean idle() {
        return PbxServer.call(12) == null && SoftPhoneActivity.apps.GetAllStates(-1, 0);
    }

    /**
     * Holds when call 12 is in state 7 and the app is ringing.
     */
    private static boolean ringing() {
        return PbxServer.call(12) != null && PbxServer.call(12).iState == 7 && SoftPhoneApplication.bRinging;
    }

    @Test
    public void answerDeclineIgnoreSwipeAndCancel() {
        // The contact's number contains a space that the pushed number lacks, so the match cannot
        // be plain string equality.
        PhoneContacts.install().add("Pizza Place", false, false, "07700 900123", "2", null);   // the caller is in the phone's contacts
        AppHost.pointAtPbx("201-alice", "1234", "GEN-201");
        controller = AppHost.launch();
        PushTest.inBackground();
        // Waiting for sMyExtn too keeps the notification text free of a via part, which the text
        // check in incoming() depends on.
        assertTrue(AppHost.idleUntil(() -> SoftPhoneActivity.iConnectionState == SoftPhoneApplication.cREGISTERED
                && SoftPhoneApplication.sMyExtn != null, 30000));   // its own number known: no "via" in the text

        // The Answer arrives before any offer, so the app must keep it and answer when the PBX
        // offers the call; bAnswered on the PBX call confirms this.
        send(incoming().actions[0].actionIntent);                    // Answer before the PBX offers the call
        PbxServer.offerCall(12, "07700900123", "");
        assertTrue(AppHost.idleUntil(() -> PbxServer.call(12) != null && PbxServer.call(12).bAnswered, 30000));
        PbxServer.clearCall(12);
        assertTrue(AppHost.idleUntil(IncomingPushTest::idle, 30000));

        send(incoming().actions[1].actionIntent);                    // Decline
        PbxServer.offerCall(12, "07700900123", "");
        // After Decline, the later offer must end without a call being left on the PBX or in the
        // app.
        assertTrue(AppHost.idleUntil(IncomingPushTest::idle, 30000));

        PbxServer.offerCall(12, "07700900123", "");                   // Ignore while the app rings
        assertTrue(AppHost.idleUntil(IncomingPushTest::ringing, 30000));
        send(incoming().actions[2].actionIntent);
        assertNull(shadowOf(nm).getNotification(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID));
        // Ignore silences only the app: the notification is gone and ringing stops, but the PBX
        // call stays in state 7 until it is cleared.
        assertTrue(!SoftPhoneApplication.bRinging && PbxServer.call(12).iState == 7);
        PbxServer.clearCall(12);
        assertTrue(AppHost.idleUntil(IncomingPushTest::idle, 30000));

        PbxServer.offerCall(12, "07700900123", "");                   // swiped away while the app rings
        assertTrue(AppHost.idleUntil(IncomingPushTest::ringing, 30000));
        // The delete intent is what Android sends when the notification is swiped away, and it
        // must stop the ring and clear bNotifIncomfire.
        send(incoming().deleteIntent);
        assertTrue(!SoftPhoneApplication.bRinging && !SoftPhoneApplication.bNotifIncomfire);
        PbxServer.clearCall(12);
        assertTrue(AppHost.idleUntil(IncomingPushTest::idle, 30000));

        incoming();                                                   // the caller gives up before the PBX offers the call
        push(CANCEL);
        // The cancel push must remove the notification and clear the flag without any call ever
        // being offered.
        assertNull(shadowOf(nm).getNotification(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID));
        assertTrue(!SoftPhoneApplication.bNotifIncomfire);
    }
}
