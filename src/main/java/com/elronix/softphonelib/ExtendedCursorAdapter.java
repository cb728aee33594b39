/*
 * Binds each favourite-contact row through SimpleCursorAdapter and then adjusts the row's
 * thumbnail. If binding left the thumbnail with no drawable, the row's name is matched against the
 * internal contact lists in SoftphoneDialog, under their semaphore. That match picks a selection
 * placeholder, a round default, a numbered placeholder chosen by a name-derived index, or a remote
 * profile picture loaded by Picasso. If binding did produce a drawable, it is redrawn as an oval
 * through a RoundedImageView. The placeholder drawables come from static image views on
 * SoftPhoneActivity.
 */
package com.elronix.softphonelib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import dialog.SoftphoneDialog;

public class ExtendedCursorAdapter extends SimpleCursorAdapter {
    /**
     * Scratch references, reassigned in each getView call for the row being built; no other method
     * reads them.
     */
    ImageView thumbnail=null;
    TextView nameText = null;
    @SuppressWarnings("deprecation")
    Context localContext;

    @SuppressWarnings("deprecation")
    public ExtendedCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags){
        super(context, layout, c, from, to, flags);
        localContext=context;
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class binds the cursor columns into the row first (FavouriteListFragment maps
        // the display name to text_name and the thumbnail URI to contact_thumbnail), so the checks
        // below see what that binding produced.
        View v = super.getView(position, convertView, parent);
        String internalName;
        String url = null;
        // iPic encodes the outcome: -2 means the contact is selected, -1 means the round default
        // image, and zero or more is a placeholder index taken from the name's character sum.
        int iPic = -1;
        // Set for internal contacts of type 4 or 5; it switches the selection and numbered
        // placeholders to their g variants.
        boolean dialIn = false;
        thumbnail = (ImageView) v.findViewById(R.id.contact_thumbnail);
        // A download started for the contact this row showed before must not land on the new one.
        Picasso.get().cancelRequest(thumbnail);
       // An empty thumbnail means binding produced no image, so one is chosen here; otherwise the
       // bound image is only reshaped in the else branch.
       if(thumbnail.getDrawable()==null) {
            nameText = (TextView) v.findViewById(R.id.text_name);
            if (nameText != null) {
                internalName = nameText.getText().toString();
                // Sum of the name's non-space characters, reduced modulo rivNum; for example "Al
                // B" gives 65+108+66 = 239 before the modulo, so a given name always lands on the
                // same placeholder.
                iPic = getIntPic(nameText.getText().toString()) % SoftPhoneActivity.rivNum;
                try {
                    // The internal contact lists are shared with SoftphoneDialog and read only
                    // between acquire and release of contactsem. The lists run in parallel: index
                    // i in names, types, selected flags and picture names describes one contact.
                    SoftphoneDialog.contactsem.acquire();
                    if (SoftphoneDialog.internalContactIdx != null) {
                        int iSize = SoftphoneDialog.internalContactIdx.size();
                        // Linear search that stops at the first internal contact whose name equals
                        // the row text; if none matches, the name-sum placeholder stays and dialIn
                        // stays false.
                        for (int i = 0; i < iSize; i++) {
                            if (SoftphoneDialog.internalContactNames.get(i).equals(internalName)) {
                                if(SoftphoneDialog.internalContactType.get(i).equals("4")||SoftphoneDialog.internalContactType.get(i).equals("5"))
                                    dialIn=true;
                                // A selected contact takes the selection placeholder whatever its
                                // type; only types 2 to 5 can get a remote picture, and any other
                                // type falls back to the round default.
                                if (SoftphoneDialog.internalContactSelected.get(i).equals("1")) {
                                    iPic = -2;
                                } else if (SoftphoneDialog.internalContactType.get(i).equals("2") ||
                                        SoftphoneDialog.internalContactType.get(i).equals("3")||
                                        SoftphoneDialog.internalContactType.get(i).equals("4")||
                                        SoftphoneDialog.internalContactType.get(i).equals("5")) {
                                    // A remote picture is tried only when contact pictures are
                                    // supported and the stored picture name is longer than one
                                    // character.
                                    if (SoftPhoneApplication.bContactPicSupport && SoftphoneDialog.internalContactPics.get(i).length() > 1) {
                                        url = SoftPhoneApplication.getAppContext().getIpAddr1();
                                        int iDot = url.indexOf('.');
                                        String webName = null;
                                        if (iDot != -1) {
                                            webName = url.substring(0, iDot);
                                            url = "https://" + SoftPhoneApplication.getAppContext().getIpAddr1() + "/" + webName + "/user_profiles/" + SoftphoneDialog.internalContactPics.get(i);
                                        }
                                    }
                                } else {
                                    iPic = -1;
                                }
                                break;
                            }
                        }
                    }
                    SoftphoneDialog.contactsem.release();
                } catch (InterruptedException e) {
                    // If the wait is interrupted, the lookup is skipped and the row keeps its
                    // name-sum placeholder.
                    Log.e("EXT", "Sema exception");
                }
            } else {
                // Without a name view there is nothing to match, so the round default image is
                // used.
                iPic = -1;
            }

            if (iPic == -2) {
                if (dialIn)
                    thumbnail.setImageDrawable(SoftPhoneActivity.rivBlankSg.getDrawable());
                else
                    thumbnail.setImageDrawable(SoftPhoneActivity.rivBlankS.getDrawable());
            } else if (iPic == -1) {
                thumbnail.setImageDrawable(SoftPhoneActivity.rivRound.getDrawable());
            } else {
                // With no remote URL, a placeholder is picked by index: cases 0 to 5 each have
                // their own image, and every other index shares image 6.
                if (url == null) {
                    switch (iPic) {
                        case 0:
                            if (dialIn)
                                thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank0g.getDrawable());
                            else
                                thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank0.getDrawable());
                            break;
                        case 1:
                            if (dialIn)
                                thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank1g.getDrawable());
                            else
                                thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank1.getDrawable());
                            break;
                        case 2:
                            if (dialIn)
                                thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank2g.getDrawable());
                            else
                                thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank2.getDrawable());
                            break;
                        case 3:
                            if (dialIn)
                                thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank3g.getDrawable());
                            else
                                thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank3.getDrawable());
                            break;
                        case 4:
                            if (dialIn)
                                thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank4g.getDrawable());
                            else
                                thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank4.getDrawable());
                            break;
                        case 5:
                            if (dialIn)
                                thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank5g.getDrawable());
                            else
                                thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank5.getDrawable());
                            break;
                        default:
                            if (dialIn)
                                thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank6g.getDrawable());
                            else
                                thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank6.getDrawable());
                            break;
                    }
                } else {
                    // Picasso loads the image asynchronously into the thumbnail.
                    Picasso.get().load(url).into(thumbnail);
                }
            }
        }
        else {
            // The bound image is wrapped in a RoundedImageView with oval set, and the rounded
            // drawable it builds is put back into the row's own thumbnail; the helper view is
            // never added to a layout.
            Drawable d = thumbnail.getDrawable();
            RoundedImageView riv = new RoundedImageView(SoftPhoneApplication.getAppContext());
            riv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            riv.setCornerRadius(10f);
            riv.setBorderWidth(0f);
            riv.setBorderColor(Color.DKGRAY);
            riv.mutateBackground(true);
            riv.setImageDrawable(d);

            riv.setOval(true);
            thumbnail.setImageDrawable(riv.getDrawable() );
        }

        return v;
    }

     /**
      * Adds the character codes of every character except spaces, so an empty name gives 0.
      * FavouriteDetailsFragment uses the same rule, so list and details pick the same placeholder
      * index.
      */
     private int getIntPic(String onlinename) {
         int ret = 0;
         int sLen = onlinename.length();

         for(int i=0;i<sLen;i++) {
             if (onlinename.charAt(i) != ' ')
                 ret += onlinename.charAt(i);
         }
         return ret;
     }
}
