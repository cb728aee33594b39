/*
 * Tests a group chat's details screen and the way back to the chat list. open goes from a chat
 * list row through the conversation's edit button to the details, close reverses those steps, and
 * members reads the member rows. ChatSelectionTest reuses all three helpers. The main test edits
 * conversation 2 and saves it, then reads it back from the PBX, from the chat list and from a
 * freshly opened details screen.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledDetails;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledMessages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 17: a group chat's details show its name, description, number, members and admins; its admin changes
 *  and saves them, the PBX keeps them and the chat list and details show them back. */
@RunWith(RobolectricTestRunner.class)
public class ChatDetailsTest {
    @After
    public void tearDown() { ChatScreens.stop(); }

    /** "name:admin" of each member row. */
    static String members(ActivityStyledDetails d) {
        // Only attached child views are read, so members lists just the rows the RecyclerView
        // currently shows. 1 marks a checked admin box and 0 an unchecked one.
        RecyclerView rv = d.findViewById(R.id.cardRow);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++)
            sb.append(((TextView) rv.getChildAt(i).findViewById(R.id.chatUsersList)).getText()).append(':')
                    .append(((CheckBox) rv.getChildAt(i).findViewById(R.id.admin_checkbox)).isChecked() ? 1 : 0).append(';');
        return sb.toString();
    }

    /** The chat's edit button (shown to its admins) opens its details. */
    static ActivityStyledDetails open(SoftPhoneActivity a, String sName) {
        ChatScreens.click(a, sName);
        // ChatScreens.open fails unless the screen below actually started that activity, so each
        // step must follow the click that requests it.
        ChatScreens.open(ActivityStyledMessages.class).findViewById(R.id.btn_edit).performClick();
        return ChatScreens.open(ActivityStyledDetails.class);
    }

    /** Back from the details and the chat to the list. */
    static void close() {
        // The details screen is dropped first. The conversation is then finished through its own
        // back handling before it is dropped too, which leaves the main screen in front.
        ChatScreens.back();
        ChatScreens.front().get().onBackPressed();
        ChatScreens.back();
    }

    @Test
    public void showsAndSavesNameDescriptionNumberAndAdmins() throws Exception {
        SoftPhoneActivity a = ChatScreens.launch(() -> { });
        ActivityStyledDetails d = open(a, "Team");
        EditText name = d.findViewById(R.id.chatNameList), desc = d.findViewById(R.id.chat_description), num = d.findViewById(R.id.chat_number);
        assertEquals("Team/Everyone/", name.getText() + "/" + desc.getText() + "/" + num.getText());
        assertEquals("Bob Baker:0;Carol Chen:0;Alice Archer:1;", members(d));

        name.setText("Team 100%");
        desc.setText("All \"hands\"");
        num.setText("600");
        ((RecyclerView) d.findViewById(R.id.cardRow)).getChildAt(1).findViewById(R.id.admin_checkbox).performClick();
        d.findViewById(R.id.btn_okay).performClick();
        // The wait keys on the number alone. Once it reads 600, the name, description and members
        // are expected to be stored as well.
        assertTrue(AppHost.idleUntil(() -> "600".equals(pbx.PbxServer.conversation(2).get("number").getAsString()), 30000));
        JsonObject c = pbx.PbxServer.conversation(2);
        // The double quotes typed into the description come back from the PBX as single quotes.
        assertEquals("Team 100%/All 'hands'", c.get("name").getAsString() + "/" + c.get("description").getAsString());
        assertEquals("[{\"member\":\"D_12\",\"admin\":1},{\"member\":\"D_13\",\"admin\":0},{\"member\":\"D_14\",\"admin\":1}]", c.get("members").toString());

        close();
        // The first row shows the new name and, as its last message, a summary of every change.
        // "-" means there is no unread count.
        assertTrue(ChatScreens.rows(a), AppHost.idleUntil(() -> ChatScreens.rows(a).startsWith(
                "Team 100%|name: Team 100%, description: All 'hands', number: 600, Carol Chen admin set to 1|-;"), 30000));
        d = open(a, "Team 100%");
        assertEquals("Team 100%/All 'hands'/600", ((EditText) d.findViewById(R.id.chatNameList)).getText() + "/"
                + ((EditText) d.findViewById(R.id.chat_description)).getText() + "/" + ((EditText) d.findViewById(R.id.chat_number)).getText());
        assertEquals("Bob Baker:0;Carol Chen:1;Alice Archer:1;", members(d));
    }

    /** Opened with no chats loaded (its process started anew at this screen), back leaves it. */
    @Test
    public void backWithNoChatsLeaves() {
        // With chatMsgs null the screen starts with no chat data, and back must still finish it.
        SoftPhoneApplication.chatMsgs = null;
        ActivityStyledDetails d = Robolectric.buildActivity(ActivityStyledDetails.class).setup().get();
        d.onBackPressed();
        assertTrue(d.isFinishing());
    }
}
