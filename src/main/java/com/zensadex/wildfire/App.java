/*
 * Holds process-wide state for the app as static fields: Firebase database references, SSID-keyed
 * maps of visible access points and known hotspots, the current Wi-Fi state and a background flag.
 * onCreate sets up the SDKs, the database references and mContext, and the static methods here
 * depend on those being set. Scan results enter through setAvailableAccessPoints, which hands them
 * to a mapping task. Hotspots reach hotSpotMap through addHotSpots and leave through
 * removeHotSpots, and each change is announced by a local "stateChanged" broadcast.
 * postNotification waits two minutes and then checks that the app is in the background and the
 * hotspot is still visible before it notifies; the lifecycle callbacks below keep that background
 * flag.
 */
package com.zensadex.wildfire;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import com.android.volley.VolleyLog;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zensadex.wifire.WiFire;
import com.zensadex.wifire.WiFireMaster;
import com.zensadex.wifire.enums.WiFiState;
import com.zensadex.wifire.interfaces.NetworkStateListener;
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.cache.HotspotCache;
import com.zensadex.wildfire.cache.HotspotKeyCache;
import com.zensadex.wildfire.receivers.UserRatingReceiver;
import com.zensadex.wildfire.services.PlacePhotoService;
import com.zensadex.wildfire.utils.AnalyticsHelper;
import com.zensadex.wildfire.utils.FirebaseHelper;
import com.zensadex.wildfire.utils.HotspotMappingTask;
import com.zensadex.wildfire.utils.NotificationUtils;
import com.zensadex.wildfire.utils.Util;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A custom Application class that creates Singletons
 */
public class App extends MultiDexApplication {

