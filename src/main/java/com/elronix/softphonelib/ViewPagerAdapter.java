/*
 * Supplies the tab fragments for a four-page pager and decides when a page's fragment must be
 * rebuilt. getItem picks, per position, a list or a details fragment depending on whether
 * SoftPhoneActivity holds a lookup key for that tab, and chat support swaps the first tab for a
 * chat list. Other code sets a lookup key or raises a static refresh flag, and getItemPosition
 * then answers POSITION_NONE so the pager drops that fragment and calls getItem again. Each flag
 * is cleared as it is consumed. setPrimaryItem records the visible page in SoftPhoneActivity and
 * raises reload flags when the page changes.
 */
package com.elronix.softphonelib;

import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import dialog.SoftphoneDialog;

public class ViewPagerAdapter extends FragmentStatePagerAdapter
{
    /**
     * Last fragment built for each position: tab1 for 0, tab3 for 1, tab2 for 2 and tab4 for 3;
     * getItem overwrites them on every call.
     */
    Fragment tab1;
    Fragment tab2;
    Fragment tab3;
    Fragment tab4;
    CharSequence Titles[]; // This will Store the Titles of the Tabs which are Going to be passed when ViewPagerAdapter is created
    int NumbOfTabs; // Store the number of tabs, this will also be passed when the ViewPagerAdapter is created
    /**
     * One-shot signals read by getItemPosition: setting one makes the matching page rebuild on the
     * next data-set change, after which it is reset to false.
     */
    public static boolean bRefreshFavourites;
    public static boolean bRefreshRecents;
    public static boolean bRefreshContacts;
    public static boolean bRefreshUsers;
    /**
     * Chat count shown in the first tab's title; -1 and 0 both leave the title bare.
     */
    public static long lChats = -1;



    // Build a Constructor and assign the passed Values to appropriate values in the class
    public ViewPagerAdapter(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabs)
    {
        super(fm);
        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabs;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog2 || SoftPhoneApplication.bLog4 || SoftPhoneApplication.bLog8)
            if (SoftPhoneActivity.iPagerPrimaryPosition != position)
                Log.e("PAGER", "setPrimaryItem position " + position + " " + SoftPhoneActivity.iPagerPrimaryPosition);

        // Comparing with the stored position requests a missed-call check once per arrival on the
        // second page, not on every repeated call for the same page.
        if (position == 1)
            if (SoftPhoneActivity.iPagerPrimaryPosition != position)
                SoftPhoneApplication.bCheckMissedCalls = true;

        if (SoftPhoneApplication.bChatSupport && position == 0)
            if (SoftPhoneActivity.iPagerPrimaryPosition != position) {
                SoftphoneDialog.bLoadChatCount = true;              // force re-loading list of chats if pager has changed
                SoftphoneDialog.bLoadChat = true;
            }

        // Stored after the checks above, so each check compares against the page shown before this
        // call.
        SoftPhoneActivity.setPagerPrimaryPosition(position);
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {

        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog2)
            Log.e("PAGER", "getItem position " + position);

