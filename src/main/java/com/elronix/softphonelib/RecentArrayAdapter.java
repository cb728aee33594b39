/*
 * Renders each recent call as one list row, showing name, time, an avatar and a call-type icon.
 * Row views are inflated once and their child views are cached in a holder stored as the row's
 * tag, so recycled rows skip the lookups. When contact pictures are enabled, the shared contact
 * lists in SoftphoneDialog are scanned under contactsem for an entry whose extension equals the
 * call's number and that has a picture name. That picture is loaded with Picasso from an HTTPS URL
 * built from the server address; without such a load, the call's own thumbnail is used.
 */
package com.elronix.softphonelib;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import dialog.SoftphoneDialog;

import java.util.ArrayList;

public class RecentArrayAdapter extends ArrayAdapter<RecentCall> {

    /**
     * Caches the row's child views so a recycled row needs no findViewById calls.
     */
    private static class ViewHolder  {
        ImageView photo;
        TextView name;
        TextView time;
        ImageView type;
    }

    /**
     * The resource id is only passed to ArrayAdapter; getView inflates recent_list_item itself.
     */
    public RecentArrayAdapter(Context context, int textViewResourceId, ArrayList<RecentCall> calls) {
        super(context, textViewResourceId, calls);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RecentCall rcall = getItem(position);
        ViewHolder viewHolder;

        String pic4uri = null;
        // bCached becomes true only when a remote picture load is started, and it decides below
        // whether the call's own thumbnail is applied.
        boolean bCached = false;

        // A null convertView means no recycled row is available, so a new one is inflated and its
        // holder is attached as the tag that later reuse reads back.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.recent_list_item, parent, false);
            viewHolder.photo = (ImageView) convertView.findViewById(R.id.recent_thumbnail);
            viewHolder.name = convertView.findViewById(R.id.recent_name);
            viewHolder.time = convertView.findViewById(R.id.recent_time);
            viewHolder.type = (ImageView) convertView.findViewById(R.id.recent_type);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.name.setText(rcall.getName());
        viewHolder.time.setText(rcall.getTime());

        if (SoftPhoneApplication.bContactPicSupport && SoftphoneDialog.internalContactIdx != null) {
            try {
                SoftphoneDialog.contactsem.acquire();
                // Range of Recents list so check contacts cache if bitmap exists
                if (SoftphoneDialog.internalContactIdx != null) { // Double check
                    // The extension and picture lists are read by the same index as
                    // internalContactIdx, so both must hold at least iSize entries.
                    int iSize = SoftphoneDialog.internalContactIdx.size();
                    for (int i = 0; i < iSize; i++) {
                        // We have a contact with a picture so can proceed...
                        if (SoftphoneDialog.internalContactExtns.get(i).equals(rcall.getNumber())
                                && SoftphoneDialog.internalContactPics.get(i).length() > 1) {
                            String ipaddr = SoftPhoneApplication.getAppContext().getIpAddr1();
                            // bCached is set only when a picture is loaded; with no dot in the
                            // address the fallback thumbnail is used.
                            int j = ipaddr.indexOf('.');
                            if (j != -1) {
                                bCached = true;
                                // The text before the first dot becomes the first path segment,
                                // e.g. an address "abc.def" gives tname "abc" and the path
                                // "/abc/user_profiles/" followed by the picture name.
                                String tname = ipaddr.substring(0, j) ;
                                pic4uri = "https://" + SoftPhoneApplication.getAppContext().getIpAddr1() + "/" + tname + "/user_profiles/" + SoftphoneDialog.internalContactPics.get(i);
                                // Picasso loads the image asynchronously into this row's photo
                                // view.
                                Picasso.get().load(pic4uri).into(viewHolder.photo);
                            }
                            // The search stops at the first matching contact even when no URL was
                            // built, so later matches are not tried.
                            break;
                        }
                    }
                }
                SoftphoneDialog.contactsem.release();
            } catch (InterruptedException ex) {
                Log.e("REC", "RecSema exception");
            }
        }

        // A null thumbnail leaves the photo view showing whatever it held before.
        if (!bCached) {
            // Set default CLID or Phonebook entry...
            RoundedImageView thumb = rcall.getPhotoThumb();
            if (thumb != null) {
                viewHolder.photo.setImageDrawable(thumb.getDrawable());
            }
        }

        int type = rcall.getType();
        // Any type other than 0 to 3 leaves the type icon unchanged.
        switch (type) {
            // missed
            case 0:
                viewHolder.type.setImageDrawable(SoftPhoneApplication.getAppContext().getResources().getDrawable(R.drawable.gemist));
                break;

            // incoming
            case 2:
                viewHolder.type.setImageDrawable(SoftPhoneApplication.getAppContext().getResources().getDrawable(R.drawable.inkomend));
                break;

            // outgoing
            case 1:
                viewHolder.type.setImageDrawable(SoftPhoneApplication.getAppContext().getResources().getDrawable(R.drawable.uitgaand));
                break;

            // conference inbound
            case 3:
                viewHolder.type.setImageDrawable(SoftPhoneApplication.getAppContext().getResources().getDrawable(R.drawable.group));
                // For conference rows, the time text set earlier is replaced with the group name,
                // a newline, then the time.
                viewHolder.time.setText(rcall.getGName() + '\n' + rcall.getTime());
                break;
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
