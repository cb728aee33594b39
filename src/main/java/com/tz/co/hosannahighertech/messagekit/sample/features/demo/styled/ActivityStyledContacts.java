package com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled;

import Helper.ChatEdit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.amibacom.phone.R;
import com.elronix.softphonelib.SelectionFragment;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.DemoMessagesActivity;

import dialog.SoftphoneDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * Contact picker for a new chat. It reads and clears the selection lists shared through
 * SoftphoneDialog under contactsem, then hands the resulting participant lists to ChatEdit.
 */
public class ActivityStyledContacts extends DemoMessagesActivity {

    /*** Class Debug TAG  ***/
    private static final String TAG = "ActivityStyledContacts";
    // Prefix of a device id in the chat devices list
    private static final String DEV_PREFIX = "D_";
    //CHAT
    private static boolean bKeyboardOpened = false;
    /**
     * Static, so it is shared across instances and outlives this activity.
     */
    private static EditText mSearchEt;

    ///////////////
    // PUBLIC METHODS
    ///////////////
    /*** ON CREATE METHOD
     * Description: Create the activity
     * @param savedInstanceState The Save Instance State
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already true while the base class initialises.
        SoftPhoneApplication.bChatActive = true;
        super.onCreate(savedInstanceState);
        if (SoftPhoneApplication.bLog) {
            Log.e(TAG, "onCreate");
        }
        // With no chat messages, the method returns before setContentView, so no layout, listeners
        // or selection reset are set up.
        if (SoftPhoneApplication.chatMsgs == null) {
            Log.e(TAG, "CHAT is NULL");
            return;
        }

        setContentView(R.layout.activity_styled_contacts);

        // Clears the selection under contactsem so a fresh picker starts with nothing selected.
        // internalContactSelected is indexed in parallel with internalContactIdx.
        try {
            //Acquire mutually-excusive lock on contacts variables
            SoftphoneDialog.contactsem.acquire();


            //Reset contacts selections
            for (int i = 0; SoftphoneDialog.internalContactIdx != null && i < SoftphoneDialog.internalContactIdx.size(); i++) {
                // Selection flags are the strings "0" and "1", compared with equals elsewhere.
                SoftphoneDialog.internalContactSelected.set(i, "0");
            }

            //Release lock on contacts variables
            SoftphoneDialog.contactsem.release();

        } catch (InterruptedException ex) {
            Log.e("REC", "RecSema exception");
        }

        // No conversation is current until the user confirms a selection.
        ChatEdit.ResetCurrentConvId();

        // Clicks on this button fall into the default branch of onClick, which builds the chat.
        SelectionFragment.bView = findViewById(R.id.newmsg2);
        SelectionFragment.bView.setOnClickListener(this::onClick);
        SelectionFragment.bView.setVisibility(View.GONE);

        Toolbar toolbar = findViewById(R.id.contacts_toolbar);
        TextView tv = findViewById(R.id.toolbar_title);
        tv.setText(R.string.newchat);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back_arrow);
        toolbar.setNavigationOnClickListener(this::onClick);
        ActionBar bar = Objects.requireNonNull(getSupportActionBar());
        bar.setDisplayShowCustomEnabled(true);
        bar.setCustomView(R.layout.chatsearch_icon);
        ImageButton ibSearch = findViewById(R.id.btn_search);
        if (ibSearch != null) {
            ibSearch.setOnClickListener(this::onClick);
        }


        final View rootView = findViewById(R.id.mainLayout);
        if (rootView != null) {
            // The keyboard is taken as open when the visible frame ends more than 15% of the root
            // height above the bottom. For example, a 2000 px root with r.bottom at 1200 leaves
            // 800 px, which is above 300, so it counts as open.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View rootView = findViewById(R.id.mainLayout);
                    if (rootView != null) {
                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);

                        int screenHeight = rootView.getRootView().getHeight();
                        int keypadHeight = screenHeight - r.bottom;

                        if (keypadHeight > screenHeight * 0.15) {
                            bKeyboardOpened = true;
                        } else {
                            bKeyboardOpened = false;
                        }
                    }
                }
            });
        }


        // setStatusBarColor and the bar-background flag require API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setStatusBarColor(getResources().getColor(R.color.color_primary_dark));
            // Applied from API 24 on, since the test is strictly greater than 23.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        }


    }


    @Override
    public void onStart() {
        SoftPhoneApplication.bChatActive = true;
        super.onStart();
        if (SoftPhoneApplication.bLog) {
            Log.e(TAG, "onStart " + SoftPhoneApplication.bChatActive);
        }
    }

    /*** ON CREATE OPTIONSMENU METHOD
     * Description: Inflate the menu; this adds items to the action bar if it is present
     * @param menu The chat-actions menu.
     * @return true if options menu is created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.chat_actions_menu, menu);
        onSelectionChanged(0);
        return true;
    }

    /*** ON CLICK METHOD
     * Description: Handles the click event.
     * @param v The View
     */
    public void onClick(View v) {
        // The toolbar navigation button has no id, so getId() returns View.NO_ID, which is -1.
        switch (v.getId()) {
            // Toolbar navigation button (no id)
            case View.NO_ID:
                finish();
                break;

            // Restores the title and back arrow, swaps the search icon back in and clears the name
            // filter by passing null.
            case R.id.btn_back:
                Toolbar toolbar = findViewById(R.id.contacts_toolbar);
                toolbar.setTitle(R.string.newchat);
                toolbar.setNavigationIcon(R.drawable.back_arrow);
                closeSearchBar();
                updateSelection(null);
                TextView tv = findViewById(R.id.toolbar_title);
                tv.setText(R.string.newchat);
                break;

            // Clears the title and navigation icon so the search bar takes the toolbar.
            case R.id.btn_search:
                toolbar = findViewById(R.id.contacts_toolbar);
                toolbar.setTitle("");
                toolbar.setNavigationIcon(null);
                openSearchBar("");
                tv = findViewById(R.id.toolbar_title);
                tv.setText("");
                break;

            // Any other clicked view, such as the new-message button, turns the current contact
            // selection into a chat. Each branch releases contactsem exactly once before leaving.
            // If acquire is interrupted, nothing is held, so nothing is released.
            default:
                try {

                    //Acquire mutually-excusive lock on contacts variables
                    SoftphoneDialog.contactsem.acquire();

                    if (SoftphoneDialog.internalContactIdx != null) {
                        ArrayList<Integer> groupsIDx = new ArrayList<>();


                        //Loop through the contacts and extract the required groups
                        boolean bgroup = false;
                        // Walks the parallel contact lists. Selected flags are cleared as they are
                        // consumed, so a second click finds nothing selected. Unselected contacts
                        // of type "2" are also collected, but they never set bgroup, so on their
                        // own they do not produce a chat.
                        for (int i = 0; i < SoftphoneDialog.internalContactIdx.size(); i++) {

                            //If contact is selected get all group idx and all the devices for secretary type devices into one list
                            if (SoftphoneDialog.internalContactSelected.get(i).equals("1")) {

                                //Create unselect the selection for future references
                                SoftphoneDialog.internalContactSelected.set(i, "0");

                                //If contact is group
                                if (SoftphoneDialog.internalContactType.get(i).equals("3")) {

                                    //Insert unique index
                                    int y = 0;
                                    // This linear scan keeps groupsIDx free of duplicates. The
                                    // same pattern is used for every insertion below.
                                    while (y < groupsIDx.size() && !groupsIDx.get(y).equals(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(i)))) {
                                        y++;
                                    }

                                    //If not exists add to the group list
                                    if (y == groupsIDx.size()) {
                                        groupsIDx.add(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(i)));
                                        bgroup = true;
                                    }
                                }

                                //If contact is speed-dial or personal speedial add the devices associated to the group list uniquely
                                else if (SoftphoneDialog.internalContactType.get(i).equals("4") || SoftphoneDialog.internalContactType.get(i).equals("5")) {

                                    //Get the index of the speed dial
                                    int spIdx = Integer.parseInt(SoftphoneDialog.internalContactIdx.get(i));

                                    //If speed-dial group
                                    if (spIdx >= SoftphoneDialog.maxPhoneDeviceID && spIdx < SoftphoneDialog.maxPhoneDeviceID + SoftphoneDialog.numberOfGroups) {

                                        //Loop through all phone groups
                                        for (int g = 0; g < SoftPhoneActivity.grpmembers.size(); g++) {

                                            //If right group index
                                            if (SoftPhoneActivity.grpmembers.get(g).getIdx() == Integer.parseInt(SoftphoneDialog.internalContactIdx.get(i))) {

                                                //Get size of group members
                                                int size = SoftPhoneActivity.grpmembers.get(g).getSize();

                                                //Insert the devices uniquely
                                                for (int j = 0; j < size; j++) {

                                                    //Insert unique index
                                                    int x = 0;
                                                    // Members are expanded only for speed-dial indexes
                                                    // in the range [maxPhoneDeviceID, maxPhoneDeviceID +
                                                    // numberOfGroups). For example, with 100 and 5, only
                                                    // indexes 100 to 104 add devices. Other speed dials
                                                    // add nothing.
                                                    while (x < groupsIDx.size() && !groupsIDx.get(x).equals(Integer.parseInt(SoftPhoneActivity.grpmembers.get(g).getDevice(j)))) {
                                                        x++;
                                                    }

                                                    //If not exists add to the group list
                                                    if (x == groupsIDx.size()) {
                                                        groupsIDx.add(Integer.parseInt(SoftPhoneActivity.grpmembers.get(g).getDevice(j)));
                                                        bgroup = true;
                                                    }
                                                }
                                                // Only the first group with a matching idx is
                                                // expanded.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            //Add all relevant devices for secretaries chat
                            else if (SoftphoneDialog.internalContactType.get(i).equals("2")) {

                                //Insert unique index
                                int x = 0;
                                // This branch belongs to the unselected-contact check above, so
                                // every unselected type "2" contact is added.
                                while (x < groupsIDx.size() && !groupsIDx.get(x).equals(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(i)))) {
                                    x++;
                                }

                                //If not exists add to the group list
                                if (x == groupsIDx.size()) {
                                    groupsIDx.add(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(i)));
                                }
                            }
                        }

                        //Sort the group idx
                        Collections.sort(groupsIDx);

                        //Create chat group if there is a group selected only
                        String sCreateGroupId = "";
                        String sCreateGroupNames = "";
                        String sCreateGroupChatName = "";
                        String sCreateGroupChatAdmin = "";

                        // spgidx must be a decimal integer string, otherwise parseInt throws
                        // NumberFormatException.
                        int currUserId = Integer.parseInt(SoftPhoneApplication.spgidx);
                        if (bgroup && groupsIDx.size() >= 1) {

                            //Construct the chat devs parameter from the group list
                            for (int x = 0; x < groupsIDx.size(); x++) {

                                //Append if not current user
                                if (groupsIDx.get(x) != currUserId) {
                                    //Construct the devs
                                    if (sCreateGroupId.length() > 0) {
                                        // Devices are comma-joined with the D_ prefix. The current
                                        // user is skipped here and appended last. For example,
                                        // groupsIDx [12, 30, 45] with current user 30 gives devs
                                        // "D_12,D_45,D_30" and admins "0,0,1".
                                        sCreateGroupId += "," + DEV_PREFIX + groupsIDx.get(x);
                                    } else {
                                        sCreateGroupId += DEV_PREFIX + groupsIDx.get(x);
                                    }

                                    //Construct the chat other user's name
                                    for (int y = 0; y < SoftphoneDialog.internalContactIdx.size(); y++) {
                                        //If the matching contact
                                        if (SoftphoneDialog.internalContactIdx.get(y).equals(String.valueOf(groupsIDx.get(x)))) {

                                            //Insert the other user names and chat names constructs
                                            if (!SoftphoneDialog.internalContactIdx.get(y).equals(SoftPhoneApplication.spgidx)) {

                                                //If there are more than a name, else set the name
                                                if (sCreateGroupNames.length() > 0) {
                                                    // A name and a ",0" admin entry are added only when
                                                    // the device is found in the contact list. Names
                                                    // carry "(extn)" and use ", " separators, while the
                                                    // chat name holds bare names.
                                                    sCreateGroupNames += ", " + SoftphoneDialog.internalContactNames.get(y) + " (" + SoftphoneDialog.internalContactExtns.get(y) + ")";
                                                    sCreateGroupChatName += ", " + SoftphoneDialog.internalContactNames.get(y);

                                                    //Set if the user is first as admin
                                                    sCreateGroupChatAdmin += ",0";
                                                } else {
                                                    sCreateGroupNames += SoftphoneDialog.internalContactNames.get(y) + " (" + SoftphoneDialog.internalContactExtns.get(y) + ")";
                                                    sCreateGroupChatName += SoftphoneDialog.internalContactNames.get(y);

                                                    //Set if the user is first as admin
                                                    sCreateGroupChatAdmin = "0";
                                                }
                                            }
                                            // The first contact with a matching index wins.
                                            break;
                                        }
                                    }
                                }
                            }

                            //Create the post str with the users names and ids and also add current user as last admin
                            sCreateGroupId += "," + DEV_PREFIX + SoftPhoneApplication.spgidx;
                            // The current user's name is joined with a bare "," and gets the only
                            // "1" admin flag. The chat name never includes the current user.
                            sCreateGroupNames += "," + SoftPhoneApplication.sMyName;
                            sCreateGroupChatAdmin += ",1";
                        }

                        //Reset if chat group is empty
                        if (sCreateGroupNames.length() > 0) {

                            //Set the adhoc, create group and chat details
                            ChatEdit.SetNewCurrentConvId();
                            ChatEdit.SetCurrentDevs(sCreateGroupId);
                            ChatEdit.SetCurrentNames(sCreateGroupNames);
                            ChatEdit.SetCurrentChatName(sCreateGroupChatName);
                            ChatEdit.SetCurrentAdhoc("0");
                            ChatEdit.SetCurrentAdmins(sCreateGroupChatAdmin);

                            //Set and load curr chat details
                            boolean bLoadChatDetails;
                            // The dialogs layout is set only when ChatEdit reports the chat
                            // details as loaded. The screen is finished either way.
                            if (ChatEdit.GetCurrentChatDetails()) {
                                bLoadChatDetails = true;
                            } else {
                                bLoadChatDetails = false;
                            }

                            //If should be loaded
                            if (bLoadChatDetails) {
                                setContentView(R.layout.activity_styled_dialogs);
                            }

                            //Release lock  on Contacts list
                            SoftphoneDialog.contactsem.release();

                            //Finish contacts
                            finish();
                            return;
                        } else {
                            //Reset conversation id for empty group
                            ChatEdit.ResetCurrentConvId();

                            //Release lock  on Contacts list
                            SoftphoneDialog.contactsem.release();
                            return;
                        }
                    } else {

                        //Release lock  on Contacts list
                        SoftphoneDialog.contactsem.release();
                    }
                } catch (InterruptedException ex) {
                    // After an interrupted wait, the conversation id is reset below and the screen
                    // stays open.
                    Log.e("STY", "Sema exception");
                }
                //Reset conversation id for empty group
                ChatEdit.ResetCurrentConvId();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (SoftPhoneApplication.bLog) {
            Log.e(TAG, "onDestroy");
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // bLoadChat0 is raised only when handletimein returns true.
        if (SoftPhoneActivity.softphoneActDialog != null) {
            if (SoftPhoneActivity.softphoneActDialog.handletimein()) {
                SoftphoneDialog.bLoadChat0 = true;
            }
        }
        if (SoftPhoneApplication.bLog) {
            Log.e(TAG, "onRestart ConAct");
        }
    }

    /**
     * Starts a chat straight from an intent carrying selectedDevIdx. The contact with that index
     * is treated as if it were selected.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        if (extras.containsKey("selectedDevIdx")) {

            // If the extra is absent, this is null and equals never matches it, so only the
            // selected flags count.
            String newChatId = intent.getStringExtra("selectedDevIdx");
            // Passed to ChatEdit as is, even when null.
            String newChatAdhoc = intent.getStringExtra("selectedAdhoc");

            //Set content view
            setContentView(R.layout.activity_styled_dialogs);

            try {

                //Acquire mutually-excusive lock on contacts variables
                SoftphoneDialog.contactsem.acquire();

                if (SoftphoneDialog.internalContactIdx != null) {
                    ArrayList<Integer> groupsIDx = new ArrayList<>();

                    //Loop through the contacts and extract the required groups
                    for (int i = 0; i < SoftphoneDialog.internalContactIdx.size(); i++) {

                        //If contact is selected or clicked for init conversation get all group idx and all the devices for secretary type devices into one list
                        //And exclude self
                        if (!SoftphoneDialog.internalContactIdx.get(i).equals(newChatId) && !SoftphoneDialog.internalContactSelected.get(i).equals("1")) {

                            //Add all relevant devices for secretaries chat
                            if (SoftphoneDialog.internalContactType.get(i).equals("2")) {

                                //Insert unique index
                                int x = 0;
                                // This branch is for contacts that are neither the requested one
                                // nor selected. Only those of type "2" contribute.
                                while (x < groupsIDx.size() && !groupsIDx.get(x).equals(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(i)))) {
                                    x++;
                                }

                                //If not exists add to the group list
                                if (x == groupsIDx.size()) {
                                    groupsIDx.add(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(i)));
                                }
                            }
                            //If contact is selected get all group idx and all the devices for secretary type devices into one list
                        } else {

                            //Create unselect the selection for future references
                            SoftphoneDialog.internalContactSelected.set(i, "0");

                            //If contact is group
                            if (SoftphoneDialog.internalContactType.get(i).equals("3")) {

                                //Insert unique index
                                int y = 0;
                                while (y < groupsIDx.size() && !groupsIDx.get(y).equals(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(i)))) {
                                    y++;
                                }

                                //If not exists add to the group list
                                if (y == groupsIDx.size()) {
                                    groupsIDx.add(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(i)));
                                }
                            }

                            //If contact is speed-dial or personal speedial add the devices associated to the group list uniquely
                            else if (SoftphoneDialog.internalContactType.get(i).equals("4") || SoftphoneDialog.internalContactType.get(i).equals("5")) {

                                //Get the index of the speed dial
                                int spIdx = Integer.parseInt(SoftphoneDialog.internalContactIdx.get(i));

                                //If speed-dial group
                                if (spIdx >= SoftphoneDialog.maxPhoneDeviceID && spIdx < SoftphoneDialog.maxPhoneDeviceID + SoftphoneDialog.numberOfGroups) {

                                    //Loop through all phone groups
                                    for (int g = 0; g < SoftPhoneActivity.grpmembers.size(); g++) {

                                        //If right group index
                                        if (SoftPhoneActivity.grpmembers.get(g).getIdx() == Integer.parseInt(SoftphoneDialog.internalContactIdx.get(i))) {

                                            //Get size of group members
                                            int size = SoftPhoneActivity.grpmembers.get(g).getSize();

                                            //Insert the devices uniquely
                                            for (int j = 0; j < size; j++) {

                                                //Insert unique index
                                                int x = 0;
                                                while (x < groupsIDx.size() && !groupsIDx.get(x).equals(Integer.parseInt(SoftPhoneActivity.grpmembers.get(g).getDevice(j)))) {
                                                    x++;
                                                }

                                                //If not exists add to the group list
                                                if (x == groupsIDx.size()) {
                                                    groupsIDx.add(Integer.parseInt(SoftPhoneActivity.grpmembers.get(g).getDevice(j)));
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }

                        }
                    }

                    //Sort the group idx
                    Collections.sort(groupsIDx);

                    //Create chat group if there is a group selected only
                    String sCreateGroupId = "";
                    String sCreateGroupNames = "";
                    String sCreateGroupChatName = "";
                    String sCreateGroupChatAdmin = "";

                    //Create chat group if there is a group selected only
                    int currUserId = Integer.parseInt(SoftPhoneApplication.spgidx);
                    // Unlike onClick, there is no bgroup requirement here, so secretary devices
                    // alone are enough to build the participant lists.
                    if (groupsIDx.size() >= 1) {

                        //Construct the chat devs parameter from the group list
                        for (int x = 0; x < groupsIDx.size(); x++) {

                            //Append if not current user
                            if (groupsIDx.get(x) != currUserId) {
                                //Construct the devs
                                if (sCreateGroupId.length() > 0) {
                                    sCreateGroupId += "," + DEV_PREFIX + groupsIDx.get(x);
                                } else {
                                    sCreateGroupId += DEV_PREFIX + groupsIDx.get(x);
                                }

                                //Construct the chat other user's name
                                for (int y = 0; y < SoftphoneDialog.internalContactIdx.size(); y++) {
                                    //If the matching contact
                                    if (SoftphoneDialog.internalContactIdx.get(y).equals(String.valueOf(groupsIDx.get(x)))) {

                                        //Insert the other user names and chat names constructs
                                        if (!SoftphoneDialog.internalContactIdx.get(y).equals(SoftPhoneApplication.spgidx)) {

                                            //If there are more than a name, else set the name
                                            if (sCreateGroupNames.length() > 0) {
                                                // Names here carry no extension, unlike the click
                                                // path.
                                                sCreateGroupNames += ", " + SoftphoneDialog.internalContactNames.get(y);
                                                sCreateGroupChatName += ", " + SoftphoneDialog.internalContactNames.get(y);

                                                //Set if the user is first as admin
                                                sCreateGroupChatAdmin += ",0";
                                            } else {
                                                sCreateGroupNames += SoftphoneDialog.internalContactNames.get(y);
                                                sCreateGroupChatName += SoftphoneDialog.internalContactNames.get(y);

                                                //Set if the user is first as admin
                                                sCreateGroupChatAdmin = "0";
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        //Create the post str with the users names and ids and also add current user as last admin
                        sCreateGroupId += "," + DEV_PREFIX + SoftPhoneApplication.spgidx;
                        sCreateGroupNames += "," + SoftPhoneApplication.sMyName;
                        sCreateGroupChatAdmin += ",1";
                    }

                    //Set the adhoc, create group and chat details
                    ChatEdit.SetNewCurrentConvId();
                    // Conversation state is set even when groupsIDx is empty, leaving empty devs,
                    // names and admins.
                    ChatEdit.SetCurrentDevs(sCreateGroupId);
                    ChatEdit.SetCurrentNames(sCreateGroupNames);
                    ChatEdit.SetCurrentChatName(sCreateGroupChatName);
                    // Adhoc comes from the intent rather than the fixed "0" used on click.
                    ChatEdit.SetCurrentAdhoc(newChatAdhoc);
                    ChatEdit.SetCurrentAdmins(sCreateGroupChatAdmin);

                    //Release lock  on Contacts list
                    SoftphoneDialog.contactsem.release();

                    //Finish contacts
                    finish();
                    // Returning here skips the reset below. That reset only runs for a null
                    // contact list or an interrupted wait.
                    return;
                } else {
                    //Reset conversation id for empty group
                    ChatEdit.ResetCurrentConvId();

                    //Release lock  on Contacts list
                    SoftphoneDialog.contactsem.release();
                }
            } catch (InterruptedException ex) {
                Log.e("STY", "Sema exception");
            }
            //Reset conversation id for empty group
            ChatEdit.ResetCurrentConvId();
            //Finish contacts
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) {
            Log.e(TAG, "onWindowFocusChanged " + hasFocus);
        }
        super.onWindowFocusChanged(hasFocus);
        SoftPhoneApplication.bContactsFocus = hasFocus;
        // Gaining focus sets the heartbeat count to 15 and unlocks it, while losing focus sets it
        // to 3 and locks it.
        if (hasFocus) {
            SoftphoneDialog.iHeartBeatCount = 15;
            SoftphoneDialog.bHeartBeatLock = false;
            // While the PBX socket is down, regaining focus requests a reconnect and marks the app
            // as pinged alive.
            if (!SoftphoneDialog.bPbxSocketConnected) {
                //Set retry flag and mark as pinged alive
                SoftphoneDialog.bRetryConnection = true;
                SoftPhoneApplication.bPingedAlive = true;
            }
        } else {
            SoftphoneDialog.iHeartBeatCount = 3;
            SoftphoneDialog.bHeartBeatLock = true;
        }
    }

    //////////////////
    // Private methods
    //////////////////
    private void openSearchBar(String query) {
        // The custom view is replaced, so the search field and back button come from the newly
        // inflated view and need their listeners attached each time.
        ActionBar bar = Objects.requireNonNull(getSupportActionBar());
        bar.setDisplayShowCustomEnabled(true);
        bar.setCustomView(R.layout.chatsearch_bar);
        View view = bar.getCustomView();
        mSearchEt = view.findViewById(R.id.etSearch);
        mSearchEt.addTextChangedListener(new SearchWatcher());
        // Text is set after the watcher is attached, so the initial query also goes through
        // updateSelection.
        mSearchEt.setText(query);
        mSearchEt.requestFocus();

        ImageButton imageButton = view.findViewById(R.id.btn_back);
        imageButton.setOnClickListener(this::onClick);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state rather than forcing it open.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void closeSearchBar() {
        ActionBar bar = getSupportActionBar();
        bar.setCustomView(R.layout.chatsearch_icon);
        // After swapping the layout back, btn_search is a new view, so its listener must be set
        // again.
        ImageButton actionImgButton = findViewById(R.id.btn_search);
        actionImgButton.setOnClickListener(this::onClick);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when the layout listener saw it open. The flag is cleared,
        // so a repeated close does nothing.
        if (bKeyboardOpened) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
            if (mSearchEt != null) {
                imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
            }
            bKeyboardOpened = false;
        }
    }

    private class SearchWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String sName = s.toString();
            if (sName != null) {
                Log.e(TAG, "afterTextChanged " + sName);
                // Every text change replaces the selection fragment.
                updateSelection(sName);
            }
        }
    }

    // Update fragment with currently selected contact name.
    private void updateSelection(String sName) {
        // The name goes to SelectionFragment before the fragment is replaced. Null is passed when
        // the search bar closes.
        SelectionFragment.jumpToName(sName);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replacing by class creates a new SelectionFragment on each call. runOnUiThread
                // runs this at once when already on the UI thread.
                getSupportFragmentManager()
                        .beginTransaction()
                        .setReorderingAllowed(true)
                        .replace(R.id.fragment_container_view, SelectionFragment.class, null)
                        .commit();
            }
        });
    }
}
