/*
 * Builds the recent-calls screen: a keypad button, a return button, a swipe-to-refresh layout and
 * a list bound to SoftPhoneActivity.recentActCalls through RecentArrayAdapter. The return button
 * is shown only when apps.GetAnyStates for the current app returns true. The adapter is kept in a
 * static field so updateAdaptor can refresh the list from elsewhere after the shared call list
 * changes. Tapping a row stores its position as text in sRecentLookupKey, which
 * RecentDetailsFragment parses back, and then calls the activity's adapterDataSetChanged with 0.
 * The other lifecycle overrides only delegate to the superclass.
 */
package com.elronix.softphonelib;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dialog.SoftphoneDialog;

public class RecentListFragment extends Fragment {

    Animation scaleUp;
    ListView lv = null;
    View v;

    /**
     * Static so updateAdaptor can reach it without a fragment reference; each onCreateView
     * replaces it.
     */
    static ArrayAdapter<RecentCall> adaptor;
    public static boolean bReturn;

    /**
     * Does nothing until onCreateView has created an adapter.
     */
    public static void updateAdaptor() {
        if (adaptor != null) { // Double check...
            adaptor.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {

        FirebaseCrashlytics.getInstance().setCustomKey("view", "recsFrag");

        v = inflator.inflate(R.layout.recent_list_button, container, false);
        FragmentActivity activity = getActivity();

        lv = (ListView) v.findViewById(android.R.id.list);
        Button buttonK = (Button) v.findViewById(R.id.keypad1);

        scaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
        buttonK.startAnimation(scaleUp);
        // Clicks on both buttons go to the shared activity instance.
        buttonK.setOnClickListener(SoftPhoneActivity.softphoneActivity);

        Button buttonR = (Button) v.findViewById(R.id.return1);
        if (buttonR != null) {
            if (SoftPhoneActivity.apps != null) {
                if (SoftPhoneActivity.apps.GetAnyStates(SoftphoneDialog.iCurrentApp, 11, false))
                {
                    // Each time the return button is shown, toast1Count is decremented but not
                    // below zero.
                    if (SoftPhoneActivity.toast1Count > 0) SoftPhoneActivity.toast1Count--;
                    scaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                    buttonR.startAnimation(scaleUp);
                    buttonR.setOnClickListener(SoftPhoneActivity.softphoneActivity);
                } else {
                    // Hidden when the state check is false or when apps is null.
                    buttonR.setVisibility(View.GONE);
                }
            } else {
                buttonR.setVisibility(View.GONE);
            }
        }

        SwipeRefreshLayout pullRefreshLayout = v.findViewById(R.id.swiperefresh);
        if (pullRefreshLayout != null) {
            pullRefreshLayout.setOnRefreshListener(SoftPhoneActivity.softphoneActivity);
            // Shows the spinner when the adapter was cleared or missed calls are being checked,
            // and turns it off after 5000 ms.
            if (SoftPhoneActivity.bRecentAdapterCleared || SoftPhoneApplication.bCheckMissedCalls) {
                pullRefreshLayout.setRefreshing(true);
                // A Handler created without a looper posts to the calling thread's looper, here
                // the UI thread that runs onCreateView.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        // The layout is fetched again from v at run time, so the spinner turned
                        // off is the one in whatever view v holds then.
                        SwipeRefreshLayout pullRefreshLayout = v.findViewById(R.id.swiperefresh);
                        if (pullRefreshLayout != null) pullRefreshLayout.setRefreshing(false);
                    }
                }, 5000);
            } else {
                pullRefreshLayout.setRefreshing(false);
            }
        }

        try {
            // Holding recentsem while the adapter is built and bound keeps other holders of the
            // semaphore from changing the shared list meanwhile.
            SoftphoneDialog.recentsem.acquire();
            adaptor = new RecentArrayAdapter(activity, R.layout.recent_list_item, SoftPhoneActivity.recentActCalls);
            lv.setAdapter(adaptor);
        } catch (InterruptedException ex) {
            Log.e("REC", "Recent exception");
        }

        SoftphoneDialog.recentsem.release();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RecentCall rcall = SoftPhoneActivity.recentActCalls.get(position);
                // The position is stored as text; the details fragment parses it with
                // Integer.parseInt.
                SoftPhoneActivity.sRecentLookupKey = Integer.toString(position);
                SoftPhoneActivity.adapterDataSetChanged(0);
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
