/*
 * Shows a swipe-to-refresh list of nearby WiFi access points that the user can pick from, built
 * from App.getAvailableAccessPoints() minus any SSID already present in App.hotSpotMap. The
 * publicNetwork flag, stored in the arguments by newInstance, sets the toolbar title and decides
 * whether SSIDs matching a fixed pattern are dropped. The same flag is passed on to
 * AddHotSpotDialogV2 when addNetworkDialog opens it for a chosen scan result. WiFiScanService
 * force scanning is switched on in onResume and off in onPause, so it only runs while the screen
 * is in the foreground. When the list is empty, the error text gives a tap action that depends on
 * what is off: WiFi, location, or the location permission.
 */
package com.zensadex.wildfire.fragments;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensadex.wildfire.App;
import com.zensadex.wildfire.HostActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.adapters.WiFiApAdapter;
import com.zensadex.wildfire.dialogFragments.AddHotSpotDialogV2;
import com.zensadex.wildfire.dialogFragments.EnableLocationDialog;
import com.zensadex.wildfire.services.WiFiScanService;
import com.zensadex.wildfire.utils.PermissionsManager;
import com.zensadex.wildfire.utils.Util;
import com.zensadex.wildfire.utils.WiFiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddNetworkSelectionFragment extends Fragment {

    RecyclerView networkList;
    SwipeRefreshLayout refreshNetworkList;
    TextView errorText;
    WiFiApAdapter mAdapter;
    Context mContext;
    /**
     * Reused across refreshes: displayNetworks clears and refills it, then hands it to a freshly
     * built adapter.
     */
    List<ScanResult> scanList = new ArrayList<>();
    /**
     * Set from the arguments in onCreateView, so it is only valid once the view has been created.
     */
    boolean publicNetwork;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment AddNetworkSelectionFragment.
     */
    public static AddNetworkSelectionFragment newInstance(boolean publicNetwork) {
        AddNetworkSelectionFragment fragment = new AddNetworkSelectionFragment();
        Bundle args = new Bundle();
        // The key must match the one read in onCreateView.
        args.putBoolean("publicNetwork", publicNetwork);
        fragment.setArguments(args);
        return fragment;
    }

    public AddNetworkSelectionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_network_selection, container, false);
        mContext = getActivity();

        // Falls back to false, which means private mode, when the key is absent.
        publicNetwork = getArguments().getBoolean("publicNetwork", false);

        refreshNetworkList = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_network_list);
        networkList = (RecyclerView) rootView.findViewById(R.id.network_list);
        errorText = (TextView) rootView.findViewById(R.id.error_text);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        networkList.setLayoutManager(mLayoutManager);
        // Must stay after the findViewById calls, because displayNetworks uses networkList,
        // refreshNetworkList and errorText.
        displayNetworks();

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.add_network_selection_toolbar);

        // The toolbar is installed as the action bar only when the host is a HostActivity;
        // otherwise the title is never set.
        if (mContext instanceof HostActivity) {
            HostActivity activity = (HostActivity) getActivity();
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                if (publicNetwork)
                    actionBar.setTitle("Add a public network");
                else
                    actionBar.setTitle("Add a private network");
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        refreshNetworkList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                displayNetworks();
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Force scanning stays on only while this screen is resumed.
        WiFiScanService.setForceScan(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        WiFiScanService.setForceScan(true);
    }


    public void addNetworkDialog(ScanResult wifiNetwork) {

        try {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // Passes the same publicNetwork flag, so the dialog knows which kind of network is
            // being added.
            AddHotSpotDialogV2 addHotspotDialogV2 = AddHotSpotDialogV2.newInstance(wifiNetwork, publicNetwork);
            addHotspotDialogV2.setRetainInstance(true);
            addHotspotDialogV2.show(fragmentManager, "Dialog Fragment");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    private void displayNetworks() {
        // Cleared first, so each refresh rebuilds the list from the current scan and does not
        // append to the old one.
        scanList.clear();
        for (ScanResult scanResult : App.getAvailableAccessPoints()) {
            //don't add this network to the available network list
            if (App.hotSpotMap.containsKey(scanResult.SSID)) {
                continue;
            }
            // In public mode, names matching the unwanted pattern are dropped; for example
            // "TP-Link_1234" is skipped and "CityCafe" is kept. Private mode keeps every SSID not
            // already in the map.
            if (publicNetwork) {
                if (!matchesRegexForUnwantedNetworks(scanResult.SSID))
                    scanList.add(scanResult);
            } else {
                scanList.add(scanResult);
            }
        }
        // A new adapter is built on every call rather than notifying the old one.
        mAdapter = new WiFiApAdapter(scanList, mContext);
        networkList.setAdapter(mAdapter);
        // Stops the pull-to-refresh spinner once a swipe-triggered rebuild has finished.
        if (refreshNetworkList.isRefreshing()) {
            refreshNetworkList.setRefreshing(false);
        }
        // An empty list first gets the generic message, which the branches below may replace with
        // a more specific tap action.
        if (scanList.size() < 1) {
            errorText.setText("No WiFi networks found.\nSwipe from top to refresh");

            // This branch is taken only when WiFi is off and background scanning is also off.
            if (!WiFiManager.isWiFiOn() && !WiFiManager.isBackgroundScanningOn()) {
                errorText.setText("Tap here to enable WiFi and see networks in range");
                errorText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                        wifiManager.setWifiEnabled(true); //wifi is enabled
                        wifiManager.startScan();
                    }
                });
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Util.isLocationEnabled()) {
                    errorText.setText("Tap here to enable location to see networks in range");
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Util.openLocationSettings(mContext);
                            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                            wifiManager.startScan();

                        }
                    });
                } else if (!PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_LOCATION)) {
                    errorText.setText("Tap here to allow location permission and see networks in range");
                    errorText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PermissionsManager.requestPermission(PermissionsManager.PERMISSION_LOCATION, getActivity());

                            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                            wifiManager.startScan();
                        }
                    });
                }
            }


            // The error text is shown in every empty-list case; a non-empty list hides it in the
            // else branch.
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.GONE);
        }
    }


    /**
     * Passes both flags straight to EnableLocationDialog and swallows IllegalStateException the
     * same way addNetworkDialog does.
     */
    public void enableLocationDialog(boolean addNetworkFromFab, boolean onlyEnableLocation) {
        try {
            EnableLocationDialog enableLocationDialog = EnableLocationDialog.newInstance(addNetworkFromFab, onlyEnableLocation);
            enableLocationDialog.setRetainInstance(true);
            enableLocationDialog.show(getActivity().getSupportFragmentManager(), "Location Permission Fragment");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }


    private boolean matchesRegexForUnwantedNetworks(String networkName) {
        // Used with find(), so each alternative can match anywhere in the name, not only at the
        // start. For example "Home_D-Link" matches the first alternative, and "My TP-Link 2" also
        // matches "TP-Link.*".
        String unwantedNetworks = ".*[dD][-_][Ll]ink.*|TP-Link.*|.*[Cc]onnectify.*|.*AndroidAP.*|iBall-.*|HP-Print.*";
        // The pattern is compiled again on every call, once per SSID checked.
        Pattern pattern = Pattern.compile(unwantedNetworks);
        Matcher ssidMatcher = pattern.matcher(networkName);

        return ssidMatcher.find();
    }


}
