/*
 * Main softphone screen: it builds the process-wide state once (line table, command queue, call
 * and chat lists, avatar images), creates the SoftphoneDialog, starts the phone service and passes
 * each lifecycle callback on to the dialog. User input becomes two-byte {op, arg} commands written
 * to commandBuffer. The dialog answers through receiveApiMsg, changeDisplay and the other public
 * hooks, which may arrive off the UI thread and so redraw through runOnUiThread. changeDisplay
 * records the wanted layout in iLastDisplay, and showDisplay swaps displayFrame and the tab pager
 * to match it. onCreate has to run first, because the dialog, handler and lists it creates are
 * used throughout.
 */
package com.elronix.softphonelib;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.enterprise.feedback.KeyedAppStatesReporter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.makeramen.roundedimageview.RoundedImageView;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledContacts;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledMessages;

import dialog.SoftphoneDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Main screen: toolbar, four tabs, keypad and call screens (the layouts the dialog names are
 * shown in displayFrame). It creates the process-wide objects (call-line table, handler and timer
 * tasks, command queue, lists, the dialog, the phone service) and joins them. Keys reach the
 * dialog as {99, command} pairs through commandBuffer; the dialog reports back through
 * receiveApiMsg and changeDisplay.
 */
public class SoftPhoneActivity extends AppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	private static final String TAG = "SoftPhoneActivity";
	/**
	 * Position in this string plus one is the key command, so '1' is 1, '0' is 10, '*' is 11 and
	 * '#' is 12; KEYS lists the button ids in the same order, so KEYS[i] types DIGITS.charAt(i).
	 */
	private static final String DIGITS = "1234567890*#";	// key command = index + 1
	private static final int[] KEYS = {R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5, R.id.key_6,
			R.id.key_7, R.id.key_8, R.id.key_9, R.id.key_0, R.id.key_star, R.id.key_hash};

	/**
	 * Set in onCreate; the static helpers below check it for null so they do nothing before the
	 * screen exists.
	 */
	public static SoftPhoneActivity softphoneActivity = null;
	public static SoftphoneDialog softphoneActDialog = null;
	public static SoftphoneDialog softphoneApiDialog = null;
	/**
	 * Null until the first onCreate; that check creates the command buffer and lists only once per
	 * process, so recreating the activity keeps them.
	 */
	public static AppStates apps = null;
	/**
	 * Queue of {op, arg} byte pairs read by the dialog; 99 carries a key or command number, 98
	 * with 1 goes off hook.
	 */
	public static CommandBuffer commandBuffer = null;
	public static Handler mHandler = null;
	/**
	 * timerTask1 runs showDisplay on the UI thread; timerTask20 is the pending hang-up fallback
	 * and is null while none is scheduled.
	 */
	public static Runnable timerTask1, timerTask4, timerTask12, timerTask20, timerTask21;
	public static ArrayList<grpDevices> grpdevices;
	public static ArrayList<grpMembers> grpmembers;
	public static ArrayList<RecentCall> recentCalls;
	public static ArrayList<RecentCall> recentActCalls;
	public static Toolbar myToolbar = null;
	public static PowerManager.WakeLock wakeWl = null;
	public static PowerManager.WakeLock wake2Wl = null;
	/**
	 * Raised to at least 15 by wakeWl_acquire; wakeWlType keeps the highest type requested since
	 * the locks were taken.
	 */
	public static int wakeWlCount = 0;
	public static int wakeWlType = 0;
	/**
	 * Starts unregistered; onCreate moves it to logged in when an address and a registration name
	 * are stored, else to waiting for provisioning.
	 */
	public static int iConnectionState = SoftPhoneApplication.cUNREGISTERED;
	/**
	 * Layout the screen should show, -1 for the tabs; showDisplay compares it with iShownLayout to
	 * decide whether to rebuild.
	 */
	public static int iLastDisplay = -1;
	/**
	 * Tab last made primary by the pager adapter; 0 with chat support means the chat list is in
	 * view.
	 */
	public static int iPagerPrimaryPosition = 0;
	public static int toast1Count = 0;
	public static int memoryClass = 0;
	public static int memoryChatLimit = 32;
	/**
	 * Number of stock avatars rivBlank0 to rivBlank6; a name's character sum modulo this picks
	 * one.
	 */
	public static int rivNum = 7;
	public static RoundedImageView rivRound, rivBlankS, rivBlankSg, rivBlank0, rivBlank1, rivBlank2, rivBlank3,
			rivBlank4, rivBlank5, rivBlank6, rivBlank0g, rivBlank1g, rivBlank2g, rivBlank3g, rivBlank4g, rivBlank5g, rivBlank6g;
	public static String sUsersLookupKey, sRecentLookupKey, sFavouriteLookupKey, sContactLookupKey;
	/**
	 * Number kept by makeCall while not registered.
	 */
	public static String sDialStr = null;
	public static String sessionUrl = null;
	public static String sGenerator = null;
	/**
	 * Last two PBX display lines from receiveApiMsg: row 4 goes to linestr2a, any other row to
	 * linestr2b.
	 */
	public static String linestr2a = "";
	public static String linestr2b = "";
	public static boolean bLoudspeaker, bRecentAdapterCleared, bCheckDelete, soundInit, bSearchUse, bSearchCon;
	public static boolean bSamsung, bForeground, bUnlocked, bShowReconnecting;
	public static boolean bSuppressCLISettings, bSuppressDNDSettings, bSuppressDIVSettings, bSuppressDIVDestSettings,
			bSuppressDNATimeSettings, bSuppressDNASettings, bSuppressDNADestSettings, bSuppressDOBSettings, bSuppressDOBDestSettings;
	public static BufferedWriter recvlogfileAct = null;
	public static File lfpAct = null;

	private ViewPagerAdapter adapter;
	private ViewPager viewPager;
	/**
	 * Layout currently inflated in displayFrame, so showDisplay only rebuilds views when
	 * iLastDisplay differs.
	 */
	private int iShownLayout = -1;
	/**
	 * Set by stopApp while the dialog's threads are stopped; a push intent then restarts them
	 * through handletimein.
	 */
	private boolean bStopped = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (SoftPhoneApplication.bLog) Log.e(TAG, "onCreate");
		// Published before the dialog is created, so dialog callbacks reaching the static helpers
		// find this instance.
		softphoneActivity = this;
		SoftPhoneApplication app = SoftPhoneApplication.getAppContext();
		setContentView(R.layout.activity_softphone);

		// Handler on the main thread; delayed tasks such as the hang-up fallback and the refresh
		// spinner stop run here.
		mHandler = new Handler(Looper.getMainLooper());
		// Both display timers refresh the same way, through showDisplay.
		timerTask1 = timerTask4 = this::showDisplay;
		timerTask12 = this::checkVerify;
		if (apps == null) {
			apps = new AppStates();
			commandBuffer = new CommandBuffer();
			grpdevices = new ArrayList<>();
			grpmembers = new ArrayList<>();
			recentCalls = new ArrayList<>();
			recentActCalls = new ArrayList<>();
		}
		if (SoftPhoneApplication.chatMsgs == null) {
			SoftPhoneApplication.chatMsgs = new ArrayList<>();
			SoftPhoneApplication.chatConvs = new ArrayList<>();
			SoftPhoneApplication.fChatConvs = new ArrayList<>();
			SoftPhoneApplication.newChatMsgs = new ArrayList<>();
		}
		// The avatar views are made once per process from application-context images and shared by
		// every list.
		if (rivRound == null) {
			rivRound = riv(R.drawable.round); rivBlankS = riv(R.drawable.ghm); rivBlankSg = riv(R.drawable.hgm);
			rivBlank0 = riv(R.drawable.picture0); rivBlank0g = riv(R.drawable.picture0g);
			rivBlank1 = riv(R.drawable.picture1); rivBlank1g = riv(R.drawable.picture1g);
			rivBlank2 = riv(R.drawable.picture2); rivBlank2g = riv(R.drawable.picture2g);
			rivBlank3 = riv(R.drawable.picture3); rivBlank3g = riv(R.drawable.picture3g);
			rivBlank4 = riv(R.drawable.picture4); rivBlank4g = riv(R.drawable.picture4g);
			rivBlank5 = riv(R.drawable.picture5); rivBlank5g = riv(R.drawable.picture5g);
			rivBlank6 = riv(R.drawable.picture6); rivBlank6g = riv(R.drawable.picture6g);
		}
		bSamsung = "samsung".equalsIgnoreCase(Build.MANUFACTURER);
		// Heap limit in megabytes, for example 268435456 bytes gives 256.
		memoryClass = (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024));
		sGenerator = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		app.setAppVersion(BuildConfig.VERSION_NAME);
		SoftPhoneApplication.bChatSupport = app.getChatSupport();
		SoftPhoneApplication.bPauseConnection = false;
		SoftPhoneApplication.myRestrictionsMgr = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
		SoftPhoneApplication.reporter = KeyedAppStatesReporter.create(this);

		myToolbar = findViewById(R.id.myToolbar);
		setSupportActionBar(myToolbar);
		myToolbar.findViewById(R.id.logoXmarks3).setOnClickListener(this);
		((EditText) findViewById(R.id.searchText)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void afterTextChanged(Editable s) {
				if (bSearchCon) {
					ContactListFragment.jumpToName(s.toString());
					ViewPagerAdapter.bRefreshContacts = true;
				} else if (bSearchUse) {
					UsersListFragment.jumpToName(s.toString());
					ViewPagerAdapter.bRefreshUsers = true;
				} else return;
				adapter.notifyDataSetChanged();
			}
		});
		// Tab 0 is the chat list when chat is supported and the favourites otherwise; restartApp
		// swaps this title when support changes.
		CharSequence[] titles = {getString(SoftPhoneApplication.bChatSupport ? R.string.sp_tab_chats : R.string.sp_tab_favourites),
				getString(R.string.sp_tab_recents), getString(R.string.sp_tab_contacts), getString(R.string.sp_tab_users)};
		adapter = new ViewPagerAdapter(getSupportFragmentManager(), titles, 4);
		viewPager = findViewById(R.id.pager);

		// Only the first creation in a process decides the start state; a recreated activity keeps
		// the state already reached.
		if (iConnectionState == SoftPhoneApplication.cUNREGISTERED)
			iConnectionState = (app.getIpAddr1().length() > 0 && app.getRegName().length() > 0) ?
					SoftPhoneApplication.cLOGGEDIN : SoftPhoneApplication.cREGISTERED_WAITING;
		// The same dialog serves both the activity and the API side and is registered with the
		// application before it connects.
		softphoneActDialog = softphoneApiDialog = new SoftphoneDialog(getApplicationContext());
		softphoneActDialog.setDialogActivity(this);
		app.setDialog(softphoneActDialog);
		SoftPhoneApplication.setActivity(this);
		softphoneActDialog.autoConnect((AudioManager) getSystemService(AUDIO_SERVICE),
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE));
		app.startPhoneService();

		// the contact tabs query the phone's contacts, so they are shown once that is allowed
		showTabs();
		ArrayList<String> perms = new ArrayList<>(Arrays.asList(Manifest.permission.READ_CONTACTS,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE));
		if (Build.VERSION.SDK_INT >= 33) perms.add(Manifest.permission.POST_NOTIFICATIONS);
		// Request code 1; the answer arrives in onRequestPermissionsResult, which tries showTabs
		// again.
		ActivityCompat.requestPermissions(this, perms.toArray(new String[0]), 1);
		// Run last, because handleIntent uses the pager and the dialog made above.
		handleIntent(getIntent());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		showTabs();
	}

	private void showTabs() {
		// The adapter is attached at most once and only with READ_CONTACTS granted; the start tab
		// is 0 with chat support, otherwise 1 (recents).
		if (viewPager.getAdapter() == null && ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			viewPager.setAdapter(adapter);
			viewPager.setCurrentItem(SoftPhoneApplication.bChatSupport ? 0 : 1);
		}
	}

	private RoundedImageView riv(int iRes) {
		// Oval image view on the application context, so the shared avatars do not hold this
		// activity.
		RoundedImageView riv = new RoundedImageView(getApplicationContext());
		riv.setOval(true);
		riv.setImageResource(iRes);
		return riv;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so a later getIntent() returns this intent, not the one that created the
		// activity.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Intents from the notifications, the push service and the settings screen.
	 */
	private void handleIntent(Intent intent) {
		String sFire = intent.getStringExtra("MDS_IncomFire");
		if (SoftPhoneApplication.bLog) SoftPhoneApplication.getAppContext().DBG_LOG("Activity intent " + intent.getExtras());
		// Any push or incoming-call notification marks the link alive and wakes a stopped dialog
		// before the command below is queued.
		if (sFire != null || intent.getStringExtra("MDS_Firebase") != null) {
			SoftPhoneApplication.bPingedAlive = true;
			if (bStopped) softphoneActDialog.handletimein();
		}
		// The incoming-call notification is dismissed in both cases; if no line is ringing yet the
		// answer is kept in bStartupAnswer or bStartupDecline for later.
		if ("Positive".equals(sFire) || "Negative".equals(sFire)) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID);
			SoftPhoneApplication.bNotifIncomfire = false;
			// a call already ringing is answered or declined now, otherwise once it rings
			if (apps.GetState(SoftphoneDialog.iCurrentApp) == SoftphoneDialog.ST_ALERTING_RINGING) {
				if (sFire.equals("Positive")) sendApi(98, 1);
				else hangUp();
			} else if (sFire.equals("Positive")) SoftPhoneApplication.bStartupAnswer = true;
			else SoftPhoneApplication.bStartupDecline = true;
		} else if ("Logfiles".equals(sFire))
			sendApi(99, SoftphoneDialog.CMD_SEND_LOG);
		// A missed-call notification opens the recents tab, a chat notification the chat tab.
		if (intent.getStringExtra("MDS_MCNotif") != null) viewPager.setCurrentItem(1);
		if (intent.getStringExtra("MDS_CHATNotif") != null) viewPager.setCurrentItem(0);
		// Logout clears the registration name and PIN and all speed-dial entries, including the
		// stored auth key, then asks the dialog to reconnect.
		if ("logout".equals(intent.getStringExtra("MDS_Prefs"))) {
			// the connect thread sends the exit message and drops the account; the next start provisions again
			SoftPhoneApplication.getAppContext().setRegName("");
			SoftPhoneApplication.getAppContext().setRegPin("");
			getSharedPreferences("speeddial", MODE_PRIVATE).edit().clear().apply();
			SoftphoneDialog.bReconnectConnection = true;
			SoftphoneDialog.bRetryConnection = true;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		softphoneActDialog.handleStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After a restart from the background the dialog's time-in handling runs as well, as it
		// does for a push.
		softphoneActDialog.handleRestart();
		softphoneActDialog.handletimein();
	}

	@Override
	protected void onResume() {
		super.onResume();
		bForeground = true;
		SoftPhoneApplication.bChatActive = false;	// no chat screen is over this one
		softphoneActDialog.handleResume();
		// With the chat tab showing on return, the pending chat notification is cleared.
		if (iPagerPrimaryPosition == 0 && SoftPhoneApplication.bChatSupport)
			sendApi(99, SoftphoneDialog.CMD_DEL_CHAT_NOTIF);	// the chats are in view
	}

	@Override
	protected void onPause() {
		// Cleared before the dialog's pause handling, so chat notifications raised from then on
		// are posted by flagChatActivity.
		bForeground = false;
		softphoneActDialog.handlePause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		softphoneActDialog.handleStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (SoftPhoneApplication.bLog) Log.e(TAG, "onDestroy");
		softphoneActDialog.handleDestroy();
		SoftPhoneApplication.setActivity(null);
		SoftPhoneApplication.getAppContext().stopPhoneService();
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		SoftPhoneApplication.bSoftActFocus = hasFocus;
		if (hasFocus) {
			// Regaining focus resets the dialog's heartbeat counter to 15 and, if the PBX socket
			// is down, requests a reconnect.
			SoftPhoneApplication.bFocusAlive = true;
			SoftphoneDialog.iHeartBeatCount = 15;
			SoftphoneDialog.bHeartBeatLock = false;
			if (!SoftphoneDialog.bPbxSocketConnected) {
				SoftphoneDialog.bRetryConnection = true;
				SoftPhoneApplication.bPingedAlive = true;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, R.string.search);
		menu.add(0, 2, 0, R.string.sp_settings);
		menu.add(0, 3, 0, R.string.pref_account);
		menu.add(0, 4, 0, R.string.clear_missed);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 1 opens the search field only on the contacts (2) or users (3) tab; on other tabs
		// both flags end false and the field is hidden.
		if (item.getItemId() == 1) {
			bSearchCon = viewPager.getCurrentItem() == 2;
			bSearchUse = viewPager.getCurrentItem() == 3;
			findViewById(R.id.searchText).setVisibility(bSearchCon || bSearchUse ? View.VISIBLE : View.GONE);
		} else if (item.getItemId() == 2)
			startActivity(new Intent(this, PrefActivity.class));
		else if (item.getItemId() == 3)
			SoftphoneDialog.bShowAccountSettingWebpage = true;
		else if (item.getItemId() == 4)
			SoftphoneDialog.bClearMissedCalls = true;
		else
			return super.onOptionsItemSelected(item);
		return true;
	}

	private void closeSearch() {
		((EditText) findViewById(R.id.searchText)).setText("");
		bSearchCon = bSearchUse = false;
		findViewById(R.id.searchText).setVisibility(View.GONE);
		updateToolbar();
	}

	/**
	 * Back closes the keypad or a screen, then the search, then a details page; else the app goes
	 * to the background and stays connected. Also reached by the dialog's synthetic BACK key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		// Each Back press does the first applicable step below and then refreshes the pager, so a
		// details page closed by its bReturn flag is redrawn.
		int iTab = viewPager.getCurrentItem();
		if (iLastDisplay == R.layout.phone_keypada || iLastDisplay == R.layout.call_stats || iLastDisplay == R.layout.inactive)
			closeDisplay();
		else if (bSearchCon || bSearchUse)
			closeSearch();
		else if (iTab == 0 && sFavouriteLookupKey != null) {
			sFavouriteLookupKey = null;
			FavouriteListFragment.bReturn = true;
		} else if (iTab == 1 && sRecentLookupKey != null) {
			sRecentLookupKey = null;
			RecentListFragment.bReturn = true;
		} else if (iTab == 2 && sContactLookupKey != null) {
			sContactLookupKey = null;
			ContactListFragment.bReturn = true;
		} else if (iTab == 3 && sUsersLookupKey != null) {
			sUsersLookupKey = null;
			UsersListFragment.bReturn = true;
		} else
			moveTaskToBack(true);
		adapter.notifyDataSetChanged();
		return true;
	}

	@Override
	public void onClick(View v) {
		int iId = v.getId();
		// Dial keys always extend the typed number; while any line is not idle the key is also
		// sent as its command number, used as DTMF.
		for (int i = 0; i < KEYS.length; i++)
			if (iId == KEYS[i]) {
				setText(R.id.dial_number, dialText() + DIGITS.charAt(i));
				if (!apps.GetAllStates(-1, SoftphoneDialog.ST_NULL_IDLE))
					sendApi(99, i + 1);	// DTMF during a call
				return;
			}
		// Hold, swap, transfer and conference are sent as commands 100 to 103; the loudspeaker
		// button sends the opposite of the current bLoudspeaker state.
		if (iId == R.id.keypad1 || iId == R.id.btn_keypad) changeDisplay(R.layout.phone_keypada);
		else if (iId == R.id.return1) changeDisplay(R.layout.calling_active);
		else if (iId == R.id.logoXmarks3) startActivity(new Intent(this, ActivityStyledContacts.class));
		else if (iId == R.id.btn_answer) sendApi(98, 1);
		else if (iId == R.id.btn_decline || iId == R.id.btn_hangup) hangUp();
		else if (iId == R.id.btn_ignore) {
			// Ignore runs the app's broadcast receiver directly with ACTION_IGNORE, then returns
			// to the tabs.
			new SoftPhoneApplication.MyBroadcastReceiver().onReceive(this, new Intent("ACTION_IGNORE"));
			changeDisplay(-1);
		} else if (iId == R.id.btn_hold) sendApi(99, 100);
		else if (iId == R.id.btn_swap) sendApi(99, 101);
		else if (iId == R.id.btn_transfer) sendApi(99, 102);
		else if (iId == R.id.btn_conference) sendApi(99, 103);
		else if (iId == R.id.btn_speaker) sendApi(99, bLoudspeaker ? SoftphoneDialog.CMD_HF_OFF : SoftphoneDialog.CMD_HF_ON);
		else if (iId == R.id.btn_mute) {
			// Mute only flips the dialog's flag here; showDisplay then shows the new state on the
			// button.
			SoftphoneDialog.bMuteN = !SoftphoneDialog.bMuteN;
			showDisplay();
		} else if (iId == R.id.btn_close) closeDisplay();
		else if (iId == R.id.btn_call && apps.GetAllStates(-1, SoftphoneDialog.ST_NULL_IDLE)) makeCall(dialText());
		else if (iId == R.id.btn_del && dialText().length() > 0) setText(R.id.dial_number, dialText().substring(0, dialText().length() - 1));
	}

	@Override
	public void onRefresh() {
		// On the chat tab a pull reloads the chat count and list; on other tabs it asks for missed
		// calls and ends the spinner after 3 s whether or not data came.
		if (iPagerPrimaryPosition == 0 && SoftPhoneApplication.bChatSupport) {
			SoftphoneDialog.bLoadChatCount = true;
			SoftphoneDialog.bLoadChat = true;
		} else {
			SoftPhoneApplication.bCheckMissedCalls = true;
			mHandler.postDelayed(() -> {
				SwipeRefreshLayout swipe = findViewById(R.id.swiperefresh);
				if (swipe != null) swipe.setRefreshing(false);
			}, 3000);
		}
	}

	/**
	 * {99, n}: the dialog's doCommand(n) (keys 1-12 become DTMF during a call); {98, 1}: off hook.
	 */
	private void sendApi(int iOp, int iArg) {
		// Both values are narrowed to one byte each; the dialog reads the pair from the buffer.
		commandBuffer.writeCommand(ByteBuffer.wrap(new byte[]{(byte) iOp, (byte) iArg}));
	}

	/**
	 * Key 18 (on hook). Without a state report within 3 s the screen is cleared here.
	 */
	private void hangUp() {
		sendApi(99, 18);
		// A fallback still pending from an earlier hang-up is removed, so only one is scheduled
		// and timerTask20 points at it.
		if (timerTask20 != null) mHandler.removeCallbacks(timerTask20);
		timerTask20 = () -> {
			// When it fires, every line is marked idle and the tabs are shown again.
			timerTask20 = null;
			apps.SetAllStates(-1, SoftphoneDialog.ST_NULL_IDLE);
			changeDisplay(-1);
		};
		mHandler.postDelayed(timerTask20, 3000);
	}

	/**
	 * The digits are keyed on hook, then going off hook makes the PBX dial them. Before
	 * registration the number waits in sDialStr.
	 */
	public void makeCall(String sNumber) {
		// Without registration nothing is sent; the number is only kept in sDialStr.
		if (!SoftphoneDialog.bRegistered) {
			sDialStr = sNumber;
			return;
		}
		// Two bytes per character plus the off-hook pair is the largest size possible. For "12#"
		// the command is 99,1,99,2,99,12,98,1 and iLen ends at 8; characters not in DIGITS, such
		// as '+' or spaces, are skipped.
		byte[] cmd = new byte[2 * sNumber.length() + 2];
		int iLen = 0;
		for (char c : sNumber.toCharArray()) {
			int i = DIGITS.indexOf(c);
			if (i >= 0) {
				cmd[iLen++] = 99;
				cmd[iLen++] = (byte) (i + 1);
			}
		}
		// A number with no dialable character sends nothing, not even off hook.
		if (iLen == 0) return;
		cmd[iLen++] = 98;
		cmd[iLen++] = 1;
		// All keys and the off-hook pair go in one write, so they reach the queue together and in
		// order.
		commandBuffer.writeCommand(ByteBuffer.wrap(Arrays.copyOf(cmd, iLen)));
	}

	public void dialStr(String sNumber) {
		makeCall(sNumber);
	}

	private String dialText() {
		TextView dial = findViewById(R.id.dial_number);
		// The keypad layout may not be inflated; then the typed number counts as empty.
		return dial == null ? "" : dial.getText().toString();
	}

	private void setText(int iId, String sText) {
		TextView view = findViewById(iId);
		if (view != null) view.setText(sText);
	}

	private void closeDisplay() {
		// With every line idle Close returns to the tabs, otherwise to the active-call screen.
		changeDisplay(apps.GetAllStates(-1, SoftphoneDialog.ST_NULL_IDLE) ? -1 : R.layout.call_active);
	}

	/**
	 * -1 shows the tabs; any other layout is shown in place of them.
	 */
	public void changeDisplay(int iLayout) {
		iLastDisplay = iLayout;
		// Safe to call from the dialog's threads: only the field is set here, and the redraw is
		// posted to the UI thread.
		runOnUiThread(timerTask1);
	}

	private void showDisplay() {
		SoftphoneDialog.bUsersChange = false;	// ContactsThread's rebuild is shown: the users list follows the provider
		// The frame is rebuilt only when the wanted layout changed, so frequent refreshes update
		// texts without re-inflating views.
		if (iShownLayout != iLastDisplay) {
			iShownLayout = iLastDisplay;
			FrameLayout frame = findViewById(R.id.displayFrame);
			frame.removeAllViews();
			if (iShownLayout != -1)
				listen(getLayoutInflater().inflate(iShownLayout, frame));
			frame.setVisibility(iShownLayout == -1 ? View.GONE : View.VISIBLE);
			// The call frame and the tab pager are shown alternately, never both.
			viewPager.setVisibility(iShownLayout == -1 ? View.VISIBLE : View.GONE);
		}
		// an idle line with a call on hold shows the held call (the ring screen takes it back)
		int iHeld = apps.GetState(SoftphoneDialog.iCurrentApp) == SoftphoneDialog.ST_NULL_IDLE ? apps.GetAppInState(SoftphoneDialog.iCurrentApp, SoftphoneDialog.ST_HOLD, false) : -1;
		String sName = apps.GetName(iHeld != -1 ? iHeld : SoftphoneDialog.iCurrentApp);
		String sNumber = apps.GetNumber(iHeld != -1 ? iHeld : SoftphoneDialog.iCurrentApp);
		boolean bLcd = iShownLayout == R.layout.inactive;
		setText(R.id.line1, bLcd ? linestr2a : sName != null ? sName : sNumber);
		setText(R.id.line2, bLcd ? linestr2b : sName != null ? sNumber : "");
		setText(R.id.stats_text, "RTP sent " + SoftphoneDialog.iRtpTXDPackets + "\nRTP received " + SoftphoneDialog.iRtpRXDPackets);
		setText(R.id.statusLine, (linestr2a + "  " + linestr2b).trim());
		View speaker = findViewById(R.id.btn_speaker);
		// Speaker and mute buttons are full opacity when on and half opacity when off.
		if (speaker != null) speaker.setAlpha(bLoudspeaker ? 1f : 0.5f);
		View mute = findViewById(R.id.btn_mute);
		if (mute != null) mute.setAlpha(SoftphoneDialog.bMuteN ? 1f : 0.5f);
	}

	private void listen(View v) {
		// Only Button views get the listener; other views are searched for children and skipped.
		if (v instanceof Button)
			v.setOnClickListener(this);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				listen(((ViewGroup) v).getChildAt(i));
	}

	/**
	 * 8 s after a connect: registered means the directory link may start (also when message 7
	 * was not passed on), and lines left marked were not reported again by the PBX, so they are
	 * idle.
	 */
	private void checkVerify() {
		// Registered but still at permission state counts as registered here, the same promotion
		// receiveApiMsg makes for message 7.
		if (iConnectionState == SoftPhoneApplication.cPERMISSION && SoftphoneDialog.bRegistered)
			iConnectionState = SoftPhoneApplication.cREGISTERED;
		boolean bIdled = false;
		// apps.CheckVerify returns one marked line per call and -1 when none is left; each
		// returned line is set idle and bIdled records that one was.
		for (int iApp; (iApp = apps.CheckVerify()) != -1; bIdled = true)
			apps.SetState(iApp, SoftphoneDialog.ST_NULL_IDLE);
		// Returns to the tabs only if something was idled here and no line is busy now.
		if (bIdled && apps.GetAllStates(-1, SoftphoneDialog.ST_NULL_IDLE))
			changeDisplay(-1);
	}

	/**
	 * From the dialog: {3, n} connection message n, {5, n} ring/audio state, {18, len, row, x,
	 * text...} a PBX display line.
	 */
	public void receiveApiMsg(byte[] data, int iLen) {
		// Messages shorter than the type and one argument are ignored.
		if (iLen < 2) return;
		if (data[0] == SoftphoneDialog.CONNECTION_MSG) {
			final int iMsg = data[1];
			// Any connection message other than 7 counts as reconnecting.
			bShowReconnecting = iMsg != 7;
			if (iMsg == 7 && iConnectionState == SoftPhoneApplication.cPERMISSION)
				iConnectionState = SoftPhoneApplication.cREGISTERED;
			runOnUiThread(() -> {
				String[] sStates = getResources().getStringArray(R.array.sp_conn_states);
				// The message number indexes sp_conn_states; a negative or too large number clears
				// the subtitle.
				myToolbar.setSubtitle(iMsg >= 0 && iMsg < sStates.length ? sStates[iMsg] : "");
			});
			return;
		}
		// Text starts at byte 4 and runs to iLen. Example: {18, 2, 4, 0, 'H', 'i'} with iLen 6
		// stores "Hi" in linestr2a; a row other than 4 would fill linestr2b.
		if (data[0] == 18 && iLen > 4) {
			String sLine = new String(data, 4, iLen - 4, StandardCharsets.US_ASCII).trim();
			if (data[2] == 4) linestr2a = sLine;
			else linestr2b = sLine;
		}
		// Every message except connection messages, including ring or audio states and too short
		// display lines, redraws the call screen.
		runOnUiThread(timerTask1);
	}

	public void updateToolbar() {
		// While a search is open the toolbar is left as it is; closeSearch updates it afterwards.
		if (bSearchCon || bSearchUse) return;
		myToolbar.setTitle(SoftPhoneApplication.sTitle);
		ImageView mark = myToolbar.findViewById(R.id.logoXmarks2);
		// The mark shows the DND icon when DND is set, else the forwarding icon, and is hidden
		// when neither is set.
		mark.setImageResource(SoftPhoneApplication.bDND ? R.drawable.dnd : R.drawable.fwd);
		mark.setVisibility(SoftPhoneApplication.bDND || SoftPhoneApplication.bFWD ? View.VISIBLE : View.GONE);
		// The new-chat button is shown only on the chat tab with chat support.
		myToolbar.findViewById(R.id.logoXmarks3).setVisibility(iPagerPrimaryPosition == 0 && SoftPhoneApplication.bChatSupport ?
				View.VISIBLE : View.GONE);
	}

	public void divSettings() { updateToolbar(); }

	public void dnaSettings() { updateToolbar(); }

	public void dobSettings() { updateToolbar(); }

	public void genSettings() { updateToolbar(); }

	public static void setPagerPrimaryPosition(int iPosition) {
		// The toolbar is redrawn only when the primary tab really changes and the activity exists.
		boolean bChanged = iPosition != iPagerPrimaryPosition;
		iPagerPrimaryPosition = iPosition;
		if (bChanged && softphoneActivity != null) softphoneActivity.updateToolbar();
	}

	/**
	 * A list opened or left a details page (iSearch 1: from a searchable list, so the search ends).
	 */
	public static void adapterDataSetChanged(int iSearch) {
		// Lists may call this before the activity exists; then it does nothing.
		if (softphoneActivity == null) return;
		if (iSearch == 1 && (bSearchCon || bSearchUse)) softphoneActivity.closeSearch();
		softphoneActivity.adapter.notifyDataSetChanged();
	}

	public static void setLoudspeaker(boolean bOn) {
		bLoudspeaker = bOn;
		// Posts showDisplay so the speaker button's opacity follows the new state.
		if (softphoneActivity != null) softphoneActivity.runOnUiThread(timerTask1);
	}

	public static String getSpeedDialAuthkey(int iSlot) {
		// Returns null for an empty slot, such as after logout cleared the speed-dial entries.
		return SoftPhoneApplication.getAppContext().getSharedPreferences("speeddial", MODE_PRIVATE).getString("authkey" + iSlot, null);
	}

	/**
	 * The provisioning reply (SoftphoneDialog.sUrl, sUser, sPin) becomes the account; the
	 * connect thread then gets a session token and opens the account page (reloadWebView).
	 */
	public static void addSpeedDial(String sName, String sNumber, String sAuthkey) {
		SoftPhoneApplication app = SoftPhoneApplication.getAppContext();
		if (SoftPhoneApplication.bLog) app.DBG_LOG("addSpeedDial " + sName + " " + sNumber);
		// The auth key always goes to slot 0, replacing any earlier key; the name and number are
		// only logged.
		app.getSharedPreferences("speeddial", MODE_PRIVATE).edit().putString("authkey0", sAuthkey).apply();
		// The account fields come from the dialog's provisioning reply, not from the parameters.
		app.setIpAddr1(SoftphoneDialog.sUrl);
		app.setRegName(SoftphoneDialog.sUser);
		app.setRegPin(SoftphoneDialog.sPin);
	}

	/**
	 * Opens a page of the account in the browser; the first one, after provisioning, lets the
	 * connect thread register with the new account.
	 */
	public void reloadWebView(String sUrl) {
		sessionUrl = sUrl;
		// The first page opened while waiting for provisioning moves the state to logged in.
		if (iConnectionState == SoftPhoneApplication.cREGISTERED_WAITING) iConnectionState = SoftPhoneApplication.cLOGGEDIN;
		try {
			// The browser starts in a new task; without one the error is only logged.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no browser " + e);
		}
	}

	public void reloadAccountSettingsView(String sUrl) {
		reloadWebView(sUrl);
	}

	public void clearRecentAdaptor() {
		// Only the flag is set; the shown list changes on the next updateRecentAdaptor.
		bRecentAdapterCleared = true;
	}

	/**
	 * The lists fetched into recentCalls replace the shown ones, newest first.
	 */
	public void updateRecentAdaptor() {
		bRecentAdapterCleared = false;
		runOnUiThread(() -> {
			try {
				// recentCalls is copied while holding recentsem, which the dialog also uses, so
				// the copy is taken as one whole set.
				SoftphoneDialog.recentsem.acquire();
				recentActCalls.clear();
				recentActCalls.addAll(recentCalls);
				// Newest first: times 100, 300 and 200 become 300, 200, 100.
				Collections.sort(recentActCalls, (a, b) -> Long.compare(b.getlTime(), a.getlTime()));
				SoftphoneDialog.recentsem.release();
			} catch (InterruptedException e) {
				Log.e(TAG, "recent exception");
			}
			// The fragment is told to redraw even when the copy was interrupted.
			RecentListFragment.updateAdaptor();
		});
	}

	/**
	 * New chat data: the unread count (when not -1) goes into the tab title, and into the chat
	 * notification while no screen of the app is in front; the chat list is refilled and an open
	 * conversation reloads.
	 */
	public void flagChatActivity(long lCount) {
		// A count of -1 only refreshes the lists; a real count also updates the notification when
		// no app screen is in front and the service exists.
		if (lCount >= 0 && !bForeground && !SoftPhoneApplication.bChatActive && softphoneActDialog.softphoneSvc != null)
			softphoneActDialog.softphoneSvc.changeChatNotification(lCount);
		runOnUiThread(() -> {
			if (lCount >= 0) ViewPagerAdapter.lChats = lCount;
			adapter.notifyDataSetChanged();
			if (SoftPhoneApplication.bChatSupport) ChatListFragment.updateAdaptor();
		});
		// An open conversation screen is told to reload with an intent carrying no extras.
		toMessages(new Intent());
	}

	public void flagChatConvId(int iConvId) {
		// The conversation screen reloads the conversation with this id.
		toMessages(new Intent().putExtra("updatedConvId", iConvId));
	}

	public void flagChatTyping(int iConvId, String sText) {
		// The conversation screen gets the id and text for the typing indication.
		toMessages(new Intent().putExtra("selectedConvId", iConvId).putExtra("selectedText", sText));
	}

	private void toMessages(Intent intent) {
		// Only while a chat screen is open; SINGLE_TOP hands the intent to that screen instead of
		// stacking a new one.
		if (SoftPhoneApplication.bChatActive)
			runOnUiThread(() -> startActivity(intent.setClass(this, ActivityStyledMessages.class)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)));
	}

	/**
	 * Chat support changed: tab 0 becomes the chat list or the favourites, and chats load as
	 * after a restart.
	 */
	public void restartApp() {
		if (SoftPhoneApplication.bChatSupport) {
			// With chat now supported, the chat count, list and members load again from the start.
			SoftphoneDialog.bLoadChatCount = SoftphoneDialog.bLoadChat = true;
			SoftphoneDialog.iLoadChatMembers = 0;
		}
		adapter.Titles[0] = getString(SoftPhoneApplication.bChatSupport ? R.string.sp_tab_chats : R.string.sp_tab_favourites);
		// Any open favourites details page is closed so tab 0 redraws as its new list.
		sFavouriteLookupKey = null;
		FavouriteListFragment.bReturn = true;
		ViewPagerAdapter.bRefreshFavourites = true;
		adapter.notifyDataSetChanged();
		viewPager.setCurrentItem(SoftPhoneApplication.bChatSupport ? 0 : 1);
		updateToolbar();
	}

	/**
	 * The dialog's threads are stopped while the app is idle in the background; unStopApp or a
	 * push (handleIntent) restarts them.
	 */
	public void stopApp() {
		// Stops only once and only when every line is idle, so an active call is never left
		// without the dialog's threads.
		if (!bStopped && apps.GetAllStates(-1, SoftphoneDialog.ST_NULL_IDLE)) {
			bStopped = true;
			softphoneActDialog.handletimeout();
		}
	}

	public void unStopApp() {
		// Only the flag is cleared; restarting the dialog is left to the caller.
		bStopped = false;
	}

	public void goToFront() {
		// REORDER_TO_FRONT brings the existing screen forward instead of creating another.
		startActivity(new Intent(this, SoftPhoneActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public void restartStream() {
		softphoneActDialog.DOrestartStream();
	}

	public void setVolControlStream(int iStream) {
		setVolumeControlStream(iStream);
	}

	/**
	 * Type 2 screen, 3 ring, 4 call: the screen is woken and kept on, with the CPU, until the
	 * dialog's wakeWl_release.
	 */
	public synchronized void wakeWl_acquire(int iType) {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// Each lock is created and taken only while its field is null, so repeated calls do not
		// stack locks; synchronized keeps two threads from both creating one.
		if (wakeWl == null) {
			wakeWl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "softphone:screen");
			wakeWl.acquire();
		}
		if (wake2Wl == null) {
			wake2Wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "softphone:cpu");
			wake2Wl.acquire();
		}
		// The type only rises, for example 2 then 4 then 3 leaves 4; the count is raised to at
		// least 15.
		if (iType > wakeWlType) wakeWlType = iType;
		if (wakeWlCount < 15) wakeWlCount = 15;
		// Ring and call types also show the screen over the lock screen.
		if (iType >= 3) breakKeyguard(1);
	}

	/**
	 * 1 shows this screen over the lock screen and turns the screen on; 0 undoes it.
	 */
	public void breakKeyguard(int iBreak) {
		// bUnlocked is set on the calling thread at once; the window flags change later on the UI
		// thread.
		if (iBreak != 0) bUnlocked = true;
		runOnUiThread(() -> {
			int iFlags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
			if (iBreak != 0) getWindow().addFlags(iFlags);
			else getWindow().clearFlags(iFlags);
		});
	}
}
