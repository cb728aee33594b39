/*
 * Shows the details of one user picked in the users list: a name header, an avatar and a list of
 * numbers that can be tapped to dial. onCreateView builds the views, reads the name and number
 * that UsersListFragment left in its static fields, and picks the avatar by matching that pair in
 * SoftphoneDialog's contact lists while holding their semaphore. onActivityCreated starts the
 * loader only when SoftPhoneActivity.sUsersLookupKey is set. onCreateLoader then queries
 * UsersProvider for rows whose code equals that key. onLoadFinished puts the name column in the
 * header and each row's number column into the static list behind the adapter, and a tapped entry
 * is reduced to dial characters and passed to SoftPhoneActivity.makeCall.
 */
package com.elronix.softphonelib;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import dialog.SoftphoneDialog;

import java.util.ArrayList;

public class UsersDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private TextView tv;
    private ImageView iv;

    /**
     * Single placeholder argument for SELECTION; onCreateLoader fills slot 0 with mLookupKey just
     * before building the query.
     */
    private String[] mSelectionArgs = {""};
    private static final String SELECTION = "code = ?";
    ArrayAdapter<String> adaptor;
    /**
     * Static, so every instance of this fragment shares it with the adapter; both loader callbacks
     * clear it, and the adapter only sees changes after notifyDataSetChanged.
     */
    static final ArrayList<String> list = new ArrayList<String>();
    private ListView lv = null;

    Animation slideDown;
    Animation slideSide;

    /**
     * Column order matters because onLoadFinished reads by position: index 2 is the name, index 3
     * the number.
     */
    String[] PROJECTION =
            new String[] {
            "_id",
            "code",
            "name",
            "number",
            "photo"
        };
    private String mLookupKey;

    /**
     * Loader id shared by initLoader, onCreateLoader and onLoadFinished; the constructor sets it
     * to 0.
     */
    final int DETAILS_QUERY_ID;

    public UsersDetailsFragment()
    {
        DETAILS_QUERY_ID = 0;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Without a key no loader is started, so nothing here clears or refills the shared list.
        if(SoftPhoneActivity.sUsersLookupKey!=null)
        {
            mLookupKey=SoftPhoneActivity.sUsersLookupKey;
            // initLoader reuses an existing loader with this id, and calls onCreateLoader only
            // when none exists yet.
            getLoaderManager().initLoader(DETAILS_QUERY_ID, null, this);
        }
        else
        {
            if(SoftPhoneApplication.bLog2)
                Log.d("UserDetails", "null sLookupKey");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Tags crash reports with the screen that was showing.
        FirebaseCrashlytics.getInstance().setCustomKey("view", "usersDetail");
        View view = inflater.inflate(R.layout.users_details_fragmentf, container, false);

        tv = (TextView)view.findViewById(R.id.contactOrNameText);
        slideSide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
        tv.startAnimation(slideSide);

        iv = (ImageView)view.findViewById(R.id.userOrContactAvatar);
        slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        iv.startAnimation(slideDown);

        lv = (ListView) view.findViewById(R.id.detailsListView);
        // Loaded again so the list gets its own Animation instance instead of sharing the one
        // already running on the header text.
        slideSide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
        lv.startAnimation(slideSide);

        // The adapter wraps the static list itself, so later edits to list show up after
        // notifyDataSetChanged.
        adaptor = new DetailArrayAdapter(getActivity(),R.layout.details_list_item,list);
        lv.setAdapter(adaptor);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                // The list is static and reloaded by the loader, so the tapped position is checked
                // against its current size before use.
                if(position < list.size())
                {
                    String number = list.get(position);
                    // Keeps only digits, plus, star and hash; for example "(555) 123-4567" becomes
                    // "5551234567".
                    number=number.replaceAll("[^0-9+*#]", "");
                    // A number made only of other characters ends up empty, and no call is placed.
                    if(number.length()>0)
                    {
                        if (SoftPhoneActivity.softphoneActivity != null) {
                            SoftPhoneActivity.softphoneActivity.makeCall(number);
                        }
                    }
                }
            }
        });

        // Stays 0 when there is no name, which selects the first drawable in either picture set.
        int iPic=0;
        String sName = UsersListFragment.sName;
        String sNumber = UsersListFragment.sNumber;
        if(sName!=null)
            iPic=getIntPic(sName);

        // Defaults to "0" so a user with no match in the contact lists gets the round drawable.
        String sUserType="0";
        String sourceImage = null;

        if(SoftPhoneApplication.bContactPicSupport && (SoftphoneDialog.internalContactIdx != null))
        {
            try {
                // The contact lists are read under contactsem, and the null check is repeated
                // because the lists may be replaced while this thread waits.
                SoftphoneDialog.contactsem.acquire();
                if (SoftphoneDialog.internalContactIdx != null) {
                    int size = SoftphoneDialog.internalContactIdx.size();
                    // The internalContact lists are parallel: the same idx gives one contact's
                    // name, extension, type and picture name, and the first entry matching both
                    // name and number wins.
                    for (int idx = 0; idx < size; idx++) {
                        if (SoftphoneDialog.internalContactNames.get(idx).equals(sName)) {
                            if (SoftphoneDialog.internalContactExtns.get(idx).equals(sNumber)) {
                                sUserType = SoftphoneDialog.internalContactType.get(idx);
                                // A picture name longer than one character means a profile image
                                // is to be loaded from the server.
                                if (SoftphoneDialog.internalContactPics.get(idx).length() > 1) {
                                    sourceImage = SoftPhoneApplication.getAppContext().getIpAddr1();
                                    // The part of the address before the first dot becomes a path
                                    // segment, so a host of sales.lan yields a URL under
                                    // sales/user_profiles/ on that host; without a dot sourceImage
                                    // keeps the bare address and stays non-null.
                                    int iIDX = sourceImage.indexOf('.');
                                    if (iIDX != -1) {
                                        String s = sourceImage.substring(0, iIDX);
                                        sourceImage = "https://" + SoftPhoneApplication.getAppContext().getIpAddr1() + "/" + s + "/user_profiles/" + SoftphoneDialog.internalContactPics.get(idx);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                SoftphoneDialog.contactsem.release();
            }
            catch(InterruptedException e)
            {
                // On interruption the loop is abandoned, and the type and image keep whatever
                // values they had reached.
                Log.e("USER","Sema exception");
            }
        }

        // Types "3", "4" and "5" get per-name avatars from the picture set or the g set, and a
        // downloaded image takes priority over either; any other type gets the round drawable.
        if(sUserType.equals("3"))
        {
            if (sourceImage==null) {
                // The sum from getIntPic modulo rivNum chooses the drawable, and any remainder
                // above 5 falls to picture6; for example "Al" sums to 65 + 108 = 173, and if
                // rivNum were 7 that gives 5 and picture5.
                switch (iPic % SoftPhoneActivity.rivNum) {
                    case 0:
                        iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture0));
                        break;
                    case 1:
                        iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture1));
                        break;
                    case 2:
                        iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture2));
                        break;
                    case 3:
                        iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture3));
                        break;
                    case 4:
                        iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture4));
                        break;
                    case 5:
                        iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture5));
                        break;
                    default:
                        iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture6));
                        break;
                }
            }
            else
            {
                // Picasso downloads the image asynchronously and sets it on iv when it arrives.
                Picasso.get().load(sourceImage).into(iv);
            }
        }
        else if(sUserType.equals("4") || sUserType.equals("5"))
        {
            if (sourceImage==null) {
                switch (iPic % SoftPhoneActivity.rivNum) {
                    case 0:
                        iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture0g));
                        break;
                    case 1:
                        iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture1g));
                        break;
                    case 2:
                        iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture2g));
                        break;
                    case 3:
                        iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture3g));
                        break;
                    case 4:
                        iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture4g));
                        break;
                    case 5:
                        iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture5g));
                        break;
                    default:
                        iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture6g));
                        break;
                }
            }
            else
            {
                Picasso.get().load(sourceImage).into(iv);
            }
        }
        else
        {
            iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.round));
        }

        return view;
    }

    /**
     * Sums the char codes of every non-space character, so one name always maps to the same
     * avatar; "Al B" gives 65 + 108 + 66 = 239, the same as "AlB".
     */
    private int getIntPic(String s1)
    {
        int iVal=0;
        int iLen = s1.length();
        for(int i=0;i<iLen;i++)
        {
            if(s1.charAt(i)!=' ')
                iVal=iVal+((int)s1.charAt(i));
        }
        return(iVal);
    }

    // Called when a new Loader needs to be created
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Cleared before the id check, so even a request for an unknown id empties the shared
        // list.
        list.clear();
        if (id != DETAILS_QUERY_ID)
        {
            return null;
        }
        // The key comes from the code column of the row tapped in UsersListFragment, so the query
        // returns that user's rows.
        mSelectionArgs[0] = mLookupKey;
        return new CursorLoader(getActivity(), UsersProvider.CONTENT_URI, PROJECTION, SELECTION, mSelectionArgs, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor)
    {
        // Clearing again keeps a reload from appending the same numbers a second time.
        list.clear();
        if (loader.getId() == DETAILS_QUERY_ID)
        {
            // An empty cursor leaves the list empty and the header text unchanged.
            if(cursor.moveToFirst())
            {
                do
                {
                    // Starting at -1 and pre-incrementing walks columns 0 to 4 in order; with two
                    // rows holding numbers 100 and 200, list becomes [100, 200] and the header
                    // shows the last row's name.
                    int id=-1;
                    while(true)
                    {
                        String sValue = cursor.getString(++id);
                        if (id == 2)
                        {
                            tv.setText(sValue);
                        }
                        else if (id == 3)
                        {
                            list.add(sValue);
                        }
                        if (id >= 4)
                            break;
                    }
                }
                while (cursor.moveToNext());
            }
        }
        // Runs even when the loader id does not match, so the adapter always reflects the list
        // after it was cleared.
        adaptor.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader)
    {
        // Nothing is released here; the static list keeps its entries after a reset.
        switch (loader.getId())
        {
            default:
                break;
        }
    }
}
