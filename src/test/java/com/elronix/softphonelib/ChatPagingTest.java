/*
 * Fills conversation 1 with 60 messages before launch, then checks paging and the round trip of
 * awkward text on its screen. shown counts bubbles by comparing each item's view type with the
 * last item's. newest binds position 0, which holds the newest message. The typed text goes to the
 * PBX through the input box, and the PBX sends it back as Bob with "!" appended.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledMessages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules a conversation rests on: it opens on the newest page of 50 and scrolling back to the top loads
 *  the next; typed text (quotes, backslash, %, <, newline) reaches the PBX as typed and comes back as sent. */
@RunWith(RobolectricTestRunner.class)
public class ChatPagingTest {
    private static final String TYPED = "He said \"hi\" \\ 50% <b>\nline 2";

    @After
    public void tearDown() { ChatScreens.stop(); }

    /** Bubbles shown (not the day headers, the oldest item being one). */
    private static int shown(RecyclerView list) {
        ChatScreens.next(ActivityStyledMessages.class);
        RecyclerView.Adapter<?> ad = list.getAdapter();
        int iCount = 0;
        // Any item sharing the last item's view type is excluded, wherever it sits in the list.
        for (int i = 0; i < ad.getItemCount(); i++) if (ad.getItemViewType(i) != ad.getItemViewType(ad.getItemCount() - 1)) iCount++;
        return iCount;
    }

    @SuppressWarnings("unchecked")
    private static String newest(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder h = ad.createViewHolder(list, ad.getItemViewType(0));
        ad.bindViewHolder(h, 0);
        return ((TextView) h.itemView.findViewById(R.id.kit_messageText)).getText().toString();
    }

    @Test
    public void opensOnTheNewestPageLoadsOlderOnesAndKeepsTypedText() throws Exception {
        SoftPhoneActivity a = ChatScreens.launch(() -> { for (int i = 1; i <= 60; i++)
            pbx.PbxServer.chatAs("13", "{\"Ty_chatCommand\":0,\"converseId\":[1],\"Ty_chatCommandParams\":{\"message\":\"n" + i + "\"}}"); });
        ChatScreens.click(a, "Bob Baker");
        assertTrue(AppHost.idleUntil(ChatScreens::settled, 30000));     // the newest page came before the screen
        ActivityStyledMessages m = ChatScreens.open(ActivityStyledMessages.class);
        RecyclerView list = m.findViewById(R.id.messagesList);
        // The first page holds 50 bubbles, ending with n60.
        assertTrue(AppHost.idleUntil(() -> ChatScreens.settled() && shown(list) == 50 && newest(list).equals("n60"), 30000));
        list.scrollBy(0, -100000);                        // back to the oldest shown
        // Scrolling to the top loads the rest: the 60 sent messages plus the conversation's two
        // earlier ones make 62.
        assertTrue(AppHost.idleUntil(() -> shown(list) == 62, 30000));

        ((EditText) m.findViewById(R.id.kit_messageInput)).setText(TYPED);
        m.findViewById(R.id.kit_messageSendButton).performClick();
        // The PBX must store exactly what was typed, including quotes, backslash, % and newline.
        assertTrue(AppHost.idleUntil(() -> { JsonArray ms = pbx.PbxServer.conversation(1).getAsJsonArray("messages");
            return ms.get(ms.size() - 1).getAsJsonObject().get("message").getAsString().equals(TYPED); }, 30000));
        // The text is escaped for JSON. Backslashes are escaped first, so the backslashes added
        // for quotes and the newline are not doubled. The screen must then show the text unescaped
        // with "!" added, which makes 64 bubbles.
        pbx.PbxServer.chatAs("13", "{\"Ty_chatCommand\":0,\"converseId\":[1],\"Ty_chatCommandParams\":{\"message\":\"" + TYPED.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "!\"}}");
        assertTrue(AppHost.idleUntil(() -> shown(list) == 64 && newest(list).equals(TYPED + "!"), 30000));
    }
}
