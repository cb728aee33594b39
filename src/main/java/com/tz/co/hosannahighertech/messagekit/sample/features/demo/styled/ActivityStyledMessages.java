/*
 * Shows one chat conversation, keeping its state in static fields of SoftPhoneApplication,
 * ChatEdit and SoftphoneDialog rather than in the activity. onCreate finds the current
 * conversation and copies its members, names and admin flags into ChatEdit, then builds the
 * toolbar and the message adapter. onStart marks the conversation's stored messages as read while
 * holding SoftphoneDialog.chatsem, then refills the adapter. Sent text, typing state and deletions
 * are not sent from this class; each one only sets SoftphoneDialog.bSendChat. onNewIntent handles
 * conversation-id updates, incoming typing text and refreshes, and onDestroy resets the load
 * offset and the current conversation id.
 */
package com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled;

import Helper.ChatEdit;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.amibacom.phone.R;
import com.elronix.softphonelib.ChatMsg;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.tz.co.hosannahighertech.messagekit.sample.common.data.fixtures.MessagesFixtures;
import com.tz.co.hosannahighertech.messagekit.sample.common.data.model.Message;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.DemoMessagesActivity;

import dialog.SoftphoneDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import tz.co.hosannahighertech.messagekit.messages.MessageInput;
import tz.co.hosannahighertech.messagekit.messages.MessagesList;
import tz.co.hosannahighertech.messagekit.messages.MessagesListAdapter;
import tz.co.hosannahighertech.messagekit.utils.DateFormatter;

/**
 * Acts as its own input, attachments, typing and date-header listener, so both MessageInput and
 * the adapter call back into this activity.
 */
