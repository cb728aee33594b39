/*
 * Shows one recent call in detail, chosen by the list position stored as text in
 * SoftPhoneActivity.sRecentLookupKey. The view shows the name, an avatar and four action rows
 * (number, add contact, delete entry, copy number) from a static list that each onCreateView
 * clears and refills. The avatar comes from the call's photo URI if it has one. Otherwise it is a
 * contact picture URL, used when both name and extension match a shared contact entry, or else one
 * of seven bundled pictures picked from a character sum of the name. onItemClick looks the call up
 * again from the same key and maps row positions 0 to 3 to calling, adding a contact, marking the
 * entry for deletion or copying the number.
 */
package com.elronix.softphonelib;

import Helper.CopyToClipboard;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import dialog.SoftphoneDialog;

import java.util.ArrayList;

public class RecentDetailsFragment extends Fragment implements AdapterView.OnItemClickListener {

    private TextView contactOrNameTextView;
    private ImageView userOrContactAvatarImageView;
    Animation slideDownAnimation, sideSlideAnimation;
    private ListView listView = null;

    // Special adaptor to cater for interface...
    ArrayAdapter<String> adaptor;
    /**
     * Static, so it outlives fragment instances; its row order must match the positions handled in
     * onItemClick.
     */
    static final ArrayList<String> list = new ArrayList<>();

