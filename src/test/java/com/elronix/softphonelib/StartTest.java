/*
 * Starts the main activity in two ways. AppHost.launch gives the normal screen with four tabs and
 * a working keypad. A bare Robolectric build without granted permissions or an account leaves the
 * tabs empty until the permission result arrives. The class does not extend PbxAppTest and stops
 * its own controller after each test.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.amibacom.phone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the app opens on its main screen with its toolbar, four tabs and keypad. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Set by each test; tearDown hands it to AppHost.stop.
     */
    private ActivityController<SoftPhoneActivity> controller;

    @After
    public void tearDown() { AppHost.stop(controller); }

    @Test
    public void mainScreenShowsToolbarTabsAndKeypad() {
        controller = AppHost.launch();
        SoftPhoneActivity activity = controller.get();
        // When an action bar is set, the static myToolbar must be that same view object; without
        // one it must be null.
        assertSame(SoftPhoneActivity.myToolbar, activity.getSupportActionBar() == null ? null : activity.findViewById(R.id.myToolbar));
        ViewPager pager = activity.findViewById(R.id.pager);
        // Four pages, with Recents at index 1 and Users at index 3.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.sp_tab_recents), pager.getAdapter().getPageTitle(1));
        assertEquals(activity.getString(R.string.sp_tab_users), pager.getAdapter().getPageTitle(3));

        // keypad1 makes the display frame visible before the keys are pressed.
        activity.findViewById(R.id.keypad1).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.displayFrame).getVisibility());
        // Pressing 1, # and 0 and then delete removes the last digit, leaving "1#".
        activity.findViewById(R.id.key_1).performClick();
        activity.findViewById(R.id.key_hash).performClick();
        activity.findViewById(R.id.key_0).performClick();
        activity.findViewById(R.id.btn_del).performClick();
        assertEquals("1#", ((TextView) activity.findViewById(R.id.dial_number)).getText().toString());
    }

    @Test
    public void tabsWaitForContactsPermissionAndNoAccountWaitsForProvisioning() {
        // Built without AppHost.launch, so no permission is granted and the pager has no adapter
        // yet.
        controller = Robolectric.buildActivity(SoftPhoneActivity.class).setup();
        SoftPhoneActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertNull(pager.getAdapter());
        assertEquals(SoftPhoneApplication.cREGISTERED_WAITING, SoftPhoneActivity.iConnectionState);
        assertNotNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppHost.PERMISSIONS);
        // Request code 1 with a granted result makes the activity set the adapter with its four
        // pages.
        activity.onRequestPermissionsResult(1, AppHost.PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(4, pager.getAdapter().getCount());
    }
}
