/*
 * Drives the home screen: it shows the current Wi-Fi connection, lists up to five hotspots, starts
 * connections and speed tests, and handles the share and favourite actions. Local broadcasts
 * registered in onAttach ("home_state_update", "wifiNetworkState", "place_photo_url") and the
 * speed-test broadcast feed state into WiFireView. updateData refreshes the connected SSID and
 * starts a background WiFiListTask, which merges in-range networks from MyNetworksDB and the App
 * maps with nearby cached places. A hotspot tap goes through onHotspotClick to
 * WiFireMaster.connectToNetwork, whose connectionListener either records success or turns the
 * error code into a message. The activity's updateable flag lets only one connection attempt run
 * at a time, and the static paused flag keeps background results off the view while the fragment
 * is not resumed.
 */
package com.zensadex.wildfire.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.zensadex.wifire.WiFire;
import com.zensadex.wifire.WiFireMaster;
import com.zensadex.wifire.core.ErrorCodes;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.core.WiFireInitException;
import com.zensadex.wifire.enums.WiFiState;
import com.zensadex.wifire.interfaces.ConnectionListener;
import com.zensadex.wifire.interfaces.OnCompletionListener;
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.LoginActivity;
import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.PlaceDetailActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.WiFiUtils;
import com.zensadex.wildfire.cache.HotspotCache;
import com.zensadex.wildfire.databaseHelper.MyNetworksDB;
import com.zensadex.wildfire.dialogFragments.AddHotSpotDialogV2;
import com.zensadex.wildfire.dialogFragments.ChangeHotspotPasswordDialog;
import com.zensadex.wildfire.enums.QuadrantState;
import com.zensadex.wildfire.receivers.UserRatingReceiver;
import com.zensadex.wildfire.services.PlacePhotoService;
import com.zensadex.wildfire.services.WiFiScanService;
import com.zensadex.wildfire.utils.AnalyticsHelper;
import com.zensadex.wildfire.utils.FirebaseHelper;
import com.zensadex.wildfire.utils.NotificationUtils;
import com.zensadex.wildfire.utils.PermissionsManager;
import com.zensadex.wildfire.utils.SpeedTestRunner;
import com.zensadex.wildfire.utils.Util;
import com.zensadex.wildfire.views.WiFireView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Must be hosted by MainActivity, because onCreate casts the context to it and many handlers call
 * into it.
 */
public class HomeFragment extends Fragment {

    public WiFireView wiFireView;
    /**
     * Becomes true only at the end of initUI, so receivers and stateChange that check it can rely
     * on the three views being assigned.
     */
    public boolean uiInitiated = false;

    /**
     * SSID of the network a connection was last started for, cleared on success; failure handling
     * uses it to find the cached hotspot and the access point for the password dialog.
     */
    public String currentUnverifiedNetworkTag = null;
    /**
     * Message of the last failed attempt; it is null after a success and at the start of a new
     * attempt.
     */
    public String currentErrorMessage = null;
    /**
     * SSID as last read by updateData, set to null while Wi-Fi is not connected; it is the key
     * used in lookups into App.hotSpotMap and the database maps.
     */
    public String connectedSsid = null;
    MyNetworksDB myNetworksDB;
    WifiManager wifiManager;
    SharedPreferences sp;
    LinearLayout cardParent;
    ProgressBar loading;
    Context mContext;
    ColorFilter purpleFilter;
    MainActivity mainActivity;
    /**
     * Static, so it is shared by all instances; it starts true so nothing is drawn before the
     * first onResume.
     */
    static boolean paused = true;
    /**
     * Static flag set in onPreExecute and cleared in onPostExecute, both on the main thread;
     * updateData and startTask read it so only one list task runs at a time.
     */
    public static boolean isTaskRunning;
    /**
     * These two values are passed to HotSpot.setType to mark how each list entry was found.
     */
    public static final String HOTSPOT_IN_RANGE = "in_range";
    public static final String HOTSPOT_NEARBY = "nearby";
    /**
     * Rebuilt by each WiFiListTask and then handed to wiFireView; it never holds more than five
     * entries.
     */
    ArrayList<HotSpot> hotSpotsNearby = new ArrayList<>();

