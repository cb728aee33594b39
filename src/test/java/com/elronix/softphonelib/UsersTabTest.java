/*
 * Launches the app with the PBX address given as a host name without a dot and waits for three
 * users to load. It then opens page 3 and expects seven rows, with "Bob Baker" first. A search for
 * "car" narrows the list to one row, and tapping it opens the details fragment for "Carol Chen".
 * From her single number row it starts a chat activity and then a call that the PBX sees.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pbx.PbxServer;

/** Job 5: the PBX users tab lists the stand-in's users; search, details, the chat icon and a call. */
@RunWith(RobolectricTestRunner.class)
public class UsersTabTest extends PbxAppTest {
    /**
     * Returns the first fragment of the given type that has a view, or null.
     */
    private <T extends Fragment> T tab(Class<T> type) {
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        return null;
    }

    private static boolean click(ListView lv, int iPos) {
        // Returns false when position iPos is not laid out as a child yet, so callers can assert
        // that the click happened.
        if (lv.getChildCount() <= iPos) return false;
        return lv.performItemClick(lv.getChildAt(iPos), iPos, lv.getItemIdAtPosition(iPos));
    }

    @Test
    public void listsSearchesShowsDetailsStartsAChatAndCalls() {
        AppHost.pointAtPbx("201-alice", "1234", "GEN-201");
        // Written before launch so the app reads this address when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ipaddrs1", "localhost").commit();         // the PBX by a host name without a dot
        controller = AppHost.launch();
        SoftPhoneActivity activity = controller.get();
        // The tab switch waits until PbxJobsTest.users() counts 3.
        assertTrue(AppHost.idleUntil(() -> PbxJobsTest.users() == 3, 30000));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
        // The list must reach exactly 7 rows within 10 s.
        assertTrue(AppHost.idleUntil(() -> tab(UsersListFragment.class) != null && tab(UsersListFragment.class).getListView().getCount() == 7, 10000));
        ListView lv = tab(UsersListFragment.class).getListView();
        assertEquals("Bob Baker", ((TextView) lv.getChildAt(0).findViewById(R.id.text_name)).getText().toString());

        // Menu item 1 opens the search field; typing "car" filters the list.
        shadowOf(activity).clickMenuItem(1);                 // search
        ((EditText) activity.findViewById(R.id.searchText)).setText("car");
        assertTrue(AppHost.idleUntil(() -> tab(UsersListFragment.class) != null && tab(UsersListFragment.class).getListView().getCount() == 1, 10000));
        assertTrue(click(tab(UsersListFragment.class).getListView(), 0));

        // Waits for the details fragment and for the name field to read "Carol Chen".
        assertTrue(AppHost.idleUntil(() -> tab(UsersDetailsFragment.class) != null
                && "Carol Chen".contentEquals(((TextView) activity.findViewById(R.id.contactOrNameText)).getText()), 10000));
        ListView numbers = activity.findViewById(R.id.detailsListView);
        assertTrue(AppHost.idleUntil(() -> numbers.getChildCount() == 1, 10000));
        // The chat symbol's click must start ActivityStyledMessages.
        assertTrue(numbers.getChildAt(0).findViewById(R.id.chat_symbol).performClick());
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityStyledMessages.class.getName(), chat.getComponent().getClassName());

        // Tapping the number row itself calls it: the PBX must see a call to "203".
        assertTrue(click(numbers, 0));                         // call
        assertTrue(AppHost.idleUntil(() -> PbxServer.call(12) != null && "203".equals(PbxServer.call(12).sNumber), 30000));
    }
}
