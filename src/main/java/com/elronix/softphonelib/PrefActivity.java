/*
 * Shows the softphone settings screen from the preferences XML and keeps its items in step with
 * static state in SoftPhoneApplication and SoftphoneDialog. onCreate disables the PBX-dependent
 * items when the PBX socket is not connected, and fills summaries from the stored forwarding,
 * ringtone, user and group values. onWindowFocusChanged rebuilds those summaries on regaining
 * focus and switches the dialog's heartbeat fields. Clicks open the system ringtone picker or the
 * forwarding, advanced or logout screens. On Android 8 and later, a picked ringtone is stored and
 * the numbered notification channels are deleted and recreated under the next number, because a
 * channel keeps the sound it was created with.
 */
package com.elronix.softphonelib;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import dialog.SoftphoneDialog;

public class PrefActivity extends PreferenceActivity
        implements Preference.OnPreferenceClickListener
{
    private static final String TAG = "PREF";
    /**
     * Request code for the ringtone picker; it is the only code the switch in onActivityResult
     * acts on.
     */
    private static final int GET_RINGTONE_REQ = 0;

    /**
     * Shared preferences from the application, set in onCreate; onWindowFocusChanged skips its
     * summary refresh while this is null.
     */
    private SharedPreferences spref = null;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        SoftPhoneApplication.bPrefActive = true;

        // Must run before the findPreference calls below, which look keys up in the hierarchy
        // loaded here.
        addPreferencesFromResource(R.xml.preferences);

        spref = SoftPhoneApplication.getAppContext().getPrefs();

        SwitchPreference prefCli = (SwitchPreference) findPreference("CLI");
        if (prefCli != null) {
            // CLI is turned off in two cases: when not in Dubline group mode while a group mode
            // number is set, or when the PBX socket is down. DND below uses the same test.
            if ( (!SoftphoneDialog.bDublineGroupMode && (SoftphoneDialog.sGroupModeNumber != null)) ||
                    (!SoftphoneDialog.bPbxSocketConnected)) prefCli.setEnabled(false);
        }

        SwitchPreference prefDnd = (SwitchPreference) findPreference("DND");
        if (prefDnd != null) {
            if ( (!SoftphoneDialog.bDublineGroupMode && (SoftphoneDialog.sGroupModeNumber != null)) ||
                    (!SoftphoneDialog.bPbxSocketConnected)) prefDnd.setEnabled(false);
        }

        Preference prefTime = findPreference("dna_time");
        if (prefTime != null ) {
            if (SoftphoneDialog.bPbxSocketConnected) {
                // The summary is the no-answer time plus the second ring destination when one is
                // set; e.g. 20 and 205 give "20s -> 205", otherwise just "20s". When the socket is
                // down the item is disabled instead.
                if (SoftPhoneApplication.getAppContext().getRingDest2().length() > 0)
                    prefTime.setSummary(SoftPhoneApplication.getAppContext().getDNATime() + "s -> " + SoftPhoneApplication.getAppContext().getRingDest2());
                else
                    prefTime.setSummary(SoftPhoneApplication.getAppContext().getDNATime() + "s");
            } else {
                prefTime.setEnabled(false);
            }
        }

        Preference pref = findPreference("forward_all");
        if (pref != null ) {
            // Only with a connected socket does the item get a click listener and a summary. A
            // setting of "0" shows the disabled text, and any other value shows "-> " and the
            // destination. The no-answer and busy items below follow the same pattern, with the
            // no-answer summary also prefixed by its time.
            if (SoftphoneDialog.bPbxSocketConnected) {
                pref.setOnPreferenceClickListener(this);
                if (SoftPhoneApplication.getAppContext().getDIVSetting().equals("0")){
                    pref.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
                } else {
                    pref.setSummary("-> " + SoftPhoneApplication.getAppContext().getDIVDest());
                }
            }else {
                pref.setEnabled(false);
            }
        }

        pref = findPreference("forward_noans");
        if (pref != null ) {
            if (SoftphoneDialog.bPbxSocketConnected) {
                pref.setOnPreferenceClickListener(this);
                if (SoftPhoneApplication.getAppContext().getDNASetting().equals("0")){
                    pref.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
                } else {
                    pref.setSummary(SoftPhoneApplication.getAppContext().getDNATime() + "s -> " + SoftPhoneApplication.getAppContext().getDNADest());
                }
            }else {
                pref.setEnabled(false);
            }
        }

        pref = findPreference("forward_busy");
        if (pref != null ) {
            if (SoftphoneDialog.bPbxSocketConnected) {
                pref.setOnPreferenceClickListener(this);
                if (SoftPhoneApplication.getAppContext().getDOBSetting().equals("0")){
                    pref.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
                } else {
                    pref.setSummary("-> " + SoftPhoneApplication.getAppContext().getDOBDest());
                }
            }else {
                pref.setEnabled(false);
            }
        }

        pref = findPreference("ringToneKey");
        if (pref != null) {
            // The stored tone falls back to ringUriPath when none is saved, and getRingToneTitle
            // turns it into a display name.
            pref.setSummary(getRingToneTitle(spref.getString("ringTonePref", SoftPhoneApplication.ringUriPath)));
            pref.setOnPreferenceClickListener(this);
        }

        pref = findPreference("extn_setting");
        String sGroups = "";
        if (pref != null) {
            // Both number and name are needed for the three-line user summary; otherwise only the
            // app version is shown.
            if (SoftPhoneApplication.sMyExtn != null && SoftPhoneApplication.sMyName != null){
                pref.setSummary(  getResources().getString(R.string.user_number) + ": " + SoftPhoneApplication.sMyExtn
                        + "\n" + getResources().getString(R.string.user_name) + ": " + SoftPhoneApplication.sMyName
                        + "\n\n" + getResources().getString(R.string.system_name) + ": " + SoftphoneDialog.sSystemInfo );
            } else {
                pref.setSummary(""+SoftPhoneApplication.getAppContext().getAppVersion());
            }
        }

        // Groups are listed only when the activity's group list is non-empty, one line per device.
        // A device whose getLeader() is true gets a * prefix, e.g. "    *Grp: 300  [Sales]".
        // Otherwise the item keeps the enabled state given in the XML.
        if ( (SoftPhoneActivity.grpdevices != null) && (SoftPhoneActivity.grpdevices.size() != 0) ) {
            pref = findPreference("group_setting");
            if (pref != null) {
                grpDevices grpDevice;
                pref.setEnabled(true);
                for (int x = 0; x < SoftPhoneActivity.grpdevices.size(); x++) {
                    grpDevice = SoftPhoneActivity.grpdevices.get(x);
                    sGroups = grpDevice.getLeader() ? sGroups.concat("    *Grp: " + grpDevice.getNumber() + "  [" + grpDevice.getName() + "]\n")
                            : sGroups.concat("    Grp: " + grpDevice.getNumber() + "  [" + grpDevice.getName() + "]\n");
                }
                pref.setSummary(sGroups);
            }
        }

        pref = findPreference("logOut");
        if (pref != null) {
            pref.setOnPreferenceClickListener(this);
        }

        pref = findPreference("advanced");
        if (pref != null) {
            pref.setOnPreferenceClickListener(this);
        }

        // From Lollipop the status bar is drawn in the primary dark colour, and above API 23 the
        // window also asks to turn the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(this.getResources().getColor(R.color.color_primary_dark));
            if (Build.VERSION.SDK_INT > 23)
                window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) Log.e(TAG, "onWindowFocusChanged " + hasFocus);

        super.onWindowFocusChanged(hasFocus);
        // On regaining focus, e.g. when a forwarding screen or the ringtone picker closes, the
        // summaries are rebuilt from the same sources onCreate used. Unlike in onCreate, this runs
        // whether or not the socket is connected.
        if (hasFocus) {

            if (spref != null) {
                Preference pref = findPreference("dna_time");
                if (pref != null) {

                    if (SoftPhoneApplication.getAppContext().getRingDest2().length() > 0)
                        pref.setSummary(SoftPhoneApplication.getAppContext().getDNATime() + "s -> " + SoftPhoneApplication.getAppContext().getRingDest2());
                    else
                        pref.setSummary(SoftPhoneApplication.getAppContext().getDNATime() + "s");

                    // The cast needs dna_time to be an EditTextPreference in the XML; its field is
                    // limited to numeric input each time focus returns.
                    EditText caEt = ((EditTextPreference) pref).getEditText();
                    caEt.setInputType(InputType.TYPE_CLASS_NUMBER);
                }

                Preference pref2 = findPreference("forward_all");
                if (pref2 != null) {
                    if (SoftPhoneApplication.getAppContext().getDIVSetting().equals("0")) {
                        pref2.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
                    } else {
                        pref2.setSummary("-> " + SoftPhoneApplication.getAppContext().getDIVDest());
                    }
                }

                pref2 = findPreference("forward_noans");
                if (pref2 != null) {
                    if (SoftPhoneApplication.getAppContext().getDNASetting().equals("0")) {
                        pref2.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
                    } else {
                        pref2.setSummary(SoftPhoneApplication.getAppContext().getDNATime() + "s -> " + SoftPhoneApplication.getAppContext().getDNADest());
                    }
                }

                pref2 = findPreference("forward_busy");
                if (pref2 != null) {
                    if (SoftPhoneApplication.getAppContext().getDOBSetting().equals("0")) {
                        pref2.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.disabled));
                    } else {
                        pref2.setSummary("-> " + SoftPhoneApplication.getAppContext().getDOBDest());
                    }
                }

                pref2 = findPreference("ringToneKey");
                if (pref2 != null) {
                    pref2.setSummary(getRingToneTitle(spref.getString("ringTonePref", SoftPhoneApplication.ringUriPath)));
                }
            }
        }

        // Focus state is published to the application, and the dialog's heartbeat fields switch
        // between two settings. With focus, the count is 15, the lock is off, and a disconnected
        // socket is flagged for retry. Without focus, the count is 3 and the lock is on.
        SoftPhoneApplication.bPrefsFocus = hasFocus;
        if (hasFocus) {
            SoftphoneDialog.iHeartBeatCount = 15;
            SoftphoneDialog.bHeartBeatLock = false;
            if (!SoftphoneDialog.bPbxSocketConnected) {
                SoftphoneDialog.bRetryConnection = true;
                SoftPhoneApplication.bPingedAlive = true;
            }
        } else {
            SoftphoneDialog.iHeartBeatCount = 3;
            SoftphoneDialog.bHeartBeatLock = true;
        }

    }

    @SuppressLint("ApplySharedPref")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Does not call super; only an OK result from the ringtone picker changes anything, so
        // cancelling leaves the stored tone as it was.
        switch (requestCode) {
            case GET_RINGTONE_REQ:
                if (resultCode == RESULT_OK) {
                    // The picker returns a null URI when Silent is chosen, and the else branch
                    // below handles that case.
                    final Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    if (ringtone != null) {
                        // The current channel pair is deleted if present and the number advanced
                        // and saved; e.g. with ringNotifNum 4, NOTIF_4x and NOTIF_4xv are deleted
                        // and 5 is stored. The Silent branch repeats this step.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            NotificationChannel tmpChannel = mNotificationManager.getNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "x");
                            if (tmpChannel != null) {
                                mNotificationManager.deleteNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "x");
                                Log.e("TAG", "DELETE NOTIF_" + SoftPhoneApplication.ringNotifNum + "x" );
                            }
                            tmpChannel = mNotificationManager.getNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "xv");
                            if (tmpChannel != null) {
                                mNotificationManager.deleteNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "xv");
                                Log.e("TAG", "DELETE NOTIF_" + SoftPhoneApplication.ringNotifNum + "xv" );
                            }
                            SoftPhoneApplication.ringNotifNum++;
                            SoftPhoneApplication.getAppContext().setRingNotifNum(SoftPhoneApplication.ringNotifNum);
                        }

                        String sRingPath = ringtone.toString();
                        // Choosing the picker's default entry stores ringUriPath itself; any other
                        // tone stores the picked URI as a string.
                        if (ringtone.equals(Uri.parse(SoftPhoneApplication.ringUriPath))) {
                            SoftPhoneApplication.getAppContext().setRingTone(SoftPhoneApplication.ringUriPath);
                        } else {
                            SoftPhoneApplication.getAppContext().setRingTone(sRingPath);
                        }
                        SoftPhoneApplication.getAppContext().createChannels();   // the new number's channels, with the tone stored

                        // The summary is read back from the ringTonePref preference, with the same
                        // ringUriPath fallback as onCreate.
                        Preference pref = findPreference("ringToneKey");
                        if (pref != null) {
                            pref.setSummary(getRingToneTitle(spref.getString("ringTonePref", SoftPhoneApplication.ringUriPath)));
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            NotificationChannel channel;
                            String channelId;

                            // Selected-tone channels are created only for a non-default tone.
                            if (!ringtone.equals(Uri.parse(SoftPhoneApplication.ringUriPath))){
                                // The channel ids use the number just incremented, e.g. NOTIF_5x
                                // without vibration and NOTIF_5xv with it, so they differ from the
                                // ids just deleted.
                                channelId = "NOTIF_" + SoftPhoneApplication.ringNotifNum + "x";
                                final String channelDescription = "Notification to indicate ringing call selected tone";
                                String channelName = "Incoming Call Selected Tone";
                                int channelImportance = NotificationManager.IMPORTANCE_HIGH;
                                channel = new NotificationChannel(channelId, channelName, channelImportance);
                                channel.setDescription(channelDescription);
                                channel.setSound(ringtone, null);
                                channel.enableVibration(false);
                                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                                mNotificationManager.createNotificationChannel(channel);

                                if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5)
                                    Log.e("PREFS", channelId + " create");

                                channelId = "NOTIF_" + SoftPhoneApplication.ringNotifNum + "xv";
                                channelName = "Incoming Call Selected Tone with Vibrate";
                                channel = new NotificationChannel(channelId, channelName, channelImportance);
                                channel.setDescription("Notification to indicate ringing call selected tone with vibrate");
                                channel.setSound(ringtone, null);
                                channel.enableVibration(true);
                                // Android reads this pattern as alternating off and on durations
                                // in milliseconds: start at once, vibrate 800 ms, pause 4200 ms.
                                channel.setVibrationPattern(new long[]{0, 800, 4200});
                                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                                mNotificationManager.createNotificationChannel(channel);

                                if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5)
                                    Log.e("PREFS", channelId + " create");
                            }
                        }

                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            NotificationChannel tmpChannel = mNotificationManager.getNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "x");
                            if (tmpChannel != null) {
                                mNotificationManager.deleteNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "x");
                                Log.e("TAG", "DELETE NOTIF_" + SoftPhoneApplication.ringNotifNum + "x" );
                            }
                            tmpChannel = mNotificationManager.getNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "xv");
                            if (tmpChannel != null) {
                                mNotificationManager.deleteNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "xv");
                                Log.e("TAG", "DELETE NOTIF_" + SoftPhoneApplication.ringNotifNum + "xv" );
                            }
                            SoftPhoneApplication.ringNotifNum++;
                            SoftPhoneApplication.getAppContext().setRingNotifNum(SoftPhoneApplication.ringNotifNum);
                        }

                        // An empty tone marks no ringtone. onPreferenceClick then opens the picker
                        // with nothing pre-selected, and the summary shows the none text directly.
                        SoftPhoneApplication.getAppContext().setRingTone("");
                        SoftPhoneApplication.getAppContext().createChannels();
                        final Preference pref = findPreference("ringToneKey");
                        if (pref != null) {
                            pref.setSummary(SoftPhoneApplication.getAppContext().getResources().getString(R.string.none));
                        }

                        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5) Log.e("PREFS", "ringTonePath set to NONE");
                    }
                }
        }
    }


    /**
     * Dispatches on the preference key. It returns true for the ringtone, no-answer and busy
     * items. It returns false for logout, advanced and all-calls forwarding, and for any other
     * key.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {

        if (preference.getKey().compareTo("ringToneKey") == 0) {

            final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            // The current tone is passed to the picker as its existing URI only when one is
            // stored.
            if (!SoftPhoneApplication.getAppContext().getRingTone().equals("")) {
                Uri tone = Uri.parse(SoftPhoneApplication.getAppContext().getRingTone());
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, tone);
            }
            // The picker's default entry maps to ringUriPath, which onActivityResult compares the
            // result against.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Uri.parse(SoftPhoneApplication.ringUriPath));
            startActivityForResult(intent, GET_RINGTONE_REQ);
            return true;

        } else if (preference.getKey().compareTo("logOut") == 0) {

            // Logout is requested from SoftPhoneActivity through the MDS_Prefs extra;
            // FLAG_ACTIVITY_CLEAR_TOP reuses an instance already in the task and finishes the
            // activities above it.
            Intent i = new Intent(getApplicationContext(), SoftPhoneActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("MDS_Prefs", "logout");
            startActivity(i);
            return false;

        } else if (preference.getKey().compareTo("advanced") == 0) {

            Intent i = new Intent(getApplicationContext(), AdvActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            return false;

        } else if ((preference.getKey().compareTo("forward_all") == 0)) {

            // The forwarding screens are started with request codes 103, 104 and 105, which
            // onActivityResult does not handle. Their summaries update through
            // onWindowFocusChanged when focus returns here.
            Intent i = new Intent(getApplicationContext(), DivActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(i, 103);
            return false;

        } else if (preference.getKey().compareTo("forward_noans") == 0) {

            Intent i = new Intent(getApplicationContext(), DnaActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(i, 104);
            return true;

        } else if (preference.getKey().compareTo("forward_busy") == 0) {

            Intent i = new Intent(getApplicationContext(), DobActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(i, 105);
            return true;
        }

        return false;
    }

    /**
     * Returns the none text when the path is empty or no Ringtone is found for it, and the
     * default-ringtone label when it equals ringUriPath. Otherwise it returns the title Android
     * gives the ringtone.
     */
    private String getRingToneTitle(String tone) {
        final Ringtone r = RingtoneManager.getRingtone(this, Uri.parse(tone));
        if (!(r == null) && tone.length() > 0) {
            if (tone.equals(SoftPhoneApplication.ringUriPath)){
                return getResources().getString(R.string.defRingTone);
            } else {
                return r.getTitle(this);
            }
        }
        return SoftPhoneApplication.getAppContext().getResources().getString(R.string.none);
    }
}