    static {
        // Runs once when the class is loaded, before onCreate, so vector drawables referenced from
        // resources can be inflated through the compat library.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Delay before a queued notification check runs: 1000 × 60 × 2 = 120000 ms, which is two
     * minutes.
     */
    private static final int NOTIFICATION_DELAY_TIME = 1000 * 60 * 2;
    /**
     * Grace period after an activity pauses before the app counts as backgrounded: 5000 ms. Moving
     * to another activity resumes it well within this time, so such a move never sets
     * wasInBackground.
     */
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 1000 * 5;
    public static FirebaseAuth mAuth;
    /**
     * Last state passed to setWiFiState. It stays WIFI_LOCAL until something, such as
     * checkNetworkState, reports a state.
     */
    public static WiFiState wiFiState = WiFiState.WIFI_LOCAL;
    /**
     * Hotspots known to the app, keyed by SSID. Adding a hotspot whose SSID is already present
     * replaces the older one.
     */
    public static HashMap<String, HotSpot> hotSpotMap = new HashMap<>();
    /**
     * Visible access points keyed by SSID, which is how addHotSpots and postNotification look them
     * up. getAvailableAccessPoints returns the values sorted.
     */
    public static HashMap<String, ScanResult> accessPointMap = new HashMap<>();
    /**
     * Maps an SSID to its Firebase key. addHotSpots fills it only when it is given a non-null key.
     */
    public static HashMap<String, String> hotSpotKeyMap = new HashMap<>();
    public static HashMap<String, String> lastOpenHotspot = new HashMap<>();
    public static DatabaseReference wildFireBase;
    public static DatabaseReference hotSpotBase;
    public static DatabaseReference userNetworks;
    public static DatabaseReference sessionBase;
    static DatabaseReference userLogs;
    public static DatabaseReference privateHotspotBase;
    public static Context mContext;
    public static WifiInfo currentNetwork;
    /**
     * Group 1 captures the digits that follow at least one whitespace character.
     */
    public static String smsOTPRegex = "\\s+(\\d+)"; // try to extract first occurred number in a string
    public static boolean scannerInitialized = false;
    public static boolean geoQueryInitialized = false;
    public static boolean isUserPrime = false;
    static SharedPreferences notificationPreferences;
    /**
     * Starts true, so the app counts as backgrounded until the first activity resumes. The timer
     * scheduled in onActivityPaused sets it back to true.
     */
    public static boolean wasInBackground = true;
    private static Tracker mTracker;
    /**
     * Timer and task created by the latest onActivityPaused. onActivityResumed cancels both, so a
     * quick activity switch never flips wasInBackground.
     */
    private static TimerTask activityTransitionTimerTask = null;
    private static Timer activityTransitionTimer = null;

    public void onCreate() {
        super.onCreate();

        // Assigned first because the static methods of this class, such as setWiFiState and
        // addHotSpots, read mContext.
        mContext = this;

        FirebaseApp.initializeApp(App.this);

        // Offline persistence must be enabled before the database instance is used in any other
        // way, so this call has to stay ahead of getReference below.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        mAuth = FirebaseAuth.getInstance();

        Branch.getAutoInstance(this);

        FacebookSdk.sdkInitialize(getApplicationContext());

        // Holds "last_notification_group", written by recordNotificationSSIDs and read by
        // postNotification, and "last_notification_ssid", read by removeHotSpots.
        notificationPreferences = mContext.getSharedPreferences("notification_data", MODE_PRIVATE);

        VolleyLog.DEBUG = false;

        wildFireBase = FirebaseDatabase.getInstance().getReference();
        hotSpotBase = wildFireBase.child("hotspots");
        sessionBase = wildFireBase.child("sessions");
        userLogs = wildFireBase.child("user_logs");
        privateHotspotBase = wildFireBase.child("privateHotspots");
        userNetworks = wildFireBase.child("userNetworks");

        // Keeps the hotspots node cached and updated locally even while no listener is attached to
        // it.
        hotSpotBase.keepSynced(true);

        AnalyticsHelper.setUserId();

        // Installs the callbacks that maintain wasInBackground, which postNotification checks
        // before it notifies.
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        // The user's rating of a hotspot just connected to, fetched by FirebaseHelper.getUserRatingAndReview.
        registerReceiver(new UserRatingReceiver(), new IntentFilter("fetchedHotspotRating"));

        String WIFIRE_API_KEY = mContext.getString(R.string.wifire_sdk_key);
        WiFire.initialise(getApplicationContext(), WIFIRE_API_KEY);
        FirebaseMessaging.getInstance().subscribeToTopic("allDevices");
        FirebaseMessaging.getInstance().subscribeToTopic("allAndroidDevices");

        FirebaseHelper.setUpPrimeSync();
    }

    /**
     * Stores the state and announces it with a local "wifiNetworkState" broadcast that carries the
     * enum as the serializable extra "state". It reads mContext, so it only works after onCreate
     * has run.
     */
    public static void setWiFiState(WiFiState networkState) {
        wiFiState = networkState;
        Log.d("wifiStateChanged", networkState.name());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("wifiNetworkState").putExtra("state", networkState));
    }

    public static List<ScanResult> getAvailableAccessPoints() {
        // Copies the map values into a new list so the sort leaves the map untouched.
        List<ScanResult> availableAccessPoints = new ArrayList<>(accessPointMap.values());
        return WiFiUtils.sortBySignal(availableAccessPoints);
    }


    /**
     * Marks the scanner as initialized and maps the scan results to hotspots, unless a mapping task is already running
     *
     * @param availableAccessPoints List of all scan Results
     */
    public static void setAvailableAccessPoints(List<ScanResult> availableAccessPoints) {
        scannerInitialized = true;
        // While a mapping task is running, the list from this call is dropped rather than queued.
        // scannerInitialized is set either way.
        if (!HotspotMappingTask.isRunning)
            new HotspotMappingTask().startTask(mContext, availableAccessPoints);
    }

    /**
     * Multidex initialisation
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so the secondary dex files are installed before
        // any of the library calls made there.
        MultiDex.install(this);
    }

    /**
     * Return a list of hotspots available
     *
     * @return ArrayList<HotSpot>
     */
    public static ArrayList<HotSpot> getAvailableHotSpots() {
        // Copies the values so that HotSpot.distanceSort works on a list separate from the map.
        ArrayList<HotSpot> hotSpots = new ArrayList<>(hotSpotMap.values());
        return HotSpot.distanceSort(hotSpots);
    }

