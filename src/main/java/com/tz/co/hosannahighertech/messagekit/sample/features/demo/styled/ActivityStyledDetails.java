/*
 * Shows a group chat's details (name, description, number and each member's admin flag) for
 * editing, and lets the user pick an image. It reads starting values from the static ChatEdit
 * state and writes the edited values back to it on submit. onCreate fills the views and builds
 * index-aligned member and admin lists, which are handed to ChatMembersAdapter. Submit checks the
 * name, turns the adapter's checkbox map into an admin string, and, for an existing conversation,
 * updates its entry in the shared SoftPhoneApplication.chatConvs while holding
 * SoftphoneDialog.chatsem. Lifecycle and focus callbacks set static flags on SoftPhoneApplication
 * and SoftphoneDialog.
 */
package com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled;

import Helper.ChatEdit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amibacom.phone.R;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.DemoMessagesActivity;

import dialog.SoftphoneDialog;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivityStyledDetails extends DemoMessagesActivity {
	private static final String TAG = "ActivityStyledDetails";
	protected EditText chatNameInputEditText, chatDescriptionInput,chatNumberInput;
	protected ImageButton btn_Submit,btn_uploadGroupChatImage;
	protected Uri groupChatImage;
	
	/**
	 * Parallel to mChatAdmins: entry i of each describes the same member, and AssignAdmins relies
	 * on that pairing.
	 */
	private ArrayList<String> mChatMembers;
	private ArrayList<String> mChatAdmins;
	private RecyclerView mRecyclerView;
	private ActivityResultLauncher<Intent> selectPhotoActivityResultLauncher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already raised while the base activity
		// initialises.
		SoftPhoneApplication.bChatActive=true;
		
	    super.onCreate(savedInstanceState);
		if (SoftPhoneApplication.bLog) Log.e(TAG, "onCreate"); 
	    // With no message thread the layout is never set, so every view field stays null (back checks for this).
	    if (SoftPhoneApplication.chatMsgs==null) {		//no messages thread -> no chat's
			Log.e(TAG, "CHAT is NULL"); 
	    	return;
	    }
	    
	    setContentView(R.layout.activity_styled_chat_details);
		mRecyclerView = findViewById(R.id.cardRow);
		//----------------------------------------------------
		chatNameInputEditText = findViewById(R.id.chatNameList);
		if (chatNameInputEditText !=null) {
			// An existing conversation shows its name as editable text; a new one shows it only as
			// a hint, and submit falls back to that hint when the field is left empty.
			if (ChatEdit.IsCurrentConvIdSet()) {
				chatNameInputEditText.setHint("");
				chatNameInputEditText.setText(ChatEdit.GetCurrentChatName());
			}
			else {
				chatNameInputEditText.setText("");
				chatNameInputEditText.setHint(ChatEdit.GetCurrentChatName());
			}
		}

		// Splits the comma lists and drops whitespace around each comma, so "a , b" gives [a, b];
		// an empty string still yields one empty entry. The admin list needs at least as many
		// entries as the member list, because AssignAdmins reads it by the same index.
		mChatMembers = new ArrayList<>(Arrays.asList(ChatEdit.GetCurrentNames().trim().split("\\s*,\\s*")));
		mChatAdmins = new ArrayList<>(Arrays.asList(ChatEdit.GetCurrentAdmins().trim().split("\\s*,\\s*")));

		btn_uploadGroupChatImage = findViewById(R.id.btn_upload_chat_image);
		btn_uploadGroupChatImage.setOnClickListener(this::onSelectGroupImageButtonClick);

		// Must run after both lists exist, since the adapter receives these same list instances.
		declareRecyclerViewer();

		btn_Submit = findViewById(R.id.btn_okay);
		if (btn_Submit !=null) {
			btn_Submit.setOnClickListener(this::onSubmitButtonClick);
		}

		// Registered inside onCreate because AndroidX requires launchers to be registered before
		// the activity is started; a picked image's URI is kept only when the result is OK and
		// carries data.
		selectPhotoActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						if (result.getResultCode() == Activity.RESULT_OK) {
							// There are no request codes
							Intent data = result.getData();
							if (data != null)
								groupChatImage = data.getData();
						}
					}
				});


		chatDescriptionInput = findViewById(R.id.chat_description);
		// Fields are prefilled only for non-empty values, so an empty stored value leaves the
		// layout's default text in place.
		if (!ChatEdit.GetChatDescription().isEmpty()) {
			chatDescriptionInput.setText(ChatEdit.GetChatDescription());
		}

		chatNumberInput = findViewById(R.id.chat_number);
		if (!ChatEdit.GetChatNumber().isEmpty()) {
			chatNumberInput.setText(ChatEdit.GetChatNumber());
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(R.color.color_primary_dark));


			// Above M means API 24 or later.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
				window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			}
		}
	}
	
	/**
	 * Opens a content picker limited to image types; the chosen URI arrives in the callback
	 * registered in onCreate.
	 */
	public void onSelectGroupImageButtonClick(View view) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		selectPhotoActivityResultLauncher.launch(intent);
	}

	

	private void declareRecyclerViewer()
	{
		mRecyclerView.setHasFixedSize(false);
		LinearLayoutManager linearLayoutManager;
		linearLayoutManager = new LinearLayoutManager(this);

		// The adapter keeps the admin checkbox state in its static isAdminCheckedMap, which
		// AssignAdmins reads back on submit.
		final ChatMembersAdapter chatMembersAdapter = new ChatMembersAdapter(mChatMembers,
				mChatAdmins, getApplicationContext(), "ActivityStyledDetails");
	
		mRecyclerView.setLayoutManager(linearLayoutManager);
		mRecyclerView.setAdapter(chatMembersAdapter);
	}

	public void onSubmitButtonClick(View view) {
			if (chatNameInputEditText == null) {
				if (SoftPhoneApplication.bLog) Log.e(TAG, "No chatname id found");
				return;
			}

			//get chatName, from edit textbox -> if no text, read from hint
			String tname = chatNameInputEditText.getText().toString().trim();
			if (tname.length() == 0) {
				tname = chatNameInputEditText.getHint().toString().trim();
			}

			// Two checks come before anything is saved: the name must be non-empty, and at least
			// one member must remain an admin.
			if (tname.length() == 0) {
				Toast.makeText(this, SoftPhoneApplication.getAppContext().
								getString(R.string.name_error),
						Toast.LENGTH_LONG).show();
			} else if (!AssignAdmins()) {
					Toast.makeText(this, SoftPhoneApplication.getAppContext().
									getString(R.string.admin_error),
							Toast.LENGTH_LONG).show();
			} else {
				ChatEdit.SetCurrentChatName(tname);

				ChatEdit.SetChatDescription(chatDescriptionInput.getText().toString());
				if (chatNumberInput != null)
					ChatEdit.SetChatNumber(chatNumberInput.getText().toString());

				//initiate update procedure if renaming group chat
				ChatEdit.SetCurrentChatDetails(true);
				// Only an existing conversation is patched in place; it is marked for update and
				// bSendChat is raised, so the change is sent on.
				if (ChatEdit.IsCurrentConvIdSet()) {
					try {
						//lock
						SoftphoneDialog.chatsem.acquire();
						for (int i = 0; i < SoftPhoneApplication.chatConvs.size(); i++) {
							if (SoftPhoneApplication.chatConvs.get(i).getConvId() == ChatEdit.GetCurrentConvId()) {
								SoftPhoneApplication.chatConvs.get(i).setTName(tname);
								SoftPhoneApplication.chatConvs.get(i).setMembersAdmin(ChatEdit.GetCurrentAdmins());
								SoftPhoneApplication.chatConvs.get(i).setDescription(ChatEdit.GetChatDescription());
								SoftPhoneApplication.chatConvs.get(i).setNumber(ChatEdit.GetChatNumber());
								SoftPhoneApplication.chatConvs.get(i).setUpdate(true);
								SoftphoneDialog.bSendChat = true;
								break;
							}
						}

						//unlock
						SoftphoneDialog.chatsem.release();
					} catch (InterruptedException e) {
						// If acquiring the semaphore is interrupted, the conversation list is left
						// untouched, but the activity still finishes below.
						Log.e("ActivityStyledDetails", "Chat exception");
					}
				}
				//now go back to previous page
				finish();
			}
	}

	/**
	 * Builds a comma-separated flag string in member order. The phone key is the text before "(",
	 * trimmed. A member with a checkbox entry gets "1" or "0"; any other member keeps its original
	 * admin value. Example: members [100 (Ann), 200], admins [0, 1], map {100: true} gives "1,1".
	 * It returns true and stores the string only if some flag contains "1".
	 */
	private boolean AssignAdmins(){
    	boolean ret = false;
		if (mChatMembers != null) {
			String adminStatus = "";
			for (int i = 0; i < mChatMembers.size(); i++) {
				String cur = mChatMembers.get(i);
				String isAdmin = mChatAdmins.get(i);
				String curPhone;
				if (cur.contains("("))
					curPhone = cur.substring(0, cur.indexOf('(')).trim();
				else
					curPhone = cur.trim();

				if (ChatMembersAdapter.isAdminCheckedMap.get(curPhone) != null) {
					if (ChatMembersAdapter.isAdminCheckedMap.get(curPhone))
						isAdmin = "1";
					else
						isAdmin = "0";
				}
				if (adminStatus.equals(""))
					adminStatus = isAdmin;
				else
					adminStatus = adminStatus.concat("," + isAdmin);
			}
			if (adminStatus.contains("1")) {
				ChatEdit.SetCurrentAdmins(adminStatus);
				ret = true;
			}
		}

		return ret;
	}

	@Override
    public void onBackPressed(){
		super.onBackPressed();
		if (!ChatEdit.IsCurrentConvIdSet())
			ChatEdit.ResetCurrentConvId();

		//clear all references (none were set when onCreate found no chats)
		if (mChatMembers == null) return;
		// The lists are shared with the adapter, so they are emptied and the adapter is detached
		// from the view.
		mChatMembers.clear();
		mChatAdmins.clear();
		mRecyclerView.setAdapter(null);
	}
	
	@Override
	public void onStart() {
		// Raised again here because onCreate does not run when the activity returns from the
		// background.
		SoftPhoneApplication.bChatActive=true;
		
	    super.onStart();
		if (SoftPhoneApplication.bLog) Log.e(TAG, "onStart " + SoftPhoneApplication.bChatActive); 
	}
	@Override
	public void onDestroy() {
	    super.onDestroy();
		if (SoftPhoneApplication.bLog) Log.e(TAG, "onDestroy");
	}

	@Override
	public void onRestart() {
	    super.onRestart();
	  	// The shared dialog exists only when SoftPhoneActivity has set it, hence the null check.
	  	if (SoftPhoneActivity.softphoneActDialog !=null){
	  		SoftPhoneActivity.softphoneActDialog.handletimein();
	  	}
	    
		if (SoftPhoneApplication.bLog) Log.e(TAG, "onRestart DetAct"); 
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    
	    
		if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3) Log.e(TAG, "onWindowFocusChanged " + hasFocus);
	    super.onWindowFocusChanged(hasFocus);
	  	SoftPhoneApplication.bContactsFocus=hasFocus;
	    // With focus, the heartbeat counter is set to 15 and unlocked, and a retry is requested
	    // when the PBX socket is down; without focus, it drops to 3 and is locked.
	    if (hasFocus) {
	    	SoftphoneDialog.iHeartBeatCount=15;
	    	SoftphoneDialog.bHeartBeatLock=false;
	    	if (!SoftphoneDialog.bPbxSocketConnected) {
				SoftphoneDialog.bRetryConnection=true;
	    		SoftPhoneApplication.bPingedAlive=true;
	    	}
		}
	    else {
	    	SoftphoneDialog.iHeartBeatCount = 3;
	    	SoftphoneDialog.bHeartBeatLock=true;
	    }
	}


}
