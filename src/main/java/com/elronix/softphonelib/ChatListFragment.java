/*
 * Shows the chat conversation list, built from DialogsFixtures.getDialogs() and bound to a
 * DialogsListAdapter, and opens a conversation when one is tapped. The adapter is kept in a static
 * field so that other code can call the static updateAdaptor to rebuild the list without holding
 * this fragment. Every read of the chat data goes through the shared SoftphoneDialog.chatsem
 * semaphore. onCreateView builds the adapter and sets up the refresh indicator and the buttons.
 * onStart reopens a conversation that ChatEdit reports as being edited. A tap records the chosen
 * conversation in SoftphoneDialog's load fields before starting the messages screen.
 */
package com.elronix.softphonelib;

import Helper.ChatEdit;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;
import com.tz.co.hosannahighertech.messagekit.sample.common.data.fixtures.DialogsFixtures;
import com.tz.co.hosannahighertech.messagekit.sample.common.data.model.Dialog;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledDetails;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledMessages;

import dialog.SoftphoneDialog;

import java.util.Date;

import tz.co.hosannahighertech.messagekit.commons.ImageLoader;
import tz.co.hosannahighertech.messagekit.dialogs.DialogsList;
import tz.co.hosannahighertech.messagekit.dialogs.DialogsListAdapter;
import tz.co.hosannahighertech.messagekit.utils.DateFormatter;

public class ChatListFragment extends Fragment implements DialogsListAdapter.OnDialogClickListener<Dialog> {
    protected static final String TAG = "ChatListFragment";

    private DialogsList dialogsList;
    /**
     * Set by each onCreateView call, so it always holds the adapter of the most recently created
     * view. While it is null, updateAdaptor leaves the list alone and only updates the indicator
     * and placeholder.
     */
    static DialogsListAdapter<Dialog> adaptor;
    public static boolean bReturn=false;
    View v;

    Animation scaleUp;
    ImageLoader imageLoader;

