package com.elronix.softphonelib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** Android's part for the chat screens: starting them over the main screen (window focus moving with them),
 *  single-top intents, finishing back to the one below. */
class ChatScreens {
    static ActivityController<SoftPhoneActivity> main;
    static final ArrayList<ActivityController<? extends Activity>> screens = new ArrayList<>();   // over the main one, last in front

    static ActivityController<? extends Activity> front() {
        return screens.isEmpty() ? main : screens.get(screens.size() - 1);
    }

    /** Starts Alice's app against the stand-in (after the setup of its chats) and waits for her conversations. */
    static SoftPhoneActivity launch(Runnable setup) throws Exception {
        AppHost.startPbx();
        setup.run();
        AppHost.pointAtPbx("201-alice", "1234", "GEN-201");
        main = AppHost.launch();
        SoftPhoneActivity a = main.get();
        if (!AppHost.idleUntil(() -> rows(a).contains("Team"), 40000)) throw new AssertionError(rows(a));
        return a;
    }

    static void stop() {
        while (!screens.isEmpty()) screens.remove(screens.size() - 1).pause().stop().destroy();
        AppHost.stop(main);
        main = null;
    }

    /** The app's chat requests are done (nothing to load, send or read back). */
    static boolean settled() {
        return !dialog.SoftphoneDialog.bLoadChat && !dialog.SoftphoneDialog.bLoadChatCount && !dialog.SoftphoneDialog.bSendChat
                && dialog.SoftphoneDialog.iLoadChatMembers == -1;
    }

    /** "name|last message|unread" of each chat list row, "-" for no unread count. */
    static String rows(SoftPhoneActivity a) {
        RecyclerView list = a.findViewById(R.id.dialogsList);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            TextView unread = v.findViewById(R.id.kit_dialogUnreadBubble);
            sb.append(((TextView) v.findViewById(R.id.kit_dialogName)).getText()).append('|')
                    .append(((TextView) v.findViewById(R.id.kit_dialogLastMessage)).getText()).append('|')
                    .append(unread.getVisibility() == View.VISIBLE ? unread.getText() : "-").append(';');
        }
        return sb.toString();
    }

    /** Taps the chat list row of that name. */
    static void click(SoftPhoneActivity a, String sName) {
        RecyclerView list = a.findViewById(R.id.dialogsList);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.kit_dialogName)).getText().toString().equals(sName)) {
                list.getChildAt(i).performClick();
                return;
            }
        throw new AssertionError(sName + " not in " + rows(a));
    }

    /** The activity the app asked for comes in front. */
    static <T extends Activity> T open(Class<T> type) {
        Intent i = next(type);
        if (i == null) throw new AssertionError("not started: " + type.getSimpleName());
        front().windowFocusChanged(false).pause().stop();
        screens.add(Robolectric.buildActivity(type, i).setup().windowFocusChanged(true));
        return type.cast(front().get());
    }

    /** Hands single-top intents to the screen in front; returns the next other intent for that activity. */
    static Intent next(Class<?> type) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() == null || !i.getComponent().getClassName().equals(type.getName())) continue;
            if (type.isInstance(front().get()) && (i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) front().newIntent(i);
            else return i;
        }
        return null;
    }

    /** The screen in front finished: the one below comes back. */
    static void back() {
        ActivityController<? extends Activity> c = screens.remove(screens.size() - 1);
        c.windowFocusChanged(false).pause();
        front().restart().resume().windowFocusChanged(true);
        c.stop().destroy();
    }
}