        switch (position)
        {
            case 0:
                // With chat support the first tab is the chat list whatever the favourite key;
                // otherwise a set favourite lookup key selects the details view.
                if (SoftPhoneApplication.bChatSupport)
                    tab1 = new ChatListFragment();
                else if (SoftPhoneActivity.sFavouriteLookupKey == null)
                    tab1 = new FavouriteListFragment();
                else
                    tab1 = new FavouriteDetailsFragment();
                return tab1;
            case 1:
                if (SoftPhoneActivity.sRecentLookupKey == null)
                    tab3 = new RecentListFragment();
                else
                    tab3 = new RecentDetailsFragment();
                return tab3;
            case 2:
                if (SoftPhoneActivity.sContactLookupKey == null)
                    tab2 = new ContactListFragment();
                else
                    tab2 = new ContactDetailsFragment();
                return tab2;
            case 3:
                if (SoftPhoneActivity.sUsersLookupKey == null)
                    tab4 = new UsersListFragment();
                else
                    tab4 = new UsersDetailsFragment();
                return tab4;
            // Only positions 0 to 3 build a fragment; a tab count above 4 reaches here and gives
            // the pager null.
            default:
                Log.e("PAGER", "bad position " + position);
                return null;
        }
    }

    // This method return the titles for the Tabs in the Tab Strip

    @Override
    public CharSequence getPageTitle(int position) {
        // The cast needs each title to be a String. With title X and lChats 3, the chat tab reads
        // "X (3)".
        String sTitle = (String) Titles[position];

        if (SoftPhoneApplication.bChatSupport && position == 0 && lChats > 0)
            sTitle += " (" + lChats + ")";

        return sTitle;
    }

    // This method return the Number of tabs for the tabs Strip

    @Override
    public int getCount() {
        return NumbOfTabs;
    }

    /**
     * Matches the end of the class text, e.g. "class com.elronix.softphonelib.RecentListFragment".
     * POSITION_NONE makes the pager destroy the fragment and call getItem, which picks list or
     * details from the current keys.
     */
    @Override
    public int getItemPosition(Object object)
    {
        // A list page is replaced once its lookup key is set, so getItem returns the details
        // fragment.
        if (object.getClass().toString().endsWith("FavouriteListFragment"))       {
            if (SoftPhoneActivity.sFavouriteLookupKey != null)
                return POSITION_NONE;
            if (bRefreshFavourites) {
                bRefreshFavourites = false;
                return POSITION_NONE;
            }
        }
        else if (object.getClass().toString().endsWith("ChatListFragment"))       {
            // The chat list responds to the favourites key and flag, and also forces the chat list
            // and count to reload.
            if (SoftPhoneActivity.sFavouriteLookupKey != null)
                return POSITION_NONE;
            if (bRefreshFavourites) {
                bRefreshFavourites = false;
                if (SoftPhoneApplication.bChatSupport) {
                    SoftphoneDialog.bLoadChatCount = true;  // force re-loading list of chats
                    SoftphoneDialog.bLoadChat = true;
                }
                return POSITION_NONE;
            }
        }
        else if (object.getClass().toString().endsWith("FavouriteDetailsFragment"))       {
            // A details page leaves only when its list's bReturn flag is set; clearing it makes
            // the switch back happen once.
            if (FavouriteListFragment.bReturn) {
                FavouriteListFragment.bReturn = false;
                return POSITION_NONE;
            }
        }
        else if (object.getClass().toString().endsWith("RecentListFragment")) {
            if (SoftPhoneActivity.sRecentLookupKey != null)
                return POSITION_NONE;
            // Either flag rebuilds the recents page, and both are cleared together.
            if (bRefreshRecents || RecentListFragment.bReturn) {
                bRefreshRecents = false;
                RecentListFragment.bReturn = false;
                return POSITION_NONE;
            }
        }
        else if (object.getClass().toString().endsWith("RecentDetailsFragment"))
        {
            if (bRefreshRecents || RecentListFragment.bReturn) {
                bRefreshRecents = false;
                RecentListFragment.bReturn = false;
                return POSITION_NONE;
            }
        }
        else if (object.getClass().toString().endsWith("ContactListFragment")) {
            if (SoftPhoneActivity.sContactLookupKey != null)
                return POSITION_NONE;
            if (bRefreshContacts) {
                bRefreshContacts = false;
                return POSITION_NONE;
            }
        }
        else if (object.getClass().toString().endsWith("ContactDetailsFragment"))
        {
            if (ContactListFragment.bReturn) {
                ContactListFragment.bReturn = false;
                return POSITION_NONE;
            }
        }
        else if (object.getClass().toString().endsWith("UsersListFragment")) {
            if (SoftPhoneActivity.sUsersLookupKey != null)
                return POSITION_NONE;
            if (bRefreshUsers) {
                bRefreshUsers = false;
                return POSITION_NONE;
            }
        }
        else if (object.getClass().toString().endsWith("UsersDetailsFragment"))
        {
            if (UsersListFragment.bReturn) {
                UsersListFragment.bReturn = false;
                return POSITION_NONE;
            }
        }

        // Any other case keeps its place, as the superclass answers POSITION_UNCHANGED.
        return super.getItemPosition(object);
    }
}