    /**
     * Clears the list and refills it only when chatMsgs is non-empty, so an empty or null chatMsgs
     * leaves the list empty. It then always stops the refresh spinner and switches the "no chats"
     * placeholder on or off.
     */
    public static void updateAdaptor()
    {

        if (SoftPhoneApplication.bLog||SoftPhoneApplication.bLog8)
            Log.e(TAG,"updateAdaptor");
        if (adaptor!=null)
        {
            adaptor.clear();
            try {

                if (SoftPhoneApplication.chatMsgs !=null && !SoftPhoneApplication.chatMsgs.isEmpty()) {

                    // Blocks until the shared chat permit is free. If the wait is interrupted,
                    // only a log line is written and the list stays cleared.
                    SoftphoneDialog.chatsem.acquire();

                    adaptor.setItems(DialogsFixtures.getDialogs());

                    SoftphoneDialog.chatsem.release();
                }
            }
            catch (InterruptedException e){
                Log.e(TAG, "Chat Adapter exception");
            }


        }
        // The method is static and cannot reach the fragment's view, so these lookups go through
        // the static activity. A null result means the layout is not attached, and that view is
        // skipped.
        SwipeRefreshLayout swipeRefreshLayout = SoftPhoneActivity.softphoneActivity.findViewById(R.id.swiperefresh2);
        if (swipeRefreshLayout!=null) {
            swipeRefreshLayout.setOnRefreshListener(SoftPhoneActivity.softphoneActivity);
            swipeRefreshLayout.setRefreshing(false);
        }


        ImageView imgnochats = SoftPhoneActivity.softphoneActivity.findViewById(R.id.nochats);
        TextView nochatsText1 = SoftPhoneActivity.softphoneActivity.findViewById(R.id.nochatsText1);
        TextView nochatsText2 = SoftPhoneActivity.softphoneActivity.findViewById(R.id.nochatsText2);

        if (imgnochats != null) {
            // Show the "no chats" placeholder only when there is nothing to list
            if ((DialogsFixtures.getDialogs().isEmpty())&&!SoftPhoneApplication.bChatFile) {

                imgnochats.setVisibility(View.VISIBLE);
                nochatsText1.setVisibility(View.VISIBLE);
                nochatsText2.setVisibility(View.VISIBLE);
            } else {
                imgnochats.setVisibility(View.GONE);
                nochatsText1.setVisibility(View.GONE);
                nochatsText2.setVisibility(View.GONE);

            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tags later crash reports with the screen that was showing.
        FirebaseCrashlytics.getInstance().setCustomKey("view","chatFrag");
        v = inflater.inflate(R.layout.activity_styled_dialogs, container, false);

        dialogsList = (DialogsList) v.findViewById(R.id.dialogsList);

        Button keypadButton;
        keypadButton = v.findViewById(R.id.keypad1);
        // The zoom-in animation plays once, and keypad clicks are handled by the activity.
        scaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
        keypadButton.startAnimation(scaleUp);
        keypadButton.setOnClickListener(SoftPhoneActivity.softphoneActivity);


        Button return1 = v.findViewById(R.id.return1);
        if (return1!=null) {

            if (SoftPhoneActivity.apps != null)
            {
                // The return button stays visible and shakes only when GetAnyStates(iCurrentApp,
                // 11, false) is true; otherwise it is hidden. toast1Count is lowered by one each
                // time this branch runs but never goes below zero.
                if (SoftPhoneActivity.apps.GetAnyStates(SoftphoneDialog.iCurrentApp, 11, false)) {
                    if (SoftPhoneActivity.toast1Count > 0)
                        SoftPhoneActivity.toast1Count--;
                    scaleUp= AnimationUtils.loadAnimation(this.getActivity(),R.anim.shake);
                    return1.startAnimation(scaleUp);
                    return1.setOnClickListener(SoftPhoneActivity.softphoneActivity);
                }
                else {
                    return1.setVisibility(View.GONE);
                }
            }
            else
                return1.setVisibility(View.GONE);

        }

        SwipeRefreshLayout swipeRefreshLayout = v.findViewById(R.id.swiperefresh2);
        if (swipeRefreshLayout!=null)
        {
            swipeRefreshLayout.setOnRefreshListener(SoftPhoneActivity.softphoneActivity);

            // An empty chatMsgs is treated the same as a load in progress. iLoadChatMembers of -1
            // means no member load is pending.
            if (SoftphoneDialog.bLoadChat || SoftphoneDialog.bLoadChat0 || (SoftphoneDialog.iLoadChatMembers != -1)
                    || SoftPhoneApplication.chatMsgs.size() == 0) {  // Chats are still loading, show the refresh indicator
                swipeRefreshLayout.setRefreshing(true);

                // Without a PBX socket nothing will end the load, so after 5000 ms the spinner is
                // stopped and the placeholder is shown if there are still no chats. The layout is
                // looked up again from v at that point.
                if (!SoftphoneDialog.bPbxSocketConnected)
                {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            SwipeRefreshLayout swipeRefreshLayout = v.findViewById(R.id.swiperefresh2);
                            if (swipeRefreshLayout!=null) {
                                swipeRefreshLayout.setRefreshing(false);

                                if (SoftPhoneApplication.chatMsgs != null && SoftPhoneApplication.chatMsgs.isEmpty() && !SoftPhoneApplication.bChatFile) {

                                    ImageView imgnochats = SoftPhoneActivity.softphoneActivity.findViewById(R.id.nochats);
                                    TextView nochatsText1 = SoftPhoneActivity.softphoneActivity.findViewById(R.id.nochatsText1);
                                    TextView nochatsText2 = SoftPhoneActivity.softphoneActivity.findViewById(R.id.nochatsText2);

                                    if (imgnochats != null) {
                                        imgnochats.setVisibility(View.VISIBLE);
                                        nochatsText1.setVisibility(View.VISIBLE);
                                        nochatsText2.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                        }
                    }, 5000);

                }

            } else {

                // Loading has finished: the spinner stops right away and the same empty-chat test
                // decides the placeholder.
                swipeRefreshLayout.setRefreshing(false);

                if (SoftPhoneApplication.chatMsgs != null && SoftPhoneApplication.chatMsgs.isEmpty() && !SoftPhoneApplication.bChatFile) {

                    ImageView imgnochats = SoftPhoneActivity.softphoneActivity.findViewById(R.id.nochats);
                    TextView nochatsText1 = SoftPhoneActivity.softphoneActivity.findViewById(R.id.nochatsText1);
                    TextView nochatsText2 = SoftPhoneActivity.softphoneActivity.findViewById(R.id.nochatsText2);

                    if (imgnochats != null) {
                        imgnochats.setVisibility(View.VISIBLE);
                        nochatsText1.setVisibility(View.VISIBLE);
                        nochatsText2.setVisibility(View.VISIBLE);
                    }
                }

            }
        }

        // The adapter is built under chatsem so that getDialogs sees the chat data while no other
        // holder of the permit is changing it.
        try {

            SoftphoneDialog.chatsem.acquire();

            // imageLoader is set in onCreate, which runs before onCreateView, so it is already
            // assigned here.
            adaptor = new DialogsListAdapter<>(imageLoader);
            adaptor.setItems(DialogsFixtures.getDialogs());
            adaptor.setOnDialogClickListener(this);
            // Dialog dates are shown through format below.
            adaptor.setDatesFormatter(this::format);
            dialogsList.setAdapter(adaptor);

            SoftphoneDialog.chatsem.release();
        }
        catch (InterruptedException e){
            Log.e(TAG, "Chat Adapter exception");
        }

        return v;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads each avatar URL into its ImageView with Picasso; the payload argument is ignored.
        imageLoader = (imageView, url, payload) -> Picasso.get().load(url).into(imageView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onStart() {
        super.onStart();
        if (SoftPhoneApplication.bLog8)
          Log.e(TAG,"onStart");
        // Returning to this screen while ChatEdit reports an edit in progress opens a new screen.
        // The messages screen opens, after SetNewCurrentConvId, when the details flag is set or
        // the adhoc value is not "0". Otherwise the details screen opens.
        if (ChatEdit.IsEditingCurrentConvId()) {
            if (SoftPhoneApplication.bLog8)
               ChatEdit.printString();
            if ((ChatEdit.GetCurrentChatDetails()) || !(ChatEdit.GetCurrentAdhoc().equals("0"))) {
                Intent intent = new Intent(SoftPhoneApplication.getAppContext(), ActivityStyledMessages.class);
                ChatEdit.SetNewCurrentConvId();
                startActivity(intent);
            } else {
                Intent intent = new Intent(SoftPhoneApplication.getAppContext(), ActivityStyledDetails.class);
                startActivity(intent);
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Picks a label by age. A date today shows as the time only, yesterday shows the localized
     * "yesterday" string, an earlier date this year shows day and month, and an older date adds
     * the year.
     */
    public String format(Date date) {
        if (DateFormatter.isToday(date)) {
            return DateFormatter.format(date, DateFormatter.Template.TIME);
        } else if (DateFormatter.isYesterday(date)) {
            return getString(R.string.yesterday_msg);
        } else if (DateFormatter.isCurrentYear(date)) {
            return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH);
        } else {
            return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
        }
    }

    /**
     * Does nothing unless chatMsgs has entries, spgidx is set and bMsgStart is false.
     */
    @Override
    public void onDialogClick(Dialog dialog) {

        if (SoftPhoneApplication.chatMsgs!=null && !SoftPhoneApplication.chatMsgs.isEmpty()) {
            if (SoftPhoneApplication.spgidx != null) {
                if (!SoftPhoneApplication.bMsgStart) {
                    ChatMsg chatMsg = null;
                    Intent intent = null;

                    try {

                        SoftphoneDialog.chatsem.acquire();

                        // The dialog id is read as a position in chatMsgs, so it must be a numeric
                        // string within range. A non-numeric id makes parseInt throw
                        // NumberFormatException, and "3" selects chatMsgs.get(3).
                        int iDlg = Integer.parseInt(dialog.getId());
                        chatMsg = SoftPhoneApplication.chatMsgs.get(iDlg);

                        if (SoftPhoneApplication.bLog8) Log.e(TAG,"Select Msg  "+chatMsg.getConvId());

                        intent = new Intent(SoftPhoneApplication.getAppContext(), ActivityStyledMessages.class);
                        // The current conversation is reset before the new id is set. The load
                        // fields then ask for this conversation from offset 0 with bLoadChat
                        // raised.
                        ChatEdit.ResetCurrentConvId();
                        ChatEdit.SetCurrentConvId(chatMsg.getConvId());
                        SoftphoneDialog.iLoadConvId=chatMsg.getConvId();
                        SoftphoneDialog.iLoadOffset =0;
                        SoftphoneDialog.bLoadChatCount=false;
                        SoftphoneDialog.bLoadChat=true;

                        SoftphoneDialog.chatsem.release();
                    }
                    catch (InterruptedException e){
                        Log.e(TAG, "Chat exception");
                    }

                    // The messages screen starts after the permit has been released.
                    startActivity(intent);

                }
            }
        }
    }
}
