/*
 * Drives the chat screens from a user's details page and from the chat list's new-chat picker, and
 * checks the conversations the server records. list waits for a fragment's rows, tap clicks a row
 * by name, pick goes through the contacts picker, and send posts a first message and returns the
 * server's conversation. Each screen is opened through ChatScreens and left with back before the
 * next step, and tearDown stops ChatScreens after the test.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledContacts;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledDetails;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledMessages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import Helper.ChatEdit;

/** Job 16: the chat icon on a user's details opens the chat with that user; in the new-chat picker one user
 *  starts a one-to-one chat, a group a named group chat; each new chat starts with its first message. */
@RunWith(RobolectricTestRunner.class)
public class NewChatTest {
    @After
    public void tearDown() { ChatScreens.stop(); }

    private static ListView list(androidx.fragment.app.FragmentActivity a, Class<?> type) {
        ListView[] lv = {null};
        // Fragments and their rows appear only after the main loop runs, so this polls. The
        // one-element array carries the view out of the lambda, and the last matching fragment
        // wins. The assertion fails after 10 s if no such list has rows.
        assertTrue(AppHost.idleUntil(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.getView() != null) lv[0] = f.getView().findViewById(android.R.id.list);
            return lv[0] != null && lv[0].getChildCount() > 0;
        }, 10000));
        return lv[0];
    }

    private static void tap(ListView lv, String sName) {
        // Only children laid out on screen are searched, so the name must be in a visible row; a
        // name not found throws AssertionError carrying that name.
        for (int i = 0; i < lv.getChildCount(); i++)
            if (((TextView) lv.getChildAt(i).findViewById(R.id.text_name)).getText().toString().equals(sName)) {
                lv.performItemClick(lv.getChildAt(i), i, lv.getItemIdAtPosition(i));
                return;
            }
        throw new AssertionError(sName);
    }

    /** From the chat list's new-chat button, the picked contact's chat comes up (through the details page for a group). */
    private static void pick(SoftPhoneActivity a, String sName) {
        a.findViewById(R.id.logoXmarks3).performClick();
        tap(list(ChatScreens.open(ActivityStyledContacts.class), SelectionFragment.class), sName);
        ChatScreens.next(ActivityStyledContacts.class);
        ChatScreens.back();
    }

    /** Sends the first message: the PBX creates conversation iConv with it, and the screen takes its id. */
    private static JsonObject send(String sText, int iConv) {
        ActivityStyledMessages m = ChatScreens.open(ActivityStyledMessages.class);
        ((EditText) m.findViewById(R.id.kit_messageInput)).setText(sText);
        m.findViewById(R.id.kit_messageSendButton).performClick();
        // Waits until no further messages screen is started, the server holds conversation iConv
        // with the text among its messages, and the screen's current conversation id is iConv.
        // Only then does it go back, so the returned object already has the first message.
        assertTrue(AppHost.idleUntil(() -> ChatScreens.next(ActivityStyledMessages.class) == null && pbx.PbxServer.conversation(iConv) != null
                && pbx.PbxServer.conversation(iConv).get("messages").toString().contains(sText) && ChatEdit.GetCurrentConvId() == iConv, 30000));
        m.onBackPressed();
        ChatScreens.back();
        return pbx.PbxServer.conversation(iConv);
    }

    /**
     * Reads the middle pixel, for example (8, 8) of a 16 by 16 bitmap, so one colour is compared.
     */
    private static int centre(BitmapDrawable d) {
        return d.getBitmap().getPixel(d.getBitmap().getWidth() / 2, d.getBitmap().getHeight() / 2);
    }

    @Test
    public void startsChatsFromUserDetailsAndFromThePicker() throws Exception {
        SoftPhoneActivity a = ChatScreens.launch(() -> { });
        ViewPager pager = a.findViewById(R.id.pager);
        // Page 3 holds UsersListFragment, whose list the next line waits on; page 0 later holds
        // the chat list with the new-chat button.
        pager.setCurrentItem(3);
        tap(list(a, UsersListFragment.class), "Bob Baker");
        assertTrue(AppHost.idleUntil(() -> a.findViewById(R.id.detailsListView) != null
                && ((ListView) a.findViewById(R.id.detailsListView)).getChildCount() == 1, 10000));
        ((ListView) a.findViewById(R.id.detailsListView)).getChildAt(0).findViewById(R.id.chat_symbol).performClick();
        ActivityStyledMessages m = ChatScreens.open(ActivityStyledMessages.class);
        assertEquals(1, ChatEdit.GetCurrentConvId());                     // the existing chat with Bob
        assertEquals("Bob Baker", ((TextView) m.findViewById(R.id.toolbar_title)).getText().toString());
        m.onBackPressed();
        ChatScreens.back();

        pager.setCurrentItem(0);
        pick(a, "Dave Dunn");
        JsonObject c = send("Hi Dave", 3);
        // One-to-one chat: type 1, both members with admin 0.
        assertEquals("1:[{\"member\":\"D_15\",\"admin\":0},{\"member\":\"D_12\",\"admin\":0}]", c.get("Ty_converseType") + ":" + c.get("members"));

        pick(a, "Sales");
        ActivityStyledDetails d = ChatScreens.open(ActivityStyledDetails.class);
        // Before a name is typed, the group's details page shows "Bob Baker" as the hint.
        assertEquals("Bob Baker", ((EditText) d.findViewById(R.id.chatNameList)).getHint().toString());
        ((EditText) d.findViewById(R.id.chatNameList)).setText("Sales desk");
        ((EditText) d.findViewById(R.id.chat_description)).setText("Orders");
        d.findViewById(R.id.btn_okay).performClick();
        ChatScreens.back();
        c = send("Welcome", 4);
        // The typed name and description reach the server, and the group chat has type 0 where the
        // one-to-one chat had 1; only its second member has admin 1.
        assertEquals("Sales desk/Orders/0", c.get("name").getAsString() + "/" + c.get("description").getAsString() + "/" + c.get("Ty_converseType"));
        assertEquals("[{\"member\":\"D_13\",\"admin\":0},{\"member\":\"D_12\",\"admin\":1}]", c.get("members").toString());
        // Rows read name|last message|-, newest first, so the group chat is row 0 and Dave's chat
        // is row 1, whose avatar is checked below.
        assertTrue(AppHost.idleUntil(() -> ChatScreens.rows(a).startsWith("Sales desk|Welcome|-;Dave Dunn|Hi Dave|-;"), 30000));
        // Dave's name gives avatar index 5: the sixth member avatar (orange), at the id ContactHelper names
        ImageView avatar = ((RecyclerView) a.findViewById(R.id.dialogsList)).getChildAt(1).findViewById(R.id.kit_dialogAvatar);
        assertTrue(AppHost.idleUntil(() -> avatar.getDrawable() instanceof BitmapDrawable && centre((BitmapDrawable) avatar.getDrawable()) == 0xFFFB8C00, 30000));
    }
}
