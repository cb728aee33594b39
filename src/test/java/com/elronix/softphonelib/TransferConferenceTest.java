/*
 * Runs two-call scenarios on one registered app: transfer after swapping, and conference. connect
 * dials and waits until the PBX call for 12 has the number and state 5 and the active-call layout
 * is shown. consult presses a button and waits for state 11 on the held call and for dial tone.
 * PbxServer.events collects the PBX's actions in order, so the later conference event is read at
 * index 1.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amibacom.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import dialog.SoftphoneDialog;
import pbx.PbxServer;

/** Job 10 with two calls: consult, swap and transfer; consult and conference. */
@RunWith(RobolectricTestRunner.class)
public class TransferConferenceTest extends PbxAppTest {
    /** Calls sNumber and waits until it is connected. */
    private PbxServer.Call connect(String sNumber) {
        // The wait needs the PBX call's number, state 5 and the call_active layout together.
        controller.get().makeCall(sNumber);
        assertTrue(AppHost.idleUntil(() -> PbxServer.call(12) != null && sNumber.equals(PbxServer.call(12).sNumber)
                && PbxServer.call(12).iState == 5 && SoftPhoneActivity.iLastDisplay == R.layout.call_active, 30000));
        // Returns the PBX's call object; later waits read its iState as it changes.
        return PbxServer.call(12);
    }

    /** The button puts the call on hold for a consultation: dial tone, and the lists to pick a number from. */
    private void consult(int iButton, PbxServer.Call c) {
        // Waits for the call in state 11, the current app at ST_INITIATED_DIALTONE and
        // iLastDisplay at -1.
        controller.get().findViewById(iButton).performClick();
        assertTrue(AppHost.idleUntil(() -> c.iState == 11 && SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == SoftphoneDialog.ST_INITIATED_DIALTONE
                && SoftPhoneActivity.iLastDisplay == -1, 30000));
    }

    @Test
    public void transfersAfterSwappingAndConferences() {
        AppHost.pointAtPbx("201-alice", "1234", "GEN-201");
        controller = AppHost.launch();
        SoftPhoneActivity a = controller.get();
        // A live reference: the PBX appends to it as the calls go on.
        List<String> events = PbxServer.events;
        assertTrue(AppHost.idleUntil(() -> SoftphoneDialog.bRegistered, 30000));

        PbxServer.Call b = connect("202");
        consult(R.id.btn_transfer, b);
        PbxServer.Call c = connect("203");
        a.findViewById(R.id.btn_swap).performClick();
        // The first swap puts b back in state 5 as the current app and c in state 11; the second
        // swap reverses this.
        assertTrue(AppHost.idleUntil(() -> b.iState == 5 && c.iState == 11 && SoftphoneDialog.iCurrentApp == b.iApp, 30000));
        a.findViewById(R.id.btn_swap).performClick();
        assertTrue(AppHost.idleUntil(() -> c.iState == 5 && b.iState == 11 && SoftphoneDialog.iCurrentApp == c.iApp, 30000));
        // A second transfer press joins the two calls, leaving no PBX calls and exactly the event
        // "transfer 202 203".
        a.findViewById(R.id.btn_transfer).performClick();
        assertTrue(AppHost.idleUntil(() -> PbxServer.calls.isEmpty() && SoftPhoneActivity.iLastDisplay == -1, 30000));
        assertEquals(List.of("transfer 202 203"), events);

        PbxServer.Call d = connect("204");
        consult(R.id.btn_conference, d);
        PbxServer.Call e = connect("203");
        // A second conference press puts d and e both in state 5 with GetConfer true for the
        // current app.
        a.findViewById(R.id.btn_conference).performClick();
        assertTrue(AppHost.idleUntil(() -> d.iState == 5 && e.iState == 5 && SoftPhoneActivity.apps.GetConfer(SoftphoneDialog.iCurrentApp), 30000));
        assertEquals("conference 204 203", events.get(1));
        // One hangup ends both conference calls.
        a.findViewById(R.id.btn_hangup).performClick();
        assertTrue(AppHost.idleUntil(() -> PbxServer.calls.isEmpty() && SoftPhoneActivity.iLastDisplay == -1, 30000));
    }
}
