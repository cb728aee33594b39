package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4's error path: the PBX refuses the WebSocket login, so the app starts no discovery and the users tab stays empty. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketLoginRefusedTest extends PbxAppTest {
    @Test
    public void refusedLoginLoadsNoDirectory() {
        AppHost.pointAtPbx("202-bob", "23459", "GEN-202");    // registration carries 4 digits of the pin, the login all of them
        controller = AppHost.launch();
        assertTrue(AppHost.idleUntil(() -> "Registered".equals(PbxJobsTest.subtitle()), 30000));
        assertFalse(AppHost.idleUntil(() -> SoftPhoneApplication.spgidx != null, 5000));
        assertEquals(0, PbxJobsTest.users());
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(3);
        assertTrue(AppHost.idleUntil(() -> {
            View v = controller.get().findViewById(R.id.nousersText1);
            return v != null && v.getVisibility() == View.VISIBLE;
        }, 10000));
    }
}
