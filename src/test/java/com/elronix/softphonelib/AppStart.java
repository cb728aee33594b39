/*
 * Runs the app in Robolectric as one account against an already running pbx.PbxServer and reports
 * what a user would see. The account, pin and generator come from system properties, with
 * 201-alice as the default. After waiting up to 30 s for registration, it lets the app run
 * start.seconds more, 10 by default. It then writes the toolbar title and subtitle, the registered
 * flag, the status line, the tab titles, the directory sorted by name and the screenshot path to
 * target/start/account.txt and standard output.
 */
package com.elronix.softphonelib;

import android.content.ContentResolver;
import android.database.Cursor;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import dialog.SoftphoneDialog;

/**
 * The start (see README): Robolectric as the host runs the app against the PBX stand-in that the README's
 * other command started, lets it connect, and writes target/start/main.png and target/start/account.txt.
 * Not a test: surefire's default includes don't match it. Account: -Dstart.user=201-alice -Dstart.pin=1234.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        String sUser = System.getProperty("start.user", "201-alice");
        AppHost.pointAtPbx(sUser, System.getProperty("start.pin", "1234"), System.getProperty("start.generator", "GEN-201"));
        SoftPhoneActivity activity = AppHost.launch().get();
        // The result is not checked, so a run that never registers still writes its report,
        // showing the unregistered state.
        AppHost.idleUntil(() -> SoftphoneDialog.bRegistered && SoftPhoneActivity.iConnectionState == SoftPhoneApplication.cREGISTERED, 30000);
        // The condition is never true, so this just lets the app run for the whole time.
        AppHost.idleUntil(() -> false, Long.getLong("start.seconds", 10) * 1000);

        StringBuilder sb = new StringBuilder();
        sb.append("title: ").append(SoftPhoneActivity.myToolbar.getTitle())
          .append("\nconnection: ").append(SoftPhoneActivity.myToolbar.getSubtitle())
          .append("\nregistered: ").append(SoftphoneDialog.bRegistered)
          .append("\ndisplay: ").append(((TextView) activity.findViewById(com.amibacom.phone.R.id.statusLine)).getText());
        ViewPager pager = activity.findViewById(com.amibacom.phone.R.id.pager);
        if (pager.getAdapter() != null)
            for (int i = 0; i < pager.getAdapter().getCount(); i++) sb.append("\ntab ").append(i).append(": ").append(pager.getAdapter().getPageTitle(i));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor c = resolver.query(UsersProvider.CONTENT_URI, null, null, null, "name")) {
            sb.append("\nPBX directory: ").append(c.getCount()).append(" entries");
            while (c.moveToNext()) sb.append("\n  ").append(c.getString(c.getColumnIndexOrThrow("number"))).append(' ').append(c.getString(c.getColumnIndexOrThrow("name")));
        }
        sb.append("\nscreenshot: ").append(AppHost.screenshot(activity, "main"));
        File account = new File("target/start/account.txt");
        // writeString needs target/start to exist, and screenshot's mkdirs has just made it, so
        // the screenshot must come first.
        Files.writeString(account.toPath(), sb + "\n");
        System.out.println(sb);
    }
}
