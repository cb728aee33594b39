/*
 * Checks settings rules without launching the main screen: the forwarding screens' number
 * matching, the clamping of the DNA time, and when CLI and DND changes are flagged for sending.
 * The state lives in shared preferences and in static fields of SoftphoneDialog and
 * SoftPhoneApplication. Those fields outlive a single test, so setUp clears both send flags first.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import dialog.SoftphoneDialog;

/** The rules under the settings and forwarding screens: number matching, DNA time bounds, suppress flags. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    /**
     * The application's own preference store, which the forwarding screens, getDNATime and the CLI
     * and DND listeners read and write.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = SoftPhoneApplication.getAppContext().getPrefs();
        // Static flags survive between tests in one JVM; clearing them means the assertions see
        // only this test's writes.
        SoftphoneDialog.bSetCLI = SoftphoneDialog.bSetDND = false;
    }

    @Test
    public void typedNumberIsMatchedAgainstTheDirectoryOnEachForwardingScreen() {
        // Own extension "201" and line access "9"; the cases show that numbers not accepted as
        // directory entries get an "L_0_" setting and a "(9)" destination.
        SoftPhoneApplication.sMyExtn = "201";
        prefs.edit().putString("lineaccess", "9").commit();
        SoftphoneDialog.internalContactIdx = null;
        // The key prefix is the first three letters lower-cased: "div", "dna" and "dob".
        for (Class<? extends PreferenceActivity> cls : Arrays.asList(DivActivity.class, DnaActivity.class, DobActivity.class)) {
            PreferenceActivity a = Robolectric.buildActivity(cls).setup().get();
            String sKey = cls.getSimpleName().substring(0, 3).toLowerCase();
            Preference p = a.findPreference(sKey + "_number");
            // While internalContactIdx is null, the listener refuses every number.
            assertFalse(p.getOnPreferenceChangeListener().onPreferenceChange(p, "202"));     // directory not loaded yet
            SoftphoneDialog.internalContactIdx = new ArrayList<>(Arrays.asList("12", "13", "200", "15"));
            SoftphoneDialog.internalContactExtns = new ArrayList<>(Arrays.asList("201", "202", "601", "299"));
            SoftphoneDialog.internalContactNames = new ArrayList<>(Arrays.asList("Alice", "Bob", "Sales", "Door"));
            SoftphoneDialog.internalContactType = new ArrayList<>(Arrays.asList("2", "3", "4", "6"));
            // Worked cases: "202" and "601" match Bob and Sales and give N_ settings; "7123" gives
            // N_7123 with "AA 7123"; "299", though listed as Door, gives L_0_299 as an outside
            // number would.
            String[][] cases = {{"202", "N_202", "Bob"}, {"601", "N_601", "Sales"}, {"7123", "N_7123", "AA 7123"},
                    {"71234", "L_0_71234", "(9)71234"}, {"299", "L_0_299", "(9)299"}, {"5551234", "L_0_5551234", "(9)5551234"}};
            for (String[] c : cases) {
                assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, c[0]));
                // c[0] is the assertion message, naming the failing input.
                assertEquals(c[0], c[1], prefs.getString(sKey + "_setting", ""));
                assertEquals(c[0], c[2], prefs.getString(sKey + "_dest", ""));
            }
            // The refused "201" leaves the setting at the last accepted value, "L_0_5551234".
            assertFalse(p.getOnPreferenceChangeListener().onPreferenceChange(p, "201"));     // the user's own extension
            assertEquals("L_0_5551234", prefs.getString(sKey + "_setting", ""));
            // Cleared so the next screen again starts with no directory.
            SoftphoneDialog.internalContactIdx = null;
        }
    }

    @Test
    public void dnaTimeIsKeptWithinFiveToOneHundredEightySeconds() {
        // 4 and -3 are raised to 5, 181 falls to 180, and non-numeric or empty input gives 30.
        String[][] cases = {{"4", "5"}, {"5", "5"}, {"180", "180"}, {"181", "180"}, {"-3", "5"}, {"abc", "30"}, {"", "30"}};
        for (String[] c : cases) {
            // commit() writes synchronously, so getDNATime reads the new value at once.
            prefs.edit().putString("dna_time", c[0]).commit();
            assertEquals(c[0], c[1], SoftPhoneApplication.getAppContext().getDNATime());
        }
    }

    @Test
    public void serverWritesAreNotSentBackButTheNextUserChangeIs() {
        SoftPhoneApplication app = SoftPhoneApplication.getAppContext();
        // A true second argument sets no send flag, and "200" is stored as is: getDNATime returns
        // it even though it is above 180.
        app.setCLI(false, true);
        app.setDND(true, true);
        app.setDNATime("200", true);
        assertFalse(SoftphoneDialog.bSetCLI || SoftphoneDialog.bSetDND);
        assertEquals("200", app.getDNATime());          // the PBX's value stands
        assertTrue(SoftPhoneApplication.bDND);
        // A user-side preference edit sets both send flags through the preference listeners.
        prefs.edit().putBoolean("CLI", true).putBoolean("DND", false).commit();
        assertTrue(SoftphoneDialog.bSetCLI && SoftphoneDialog.bSetDND);
        SoftphoneDialog.bSetCLI = false;
        // The stored CLI is already true, so setCLI leaves bSetCLI false.
        app.setCLI(true, false);                        // no change: nothing to send
        assertFalse(SoftphoneDialog.bSetCLI);
    }
}
