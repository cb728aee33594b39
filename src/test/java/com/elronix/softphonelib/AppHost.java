package com.elronix.softphonelib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** The host's part, as Android would do it: settings a user made, granted permissions, the launcher activity, the started service. */
public class AppHost {
    public static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS};

    /** Starts the PBX stand-in in this JVM on the ports the app uses. */
    public static void startPbx() throws Exception {
        pbx.PbxServer.start(5075, 443);
    }

    /** Ends the activity (its dialog closes the links) and the PBX stand-in, and lets the app's threads wind down. */
    public static void stop(ActivityController<SoftPhoneActivity> controller) {
        if (controller != null) controller.pause().stop().destroy();
        pbx.PbxServer.stop();
        idleUntil(() -> false, 500);
    }

    /** Points the app at the PBX stand-in on this machine, as account "regname" with its pin and provisioning generator. */
    public static void pointAtPbx(String sRegname, String sPin, String sGenerator) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, sGenerator);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("ipaddrs1", "127.0.0.1").putString("regname", sRegname).putString("regpin", sPin)
                .putString("userurl", "https://127.0.0.1/test/v1/auth/supply")
                .putString("sessionurl", "https://127.0.0.1/test/v1/auth/key")
                .putString("settingsurl", "https://127.0.0.1/test/gate").commit();
    }

    /** Grants what a user grants, starts the launcher activity and builds the service it started. */
    public static ActivityController<SoftPhoneActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("host.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        shadowOf(app).grantPermissions(PERMISSIONS);
        ActivityController<SoftPhoneActivity> controller = Robolectric.buildActivity(SoftPhoneActivity.class).setup();
        startServices();
        return controller;
    }

    /** The ongoing-call service as Android runs it (null while stopped). */
    public static org.robolectric.android.controller.ServiceController<ActiveCallService> activeCall;

    /** Android's part for the app's services, which Robolectric only records: SoftPhoneService is created and started
     *  on startService; ActiveCallService too, and destroyed with its foreground notification on stopService. */
    public static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; )
            if (activeCall != null && ActiveCallService.class.getName().equals(i.getComponent().getClassName())) {
                activeCall.destroy();
                app.getSystemService(android.app.NotificationManager.class).cancel(shadowOf(activeCall.get()).getLastForegroundNotificationId());
                activeCall = null;
            }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (SoftPhoneService.class.getName().equals(i.getComponent().getClassName()))
                Robolectric.buildService(SoftPhoneService.class, i).create().startCommand(0, 1);
            else if (ActiveCallService.class.getName().equals(i.getComponent().getClassName()))
                (activeCall != null ? activeCall : (activeCall = Robolectric.buildService(ActiveCallService.class, i).create())).withIntent(i).startCommand(0, 1);
    }

    /** Lets the app's threads and main looper run, its clock moving with the wall clock (the app's waits are timers on
     *  the main handler), until the condition holds or the time is up. */
    public static boolean idleUntil(BooleanSupplier condition, long lMillis) {
        long lLast = System.currentTimeMillis(), lEnd = lLast + lMillis;
        while (true) {
            long lNow = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(lNow - lLast, java.util.concurrent.TimeUnit.MILLISECONDS);
            lLast = lNow;
            startServices();
            if (condition.getAsBoolean()) {
                // what the app's threads post as they get there (a display they asked for) is done before the test goes on
                try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
                ShadowLooper.idleMainLooper();
                return true;
            }
            if (lNow >= lEnd) return false;
            try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
        }
    }

    /** Draws the activity's window into a PNG. */
    public static File screenshot(android.app.Activity activity, String sName) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/" + sName + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return file;
    }
}
