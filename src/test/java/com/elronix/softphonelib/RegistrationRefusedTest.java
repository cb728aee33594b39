package com.elronix.softphonelib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dialog.SoftphoneDialog;

/** Job 2's error path: a wrong pin gets the registration failure the app shows (one app start per JVM: see README). */
@RunWith(RobolectricTestRunner.class)
public class RegistrationRefusedTest extends PbxAppTest {
    @Test
    public void wrongPinIsRefused() {
        AppHost.pointAtPbx("201-alice", "9999", "GEN-201");
        controller = AppHost.launch();
        assertTrue(AppHost.idleUntil(() -> String.valueOf(SoftPhoneActivity.myToolbar.getSubtitle()).startsWith("Registration"), 30000));
        assertFalse(SoftphoneDialog.bRegistered);
    }
}
