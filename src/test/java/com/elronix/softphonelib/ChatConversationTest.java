/*
 * Drives one conversation screen end to end against the PBX's conversation 1. The screen side is
 * read by binding adapter items directly (bubbles, text, texts, bubble). The PBX side is read
 * through msg and typing, and bob injects chat commands as user 13. Every check polls with
 * idleUntil because both sides answer asynchronously. Each read of the list first hands pending
 * single-top intents to the screen, so updates the app sent reach it before the read. The field m
 * is set once the conversation screen is opened, and all the helpers that read the screen rely on
 * it afterwards.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledMessages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/** Job 15: a conversation shows its newest messages and marks them read, shows typing both ways, sends (the PBX
 *  stores it), shows and reads a message from the other side's device, deletes and copies selected messages. */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class ChatConversationTest {
    private ActivityStyledMessages m;

    @After
    public void tearDown() { ChatScreens.stop(); }

    /** The conversation's bubbles (bound as the list binds them), oldest first, once the app's single-top intents reached the screen. */
    private List<View> bubbles() {
        // Without this step, updates carried by single-top intents would not reach the open
        // screen, and the list could lag behind the PBX.
        ChatScreens.next(ActivityStyledMessages.class);
        RecyclerView list = m.findViewById(R.id.messagesList);
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<View> l = new ArrayList<>();
        // The adapter is walked from its last position to its first, so position 0 holds the
        // newest message. Views without a time field are skipped, leaving only message bubbles.
        for (int i = ad.getItemCount() - 1; i >= 0; i--) {
            RecyclerView.ViewHolder h = ad.createViewHolder(list, ad.getItemViewType(i));
            ad.bindViewHolder(h, i);
            if (h.itemView.findViewById(R.id.kit_messageTime) != null) l.add(h.itemView);
        }
        return l;
    }

    private static String text(View v) { return ((TextView) v.findViewById(R.id.kit_messageText)).getText().toString(); }

    private String texts() {
        StringBuilder sb = new StringBuilder();
        for (View v : bubbles()) sb.append(text(v)).append('|');
        return sb.toString();
    }

    private View bubble(String sText) {
        for (View v : bubbles()) if (text(v).equals(sText)) return v;
        throw new AssertionError(sText);
    }

    private static JsonObject msg(int i) {
        JsonArray a = pbx.PbxServer.conversation(1).getAsJsonArray("messages");
        // A negative index counts from the end. With 4 messages, -1 gives index 3 and -2 gives
        // index 2.
        return a.get(i < 0 ? a.size() + i : i).getAsJsonObject();
    }

    private static String typing() { return String.valueOf(pbx.PbxServer.conversation(1).get("typing")); }

    /**
     * sParams must be the rest of a JSON object body. For example, "\"Ty_chatCommand\":1" becomes
     * {"converseId":[1],"Ty_chatCommand":1}.
     */
    private static void bob(String sParams) { pbx.PbxServer.chatAs("13", "{\"converseId\":[1]," + sParams + "}"); }

    /**
     * texts ends every bubble with '|', so each expected string must end with one as well.
     */
    private boolean shows(String sTexts) { return AppHost.idleUntil(() -> texts().equals(sTexts), 30000); }

    @Test
    public void readsTypesSendsReceivesCopiesAndDeletes() throws Exception {
        ChatScreens.click(ChatScreens.launch(() -> { }), "Bob Baker");
        m = ChatScreens.open(ActivityStyledMessages.class);
        assertTrue(texts(), shows("Morning Bob|Hi Alice, got a minute?|"));
        assertEquals("Bob Baker", ((TextView) m.findViewById(R.id.toolbar_title)).getText().toString());
        // Opening the screen must mark the second stored message as read by D_12.
        assertTrue(AppHost.idleUntil(() -> msg(1).get("readBy").toString().contains("D_12"), 30000));

        EditText input = m.findViewById(R.id.kit_messageInput);
        input.setText("G");
        // One typed character puts D_12 in the PBX's typing list. With no further input the list
        // empties again.
        assertTrue(AppHost.idleUntil(() -> typing().equals("[\"D_12\"]"), 30000));
        assertTrue(AppHost.idleUntil(() -> typing().equals("[]"), 30000));       // idle: typing stopped

        input.setText("Got it");
        m.findViewById(R.id.kit_messageSendButton).performClick();
        input.setText("Thanks");
        m.findViewById(R.id.kit_messageSendButton).performClick();
        assertTrue(texts(), shows("Morning Bob|Hi Alice, got a minute?|Got it|Thanks|"));
        assertTrue(AppHost.idleUntil(() -> msg(-1).get("message").getAsString().equals("Thanks"), 30000));
        assertEquals("D_12:Got it", msg(-2).get("sentBy").getAsString() + ":" + msg(-2).get("message").getAsString());

        assertTrue(AppHost.idleUntil(ChatScreens::settled, 30000));   // a refresh of the screen drops the typing marker
        bob("\"Ty_chatCommand\":1");
        // Bob's command 1 adds a ".  .  ." bubble at the end, and command 2 removes it.
        assertTrue(texts(), shows("Morning Bob|Hi Alice, got a minute?|Got it|Thanks|.  .  .|"));
        bob("\"Ty_chatCommand\":2");
        assertTrue(texts(), shows("Morning Bob|Hi Alice, got a minute?|Got it|Thanks|"));
        // Bob's other device sends: the screen shows it and reads it, while Alice deletes her oldest message
        bob("\"Ty_chatCommand\":0,\"Ty_chatCommandParams\":{\"message\":\"From my phone\"}");
        // The incoming message arrives as a started-activity intent. Waiting for it makes sure the
        // message exists before the long-click, and the next bubbles call hands the intent on.
        assertTrue(AppHost.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 30000));
        bubble("Morning Bob").performLongClick();
        // A long-click selects the bubble and delmsg1 deletes the selection. The PBX keeps the
        // message but lists D_12 in its deletedFor.
        m.findViewById(R.id.delmsg1).performClick();
        assertTrue(texts(), shows("Hi Alice, got a minute?|Got it|Thanks|From my phone|"));
        assertTrue(AppHost.idleUntil(() -> msg(-1).get("readBy").toString().contains("D_12")
                && msg(0).get("deletedFor").toString().equals("[\"D_12\"]"), 30000));

        // Two bubbles are selected, newest first. The clipboard keeps that order, joined by a
        // newline.
        bubble("From my phone").performLongClick();
        bubble("Got it").performLongClick();
        m.onOptionsItemSelected(new RoboMenuItem(R.id.action_copy));
        assertEquals("From my phone\nGot it", RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
    }
}
