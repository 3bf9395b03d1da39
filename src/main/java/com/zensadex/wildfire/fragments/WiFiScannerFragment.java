/*
 * Lists nearby Wi-Fi access points in a list that refreshes itself on a timer, and offers a
 * sliding popup for adding a chosen network. onCreateView wires the views and the adapter over the
 * shared accessPoints list, then posts the refresh runnable. That runnable rebuilds the list from
 * App.getAvailableAccessPoints(), drops blank and repeated SSIDs, switches between the spinner,
 * the error screen and the list, and reposts itself until onDestroyView removes it.
 * showConnectionPopup stores the tapped ScanResult and routes the add button to whichever of
 * MainActivity or UnverifiedActivity hosts the fragment. Attaching turns on forced scanning in
 * WiFiScanService and detaching turns it off.
 */
package com.zensadex.wildfire.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensadex.wildfire.App;
import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.UnverifiedActivity;
import com.zensadex.wildfire.adapters.WiFiApAdapter;
import com.zensadex.wildfire.services.WiFiScanService;
import com.zensadex.wildfire.utils.AnalyticsHelper;
import com.zensadex.wildfire.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WiFiScannerFragment extends Fragment {

    private RecyclerView networkList;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    LinearLayout errorLayout;
    Context mContext;
    Handler handler = new Handler();
    ProgressBar loading;
    private Animation slideUp, slideDown;
    MainActivity mainActivity;
    UnverifiedActivity unverifiedActivity;
    View connectionPopup;

    TextView popupSsid;
    FloatingActionButton addButton;
    ScanResult scanResult;
    /**
     * Handed to WiFiApAdapter when the view is built, then cleared and refilled in place by the
     * refresh runnable before notifyDataSetChanged, so the field is never reassigned.
     */
    List<ScanResult> accessPoints = new ArrayList<>(); //available accessPoint list
    /**
     * Only the keys matter: they are the SSIDs already added in the current pass, and the value is
     * always a single space.
     */
    HashMap<String, String> apMap = new HashMap<>(); //used to check if ap already exists

    /**
     * Counts refresh passes, capped at 2; the error screen may only appear once it reaches 2, so
     * the first pass never shows it.
     */
    int apCheckCount = 0;

    //used to initialize scanner fragment
    public static WiFiScannerFragment newInstance() {
        WiFiScannerFragment fragment = new WiFiScannerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public WiFiScannerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_wi_fi_scanner, container, false);
        mContext = getActivity();

        // Any host that is not a MainActivity is cast to UnverifiedActivity, so a third kind of
        // host would throw ClassCastException here.
        if (mContext instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        } else {
            unverifiedActivity = (UnverifiedActivity) getActivity();
        }

        networkList = (RecyclerView) rootView.findViewById(R.id.available_networks);
        errorLayout = (LinearLayout) rootView.findViewById(R.id.error_screen);
        slideUp = AnimationUtils.loadAnimation(mContext, R.anim.exit_slide_up);
        slideDown = AnimationUtils.loadAnimation(mContext, R.anim.exit_slide_down);

        connectionPopup = rootView.findViewById(R.id.add_popup);
        addButton = (FloatingActionButton) connectionPopup.findViewById(R.id.add_button);
        popupSsid = (TextView) connectionPopup.findViewById(R.id.ssid_name);
        loading = (ProgressBar) rootView.findViewById(R.id.scanner_loading);
        // consumes clicks so they don't reach the views below the popup
        connectionPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        mLayoutManager = new LinearLayoutManager(mContext);
        networkList.setLayoutManager(mLayoutManager);
        mAdapter = new WiFiApAdapter(accessPoints, mContext);
        networkList.setAdapter(mAdapter);
        // The first refresh runs 2 seconds after the view is built; each later one is scheduled by
        // the previous pass, until onDestroyView removes it.
        handler.postDelayed(runnable, 2000);
        // Reset so that a rebuilt view gets the same spinner-only first pass before an empty
        // result can show the error screen.
        apCheckCount = 0;

        // Returning false leaves the touch unconsumed, so scrolling and item taps still work while
        // any touch on the list closes the popup.
        networkList.setOnTouchListener(new RecyclerView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideConnectionPopup();
                return false;
            }
        });
        AnalyticsHelper.sendScreenView("unverified_screen");
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the repost loop; without it the runnable would keep updating the views of a
        // destroyed layout every 7.5 seconds.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Forced scanning stays on for as long as the fragment is attached and is switched off
        // again in onDetach.
        WiFiScanService.setForceScan(true);
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setTitle("Unverified networks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        WiFiScanService.setForceScan(false);
        // mainActivity is only assigned in onCreateView, and this check uses the same mContext
        // test that set it.
        if (mContext instanceof MainActivity) {
            mainActivity.setTitle("");
        }
    }

    //used for getting ap list and update UI accordingly
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Each pass starts from empty lists, so networks that are no longer reported disappear
            // from the UI.
            accessPoints.clear();
            apMap.clear();

            if (apCheckCount < 2) {
                apCheckCount++;
            }
            for (ScanResult scanResult : App.getAvailableAccessPoints()) {

                // Keeps only the first ScanResult for each SSID, in the order App returns them,
                // and skips empty SSIDs. For example, results "Cafe", "", "Cafe" give a one-entry
                // list holding the first "Cafe".
                if (!apMap.containsKey(scanResult.SSID) && !scanResult.SSID.equals("")) {
                    accessPoints.add(scanResult);
                    apMap.put(scanResult.SSID, " ");
                }
            }
            //if AP list is still empty after the first check, show the error screen, else hide it
            if (accessPoints.size() < 1 && apCheckCount > 1) {
                if (errorLayout.getVisibility() != View.VISIBLE) {
                    errorLayout.setVisibility(View.VISIBLE);
                }
                if (loading.getVisibility() != View.GONE) {
                    loading.setVisibility(View.GONE);
                }
            } else {
                if (errorLayout.getVisibility() != View.GONE) {
                    errorLayout.setVisibility(View.GONE);
                }
                // An empty first pass goes through this branch too, so the spinner is hidden only
                // once there is at least one network to show.
                if (accessPoints.size() > 0 && loading.getVisibility() != View.GONE) {
                    loading.setVisibility(View.GONE);
                }
            }
            mAdapter.notifyDataSetChanged();
            // Self-rescheduling keeps each gap measured from the end of the previous pass.
            handler.postDelayed(this, 7500);
        }
    };

    //method to hide verification popup
    public void hideConnectionPopup() {
        if (connectionPopup != null && connectionPopup.getVisibility() == View.VISIBLE) {
            // The slide-down animation runs on the view even though it is set to GONE straight
            // away.
            connectionPopup.startAnimation(slideDown);
            connectionPopup.setVisibility(View.GONE);
        }
    }

    //method to make verify popup visible
    public void showConnectionPopup(final ScanResult accessPoint) {
        if (connectionPopup != null) {
            // The add button reads this stored result when it is clicked, not when the popup
            // opens.
            setScanResult(accessPoint);
            if (connectionPopup.getVisibility() != View.VISIBLE) {
                connectionPopup.startAnimation(slideUp);
                connectionPopup.setVisibility(View.VISIBLE);
            }
            popupSsid.setText(Util.formatSsidText(getScanResult().SSID)); //set ssid in popup
            // The listener is replaced on every call, so the button always acts on the most
            // recently chosen access point.
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getScanResult() != null) {
                        if (mContext instanceof MainActivity)
                            mainActivity.addHotspotDialog(getScanResult(), true);
                        else if (mContext instanceof UnverifiedActivity)
                            unverifiedActivity.addHotspotDialog(getScanResult());
                    } else {
                        // getActivity is checked because the click can arrive after the fragment
                        // has been detached.
                        if (getActivity() != null)
                            Util.snackBar("An error occurred, please try again", getActivity(), null);
                    }
                }
            });
        } else {
            if (getActivity() != null)
                Util.snackBar(getString(R.string.something_went_wrong), getActivity(), null);
        }
    }

    //called to check if back press should be overriden or not
    public boolean superBackPress() {
        // A false result means the back press was used to close the popup, and true means the host
        // should handle it as usual.
        if (connectionPopup.getVisibility() == View.VISIBLE) {
            hideConnectionPopup();
            return false;
        }
        return true;
    }

    public void setScanResult(ScanResult result) {
        this.scanResult = result;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }
}
