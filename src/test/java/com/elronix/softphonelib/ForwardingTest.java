/*
 * Seeds device 12 with an all-calls divert and gives extension 14 a name, then launches the app
 * and checks that the stored forwarding shows in the toolbar and in the settings summaries. It
 * then opens the busy, no-answer and all-calls screens from settings, types values into their edit
 * dialogs or picks a phone contact, and after each step waits for device 12's record on the fake
 * PBX to change. next, click and type are static so other tests can reuse them. The settings
 * activity stays open across the sub-screens and is given focus again to refresh its summaries.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.view.View;

import com.amibacom.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

import dialog.SoftphoneDialog;

/** Job 12: forwarding read back at start into the screens and toolbar, set through the screens, kept by the PBX. */
@RunWith(RobolectricTestRunner.class)
public class ForwardingTest extends PbxAppTest {
    /**
     * Reads one forwarding property of device 12 as the fake PBX stores it, such as "N_602" for
     * dob.
     */
    static String pbx(String sKey) { return pbx.PbxServer.device(12).get(sKey).getAsString(); }

    /** The screen an activity started last, built as Android would and given focus. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Robolectric removes the intent it returns, so each started screen can be taken only
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Building from the captured intent passes its extras to the new screen, and setup() takes
        // it through create, start and resume.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        // The test relies on focus to refresh summaries, as it does again later for dob and prefs.
        a.onWindowFocusChanged(true);
        return a;
    }

    static void click(PreferenceActivity a, String sKey) { a.findPreference(sKey).performClick(a.getPreferenceScreen()); }

    /** Types into the entry's dialog and presses OK; true when the screen kept the value. */
    static boolean type(PreferenceActivity a, String sKey, String sValue) {
        EditTextPreference p = (EditTextPreference) a.findPreference(sKey);
        click(a, sKey);
        p.getEditText().setText(sValue);
        ((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK press only queues work; idling the main looper lets the dialog close and the
        // preference's change handling run before the text is read back.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The text differs from sValue when the screen refused the change, as with the user's own
        // extension 201 below.
        return sValue.equals(p.getText());
    }

    @Test
    public void forwardingReadBackAtStartAndSetThroughTheScreens() throws Exception {
        pbx.PbxServer.device(12).addProperty("div", "N_202");        // set on an earlier run
        pbx.PbxServer.device(14).addProperty("name", "Bob Baker");   // one name on two extensions
        AppHost.pointAtPbx("201-alice", "1234", "GEN-201");
        controller = AppHost.launch();
        SoftPhoneActivity main = controller.get();
        // Besides registration, this waits for the settings check to finish, for the no-answer
        // time "20" to be read back and for extension 602 to be known, so the summaries can name
        // it.
        assertTrue(AppHost.idleUntil(() -> SoftphoneDialog.bRegistered && !SoftPhoneApplication.bCheckSettings
                && SoftPhoneApplication.getAppContext().getDNATime().equals("20")
                && SoftphoneDialog.internalContactExtns != null && SoftphoneDialog.internalContactExtns.contains("602"), 30000));
        View fwd = SoftPhoneActivity.myToolbar.findViewById(R.id.logoXmarks2);
        // The toolbar forwarding icon is visible because device 12 already has a divert set.
        assertEquals(View.VISIBLE, fwd.getVisibility());

        main.onOptionsItemSelected(new RoboMenuItem(2));
        PrefActivity prefs = next(main, PrefActivity.class);
        // The seeded N_202 is shown by name, since extension 202 resolves to Bob Baker.
        assertEquals("-> Bob Baker", prefs.findPreference("forward_all").getSummary());
        assertEquals("20s -> Voicemail", prefs.findPreference("forward_noans").getSummary());

        click(prefs, "forward_busy");
        DobActivity dob = next(prefs, DobActivity.class);
        assertFalse(type(dob, "dob_number", "201"));                  // own extension
        assertTrue(type(dob, "dob_number", "602"));
        assertTrue(AppHost.idleUntil(() -> pbx("dob").equals("N_602"), 30000));
        dob.onWindowFocusChanged(true);
        assertEquals("-> Support", dob.findPreference("dob_setting").getSummary());
        click(dob, "dob_contact");
        // Pressing dob_contact starts a contact picker for a result; the captured intent is what
        // the result is sent back to.
        Intent pick = shadowOf(dob).getNextStartedActivityForResult().intent;
        Uri row = Uri.parse("content://com.android.contacts/data/7");
        RoboCursor c = new RoboCursor();
        c.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE));
        c.setResults(new Object[][]{{"5557777", 2}});
        // The shadow resolver returns this one-row cursor for the data URI, giving the screen a
        // number and a phone type when it handles the picked row.
        shadowOf(dob.getContentResolver()).setCursor(row, c);
        shadowOf(dob).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(row));
        // The picked phone number is stored on the PBX as L_0_5557777, not in the N_ form used for
        // typed numbers.
        assertTrue(AppHost.idleUntil(() -> pbx("dob").equals("L_0_5557777"), 30000));

        click(prefs, "forward_noans");
        DnaActivity dna = next(prefs, DnaActivity.class);
        assertTrue(type(dna, "dna_number", "7123"));
        assertTrue(type(dna, "dna_time", "45"));
        // Both entries are sent separately, so both PBX properties must change.
        assertTrue(AppHost.idleUntil(() -> pbx("dna").equals("N_7123") && pbx("dnaTime").equals("45"), 30000));
        click(dna, "dna_voicemail");
        assertTrue(AppHost.idleUntil(() -> pbx("dna").equals("N_*99"), 30000));

        click(prefs, "forward_all");
        DivActivity div = next(prefs, DivActivity.class);
        assertTrue(type(div, "div_number", "203"));                   // shows the same name as 202
        assertTrue(AppHost.idleUntil(() -> pbx("div").equals("N_203"), 30000));
        click(div, "div_disable");
        // Disabling stores "0" on the PBX and must also hide the toolbar icon that was visible at
        // the start.
        assertTrue(AppHost.idleUntil(() -> pbx("div").equals("0") && fwd.getVisibility() == View.GONE, 30000));
        // The settings screen has been in the background since the sub-screens opened, so focus is
        // given again before its no-answer summary is read.
        prefs.onWindowFocusChanged(true);
        assertEquals("45s -> Voicemail", prefs.findPreference("forward_noans").getSummary());
    }
}
