/*
 * Shows one contact's details: the name, an avatar and a de-duplicated list of labelled phone
 * numbers that can be tapped to place a call. It reads the lookup key, display name and photo from
 * static fields that ContactListFragment.onListItemClick sets before this fragment is shown.
 * onCreateView builds the views and binds the adapter to the shared list, and onActivityCreated,
 * which the Fragment lifecycle runs after it, starts the loader. onCreateLoader queries
 * ContactsContract.Data rows for that lookup key, and onLoadFinished walks each row's columns to
 * set the name and refill the list. onItemClick strips the label from the tapped entry and hands
 * the digits to SoftPhoneActivity.makeCall.
 */
package com.elronix.softphonelib;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.BitmapFactory;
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
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class ContactDetailsFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    /**
     * Wraps the same list instance that onLoadFinished refills, so it must be notified after each
     * refill to redraw.
     */
    ArrayAdapter<String> adaptor;
    Animation sideSlideAnimation,slideDownAnimation;
    private TextView contactOrNameTextView;
    ImageView avatarImageView;
    /*
     * Defines an array that contains the column names read
     * from each row of the contact data.
     */
    @SuppressLint("InlinedApi")
    private final static String[] PROJECTION = {ContactsContract.Data._ID,
            ContactsContract.Data.MIMETYPE,ContactsContract.Data.DATA1,
            ContactsContract.Data.DATA2,ContactsContract.Data.DATA3,
            ContactsContract.Data.DATA4,ContactsContract.Data.DATA5,
            ContactsContract.Data.DATA6,ContactsContract.Data.DATA7,
            ContactsContract.Data.DATA8,ContactsContract.Data.DATA9,
            ContactsContract.Data.DATA10,ContactsContract.Data.DATA11,
            ContactsContract.Data.DATA12,ContactsContract.Data.DATA13,
            ContactsContract.Data.DATA14,ContactsContract.Data.DATA15
    };
    /**
     * Holds one element, bound to the single "?" in SELECTION; onCreateLoader overwrites element 0
     * with the lookup key before each query.
     */
    private String[] mSelectionArgs = {""};

    /*
     * Defines a string that specifies a sort order of MIME type
     */
    @SuppressLint("InlinedApi")
    private final static String SORT_ORDER = ContactsContract.Data.MIMETYPE;

    /*
     * Defines the selection clause. Search for a lookup key
     */
    private final static String SELECTION =
            ContactsContract.Data.LOOKUP_KEY + " = ?";

    /**
     * The adapter keeps this reference, so the list is cleared and refilled in place and never
     * replaced.
     */
    final ArrayList<String> list = new ArrayList<String>();
    private String mLookupKey;
    // Defines a constant to identify the loader
    final int DETAILS_QUERY_ID = 0;
    private ListView listView = null;

    // Required empty constructor
    public ContactDetailsFragment() {}


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        /*
         * Gets the lookup key of the selected contact. This value is set
         * by ContactListFragment when a contact is selected.
         */
        if (SoftPhoneActivity.sContactLookupKey != null) {

            // Record the lookup key
            mLookupKey = SoftPhoneActivity.sContactLookupKey;

            // Starts the loader that gets the details for the contact
            getLoaderManager().initLoader(DETAILS_QUERY_ID, null, this);

        } else {
            // With no key no loader starts, so the number list stays empty and the name text keeps
            // whatever the layout gives it.
            if (SoftPhoneApplication.bLog2) {
                Log.d("DetailsFrag", "null sLookupKey");
            }
        }
    }


    // create the Fragment view hierarchy
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Attaches a "view" key to later Crashlytics crash reports, so a crash can be tied to this
        // screen.
        FirebaseCrashlytics.getInstance().setCustomKey("view", "consDetail");
        View detailsView = inflater.inflate(R.layout.favourite_details_fragmentf,
				container, false);

        contactOrNameTextView = (TextView) detailsView.findViewById(R.id.contactOrNameText);
        sideSlideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
        contactOrNameTextView.startAnimation(sideSlideAnimation);

        avatarImageView = (ImageView) detailsView.findViewById(R.id.userOrContactAvatar);
        slideDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        avatarImageView.startAnimation(slideDownAnimation);

        listView = (ListView) detailsView.findViewById(R.id.detailsListView);
        // A fresh Animation is loaded so the list and the name text each run their own instance.
        sideSlideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
        listView.startAnimation(sideSlideAnimation);
        // The list is still empty here; entries arrive when onLoadFinished runs and calls
        // notifyDataSetChanged.
        adaptor = new DetailArrayAdapter(getActivity(), R.layout.details_list_item, list);
        listView.setAdapter(adaptor);
        listView.setOnItemClickListener(this::onItemClick);

        // get image
        int iDx = 0;
        // getIntPic sums the name's non-space characters; with no name iDx stays 0, which selects
        // picture0.
        if (ContactListFragment.sName != null) {
            iDx = getIntPic(ContactListFragment.sName);
        }
        if (ContactListFragment.photo != null) {
            avatarImageView.setImageBitmap(ContactListFragment.photo);
        } else {
            // The remainder picks a default picture when the contact has no photo. Remainders 0 to
            // 5 map to picture0 to picture5 and any other remainder to picture6. For example, "Al"
            // sums to 65+108=173, and if rivNum were 7 then 173 % 7 = 5, which selects picture5.
            switch (iDx % SoftPhoneActivity.rivNum) {
                case 0:
                    avatarImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture0));
                    break;
                case 1:
                    avatarImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture1));
                    break;
                case 2:
                    avatarImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture2));
                    break;
                case 3:
                    avatarImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture3));
                    break;
                case 4:
                    avatarImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture4));
                    break;
                case 5:
                    avatarImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture5));
                    break;
                default:
                    avatarImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture6));
                    break;
            }
        }
		return detailsView;
	}


    /*
     * Invoked by the LoaderManager to start the Loader
     */
    @Override
    public Loader<Cursor> onCreateLoader(
            int loaderId,
            Bundle args) {
        // Clears entries left over from a previous contact before the new query runs.
        list.clear(); // empty list to refill
        /* Based on the loader id, create a new loader
         */
        switch (loaderId) {

            case DETAILS_QUERY_ID:
                // The lookup key is copied at loader creation, so the query is for whichever key
                // onActivityCreated recorded.
                mSelectionArgs[0] = mLookupKey;
                return new CursorLoader(
                        getActivity(),
                        ContactsContract.Data.CONTENT_URI,
                        PROJECTION,
                        SELECTION,
                        mSelectionArgs,
                        SORT_ORDER);
            // An invalid id was passed in
            default:
                // Any other id gets no loader.
                return null;
        }
    }

    /*
     * Defines the callback that CursorLoader calls
     * when it's finished its query
     */
    @Override
    public void onLoadFinished(
            Loader<Cursor> loader,
            Cursor cursor) {
        // onLoadFinished can run again when the provider data changes, so the list is rebuilt from
        // scratch rather than appended to.
        list.clear();
        // Set when the column just read was a phone MIME type, so the next column is read as the
        // number, the one after it as the type code, and for type 0 a further column as the custom
        // label.
        boolean bPhone = false;
        // Set when a column ends with "name", so only the next column is taken as the contact's
        // name.
        boolean bGotName = false;
        // Keeps the first non-empty name; later name rows for the same contact are ignored.
        boolean bNameSet = false;
        // Declared outside the row loop, but it is only read when bLabelled is true, and that
        // happens only after this pass sets it.
        String phoneLabel = null;
        /*
         * Process the resulting Cursor here.
         */
        switch (loader.getId()) {
            case DETAILS_QUERY_ID:
                /*
                 * The Cursor contains one row of contact details for each matching detail entry.
                 * The columns of a row are read in order until a null value ends the row; a
                 * MIME type value decides how the following columns are handled.
                 */
                if (cursor.moveToFirst()) {
                    // Column position within the current row. With PROJECTION, column 0 is _ID,
                    // column 1 is MIMETYPE and DATA1 onward follow, so a MIME value at index 1
                    // steers how DATA1 and the later columns are read.
                    int index = 0;
                    // The only exit is the break below, taken after a null column when there is no
                    // next row.
                    while (true) {
                        // This holds whichever column is being read. A MIME type
                        // sets a flag, and the flag decides how the following column is read.
                        String columnValue = cursor.getString(index++);
                        // bGotName is cleared whether or not a name was found, so only the column
                        // right after the name MIME type counts.
                        if (bGotName && !bNameSet){
                            if(columnValue!=null && columnValue.length()>0) {
                                contactOrNameTextView.setText(columnValue);
                                bNameSet = true;
                            }
                            bGotName = false;
                        } else if (bPhone) {
                            if (columnValue != null) {
                                // columnValue holds the number, the next column its type
                                String phoneType = cursor.getString(index++);
                                boolean bLabelled = true;
                                // Phone types arrive as decimal strings. One digit 1 to 9 maps to
                                // a fixed label, and 0 means a custom label held in the next
                                // column.
                                if (phoneType != null && phoneType.length() == 1) {
                                    switch (phoneType.charAt(0)){
                                        case '1':
                                            phoneLabel = " (home)";
                                            break;
                                        case '2':
                                            phoneLabel = " (mobile)";
                                            break;
                                        case '3':
                                            phoneLabel = " (work)";
                                            break;
                                        case '4':
                                            phoneLabel = " (work fax)";
                                            break;
                                        case '5':
                                            phoneLabel = " (home fax)";
                                            break;
                                        case '6':
                                            phoneLabel = " (pager)";
                                            break;
                                        case '7':
                                            phoneLabel = " (other)";
                                            break;
                                        case '8':
                                            phoneLabel = " (callback)";
                                            break;
                                        case '9':
                                            phoneLabel = " (car)";
                                            break;
                                        case '0':
                                            // custom type, the label is in the next column
                                            phoneType = cursor.getString(index++);
                                            if (phoneType != null) {
                                                // Parentheses are removed from a custom label so the
                                                // entry ends in exactly one "( … )" group. For
                                                // example, "Home (2)" becomes " (Home 2)", and
                                                // onItemClick's lastIndexOf("(") and the adapter's
                                                // label pattern then find the right group.
                                                phoneType = phoneType.replace("(","").replace(")","");
                                                phoneLabel =" (" + phoneType + ")";
                                            } else {
                                                // A custom type with no label text falls through to
                                                // the " (unknown)" suffix.
                                                bLabelled = false;
                                            }
                                        break;
                                        default:
                                            bLabelled = false;
                                            break;
                                    }
                                } else if (phoneType != null && phoneType.length() == 2) {
                                    if (phoneType.charAt(0) == '1' ) {
                                        switch (phoneType.charAt(1)){
                                            case '0':
                                                phoneLabel = " (company main)";
                                                break;
                                            case '1':
                                                phoneLabel = " (isdn)";
                                                break;
                                            case '2':
                                                phoneLabel = " (main)";
                                                break;
                                            case '3':
                                                phoneLabel = " (other fax)";
                                                break;
                                            case '4':
                                                phoneLabel = " (radio)";
                                                break;
                                            case '5':
                                                phoneLabel = " (telex)";
                                                break;
                                            case '6':
                                                phoneLabel = " (tty ttd)";
                                                break;
                                            case '7':
                                                phoneLabel = " (work mobile)";
                                                break;
                                            case '8':
                                                phoneLabel = " (work pager)";
                                                break;
                                            case '9':
                                                phoneLabel = " (assistant)";
                                                break;
                                            default:
                                                bLabelled = false;
                                                break;
                                        }
                                    } else if (phoneType.charAt(0) == '2' &&  phoneType.charAt(1) == '0') {
                                        phoneLabel = " (mms)";
                                    } else {
                                        bLabelled = false;
                                    }
                                } else {
                                    bLabelled = false;
                                }
                                // skip numbers already in the list
                                boolean bAddThis = true;
                                // Duplicates are found by comparing digits only, against whole
                                // stored entries including their labels. For example, a new
                                // "555-1234" and a stored "555 1234 (home)" both reduce to
                                // "5551234", so the new one is skipped.
                                String toneNumber = columnValue.replaceAll("[^0-9]","");
                                for (int i = 0; i < list.size(); i++) {
                                    if (toneNumber.equals(
                                            list.get(i).replaceAll("[^0-9]", ""))) {
                                        bAddThis = false;
                                        break;
                                    }
                                }
                                if (bAddThis) {
                                    // Numbers whose type could not be decoded still appear, marked
                                    // " (unknown)".
                                    list.add(bLabelled ? columnValue + phoneLabel : columnValue + " (unknown)");
                                }
                                // The last column read becomes columnValue, so the checks below
                                // act on it; a null custom label therefore ends the row.
                                columnValue = phoneType;
                            }
                            // Cleared even when the number was null, so the phone flag never
                            // carries past one column.
                            bPhone = false;
                        }
                        // Matches MIME types ending in "name" but not "nickname", so a nickname
                        // row is never shown as the contact's name.
                        if (columnValue != null && columnValue.endsWith("name") &&
                                !columnValue.endsWith("nickname")){
                            bGotName = true;
                        }
                        if (columnValue != null && columnValue.endsWith("phone_v2")) {
                            bPhone = true;
                        }
                        // A null column marks the end of the useful columns in this row, so the
                        // loop moves to the next row and resets index to 0.
                        if (columnValue == null) {
                            if (!cursor.moveToNext()) {
                                break;
                            }
                            index = 0;
                        }
                    }
                }
                break;
        }
        // Runs once after the whole cursor is processed, and also when the query returned no rows,
        // so an empty list is redrawn too.
        adaptor.notifyDataSetChanged();
    }


    /*
     * Invoked by the LoaderManager when the Loader is being reset
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The list holds copied strings, not cursor references, so nothing needs to be released
        // here.
        switch(loader.getId()){
            case DETAILS_QUERY_ID:
                break;
        }
    }


    /**
     * Sums the UTF-16 char values of every non-space character. For example, "Al B" gives
     * 65+108+66=239, and an empty string gives 0.
     */
    private int getIntPic(String temString) {
        int intC = 0;
        int nLens = temString.length();
        int i = 0;
        for (i = 0; i < nLens; i++) {
            if (temString.charAt(i) != ' ') {
                intC += temString.charAt(i);
            }
        }

        return intC;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards against a click position outside the current list contents.
        if (position < list.size()) {
            String number = list.get(position);
            // The last "(" is used so that parentheses inside the number survive. For example, "+1
            // (555) 123-4567 (mobile)" is cut to "+1 (555) 123-4567 ", and the filter below then
            // leaves "+15551234567".
            int labelStart = number.lastIndexOf("(");
            if (labelStart >= 0) {
                number = number.substring(0, labelStart);
            }
            number = number.replaceAll("[^0-9+*#]","");
            // Nothing is dialled when no dialable characters remain or when the activity reference
            // is null.
            if (number.length() > 0) {
                if (SoftPhoneActivity.softphoneActivity != null) {
                    SoftPhoneActivity.softphoneActivity.makeCall(number);
                }
            }
        }
    }

}
