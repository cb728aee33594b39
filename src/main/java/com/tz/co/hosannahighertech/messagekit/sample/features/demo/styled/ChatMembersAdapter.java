/*
 * Shows conversation members in a RecyclerView, each with a name, an avatar and an admin checkbox,
 * and records each member's admin state in the static isAdminCheckedMap. The map key is the
 * displayed name cut before any "(" and trimmed. Binding fills the map from the parallel admin
 * list and sets the checkbox, and the checkbox listener updates the map on later toggles. The map
 * is recreated by every constructor call, so it holds only the states of the most recently built
 * adapter.
 */
package com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled;

import Helper.ChatEdit;
import Helper.ContactHelper;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.amibacom.phone.R;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatMembersAdapter extends RecyclerView.Adapter<ChatMembersAdapter.ViewHolder> {

    /**
     * mChatMembers and mChatAdmins are read at the same index; the item count comes from the
     * members list, so the admins list must be at least as long.
     */
    ArrayList<String> mChatMembers;
    ArrayList<String> mChatAdmins;
    Context mContext;
    String mTag;
    /**
     * Static, so it can be read without a reference to this adapter; each new adapter replaces it.
     */
    public static HashMap<String, Boolean> isAdminCheckedMap;

    public ChatMembersAdapter(ArrayList<String> chatMembers, ArrayList<String> chatAdmins, Context context, String mTag) {
        if(SoftPhoneApplication.bLog8)
            ChatEdit.printString();
        mChatMembers = chatMembers;
        mChatAdmins = chatAdmins;
        this.mContext = context;
        this.mTag = mTag;
        isAdminCheckedMap = new HashMap<String, Boolean>();
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_details_cardview, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The name is set before setChecked below, because setChecked also fires the listener,
        // which reads the key from this text.
        holder.username.setText(mChatMembers.get(position));
        String phno = holder.checkUserNameFormatting(holder.username);
        // Avatars are looked up by the extracted key with -1 as the first argument; a failed load
        // shows profile0, and a null result loads nothing.
        String avatar = ContactHelper.getContactAvatar(-1, phno);
        if(avatar != null) {
            Picasso.get().load(avatar).error(R.drawable.profile0).into(holder.avatarImageView);
        }
        // Any admin value other than "0" counts as admin; for example, "1" gives true.
        boolean isAdmin = !mChatAdmins.get(position).equals("0");
        isAdminCheckedMap.put(phno, isAdmin);
        holder.isAdmin.setChecked(isAdmin);
    }


    @Override
    public int getItemCount() {
        return mChatMembers.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder  {
        public TextView username;
        public ImageView avatarImageView;
        public CheckBox isAdmin;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            username = itemView.findViewById(R.id.chatUsersList);
            avatarImageView = itemView.findViewById(R.id.userAvatar);
            isAdmin = itemView.findViewById(R.id.admin_checkbox);
            isAdmin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String phno = checkUserNameFormatting(username);
                    // Checking always stores true. Unchecking stores false only for a key already
                    // in the map; on API N and above, replace changes it only if it is currently
                    // true.
                    if(isAdmin.isChecked() == true) {
                        isAdminCheckedMap.put(phno, true);
                    } else {
                        if (isAdminCheckedMap.get(phno) != null && isAdmin.isChecked() == false) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                isAdminCheckedMap.replace(phno, true, false);
                            } else {
                                isAdminCheckedMap.put(phno, false);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Takes the text before the first "(" and trims it; for example, "Ann (555)" gives "Ann",
         * and text without a parenthesis is only trimmed.
         */
        private String checkUserNameFormatting(TextView username) {
            String phno;
            if(username.getText().toString().contains("(")){
                phno = username.getText().toString().substring(0, (username.getText().toString().indexOf("(")));
            }
            else
                phno = username.getText().toString();
            phno = phno.trim();
            return phno;
        }
    }


}
