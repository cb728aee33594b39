package com.elronix.softphonelib;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/** A test of one app start against the PBX stand-in: the stand-in starts before the test, and both stop after it. */
abstract class PbxAppTest {
    protected ActivityController<SoftPhoneActivity> controller;

    @Before
    public void setUp() throws Exception { AppHost.startPbx(); }

    @After
    public void tearDown() { AppHost.stop(controller); }
}
