/*
 * Installs one phone contact with six numbers and checks the rows that its contact and favourite
 * details show, and what a tap on a row dials. open switches the pager to a tab, opens the single
 * list entry and returns the details list. rows reads the adapter's strings, and tap returns what
 * a click leaves in sDialStr.
 */
package com.elronix.softphonelib;

import static com.elronix.softphonelib.ContactsTabTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.amibacom.phone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The number rows of the contact and favourite details: labels by phone type, numbers de-duplicated by their digits,
 * and the number a tap dials (no PBX here, so it waits in SoftPhoneActivity.sDialStr).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactNumbersTest {
    private static final List<String> ROWS = List.of("+44 20 7946 0001 (home)", "(020) 7946-0002 (mms)", "0800 123 (Desk 2)",
            "555 (unknown)", "07700 900999 (work mobile)");
    private ActivityController<SoftPhoneActivity> controller;

    @After
    public void tearDown() { AppHost.stop(controller); }

    private static ListView open(SoftPhoneActivity activity, int iTab, Class<? extends Fragment> list, Class<? extends Fragment> details) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(iTab);
        // Each list must hold exactly the one contact before it is clicked.
        assertTrue(AppHost.idleUntil(() -> list(activity, list, android.R.id.list) != null && list(activity, list, android.R.id.list).getCount() == 1, 30000));
        list(activity, list, android.R.id.list).performItemClick(null, 0, 0);
        assertTrue(AppHost.idleUntil(() -> list(activity, details, R.id.detailsListView) != null && list(activity, details, R.id.detailsListView).getCount() > 0, 30000));
        return list(activity, details, R.id.detailsListView);
    }

    private static List<String> rows(ListView lv) {
        List<String> l = new ArrayList<>();
        // Adapter items are read, not views, so every row counts whether or not it is laid out.
        for (int i = 0; i < lv.getCount(); i++) l.add((String) lv.getAdapter().getItem(i));
        return l;
    }

    private static String tap(ListView lv, int i) {
        lv.performItemClick(null, i, 0);
        // Taps do not call anyone. The number that would be dialled is read from sDialStr.
        return SoftPhoneActivity.sDialStr;
    }

    @Test
    public void labelsDuplicatesAndDialledNumber() {
        // Numbers come in groups of number, type and label. The types follow Android's phone
        // types: 1 home, 20 mms, 17 work mobile, and 0 custom, which uses the label shown without
        // its parentheses. 99 is not a type, so it shows as unknown. 442079460001 has the same
        // digits as the first number and is dropped, which leaves five rows.
        PhoneContacts.install().add("Rita Rules", true, false, "+44 20 7946 0001", "1", null, "(020) 7946-0002", "20", null,
                "0800 123", "0", "Desk (2)", "555", "99", null, "442079460001", "2", null, "07700 900999", "17", null);
        controller = AppHost.launch();
        SoftPhoneActivity activity = controller.get();

        ListView contact = open(activity, 2, ContactListFragment.class, ContactDetailsFragment.class);
        assertEquals(ROWS, rows(contact));
        // Dialling strips spaces, brackets and hyphens but keeps a leading +.
        assertEquals("+442079460001", tap(contact, 0));
        assertEquals("02079460002", tap(contact, 1));
        assertEquals("0800123", tap(contact, 2));

        // The same contact appears on the favourites tab with identical rows and dialled numbers.
        ListView favourite = open(activity, 0, FavouriteListFragment.class, FavouriteDetailsFragment.class);
        assertEquals(ROWS, rows(favourite));
        assertEquals("02079460002", tap(favourite, 1));
        assertEquals("0800123", tap(favourite, 2));
    }
}
