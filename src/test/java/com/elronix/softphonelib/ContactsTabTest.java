/*
 * Launches the app registered as 201 with four phone contacts and walks the contacts tab. It
 * checks the listed order, avatars, the fast-scroll letter, search, the details of one contact,
 * starting a chat and placing a call. shown, list and rows are static so that ContactNumbersTest
 * can reuse them. Each check polls until the fragment involved has a view, because pager tabs and
 * details are created asynchronously.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.amibacom.phone.R;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Supplier;

import dialog.SoftphoneDialog;

/** Job 6, contacts tab: the phone's contacts with a number, sorted, avatars, fast-scroll letter, search, details, call. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest extends PbxAppTest {
    static <T extends Fragment> T shown(SoftPhoneActivity activity, Class<T> type) {
        // Only fragments that currently have a view count, and the first match is returned.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        return null;
    }

    /** The list view (id) of the shown fragment of that type, or null. */
    static ListView list(SoftPhoneActivity activity, Class<? extends Fragment> type, int iId) {
        Fragment f = shown(activity, type);
        return f == null ? null : f.getView().findViewById(iId);
    }

    static String rows(ListView lv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; lv != null && i < lv.getCount(); i++)
            sb.append(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.text_name)).getText()).append(';');
        return sb.toString();
    }

    static int colour(View v) {
        Drawable d = ((ImageView) v).getDrawable();
        // Photos may be wrapped in a RoundedDrawable or be a plain BitmapDrawable. Either way the
        // centre pixel is sampled.
        Bitmap b = d instanceof RoundedDrawable ? ((RoundedDrawable) d).getSourceBitmap() : ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void listSearchDetailsAndCall() {
        PhoneContacts contacts = PhoneContacts.install();
        contacts.add("Carol Chen", true, false, "203", "3", null);
        contacts.add("Zoe Zed", false, false);
        contacts.add("Bob Baker", false, true, "202", "3", null, "07700 900123", "2", null);
        contacts.add("Anna Smith", false, false, "020 7946 0000", "1", null);
        AppHost.pointAtPbx("201-alice", "1234", "GEN-201");
        controller = AppHost.launch();
        SoftPhoneActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // All three conditions must hold before the contacts tab is opened: registration, 202
        // being known as an internal extension, and the first tab titled as the chats tab.
        assertTrue(AppHost.idleUntil(() -> SoftphoneDialog.bRegistered && SoftphoneDialog.internalContactExtns.contains("202")
                && activity.getString(R.string.sp_tab_chats).equals(pager.getAdapter().getPageTitle(0)), 60000));
        pager.setCurrentItem(2);
        Supplier<ListView> contactList = () -> list(activity, ContactListFragment.class, android.R.id.list);

        // with chat, starred first; no number, not listed
        assertTrue(AppHost.idleUntil(() -> rows(contactList.get()).equals("Carol Chen;Anna Smith;Bob Baker;"), 30000));
        ListView lv = contactList.get();
        // Bob Baker's row shows the contact photo, and Anna Smith's does not.
        assertEquals(PhoneContacts.PHOTO_COLOUR, colour(lv.getAdapter().getView(2, null, lv).findViewById(R.id.contact_thumbnail)));
        assertNotEquals(PhoneContacts.PHOTO_COLOUR, colour(lv.getAdapter().getView(1, null, lv).findViewById(R.id.contact_thumbnail)));
        // The scroll listener sits in a private ListView field. It is read here to fake a touch
        // scroll with first visible item 2 of 3, which is Bob, so the letter shows B.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(lv, "mOnScrollListener");
        scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        scroll.onScroll(lv, 2, 1, 3);
        assertEquals("B", ((TextView) shown(activity, ContactListFragment.class).getView().findViewById(R.id.alphaText)).getText().toString());

        shadowOf(activity).clickMenuItem(1);
        ((EditText) activity.findViewById(R.id.searchText)).setText("bak");
        // "bak" matches only Bob Baker, regardless of letter case.
        assertTrue(AppHost.idleUntil(() -> rows(contactList.get()).equals("Bob Baker;"), 30000));
        contactList.get().performItemClick(null, 0, 0);
        assertTrue(AppHost.idleUntil(() -> list(activity, ContactDetailsFragment.class, R.id.detailsListView) != null
                && list(activity, ContactDetailsFragment.class, R.id.detailsListView).getCount() == 2, 30000));
        View view = shown(activity, ContactDetailsFragment.class).getView();
        ListView details = view.findViewById(R.id.detailsListView);
        // Type 3 is labelled work and type 2 mobile.
        assertEquals("202 (work)", details.getAdapter().getItem(0));
        assertEquals("07700 900123 (mobile)", details.getAdapter().getItem(1));
        assertEquals("Bob Baker", ((TextView) view.findViewById(R.id.contactOrNameText)).getText().toString());
        assertEquals(PhoneContacts.PHOTO_COLOUR, colour(view.findViewById(R.id.userOrContactAvatar)));

        View chat = details.getAdapter().getView(0, null, details).findViewById(R.id.chat_symbol);   // 202 is Bob's extension
        assertEquals(View.VISIBLE, chat.getVisibility());
        assertEquals(View.INVISIBLE, details.getAdapter().getView(1, null, details).findViewById(R.id.chat_symbol).getVisibility());
        // Starting a chat sets the devices to Bob's D_13 followed by the user's D_12, and it
        // starts the conversation activity.
        chat.performClick();
        assertEquals("D_13,D_12", Helper.ChatEdit.GetCurrentDevs());
        assertEquals(ActivityStyledMessages.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        details.performItemClick(null, 1, 0);
        // Tapping the mobile row places a real call: the PBX's call 12 carries the number with its
        // space removed.
        assertTrue(AppHost.idleUntil(() -> pbx.PbxServer.call(12) != null && "07700900123".equals(pbx.PbxServer.call(12).sNumber), 30000));
    }
}
