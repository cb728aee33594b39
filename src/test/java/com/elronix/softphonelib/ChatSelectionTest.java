/*
 * Checks member order in a chat's details and the building of a new chat from the contact picker.
 * Before launch, Team's members are set to four entries, one of them D_99, which the directory
 * cannot name. The picker is then opened from the main screen, and press fires long-presses on its
 * rows by name. The result is read back from ChatEdit and from the details screen the app opens
 * next.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledContacts;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import Helper.ChatEdit;

/** The rules new chats and details rest on: members outside the directory keep their places in a chat's
 *  members and admins; a picked group brings its members, each once, with the user last as the admin. */
@RunWith(RobolectricTestRunner.class)
public class ChatSelectionTest {
    @After
    public void tearDown() { ChatScreens.stop(); }

    private static void press(ListView lv, String sName) {
        // Rows are matched on their name text. The long-click listener is called directly, as a
        // long press on that row would call it, and the test fails if no row shows sName.
        for (int i = 0; i < lv.getChildCount(); i++)
            if (((TextView) lv.getChildAt(i).findViewById(R.id.text_name)).getText().toString().equals(sName)) {
                lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(i), i, lv.getItemIdAtPosition(i));
                return;
            }
        throw new AssertionError(sName);
    }

    @Test
    public void membersKeepTheirPlacesAndAPickedGroupBringsItsMembersOnce() throws Exception {
        // Team has a member (D_99, an admin) the directory does not know
        SoftPhoneActivity a = ChatScreens.launch(() -> pbx.PbxServer.chatAs("12", "{\"Ty_chatCommand\":3,\"converseId\":[2],"
                + "\"Ty_chatCommandParams\":{\"Ty_chatCC_COMMAND\":4,\"members\":[{\"member\":\"D_12\",\"admin\":1},"
                + "{\"member\":\"D_13\",\"admin\":0},{\"member\":\"D_99\",\"admin\":1},{\"member\":\"D_14\",\"admin\":0}]}}"));
        // D_99 has no directory name, so it shows as its id. It keeps its place after Bob and
        // stays an admin, while the user D_12 is listed last as Alice Archer.
        assertEquals("Bob Baker:0;D_99:1;Carol Chen:0;Alice Archer:1;", ChatDetailsTest.members(ChatDetailsTest.open(a, "Team")));
        ChatDetailsTest.close();

        a.findViewById(R.id.logoXmarks3).performClick();
        ActivityStyledContacts c = ChatScreens.open(ActivityStyledContacts.class);
        ListView lv = c.findViewById(android.R.id.list);
        // The picker must list five rows before any are pressed.
        assertTrue(AppHost.idleUntil(() -> lv.getChildCount() == 5, 10000));
        View start = c.findViewById(R.id.newmsg2);
        press(lv, "Bob Baker");
        // A second press on Bob undoes the first, so with nothing picked the start button stays
        // hidden.
        press(lv, "Bob Baker");
        assertEquals(View.GONE, start.getVisibility());
        press(lv, "Sales");          // Alice and Bob
        press(lv, "Carol Chen");
        press(lv, "Bob Baker");
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        // Bob is included once, although he was picked both through Sales and directly. The user
        // D_12 comes last.
        assertEquals("D_13,D_14,D_12", ChatEdit.GetCurrentDevs());
        // Picked contacts carry their extension and the user's own name does not. The separator
        // before the user has no space.
        assertEquals("Bob Baker (202), Carol Chen (203),Alice Archer", ChatEdit.GetCurrentNames());
        ChatScreens.back();
        ActivityStyledDetails d = ChatScreens.open(ActivityStyledDetails.class);
        // The hint suggested for the new chat's name leaves the user out.
        assertEquals("Bob Baker, Carol Chen", ((TextView) d.findViewById(R.id.chatNameList)).getHint().toString());
        assertEquals("Bob Baker (202):0;Carol Chen (203):0;Alice Archer:1;", ChatDetailsTest.members(d));
    }
}
