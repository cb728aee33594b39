/*
 * Shows the advanced preference screen loaded from R.xml.advanced. It reports three link states
 * taken from static flags in SoftphoneDialog, and it handles clicks on two preferences. A click on
 * "BlueEnabled01" re-reads the Bluetooth setting into a static flag. A click on "defaultId"
 * restores default settings. On API 26 and later that reset also replaces the incoming-call and
 * chat notification channels with new ones under an incremented number, then restarts the screen
 * and flags caches and chat data for reload. Window focus changes adjust the heartbeat fields in
 * SoftphoneDialog. onCreate must run before any click because it registers the listeners and loads
 * spref.
 */
package com.elronix.softphonelib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import dialog.SoftphoneDialog;

public class AdvActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	private final static String TAG = "AdvActivity";
	/**
	 * Assigned in onCreate; the default reset does nothing while this is still null.
	 */
	private SharedPreferences spref = null;
	
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle icicle) {
		 super.onCreate(icicle);
		 addPreferencesFromResource(R.xml.advanced);		 
		 spref = (SoftPhoneApplication.getAppContext()).getPrefs();
		 
		 // Only these two preferences get this listener, so the else branch in onPreferenceClick
		 // is reached only for "defaultId".
		 Preference dfltbutton = findPreference("defaultId");
		 if (dfltbutton != null) dfltbutton.setOnPreferenceClickListener(this);
		 Preference bluePref = findPreference("BlueEnabled01");
		 if (bluePref != null) bluePref.setOnPreferenceClickListener(this);
		 
		 // Each summary shows "Connected" or "ERROR" from the flag's value when the screen is
		 // created and is not refreshed while the screen stays open.
		 Preference connPref = findPreference("tcp_setting");
		 if (connPref != null) {
		 	 if (SoftphoneDialog.bPbxSocketConnected)
		 		connPref.setSummary("Connected");
		 	 else
		 		connPref.setSummary("ERROR");
		 }
		 connPref = findPreference("web_setting");
		 if (connPref != null) {
			 if (SoftphoneDialog.bWebSocketConnected)
		 		connPref.setSummary("Connected");
		 	 else
		 		connPref.setSummary("ERROR");
		 }
		 connPref = findPreference("google_setting");
		 if (connPref != null) {
			 if (SoftphoneDialog.bGoogleConnected)
				 connPref.setSummary("Connected");
			 else
				 connPref.setSummary("ERROR");
		 }

		 // Status bar colouring needs API 21, and the drawing flag must be set with translucency
		 // cleared for setStatusBarColor to take effect.
		 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			 Window window = getWindow();
			 window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			 window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			 window.setStatusBarColor(getResources().getColor(R.color.color_primary_dark));
			 // The comparison is strictly greater than M, so the screen-on flag applies from API
			 // 24 upward.
			 if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
			 	window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			 }
		 }
	 }
	 
	 @Override
	 public boolean onPreferenceClick(Preference preference) {
		// compareTo returning 0 means the keys are equal; the stored setting is read back through
		// getBlueEnabled into the static flag that other code checks.
		if (preference.getKey().compareTo("BlueEnabled01") == 0) { 
			SoftPhoneApplication.bBlueEnabled = (SoftPhoneApplication.getAppContext()).getBlueEnabled();
		}
		else {
			if ( spref != null ) {
				// set all default values here
			 (SoftPhoneApplication.getAppContext()).setRingTone(SoftPhoneApplication.ringUriPath);
			 (SoftPhoneApplication.getAppContext()).setEncrypt(true); 
			 (SoftPhoneApplication.getAppContext()).setSwapMode(0); 
			 (SoftPhoneApplication.getAppContext()).setLoggingPref();
			 // Encryption was already stored as true just above; this block additionally updates
			 // the static flag and sends command 94 through SoftPhoneActivity.softphoneApiDialog,
			 // which must be non-null here.
			 if ( SoftPhoneApplication.bIsEncrypt != true ) {
		     	SoftPhoneApplication.bIsEncrypt = true;
		     	(SoftPhoneApplication.getAppContext()).setEncrypt(true); 
		     	SoftPhoneActivity.softphoneApiDialog.doCommand(94, null);
		     }
			 
			 // Writes reset values for five keys. apply() commits in the background, so the static
			 // Bluetooth flag is set directly instead of being read back from preferences.
			 SharedPreferences.Editor editor = spref.edit(); 
	         editor.putBoolean("aecId01", false);
	         editor.putBoolean("aecspkrId01", true);
	         editor.putInt("aeclevelId01", 0);
	         editor.putBoolean("agcId02", false);
	         editor.putBoolean("BlueEnabled01", true);
	         editor.apply(); 
	         SoftPhoneApplication.bBlueEnabled = true;
	         
	         // just recreate the notification channel and delete the old channel
	         if (android.os.Build.VERSION.SDK_INT >= 26) {
 			 	NotificationManager mNotificationManager = (NotificationManager)
        			getSystemService(Context.NOTIFICATION_SERVICE);
        		if ( mNotificationManager.getNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "ds") != null) {
 			 		mNotificationManager.deleteNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "ds");
 			 		Log.e(TAG,"DELETE NOTIF_" + SoftPhoneApplication.ringNotifNum + "ds");
 			 	}
 			 	if ( mNotificationManager.getNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "dsv") != null) {
 			 		mNotificationManager.deleteNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "dsv");
 			 		Log.e(TAG,"DELETE NOTIF_" + SoftPhoneApplication.ringNotifNum + "dsv");
 			 	}
 			 	if ( mNotificationManager.getNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "d") != null) {
 			 		mNotificationManager.deleteNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "d");
 			 		Log.e(TAG,"DELETE NOTIF_" + SoftPhoneApplication.ringNotifNum + "d");
 			 	}
 			 	if ( mNotificationManager.getNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "n") != null) {
 			 		mNotificationManager.deleteNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "n");
 			 		Log.e(TAG,"DELETE NOTIF_" + SoftPhoneApplication.ringNotifNum + "n");
 			 	}
 			 	if ( mNotificationManager.getNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "dv") != null) {
 			 		mNotificationManager.deleteNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "dv");
 			 		Log.e(TAG,"DELETE NOTIF_" + SoftPhoneApplication.ringNotifNum + "dv");
 			 	}
 			 	if ( mNotificationManager.getNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "x") != null) {
 			 		mNotificationManager.deleteNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "x");
 			 		Log.e(TAG,"DELETE NOTIF_" + SoftPhoneApplication.ringNotifNum + "x");
 			 	}
 			 	if ( mNotificationManager.getNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "xv") != null) {
 			 		mNotificationManager.deleteNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "xv");
 			 		Log.e(TAG,"DELETE NOTIF_" + SoftPhoneApplication.ringNotifNum + "xv");
 			 	}
 			 	// The number is incremented before any channel is created, so all new channel ids
 			 	// use the new suffix; setRingNotifNum receives the same value as the static.
 			 	SoftPhoneApplication.ringNotifNum++;
 			 	(SoftPhoneApplication.getAppContext()).setRingNotifNum(SoftPhoneApplication.ringNotifNum);
                // Each creation is guarded by a lookup, so a channel that already has that id is
                // left unchanged.
                if ( mNotificationManager.getNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "ds") == null) {
        	        // Configure the incoming call notification silent
        	        String channelId = "NOTIF_" + SoftPhoneApplication.ringNotifNum + "ds";
        	        String channelName = "Incoming Call Silent";
                    final NotificationChannel channel = new NotificationChannel(channelId, channelName,
                            NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription("Notification to indicate ringing call no volume");
                    // A null sound URI makes this channel silent; it differs from the "dsv"
                    // channel only in having vibration off.
                    channel.setSound(null,null);
                    channel.enableVibration(false);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mNotificationManager.createNotificationChannel(channel);
                    if ( SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5) Log.e(TAG,"NOTIF_" + SoftPhoneApplication.ringNotifNum + "ds create");
                }
   	            if ( mNotificationManager.getNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "dsv") == null) {
                    // Configure the incoming call notification silent with vibrate
                    String channelId = "NOTIF_" + SoftPhoneApplication.ringNotifNum + "dsv";
                    String channelName = "Incoming Call Silent with Vibrate";
                    final NotificationChannel channel = new NotificationChannel(channelId, channelName,
                            NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription("Notification to indicate ringing call no volume with vibrate");
                    channel.setSound(null,null);
                    channel.enableVibration(true);
                    // The pattern alternates off and on durations in milliseconds: start at once,
                    // vibrate 800, pause 4200.
                    channel.setVibrationPattern(new long[] {0, 800, 4200});
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mNotificationManager.createNotificationChannel(channel);
                    if ( SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5) Log.e(TAG,"NOTIF_" + SoftPhoneApplication.ringNotifNum + "dsv create");
                }
                if ( mNotificationManager.getNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "d") == null) {
        	        // Configure the incoming call notification default
        	        String channelId = "NOTIF_" + SoftPhoneApplication.ringNotifNum + "d";
        	        String channelName = "Incoming Call Default Tone";
                    final NotificationChannel channel = new NotificationChannel(channelId, channelName,
                            NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription("Notification to indicate ringing call default tone");
                    // The "d" and "dv" channels use ringUriPath and differ only in vibration,
                    // while the "n" chat channel takes its sound from notifUriPath.
                    channel.setSound(Uri.parse(SoftPhoneApplication.ringUriPath),null);
                    channel.enableVibration(false);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mNotificationManager.createNotificationChannel(channel);
                    if ( SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5) Log.e(TAG,"NOTIF_" + SoftPhoneApplication.ringNotifNum + "d create");
                }
                if ( mNotificationManager.getNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "n") == null) {
                    // Configure the chat notification default
                    String channelId = "NOTIF_" + SoftPhoneApplication.ringNotifNum + "n";
                    String channelName = "Chat Default Tone";
                    final NotificationChannel channel = new NotificationChannel(channelId, channelName,
                            NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription("Notification to indicate chat default tone");
                    channel.setSound(Uri.parse(SoftPhoneApplication.notifUriPath),null);
                    channel.enableVibration(false);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mNotificationManager.createNotificationChannel(channel);
                    if ( SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5) Log.e(TAG,"NOTIF_" + SoftPhoneApplication.ringNotifNum + "n create");
                }
                if ( mNotificationManager.getNotificationChannel("NOTIF_" + SoftPhoneApplication.ringNotifNum + "dv") == null) {
                    // Configure the incoming call notification default with vibrate
                    String channelId = "NOTIF_" + SoftPhoneApplication.ringNotifNum + "dv";
                    String channelName = "Incoming Call Default Tone with Vibrate";
                    final NotificationChannel channel = new NotificationChannel(channelId, channelName,
                            NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription("Notification to indicate ringing call default tone with vibrate");
                    channel.setSound(Uri.parse(SoftPhoneApplication.ringUriPath),null);
                    channel.enableVibration(true);
                    channel.setVibrationPattern(new long[] {0, 800, 4200});
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    mNotificationManager.createNotificationChannel(channel);
                    if ( SoftPhoneApplication.bLog || SoftPhoneApplication.bLog5) Log.e(TAG,"NOTIF_" + SoftPhoneApplication.ringNotifNum + "dv create");
                }
	         }
	         // Reopening this activity with CLEAR_TOP rebuilds the preference screen so it shows
	         // the reset values; 108 is the request code.
	         Intent intent = new Intent(this, AdvActivity.class);
	         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	         startActivityForResult(intent,108);
	         // After the reset, the cache is cleared and the reload flags are set; the chat flags
	         // are touched only when chat support is on, and the member count restarts at 0.
	         SoftPhoneApplication.getAppContext().delete_cache();
	         SoftPhoneApplication.bCheckGroups = true;
			 if ( SoftPhoneApplication.bChatSupport ) {
	        	SoftphoneDialog.bLoadChatCount = true;
	    		SoftphoneDialog.bLoadChat = true;
	    		SoftphoneDialog.iLoadChatMembers = 0;
	    	 }
	         Toast.makeText(this, "Default Settings", Toast.LENGTH_SHORT).show();
			}
		}
	 	// Returning true reports the click as handled for both keys, including the case where
	 	// spref was null and nothing was reset.
	 	return true;
	 }
	 
	 @Override
		
	public void onWindowFocusChanged(boolean hasFocus) {    
	   if ( SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)
		      Log.e(TAG, "onWindowFocusChanged " + hasFocus );	
	   super.onWindowFocusChanged(hasFocus);
	   // Stores the screen's focus state in the shared static so other code can see whether the
	   // preferences screen is in front.
	   SoftPhoneApplication.bPrefsFocus = hasFocus;	
	   // With focus, the heartbeat count is set to 15 and unlocked, and if the PBX socket is down
	   // the retry and pinged flags are raised. Without focus, the count is set to 3 and locked.
	   if ( hasFocus ) {
		   SoftphoneDialog.iHeartBeatCount = 15;
		   SoftphoneDialog.bHeartBeatLock = false;
		   if ( !SoftphoneDialog.bPbxSocketConnected ) {
			   SoftphoneDialog.bRetryConnection = true;
			   SoftPhoneApplication.bPingedAlive = true;
		   }
	   }
	   else {
		   SoftphoneDialog.iHeartBeatCount = 3;
		   SoftphoneDialog.bHeartBeatLock = true;
	   }
	}  
}
