/*
 * Keeps a foreground service running with an ongoing notification while a call is active. The
 * first start command that carries an intent builds the notification from the "contentTitle" and
 * "contentText" extras and makes a tap open SoftPhoneActivity. It then promotes the service to the
 * foreground. A flag turns later start commands into no-ops until onDestroy clears it. Binding is
 * not offered.
 */
package com.elronix.softphonelib;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class ActiveCallService extends Service {

    /**
     * Set on the first handled start command, so startForeground runs once per service lifetime;
     * cleared in onDestroy.
     */
    private boolean bServiceStarted = false;


    public ActiveCallService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
       // Returning null means clients can only start this service, not bind to it.
       return null;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the process is killed, START_STICKY makes the system recreate the service and call
        // this with a null intent, which has no extras to build from.
        if(intent == null || bServiceStarted)
            return  START_STICKY;

        bServiceStarted = true;

        Bundle bundle = intent.getExtras();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle(bundle.getString("contentTitle"));
        notificationBuilder.setContentText(bundle.getString("contentText"));
        notificationBuilder.setSmallIcon(R.drawable.phone_call);
        // On API 26 and later the notification is posted on the channel with this id, so that
        // channel must already exist.
        notificationBuilder.setChannelId("NOTIFICATION_ONCALL_ID");

        // When the foreground notification is clicked:
        Intent notificationIntent = new Intent(this, SoftPhoneActivity.class);
        PendingIntent notificationPendingIntent;
        // FLAG_IMMUTABLE exists only from API 23, so older devices pass 0.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }
        notificationBuilder.setContentIntent(notificationPendingIntent);

        Notification notification = notificationBuilder.setSmallIcon(R.drawable.phone_call)
                .setContentTitle(bundle.getString("contentTitle"))
                .setContentText(bundle.getString("contentText"))
                .setContentIntent(notificationPendingIntent).build();
        // Start up this service as a foreground service:
        startForeground(SoftPhoneApplication.NOTIFICATION_ID, notification);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Lets the next start command after the service is recreated build and post the
        // notification again.
        bServiceStarted = false;
    }
}
