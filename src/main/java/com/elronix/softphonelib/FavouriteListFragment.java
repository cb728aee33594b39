/*
 * Lists the device's starred contacts by display name and lets the user pick one. A CursorLoader
 * on ContactsContract.Contacts feeds an ExtendedCursorAdapter that binds each name and thumbnail
 * URI; an empty result hides the list and shows the no-favourites views. Tapping a row copies that
 * contact's lookup key, name and decoded photo into static fields read by
 * FavouriteDetailsFragment, remembers the row position for the next load, and then notifies
 * SoftPhoneActivity. The adapter is built in onCreate, before onActivityCreated attaches it and
 * starts the loader.
 */
package com.elronix.softphonelib;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dialog.SoftphoneDialog;
import java.io.InputStream;

public class FavouriteListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String FLF = "FavList";
    // Cursor adapter for controlling ListView
    private SimpleCursorAdapter mAdapter;


    /**
     * Display name of the last tapped favourite; FavouriteDetailsFragment reads it to pick its
     * placeholder avatar.
     */
    public static String sName = null;

    // The query projection (columns to fetch from the provider)
    private static final String[] PROJECTION =
            {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.LOOKUP_KEY,
                    ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                    ContactsContract.Contacts.PHOTO_URI,
                    ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
            };

    // Sets the sort order for the query
    @SuppressLint("InlinedApi")
    private static final String SORT =
                    ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
                    + " ASC";


     /*
    * Defines an array that specifies the column names to move from the Cursor to the ListView.
    */
    @SuppressLint("InlinedApi")
    private static final String[] FROM = {
                                        ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                                        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
    };
    /*
     * Defines an array that specifies the resource ids for the layout items.
     */
    private static final int[] TO = {R.id.text_name, R.id.contact_thumbnail};
    /**
     * Used in onLoadFinished to switch between the list and the empty-state views.
     */
    private static ListView lv;
    private ImageView nofav;
    private TextView nofav1 = null;
    private TextView nofav2 = null;
    /**
     * Row to scroll back to after the next load, or -1 for none; it is set on tap and cleared once
     * applied.
     */
    public static int sPosition = -1;
    /**
     * Full-size photo of the tapped contact, or null when there is none or loading it did not
     * succeed.
     */
    public static Bitmap photo = null;
    Animation scaleUp;
    public static boolean bReturn = false;
    /*
     * Creates the adapter for the favourites list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the adapter
        FragmentActivity context = getActivity();
        // Created with no cursor; onLoadFinished swaps one in. FROM and TO pair
        // DISPLAY_NAME_PRIMARY with text_name and PHOTO_THUMBNAIL_URI with contact_thumbnail.
        mAdapter = new ExtendedCursorAdapter(
                context,
                R.layout.contacts_list_item,
                null,
                FROM,
                TO,

                0
        );

    }

    @SuppressLint({"UseCompatLoadingForDrawables", "SetTextI18n"})
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        FirebaseCrashlytics.getInstance().setCustomKey("view", "favsFrag");
        View visibleGrid = inflater.inflate(R.layout.fav_list_button, container, false);
        Button keypad1 = visibleGrid.findViewById(R.id.keypad1);
        scaleUp = AnimationUtils.loadAnimation(getActivity(),R.anim.zoom_in);
        keypad1.startAnimation(scaleUp);
        // Clicks on both buttons go to the activity's own listener.
        keypad1.setOnClickListener(SoftPhoneActivity.softphoneActivity);

        Button return1 = visibleGrid.findViewById(R.id.return1);
        if(return1!=null){
            if(SoftPhoneActivity.apps!=null){
                // The return button is shown only when the activity's state check for the current
                // app returns true. Each such showing uses up one toast1Count, which never drops
                // below zero.
                if(SoftPhoneActivity.apps.GetAnyStates(SoftphoneDialog.iCurrentApp,11,false)){
                    if(SoftPhoneActivity.toast1Count>0){
                        SoftPhoneActivity.toast1Count--;
                    }
                    scaleUp = AnimationUtils.loadAnimation(getActivity(),R.anim.shake);
                    return1.startAnimation(scaleUp);
                    return1.setOnClickListener(SoftPhoneActivity.softphoneActivity);

                }
                else{
                    return1.setVisibility(View.GONE);
                }

            }
            else{
                return1.setVisibility(View.GONE);
            }
        }

        // This is the ListFragment's own list id, so setListAdapter and onListItemClick act on
        // this view.
        lv = visibleGrid.findViewById(android.R.id.list);
        lv.setDividerHeight(0);
        nofav = visibleGrid.findViewById(R.id.nofavs);
        nofav1 = visibleGrid.findViewById(R.id.nofavsText1);
        nofav2 = visibleGrid.findViewById(R.id.nofavsText2);

        return visibleGrid;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Attached here, after onCreate has built the adapter and onCreateView has inflated the
        // list.
        setListAdapter(mAdapter);

        // Initializes the loader
        LoaderManager.getInstance(this).initLoader(0, null, this);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Only starred contacts, sorted ascending by primary display name; the cursor's column
        // indices 0 to 4 follow PROJECTION.
        return new CursorLoader(
                getActivity(),
                ContactsContract.Contacts.CONTENT_URI,
                PROJECTION,
                "STARRED='1'",
                null,
                SORT);
    }



    @SuppressLint("SetTextI18n")
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Uses the cursor to update the UI
            mAdapter.swapCursor(data);
        // An empty result hides the list and shows the three no-favourites views; any rows reverse
        // that.
        if(mAdapter.getCount()<=0){
            lv.setVisibility(ListView.GONE);
            nofav.setVisibility(View.VISIBLE);
            nofav1.setVisibility(View.VISIBLE);
            nofav2.setVisibility(View.VISIBLE);
        }
        else{
            lv.setVisibility(ListView.VISIBLE);
            nofav.setVisibility(View.GONE);
            nofav1.setVisibility(View.GONE);
            nofav2.setVisibility(View.GONE);
        }
        // After a load, the list scrolls back to the last tapped row once, and the marker is then
        // reset.
        if(sPosition!=-1){
            lv.setSelection(sPosition);
            sPosition = -1;
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        /*
         * Clears out the adapter's reference to the Cursor.
         */
        mAdapter.swapCursor(null);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Stored before the cursor work so that the next load can scroll back to this row.
        sPosition = position;

        Object item = l.getAdapter().getItem(position);

        // Gets a CursorAdapter
        Cursor selectedCursor = mAdapter.getCursor();

        // Cleared first, so that without a cursor no key or photo from an earlier tap remains.
        SoftPhoneActivity.sFavouriteLookupKey=null;
        photo = null;

        if (selectedCursor != null) {
            /*
             * Moves to the Cursor row corresponding to the ListView item that was clicked
             */
            selectedCursor.moveToPosition(position);

            // Indices follow PROJECTION: 0 is _ID, 1 is LOOKUP_KEY, 2 is DISPLAY_NAME_PRIMARY and
            // 3 is the full PHOTO_URI, not the thumbnail.
            long contactId = selectedCursor.getLong(0);
            SoftPhoneActivity.sFavouriteLookupKey = selectedCursor.getString(1);
            bReturn = false;

            sName = selectedCursor.getString(2);
            String photoUri = selectedCursor.getString(3);
            // When the contact has no photo URI, photo stays null and the details view uses a
            // placeholder; an exception while loading it is only logged.
            if(photoUri!=null) {
                Uri uri = Uri.parse(photoUri);
                ContentResolver contentResolver = getContext().getContentResolver();
                try {
                    InputStream inputStream = contentResolver.openInputStream(uri);
                    photo = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                } catch (Exception e) {
                    Log.e(FLF, "except after photo\n");
                }
            }

            // Called only after the key, name and photo are set, so whatever it triggers can read
            // them.
            SoftPhoneActivity.adapterDataSetChanged(0);


        }
    }
}
