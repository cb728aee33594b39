/*
 * Lists users from UsersProvider whose type column is "3", "4" or "5", sorted by name without
 * regard to case, and lets the user open a chat or mark entries as selected. A LoaderManager
 * CursorLoader fills the SimpleCursorAdapter, using the static mSearchString set through
 * jumpToName to add a name filter when the loader is created. A tap opens a chat when nothing is
 * marked, and toggles the mark when something already is; a long press always toggles. Selection
 * state is kept in the parallel SoftphoneDialog.internalContact lists, and refreshSelection swaps
 * the row thumbnail and shows or hides the static bView button to match.
 */
package com.elronix.softphonelib;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.squareup.picasso.Picasso;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledContacts;

import dialog.SoftphoneDialog;

/**
 * The fragment is its own loader callback, so onCreateLoader, onLoadFinished and onLoaderReset all
 * work on the single mAdapter created in onCreate.
 */
public class SelectionFragment extends ListFragment
    implements LoaderManager.LoaderCallbacks<Cursor>
{
    protected final static String TAG = "SelectionFragment";

    /**
     * The index fields below depend on this column order: 0 is _id, 1 is code, 2 is name and 3 is
     * number.
     */
    private static final String [] PROJECTION = new String[] {
            "_id",
            "code",
            "name",
            "number",
            "photo",
            "type"
    };

    private static final String [] FROM = new String[] {    // Names of fields we want to display
            "name",
            "number",
            "photo"
    };                  // Ids of views associated with the above fields
    private static final int [] TO = new int[] {
            R.id.text_name,
            R.id.text_number,
            R.id.contact_thumbnail
    };
    private SimpleCursorAdapter mAdapter;
    /**
     * Holds the single value bound to the one "?" placeholder that onCreateLoader adds when a
     * search string is set.
     */
    String[] mSelectionArgs;

    private static final String SORT = "name COLLATE NOCASE ASC";  // sort by name
    //  Define a ListView object
    private static ListView lv;

    /**
     * Placeholder image and texts shown when there are no users; onLoadFinished hides all three
     * once a cursor arrives.
     */
    private ImageView nouser = null;
    private TextView nouser1 = null;
    private TextView nouser2 = null;

    /**
     * Column positions in PROJECTION. LOOKUP_KEY_INDEX reads the code column, which
     * refreshSelection treats as a position in the internalContact lists.
     */
    int CONTACT_ID_INDEX = 0;
    int LOOKUP_KEY_INDEX = 1;
    int DISPLAY_NAME_INDEX = 2;
    int DISPLAY_NUMBER_INDEX = 3;
    /**
     * Name and number of the last tapped row, set in onListItemClick and kept static so other
     * classes can read them.
     */
    public static String sName;
    public static String sNumber;
    /**
     * Written by onListItemClick and consumed once by onLoadFinished, which scrolls back to the
     * row and resets the value to -1.
     */
    public  static int sPosition = -1;  // For display order after select
    /**
     * Read only by onCreateLoader, so a new value takes effect the next time the loader is
     * created, not immediately.
     */
    public static String mSearchString = null;

    /**
     * Stores a name filter for the next load; nothing happens to the list from this call alone.
     */
    public static void jumpToName(String strCurrentFilter)
    {
        // Null, empty, or a call made before onCreateView has set lv all clear the filter, so the
        // next load shows every user of types 3 to 5.
        if (strCurrentFilter == null || strCurrentFilter.length() == 0 || lv == null)
            mSearchString = null;
        else
        {
            mSearchString = strCurrentFilter;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The adapter starts with a null cursor and stays empty until onLoadFinished swaps in the
        // loaded data.
        super.onCreate(savedInstanceState);
        FragmentActivity context = getActivity();
        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new ExtendedCursorAdapter(context,
                R.layout.users_list_item, null,
                FROM, TO, 0);
        // One slot is enough because the LIKE clause has the only placeholder in the selection.
        mSelectionArgs = new String[1];
    }

    public static Button bView = null;  // Refer when hiding the view button
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // SoftPhoneApplication.bLog8 gates this fragment's debug logging here and in
        // refreshSelection.
        if (SoftPhoneApplication.bLog8)
            Log.e(TAG, "onCreateView");
        // Tags later Crashlytics reports with the screen that was showing.
        FirebaseCrashlytics.getInstance().setCustomKey("view", "selectFrag");

        // The shared layout also holds keypad and return buttons, which this screen does not use,
        // so both are hidden when present.
        View v = inflater.inflate(R.layout.users_list_button, container, false);

        Button keypadBtn = (Button)v.findViewById(R.id.keypad1);
        if (keypadBtn != null) keypadBtn.setVisibility(View.GONE);
        Button returnBtn = (Button)v.findViewById(R.id.return1);
        if (returnBtn != null) returnBtn.setVisibility(View.GONE);

        // Zero divider height removes row separators, and the always-visible fast scroll thumb
        // allows quick jumps through a long sorted list.
        lv=(ListView)v.findViewById(android.R.id.list);
        lv.setDividerHeight(0);
        lv.setFastScrollEnabled(true);
        lv.setFastScrollAlwaysVisible(true);

        nouser = (ImageView) v.findViewById(R.id.nousers);
        nouser1 = (TextView) v.findViewById(R.id.nousersText1);
        nouser2 = (TextView) v.findViewById(R.id.nousersText2);

        // Shows the first letter of the top visible name in alphaText while the list is moving,
        // and hides it once scrolling stops.
        lv.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            // Both start at -1 so the first callback always counts as a change. itemCurrent is the
            // first visible position and scrollCurrent the last scroll state.
            private int itemCurrent = -1;
            private int scrollCurrent = -1;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Acts only on a real state change, so repeated callbacks with the same state do
                // nothing.
                if (scrollCurrent != scrollState)
                {
                    scrollCurrent = scrollState;
                    // Any state other than SCROLL_STATE_IDLE (touch scroll or fling) shows the
                    // letter overlay.
                    if (scrollCurrent != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                    {
                        TextView tv = (TextView) v.findViewById(R.id.alphaText);
                        if (tv != null)
                        {
                            tv.setVisibility(View.VISIBLE);
                            tv.setText(".");
                            // At the very top (itemCurrent 0 or still -1) the overlay keeps the
                            // "." set just above; past the top it shows the first letter of that
                            // row's name, for example "Maria" gives "M".
                            if (itemCurrent > 0)
                            {
                                Cursor cursor = mAdapter.getCursor();
                                if (cursor != null)
                                {
                                    // The adapter's cursor is shared, so this repositioning also
                                    // moves the cursor the adapter reads.
                                    cursor.moveToPosition(itemCurrent);
                                    String name = cursor.getString(DISPLAY_NAME_INDEX);
                                    tv.setVisibility(View.VISIBLE);
                                    tv.setText(name.substring(0, 1).toUpperCase());
                                }
                            }
                        }
                    }
                    else
                    {
                        TextView tv = (TextView) v.findViewById(R.id.alphaText);
                        if (tv != null)
                        {
                            tv.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Updates only when the first visible row changes, so each new top row triggers
                // one lookup.
                if (itemCurrent != firstVisibleItem)
                {
                    itemCurrent = firstVisibleItem;
                    // SCROLL_STATE_IDLE is 0, so a state above zero means the list is being
                    // touched or flung; idle scrolls, such as a programmatic setSelection, leave
                    // the overlay alone.
                    if (scrollCurrent > 0)
                    {
                        TextView tv = (TextView) v.findViewById(R.id.alphaText);
                        if (tv != null)
                        {
                            Cursor cursor = mAdapter.getCursor();
                            if (cursor != null)
                            {
                                cursor.moveToPosition(itemCurrent);
                                String name = cursor.getString(DISPLAY_NAME_INDEX);
                                tv.setVisibility(View.VISIBLE);
                                tv.setText(name.substring(0, 1).toUpperCase());
                            }
                        }
                    }
                }
            }
        });

        // A long press always toggles the selection mark, using the row's code column as the
        // position in the internalContact lists.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                Cursor cursor = mAdapter.getCursor();
            if (cursor != null)
            {
                cursor.moveToPosition(position);
                refreshSelection(cursor.getString(LOOKUP_KEY_INDEX), view);
            }
            // Returning true consumes the long press, so onListItemClick does not also fire for
            // the same touch.
            return true;
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        // The adapter is attached before the loader starts, so onLoadFinished always has a list to
        // fill; loader id 0 reconnects to an existing loader if one exists.
        super.onActivityCreated(savedInstanceState);
        // Set the list adapter for the ListView     
        setListAdapter(mAdapter);
        // Prepare the loader.  Either re-connect with an existing one or start a new one      
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Builds the query each time the loader is created, taking the search filter from the static
     * mSearchString.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) 
    {
        String selection;
        // With a search of "an", the argument becomes "%an%" and the selection is name LIKE ? AND
        // (type="3" OR type="4" OR type="5"). Without the brackets, AND would bind only to the
        // first type test.
        if (mSearchString != null)
        {
            // The percent signs make the match a substring match at any point in the name.
            mSelectionArgs[0] = "%" + mSearchString + "%";
            // Selection arguments are passed only when the LIKE placeholder exists; otherwise the
            // array would have a value with no "?" to bind to.
            selection = "name LIKE ?".concat(" AND (").concat("type=\"3\"").concat(" OR ")
                    .concat("type=\"4\"").concat(" OR ").concat("type=\"5\")");
        }
        else
            selection = "type=\"3\"".concat(" OR ")
                    .concat("type=\"4\"").concat(" OR ")
                    .concat("type=\"5\"");

         // Now create and return a CursorLoader that will take care of
         // creating a Cursor for the data being displayed.
        return new CursorLoader(
                getActivity(), UsersProvider.CONTENT_URI, PROJECTION, selection, (mSearchString != null)? mSelectionArgs: null, SORT);
     }

    /**
     * Runs on every load, including reloads caused by changes to the provider's data.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) 
    {
        // Swap the new cursor in.  (The framework will take care of closing the old cursor once we return.  Calls swapCursor()internally.)
        mAdapter.swapCursor(data);
        // Makes the list visible and hides the no-users views, whether or not the new cursor holds
        // any rows.
        lv.setVisibility(View.VISIBLE);
        nouser.setVisibility(View.GONE);
        nouser1.setVisibility(View.GONE);
        nouser2.setVisibility(View.GONE);
        // Restores the row the user last tapped so the list does not jump to the top after a
        // reload; the reset keeps later loads from scrolling there again.
        if (sPosition != -1)
        {
            lv.setSelection(sPosition);
            sPosition = -1; // Reset
        }
    }

    /**
     * Dropping the cursor here stops the adapter from reading it once the loader closes it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> arg0) 
    {
        // Delete the reference to the existing Cursor
        mAdapter.swapCursor(null);
    }
    
    /**
     * A tap opens a chat when nothing is marked; when any contact is marked, a tap toggles the
     * mark instead, just as a long press does.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) 
    {
        // Saved before anything else so onLoadFinished can scroll back to this row after the data
        // reloads.
        sPosition = position;
        Cursor cursor = mAdapter.getCursor();
        if (cursor != null)
        {
            cursor.moveToPosition(position);
            // Get the current contact name and number
            String sUserId = cursor.getString(LOOKUP_KEY_INDEX);
            sName = cursor.getString(DISPLAY_NAME_INDEX);
            sNumber =cursor.getString(DISPLAY_NUMBER_INDEX);

            //  See if a contact was already selected
            int i;
            // Scans the parallel selection flags; stopping at the first "1" leaves i below
            // listSize, which means selection mode is active.
            int listSize = SoftphoneDialog.internalContactIdx.size();
            for (i=0; i<listSize; i++)
            {
                if (SoftphoneDialog.internalContactSelected.get(i).equals("1")) break;
            }

            // Finds the contact list entry whose name and number both match the row. Type "3"
            // opens a chat directly, and types "4" and "5" open one only if a group member has the
            // same index.
            if (i == listSize)
            {   // No contacts selected
                //  See if this entry is someone in the contact list and start chat
                for (int j = 0; j < listSize; j++)
                {
                    // Type "3" sends selectedAdhoc "1". The break stops at the first match even if
                    // later entries share the same name and number.
                    if (SoftphoneDialog.internalContactNames.get(j).equals(sName) &&
                        SoftphoneDialog.internalContactExtns.get(j).equals(sNumber) &&
                        SoftphoneDialog.internalContactType.get(j).equals("3"))
                    {
                        Intent intent = new Intent(SoftPhoneApplication.getAppContext(), ActivityStyledContacts.class);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("selectedDevIdx", SoftphoneDialog.internalContactIdx.get(j));
                        intent.putExtra("selectedAdhoc", "1");
                        startActivity(intent);
                        break;
                    }
                    else
                    if (SoftphoneDialog.internalContactNames.get(j).equals(sName) &&
                            SoftphoneDialog.internalContactExtns.get(j).equals(sNumber) &&
                            (SoftphoneDialog.internalContactType.get(j).equals("4") ||
                                SoftphoneDialog.internalContactType.get(j).equals("5")))
                    {
                        // A group of type "4" or "5" opens a chat only when
                        // SoftPhoneActivity.grpmembers holds a member whose getIdx equals the
                        // entry's index; otherwise the scan goes on to the next entry.
                        for (int k = 0; k < SoftPhoneActivity.grpmembers.size(); k++)
                        {
                            // internalContactIdx stores indexes as strings, so each one is parsed
                            // to compare with the member's int index.
                            if (SoftPhoneActivity.grpmembers.get(k).getIdx() == Integer.parseInt(SoftphoneDialog.internalContactIdx.get(j)))
                            {
                                Intent intent = new Intent(SoftPhoneApplication.getAppContext(), ActivityStyledContacts.class);
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("selectedDevIdx", SoftphoneDialog.internalContactIdx.get(j));
                                intent.putExtra("selectedAdhoc", "0");
                                startActivity(intent);
                                // Return rather than break, because break would only leave the
                                // member loop and the outer scan would keep going.
                                return;
                            }
                        }
                    }
                }
            }
            else
                refreshSelection(sUserId, v);
        }
    }

    /**
     * Sums the character codes, skipping spaces, so the same name always maps to the same
     * placeholder. "Al" gives 65 + 108 = 173, and "A l" gives the same.
     */
    private int getIntPic(String string)
    {
        int temp = 0;
        for (int i = 0; i < string.length(); i++)
        {
            if (string.charAt(i) != ' ')
                temp = temp + (string.charAt(i));
        }
        return (temp);
    }

     /**
      * Toggles the selected flag of the contact at position id. Callers pass the cursor's "code"
      * column, which holds the contact's position in the internalContact lists.
      * internalContactIdx, Selected, Names, Extns, Type and Pics are parallel lists read at the
      * same index. Selected flags are the strings "1" and "0".
      */
     void refreshSelection(String id, View viewin)
     {
         // With bLog8 set, each call logs the code value it was given.
         if (SoftPhoneApplication.bLog8)
             Log.e(TAG, "refreshSelection " + id);
         int i = 0;
         int j = 0;
         boolean bGroup = false;
         // The outer loop only looks for the position whose decimal text equals id; "7" matches i
         // = 7. An id that is not a number, or that is past the list end, changes nothing.
         int listSize = SoftphoneDialog.internalContactIdx.size();
         for (i=0; i<listSize; i++)
         {
             if (Integer.toString(i).equals(id))
             {
                 // Types "4" and "5" are groups, and groups get the "g" variants of each drawable.
                 if (SoftphoneDialog.internalContactType.get(i).equals("4") || SoftphoneDialog.internalContactType.get(i).equals("5"))
                     bGroup = true;

                 // When the flag is already "1", the mark is cleared and a placeholder or profile
                 // picture goes back in place of the selected icon.
                 if (SoftphoneDialog.internalContactSelected.get(i).equals("1"))   // Un-check it
                 {
                     // Un-Select
                     SoftphoneDialog.internalContactSelected.set(i,"0");
                     int picture;
                     String url = null;
                     ImageView photoView = (ImageView) viewin.findViewById(R.id.contact_thumbnail);
                     if (photoView != null)
                     {
                         TextView tempText = (TextView) viewin.findViewById(R.id.text_name);
                         if (tempText != null)
                         {
                             String stemp = tempText.getText().toString();
                             // Picks a placeholder from the name text shown in the row. "Al" sums
                             // to 173; if rivNum were 7, 173 % 7 = 5 would choose the rivBlank5
                             // drawable.
                             picture = getIntPic(stemp) % SoftPhoneActivity.rivNum;

                             // Retrieve profile picture

                             try {
                                 // The internalContact lists are read while holding
                                 // SoftphoneDialog.contactsem, which guards them against changes
                                 // made while they are read.
                                 SoftphoneDialog.contactsem.acquire();
                                 if (SoftphoneDialog.internalContactIdx != null)
                                 {
                                         for (j = 0; j < listSize; j++)
                                         {
                                             // Matches on the displayed name and uses the first
                                             // entry that has it.
                                             if (SoftphoneDialog.internalContactNames.get(j).equals(stemp))
                                             {
                                                 if (SoftphoneDialog.internalContactType.get(j).equals("4") || SoftphoneDialog.internalContactType.get(j).equals("5"))
                                                     bGroup = true;

                                                 // Types "2" through "5" keep the computed
                                                 // placeholder; any other type sets picture to -1,
                                                 // which later selects rivRound.
                                                 if (SoftphoneDialog.internalContactType.get(j).equals("2") || SoftphoneDialog.internalContactType.get(j).equals("3") ||
                                                         SoftphoneDialog.internalContactType.get(j).equals("4") || SoftphoneDialog.internalContactType.get(j).equals("5"))
                                                 {
                                                     // A profile picture URL is built only when picture
                                                     // support is on and the stored picture name is
                                                     // longer than one character.
                                                     if (SoftPhoneApplication.bContactPicSupport && SoftphoneDialog.internalContactPics.get(j).length() > 1)
                                                     {
                                                         url = SoftPhoneApplication.getAppContext().getIpAddr1();
                                                         int idx = url.indexOf('.');
                                                         if (idx != -1)
                                                         {
                                                             String group = url.substring(0, idx);
                                                             url = "https://" + SoftPhoneApplication.getAppContext().getIpAddr1() + "/" + group + "/user_profiles/" + SoftphoneDialog.internalContactPics.get(j);
                                                         }
                                                     }
                                                 }
                                                 else
                                                 {
                                                     picture = -1;
                                                 }
                                                 break;  // Found
                                             }
                                         }
                                 }
                                 // Released once the lookup finishes, so other users of the
                                 // contact lists can continue.
                                 SoftphoneDialog.contactsem.release();
                             } catch (java.lang.InterruptedException e)
                             {
                                 Log.e("EXT", "Sema exception");
                             }
                         }
                         else picture = -1;

                         // Order of choice: a downloaded picture when a URL was built, else a
                         // placeholder from the switch, else rivRound when picture is -1.
                         if (picture != -1)
                         {
                         // See if there is a URL to download a custom downloaded image
                             if (url == null)
                             {
                                 // Values 0 to 5 each pick their own drawable, and every other
                                 // value falls through to the sixth.
                                 switch (picture)
                                 {
                                     case 0:
                                         if (bGroup)
                                             photoView.setImageDrawable(SoftPhoneActivity.rivBlank0g.getDrawable());
                                         else
                                             photoView.setImageDrawable(SoftPhoneActivity.rivBlank0.getDrawable());
                                         break;

                                     case 1:
                                         if (bGroup)
                                             photoView.setImageDrawable(SoftPhoneActivity.rivBlank1g.getDrawable());
                                         else
                                             photoView.setImageDrawable(SoftPhoneActivity.rivBlank1.getDrawable());
                                         break;

                                     case 2:
                                         if (bGroup)
                                             photoView.setImageDrawable(SoftPhoneActivity.rivBlank2g.getDrawable());
                                         else
                                             photoView.setImageDrawable(SoftPhoneActivity.rivBlank2.getDrawable());
                                         break;

                                     case 3:
                                         if (bGroup)
                                             photoView.setImageDrawable(SoftPhoneActivity.rivBlank3g.getDrawable());
                                         else
                                             photoView.setImageDrawable(SoftPhoneActivity.rivBlank3.getDrawable());
                                         break;

                                     case 4:
                                         if (bGroup)
                                             photoView.setImageDrawable(SoftPhoneActivity.rivBlank4g.getDrawable());
                                         else
                                             photoView.setImageDrawable(SoftPhoneActivity.rivBlank4.getDrawable());
                                         break;

                                     case 5:
                                         if (bGroup)
                                             photoView.setImageDrawable(SoftPhoneActivity.rivBlank5g.getDrawable());
                                         else
                                             photoView.setImageDrawable(SoftPhoneActivity.rivBlank5.getDrawable());
                                         break;

                                     default:
                                         if (bGroup)
                                             photoView.setImageDrawable(SoftPhoneActivity.rivBlank6g.getDrawable());
                                         else
                                             photoView.setImageDrawable(SoftPhoneActivity.rivBlank6.getDrawable());
                                         break;
                                 }
                             }
                             else    // Download custom one
                             {
                                 // Picasso loads the image in the background and places it in
                                 // photoView when it arrives.
                                 Picasso.get().load(url).into(photoView);
                             }
                         }
                         else    // Catch all
                         {
                             // Used when the name text view is missing or the matched contact's
                             // type is outside "2" to "5".
                             photoView.setImageDrawable(SoftPhoneActivity.rivRound.getDrawable());
                         }
                     }

                     // Hide view button when nothing is selected
                     for (i=0; i<listSize; i++)
                     {
                         if (SoftphoneDialog.internalContactSelected.get(i).equals("1")) break;
                     }

                     // When no flag is "1" any more, the shared view button is hidden, since there
                     // is nothing to act on.
                     if (i == listSize)
                     {   // No contacts selected
                         if (bView != null)
                             bView.setVisibility(View.GONE);
                     }
                 }
                 else
                 {
                     // Select
                     SoftphoneDialog.internalContactSelected.set(i,"1");

                     // Selecting swaps the thumbnail for the selected icon, with a group variant
                     // for types "4" and "5".
                     ImageView photoView = (ImageView) viewin.findViewById(R.id.contact_thumbnail);
                     if (photoView != null)
                     {
                         if (bGroup)
                             photoView.setImageDrawable(SoftPhoneActivity.rivBlankSg.getDrawable());
                         else
                             photoView.setImageDrawable(SoftPhoneActivity.rivBlankS.getDrawable());
                     }

                     // bView is static and set elsewhere; while it is still null, only the flag
                     // and icon change.
                     if (bView != null)
                         bView.setVisibility(View.VISIBLE);
                 }
                 // Stops the outer loop after the one matching position, even though the loop that
                 // checks for any remaining selection has changed i.
                 break;  // Found
             }
         }
     }
}
