/*
 * Writes a copy of the PBX seed with chat set to 0, starts the fake PBX on that copy, installs
 * three phone contacts and launches the app. It then checks that the first tab lists only two of
 * those contacts, in name order and with an avatar. It also checks that a click opens their
 * details and that a click on the number places a call. The list and colour helpers come from
 * ContactsTabTest.
 */
package com.elronix.softphonelib;

import static com.elronix.softphonelib.ContactsTabTest.colour;
import static com.elronix.softphonelib.ContactsTabTest.list;
import static com.elronix.softphonelib.ContactsTabTest.rows;
import static com.elronix.softphonelib.ContactsTabTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.amibacom.phone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;

import dialog.SoftphoneDialog;

/** Job 6, favourites tab (a PBX without chat): the starred contacts, sorted, with avatars; details and a call. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTabTest {
    /**
     * Kept in a field so tearDown can stop the activity this test launched.
     */
    private ActivityController<SoftPhoneActivity> controller;

    @Before
    public void setUp() throws Exception {
        Path seed = Path.of("target/seed-nochat.json");
        // The replacement matches only the exact text "chat": 1; if the seed spells it any other
        // way, the copy is unchanged and the PBX keeps chat.
        Files.writeString(seed, Files.readString(Path.of("stubs/pbx/seed.json")).replace("\"chat\": 1", "\"chat\": 0"));
        // The property must be set before startPbx so the fake PBX loads the copy rather than the
        // stock seed.
        System.setProperty("pbx.seed", seed.toString());
        AppHost.startPbx();
    }

    @After
    public void tearDown() { AppHost.stop(controller); }

    @Test
    public void starredContactsDetailsAndCall() {
        PhoneContacts contacts = PhoneContacts.install();
        // The contacts are added with Carol before Bob, so the expected order on the tab checks
        // sorting rather than insertion order; Anna, whose flags are both false, must not appear.
        contacts.add("Carol Chen", true, true, "203", "3", null);
        contacts.add("Anna Smith", false, false, "020 7946 0000", "1", null);
        contacts.add("Bob Baker", true, false, "202", "2", null);
        AppHost.pointAtPbx("201-alice", "1234", "GEN-201");
        controller = AppHost.launch();
        SoftPhoneActivity activity = controller.get();
        // Waiting for extension 202 in internalContactExtns makes sure the PBX contact list has
        // arrived before the tab is read.
        assertTrue(AppHost.idleUntil(() -> SoftphoneDialog.bRegistered && SoftphoneDialog.internalContactExtns.contains("202"), 30000));
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(activity.getString(R.string.sp_tab_favourites), pager.getAdapter().getPageTitle(0));
        pager.setCurrentItem(0);

        // rows joins each row's name followed by a semicolon, so this string means exactly two
        // rows, Bob then Carol.
        assertTrue(AppHost.idleUntil(() -> rows(list(activity, FavouriteListFragment.class, android.R.id.list)).equals("Bob Baker;Carol Chen;"), 30000));
        ListView lv = list(activity, FavouriteListFragment.class, android.R.id.list);
        // Position 1 is Carol Chen; her thumbnail must be drawn in the colour PhoneContacts gives
        // contact photos.
        assertEquals(PhoneContacts.PHOTO_COLOUR, colour(lv.getAdapter().getView(1, null, lv).findViewById(R.id.contact_thumbnail)));

        lv.performItemClick(null, 1, 0);
        // The list is looked up again on each poll because the details fragment may not exist yet,
        // and a count of 1 means Carol's single number has loaded.
        assertTrue(AppHost.idleUntil(() -> list(activity, FavouriteDetailsFragment.class, R.id.detailsListView) != null
                && list(activity, FavouriteDetailsFragment.class, R.id.detailsListView).getCount() == 1, 30000));
        View view = shown(activity, FavouriteDetailsFragment.class).getView();
        ListView details = view.findViewById(R.id.detailsListView);
        assertEquals("Carol Chen", ((TextView) view.findViewById(R.id.contactOrNameText)).getText().toString());
        assertEquals(PhoneContacts.PHOTO_COLOUR, colour(view.findViewById(R.id.userOrContactAvatar)));
        assertEquals("203 (work)", details.getAdapter().getItem(0));

        // Clicking the number row places a call, which the PBX records on device 12 with number
        // 203.
        details.performItemClick(null, 0, 0);
        assertTrue(AppHost.idleUntil(() -> pbx.PbxServer.call(12) != null && "203".equals(pbx.PbxServer.call(12).sNumber), 30000));
    }
}