    /**
     * Add to current hotspots dictionary
     *
     * @param hotspot HotSpot
     * @param key     Firebase Key as String
     */
    public static void addHotSpots(HotSpot hotspot, String key) {
        // With a null key the hotspot only goes into hotSpotMap and HotspotCache, and the key
        // caches and the BSSID fill below are skipped.
        if (key != null) {
            // The "pre_seeded" key also becomes the place ID. postNotification uses that ID to
            // route these hotspots through NotificationUtils instead of PlacePhotoService.
            if (key.equals("pre_seeded")) {
                hotspot.setPlaceID("pre_seeded");
            } else if (hotspot.getBssid() == null) {
                // A hotspot stored without a BSSID takes it from the visible access point with the
                // same SSID. The BSSID is then written back to Firebase under the hotspot's key.
                // If that SSID is not visible, or its BSSID is null, nothing changes.
                ScanResult scanResult = accessPointMap.get(hotspot.getSsid());
                if (scanResult != null) {
                    String bssid = scanResult.BSSID;
                    if (bssid != null) {
                        hotspot.setBssid(bssid);
                        FirebaseHelper.updateHotSpotBssid(key, bssid);
                    }
                }
            }

            HotspotKeyCache.getInstance().put(key, hotspot);
            if (hotSpotKeyMap != null)
                hotSpotKeyMap.put(hotspot.getSsid(), key);
        }

        // Because the map is keyed by SSID, a second hotspot with the same SSID replaces the
        // first. The broadcast is sent on every call, replacements included.
        hotSpotMap.put(hotspot.getSsid(), hotspot);
        HotspotCache.getInstance(mContext).add(hotspot.getSsid(), hotspot);
        sendStateChangeBroadcast();
        Log.d("Added hotspot", hotspot.getSsid());
    }

    /**
     * Remove hotspot if already in the dictionary
     *
     * @param hotspot HotSpot
     */
    public static void removeHotSpots(HotSpot hotspot) {
        // Removal goes by SSID alone, so any stored hotspot with that SSID is removed. An SSID
        // that is not in the map sends no broadcast and leaves notifications alone.
        if (hotSpotMap.containsKey(hotspot.getSsid())) {
            hotSpotMap.remove(hotspot.getSsid());
            Log.d("Removed hotspot", hotspot.getSsid());
            sendStateChangeBroadcast();

            // The default " " matches no ordinary SSID, so with nothing stored the notification
            // stays. It is cancelled only when the removed SSID is the one last notified.
            String lastNotificationSsid = notificationPreferences.getString("last_notification_ssid", " ");
            if (lastNotificationSsid.equals(hotspot.getSsid()))
                NotificationUtils.cancelHotspotNotification(mContext);
        }
    }

