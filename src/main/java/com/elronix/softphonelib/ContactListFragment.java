package com.elronix.softphonelib;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dialog.SoftphoneDialog;

import java.io.InputStream;

/**
 * The List Fragment containing contact information
 */

public class ContactListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    // for contact filter search
    static String mSearchString;

    // Define global mutable variables
    // Define a ListView object
    private static ListView lv;
    // The column index for the _ID column
    int CONTACT_ID_INDEX = 0;
    // The column index for the LOOKUP_KEY column
    int LOOKUP_KEY_INDEX = 1;
    /**
     * DISPLAY_NAME_INDEX and PHOTO_URI_INDEX are positions in PROJECTION and must follow its
     * order.
     */
    int DISPLAY_NAME_INDEX = 2;
    int PHOTO_URI_INDEX = 3;
    /**
     * A list position saved on click and restored after the next load. -1 means nothing to
     * restore.
     */
    static public int sPosition = -1; // the selected item from the cursor list
    static public boolean bReturn = false;
    // name from the contact selected in cursor list
    static public String sName;
    /**
     * The full-size photo of the clicked contact, read by ContactDetailsFragment. It stays null
     * when the contact has no photo URI or the photo could not be read.
     */
    static public Bitmap photo;

    // Animations
    Animation scaleUp;
    /**
     * Column order here must match the *_INDEX fields above.
     */
    @SuppressLint("InlinedApi")
    private static final String[] PROJECTION =
            {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.LOOKUP_KEY,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.PHOTO_URI,
                    ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
            };


    /*
     * Defines an array that contains column names to move
     * from the Cursor to the ListView.
     */
    private static final String[] FROM = {
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
    };

    /*
     * Defines an array that contains resource ids for the
     * layout views that get the Cursor column contents.
     * The id is pairwise with the column name in FROM
     */
    private static final int[] TO = {
            R.id.text_name,
            R.id.contact_thumbnail
    };


    /*
     * Defines the array to hold values that replace the ?
     */
    String[] mSelectionArgs;

    /*
     * Defines the SimpleCursorAdapter for the ListView
     */
    private SimpleCursorAdapter mAdapter;

    /*
     * Empty public constructor, required by the system
     */
    public ContactListFragment() {
    }

    /**
     * Only stores the filter. It takes effect the next time onCreateLoader runs. An empty filter,
     * or no list view yet, clears the filter.
     */
    public static void jumpToName(String filterName) {
       if (filterName == null || filterName.length()==0 || lv == null) {
           mSearchString = null;
       } else {
           mSearchString = filterName;
       }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Always call the super method first
        super.onCreate(savedInstanceState);

        // Sets up the adapter for the ListView
        mAdapter = new ExtendedCursorAdapter(getActivity(), R.layout.contacts_list_item, null, FROM, TO, 0);
        // One slot, used for the LIKE pattern while searching.
        mSelectionArgs = new String[1];
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup viewGroup,
            Bundle savedInstanceState) {
        FirebaseCrashlytics.getInstance().setCustomKey("view", "consFrag");

        final View v = inflater.inflate(R.layout.list_button, viewGroup, false);
        Button keypad1 = (Button) v.findViewById(R.id.keypad1);
        scaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
        keypad1.startAnimation(scaleUp);
        // Keypad clicks are handled by the activity.
        keypad1.setOnClickListener(SoftPhoneActivity.softphoneActivity);
        Button return1 = (Button) v.findViewById(R.id.return1);
        if (return1 != null) {
            if (SoftPhoneActivity.apps != null) {
                // The return button is shown only when this state check succeeds. Otherwise it is
                // removed from the layout.
                if (SoftPhoneActivity.apps.GetAnyStates(SoftphoneDialog.iCurrentApp,
                        11, false)) {
                    // The counter is decremented but never taken below zero.
                    if (SoftPhoneActivity.toast1Count > 0) {
                        SoftPhoneActivity.toast1Count--;
                    }
                    scaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                    return1.startAnimation(scaleUp);
                    return1.setOnClickListener(SoftPhoneActivity.softphoneActivity);
                } else {
                    return1.setVisibility(View.GONE);
                }
            } else {
                return1.setVisibility(View.GONE);
            }
        }
        // Kept static so jumpToName can tell whether the list view exists.
        lv = v.findViewById(android.R.id.list);
        lv.setDividerHeight(0);
        lv.setFastScrollEnabled(true);
        lv.setFastScrollAlwaysVisible(true);
        // Shows the first letter of the top visible contact while the list is scrolling. Both
        // fields start at -1 so the first callback always counts as a change.
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int itemCurrent = -1;
            private int scrollCurrent = -1;
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollCurrent != scrollState) {
                    scrollCurrent = scrollState;
                    // A state of 0 is SCROLL_STATE_IDLE. Any other value means the list is being
                    // dragged or flung.
                    if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        TextView alphaText= (TextView) v.findViewById(R.id.alphaText);
                        if (alphaText != null) {
                            alphaText.setVisibility(View.VISIBLE);
                                alphaText.setText(".");
                            // Row 0 is skipped here. The letter is set but stays invisible until
                            // the next onScroll makes it visible.
                            if (itemCurrent > 0) {
                                Cursor cursor = mAdapter.getCursor();
                                if (cursor != null) {
                                    cursor.moveToPosition(itemCurrent);
                                    String displayName = cursor.getString(DISPLAY_NAME_INDEX);
                                    alphaText.setVisibility(View.INVISIBLE);
                                    // Assumes the display name at this row is non-empty.
                                    alphaText.setText(displayName.substring(0,1).toUpperCase());
                                }
                            }
                        }
                    } else {
                        TextView alphaText = (TextView) v.findViewById(R.id.alphaText);
                        if (alphaText != null) {
                            alphaText.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
            @Override
            public void onScroll(AbsListView absListView, int first,
                                 int visible, int total) {
                if (itemCurrent != first) {
                    itemCurrent = first;
                    // Letters are updated only while a scroll is in progress.
                    if (scrollCurrent > 0) {
                        TextView alphaText = (TextView) v.findViewById(R.id.alphaText);
                        if (alphaText != null) {
                            Cursor cursor = mAdapter.getCursor();
                            if (cursor != null) {
                                // List positions map one-to-one to cursor rows, so the first
                                // visible position selects the row.
                                cursor.moveToPosition(itemCurrent);
                                String displayName = cursor.getString(DISPLAY_NAME_INDEX);
                                alphaText.setVisibility(View.VISIBLE);
                                alphaText.setText(displayName.substring(0, 1).toUpperCase());
                            }
                        }
                    }
                }
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Always call the super method first
        super.onActivityCreated(savedInstanceState);
        // Initializes the loader
        setListAdapter(mAdapter);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(
            int loaderId, Bundle args) {
        /*
         * Makes search string into pattern and
         * stores it in the selection array
         */
        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC";
        String selectionStatement = null;

        // The search text is wrapped in wildcards for a substring match. For example, "ann"
        // becomes "%ann%", which matches "Joanna".
        if (mSearchString != null) {
            mSelectionArgs[0] = "%" + mSearchString + "%";
            selectionStatement = "HAS_PHONE_NUMBER='1' AND display_name LIKE ?";
        } else {
            // Not passed to the query in this branch. It is only reset.
            mSelectionArgs[0] = "";
            if (SoftPhoneApplication.bChatSupport) {
                // With chat support, starred contacts are listed even without a phone number, and
                // they sort first.
                selectionStatement = "(HAS_PHONE_NUMBER='1' AND STARRED='0') OR (STARRED='1')";
                sortOrder = "starred DESC, display_name COLLATE LOCALIZED ASC";
            } else {
                selectionStatement = "HAS_PHONE_NUMBER='1'";
            }
        }
        /*
         * Starts the query
         */
        return new CursorLoader(
                getActivity(),
                ContactsContract.Contacts.CONTENT_URI,
                PROJECTION,
                selectionStatement,
                // Selection arguments are only passed while searching
                (mSearchString == null) ? null : mSelectionArgs,
                sortOrder
        );
    }

    /*
     * Defines the callback that CursorLoader calls
     * when it's finished its query
     */
    @Override
    public void onLoadFinished(
            Loader<Cursor> loader,
            Cursor cursor) {

        /*
         * Moves the query results into the adapter, causing the
         * ListView fronting this adapter to re-display
         */
        mAdapter.swapCursor(cursor);
        // Restores the position of the last clicked contact once, then forgets it.
        if (sPosition != -1) {
            lv.setSelection(sPosition);
            sPosition = -1;
        }
    }

    /*
     * Invoked when the CursorLoader is being reset. For example, this is
     * called if the data in the provider changes and the Cursor becomes stale
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        /*
         * Clears out the adapter's reference to the Cursor.
         * This prevents memory leaks.
         */
        mAdapter.swapCursor(null);
    }

    /**
     *
     * This callback method runs when the user clicks a contact in the ListView
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Saved so the list can return to this contact after reloading.
        sPosition = position;
        Cursor cursor = mAdapter.getCursor();
        // The previous selection is cleared first, so a null cursor or a missing photo cannot
        // leave an older contact's key or picture behind.
        SoftPhoneActivity.sContactLookupKey = null;
        photo = null;
        if (cursor != null) {
            /*
             * Moves to the Cursor row corresponding to the ListView item that was clicked
             */
            cursor.moveToPosition(position);
            /*
             * Gets the string value from the LOOKUP KEY column, which contains the desired lookup
             * key for the contact.
             */
            SoftPhoneActivity.sContactLookupKey = cursor.getString(LOOKUP_KEY_INDEX);
            // Also reset with each new selection, alongside the name and photo read below.
            bReturn = false;
            sName = cursor.getString(DISPLAY_NAME_INDEX);
            // Retrieve the photo URI of this row
            String contactPhotoUri = cursor.getString(PHOTO_URI_INDEX);

            // Without a photo URI, photo stays null and the details screen picks a placeholder
            // from the name.
            if (contactPhotoUri != null) {

                // Converts the photo URI to a URI object
                final Uri photoUri = Uri.parse(contactPhotoUri);
                // Retrieves a content resolver from the context
                final ContentResolver resolver =
                        getContext().getContentResolver();
                // Gets an input stream containing image data.
                InputStream inputStream = null;

                // Any failure while opening or decoding is ignored and leaves photo null.
                try {

                    inputStream = resolver.openInputStream(photoUri);
                    photo = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();

                } catch (Exception e) {

                }
            }
            // Tells the activity to refresh its pages so the details view shows this contact.
            SoftPhoneActivity.adapterDataSetChanged(1);
        }
    }
}
