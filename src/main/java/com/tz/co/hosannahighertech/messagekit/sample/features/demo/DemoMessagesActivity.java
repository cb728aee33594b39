package com.tz.co.hosannahighertech.messagekit.sample.features.demo;

import Helper.ChatEdit;
import Helper.CopyToClipboard;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.amibacom.phone.R;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.squareup.picasso.Picasso;
import com.tz.co.hosannahighertech.messagekit.sample.common.data.model.Message;

import dialog.SoftphoneDialog;

import tz.co.hosannahighertech.messagekit.commons.ImageLoader;
import tz.co.hosannahighertech.messagekit.messages.MessagesListAdapter;

/**
 * Base for the chat screens. Only a screen that shows messages sets messagesAdapter, so nothing
 * here needs it, and the copy menu is added only when it is set.
 */
public abstract class DemoMessagesActivity extends AppCompatActivity
        implements MessagesListAdapter.SelectionListener, MessagesListAdapter.OnLoadMoreListener {

    private static final String TAG = "DemoMessagesActivity";
    protected ImageLoader imageLoader;
    protected MessagesListAdapter<Message> messagesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The payload argument is ignored. Every image is fetched by URL through Picasso.
        imageLoader = (imageView, url, payload) -> Picasso.get().load(url).into(imageView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (messagesAdapter == null)
            return super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.chat_actions_menu, menu);
        menu.findItem(R.id.action_copy).setVisible(true);
        return true;
    }

    /** Copy puts the texts of the selected messages, one per line, on the clipboard. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_copy || messagesAdapter == null)
            return super.onOptionsItemSelected(item);
        StringBuilder sb = new StringBuilder();
        for (Message message : messagesAdapter.getSelectedMessages())
            sb.append(sb.length() > 0 ? "\n" : "").append(message.getText());
        if (sb.length() > 0)
            CopyToClipboard.CopyText(this, sb.toString());
        return true;
    }

    @Override
    public void onSelectionChanged(int count) {
    }

    /**
     * Asks for the page of 50 after the messages shown. The reply refreshes the screen through
     * SoftPhoneActivity.flagChatActivity.
     */
    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        if (!ChatEdit.IsCurrentConvIdSet())
            return;
        SoftphoneDialog.iLoadConvId = ChatEdit.GetCurrentConvId();
        SoftphoneDialog.iLoadOffset = totalItemsCount / 50;
        SoftphoneDialog.bLoadChatCount = false;
        SoftphoneDialog.bLoadChat = true;
        if (SoftPhoneApplication.bLog8)
            Log.e(TAG, "onLoadMore offset " + SoftphoneDialog.iLoadOffset);
    }
}