public class ActivityStyledMessages extends DemoMessagesActivity
        implements MessageInput.InputListener,
        MessageInput.AttachmentsListener,
        MessageInput.TypingListener,
        DateFormatter.Formatter {

  private static final String TAG = "ActivityStyleMessages";
  /**
   * Found in onCreate; initAdapter attaches the inherited messagesAdapter to it.
   */
  private MessagesList messagesList;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Both flags are set before super.onCreate, so they are already true during the whole of
    // creation; onDestroy clears bMsgStart, but nothing in this class clears bChatActive.
    SoftPhoneApplication.bChatActive = true;
    SoftPhoneApplication.bMsgStart = true;
    super.onCreate(savedInstanceState);
    if(SoftPhoneApplication.bLog)
      Log.e(TAG, "onCreate");
    if(SoftPhoneApplication.bLog8)
      ChatEdit.printString();
    // When a conversation id is already set, copies the matching chatConvs entry into ChatEdit:
    // its adhoc flag (default "0", "1" only for type 1), description, number, member lists and
    // chat name.
    if(ChatEdit.IsCurrentConvIdSet()) {
      ChatEdit.SetCurrentAdhoc("0");
      for(int i = 0; i< SoftPhoneApplication.chatConvs.size(); i++) {
        if(SoftPhoneApplication.chatConvs.get(i).getConvId() == ChatEdit.GetCurrentConvId()) {
          if(SoftPhoneApplication.chatConvs.get(i).getType() == 1)
            ChatEdit.SetCurrentAdhoc("1");
          // Doubled percent signs in the stored description, number and name are turned back into
          // single ones.
          ChatEdit.SetChatDescription(SoftPhoneApplication.chatConvs.get(i).getDescription().replace("%%", "%"));
          ChatEdit.SetChatNumber(SoftPhoneApplication.chatConvs.get(i).getNumber().replace("%%", "%"));
          // Member lists are rebuilt only when the devices or names are empty, so values that are
          // already set are kept.
          if(ChatEdit.GetCurrentDevs().isEmpty() || ChatEdit.GetCurrentNames().isEmpty()) {
            String sMyAdmin = "1";
            // The first other member goes through the Set calls and each later one through the Add
            // calls with a leading comma, keeping devices, names and admin flags index-aligned;
            // our own entry "D_"+spgidx is skipped and added last. For example, members D_5, D_7
            // and our own D_3 give Set("D_5"), Add(",D_7"), Add(",D_3").
            for (int m = 0; m < SoftPhoneApplication.chatConvs.get(i).getMembersDevSize(); m++) {
              if(!SoftPhoneApplication.chatConvs.get(i).getMembersDev(m).equals("D_"+SoftPhoneApplication.spgidx)) {
                // Repeats the check from the outer condition so that only the first other member
                // uses Set; once that member is stored, the lists are no longer empty.
                if(ChatEdit.GetCurrentDevs().isEmpty() || ChatEdit.GetCurrentNames().isEmpty()) {
                  ChatEdit.SetCurrentDevs(SoftPhoneApplication.chatConvs.get(i).getMembersDev(m));
                  ChatEdit.SetCurrentNames(SoftPhoneApplication.chatConvs.get(i).getMembersName(m));
                  ChatEdit.SetCurrentAdmins(SoftPhoneApplication.chatConvs.get(i).getMembersAdmin(m));
                }
                else {
                  ChatEdit.AddCurrentDevs("," + SoftPhoneApplication.chatConvs.get(i).getMembersDev(m));
                  ChatEdit.AddCurrentNames("," + SoftPhoneApplication.chatConvs.get(i).getMembersName(m));
                  ChatEdit.AddCurrentAdmins( "," + SoftPhoneApplication.chatConvs.get(i).getMembersAdmin(m));
                }
              }
              else
                sMyAdmin = SoftPhoneApplication.chatConvs.get(i).getMembersAdmin(m);
            }
            ChatEdit.AddCurrentDevs( ",D_"+SoftPhoneApplication.spgidx);
            ChatEdit.AddCurrentNames(","+SoftPhoneApplication.sMyName);
            ChatEdit.AddCurrentAdmins(","+sMyAdmin);
          }
          if(ChatEdit.GetCurrentChatName().isEmpty())
            ChatEdit.SetCurrentChatName(SoftPhoneApplication.chatConvs.get(i).getTName().replace("%%", "%"));
          // Only the first conversation with a matching id is used.
          break;
        }
      }
    }
    // Returning here skips setContentView and initAdapter; onStart then finishes the activity if
    // chatMsgs is still null.
    if(SoftPhoneApplication.chatMsgs == null) {
      Log.e(TAG, "CHAT is NULL");
      return;
    }
    //No current id, but adhoc stored
    if (!ChatEdit.IsCurrentConvIdSet() && ChatEdit.GetCurrentAdhoc().equals("1")) {
      // Removing our own device leaves the peer; for example, devs "D_7,D_3" with spgidx 3 gives
      // "D_7". A type-1 conversation with exactly two members that contains this peer becomes the
      // current one, and a load for it starting at offset 0 is requested through the
      // SoftphoneDialog statics.
      String AdhocDev = ChatEdit.GetCurrentDevs().replace(",D_" + SoftPhoneApplication.spgidx, "");
      for (int i = 0; i < SoftPhoneApplication.chatConvs.size(); i++) {
        if (SoftPhoneApplication.chatConvs.get(i).getType() == 1 &&
                SoftPhoneApplication.chatConvs.get(i).getMembersDevSize() == 2) {
          if (SoftPhoneApplication.chatConvs.get(i).getMembersDev(0).equals(AdhocDev) ||
                  SoftPhoneApplication.chatConvs.get(i).getMembersDev(1).equals(AdhocDev)) {
            ChatEdit.SetCurrentConvId(SoftPhoneApplication.chatConvs.get(i).getConvId());
            SoftphoneDialog.iLoadConvId = SoftPhoneApplication.chatConvs.get(i).getConvId();
            SoftphoneDialog.iLoadOffset = 0;
            SoftphoneDialog.bLoadChatCount = false;
            SoftphoneDialog.bLoadChat = true;
            break;
          }
        }
      }
    }
    setContentView(R.layout.activity_styled_messages);
    Toolbar tbar = findViewById(R.id.messages_toolbar);
    setSupportActionBar(tbar);
    tbar.setNavigationIcon(R.drawable.back_arrow);
    tbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Clears the id before finishing, in the same way as onBackPressed.
        ChatEdit.ResetCurrentConvId();
        ActivityStyledMessages.this.finish();//call onDestroy() function
      }
    });
    // Adding custom image to the top right corner edit icon
    if(ChatEdit.IsCurrentConvIdSet() && ChatEdit.GetCurrentAdhoc().equals("0") && ChatEdit.GetCurrentAdmins().endsWith(",1")) {
      ActionBar tabar = getSupportActionBar();
      // requireNonNull throws if no support action bar exists; setSupportActionBar above provides
      // one.
      Objects.requireNonNull(tabar).setDisplayShowCustomEnabled(true);
      tabar.setCustomView(R.layout.chatedit_icon);
      ImageButton imgbuttonedit = findViewById(R.id.btn_edit);
      if(imgbuttonedit!=null) {
        imgbuttonedit.setVisibility(View.VISIBLE);
        imgbuttonedit.setOnClickListener(this::onClickEdit);
      }
    }
    messagesList = findViewById(R.id.messagesList);
    // Must come after messagesList is found, because initAdapter sets the adapter on it.
    initAdapter();
    MessageInput input = findViewById(R.id.input);
    input.setInputListener(this);
    input.setAttachmentsListener(this);
    input.setTypingListener(this);
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      Window window = this.getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.setStatusBarColor(this.getResources().getColor(R.color.color_primary_dark));
      // The screen-on flag is added only above API M, in addition to the status-bar colouring.
      if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
      }
    }
  }

  @Override
  public void onRestart() {
    super.onRestart();
    if(SoftPhoneApplication.bLog)
      Log.e(TAG, "onRestart");
    if(SoftPhoneActivity.softphoneActDialog!=null) {
      // Sets bLoadChat0 only when handletimein on the shared dialog returns true.
      if(SoftPhoneActivity.softphoneActDialog.handletimein()) {
        SoftphoneDialog.bLoadChat0 = true;
      }
    }
  }


  @Override
  public void onStart() {
    SoftPhoneApplication.bChatActive = true;
    SoftPhoneApplication.bMsgStart = true;
    super.onStart();
    if(SoftPhoneApplication.bLog)
      Log.e(TAG, "onStart "+SoftPhoneApplication.bChatActive+" "+ChatEdit.GetCurrentConvId());
    // Finishes when there is nothing to show: no conversation id and no device list, or onCreate
    // stopped early, leaving chatMsgs or the adapter null.
    if ((!ChatEdit.IsCurrentConvIdSet() && (ChatEdit.GetCurrentDevs().isEmpty())) ||
        (SoftPhoneApplication.chatMsgs == null) ||
        (messagesAdapter == null)) {
      finish();
      return ;
    }
    // Cleared before reloading, so each return to the screen does not show the messages twice.
    messagesAdapter.clear();
    if(ChatEdit.GetCurrentChatName().isEmpty())// Update toolbar only if there no/emptied chat name
      ChatEdit.SetCurrentChatName(ChatEdit.GetCurrentNames().replace(","+SoftPhoneApplication.sMyName,"").replace(SoftPhoneApplication.sMyName+",",""));
    boolean brdwt = false;
    if(ChatEdit.IsCurrentConvIdSet()) {
      try {
        // chatsem guards chatMsgs, which SoftphoneDialog also uses. Each message in this
        // conversation gets its tick set, and each one whose setStatus(1) returns true is marked
        // setWrite(1) and sets brdwt. If the acquire is interrupted, the loop is skipped and no
        // release happens.
        SoftphoneDialog.chatsem.acquire();
        for (int i = 0; i < SoftPhoneApplication.chatMsgs.size(); i++) {
          ChatMsg cmsg = SoftPhoneApplication.chatMsgs.get(i);
          if (cmsg.getConvId() == ChatEdit.GetCurrentConvId()) {
            cmsg.setMsgTick(true);//reset these flag to store new message received
            if (cmsg.setStatus(1)) {
              brdwt = true;
              cmsg.setWrite(1);
            }
          }
        }
        SoftphoneDialog.chatsem.release();
      } catch (InterruptedException ignored) {
        Log.e(TAG, "Chat exception");
      }
    }
    // A null result leaves the adapter empty after the clear above.
    ArrayList<Message> chatrtn = MessagesFixtures.getMessages(ChatEdit.GetCurrentConvId());
    // The opening load asks for the newest page (offset 0); older pages come through onLoadMore.
    if(chatrtn!=null)
      messagesAdapter.addToEnd(chatrtn, false);//Append
    if(SoftPhoneApplication.bLog8)
      Log.e(TAG, "Init iLoadOffset "+SoftphoneDialog.iLoadOffset);
    if(brdwt) {
      // A send is requested only when at least one status changed, so reopening an already-read
      // chat sends nothing.
      SoftphoneDialog.bSendChat = true;//Send only if Some messages updated
    }
    TextView txt = findViewById(R.id.toolbar_title);
    txt.setText(ChatEdit.GetCurrentChatName());
  }


  public void onClickEdit(View view) {
    // The details screen is started with the application context, not the activity.
    ChatEdit.SetCurrentChatDetails(false);//call from chat
    Intent intent = new Intent(SoftPhoneApplication.getAppContext() , ActivityStyledDetails.class);
    startActivity(intent);
  }

  @Override
  public void onBackPressed() {
    ChatEdit.ResetCurrentConvId();
    finish();//call onDestroy() function
    return;
  }

  @Override
  public void onStop() {
    super.onStop();
    if(SoftPhoneApplication.bLog)
      Log.e(TAG, "onStop");
  }
  @Override
  public void onDestroy() {
    super.onDestroy();
    if(SoftPhoneApplication.bLog)
      Log.e(TAG, "onDestroy");
    // Resetting the offset makes the next opening start again from the newest page; bMsgStart is
    // cleared but bChatActive is left unchanged.
    SoftphoneDialog.iLoadOffset  = 0;
    SoftPhoneApplication.bMsgStart = false;
    ChatEdit.ResetCurrentConvId();
  }
  
  private void initAdapter() {
    // onNewIntent later deletes the item with id "-1", the same string passed here. Selection
    // changes go to onSelectionChanged, load-more requests go to this activity, and date headers
    // go through format.
    messagesAdapter = new MessagesListAdapter<>("-1", imageLoader);
    messagesAdapter.enableSelectionMode(this);
    messagesAdapter.setLoadMoreListener(this);
    messagesAdapter.setDateHeadersFormatter(this);
    messagesList.setAdapter(messagesAdapter);
  }

  @Override
  public boolean onSubmit(CharSequence input) {
    // The message is built before the conversation check; either failure returns false, which
    // tells MessageInput the text was not taken. On success the message goes to the top of the
    // list and a send is flagged.
    Message message = MessagesFixtures.getTextMessage(ChatEdit.GetCurrentConvId() ,ChatEdit.GetCurrentDevs(),input.toString(), ChatEdit.GetCurrentAdhoc(), ChatEdit.GetCurrentChatName(),ChatEdit.GetCurrentAdmins());
    if(message==null)
      return(false);
    if((!ChatEdit.IsCurrentConvIdSet() && (ChatEdit.GetCurrentDevs().isEmpty()))) {
      Log.e(TAG, "onSubmit error");
      return(false);
    }
    messagesAdapter.addToStart(message, true);
    SoftphoneDialog.bSendChat = true;
    return(true);
  }

  @Override
  public void onAddAttachments() {
    Log.e(TAG, "onAddAttachments");
    return;
  }

  @Override
  public void onStartTyping() {
    // A typingConvId of 0 means no typing state is active, so the start is flagged only once.
    // onStopTyping leaves typingConvId set, so another start is blocked until onNewIntent without
    // extras resets it to 0.
    if(SoftPhoneApplication.typingConvId == 0) {
      SoftPhoneApplication.typingConvId = ChatEdit.GetCurrentConvId();
      SoftPhoneApplication.typingState = true;
      SoftphoneDialog.bSendChat = true;
    }
    return;
  }

  @Override
  public void onStopTyping() {
    if(SoftPhoneApplication.typingConvId != 0) {
      SoftPhoneApplication.typingState = false;
      SoftphoneDialog.bSendChat = true;
    }
    return;
  }

  @Override
  public String format(Date date) {
    // Dates from today and yesterday use string resources; any other date, for example one three
    // days ago, is formatted as day, month and year.
    if (DateFormatter.isToday(date)) {
      return getString(R.string.today_msg);
    } else if (DateFormatter.isYesterday(date)) {
      return getString(R.string.yesterday_msg);
    } else {
      return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Bundle extras = intent.getExtras();
    if(extras!=null) {
      int updatedConvId = intent.getIntExtra("updatedConvId",-1);
      // An updatedConvId extra is applied only while no conversation id is set, for example for a
      // new adhoc chat; the "-1" item is removed and handling stops there.
      if(updatedConvId != -1 && !ChatEdit.IsCurrentConvIdSet()) {
        ChatEdit.SetCurrentConvId(updatedConvId);
        messagesAdapter.deleteById("-1");
        if(SoftPhoneApplication.bLog8)
          Log.e(TAG, "ConvId set to "+ ChatEdit.GetCurrentConvId());
        return;
      }
      int selectedConvId = intent.getIntExtra("selectedConvId",-1);
      // Typing text is shown only for the open conversation, and only while we are not typing
      // ourselves. Text longer than one character replaces the "-1" item with a typing message;
      // shorter text just removes that item.
      if(selectedConvId == ChatEdit.GetCurrentConvId() && SoftPhoneApplication.typingConvId == 0) {
        String sText = intent.getStringExtra("selectedText");
        if(sText.length()>1) {
          Message message = MessagesFixtures.getTypingMessage(selectedConvId, sText);
          if(message == null)
            return;
          messagesAdapter.deleteById("-1");
          messagesAdapter.addToStart(message, true);
        }
        else
          messagesAdapter.deleteById("-1");
      }
    }
    else {
      // An intent with no extras reloads the list while bChatActive is set, using the same read
      // marking as onStart; it also clears typingConvId so onStartTyping can fire again.
      if(SoftPhoneApplication.bChatActive) {
        SoftPhoneApplication.typingConvId = 0;
        boolean brdwt = false;
        messagesAdapter.clear();
        try {
          SoftphoneDialog.chatsem.acquire();
          for (int h = 0; h < SoftPhoneApplication.chatMsgs.size(); h++) {
            ChatMsg cmsg = SoftPhoneApplication.chatMsgs.get(h);
            if (cmsg.getConvId() == ChatEdit.GetCurrentConvId()) {
              cmsg.setMsgTick(true);//reset these flag to store new message received
              if (cmsg.setStatus(1)) {
                brdwt = true;
                cmsg.setWrite(1);
              }
            }
          }
          SoftphoneDialog.chatsem.release();
        } catch (InterruptedException ignored) {
          Log.e(TAG, "Chat exception");
        }
        ArrayList<Message> chatrtn = MessagesFixtures.getMessages(ChatEdit.GetCurrentConvId());
        if(chatrtn!=null) {
          messagesAdapter.addToEnd(chatrtn, false);
        }
        if(brdwt) {
          SoftphoneDialog.bSendChat = true;//Send only if Some messages updated
        }
      }
    }
  }

  @Override
  public void onSelectionChanged(int count) {
    Button buttdelete = findViewById(R.id.delmsg1);
    if(buttdelete!=null) {
      // The delete button stays visible only while at least one message is selected.
      if(count == 0)
        buttdelete.setVisibility(View.GONE);
      else {
        buttdelete.setVisibility(View.VISIBLE);
        buttdelete.setOnClickListener(this::onClick);
      }
    }
  }
  public void onClick(View view) {
    // Each selected id is parsed as an int, so an id that is not numeric throws
    // NumberFormatException. Each matching chatMsgs entry is marked setWrite(2) under chatsem,
    // which is taken once per selected message, and one send is then flagged before the rows are
    // removed from the adapter.
    ArrayList<Message> mselmsg = messagesAdapter.getSelectedMessages();
    for(int h=0; h < mselmsg.size(); h++) {
      int msgId = Integer.parseInt(mselmsg.get(h).getId());
      try {
        SoftphoneDialog.chatsem.acquire();
        for (int i = 0; i < SoftPhoneApplication.chatMsgs.size(); i++) {
          if(SoftPhoneApplication.chatMsgs.get(i).getMsgId() == msgId) {
            SoftPhoneApplication.chatMsgs.get(i).setWrite(2);// Delete message with MsgId
            break;
          }
        }
        SoftphoneDialog.chatsem.release();
      } catch (InterruptedException ignored) {
        Log.e(TAG, "Chat exception");
      }
    }
    SoftphoneDialog.bSendChat = true;
    messagesAdapter.deleteSelectedMessages();
  }
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    if(SoftPhoneApplication.bLog||SoftPhoneApplication.bLog3)
      Log.e(TAG, "onWindowFocusChanged "+hasFocus);
    super.onWindowFocusChanged(hasFocus);
    // When focused, the heartbeat fields are set to 15 and unlocked, and a reconnect is requested
    // if the PBX socket is down; when focus is lost, they are set to 3 and locked.
    SoftPhoneApplication.bMessagesFocus = hasFocus;
    if(hasFocus) {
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
}
