/*
 * Shows the details of one starred contact: an animated name heading, an avatar and a tappable
 * list of its phone numbers. The contact is chosen in FavouriteListFragment, which stores the
 * lookup key in SoftPhoneActivity.sFavouriteLookupKey and the name and photo in its own static
 * fields for this fragment to read. onActivityCreated starts a CursorLoader over
 * ContactsContract.Data for that lookup key. onLoadFinished walks each data row, takes the display
 * name and every phone number with its type label, and fills the static list behind the ListView.
 * Tapping an entry strips the label and non-dial characters and passes the number to
 * SoftPhoneActivity.makeCall.
 */
package com.elronix.softphonelib;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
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
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class FavouriteDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    Animation slideDown;
    Animation slideSide;
    private TextView contactText;
    private ImageView avatarView;
    private ListView detailsList = null;
    ArrayAdapter<String> adaptor;

    private String mLookupKey;
    /**
     * Single-slot argument array for the one "?" in SELECTION; onCreateLoader writes the lookup
     * key into it.
     */
    private String[] mSelectionArgs = { "" };
    /**
     * Each entry is a number followed by " (label)", and the click handler relies on the label
     * being the last parenthesised part. Because the list is static it outlives any one fragment,
     * and it is cleared before each reload.
     */
    static final ArrayList<String> list = new ArrayList<String>();

    /**
     * Loader id, also used in the callbacks to recognise this query.
     */
    final int DETAILS_QUERY_ID = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /*
         * Initializes the loader framework, which calls onCreateLoader() to
         * instantiate the details loader.
         */

        if(SoftPhoneActivity.sFavouriteLookupKey!=null){
            // Copied so that onCreateLoader can place it in the selection arguments.
            mLookupKey = SoftPhoneActivity.sFavouriteLookupKey;
            // initLoader reuses an existing loader with this id; in that case onCreateLoader is
            // skipped and the last result is delivered again.
            getLoaderManager().initLoader(DETAILS_QUERY_ID, null, this);
        }
        else{
            if(SoftPhoneApplication.bLog2)
                Log.d("FavDetails","null sLookupKey");
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FirebaseCrashlytics.getInstance().setCustomKey("view", "favsDetail");
        View v = inflater.inflate(R.layout.favourite_details_fragmentf, container, false);

        contactText=(TextView)v.findViewById(R.id.contactOrNameText);
        slideSide = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_side);
        contactText.startAnimation(slideSide);

        avatarView = (ImageView)v.findViewById(R.id.userOrContactAvatar);
        slideDown = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_down);
        avatarView.startAnimation(slideDown);

        detailsList = (ListView)v.findViewById(R.id.detailsListView);
        slideSide = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_side);
        detailsList.startAnimation(slideSide);
        // The adapter wraps the static list directly, so onLoadFinished only needs
        // notifyDataSetChanged after changing it.
        adaptor = new DetailArrayAdapter(getActivity(), R.layout.details_list_item, list);
        detailsList.setAdapter(adaptor);

        // define listener for details short tap
        detailsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                String phone;
                // Ignores positions beyond the current list.
                if(position<list.size()){
                    phone = list.get(position);
                    // Cuts at the last "(" to drop the appended label, then keeps only digits, +,
                    // * and #; for example "+1 555 0100 (mobile)" becomes "+15550100".
                    phone = phone.substring(0,phone.lastIndexOf("("));
                    phone=phone.replaceAll("[^0-9+*#]", "");
                    // No call is placed if nothing dialable is left or there is no running
                    // activity.
                    if(phone.length()>0&&SoftPhoneActivity.softphoneActivity!=null)
                        SoftPhoneActivity.softphoneActivity.makeCall(phone);
                }
            }
        });

        // Without a photo, the avatar is a placeholder picked by the name's character sum modulo
        // rivNum, the same rule ExtendedCursorAdapter uses for list rows; a null name gives sum 0
        // and so case 0.
        int iPic = 0;
        String sName = FavouriteListFragment.sName;
        if(sName!=null)
            iPic = getIntPic(sName);
        // photo is the decoded full-size contact photo stored by FavouriteListFragment on tap; it
        // is null when the contact has none or loading it failed.
        if(FavouriteListFragment.photo==null){
             switch (iPic % SoftPhoneActivity.rivNum) {
                case 0:
                    avatarView.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.picture0));
                    break;
                case 1:
                    avatarView.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.picture1));
                    break;
                case 2:
                    avatarView.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.picture2));
                    break;
                case 3:
                    avatarView.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.picture3));
                    break;
                case 4:
                    avatarView.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.picture4));
                    break;
                case 5:
                    avatarView.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.picture5));
                    break;
                default:
                    avatarView.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.picture6));
                    break;
            }

        }
        else
            avatarView.setImageBitmap(FavouriteListFragment.photo);
        return v;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        /*
         * Clears the details list and stores the lookup key
         * in the selection array
         */

        list.clear();

        switch (loaderId) {
            case DETAILS_QUERY_ID:
                // The lookup key fills the one "?" in SELECTION, so the query returns every data
                // row of that contact, of any MIME type.
                mSelectionArgs[0]=mLookupKey;

                /*
                 * Creates the query loader
                 */

                return new CursorLoader(
                        getActivity(),
                        ContactsContract.Data.CONTENT_URI,
                        PROJECTION,
                        SELECTION,
                        mSelectionArgs,
                        SORT_ORDER
                );

        }
        // Any other id gets no loader.
        return null;
    }
    // The query projection (columns to fetch from the provider)
    private static final String[] PROJECTION =
            {
                    ContactsContract.Data._ID,
                    Data.MIMETYPE,
                    Data.DATA1,
                    Data.DATA2,
                    Data.DATA3,
                    Data.DATA4,
                    Data.DATA5,
                    Data.DATA6,
                    Data.DATA7,
                    Data.DATA8,
                    Data.DATA9,
                    Data.DATA10,
                    Data.DATA11,
                    Data.DATA12,
                    Data.DATA13,
                    Data.DATA14,
                    Data.DATA15,
            };
    private static final String SELECTION = Data.LOOKUP_KEY + " = ?" ;
    private static final String SORT_ORDER = Data.MIMETYPE;


    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        list.clear();
        // bNameFound and bNumFound are one-shot flags: a column holding a name or phone MIME type
        // sets one, and the very next column read, which is DATA1, consumes it.
        boolean bNameFound = false;
        boolean bNumFound = false;
        String number;
        String label=null;
        String phone;
        // Checks for valid data in the cursor
        if (loader.getId() == DETAILS_QUERY_ID && data.moveToFirst()) {
            // Loops through the cursor and adds the details to the list
            do {
                // Walks the columns of the row up to the first null value
                int i = 0;
                String str;
                do {
                    // Columns are read by index in PROJECTION order: 0 is _ID, 1 is MIMETYPE, and
                    // DATA1 onward start at 2. getString returns null for an empty column, and
                    // that null ends the walk of this row.
                    str = data.getString(i++);
                    if (bNameFound) {
                        bNameFound = false;
                        if (str != null) {
                            // DATA1 of a name row holds the display name, which replaces the
                            // heading text.
                            contactText.setText(str);
                        }
                    } else if (bNumFound) {
                        bNumFound = false;
                        if (str != null) {
                            // For a phone row DATA1 is the number, DATA2 the type code and DATA3
                            // the custom label; the index moves past each column read here, so the
                            // walk resumes after them.
                            number = str;
                            boolean bLabelFound = false;
                            // the number is followed by its type
                            str = data.getString(i++);
                            if (str != null) {
                                // Type codes follow ContactsContract's Phone.TYPE_* values.
                                // Single-digit codes 0 to 9 and two-digit codes 10 to 20 are
                                // recognised; for example "2" gives " (mobile)" and "17" gives "
                                // (work mobile)".
                                if (str.length() == 1) {
                                    if (str.charAt(0) == '0') {
                                        // custom type, its label is in the next column
                                        str = data.getString(i++);
                                        if (str != null) {
                                            // Parentheses are removed from a custom label so that
                                            // the click handler's last "(" still marks where the
                                            // label starts.
                                            str = str.replace("(", "").replace(")", "");
                                            label = " (" + str + ")";
                                            bLabelFound = true;
                                        }
                                    } else if (str.charAt(0) == '1') {
                                        label = " (home)";
                                        bLabelFound = true;
                                    } else if (str.charAt(0) == '2') {
                                        label = " (mobile)";
                                        bLabelFound = true;
                                    } else if (str.charAt(0) == '3') {
                                        label = " (work)";
                                        bLabelFound = true;
                                    } else if (str.charAt(0) == '4') {
                                        label = " (work fax)";
                                        bLabelFound = true;
                                    } else if (str.charAt(0) == '5') {
                                        label = " (home fax)";
                                        bLabelFound = true;
                                    } else if (str.charAt(0) == '6') {
                                        label = " (pager)";
                                        bLabelFound = true;
                                    } else if (str.charAt(0) == '7') {
                                        label = " (other)";
                                        bLabelFound = true;
                                    } else if (str.charAt(0) == '8') {
                                        label = " (callback)";
                                        bLabelFound = true;
                                    } else if (str.charAt(0) == '9') {
                                        label = " (car)";
                                        bLabelFound = true;
                                    }
                                } else if (str.length() == 2) {
                                    if (str.charAt(0) == '1') {
                                        if (str.charAt(1) == '0') {
                                            bLabelFound = true;
                                            label = " (company main)";
                                        } else if (str.charAt(1) == '1') {
                                            bLabelFound = true;
                                            label = " (isdn)";
                                        } else if (str.charAt(1) == '2') {
                                            bLabelFound = true;
                                            label = " (main)";
                                        } else if (str.charAt(1) == '3') {
                                            bLabelFound = true;
                                            label = " (other fax)";
                                        } else if (str.charAt(1) == '4') {
                                            bLabelFound = true;
                                            label = " (radio)";
                                        } else if (str.charAt(1) == '5') {
                                            bLabelFound = true;
                                            label = " (telex)";
                                        } else if (str.charAt(1) == '6') {
                                            bLabelFound = true;
                                            label = " (tty ttd)";
                                        } else if (str.charAt(1) == '7') {
                                            bLabelFound = true;
                                            label = " (work mobile)";

                                        } else if (str.charAt(1) == '8') {
                                            bLabelFound = true;
                                            label = " (work pager)";

                                        } else if (str.charAt(1) == '9') {
                                            bLabelFound = true;
                                            label = " (assistant)";

                                        }
                                    } else if (str.charAt(0) == '2' && str.charAt(1) == '0') {
                                        bLabelFound = true;
                                        label = " (mms)";
                                    }
                                }
                            }
                            // Duplicates are found by digits only, compared against the digits of
                            // each entry already listed: "+1 555-0100" and "1 555 0100" both
                            // reduce to 15550100, so the second is not added.
                            phone = number;
                            phone = phone.replaceAll("[^0-9]", "");
                            int iSize = list.size();
                            boolean bFound = false;
                            for (int iIndex = 0; iIndex < iSize; iIndex++) {
                                if (phone.equals(list.get(iIndex).replaceAll("[^0-9]", ""))) {
                                    bFound = true;
                                    break;
                                }
                            }
                            if (!bFound) {
                                if(bLabelFound) {
                                    list.add(number+label);
                                }
                                else {
                                    // A number whose type is missing, unrecognised, or custom
                                    // without a label still appears, tagged " (unknown)".
                                    number += " (unknown)";
                                    list.add(number);
                                }
                            }
                        }
                    }
                    // Checked after the value handling, so this row's MIME type column sets the
                    // flag for the column that follows; nickname rows also end in "name" and are
                    // left out.
                    if (str != null && str.endsWith("name") && !str.endsWith("nickname")) {
                        bNameFound = true;
                    }
                    if (str != null && str.endsWith("phone_v2")) {
                        bNumFound = true;
                    }
                } while (str != null);
            }
            while (data.moveToNext());
        }

        // The adapter is notified even when the cursor held no rows, so the list cleared above
        // also disappears from the screen.
        adaptor.notifyDataSetChanged();
    }

    /*
     * Called by the Loader manager when the Fragment resets the loader.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        // Nothing is released here: the rows were copied into list, and the cursor is not kept.
        switch (loader.getId()) {
            case DETAILS_QUERY_ID:
              break;
        }
    }

 /**
  * Same character-sum rule as ExtendedCursorAdapter.getIntPic; for example "Ann" gives 65+110+110
  * = 285.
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
