/*
 * Turns Firebase data pushes and token refreshes into softphone actions. onMessageReceived reads
 * saved preferences and static flags on SoftPhoneApplication, then picks a branch by searching the
 * data map's toString text for markers such as "ping=mdspatch", "packet=mdspatch" and "cause=N".
 * Each branch posts or cancels a notification, starts SoftPhoneActivity with the raw payload in
 * the "MDS_Firebase" extra, or only sets static flags for the activity to read later.
 * isMyActivityRunning and isMyActivityTop produce the bAct and bTop values that decide between
 * posting a notification and launching directly. onNewToken stores the new token in default
 * SharedPreferences and then either starts the activity or records why it was pinged.
 */
package com.elronix.softphonelib;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dialog.SoftphoneDialog;

import java.util.List;

public class FirebaseMsgingService extends FirebaseMessagingService {

    /**
     * Runs once for each received push and returns nothing, so all of its effects are
     * notifications, activity starts and writes to static fields. Every parse works on the
     * Map.toString text, e.g. "{packet=mdspatch, cause=3, extra=5}", so the exact spelling ",
     * extra=" and the closing '}' matter to the substring arithmetic below.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // These three locals are shared by all notification branches; each branch assigns them
        // fresh before use, so no value carries over between branches.
        PendingIntent pendingIntent;
        Notification notification;
        NotificationCompat.Builder builder;
        // For the three counters, -1 means the payload had no ", extra=" field, 0 (also the result
        // of a parse failure) means clear the matching notification, and any other value is shown
        // as a count.
        int iMCnum = -1;
        int iVMnum = -1;
        int iCHATnum = -1;
        // The incoming-call fields start empty rather than null, so the later length() checks work
        // when a bracketed field is absent from the payload.
        String number="";
        String vianumber="";
        String name="";
        // Receives the parsed called number when the via or number field is longer than 2
        // characters, and is later compared with SoftPhoneApplication.sMyExtn to decide whether to
        // add the "calling via" text.
        String myex = "";

        //restore local variables that have been saved
        SharedPreferences setPrefs;
        // Preferences are read once per message; a null "ipaddrs1" stops all processing after the
        // permission check, with nothing logged.
        setPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final String ipaddrs = setPrefs.getString("ipaddrs1", null);
        // bDND can still become true later, from a one-character ringtone path or from the chat
        // payload. It only steers which notification channel is chosen and never suppresses a
        // notification.
        boolean bDND = setPrefs.getBoolean("DND", false);
        // bLog gates only the verbose Log.e calls in the incoming-call path; the payload dump and
        // the "cause=" debug line are written whatever its value.
        final boolean bLog = setPrefs.getBoolean("blog5", false);
        final boolean bChatSupport = setPrefs.getBoolean("chatsupport", false);

        // The four focus flags are snapshots of static fields, so a focus change during this call
        // is not seen.
        boolean b_SoftActFocus = SoftPhoneApplication.bSoftActFocus;
        boolean b_Prefs = SoftPhoneApplication.bPrefsFocus;
        boolean b_Messages = SoftPhoneApplication.bMessagesFocus;
        boolean b_Contacts = SoftPhoneApplication.bContactsFocus;
        // The non-short-circuit | gives the same result as || here. b_Focus is used below to clear
        // bInt when the screen is on but none of these pages has focus.
        boolean b_Focus = b_SoftActFocus | b_Prefs | b_Messages | b_Contacts; // whether any of the android app pages have input focus
        // Starts as denied and becomes granted only when every check below passes, or
        // unconditionally on devices below Android 6.0.
        int i_MDSpermission = PackageManager.PERMISSION_DENIED;


        // Checked before the permission test and before any logging, so while the pause flag is
        // set every push is dropped silently, pings and log requests included.
        if (SoftPhoneApplication.bPauseConnection) {
            return; // connection paused - no notifications
        }

        // From Android 6.0 permissions are granted at run time, so contacts, audio and phone-state
        // access must all be granted now. Missing any one of them leaves the value denied and
        // sends control into the restart-request branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // 6.0 or greater ensure all permissions available
        {
            if ( (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) ) {
                i_MDSpermission = PackageManager.PERMISSION_GRANTED;
            }
        }
        else {
            i_MDSpermission = PackageManager.PERMISSION_GRANTED;
        }

        // Without the permissions no call or message handling runs. The user gets a
        // restart-request notification instead, unless the payload is the "cause=4" kind, and the
        // method always returns at the end of this block.
        if (i_MDSpermission != PackageManager.PERMISSION_GRANTED) {
            // A null message or an empty data map returns here without posting anything, so the
            // checks just below can only see a non-null message with data.
            if ((remoteMessage == null) || (remoteMessage.getData().size() <= 0)) {
                return;
            }

            if (remoteMessage != null) {
                if (remoteMessage.getData().size() > 0) {
                    // The marker check is a plain substring search on the whole map text and does
                    // not parse individual fields.
                    if (!remoteMessage.getData().toString().contains("cause=4")) // if not a log upload request
                    {
                        {
                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            // One intent with an empty "MDS_IncomFire" extra backs two
                            // PendingIntents, request code 0 for the full-screen action and 16 for
                            // the tap action. FLAG_UPDATE_CURRENT replaces the extras of any
                            // matching PendingIntent that already exists.
                            Intent intents = new Intent(getApplicationContext(), SoftPhoneActivity.class);
                            intents.putExtra("MDS_IncomFire", "");
                            PendingIntent pendingContent;
                            // FLAG_IMMUTABLE first exists at API 23, so older devices get only
                            // FLAG_UPDATE_CURRENT; both variants target the same activity and
                            // extras.
                            if (Build.VERSION.SDK_INT >= 23) {
                                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intents, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                pendingContent = PendingIntent.getActivity(getApplicationContext(), 16, intents, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                            }
                            else {
                                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intents, PendingIntent.FLAG_UPDATE_CURRENT);
                                pendingContent = PendingIntent.getActivity(getApplicationContext(), 16, intents, PendingIntent.FLAG_UPDATE_CURRENT);
                            }

                            // The channel id is "NOTIF_" plus SoftPhoneApplication.ringNotifNum
                            // plus "ds". On Android 8.0 and later, a notification whose channel
                            // does not already exist is not shown.
                            builder = new NotificationCompat.Builder(getApplicationContext(), "NOTIF_" + SoftPhoneApplication.ringNotifNum + "ds");
                            builder.setSmallIcon(R.drawable.alert);
                            builder.setContentTitle(getApplicationContext().getString(R.string.mds_app_name));
                            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.dubline_icon));
                            builder.setPriority(NotificationCompat.PRIORITY_MAX);  // now possible to pop notification on screen from background but will only work if notification channel allows FULLSCREEN INTENT
                            builder.setCategory(NotificationCompat.CATEGORY_CALL);
                            // With highPriority true, the system may launch pendingIntent (request
                            // code 0) directly instead of showing a heads-up, depending on device
                            // state and the channel's settings.
                            builder.setFullScreenIntent(pendingIntent, true);
                            builder.setAutoCancel(true);
                            builder.setColor(getApplicationContext().getResources().getColor(R.color.color_primary_dark));
                            builder.setOnlyAlertOnce(true);  // only will beep once
                            builder.setContentIntent(pendingContent);

                            // The same request_restart text fills both the collapsed line and the
                            // expanded BigTextStyle, so long translations are not cut off.
                            builder.setContentText(SoftPhoneApplication.getAppContext().getResources()
                                    .getString(R.string.request_restart));
                            builder.setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(SoftPhoneApplication.getAppContext().getResources()
                                            .getString(R.string.request_restart)));

                            // force the notification to be cleared when swiped
                            final Intent broadcast = new Intent(this, SoftPhoneApplication.MyBroadcastReceiver.class);
                            // The extra tells the broadcast receiver which notification id to
                            // clear on swipe. Request code 16 here does not collide with the
                            // activity PendingIntent using 16, because broadcast and activity
                            // PendingIntents are kept apart.
                            broadcast.putExtra("NOTIFICATION_RESTART_ID", SoftPhoneApplication.NOTIFICATION_RESTART_ID);
                            if (Build.VERSION.SDK_INT >= 23) {
                                // Without FLAG_UPDATE_CURRENT an existing matching broadcast keeps
                                // its first extras, which is harmless because the id extra never
                                // changes.
                                PendingIntent pendingBroadCast = PendingIntent.getBroadcast(getApplicationContext(), 16, broadcast, PendingIntent.FLAG_IMMUTABLE);
                                builder.setDeleteIntent(pendingBroadCast);
                            } else {
                                PendingIntent pendingBroadCast = PendingIntent.getBroadcast(getApplicationContext(), 16, broadcast, 0);
                                builder.setDeleteIntent(pendingBroadCast);
                            }

                            notification = builder.build();
                            // FLAG_INSISTENT makes the alert sound repeat until the notification
                            // is cancelled or the notification shade is opened.
                            notification.flags |= Notification.FLAG_INSISTENT;

                            // Posting under NOTIFICATION_RESTART_ID means a later restart or
                            // update notification from the management branch replaces this one
                            // instead of stacking.
                            if (mNotificationManager != null)
                                mNotificationManager.notify(SoftPhoneApplication.NOTIFICATION_RESTART_ID, notification);
                        }
                    }
                }
            }

            return;
        }

        // In the permitted path a null message or a missing server address ends the call here
        // without logging.
        if ((remoteMessage != null) && (ipaddrs != null))
        {
            boolean bAct;
            boolean bTop=true;
            boolean bInt=false;
            // "%c" formats the current local date and time in the locale's default style, used
            // only as a prefix for the log lines below.
            Time today = new Time(Time.getCurrentTimezone());
            today.setToNow();
            String sToday = today.format("%c");
            // The full payload goes to the app debug log and, unconditionally, to the system log
            // before any filtering, so even pushes ignored below leave a trace.
            SoftPhoneApplication.getAppContext().DBG_LOG(sToday + " [" + remoteMessage.getData().toString() + "]");
            Log.e("FIRE","[" + remoteMessage.getData().toString() + "] " + sToday);   // always write to system log buffer

            // The address must be longer than one character and the data map non-empty; otherwise
            // nothing further happens.
            if ((ipaddrs.length() > 1) && (remoteMessage.getData().size() > 0)) {
                String packageName = getPackageName();
                // The saved ringtone preference falls back to SoftPhoneApplication.ringUriPath
                // when unset.
                String uriPath = setPrefs.getString("ringTonePref", SoftPhoneApplication.ringUriPath);
                if (uriPath != null)
                {
                    if (uriPath.length() <= 1) // user selected silent all in Android settings
                        bDND = true;
                }
                // bAct is true when any task visible to this app has SoftPhoneActivity as its
                // base; bTop is true when the first running task's top activity belongs to this
                // package, not necessarily SoftPhoneActivity.
                bAct = isMyActivityRunning(SoftPhoneActivity.class);
                bTop = isMyActivityTop(packageName);

                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // isInteractive reports whether the device is ready for user interaction,
                // typically meaning the screen is on.
                bInt = powerManager.isInteractive();
                String sFirebaseMsg = remoteMessage.getData().toString();
                // The debug line is written only when both "cause=" and ", extra=" appear, and it
                // shows just the text from "cause=" up to the extra field.
                if (sFirebaseMsg.contains("cause="))    //debug
                {
                    int iAct = sFirebaseMsg.indexOf("cause=");
                    int iExt = sFirebaseMsg.indexOf(", extra=");
                    if ((iAct != -1) && (iExt != -1)) {
                        Log.e("FIRE", sFirebaseMsg.substring(iAct, iExt) + " bAct (" + bAct + ") bTop (" + bTop + ") bInt (" + bInt + ") bFocus (" + b_Focus + ") bChat (" + bChatSupport + ")");
                        SoftPhoneApplication.getAppContext().DBG_LOG("FIRE: bAct (" + bAct + ") bTop (" + bTop + ") bInt (" + bInt + ") bFocus (" + b_Focus + ") bChat (" + bChatSupport + ")");
                    }
                }
                // After this step bInt is true only when the screen is interactive and one of the
                // app's pages has focus. For example, screen on with another app in front gives
                // bInt false.
                if (bInt && !b_Focus)
                    bInt = false;

                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // Defaults to idle when the service is unavailable, so a missing TelephonyManager
                // never blocks the incoming-call branch.
                int iCallState = TelephonyManager.CALL_STATE_IDLE;
                if (telephonyManager != null) {
                    iCallState = telephonyManager.getCallState();
                }
                // A ping only marks the app as alive, and only while no cellular call is ringing
                // or active; no notification or launch follows.
                if(remoteMessage.getData().toString().contains("ping=mdspatch")) {
                    if (iCallState==TelephonyManager.CALL_STATE_IDLE) {
                        SoftPhoneApplication.bPingedAlive = true;
                    }
                }
                else if (remoteMessage.getData().toString().contains("packet=mdspatch")) {
                    if (remoteMessage.getData().toString().contains("cause=3")) // missed calls
                    {
                        // The count starts 8 characters after the index of ", extra=" (that text's
                        // length) and ends at the first '(' in the whole string, or at the closing
                        // '}' when there is none. "{packet=mdspatch, cause=3, extra=4}" yields
                        // "4".
                        if (remoteMessage.getData().toString().contains(", extra=")) {
                            int iExt = remoteMessage.getData().toString().indexOf(", extra=") + 8;
                            int iExtEnd = remoteMessage.getData().toString().indexOf('(');
                            if (iExtEnd==-1)
                                iExtEnd = remoteMessage.getData().toString().indexOf('}');
                            try {
                                // A non-numeric count is logged and becomes 0, which takes the
                                // cancel path below.
                                iMCnum = Integer.parseInt(remoteMessage.getData().toString().substring(iExt, iExtEnd));
                            } catch (NumberFormatException e) {
                                Log.e("Fire", "MC number format error " + remoteMessage.getData());
                                iMCnum = 0;
                            }
                        }
                        else {
                            iMCnum = -1;
                        }

                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // This builder is created without a channel; every path that reaches
                        // notify sets one below, and a count of 0 returns before notify.
                        builder = new NotificationCompat.Builder(getApplicationContext());
                        builder.setContentTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.mds_app_name));
                        if (iMCnum!=-1)
                        {
                            // A count of 0 removes any shown missed-call notification and returns
                            // before bCheckMissedCalls is set.
                            if (iMCnum==0) {
                                if (mNotificationManager != null)
                                    mNotificationManager.cancel(SoftPhoneApplication.NOTIFICATION_MC_ID);
                                return;
                            }
                            // Any count other than 1 uses the MANY channel whatever bDND is; only
                            // a single missed call chooses between the ONE and MANY channels by
                            // bDND. A count of 3 reads "3 " plus the missed_calls string.
                            if (iMCnum!=1) {
                                builder.setContentText(Integer.toString(iMCnum) + " " + SoftPhoneApplication.getAppContext().getResources().getString(R.string.missed_calls));
                                builder.setChannelId("NOTIFICATION_MANY_ID");
                            }
                            else {
                                builder.setContentText(Integer.toString(iMCnum) + " " + SoftPhoneApplication.getAppContext().getResources().getString(R.string.missed_call));
                                if (!bDND)
                                    builder.setChannelId("NOTIFICATION_ONE_ID");
                                else
                                    builder.setChannelId("NOTIFICATION_MANY_ID");
                            }
                        }
                        else
                        {
                            // With no count in the payload, the generic mc_notif text is shown and
                            // the channel follows bDND as for a single call.
                            builder.setContentText(SoftPhoneApplication.getAppContext().getResources().getString(R.string.mc_notif));
                            if (!bDND)
                                builder.setChannelId("NOTIFICATION_ONE_ID");
                            else
                                builder.setChannelId("NOTIFICATION_MANY_ID");
                        }

                        builder.setSmallIcon(R.drawable.missed_call);
                        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                        // CLEAR_TOP with SINGLE_TOP delivers the tap to an existing
                        // SoftPhoneActivity instance through onNewIntent rather than stacking a
                        // new one.
                        Intent intent = new Intent(this, SoftPhoneActivity.class);
                        intent.putExtra("MDS_MCNotif", "MC Message");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Request code 12 keeps this tap intent separate from the voicemail (13)
                        // and chat (17) intents, whose extras differ.
                        if (Build.VERSION.SDK_INT >= 23)
                            builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 12, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                        else
                            builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 12, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                        // A fixed id makes each new count replace the previous missed-call
                        // notification.
                        if (mNotificationManager != null)
                            mNotificationManager.notify(SoftPhoneApplication.NOTIFICATION_MC_ID, builder.build());
                        // Set only after a nonzero count or a countless payload, so the activity
                        // rechecks missed calls only when some were reported.
                        SoftPhoneApplication.bCheckMissedCalls = true;
                    }
                    else if (remoteMessage.getData().toString().contains("cause=2")) // voicemails
                    {
                        // Voicemail counts are parsed exactly like missed calls: 8 characters past
                        // ", extra=" up to the first '(' or else '}', with a parse failure
                        // becoming 0.
                        if (remoteMessage.getData().toString().contains(", extra=")) {
                            int iExt = remoteMessage.getData().toString().indexOf(", extra=") + 8;
                            int iExtEnd = remoteMessage.getData().toString().indexOf('(');
                            if (iExtEnd==-1)
                                iExtEnd = remoteMessage.getData().toString().indexOf('}');
                            try {
                                iVMnum = Integer.parseInt(remoteMessage.getData().toString().substring(iExt, iExtEnd));
                            } catch (NumberFormatException e) {
                                Log.e("Fire", "VM number format error " + remoteMessage.getData());
                                iVMnum = 0;
                            }
                        }
                        else {
                            iVMnum = -1;
                        }

                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        builder = new NotificationCompat.Builder(getApplicationContext());
                        builder.setContentTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.mds_app_name));
                        if (iVMnum!=-1)
                        {
                            // A count of 0 clears the voicemail notification and returns before
                            // anything is posted.
                            if (iVMnum==0) {
                                if (mNotificationManager != null)
                                    mNotificationManager.cancel(SoftPhoneApplication.NOTIFICATION_VM_ID);
                                return;
                            }
                            // As with missed calls, counts other than 1 always use the MANY
                            // channel, and a single voicemail uses ONE unless bDND is set.
                            if (iVMnum!=1) {
                                builder.setContentText(Integer.toString(iVMnum) + " " + SoftPhoneApplication.getAppContext().getResources().getString(R.string.voice_mails));
                                builder.setChannelId("NOTIFICATION_MANY_ID");
                            }
                            else {
                                builder.setContentText(Integer.toString(iVMnum) + " " + SoftPhoneApplication.getAppContext().getResources().getString(R.string.voice_mail));
                                if (!bDND)
                                    builder.setChannelId("NOTIFICATION_ONE_ID");
                                else
                                    builder.setChannelId("NOTIFICATION_MANY_ID");
                            }
                        }
                        else
                        {
                            builder.setContentText(SoftPhoneApplication.getAppContext().getResources().getString(R.string.vm_notif));
                            if (!bDND)
                                builder.setChannelId("NOTIFICATION_ONE_ID");
                            else
                                builder.setChannelId("NOTIFICATION_MANY_ID");
                        }

                        builder.setSmallIcon(R.drawable.voice_mails);
                        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                        // The "MDS_VMNotif" extra tells the activity that the tap came from a
                        // voicemail notification; request code 13 keeps it separate from the other
                        // tap intents.
                        Intent intent = new Intent(this, SoftPhoneActivity.class);
                        intent.putExtra("MDS_VMNotif", "VM Message");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        if (Build.VERSION.SDK_INT >= 23)
                            builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 13, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                        else
                            builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 13, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                        // Unlike the missed-call branch, no follow-up flag is set here.
                        if (mNotificationManager != null)
                            mNotificationManager.notify(SoftPhoneApplication.NOTIFICATION_VM_ID, builder.build());
                    }
                    else if (remoteMessage.getData().toString().contains("cause=7")) //incoming chat message
                    {
                        // Chat notifications are built only when chat support is enabled and this
                        // package is not in front; otherwise the push is ignored.
                        if (!bTop && bChatSupport) {
                            if (remoteMessage.getData().toString().contains(", extra=")) {
                                int iExt = remoteMessage.getData().toString().indexOf(", extra=") + 8;
                                int iExtEnd = remoteMessage.getData().toString().indexOf('(');
                                if (iExtEnd==-1)
                                    iExtEnd = remoteMessage.getData().toString().indexOf('}');
                                try {
                                    iCHATnum = Integer.parseInt(remoteMessage.getData().toString().substring(iExt, iExtEnd));
                                } catch (NumberFormatException e) {
                                    Log.e("Fire", "CHAT number format error " + remoteMessage.getData());
                                    iCHATnum = 0;
                                }
                                // The character three from the end of the map text is checked, the
                                // last one being '}'. For "{packet=mdspatch, cause=7,
                                // extra=2(10)}" the count is "2" (ending at '(') and this
                                // character is '0', so bDND becomes true and the MANY channel is
                                // used.
                                char ctemp = remoteMessage.getData().toString().charAt((remoteMessage.getData().toString().length() - 3));
                                if (ctemp == '0')
                                    bDND = true;
                            } else {
                                iCHATnum = -1;
                            }

                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            builder = new NotificationCompat.Builder(getApplicationContext());
                            builder.setContentTitle(SoftPhoneApplication.getAppContext().getResources().getString(R.string.mds_app_name));
                            // A count of 0 cancels the chat notification and returns; any other
                            // count uses the "NOTIF_<ringNotifNum>n" channel unless bDND is set,
                            // so counts 1 and 2 differ only in the singular or plural text.
                            if (iCHATnum != -1) {
                                if (iCHATnum == 0) {
                                    if (mNotificationManager != null)
                                        mNotificationManager.cancel(SoftPhoneApplication.NOTIFICATION_CHAT_ID);
                                    return;
                                }
                                if (iCHATnum != 1) {
                                    builder.setContentText(Integer.toString(iCHATnum) + " " + SoftPhoneApplication.getAppContext().getResources().getString(R.string.chats));
                                    if (!bDND)
                                        builder.setChannelId("NOTIF_" + SoftPhoneApplication.ringNotifNum + "n");
                                    else
                                        builder.setChannelId("NOTIFICATION_MANY_ID");
                                } else {
                                    builder.setContentText(Integer.toString(iCHATnum) + " " + SoftPhoneApplication.getAppContext().getResources().getString(R.string.chat));
                                    if (!bDND)
                                        builder.setChannelId("NOTIF_" + SoftPhoneApplication.ringNotifNum + "n");
                                    else
                                        builder.setChannelId("NOTIFICATION_MANY_ID");
                                }
                            } else {
                                // A payload without ", extra=" shows the literal "Chat" text, not
                                // a string resource.
                                builder.setContentText("Chat");
                                if (!bDND)
                                    builder.setChannelId("NOTIF_" + SoftPhoneApplication.ringNotifNum + "n");
                                else
                                    builder.setChannelId("NOTIFICATION_MANY_ID");
                            }

                            builder.setSmallIcon(R.drawable.chat_notif);
                            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                            builder.setAutoCancel(true); // make it go away when clicked on
                            Intent intent = new Intent(this, SoftPhoneActivity.class); // set the intent to cause soft phone fg to launch, create etc.
                            intent.putExtra("MDS_CHATNotif", "CHAT Message");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // Request code 17 with the "MDS_CHATNotif" extra keeps this tap intent
                            // separate from the other notification types.
                            if (Build.VERSION.SDK_INT >= 23)
                                builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 17, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                            else
                                builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 17, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                            if (mNotificationManager != null)
                                mNotificationManager.notify(SoftPhoneApplication.NOTIFICATION_CHAT_ID, builder.build());
                        }
                    }
                    else if (remoteMessage.getData().toString().contains("cause=1")) //incoming pop-up
                    {
                        String callerName="";
                        String callingVia="";
                        String callerNum="";
                        // The called name and number shared through SoftPhoneApplication are
                        // cleared on every incoming-call push, so values from an earlier call
                        // cannot appear; they are set again only when the payload has a via or
                        // number field longer than 2 characters.
                        SoftPhoneApplication.calledName = null;
                        SoftPhoneApplication.calledNumber = null;

                        // While a cellular call is ringing or active, the whole incoming-call
                        // handling is skipped, leaving the called name and number null.
                        if (iCallState==TelephonyManager.CALL_STATE_IDLE) {
                            // The payload carries bracketed fields in order: caller number, name,
                            // called number, via number. It expects at least the first [..] pair.
                            // For "{cause=1, extra=[(a)5551][Desk][(b)200][300]}" this yields
                            // callerNum "5551", name "Desk", number "200" and vianumber "300".
                            if (remoteMessage.getData().toString().contains(", extra=")) {
                                int iFirst = remoteMessage.getData().toString().indexOf('[') + 1;
                                int iSecond = remoteMessage.getData().toString().indexOf(']');
                                callerNum = remoteMessage.getData().toString().substring(iFirst, iSecond);

                                // Numbers longer than 2 characters lose everything up to and
                                // including the first ')', so "(a)5551" becomes "5551", while a
                                // 2-character value is kept as is.
                                if (callerNum.length() > 2) {
                                    int iBracket = callerNum.indexOf(")");
                                    if (iBracket != -1)
                                        callerNum = callerNum.substring(iBracket + 1);
                                }
                                // Each later field is found in the rest of the string after the
                                // previous ']', so the fields must appear in this order.
                                String s = remoteMessage.getData().toString().substring(iSecond + 1); // send rest of string to continue
                                iFirst = s.indexOf('[') + 1;
                                iSecond = s.indexOf(']');
                                // indexOf returns -1 when '[' is absent, which makes iFirst 0, so
                                // iFirst != 0 means a '[' was found; missing fields leave the
                                // earlier empty defaults.
                                if ((iFirst != 0) && (iSecond != -1)) {
                                    name = s.substring(iFirst, iSecond);
                                    s = s.substring(iSecond + 1); // send rest of string to continue
                                }
                                iFirst = s.indexOf('[') + 1;
                                iSecond = s.indexOf(']');
                                if ((iFirst != 0) && (iSecond != -1)) {
                                    number = s.substring(iFirst, iSecond);
                                    if (number.length() > 2) {
                                        int iBracket = number.indexOf(")");
                                        if (iBracket != -1)
                                            number = number.substring(iBracket + 1);
                                    }
                                    s = s.substring(iSecond + 1); // send rest of string to continue
                                }
                                iFirst = s.indexOf('[') + 1;
                                iSecond = s.indexOf(']');
                                if ((iFirst != 0) && (iSecond != -1)) {
                                    vianumber = s.substring(iFirst, iSecond);
                                }

                            }
                            // A caller number longer than 2 characters is looked up in the device
                            // contacts (READ_CONTACTS was checked above). A match replaces the
                            // payload name with the contact's display name.
                            if (callerNum.length() > 2) {
                                Cursor cursor = getApplicationContext().getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                        Uri.encode(callerNum)),
                                        new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID},
                                        null,
                                        null, null);
                                if (cursor != null) {
                                    String contactName = null;
                                    try {
                                        // When several contacts match, the last row read wins; any
                                        // exception is logged and the cursor is still closed in
                                        // finally.
                                        while (cursor.moveToNext()) {
                                            contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                                        }
                                        if (contactName != null)
                                            name = contactName;
                                    } catch (Exception e) {
                                        Log.e("FIRE", "excep after photo thumb");
                                    } finally {
                                        cursor.close();
                                    }
                                }
                            }

                            // The via number goes to calledName and the called number to
                            // calledNumber, for the activity to show; new String gives each static
                            // field its own instance.
                            if ((vianumber.length() > 2) || (number.length() > 2)) {
                                callingVia = vianumber;
                                myex = number;
                                SoftPhoneApplication.calledName = new String(vianumber);
                                SoftPhoneApplication.calledNumber = new String(number);
                            }

                            // Up to Android 9 a background service can start an activity directly,
                            // so the activity is brought forward unless it is already running in
                            // front. From Android 10 background activity starts are restricted,
                            // which is why the branch below uses a full-screen notification.
                            if (Build.VERSION.SDK_INT <= 28)  {   //old android version
                                // The condition reduces to !bAct || !bTop: launch when the
                                // activity is not running or this package is not in front.
                                if ((!bAct) || ((bAct && (!bTop)))) {
                                    Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                                            Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // The raw payload text travels in "MDS_Firebase" so the
                                    // activity can run its own parse.
                                    intent.putExtra("MDS_Firebase", remoteMessage.getData().toString());
                                    startActivity(intent);
                                }
                            } else if (Build.VERSION.SDK_INT > 28) {  //  i.e. 29 or newer
                                SoftPhoneApplication.iPingedReason = 2;    // 2 =pinging mdsclient for incoming
                                SoftPhoneApplication.bPingedAlive = true;

                                // Both startup flags are cleared before posting, so an answer or
                                // decline from an earlier notification cannot carry over to this
                                // call.
                                SoftPhoneApplication.bStartupAnswer = false;  // default state
                                SoftPhoneApplication.bStartupDecline = false;  // default state

                                // The notification is posted when the app is not in front or the
                                // user is not looking at it (bInt after the focus adjustment).
                                // With screen off or another app in front it is posted; with our
                                // focused page in front on an interactive screen it is not.
                                if ((!bTop) || !bInt) {
                                    if (bLog)
                                        Log.e("FIRE", "Notif");
                                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
                                    intent.putExtra("MDS_IncomFire", "");
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                        // The full-screen action uses request code 0 and the tap
                                        // action request code 15; both open the activity with the
                                        // empty "MDS_IncomFire" extra.
                                        PendingIntent pendingDel = PendingIntent.getActivity(getApplicationContext(), 15, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                        // The "d" channel is the starting choice; the ringer-mode
                                        // switch and the checks after it may replace it.
                                        builder = new NotificationCompat.Builder(getApplicationContext(), "NOTIF_" + SoftPhoneApplication.ringNotifNum + "d");
                                        builder.setSmallIcon(R.drawable.inc_call);
                                        builder.setContentTitle(getApplicationContext().getString(R.string.mds_app_name));
                                        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.dubline_icon));
                                        builder.setPriority(NotificationCompat.PRIORITY_MAX);  // now possible to pop notification on screen from background but will only work if notification channel allows FULLSCREEN INTENT
                                        builder.setCategory(NotificationCompat.CATEGORY_CALL);
                                        builder.setFullScreenIntent(pendingIntent, true);
                                        builder.setAutoCancel(true);
                                        builder.setColor(getApplicationContext().getResources().getColor(R.color.color_primary_dark));
                                        builder.setOnlyAlertOnce(true);  // only will beep once
                                        builder.setContentIntent(pendingDel);
                                        if (bLog)
                                            Log.e("FIRE", "Def. Notif 1");

                                        // Records whether a vibrating channel was picked, so the
                                        // custom-ringtone step below chooses the matching "xv" or
                                        // "x" variant.
                                        boolean bSolidVibrate = false;
                                        AudioManager audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                        int iRingerMode = audiomanager.getRingerMode();
                                        // Ringer modes map to channel suffixes: silent gives "dsv"
                                        // when vibrate-when-ringing is on and "ds" otherwise,
                                        // vibrate always gives "dsv", and normal gives "dv" with
                                        // vibrate-when-ringing and otherwise keeps "d".
                                        switch (iRingerMode) {
                                            case AudioManager.RINGER_MODE_SILENT:
                                                // The system setting "vibrate_when_ringing" is read
                                                // with a default of 0, so a device without it counts
                                                // as not vibrating.
                                                if (Settings.System.getInt(getApplicationContext().getContentResolver(), "vibrate_when_ringing", 0) == 1) {
                                                    builder.setChannelId("NOTIF_" + SoftPhoneApplication.ringNotifNum + "dsv");
                                                    if (bLog)
                                                        Log.e("FIRE", "Notif " + SoftPhoneApplication.ringNotifNum + "dsv");
                                                    bSolidVibrate = true;
                                                } else {
                                                    builder.setChannelId("NOTIF_" + SoftPhoneApplication.ringNotifNum + "ds");
                                                    if (bLog)
                                                        Log.e("FIRE", "Notif " + SoftPhoneApplication.ringNotifNum + "ds");
                                                }
                                                break;
                                            case AudioManager.RINGER_MODE_VIBRATE:
                                                builder.setChannelId("NOTIF_" + SoftPhoneApplication.ringNotifNum + "dsv");
                                                bSolidVibrate = true;
                                                if (bLog)
                                                    Log.e("FIRE", "Notif " + SoftPhoneApplication.ringNotifNum + "dsv");
                                                break;
                                            case AudioManager.RINGER_MODE_NORMAL:
                                                if (Settings.System.getInt(getApplicationContext().getContentResolver(), "vibrate_when_ringing", 0) == 1) {
                                                    builder.setChannelId("NOTIF_" + SoftPhoneApplication.ringNotifNum + "dv");
                                                    if (bLog)
                                                        Log.e("FIRE", "Notif " + SoftPhoneApplication.ringNotifNum + "dv");
                                                    bSolidVibrate = true;
                                                }
                                                break;
                                        }

                                        //check if ringnotifx channel exists and has same ringtone as activity
                                        if (!SoftPhoneApplication.bRinging && !SoftphoneDialog.bCallActive && !bDND) {
                                            if (bLog)
                                                Log.e("FIRE", "bRinging & dnd NOT SET");
                                            // The custom "x" channel is used only when it exists,
                                            // the saved ringtone differs from
                                            // SoftPhoneApplication.ringUriPath, and the channel's
                                            // sound URI text equals the saved ringtone. In every
                                            // other case the ringer-mode choice stays.
                                            NotificationChannel notifc = mNotificationManager.getNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "x");
                                            if (notifc != null) {
                                                String uriPath2 = setPrefs.getString("ringTonePref", SoftPhoneApplication.ringUriPath);
                                                // custom ringtone must differ from the default and match the channel's sound
                                                if (uriPath2 != null) {
                                                    // A saved ringtone equal to the default path keeps
                                                    // the ringer-mode channel and only logs.
                                                    if (uriPath2.equals(SoftPhoneApplication.ringUriPath)) {
                                                        Log.e("FIRE", "Notif 2 not equal prefPath " + uriPath2 + " ringUriPath " + SoftPhoneApplication.ringUriPath);
                                                    } else if (((notifc.getSound() != null) && notifc.getSound().toString().equals(uriPath2))) {
                                                        if (bSolidVibrate) {
                                                            builder.setChannelId("NOTIF_" + SoftPhoneApplication.ringNotifNum + "xv");
                                                            if (bLog)
                                                                Log.e("FIRE", "Notif " + SoftPhoneApplication.ringNotifNum + "xv");
                                                        } else {
                                                            builder.setChannelId("NOTIF_" + SoftPhoneApplication.ringNotifNum + "x");
                                                            if (bLog)
                                                                Log.e("FIRE", "Notif " + SoftPhoneApplication.ringNotifNum + "x");
                                                        }
                                                    } else
                                                        Log.e("FIRE", "Notif 2 not equal prefPath " + uriPath2 + " chan");
                                                } else if (bLog)
                                                    Log.e("FIRE", "Notif 2 uriPath null");
                                            } else if (bLog)
                                                Log.e("FIRE", "Notif 2 chan null");
                                        } else {
                                            // When the app is already ringing, a dialog call is
                                            // active, or bDND is set, the "ds" channel replaces
                                            // the ringer-mode choice, so the vibrate variants are
                                            // dropped here.
                                            if (bLog)
                                                Log.e("FIRE", "bRinging & dnd SET");
                                            builder.setChannelId("NOTIF_" + SoftPhoneApplication.ringNotifNum + "ds");
                                            if (bLog)
                                                Log.e("FIRE", "Notif " + SoftPhoneApplication.ringNotifNum + "ds");
                                        }

                                        // The text uses the name only when it is longer than 2
                                        // characters, otherwise the caller number. A 2-character
                                        // name still passes this outer check, so name "AB" with
                                        // callerNum "5551" shows the incoming string followed by
                                        // "5551".
                                        if ((name.length() > 1) || (callerNum.length() > 1)) {// notification is a little trimmed down on info compared to soft phone display
                                            String contentText = getApplicationContext().getString(R.string.incoming) + " ";
                                            if (name.length() > 2) {
                                                contentText += name;
                                            } else {
                                                contentText += callerNum;
                                            }

                                            // The "calling via" part is added only when the
                                            // softphone's own extension is unknown or differs from
                                            // the called number. The via number is preferred, and
                                            // the called number is used when via is 2 characters
                                            // or shorter.
                                            if ((SoftPhoneApplication.sMyExtn == null) || (!myex.equals(SoftPhoneApplication.sMyExtn))) // softphone registered to different number
                                            {
                                                if (callingVia.length() > 2) {
                                                    contentText += " " + getApplicationContext().getString(R.string.callingvia) + " " + callingVia;
                                                } else if (myex.length() > 2)
                                                    contentText += " " + getApplicationContext().getString(R.string.callingvia) + " " + myex;
                                            }

                                            builder.setContentText(contentText);
                                            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));

                                        } else {
                                            // With neither a usable name nor a usable number, only
                                            // the parenthesised incoming2 string is shown.
                                            builder.setContentText("(" + getApplicationContext().getString(R.string.incoming2) + ")");
                                        }

                                        // force the notification to be cleared when swiped
                                        final Intent broadcast = new Intent(this, SoftPhoneApplication.MyBroadcastReceiver.class);
                                        // The swipe broadcast carries NOTIFICATION_INCOMFIRE_ID so
                                        // the receiver clears this notification; its request code
                                        // 15 does not collide with the activity intents, which are
                                        // a different kind of PendingIntent.
                                        broadcast.putExtra("NOTIFICATION_INCOMFIRE_ID", SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID);
                                        if (Build.VERSION.SDK_INT >= 23) {
                                            PendingIntent pendingBroadCast = PendingIntent.getBroadcast(getApplicationContext(), 15, broadcast, PendingIntent.FLAG_IMMUTABLE);
                                            builder.setDeleteIntent(pendingBroadCast);
                                        } else {
                                            PendingIntent pendingBroadCast = PendingIntent.getBroadcast(getApplicationContext(), 15, broadcast, 0);
                                            builder.setDeleteIntent(pendingBroadCast);
                                        }
                                        // The answer and decline intents share request code 15 but
                                        // have different actions. Intent matching compares actions
                                        // but not extras, so they stay two separate PendingIntents
                                        // rather than one overwriting the other.
                                        Intent positive = new Intent(this, SoftPhoneActivity.class);
                                        positive.putExtra("MDS_IncomFire", "Positive");
                                        positive.setAction("Positive");

                                        Intent negative = new Intent(this, SoftPhoneActivity.class);
                                        negative.putExtra("MDS_IncomFire", "Negative");
                                        negative.setAction("Negative");

                                        PendingIntent piPos;
                                        PendingIntent piNeg;
                                        if (Build.VERSION.SDK_INT >= 23) {
                                            piPos = PendingIntent.getActivity(getApplicationContext(), 15, positive, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                            piNeg = PendingIntent.getActivity(getApplicationContext(), 15, negative, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                        }
                                        else {
                                            piPos = PendingIntent.getActivity(getApplicationContext(), 15, positive, PendingIntent.FLAG_UPDATE_CURRENT);
                                            piNeg = PendingIntent.getActivity(getApplicationContext(), 15, negative, PendingIntent.FLAG_UPDATE_CURRENT);
                                        }

                                        builder.addAction(R.drawable.answer_icon, getApplicationContext().getString(R.string.answer), piPos);
                                        builder.addAction(R.drawable.decline_icon, getApplicationContext().getString(R.string.decline), piNeg);
                                        // The ignore button goes to the broadcast receiver under
                                        // the "ACTION_IGNORE" action and does not open the
                                        // activity.
                                        Intent ignoreIntent = new Intent(this, SoftPhoneApplication.MyBroadcastReceiver.class);
                                        ignoreIntent.setAction("ACTION_IGNORE");
                                        PendingIntent ignorePendingIntent = null;
                                        if (Build.VERSION.SDK_INT >= 23) {
                                            ignorePendingIntent = PendingIntent.getBroadcast(this, 0, ignoreIntent, PendingIntent.FLAG_IMMUTABLE);
                                        }
                                        else {
                                            ignorePendingIntent = PendingIntent.getBroadcast(this, 0, ignoreIntent, 0);
                                        }
                                        builder.addAction(R.drawable.ignore_icon, getApplicationContext().getString(R.string.ignore), ignorePendingIntent);

                                        notification = builder.build();
                                        // The insistent flag keeps the ringtone repeating until
                                        // the notification is cancelled or the shade is opened.
                                        notification.flags |= Notification.FLAG_INSISTENT;
                                        // The flags are set only when the notification was
                                        // actually posted. bNotifIncomfire is what later lets a
                                        // "cause=4" push cancel this notification.
                                        if (mNotificationManager != null) {
                                            mNotificationManager.notify(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID, notification);
                                            if (bLog)
                                                Log.e("FIRE", "Set bNotifIncomfire");
                                            SoftPhoneApplication.bNotifIncomfire = true;
                                            SoftPhoneApplication.bNotifComplete = false;
                                        }
                                    }
                                } // end if (!bTop || !bInt)
                                // The activity starts when it is running, in front and being
                                // looked at, or when this package is not in front and the user is
                                // not looking. In the second case the notification was also
                                // posted, so both happen; bTop false with bInt true posts the
                                // notification only.
                                if ((bAct && bTop && bInt) || (!bTop && !bInt)) {  // need activity runing in foreground
                                    if (bLog)
                                        Log.e("FIRE", "Int");
                                    Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                                            Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("MDS_Firebase", remoteMessage.getData().toString());
                                    startActivity(intent);
                                }
                            }  // end else if (Build.VERSION.SDK_INT > 28)
                        }  // end if call state idle
                    }  // end if cause = 1
                    else if(remoteMessage.getData().toString().contains("cause=4")) { // cancel existing notification (if exists) and immediately start softphone activity or set up to
                        // Up to Android 9 this push starts the activity under the same rule as the
                        // other branches. From Android 10 it removes a flagged incoming-call
                        // notification and starts the activity only while
                        // SoftPhoneApplication.bRinging is set.
                        if (Build.VERSION.SDK_INT <= 28)  {   //old android version
                            if ((!bAct) || ((bAct && (!bTop)))) {
                                Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("MDS_Firebase", remoteMessage.getData().toString());
                                startActivity(intent);
                            }
                        } else if (Build.VERSION.SDK_INT > 28) {  //  i.e. 29 or newer
                            // The startup flags are cleared here too, so an answer or decline from
                            // the removed notification is not applied afterwards.
                            SoftPhoneApplication.bStartupAnswer = false;  // default state
                            SoftPhoneApplication.bStartupDecline = false;  // default state

                            if (SoftPhoneApplication.bNotifIncomfire)  // incoming call notification
                            {
                                if (bLog)
                                    Log.e("FIRE", "CANCEL notif1");
                                //only cancel it if is deemed to exist by virtue of the bNotifIncomfire flag - otherwise could incorrectly cancel an error notification
                                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                if (mNotificationManager != null) {
                                    mNotificationManager.cancel(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID);
                                    // The flag is cleared only when the manager was available;
                                    // otherwise it stays set and a later "cause=4" push tries
                                    // again.
                                    SoftPhoneApplication.bNotifIncomfire = false;
                                }
                            }
                            // The activity is started only if it is still ringing, so a cancel
                            // arriving after the call ended does not open the app.
                            if (SoftPhoneApplication.bRinging)
                            {
                                Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("MDS_Firebase", remoteMessage.getData().toString());
                                startActivity(intent);
                            }
                        }
                    }
                    else // management request
                    {
                        SoftPhoneApplication.iPingedReason = 3; // 3 = manager pinging to say do something
                        SoftPhoneApplication.bPingedAlive = true;
                        // As in the other branches, Android 9 and earlier start the activity when
                        // it is not running or not in front.
                        if (Build.VERSION.SDK_INT <= 28) {
                            if ((!bAct) || ((bAct && (!bTop)))) {
                                Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("MDS_Firebase", remoteMessage.getData().toString());
                                startActivity(intent);
                            }
                        } else
                        {
                            // The condition reduces to !bAct || !bTop || !bInt, so any state other
                            // than running, in front and looked at gets the insistent request
                            // notification.
                            if ( (!bAct) || (bAct && (!bTop)) || (bAct && bTop && !bInt) ){
                                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                Intent intents = new Intent(getApplicationContext(), SoftPhoneActivity.class);
                                // Only "cause=5" adds the "Logfiles" extra; other management
                                // pushes open the activity with no "MDS_IncomFire" extra, unlike
                                // the no-permission notification.
                                if (remoteMessage.getData().toString().contains("cause=5"))
                                    intents.putExtra("MDS_IncomFire","Logfiles");
                                PendingIntent pendingContent;
                                if (Build.VERSION.SDK_INT >= 23) {
                                    pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intents, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                    pendingContent = PendingIntent.getActivity(getApplicationContext(), 16, intents, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                }
                                else {
                                    pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intents, PendingIntent.FLAG_UPDATE_CURRENT);
                                    pendingContent = PendingIntent.getActivity(getApplicationContext(), 16, intents, PendingIntent.FLAG_UPDATE_CURRENT);
                                }

                                builder = new NotificationCompat.Builder(getApplicationContext(), "NOTIF_" + SoftPhoneApplication.ringNotifNum + "ds");
                                builder.setSmallIcon(R.drawable.alert);
                                builder.setContentTitle(getApplicationContext().getString(R.string.mds_app_name));
                                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.dubline_icon));
                                builder.setPriority(NotificationCompat.PRIORITY_MAX);  // now possible to pop notification on screen from background but will only work if notification channel allows FULLSCREEN INTENT
                                builder.setCategory(NotificationCompat.CATEGORY_CALL);
                                builder.setFullScreenIntent(pendingIntent, true);
                                builder.setAutoCancel(true);
                                builder.setColor(getApplicationContext().getResources().getColor(R.color.color_primary_dark));
                                builder.setOnlyAlertOnce(true);  // only will beep once
                                builder.setContentIntent(pendingContent);

                                // "cause=5" shows the request_update text and every other
                                // management push shows request_restart, in both the collapsed and
                                // the expanded view.
                                if (remoteMessage.getData().toString().contains("cause=5")) {
                                    builder.setContentText(SoftPhoneApplication.getAppContext().getResources()
                                            .getString(R.string.request_update));
                                    builder.setStyle(new NotificationCompat.BigTextStyle()
                                            .bigText(SoftPhoneApplication.getAppContext().getResources()
                                                    .getString(R.string.request_update)));
                                }
                                else {
                                    builder.setContentText(SoftPhoneApplication.getAppContext().getResources()
                                            .getString(R.string.request_restart));
                                    builder.setStyle(new NotificationCompat.BigTextStyle()
                                            .bigText(SoftPhoneApplication.getAppContext().getResources()
                                                    .getString(R.string.request_restart)));
                                }

                                // force the notification to be cleared when swiped
                                final Intent broadcast = new Intent(this, SoftPhoneApplication.MyBroadcastReceiver.class);
                                broadcast.putExtra("NOTIFICATION_RESTART_ID", SoftPhoneApplication.NOTIFICATION_RESTART_ID);
                                if (Build.VERSION.SDK_INT >= 23) {
                                    PendingIntent pendingBroadCast = PendingIntent.getBroadcast(getApplicationContext(), 16, broadcast, PendingIntent.FLAG_IMMUTABLE);
                                    builder.setDeleteIntent(pendingBroadCast);
                                } else {
                                    PendingIntent pendingBroadCast = PendingIntent.getBroadcast(getApplicationContext(), 16, broadcast, 0);
                                    builder.setDeleteIntent(pendingBroadCast);
                                }

                                notification = builder.build();
                                notification.flags |= Notification.FLAG_INSISTENT;

                                // This shares NOTIFICATION_RESTART_ID with the no-permission
                                // notification, so the newest request replaces any earlier one.
                                if (mNotificationManager != null)
                                    mNotificationManager.notify(SoftPhoneApplication.NOTIFICATION_RESTART_ID, notification);

                            }
                            // The activity starts only when all three flags are true or all three
                            // are false. Mixed states, such as running but not in front, rely on
                            // the notification alone; running and in front with the screen off
                            // gets the notification and no launch.
                            if ((bAct && bTop && bInt) || (!bAct && !bTop && !bInt))
                            {// need activity running in foreground
                                Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("MDS_Firebase", remoteMessage.getData().toString());
                                startActivity(intent);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks every running task the ActivityManager reports and compares the given class's
     * canonical name with each task's base activity class name, ignoring case. It returns true on
     * the first match and false for an empty list.
     */
    private boolean isMyActivityRunning(Class activities_class)
    {
        ActivityManager manager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningTaskInfo task : manager.getRunningTasks(Integer.MAX_VALUE)) {
            if (activities_class.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the top activity of the first task reported belongs to the given package.
     * A null or empty task list gives false.
     */
    private boolean isMyActivityTop (String PackageName)
    {
        boolean isContained = false;
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        final List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);

        if (runningTaskInfo != null && !runningTaskInfo.isEmpty()) {
            isContained = runningTaskInfo.get(0).topActivity.getPackageName().equals(PackageName);
        }
        return isContained;
    }

    /**
     * Called with a freshly issued messaging token; the token must be stored before the activity
     * is started, because the activity runs with whatever token is then saved.
     */
    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefsEdit = sharedPrefs.edit();
        // apply() writes the preference asynchronously, but the in-memory value is visible at once
        // to any later read of the same preferences.
        prefsEdit.putString("mds_registration_id", token);
        prefsEdit.apply();
        // When the activity is not running it is started so the new token can be used; when it is
        // running and its connection state equals 5, the reason is set to 1 instead. In any other
        // state only the saved preference changes.
        if (!isMyActivityRunning(SoftPhoneActivity.class))
        {
            Intent intent = new Intent(getApplicationContext(), SoftPhoneActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else if (SoftPhoneActivity.iConnectionState == 5)
        {
            SoftPhoneApplication.iPingedReason = 1; // 1 = token changed
        }
    }
}
