/*
 * Drives the app through push messages while it looks like it is in the background. It registers
 * with the PBX, installs a fake task list with another app on top, and then feeds messages through
 * PushRulesTest.push. After each message it checks the notification text and where a tap on that
 * notification lands. All steps share one activity controller and the static flags of
 * SoftPhoneApplication and SoftphoneDialog, so their order matters. The token step waits for
 * registration, the websocket and chat support, and each tap check reads the pager page left by
 * the step before.
 */
package com.elronix.softphonelib;

import static com.elronix.softphonelib.PushRulesTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.amibacom.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import dialog.SoftphoneDialog;
import pbx.PbxServer;

/** Job 18 with the app running in the background: new token to the PBX, ping, missed calls, chat, restart request. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends PbxAppTest {
    /**
     * The application's notification manager; text() and the tap checks read posted notifications
     * by id through its Robolectric shadow.
     */
    private final NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    /** Android's task list: the app's task, with another app's screen on top. */
    static void inBackground() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The base activity is SoftPhoneActivity, so the task is the app's own.
        task.baseActivity = new ComponentName(RuntimeEnvironment.getApplication(), SoftPhoneActivity.class);
        // A launcher component on top means the app's screen is not in front.
        task.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        // setTasks replaces the shadow's task list with this one task, so any call that asks
        // ActivityManager for running tasks sees only it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setTasks(List.of(task));
    }

    /** The user taps the notification: its intent reaches the running activity. */
    static Intent tapped(Notification n) {
        // Reads the intent that Robolectric saved in the notification's PendingIntent without
        // firing it; callers deliver it with controller.newIntent as a tap would.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * Returns the EXTRA_TEXT of notification iId, or null when no notification with that id is
     * posted.
     */
    private String text(int iId) {
        Notification n = shadowOf(nm).getNotification(iId);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushesReachTheApp() {
        AppHost.pointAtPbx("201-alice", "1234", "GEN-201");
        controller = AppHost.launch();
        inBackground();
        ViewPager pager = controller.get().findViewById(R.id.pager);
        // Waits up to 30 s until registration, the websocket and chat support are all true; the
        // token and chat-notification steps below rely on them.
        assertTrue(AppHost.idleUntil(() -> SoftPhoneActivity.iConnectionState == SoftPhoneApplication.cREGISTERED
                && SoftphoneDialog.bWebSocketConnected && SoftPhoneApplication.bChatSupport, 30000));

        // "fcm:" followed by 16 characters repeated 10 times gives a 164-character token.
        String sToken = "fcm:" + "0123456789abcdef".repeat(10);
        // onNewToken is called directly on a created service; the wait passes only once the PBX's
        // device record has deviceInfo and the exact token.
        Robolectric.buildService(FirebaseMsgingService.class).create().get().onNewToken(sToken);
        assertTrue(AppHost.idleUntil(() -> PbxServer.device(12).has("deviceInfo")
                && sToken.equals(PbxServer.device(12).get("pushToken").getAsString()), 30000));

        // The ping sets bPingedAlive before push returns, as the next line asserts; the wait after
        // it checks that the app clears it again.
        push("ping", "mdspatch");
        assertTrue(SoftPhoneApplication.bPingedAlive);
        assertTrue(AppHost.idleUntil(() -> !SoftPhoneApplication.bPingedAlive, 30000));

        // Cause "3" with extra "2" posts notification 12 reading "2 missed calls"; its tap moves
        // the pager to page 1.
        push("packet", "mdspatch", "cause", "3", "extra", "2");
        assertEquals("2 missed calls", text(12));
        controller.newIntent(tapped(shadowOf(nm).getNotification(12)));
        assertEquals(1, pager.getCurrentItem());

        // Cause "7" with extra "2(1)" posts notification 17 with "2 unread chat messages"; its tap
        // moves the pager back to page 0.
        push("packet", "mdspatch", "cause", "7", "extra", "2(1)");
        assertEquals("2 unread chat messages", text(17));
        controller.newIntent(tapped(shadowOf(nm).getNotification(17)));
        assertEquals(0, pager.getCurrentItem());

        // Clears earlier started activities so that getNextStartedActivity below returns the one
        // this push starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Cause "6" posts notification 16; the test then waits for iPingedReason to return to 0
        // and expects SoftPhoneActivity to have been started.
        push("packet", "mdspatch", "cause", "6", "extra", "0");
        assertEquals("Tap to restart the phone", text(16));
        assertTrue(AppHost.idleUntil(() -> SoftPhoneApplication.iPingedReason == 0, 30000));
        assertEquals(SoftPhoneActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
