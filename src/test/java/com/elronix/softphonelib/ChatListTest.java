package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledMessages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import Helper.ChatEdit;

/** Job 14: the chat list shows the PBX's conversations with last message and unread count, refreshes on a pull,
 *  counts unread chats in a notification while in the background, and opens a conversation. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {
    @After
    public void tearDown() { ChatScreens.stop(); }

    private static Notification notification() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getNotification(SoftPhoneApplication.NOTIFICATION_CHAT_ID);
    }

    @Test
    public void listsRefreshesCountsAndOpensConversations() throws Exception {
        SoftPhoneActivity a = ChatScreens.launch(() -> { });
        ViewPager pager = a.findViewById(R.id.pager);
        assertTrue(AppHost.idleUntil(() -> ChatScreens.rows(a).equals("Bob Baker|Hi Alice, got a minute?|1;Team|Stand-up at ten|-;"), 30000));
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Chats (1)", pager.getAdapter().getPageTitle(0));
        // a changed row redraws in place (the list keeps the animator its adapter set once shown)
        assertFalse(((SimpleItemAnimator) ((RecyclerView) a.findViewById(R.id.dialogsList)).getItemAnimator()).getSupportsChangeAnimations());

        // Alice reads Bob's message on her other device (no push to this one); a pull shows it
        pbx.PbxServer.chatAs("12", "{\"Ty_chatCommand\":3,\"converseId\":[1],\"Ty_chatCommandParams\":{\"Ty_chatCC_COMMAND\":1}}");
        SwipeRefreshLayout swipe = a.findViewById(R.id.swiperefresh2);
        swipe.setRefreshing(true);
        a.onRefresh();
        assertTrue(AppHost.idleUntil(() -> ChatScreens.rows(a).startsWith("Bob Baker|Hi Alice, got a minute?|-;") && !swipe.isRefreshing(), 30000));
        assertEquals("Chats", pager.getAdapter().getPageTitle(0));

        // in the background Bob's next message is counted in a notification; back in front the notification goes
        ChatScreens.main.windowFocusChanged(false).pause().stop();
        pbx.PbxServer.chatAs("13", "{\"Ty_chatCommand\":0,\"converseId\":[1],\"Ty_chatCommandParams\":{\"message\":\"Still there?\"}}");
        assertTrue(AppHost.idleUntil(() -> notification() != null, 30000));
        assertEquals("1 unread chat message", shadowOf(notification()).getContentText());
        ChatScreens.main.restart().resume().windowFocusChanged(true);
        assertTrue(AppHost.idleUntil(() -> notification() == null && ChatScreens.rows(a).startsWith("Bob Baker|Still there?|1;"), 30000));

        ChatScreens.click(a, "Team");
        ActivityStyledMessages m = ChatScreens.open(ActivityStyledMessages.class);
        assertEquals("Team", ((TextView) m.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(2, ChatEdit.GetCurrentConvId());
    }
}