    // Builds the details view for the selected recent call.
    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {

        // Tags crash reports with the screen being shown.
        FirebaseCrashlytics.getInstance().setCustomKey("view", "recsDetail");

        View v = inflator.inflate(R.layout.recent_details_fragmentf, container, false);

        contactOrNameTextView = (TextView) v.findViewById(R.id.contactOrNameText);
        sideSlideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
        contactOrNameTextView.startAnimation(sideSlideAnimation);

        userOrContactAvatarImageView = (ImageView) v.findViewById(R.id.userOrContactAvatar);
        slideDownAnimation  = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        userOrContactAvatarImageView.startAnimation(slideDownAnimation);

        listView = (ListView)v.findViewById(R.id.detailsListView);
        // Reloaded so the list gets its own Animation instance instead of sharing the title's.
        sideSlideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
        listView.startAnimation(sideSlideAnimation);

        adaptor = new RecDetailArrayAdapter(getActivity(), R.layout.details_list_item, list);
        // Drops rows left over from a previously shown call; the new rows are appended at the end
        // of this method.
        list.clear();
        listView.setAdapter(adaptor);
        listView.setOnItemClickListener(this);

        RecentCall rcall;
        int intPosn = 0;

        // A null key selects position 0.
        if (SoftPhoneActivity.sRecentLookupKey != null) {
            intPosn = Integer.parseInt(SoftPhoneActivity.sRecentLookupKey);
        }

        // A negative position returns the layout with no rows and no name.
        if (intPosn < 0) return v;

        // An out-of-range position is logged, and the view is returned without rows.
        try {
            rcall = SoftPhoneActivity.recentActCalls.get(intPosn);
        } catch (IndexOutOfBoundsException ex) {
            Log.e("RDF2", "recent call exception: " + ex);
            return v;
        }

        String photoUri = rcall.getPhoto();
        if (photoUri != null) {
            userOrContactAvatarImageView.setImageURI(Uri.parse(photoUri));
        } else {
            // pos is -1 when the name is null; in Java, -1 % n is -1 for a positive n, which falls
            // to the default picture.
            int pos = rcall.getName() != null ? getIntPic(rcall.getName()) : -1;
            String pic4uri = null;

            if (SoftPhoneApplication.bContactPicSupport && SoftphoneDialog.internalContactIdx != null) {
                int iSize = SoftphoneDialog.internalContactIdx.size();
                for (int i = 0; i < iSize; i++) {
                    // Unlike the list adapter, this requires both the name and the number to
                    // match.
                    if (SoftphoneDialog.internalContactNames.get(i).equals(rcall.getName())
                        && SoftphoneDialog.internalContactExtns.get(i).equals(rcall.getNumber())) {
                        // We have a contact so can proceed...
                        if (SoftphoneDialog.internalContactPics.get(i).length() > 1) {
                            String ipaddr = SoftPhoneApplication.getAppContext().getIpAddr1();
                            // pic4uri is set to the bare address before the dot check, so an
                            // address without a dot is passed to Picasso unchanged.
                            pic4uri = ipaddr;
                            int j = ipaddr.indexOf('.');
                            if (j != -1) {
                                String tname = ipaddr.substring(0, j) ;
                                pic4uri = "https://" + SoftPhoneApplication.getAppContext().getIpAddr1() + "/" + tname + "/user_profiles/" + SoftphoneDialog.internalContactPics.get(i);
                            }
                        }
                        break;
                    }
                }
            }

            if (pic4uri == null) {
                // Example: for "Al", getIntPic gives 65 + 108 = 173; if rivNum were 7, 173 % 7 = 5
                // would choose picture5.
                switch (pos % SoftPhoneActivity.rivNum) {

                    // Bitmaps set here...
                    case 0:
                        userOrContactAvatarImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture0));
                        break;
                    case 1:
                        userOrContactAvatarImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture1));
                        break;
                    case 2:
                        userOrContactAvatarImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture2));
                        break;
                    case 3:
                        userOrContactAvatarImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture3));
                        break;
                    case 4:
                        userOrContactAvatarImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture4));
                        break;
                    case 5:
                        userOrContactAvatarImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture5));
                        break;
                    // Also covers remainders of 6 or more and negative remainders such as -1 for a
                    // missing name.
                    default:
                        userOrContactAvatarImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture6));
                        break;
                }
            } else {
                Picasso.get().load(pic4uri).into(userOrContactAvatarImageView);
            }
        }
        // Row order here (number, add contact, delete, copy) is the position mapping onItemClick
        // relies on.
        list.add(rcall.getNumber());

        Resources r = SoftPhoneApplication.getAppContext().getResources();
        list.add(r.getString(R.string.add_contact));

        list.add(r.getString(R.string.del_entry));
        list.add(r.getString(R.string.copy_number));

        contactOrNameTextView.setText(rcall.getName());

        return v;
    }

    /**
     * Sums the character codes of all non-space characters, so "A l" and "Al" both give 173.
     */
    private int getIntPic(String name) {
        int pos = 0;
        int len = name.length();

        for (int i = 0; i < len; i++) {
            if (name.charAt(i) != ' ')
                pos += (int)name.charAt(i);
        }
        return pos;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        RecentCall rcall;
        int intPosn = 0;

        // The call is resolved again at click time from the same key rather than from a stored
        // reference.
        if (SoftPhoneActivity.sRecentLookupKey != null) {
            intPosn = Integer.parseInt(SoftPhoneActivity.sRecentLookupKey);
        }

        if (intPosn < 0) return;

        try {
            rcall = SoftPhoneActivity.recentActCalls.get(intPosn);
        } catch (IndexOutOfBoundsException ex) {
            Log.e("RDF1", "recent call exception: " + ex);
            return;
        }
        if (position == 0) {
            String number = rcall.getNumber();
            // No call is placed when there is no activity instance or when the number equals the
            // exact string "0000000000".
            if (SoftPhoneActivity.softphoneActivity != null && !number.equals("0000000000")) {
                SoftPhoneActivity.softphoneActivity.makeCall(number);
            }
        } else if (position == 1) {
            String number, name;
            number = rcall.getNumber();
            name = rcall.getName();
            // Opens the system contact-insert screen prefilled with the number and, when present,
            // the name.
            Intent intentInsert = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            intentInsert.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            if (name != null) {
                intentInsert.putExtra(ContactsContract.Intents.Insert.NAME, name);
            }
            startActivity(intentInsert);
        } else if (position == 2) {
            // Only marks the entry and raises the shared check flag; tapping an entry that is
            // already marked does nothing.
            if (!rcall.getDelete()) {
                rcall.setDelete(true);
                SoftPhoneActivity.bCheckDelete = true;
            }
        } else if (position == 3) {
            CopyToClipboard.CopyText(getContext(), rcall.getNumber());
        }
    }
}
