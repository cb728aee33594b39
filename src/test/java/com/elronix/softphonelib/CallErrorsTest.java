/*
 * Places outgoing calls that fail or that the far end clears, and checks that the phone returns to
 * idle after each one. The test first registers as 201. It then runs failedCall for a busy number
 * and for an unknown number, and finally places a call that the PBX clears while it is live. All
 * the checks poll static state shared between the app and the PBX, so each step waits until the
 * previous one has settled.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amibacom.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dialog.SoftphoneDialog;
import pbx.PbxServer;

/** The call path's error branches: a busy and an unknown number, a call cleared by the far end. */
@RunWith(RobolectricTestRunner.class)
public class CallErrorsTest extends PbxAppTest {
    /** Calls sNumber: the call screen shows the failure state with its tone, and hanging up idles the line. */
    private void failedCall(SoftPhoneActivity a, String sNumber, int iState, int iTone) {
        a.makeCall(sNumber);
        // State and tone are awaited together. The call screen must stay shown in the failure
        // state until hang-up. After hang-up, the PBX's call list must be empty, no screen is
        // shown (-1) and the tone is 0.
        assertTrue(AppHost.idleUntil(() -> SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == iState
                && SoftPhoneApplication.iTone == iTone, 30000));
        assertEquals(R.layout.call_active, SoftPhoneActivity.iLastDisplay);
        a.findViewById(R.id.btn_hangup).performClick();
        assertTrue(AppHost.idleUntil(() -> PbxServer.calls.isEmpty() && SoftPhoneActivity.iLastDisplay == -1
                && SoftPhoneApplication.iTone == 0, 30000));
    }

    @Test
    public void busyUnknownAndFarEndClears() {
        AppHost.pointAtPbx("201-alice", "1234", "GEN-201");
        controller = AppHost.launch();
        SoftPhoneActivity a = controller.get();
        // Registration must complete before any call is placed, because every call below relies on
        // it.
        assertTrue(AppHost.idleUntil(() -> SoftphoneDialog.bRegistered, 30000));
        failedCall(a, "205", SoftphoneDialog.ST_FAIL_BUSY, 3);
        failedCall(a, "299", SoftphoneDialog.ST_FAIL_SPECIAL_INFO, 4);

        a.makeCall("202");
        assertTrue(AppHost.idleUntil(() -> SoftphoneDialog.bRecThreadRunning && IncomingCallTest.callNotification() != null, 30000));
        // The call is cleared only once it is live, with the record thread running and the call
        // notification up. Afterwards the screen, thread and notification must all be gone.
        PbxServer.clearCall(12);
        assertTrue(AppHost.idleUntil(() -> SoftPhoneActivity.iLastDisplay == -1 && !SoftphoneDialog.bRecThreadRunning
                && IncomingCallTest.callNotification() == null && SoftPhoneActivity.apps.GetAllStates(-1, 0), 30000));
    }
}
