package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.amibacom.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pbx.PbxServer;

/** The rules the Recents list rests on: a type icon per list, leaders' group rows, a withheld number. */
@RunWith(RobolectricTestRunner.class)
public class RecentRulesTest extends PbxAppTest {
    static View row(ListView lv, int i) { return lv.getAdapter().getView(i, null, lv); }

    static int icon(View row, int iId) { return shadowOf(((ImageView) row.findViewById(iId)).getDrawable()).getCreatedFromResId(); }

    static String text(View row, int iId) { return ((TextView) row.findViewById(iId)).getText().toString(); }

    @Test
    public void typesGroupRowsAndWithheldNumber() throws Exception {
        AppHost.pointAtPbx("201-alice", "1234", "GEN-201");
        controller = AppHost.launch();
        SoftPhoneActivity a = RecentsTest.openRecents(controller.get(), 5);
        ListView lv = RecentsTest.shown(a, RecentListFragment.class).lv;
        int[] icons = {R.drawable.gemist, R.drawable.group, R.drawable.uitgaand, R.drawable.gemist, R.drawable.inkomend};
        for (int i = 0; i < icons.length; i++) assertEquals(icons[i], icon(row(lv, i), R.id.recent_type));
        assertEquals("Carol Chen", text(row(lv, 2), R.id.recent_name));
        // a group's missed call is shown under the group's name, only from a group the user leads (not Support's)
        RecentCall sales = SoftPhoneActivity.recentActCalls.get(1);
        assertEquals("Sales\n" + sales.getTime(), text(row(lv, 1), R.id.recent_time));
        assertFalse(RecentsTest.numbers().contains("07700900789"));

        // a caller who withheld the number rings and hangs up; entering the tab again loads the missed call
        PbxServer.offerCall(12, "0000000000", "");
        PbxServer.clearCall(12);
        ViewPager pager = a.findViewById(R.id.pager);
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        assertTrue(AppHost.idleUntil(() -> RecentsTest.numbers().contains("0000000000"), 30000));
        ListView rows = RecentsTest.details(a, RecentsTest.numbers().indexOf("0000000000"));
        assertEquals(a.getString(R.string.unknown_msg), text(row(rows, 2), R.id.phone_number));
        for (int i : new int[]{0, 1, 3}) assertEquals(View.GONE, row(rows, i).findViewById(R.id.phone_number).getVisibility());
        rows.performItemClick(null, 0, 0);      // no call
        rows.performItemClick(null, 2, 2);      // delete
        assertTrue(AppHost.idleUntil(() -> !RecentsTest.onPbx(0, "0000000000") && !RecentsTest.numbers().contains("0000000000"), 30000));
        assertNull(PbxServer.call(12));
        assertFalse(RecentsTest.onPbx(1, "0000000000"));
    }
}
