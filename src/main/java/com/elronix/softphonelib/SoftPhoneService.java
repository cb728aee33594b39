/*
 * Runs as a started service that finds the audio devices calls are routed to and posts the app's
 * status notifications. onStartCommand hands each new instance to the dialog once. scanDevices
 * writes device ids into static fields of SoftphoneDialog. Every notification goes through post,
 * which posts or replaces it under its fixed id, while the counted kinds pass through postCount
 * first.
 */
package com.elronix.softphonelib;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import dialog.SoftphoneDialog;

/**
 * Started service. It hands itself to the dialog, which then runs its local API thread, and owns
 * the registration (11), missed-call (12), voicemail (13) and chat (17) notifications.
 * scanDevices finds the audio devices the dialog routes calls to.
 */
public class SoftPhoneService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is used only by starting it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SoftphoneDialog dialog = SoftPhoneApplication.getAppContext().getDialog();
        // The dialog may not exist yet, and a service it already holds is not passed again on a
        // repeated start.
        if (dialog != null && dialog.softphoneSvc != this)
            dialog.passSoftphone1(this);
        return START_STICKY;
    }

    public void scanDevices() {
        // Every id is reset to -1 first, so a device that went away since the last scan is not
        // kept, and -1 stays wherever nothing matches.
        SoftphoneDialog.audio1_in = SoftphoneDialog.audio1_out = SoftphoneDialog.audio2_in = SoftphoneDialog.audio2_out = -1;
        SoftphoneDialog.blue_in = SoftphoneDialog.blue_out = SoftphoneDialog.head_out = -1;
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // AudioManager.getDevices needs API 23, so on older systems all ids stay -1.
        if (audioManager == null || Build.VERSION.SDK_INT < 23)
            return;
        // "1" is the earpiece and first microphone, "2" the loudspeaker and second microphone
        for (AudioDeviceInfo dev : audioManager.getDevices(AudioManager.GET_DEVICES_ALL)) {
            switch (dev.getType()) {
                case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: SoftphoneDialog.audio1_out = dev.getId(); break;
                case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: SoftphoneDialog.audio2_out = dev.getId(); break;
                case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                    // The first built-in microphone becomes audio1_in, and any later one
                    // overwrites audio2_in.
                    if (SoftphoneDialog.audio1_in == -1) SoftphoneDialog.audio1_in = dev.getId();
                    else SoftphoneDialog.audio2_in = dev.getId();
                    break;
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    if (dev.isSink()) SoftphoneDialog.blue_out = dev.getId();
                    else SoftphoneDialog.blue_in = dev.getId();
                    break;
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    if (dev.isSink()) SoftphoneDialog.head_out = dev.getId();
                    break;
            }
        }
        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog9)
            SoftPhoneApplication.getAppContext().DBG_LOG("scanDevices " + SoftphoneDialog.audio1_out + " " + SoftphoneDialog.audio2_out
                    + " " + SoftphoneDialog.blue_out + " " + SoftphoneDialog.head_out);
    }

    /**
     * 0 registered, 1 no data connection, 2 failed to register.
     */
    public void changeNotification(int iState) {
        // the texts of connection messages 7, 3 and 4
        String sText = getResources().getStringArray(R.array.sp_conn_states)[new int[]{7, 3, 4}[iState]];
        // iState picks entry 7, 3 or 4 of sp_conn_states, so it must be 0, 1 or 2; 0 gets the
        // phone icon, a failure gets the alert icon, and the tap intent carries no extra.
        post(SoftPhoneApplication.NOTIFICATION_REG_IDQ, sText, iState == 0 ? R.drawable.phone_call : R.drawable.alert,
                "NOTIFICATION_REG_IDQ", null);
    }

    public void changeMissedCallNotification(int iCount) {
        // A count of 1 posts "1 " plus missed_call on NOTIFICATION_ONE_ID, 3 posts missed_calls on
        // NOTIFICATION_MANY_ID, and 0 removes the notification.
        postCount(SoftPhoneApplication.NOTIFICATION_MC_ID, iCount, R.string.missed_call, R.string.missed_calls,
                R.drawable.missed_call, "MDS_MCNotif", iCount == 1 ? "NOTIFICATION_ONE_ID" : "NOTIFICATION_MANY_ID");
    }

    public void changeVoiceMailNotification(long lCount) {
        postCount(SoftPhoneApplication.NOTIFICATION_VM_ID, lCount, R.string.voice_mail, R.string.voice_mails,
                R.drawable.voice_mails, "MDS_VMNotif", lCount == 1 ? "NOTIFICATION_ONE_ID" : "NOTIFICATION_MANY_ID");
    }

    public void changeChatNotification(long lCount) {
        // The channel name carries ringNotifNum, so chat notifications follow the channel set
        // currently made under that number.
        postCount(SoftPhoneApplication.NOTIFICATION_CHAT_ID, lCount, R.string.chat, R.string.chats,
                R.drawable.chat_notif, "MDS_CHATNotif", "NOTIF_" + SoftPhoneApplication.ringNotifNum + "n");
    }

    private void postCount(int iId, long lCount, int iOne, int iMany, int iIcon, String sExtra, String sChannel) {
        // A count of zero or below cancels the notification with this id instead of posting a zero
        // count.
        if (lCount <= 0)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(iId);
        else
            post(iId, lCount + " " + getString(lCount == 1 ? iOne : iMany), iIcon, sChannel, sExtra);
    }

    /**
     * A tap opens SoftPhoneActivity with sExtra set, as the push notifications do.
     */
    private void post(int iId, String sText, int iIcon, String sChannel, String sExtra) {
        Intent intent = new Intent(this, SoftPhoneActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a running SoftPhoneActivity is brought forward and gets
        // the intent, so a second one is not started.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (sExtra != null)
            intent.putExtra(sExtra, sExtra);
        // The notification id doubles as the PendingIntent request code, so each notification
        // keeps its own intent. FLAG_UPDATE_CURRENT makes a repost replace the extras, and
        // setOnlyAlertOnce stops an update of a shown id from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, sChannel)
                .setContentTitle(getString(R.string.mds_app_name))
                .setContentText(sText)
                .setSmallIcon(iIcon)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(this, iId, intent,
                        (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT));
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(iId, builder.build());
    }
}
