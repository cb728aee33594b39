/*
 * Lists every user from UsersProvider sorted by name ignoring case, optionally filtered by a
 * substring held in the static mSearchString. onCreate makes the cursor adapter, onCreateView
 * builds the buttons, the list, an empty-state image with two texts and a scroll listener that
 * shows the first letter of the top row, and onActivityCreated attaches the adapter and starts
 * loader 0. onLoadFinished swaps in the cursor, switches between the list and the empty state, and
 * restores a saved position. A tapped row stores its code, name and number in static fields that
 * UsersDetailsFragment reads, then calls SoftPhoneActivity.adapterDataSetChanged(1).
 */
package com.elronix.softphonelib;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dialog.SoftphoneDialog;

public class UsersListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Row last tapped, or -1 for none; onLoadFinished scrolls to it once and resets it.
     */
    public static int sPosition = -1;
    /**
     * Static so the static jumpToName can tell whether a view exists yet.
     */
    private static ListView lv;
    private SimpleCursorAdapter mAdapter;
    /**
     * Null means no filter; otherwise onCreateLoader matches names containing this text.
     */
    static String mSearchString;

    private ImageView nouser = null;
    private TextView nouser1 = null;
    private TextView nouser2 = null;

    String[] mSelectionArgs;
    private static final String SORT = "name COLLATE NOCASE ASC";

    Animation scaleUp;

    /**
     * Set from the tapped row and read by UsersDetailsFragment to find the avatar.
     */
    public static String sName=null;
    public static String sNumber;

    public static boolean bReturn;

    /**
     * Only stores the text; the filter is applied when onCreateLoader next builds a query. Null,
     * empty text or no list view yet clears the filter.
     */
    public static void jumpToName(final String searchString)
    {
        if ( searchString==null || searchString.length() == 0 || lv == null)
        {
            mSearchString = null;
        }
        else
        {
            mSearchString = searchString;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created with no cursor; onLoadFinished supplies one through swapCursor, and FROM and TO
        // map name, number and photo onto the row views.
        mAdapter = new ExtendedCursorAdapter(getActivity(),R.layout.users_list_item, null, FROM, TO, 0);
        // One slot, filled by onCreateLoader with the LIKE pattern.
        mSelectionArgs = new String[1];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FirebaseCrashlytics.getInstance().setCustomKey("view", "usersFrag");
        final View v = inflater.inflate(R.layout.users_list_button, container, false);

        Button ShowKeypad =(Button) v.findViewById(R.id.keypad1);
        // The layout may lack this button, so it is only wired up when found; clicks go to the
        // activity.
        if (ShowKeypad != null)
        {
            scaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
            ShowKeypad.startAnimation(scaleUp);
            ShowKeypad.setOnClickListener(SoftPhoneActivity.softphoneActivity);
        }

        Button ShowReturn =(Button) v.findViewById(R.id.return1);
        if (ShowReturn != null)
        {
            if(SoftPhoneActivity.apps!=null)
            {
                // The return button is shown only when GetAnyStates returns true for the current
                // app; otherwise, or with no apps object, it is hidden.
                if(SoftPhoneActivity.apps.GetAnyStates(SoftphoneDialog.iCurrentApp, 11, false))
                {
                    // Counts down but never below zero.
                    if (SoftPhoneActivity.toast1Count > 0)
                    {
                        SoftPhoneActivity.toast1Count -= 1;
                    }
                    scaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                    ShowReturn.startAnimation(scaleUp);
                    ShowReturn.setOnClickListener(SoftPhoneActivity.softphoneActivity);
                }
                else
                {
                    ShowReturn.setVisibility(View.GONE);
                }
            }
            else
            {
                ShowReturn.setVisibility(View.GONE);
            }
        }

        lv = (ListView)v.findViewById(android.R.id.list);
        lv.setDividerHeight(0);
        lv.setFastScrollEnabled(true);
        lv.setFastScrollAlwaysVisible(true);
        nouser = (ImageView)v.findViewById(R.id.nousers);
        nouser1 = (TextView)v.findViewById(R.id.nousersText1);
        nouser2 = (TextView)v.findViewById(R.id.nousersText2);

        // Shows a large letter overlay with the first letter of the top visible name while the
        // list scrolls, and hides it when scrolling stops.
        lv.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            // scrollCurrent starts at -1 so the first state change is always handled; itemCurrent
            // is the last first-visible row seen.
            int scrollCurrent = -1;
            int itemCurrent = -1;

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
            {
                if (itemCurrent != firstVisibleItem)
                {
                    itemCurrent = firstVisibleItem;
                    // Positive means touch or fling scrolling, as SCROLL_STATE_IDLE is 0, so the
                    // letter only changes during an active scroll.
                    if(scrollCurrent > 0)
                    {
                        TextView tv = (TextView) v.findViewById(R.id.alphaText);
                        if (tv != null)
                        {
                            Cursor c = mAdapter.getCursor();
                            if (c != null)
                            {
                                // Moves the adapter's own cursor; column 2 is the name in
                                // PROJECTION.
                                c.moveToPosition(itemCurrent);
                                String sName = c.getString(DISPLAY_NAME_INDEX);
                                if (sName != null && sName.length() > 0)
                                {
                                    tv.setVisibility(View.VISIBLE);
                                    // For example "maria" shows "M".
                                    tv.setText(sName.substring(0, 1).toUpperCase());
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState)
            {
                // Acts only when the state actually changes.
                if(scrollCurrent != scrollState)
                {
                    scrollCurrent=scrollState;
                    if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                    {
                        TextView tv = (TextView) v.findViewById(R.id.alphaText);
                        if (tv != null)
                        {
                            tv.setVisibility(View.INVISIBLE);
                        }
                    }
                    else
                    {
                        TextView tv = (TextView) v.findViewById(R.id.alphaText);
                        if (tv != null)
                        {
                            tv.setVisibility(View.VISIBLE);

                            // Shows a dot until a name is found; at the top row (itemCurrent 0)
                            // the dot stays.
                            tv.setText(".");
                            if(itemCurrent >0)
                            {
                                Cursor c = mAdapter.getCursor();
                                if (c != null)
                                {
                                    c.moveToPosition(itemCurrent);
                                    String sName = c.getString(DISPLAY_NAME_INDEX);
                                    if (sName != null && sName.length() > 0)
                                        tv.setText(sName.substring(0, 1).toUpperCase());
                                }
                            }
                        }
                    }
                }
            }
        });
        return(v);
    }

    /**
     * Positions in PROJECTION: _id, code, name, number; LOOKUP_KEY_INDEX reads the code column.
     */
    int CONTACT_ID_INDEX = 0;
    int LOOKUP_KEY_INDEX = 1;
    int DISPLAY_NAME_INDEX = 2;
    int DISPLAY_NUMBER_INDEX = 3;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The adapter is attached before the loader starts so the first result has a target.
        setListAdapter(mAdapter);
        getLoaderManager().initLoader(0, null, this);
    }

    private static final String[] PROJECTION =
            new String[] {
                    "_id",
                    "code",
                    "name",
                    "number",
                    "photo"
            };

    // This is the select criteria
    private static final String SELECTION = "name LIKE ?";
    /**
     * Parallel with TO: name goes to text_name, number to text_number, photo to contact_thumbnail.
     */
    private static final String[] FROM = {"name", "number", "photo"};
    private static final int[] TO = {R.id.text_name, R.id.text_number, R.id.contact_thumbnail};

    // Called when a new Loader needs to be created
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // With no search the selection is empty and no args are passed, so the placeholder count
        // always matches; with "an" the pattern is "%an%", matching "Dana" and "Andrew" since
        // SQLite LIKE ignores ASCII case.
        String MySelection = "";
        if (mSearchString!=null)
        {
            mSelectionArgs[0] = "%" + mSearchString + "%";
            MySelection = SELECTION;
        }
        // Starts the query
        return new CursorLoader(getActivity(), UsersProvider.CONTENT_URI, PROJECTION, MySelection, (mSearchString == null) ? null : mSelectionArgs, SORT);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data)
    {
        mAdapter.swapCursor(data);
        // A search with no hits still shows the empty list rather than the no-users panel, which
        // only appears when the unfiltered table is empty.
        if ((mAdapter.getCount()>0) || (mSearchString!=null))
        {
            lv.setVisibility(View.VISIBLE);
            nouser.setVisibility(View.GONE);
            nouser1.setVisibility(View.GONE);
            nouser2.setVisibility(View.GONE);
        }
        else
        {
            lv.setVisibility(View.GONE);
            nouser.setVisibility(View.VISIBLE);
            nouser1.setVisibility(View.VISIBLE);
            nouser2.setVisibility(View.VISIBLE);
        }

        // Restores the row tapped before leaving, so returning from the details keeps the user's
        // place.
        if (sPosition != -1)
        {
            lv.setSelection(sPosition);
            sPosition = -1;
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader)
    {
        // Drops the adapter's reference to the cursor the loader is about to release.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id)
    {
        // Saved so onLoadFinished can return to this row later.
        sPosition = position;
        Cursor  c = mAdapter.getCursor();
        // Cleared first, so without a cursor the details fragment finds no key and starts no
        // loader.
        SoftPhoneActivity.sUsersLookupKey = null;
        if(c!=null)
        {
            c.moveToPosition(position);
            SoftPhoneActivity.sUsersLookupKey = c.getString(LOOKUP_KEY_INDEX);
            bReturn = false;
            sName = c.getString(DISPLAY_NAME_INDEX);
            sNumber= c.getString(DISPLAY_NUMBER_INDEX);
            SoftPhoneActivity.adapterDataSetChanged(1);
        }
    }
}
