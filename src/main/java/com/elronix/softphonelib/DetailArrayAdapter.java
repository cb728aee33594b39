package com.elronix.softphonelib;

import Helper.ChatEdit;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledMessages;

import dialog.SoftphoneDialog;

import java.util.ArrayList;

/**
 * Shows phone number entries. A chat icon is added to entries that match an internal contact of
 * type "3" while chat is supported.
 */
public class DetailArrayAdapter extends ArrayAdapter<String> {

    // Your custom constructor
    public DetailArrayAdapter(Context context, int resource, ArrayList<String> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	    // Get the data item for this position
        final String item = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        View view;
        final ViewHolder viewHolder;
        // A new row caches its child views in a ViewHolder. A recycled row reuses the cached
        // holder.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(getContext()).inflate(R.layout.details_list_item, parent, false);
            viewHolder.number = view.findViewById(R.id.phone_number);
            // Cache the viewHolder object inside the fresh view
            view.setTag(viewHolder);
            viewHolder.chat = view.findViewById(R.id.chat_symbol);
        } else {
            // View is being recycled, retrieve the previously set ViewHolder
            // and simply update its data
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        // Populate the data from the data object via the viewHolder object into the template view.
        viewHolder.number.setText(item);
        // Recycled rows keep the visibility and listener from their previous entry, so the icon is
        // hidden on every bind and shown again only on a match.
        viewHolder.chat.setVisibility(View.INVISIBLE);
        if (SoftPhoneApplication.bChatSupport) {
            // The internalContact lists are parallel by index. The number is compared without the
            // " (label)" that contact rows end in.
            for (int i = 0; i < SoftphoneDialog.internalContactIdx.size(); i++) {
                if (SoftphoneDialog.internalContactExtns.get(i).equals(item.replaceFirst(" \\([^(]*\\)$", ""))) {
                    if (SoftphoneDialog.internalContactType.get(i).equals("3")) {
                        viewHolder.chat.setVisibility(View.VISIBLE);
                        // At click time the listener reads the holder's current text, not the item
                        // it was bound with.
                        viewHolder.chat.setOnClickListener(view1 -> beginChat(viewHolder));
                    }
                    // The first matching extension decides. The remaining entries are not checked.
                    break;
                }
            }
        }
        // Return the completed view to render on screen
        return view;
    }
    /**
     * Builds a two-party conversation with the peer first and this device second. For example,
     * peer index 12 and own index 3 give "D_12,D_3".
     */
    private void beginChat(final ViewHolder holder) {
        Intent intent = new Intent(getContext(), ActivityStyledMessages.class);
        String number = holder.number.getText().toString().replaceFirst(" \\([^(]*\\)$", "");
        String chatIdx = "";
        String chatName = "";
        for (int i = 0; i < SoftphoneDialog.internalContactIdx.size(); i++) {
            if (SoftphoneDialog.internalContactExtns.get(i).equals(number)) {
                chatIdx += "D_" + SoftphoneDialog.internalContactIdx.get(i);
                chatName += SoftphoneDialog.internalContactNames.get(i);
                break;
            }
        }
        // A number with no matching internal contact starts no chat.
        if (chatIdx.length() == 0) {
            return;
        }
        chatIdx += ",D_" + SoftPhoneApplication.spgidx;
        chatName += "," + SoftPhoneApplication.sMyName;

        // The current conversation is reset and given a new id before its devices, names and flags
        // are set.
        ChatEdit.ResetCurrentConvId();
        ChatEdit.SetNewCurrentConvId();
        ChatEdit.SetCurrentDevs(chatIdx);
        ChatEdit.SetCurrentNames(chatName);
        ChatEdit.SetCurrentAdhoc("1");
        ChatEdit.SetCurrentAdmins("1,1");

        // The conversation fields are all filled in before the chat screen is launched.
        getContext().startActivity(intent);
    }
	// View lookup cache
	private static class ViewHolder {
        ImageView chat;
        TextView number;
    }
 }
