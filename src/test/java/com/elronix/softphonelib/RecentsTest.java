/*
 * Tests the Recents tab against the PBX's call lists and holds helpers that RecentRulesTest
 * reuses. openRecents waits for chat support and page 0, then switches to page 1 until the list
 * shows an exact row count. details taps a row and returns the details list. numbers reads the
 * app's static recentActCalls, and onPbx reads a PBX call list. The test checks the loaded order,
 * then uses detail rows by position: row 3 copies, row 1 adds a contact, row 2 deletes and row 0
 * calls back. It also clears a list through a menu item.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.amibacom.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import pbx.PbxServer;

/** Job 7: the Recents tab loads the PBX's call lists; a row's details copy, add a contact, delete on the PBX, call back; clear missed calls. */
@RunWith(RobolectricTestRunner.class)
public class RecentsTest extends PbxAppTest {
    static <T extends Fragment> T shown(SoftPhoneActivity a, Class<T> cls) {
        // Returns the first fragment of type cls that currently has a view, or null; fragments
        // without a view are skipped.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (cls.isInstance(f) && f.getView() != null) return cls.cast(f);
        return null;
    }

    /** Once the app has taken the PBX's chat support and moved to its chat tab, opens the Recents tab and waits for the PBX's lists in the shown list. */
    static SoftPhoneActivity openRecents(SoftPhoneActivity a, int iRows) {
        ViewPager pager = a.findViewById(R.id.pager);
        // The switch to page 1 waits until the app has reached page 0 with chat support, so the
        // tab change comes after the app's own move.
        assertTrue(AppHost.idleUntil(() -> SoftPhoneApplication.bChatSupport && pager.getCurrentItem() == 0, 30000));
        pager.setCurrentItem(1);
        // The row count must equal iRows exactly, so a partly loaded list does not pass.
        assertTrue(AppHost.idleUntil(() -> pager.getCurrentItem() == 1 && shown(a, RecentListFragment.class) != null
                && shown(a, RecentListFragment.class).lv.getCount() == iRows, 30000));
        return a;
    }

    /** Taps a row of the list and returns the rows of its details. */
    static ListView details(SoftPhoneActivity a, int iRow) {
        // A null view is passed; the position and the id are both iRow.
        shown(a, RecentListFragment.class).lv.performItemClick(null, iRow, iRow);
        assertTrue(AppHost.idleUntil(() -> shown(a, RecentDetailsFragment.class) != null, 30000));
        // The returned list belongs to the details fragment's view, so callers click its rows by
        // position.
        return shown(a, RecentDetailsFragment.class).getView().findViewById(R.id.detailsListView);
    }

    /**
     * Numbers in recentActCalls order, which is the order the list rows are compared against.
     */
    static List<String> numbers() {
        List<String> l = new ArrayList<>();
        for (RecentCall c : SoftPhoneActivity.recentActCalls) l.add(c.getNumber());
        return l;
    }

    static boolean onPbx(int iType, String sNumber) {
        // True when PBX list iType for 12 has an entry whose number equals sNumber; an empty list
        // gives false.
        return PbxServer.callList(12, iType).stream().anyMatch(c -> c.get("number").getAsString().equals(sNumber));
    }

    @Test
    public void listDetailsDeleteClearMissedAndCallBack() throws Exception {
        AppHost.pointAtPbx("201-alice", "1234", "GEN-201");
        controller = AppHost.launch();
        SoftPhoneActivity a = openRecents(controller.get(), 5);
        // Five rows loaded in this order; row 0 is "202".
        assertEquals(List.of("202", "07700900456", "203", "07700900123", "204"), numbers());

        ListView rows = details(a, 0);
        assertEquals("Bob Baker", ((TextView) shown(a, RecentDetailsFragment.class).getView().findViewById(R.id.contactOrNameText)).getText().toString());
        assertEquals("202", rows.getAdapter().getItem(0));
        // Row 3 copies the number to the clipboard, and row 1 starts an ACTION_INSERT intent
        // carrying the phone number and the name.
        rows.performItemClick(null, 3, 3);
        assertEquals("202", a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        rows.performItemClick(null, 1, 1);
        Intent insert = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("202", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("Bob Baker", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));

        // Row 2 deletes "202"; the wait needs it gone from PBX list 0 and the shown list down to 4
        // rows.
        rows.performItemClick(null, 2, 2);
        assertTrue(AppHost.idleUntil(() -> !onPbx(0, "202") && shown(a, RecentListFragment.class) != null
                && shown(a, RecentListFragment.class).lv.getCount() == 4, 30000));
        assertEquals(List.of("07700900456", "203", "07700900123", "204"), numbers());

        // Menu item id 4 empties PBX list 0, and the app's list drops from 4 to 3 entries, losing
        // "07700900123".
        a.onOptionsItemSelected(new RoboMenuItem(4));
        assertTrue(AppHost.idleUntil(() -> PbxServer.callList(12, 0).isEmpty() && SoftPhoneActivity.recentActCalls.size() == 3, 30000));
        assertEquals(List.of("07700900456", "203", "204"), numbers());   // the group's missed call stays

        // Row 1 is now "203"; its details row 0 starts a call that the PBX must see with that
        // number.
        details(a, 1).performItemClick(null, 0, 0);
        assertTrue(AppHost.idleUntil(() -> PbxServer.call(12) != null && "203".equals(PbxServer.call(12).sNumber), 30000));
    }
}