    /**
     * Send a local broadcast that the hotspot state has changed
     */
    public static void sendStateChangeBroadcast() {
        Intent intent = new Intent("stateChanged");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Synchronized so that concurrent first calls create only one tracker from the global_tracker
     * configuration. Later calls return that same tracker.
     */
    public static synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    /**
     * Post notifications if basic conditions are met
     *
     * @param ssid Nearest SSID
     */
    public static void postNotification(final String ssid) {
        // A null SSID is dropped at once. Otherwise nothing is decided now, because every
        // condition is checked only when the delayed task runs.
        if (ssid == null) {
            return;
        }

        Runnable notificationTask = new Runnable() {
            @Override
            public void run() {
                // Space-separated SSIDs written by recordNotificationSSIDs; contains() matches a
                // whole entry, between spaces.
                String lastNotificationSSIDs = notificationPreferences.getString("last_notification_group", " ");

                // Padding both sides with spaces matches whole entries only. With a stored group
                // of "Cafe Lib ", the padded string " Cafe Lib " contains " Cafe " but not " Caf
                // ", and the default " " matches no SSID. Every condition must hold: the app is
                // backgrounded, the network is not known, the SSID was not in the last group,
                // notifications are enabled, a user is logged in, the SSID is still visible and
                // mapped to a hotspot with a place ID, and Wi-Fi is not connected.
                if (wasInBackground
                        && !WiFiUtils.isKnownNetwork(ssid)
                        && !(" " + lastNotificationSSIDs).contains(" " + ssid + " ")
                        && Util.isNotificationEnabled()
                        && Util.isUserLoggedIn()
                        && accessPointMap.containsKey(ssid)
                        && hotSpotMap.containsKey(ssid)
                        && hotSpotMap.get(ssid).getPlaceID() != null
                        && !Util.isWiFiConnected()) {

                    HotSpot hotSpot = hotSpotMap.get(ssid);
                    boolean showPrime = false;
                    // The prime form is shown only when both the network and the user are prime.
                    if (WiFireMaster.isPrimeNetwork(ssid) && isUserPrime)
                        showPrime = true;

                    // Pre-seeded and prime hotspots get a notification built directly; all others
                    // go through PlacePhotoService.
                    if (hotSpot.getPlaceID().equals("pre_seeded") || showPrime) {
                        NotificationUtils.createConnectionNotification(mContext, ssid, hotSpot, showPrime);
                    } else
                        PlacePhotoService.showConnectionNotification(mContext, hotSpot);
                }
            }
        };

        // Posts to the main looper, so the checks run on the UI thread two minutes after the call,
        // whatever thread made the call.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(notificationTask, NOTIFICATION_DELAY_TIME);
    }

    Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Cancelling the pending task means a pause followed by a resume within five seconds
            // never counts as going to the background.
            if (activityTransitionTimerTask != null)
                activityTransitionTimerTask.cancel();

            if (activityTransitionTimer != null)
                activityTransitionTimer.cancel();

            //if was_in_background means that last activity cycle was paused and now resumed.
            if (wasInBackground) {
                wasInBackground = false; //Set it inBg is false now as app resumed.
                if (Util.getUserId() != null) {

                }
            }

        }

        @Override
        public void onActivityPaused(Activity activity) {
            //Will be called when activity goes to background
            activityTransitionTimerTask = new TimerTask() {
                public void run() {
                    //Means has gone in background
                    wasInBackground = true;
                }
            };

            // Each pause creates a new Timer, and its task runs on that timer's own thread after
            // MAX_ACTIVITY_TRANSITION_TIME_MS.
            activityTransitionTimer = new Timer();
            activityTransitionTimer.schedule(activityTransitionTimerTask,
                    MAX_ACTIVITY_TRANSITION_TIME_MS);
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    /**
     * Runs on a new thread and returns at once. It writes the visible SSIDs that are also known
     * hotspots into one string, each followed by a space, in the order getAvailableAccessPoints
     * returns them. postNotification skips any SSID found in this group.
     */
    public static void recordNotificationSSIDs() {
        new Thread(new Runnable() {
            @SuppressLint("CommitPrefEdits")
            @Override
            public void run() {
                StringBuilder availableHotSpots = new StringBuilder();
                List<ScanResult> visibleHotspots = App.getAvailableAccessPoints();
                for (ScanResult result : visibleHotspots) {
                    // Each SSID is passed through Util.formatSsidText before it is looked up in
                    // hotSpotMap.
                    String ssid = Util.formatSsidText(result.SSID);
                    if (hotSpotMap.containsKey(ssid)) {
                        availableHotSpots.append(ssid);
                        availableHotSpots.append(" ");
                    }
                }
                notificationPreferences.edit().remove("last_notification_group");
                // commit writes synchronously, which does not block the UI here because this code
                // runs on its own thread.
                notificationPreferences.edit().putString("last_notification_group", availableHotSpots.toString()).commit();
            }
        }).start();
    }


    /**
     * Sets the state to checking and updates it with the current network state reported by WiFire
     */
    public static void checkNetworkState() {
        // CHECKING_CONNECTIVITY is broadcast first, and listeners see it until the WiFire callback
        // delivers the real state through setWiFiState.
        setWiFiState(WiFiState.CHECKING_CONNECTIVITY);
        WiFire.getInstance().getCurrentState(new NetworkStateListener() {
            @Override
            public void onResult(WiFiState state) {
                setWiFiState(state);
            }
        });
    }
}