    /**
     * Opens the captive portal login, but only while the fragment is attached to an activity.
     */
    public View.OnClickListener redirectLogin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                Util.startCaptiveLogin(getActivity());
            }
        }
    };

    /*
       Creates a new instance of this fragment
     */
    public static HomeFragment newInstance() {
        // The Bundle is empty and no arguments are read back.
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public HomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        // Any host context that is not a MainActivity makes this cast throw ClassCastException.
        mainActivity = (MainActivity) mContext;
        mainActivity.setCurrentPassword(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // Services, preferences and the database are set up before initUI and updateData, because
        // updateData uses wiFireView and the list task reads myNetworksDB.
        wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Connection-attempt state from an earlier view is dropped whenever the view is rebuilt.
        currentUnverifiedNetworkTag = null;
        currentErrorMessage = null;

        myNetworksDB = new MyNetworksDB(mContext);

        // Initializing the speed test runner
        SpeedTestRunner.initialize(mContext);

        initUI(rootView);

        // Runs only after the views exist; the task it starts posts its results back to
        // wiFireView.
        updateData();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closed in onDestroy. getAvailableNetworks checks isDBOpen before reading, and holds the
        // same lock, so the database is not closed in the middle of its read.
        synchronized (this) {
            myNetworksDB.closeDB();
        }
    }

    public void updateData() {
        // Any mismatch counts as a change, and so does a null latest name: with a stored null and
        // a latest null, the second branch still sets networkChanged to true.
        boolean networkChanged = false;
        String latestSSID = WiFire.getInstance().getCurrentNetworkName();
        if (connectedSsid == null && latestSSID != null) {
            networkChanged = true;
        } else if (latestSSID == null || !latestSSID.equals(connectedSsid)) {
            networkChanged = true;
        }
        // Stored before the Wi-Fi check so setConnected receives the new name; the else branch
        // sets it back to null when not connected.
        connectedSsid = latestSSID;
        if (Util.isWiFiConnected()) {
            // The speed test UI is reset and App.checkNetworkState rerun only when the network
            // changed, so a refresh on the same network keeps its shown speeds.
            if (networkChanged) {
                App.checkNetworkState();
                wiFireView.resetSpeedTestUI();
            }
            wiFireView.setConnected(mainActivity.currentHotSpot, connectedSsid, networkChanged);
        } else {
            wiFireView.setDisconnected();
            connectedSsid = null;
        }

        // The static flag stops a second task from starting while one is running; results arrive
        // asynchronously.
        if (!isTaskRunning) {
            new WiFiListTask().startTask();
        }
    }

    private void initUI(View rootView) {
        loading = (ProgressBar) rootView.findViewById(R.id.main_loading);
        cardParent = (LinearLayout) rootView.findViewById(R.id.main_container);
        wiFireView = (WiFireView) rootView.findViewById(R.id.wifire_view);

        // Color filter built from a fixed hex color in SRC_ATOP mode, which tints drawn pixels
        // while keeping their transparency.
        purpleFilter = new PorterDuffColorFilter(Color.parseColor("#bb65a9"), PorterDuff.Mode.SRC_ATOP);

        // Set last, so any code that checks uiInitiated finds loading, cardParent and wiFireView
        // assigned.
        uiInitiated = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only three receivers are registered here; speedReceiver is registered when a speed test
        // starts. An IllegalArgumentException is caught and logged so attaching continues.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        IntentFilter wifiStateFilter = new IntentFilter("wifiNetworkState");
        IntentFilter placePhotoFilter = new IntentFilter("place_photo_url");
        IntentFilter stateUpdateFilter = new IntentFilter("home_state_update");
        try {
            manager.registerReceiver(wifiStateReceiver, wifiStateFilter);
            manager.registerReceiver(placeImageReceiver, placePhotoFilter);
            manager.registerReceiver(updateReceiver, stateUpdateFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Uses mContext from onCreate, because the context given to onAttach is not kept.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        try {
            manager.unregisterReceiver(wifiStateReceiver);
            manager.unregisterReceiver(placeImageReceiver);
            manager.unregisterReceiver(updateReceiver);
            manager.unregisterReceiver(speedReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Guarded because the fragment can detach without onCreateView ever having built the view.
        if (wiFireView != null) {
            wiFireView.purgeAssets(true);
        }
    }

    /**
     * Builds the home list off the main thread: in-range networks first, then nearby places to
     * fill up to five entries, and finally posts the list to wiFireView.
     */
    private class WiFiListTask extends AsyncTask<Void, Void, Void> {
        private final static String TAG = "WiFiListTask";

        void startTask() {
            // An AsyncTask can execute only once, so updateData makes a new instance for each
            // call; these checks only stop this instance from starting while a task is marked
            // running.
            if (!isTaskRunning && getStatus() != Status.RUNNING) {
                execute();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            long startTime = System.currentTimeMillis();
            // The field is reused between runs, so it is emptied before being filled again.
            hotSpotsNearby.clear();

            // Getting hotspots in range and updating the UI
            final ArrayList<HotSpot> inRange = getAvailableNetworks();
            // Both helpers are synchronized on the fragment, so they never overlap each other or
            // the database close in onDestroy.
            final ArrayList<HotSpot> nearby = getNearbyPlaces();

            // In-range networks take the first places; for example, seven in range fill all five
            // slots and the nearby list is not used.
            for (HotSpot h : inRange) {
                if (hotSpotsNearby.size() >= 5) {
                    break;
                }
                h.setType(HOTSPOT_IN_RANGE);
                hotSpotsNearby.add(h);
            }

            // Nearby places only fill the slots that remain: two in range plus three nearby gives
            // five entries, while four in range leaves room for one nearby place.
            if (hotSpotsNearby.size() < 5) {
                for (HotSpot h : nearby) {
                    if (hotSpotsNearby.size() >= 5) {
                        break;
                    }
                    h.setType(HOTSPOT_NEARBY);
                    hotSpotsNearby.add(h);
                }
            }

            // Views may only be touched on the main thread, so the update is posted to the main
            // looper.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    // Skipped while paused or detached; the boolean passed tells the view whether
                    // any in-range network was found.
                    if (!paused && getActivity() != null) {
                        wiFireView.addHotspots(hotSpotsNearby, inRange.size() > 0);
                    }
                }
            };
            mainHandler.post(myRunnable);

            long endTime = System.currentTimeMillis();
            Log.d(TAG, "Took " + (endTime - startTime) + " ms");
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the flag is already set before
            // updateData can check it again.
            isTaskRunning = true;
        }

        @Override
        protected void onPostExecute(Void o) {
            super.onPostExecute(o);
            // Cleared on the main thread after doInBackground returns, so the next updateData can
            // start a new task.
            isTaskRunning = false;
        }
    }

    /**
     * Returns at most three cached hotspots that have a place ID, nearest first. Hotspots whose
     * formatted SSID is in App.hotSpotMap, or whose Util.distance is 5001 or more, are left out.
     * The list is empty without location permission, with location off, or when detached.
     */
    private synchronized ArrayList<HotSpot> getNearbyPlaces() {
        ArrayList<HotSpot> places = new ArrayList<>();

        if (PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_LOCATION) && Util.isLocationEnabled() &&
                getActivity() != null) {
            // Fetching the complete list of hotspots from the cache
            List<HotSpot> hotSpots = new ArrayList<>(HotspotCache.getInstance(mContext).getAllHotSpots());

            // Sorting the hotspots in ascending order of distance
            List<HotSpot> sortedHotSpots = HotSpot.distanceSort((ArrayList) hotSpots);

            // The sorted order means the first three hotspots that pass the filters are the three
            // nearest, and the loop stops once three are collected.
            for (HotSpot h : sortedHotSpots) {
                // Limiting the maximum number of results to 3
                if (places.size() < 3) {
                    // Excluding WiFi networks which are in range
                    if (!App.hotSpotMap.containsKey(Util.formatSsidText(h.getSsid()))) {
                        // Checking if the hotspot has a placeId, and has not been added already
                        if (h.getPlaceID() != null && !places.contains(h)) {
                            // Util.distance receives the first two values of the hotspot's getL()
                            // list; its result is compared with 5001 below.
                            double distance = Util.distance(h.getL().get(0).doubleValue(),
                                    h.getL().get(1).doubleValue());
                            // Adding only the hotspots closer than the maximum distance
                            if (distance < 5001) {
                                places.add(h);
                            }
                        }
                    }
                } else {
                    break;
                }
            }
        }
        return places;
    }


    /**
     * Does nothing until the UI exists and App reports both the scanner and the geo query
     * initialised; after that the loading spinner is swapped for wiFireView.
     */
    public void stateChange(QuadrantState quadrantState) {
        if (uiInitiated && App.scannerInitialized && App.geoQueryInitialized) {
            loading.setVisibility(View.GONE);
            wiFireView.setVisibility(View.VISIBLE);
            // Fetched from myNetworksDB on each call, so a network that was just shared is taken
            // into account.
            HashMap<String, HotSpot> sharedNetworkMap = myNetworksDB.getSharedNetworkMap();

            // If the connected network is in the shared map, the broadcast quadrant is replaced
            // with QUADRANT_1.
            if (sharedNetworkMap.containsKey(connectedSsid)) {
                quadrantState = QuadrantState.QUADRANT_1;
            }

            wiFireView.stateChange(App.wiFiState, quadrantState);
            // The favourite marker follows the same shared-map check as the quadrant override.
            wiFireView.setFavourite(sharedNetworkMap.containsKey(connectedSsid));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the list task and the place photo receiver update the view again.
        paused = false;
        // A scan is forced and the PRIME and WANI notifications are cancelled only when the
        // activity reports page 0.
        if (mainActivity != null && mainActivity.getCurrentPage() == 0) {
            WiFiScanService.setForceScan(true);
            NotificationUtils.cancelPrimeNotification(mContext);
            NotificationUtils.cancelWaniNotification(mContext);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // Forced scanning stops whenever the fragment pauses, whichever page was showing.
        WiFiScanService.setForceScan(false);
    }

    public void showChangeHotspotPasswordDialog() {
        try {
            // The access point is looked up by the SSID of the last attempted network.
            ScanResult attemptedConnectionScanResult = App.accessPointMap.get(currentUnverifiedNetworkTag);
            ChangeHotspotPasswordDialog dialog = ChangeHotspotPasswordDialog.newInstance(attemptedConnectionScanResult);
            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
            // show throws IllegalStateException when called after the activity has saved its
            // state; in that case the error is logged and the dialog skipped.
            dialog.show(fragmentManager, "Change Password Dialog");
        } catch (IllegalStateException e) {
            Log.e("Change password", "showChangeHotspotPasswordDialog threw IllegalStateException");
        }
    }

    /**
     * To be called on successful connection. Updates the state, asks for a rating on public networks
     * and tracks the connection success
     */
    private void connectionSuccess() {
        // Reopens the gate for new connection attempts and clears the finished attempt's tag and
        // error.
        mainActivity.updateable = true;
        currentUnverifiedNetworkTag = null;
        currentErrorMessage = null;

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The raw SSID from WifiInfo goes through Util.formatSsidText so it matches the keys of
        // App.hotSpotMap.
        final String currentSSID = Util.formatSsidText(wifiInfo.getSSID());

        // Ratings and reviews are requested only for networks in App.hotSpotMap; every success
        // still increments the connection counter.
        if (App.hotSpotMap.containsKey(currentSSID)) {
            // Don't have to ask for contribution
            mainActivity.askForRatingIfNeeded();
            // The user's rating arrives as "fetchedHotspotRating"; none yet arms the rating reminder.
            UserRatingReceiver.setKey(App.hotSpotKeyMap.get(currentSSID), mContext);
            FirebaseHelper.getUserRatingAndReview(App.hotSpotKeyMap.get(currentSSID));
        }
        FirebaseHelper.incrementConnectionCounter();

        // Re-applies the activity's current state so the screen reflects the new connection.
        mainActivity.changeState(mainActivity.getState());

        // Capability is looked up with the raw SSID; a null result becomes an empty string so the
        // analytics label never contains "null".
        String capability = WiFiUtils.getWifiCapability(wifiInfo.getSSID());
        if(capability == null) capability="";
        AnalyticsHelper.trackEvent("Engagement", "ENG: WiFire connection success", currentSSID + " - " + capability);
    }


    /** Methods to determine whether a particular network is public or not **/
    public boolean isNetworkPublic() {
        // Here "public" means Wi-Fi is connected, the SSID is known, and it is a key in
        // App.hotSpotMap; the isWiFiConnected check filters out a stale connectedSsid.
        return Util.isWiFiConnected() &&
                connectedSsid != null && App.hotSpotMap.containsKey(connectedSsid);
    }

    /**
     * Method to display a dialog asking the user to add a wifi network to their networks folder
     * @param wifiNetwork      ScanResult object corresponding to the hotspot
     * @param publicNetwork    boolean to check if a particular network is publicly accessible or not
     */
    public void addNetworkDialog(ScanResult wifiNetwork, boolean publicNetwork) {
        AddHotSpotDialogV2 dialog;
        try {
            // Must be called while attached, because the fragment manager comes from
            // getActivity(); an IllegalStateException from show is only logged.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            dialog = AddHotSpotDialogV2.newInstance(wifiNetwork, publicNetwork);
            dialog.setRetainInstance(true);     // To ensure the dialog doesn't disappear on orientation changes
            dialog.show(fragmentManager, "Dialog Fragment");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get a list of available WiFire accessible networks and the ones that are my networks, shared with me or favourite
     * @return ArrayList of available hotspots including the ones that are in My Networks, Shared with me or favourite
     */
    private synchronized ArrayList<HotSpot> getAvailableNetworks() {
        ArrayList<HotSpot> wiFireHotSpots = new ArrayList<>();
        // Once the database is closed, or while the fragment is detached, it reads nothing and
        // returns an empty list.
        if (myNetworksDB != null && myNetworksDB.isDBOpen() && getActivity() != null) {
            // Hotspot HashMaps are obtained from the DB every single time to ensure that they are absolutely up to date
            HashMap<String, HotSpot> favouriteHotSpots = myNetworksDB.getSharedNetworkMap();
            HashMap<String, HotSpot> myHotSpots = myNetworksDB.getMyNetworksMap();
            // Each scanned SSID is matched raw against three maps in priority order: own networks
            // first, then shared or favourite, then public. The connected network itself is left
            // out.
            for (ScanResult scanResult : App.getAvailableAccessPoints()) {
                String ssid = scanResult.SSID;
                // For example, with connectedSsid "Cafe", a scan result named "Cafe" is skipped
                // and one named "Library" is looked up.
                if(connectedSsid==null || !ssid.equals(connectedSsid)) {
                    if (myHotSpots.containsKey(ssid)) {
                        wiFireHotSpots.add(myHotSpots.get(ssid));
                    } else if (favouriteHotSpots.containsKey(ssid)) {
                        wiFireHotSpots.add(favouriteHotSpots.get(ssid));
                    } else if (App.hotSpotMap.containsKey(ssid)) {
                        wiFireHotSpots.add(App.hotSpotMap.get(ssid));
                    }
                }
            }
        }
        return wiFireHotSpots;
    }

    /**
     * Returns true only when the attempt was handed to WiFireMaster. It returns false when
     * detached, when the SSID is missing from App.accessPointMap, when a phone number is still
     * needed, or when an attempt is already running.
     */
    public boolean onHotspotClick(HotSpot hotSpot) {
        if (getActivity() == null) {
            return false;
        }

        ScanResult scanResult = App.accessPointMap.get(hotSpot.getSsid());
        if (scanResult == null) {
            Util.snackBar(mContext.getString(R.string.something_went_wrong), mainActivity, null);
            return false;
        }
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }
        // updateable acts as the lock for connection attempts: it stays false from here until
        // connectionListener reports success or failure.
        if (mainActivity.updateable) {
            if(!Util.isPhoneNumberAdded(mContext)) {
                Intent intent = new Intent(mContext, LoginActivity.class);
                intent.putExtra("onlyPhoneNumber", true);
                // Request code 901 is also used by onFailure for the same phone-number-only login.
                startActivityForResult(intent, 901);
                return false;
            }

            wiFireView.clearConnectivityErrors();

            // Recorded before connecting so failure handling can find this network's cached
            // hotspot and access point.
            currentUnverifiedNetworkTag = scanResult.SSID;
            currentErrorMessage = null;
            if (!WiFire.getInstance().isUserSet()) {
                Util.setSdkUser(mContext);
            }
            // onFailure clears initiatedConnection, and both callbacks set updateable back to
            // true, either through connectionSuccess or at the end of the failure path.
            MainActivity.initiatedConnection = true;
            mainActivity.updateable = false;

            try {
                WiFireMaster.connectToNetwork(mContext, hotSpot, scanResult, connectionListener);
            } catch (WiFireInitException e) {
                // Init errors go through the same onFailure path, so they also get a message,
                // reopen the gate and are tracked like any other failure.
                connectionListener.onFailure(new WiFireException (e.getMessage(), e.getErrorCode()));
            }
            return true;
        } else {
            //There is already a connection ongoing
            Util.snackBar(mContext.getString(R.string.error_connection_in_progress), mainActivity, null);
        }
        return false;
    }

    ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onSuccess() {
            // State is refreshed here and again at the end of connectionSuccess, after its
            // bookkeeping.
            mainActivity.changeState(mainActivity.getState());
            connectionSuccess();
        }

        @Override
        public void onFailure(WiFireException e) {
            // The SDK message is only a starting value; every case below replaces it, including
            // the default.
            currentErrorMessage = e.getMessage();
            MainActivity.initiatedConnection = false;
            switch (e.getErrorCode()){
                // If the SDK user can now be set, the error is shown so the user can tap again;
                // otherwise the phone-number login opens with request code 901.
                case ErrorCodes.USER_NOT_SET: {
                    currentErrorMessage = mContext.getString(R.string.something_went_wrong);
                    if (Util.setSdkUser(mContext)){
                        wiFireView.showConnectionError();
                        break;
                    }
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    intent.putExtra("onlyPhoneNumber", true);
                    startActivityForResult(intent, 901);
                    break;
                }
                //Problems in obtaining IP addresses
                case ErrorCodes.WIFI_DISABLED_DNS_FAILURE:
                case ErrorCodes.WIFI_DISABLED_DHCP_FAILURE:
                    currentErrorMessage = mContext.getString(R.string.connection_error_dhcp_dns);
                    break;
                case ErrorCodes.WIFI_DISABLED_AUTH_FAILURE:
                    currentErrorMessage = mContext.getString(R.string.connection_error_auth);
                    break;
                case ErrorCodes.WIFI_DISABLED_LOW_SIGNAL:
                    currentErrorMessage = mContext.getString(R.string.no_signal);
                    break;
                case ErrorCodes.WIFI_COULD_NOT_FETCH_EAP_PASSWORD:
                    currentErrorMessage = mContext.getString(R.string.connection_eap_password_error);
                    break;
                case ErrorCodes.WIFI_DISABLED_NO_INTERNET:
                    currentErrorMessage = mContext.getString(R.string.no_internet_access);
                    break;
                // Opens this app's system details page so the permission can be granted, and shows
                // a long toast naming the setting to change.
                case ErrorCodes.WIFI_CHANGE_PERMISSION_DENIED: {
                    currentErrorMessage = "Grant change Wi - Fi connectivity permission and tap to connect again";
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                    startActivity(intent);
                    Toast.makeText(mContext, "Select Permission manager and set \"Change Wi - Fi connectivity\" to Accept", Toast.LENGTH_LONG).show();
                    break;
                }
                // Any other terminal error
                default:
                    currentErrorMessage = mContext.getString(R.string.connection_failed);
                    break;
            }
            // Reopened for every error code, so the user can retry.
            mainActivity.updateable = true;

            // USER_NOT_SET has already shown an error or opened login above, so it skips the
            // password dialog, the error display and the tracking.
            if (e.getErrorCode() != ErrorCodes.USER_NOT_SET) {
                boolean eapNetwork = false;
                // Gets the hotspot credentials from the cache for analytics tracking
                String type = "";
                HotSpot hotSpot = HotspotCache.getInstance(mContext).getHotspot(currentUnverifiedNetworkTag);
                if (hotSpot != null && hotSpot.getType() != null) {
                    type = hotSpot.getType();
                }

                // The comparison ignores case, and a missing cached hotspot gives an empty type,
                // so such a network counts as non-EAP.
                if ("eap".equalsIgnoreCase(type)) {
                    eapNetwork = true;
                }
                // An auth failure is detected by comparing the message with the auth string, which
                // the switch sets only for WIFI_DISABLED_AUTH_FAILURE; for a non-EAP network this
                // offers a password change.
                if (currentErrorMessage.equals(App.mContext.getString(R.string.connection_error_auth)) && !eapNetwork) {
                    //It is an auth problem and not an EAP network
                    showChangeHotspotPasswordDialog();
                }
                // A null tag leaves the error hidden, but the failure is still tracked below.
                if (currentUnverifiedNetworkTag != null) {
                    wiFireView.showConnectionError();
                }

                AnalyticsHelper.trackEvent("Engagement", "ENG: WiFire connection failure", currentUnverifiedNetworkTag + " - " + type + " : " + currentErrorMessage);
            }
        }
    };

    /**
     * Handles "home_state_update": applies the broadcast QuadrantState, then refreshes the
     * connection data and the list.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (uiInitiated) {
                QuadrantState quadrantState = (QuadrantState) intent.getSerializableExtra("state");
                stateChange(quadrantState);
                updateData();
            }
        }
    };

    BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passes the broadcast WiFiState to the view together with the activity's current
            // state; skipped while the fragment is not added.
            WiFiState wiFiState = (WiFiState) intent.getSerializableExtra("state");
            if (isAdded()) {
                wiFireView.stateChange(wiFiState, mainActivity.getState());
            }
        }
    };

    BroadcastReceiver placeImageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Photos load only while the fragment is resumed and after initUI has run.
            if (!paused && uiInitiated) {
                String placeId = intent.getStringExtra("placeID");
                String url = intent.getStringExtra("url");
                if (mainActivity.currentHotSpot != null) {
                    // A photo is used only if its place ID matches the current hotspot's, so a
                    // late reply for an earlier place is dropped.
                    if (mainActivity.currentHotSpot.getPlaceID() != null && mainActivity.currentHotSpot.getPlaceID().equals(placeId)) {
                        // Setting the tag to check for correctness
                        wiFireView.getPlaceImageView().setTag(placeId);
                        // fit() sizes the image to the view's bounds and centerCrop fills them;
                        // the placeholder shows while loading and also on error.
                        Picasso.with(context).load(url).fit().centerCrop()
                                .placeholder(R.drawable.location_placeholder_small)
                                .error(R.drawable.location_placeholder_small)
                                .into(wiFireView.getPlaceImageView());
                    }
                }
            }
        }
    };

    public void finishedSpeedTest(double upload, double download) {
        // The key comes from App.hotSpotKeyMap for the current network name. saveSpeedtest
        // receives download before upload, the reverse of this method's parameter order.
        String hotspotKey = App.hotSpotKeyMap.get(WiFire.getInstance().getCurrentNetworkName());
        FirebaseHelper.saveSpeedtest(hotspotKey, download, upload);
        try {
            // The receiver is removed once results are saved; an IllegalArgumentException from
            // this call is logged.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(speedReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    BroadcastReceiver speedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 marks a missing speed extra; a cancelled result resets the UI and shows a network
            // error instead of speeds.
            double downloadSpeed = intent.getDoubleExtra("download", -1);
            double uploadSpeed = intent.getDoubleExtra("upload", -1);
            boolean cancelled = intent.getBooleanExtra("cancelled", false);

            if (cancelled) {
                wiFireView.resetSpeedTestUI();
                Util.snackBar("Oops! There was a network error", mainActivity, null);
            } else {
                wiFireView.setSpeedTestUI(downloadSpeed, uploadSpeed);
            }
        }
    };
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes the activity's state only while a connection attempt holds the gate and
            // Wi-Fi reports connected.
            if (!mainActivity.updateable && Util.isWiFiConnected()) {
                mainActivity.changeState(mainActivity.getState());
            }
        }
    };

    View.OnClickListener locationEnabler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Asks for the location permission first; once it is granted, a tap opens the
            // activity's enable-location dialog instead.
            if (!PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_LOCATION)) {
                PermissionsManager.requestPermission(PermissionsManager.PERMISSION_LOCATION, getActivity());
            } else {
                mainActivity.enableLocationDialog(false, true);
            }
        }
    };

    public View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // On a PRIME network with a PRIME user, the button logs the user out instead of
            // sharing.
            if (WiFireMaster.isPrimeNetwork(connectedSsid) && App.isUserPrime) {
                final ProgressDialog pd = new ProgressDialog(mContext);
                pd.setMessage("Logging you out of PRIME");
                pd.setCancelable(false);
                // The dialog cannot be cancelled, so the user waits until primeLogout calls back,
                // which dismisses it in both outcomes.
                pd.show();
                WiFireMaster.primeLogout(mContext, new OnCompletionListener() {
                    @Override
                    public void onComplete(WiFireException e) {
                        pd.dismiss();
                        if (e == null) {
                            Util.snackBar("You have been successfully logged out of PRIME", getActivity(), null);
                            WifiManager mgr = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            // After a successful logout, Wi-Fi is switched off and the network
                            // state is checked again.
                            mgr.setWifiEnabled(false);
                            App.checkNetworkState();
                        } else {
                            Util.snackBar("There was server error in logging you out\nPlease try again later", getActivity(), null);
                        }
                    }
                });
            } else {
                // The order of these branches matters: a public network takes precedence over the
                // user's own, and the user's own over one shared with them.
                if (isNetworkPublic()) {
                    // scenario 1 when card is displayed and its a public network
                    mainActivity.showNetworkShareDialog(App.hotSpotMap.get(connectedSsid), App.hotSpotKeyMap.get(connectedSsid), true);
                } else if (myNetworksDB.getMyNetworksMap().containsKey(connectedSsid)) {
                    // scenario 2 when card is displayed and its user's network hotspot
                    HotSpot myNetworksHotspot = myNetworksDB.getMyNetworksMap().get(connectedSsid);
                    // The key is taken from getAllMyNetworks() using the HotSpot object itself as
                    // the map key.
                    String myNetworksHotspotKey = myNetworksDB.getAllMyNetworks().get(myNetworksHotspot);
                    mainActivity.showNetworkShareDialog(myNetworksDB.getMyNetworksMap().get(connectedSsid), myNetworksHotspotKey, false);
                } else if (myNetworksDB.getSharedNetworkMap().containsKey(connectedSsid)) {
                    // scenario 3 when card is displayed and its shared with user's network
                    Util.startAddNetworkFlow(false, mContext, connectedSsid + " is a private network shared with you. Add it to My Networks to share it");
                } else {
                    // scenario 4 when card is displayed and its a private network
                    Util.startAddNetworkFlow(false, mContext, "Add " + "\"" + connectedSsid + "\"" + " to My Networks to share it");
                }

                // Adding Referral analytics here
                if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
                    // Tracked with the raw SSID from WifiInfo after any of the four share
                    // branches, but not after a PRIME logout.
                    String ssid = wifiManager.getConnectionInfo().getSSID();
                    if (ssid != null) {
                        AnalyticsHelper.trackEvent("Referral", "REF: Connected main screen share", ssid);
                    }
                }

            }
        }
    };

    public View.OnClickListener favouriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Location must be on before a favourite can change; the dialog is given a message
            // specific to favourites.
            if (!Util.isLocationEnabled()) {
                mainActivity.enableLocationDialog(false,
                        true, mContext.getString(R.string.favourite_error_location_disabled));
                return;
            }
            // Only networks in App.hotSpotMap can be favourited; a tap on any other connected SSID
            // does nothing.
            if (connectedSsid != null) {
                if (App.hotSpotMap.containsKey(connectedSsid)) {
                    boolean shared = false;
                    String fireBaseRef = App.hotSpotKeyMap.get(connectedSsid);
                    // A shared network can be stored under either a hotspots/ or a userNetworks/
                    // prefix, so both are checked; such a network cannot be toggled here.
                    if (myNetworksDB.isFavouriteNetworkAdded("hotspots/" + fireBaseRef, "sharedWithMe") || myNetworksDB.isFavouriteNetworkAdded("userNetworks/" + fireBaseRef, "sharedWithMe")) {
                        shared = true;
                    }
                    if (shared) {
                        Util.snackBar(connectedSsid + " was shared with you. You can delete it from the Profile tab", (Activity) mContext, null);
                    } else {
                        // Favourites are stored under the bare key. The view is flipped first,
                        // then the database and Firebase are updated to match.
                        boolean favourite = myNetworksDB.isFavouriteNetworkAdded(fireBaseRef, "favourite");
                        wiFireView.setFavourite(!favourite);
                        if (favourite) {
                            myNetworksDB.deleteFavouriteNetwork(fireBaseRef);
                            FirebaseHelper.deleteFavourite(fireBaseRef);
                            Util.snackBar(connectedSsid + " removed from favourites", (Activity) mContext, null);
                        } else {
                            myNetworksDB.addFavouriteNetwork(connectedSsid, App.hotSpotMap.get(connectedSsid).getPassword(), fireBaseRef, null, "favourite");
                            FirebaseHelper.addFavouriteForUser(App.hotSpotKeyMap.get(connectedSsid));
                            Util.snackBar(connectedSsid + " added to favourites", (Activity) mContext, null);
                        }
                        // Rebuilds the profile's networks card so it shows the change.
                        mainActivity.getProfileFragment().setUpMyNetworksCard();
                    }
                }
            }
        }
    };


    public View.OnClickListener speedTestClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Without a view there is nothing to update, so only an error snack bar is shown, and
            // only when an activity is present.
            if (getView() == null) {
                if (getActivity() != null) {
                    Util.snackBar(getActivity().getString(R.string.something_went_wrong), mainActivity, null);
                }
            } else {
                WiFireView parent = (WiFireView) getView().findViewById(R.id.wifire_view);
                // The button's tag picks the action: no tag starts a test, "stop" cancels it and
                // stops listening, and "reset" cancels and resets the UI. speedTestStartState runs
                // first whatever the tag.
                String tag = (String) view.getTag();
                parent.speedTestStartState();
                if (tag == null) {
                    SpeedTestRunner.runTest();
                    try {
                        LocalBroadcastManager receiver = LocalBroadcastManager.getInstance(mContext);
                        IntentFilter filter = new IntentFilter("broadcast_speedtest_complete");
                        // Registered only at this point; results arrive as
                        // "broadcast_speedtest_complete", and finishedSpeedTest removes the
                        // receiver.
                        receiver.registerReceiver(speedReceiver, filter);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                } else if (tag.equals("stop")) {
                    SpeedTestRunner.cancelAllRequests();
                    LocalBroadcastManager receiver = LocalBroadcastManager.getInstance(mContext);
                    receiver.unregisterReceiver(speedReceiver);
                    parent.resetSpeedTestUI();
                } else if (tag.equals("reset")) {
                    SpeedTestRunner.cancelAllRequests();
                    parent.resetSpeedTestUI();
                }
            }
        }
    };

    /**
     * placeID is fixed when the listener is created, but currentHotSpot is read at click time.
     */
    public View.OnClickListener placeDetailClickListener(final String placeID) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, PlaceDetailActivity.class)
                        .putExtra("placeID", placeID)
                        .putExtra("currentHotspot", mainActivity.currentHotSpot);
                startActivity(intent);
            }
        };
    }

    public View.OnClickListener addPlaceClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
                    Intent intent = intentBuilder.build(getActivity());
                    // Started on the activity, so the result for request code 905 goes to the
                    // activity's onActivityResult, not this fragment's; Play services errors are
                    // only logged.
                    getActivity().startActivityForResult(intent, 905);
                } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public void fetchPlaceImage(String placeID) {
        // Skipped on a PRIME network with a PRIME user; otherwise the placeholder is shown and
        // PlacePhotoService is asked for the place's details.
        if (!WiFireMaster.isPrimeNetwork(connectedSsid) || !App.isUserPrime) {
            if(uiInitiated && wiFireView != null){
                wiFireView.getPlaceImageView().setImageResource(R.drawable.location_placeholder_small);
                PlacePhotoService.getPlaceDetails(mContext, placeID, false);
            }
        }
    }

    public void handleWaniProgress(boolean showProgressDialog) {
        // Uses the view's own progress dialog and does nothing when detached or when the view or
        // its dialog is missing; hiding checks isShowing so dismiss runs only on a visible dialog.
        if (isAdded() && wiFireView != null && wiFireView.pd != null) {
            if (showProgressDialog) {
                wiFireView.pd.setMessage("TRAI login in progress");
                wiFireView.pd.setCancelable(false);
                wiFireView.pd.show();
            } else {
                if (wiFireView.pd.isShowing()) {
                    wiFireView.pd.dismiss();
                }
            }
        }
    }
}
