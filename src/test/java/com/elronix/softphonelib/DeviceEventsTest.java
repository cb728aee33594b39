/*
 * Drives one running app through the broadcasts a device sends (phone-state changes, Bluetooth ACL
 * and SCO audio updates, a connectivity change and an application-restrictions change) and checks
 * the app's static flags, its log, the fake PBX's call on device 12 and the feedback reporter
 * after each one. Every broadcast goes through the application context and is followed by an idle
 * step, so the receivers have run before the next assertion. The steps share one registration and
 * the app's static state, and each call block clears call 12 before the next block starts.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import androidx.enterprise.feedback.KeyedAppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import dialog.SoftphoneDialog;
import pbx.PbxServer;

/** Job 22: the phone's own call holds and resumes a VoIP ring; Bluetooth audio events; a network change; managed configuration. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest extends PbxAppTest {
    /**
     * The Robolectric application that both sends the broadcasts and supplies the audio and
     * restrictions services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Several assertions read flags straight after this returns, so the receivers must have
     * handled the intent by then; idleUntil gets a condition that is already true and a zero wait.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        AppHost.idleUntil(() -> true, 0);
    }

    /**
     * Sends a phone-state intent whose EXTRA_STATE is one of the TelephonyManager state strings,
     * such as EXTRA_STATE_OFFHOOK.
     */
    private void gsm(String sState) {
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, sState));
    }

    /**
     * Sends a SCO audio update whose integer extra is an AudioManager SCO_AUDIO_STATE value.
     */
    private void sco(int iState) {
        broadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, iState));
    }

    @Test
    public void gsmCallBluetoothNetworkAndManagedConfiguration() {
        // Robolectric's media player rejects a data source it has no MediaInfo for, so the ring
        // URI is given a 4000 ms track with no preparation delay before the app tries to ring.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(SoftPhoneApplication.ringUriPath)), new ShadowMediaPlayer.MediaInfo(4000, 0));
        AppHost.pointAtPbx("201-alice", "1234", "GEN-201");
        controller = AppHost.launch();
        assertTrue(AppHost.idleUntil(() -> SoftphoneDialog.bRegistered, 30000));

        gsm(TelephonyManager.EXTRA_STATE_OFFHOOK);                        // on a GSM call, the VoIP call waits silently
        // A count of exactly one shows that the phone-state broadcast reached the receiver once
        // and was not handled twice.
        assertEquals(1, ShadowLog.getLogsForTag("SoftPhoneApplication").stream()   // taken once
                .filter(l -> l.msg.equals("MyBroadcastReceiver PHONE_STATE_INTENT")).count());
        PbxServer.offerCall(12, "07700900123", "");
        // The call must be offered and the ringing flag set; the checks on the next line show the
        // ring was held back while the GSM call is off hook.
        assertTrue(AppHost.idleUntil(() -> SoftPhoneActivity.apps.GetAnyStates(-1, 7, true) && SoftPhoneApplication.bRinging, 30000));
        assertTrue(SoftPhoneActivity.softphoneActDialog.mediaPlayer == null && SoftPhoneActivity.iLastDisplay != R.layout.calling_active);
        gsm(TelephonyManager.EXTRA_STATE_IDLE);                           // GSM call over: it rings
        // The three conditions together show that the held ring started once the phone went idle.
        assertTrue(AppHost.idleUntil(() -> SoftPhoneActivity.softphoneActDialog.mediaPlayer != null
                && SoftPhoneActivity.iLastDisplay == R.layout.calling_active && !SoftPhoneActivity.apps.GetAnyStates(-1, 7, true), 30000));
        // Clears call 12 so the outgoing call below starts on a device with no call.
        PbxServer.clearCall(12);

        controller.get().makeCall("202");                                 // Bluetooth during a call
        // Waits for the PBX to see call 12 in state 5 and for the app's bAllow96 flag, so the
        // Bluetooth events arrive during an established call.
        assertTrue(AppHost.idleUntil(() -> PbxServer.call(12) != null && PbxServer.call(12).iState == 5 && SoftphoneDialog.bAllow96, 30000));
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        // This is checked with no wait, so the ACL receiver must set the flag during broadcast().
        assertTrue(SoftPhoneApplication.bBlueAclConnected);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Turning SCO on before the connected broadcast means that only the app's own handling can
        // explain the false reading two lines down.
        audio.setBluetoothScoOn(true);                                    // the headset takes the audio
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertFalse(audio.isBluetoothScoOn());                            // the stream restarts and re-routes
        assertTrue(AppHost.idleUntil(() -> SoftphoneDialog.bAllow96, 30000));
        sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        // Each disconnect broadcast has to clear its own flag; the single assertion fails if
        // either one stays set.
        assertFalse(SoftPhoneApplication.bBlueScoConnected || SoftPhoneApplication.bBlueAclConnected);
        PbxServer.clearCall(12);

        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Both conditions are needed: the log line shows the change was handled, and the cleared
        // bNetworkChange shows the pending flag was reset afterwards.
        assertTrue(AppHost.idleUntil(() -> ShadowLog.getLogsForTag("SoftphoneDialog").stream()       // the connect thread takes it up
                .anyMatch(l -> l.msg.startsWith("Network Change")) && !SoftphoneDialog.bNetworkChange, 30000));

        Bundle config = new Bundle();
        config.putString("prov_name_server", "pbx.example.net");
        // The restrictions go into the shadow RestrictionsManager before the broadcast, so the app
        // reads this bundle when it handles the change.
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(config);
        broadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        // iterator().next() throws if the reporter holds no state, so this line also asserts that
        // at least one state was reported.
        KeyedAppState state = SoftPhoneApplication.reporter.getStates().iterator().next();
        assertEquals("prov_name_server Prov Name Set Correctly pbx.example.net", state.key + " " + state.message + " " + state.data);
    }
}
