package com.zensadex.wildfire;

import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.zensadex.wifire.UserSession;
import com.zensadex.wifire.WiFiStateService;
import com.zensadex.wifire.WiFire;
import com.zensadex.wifire.WiFireReceiver;
import com.zensadex.wifire.WiFireStore;
import com.zensadex.wifire.WifiConnector;
import com.zensadex.wifire.cache.MultiHotSpotCache;
import com.zensadex.wildfire.cache.HotspotCache;
import com.zensadex.wildfire.cache.HotspotKeyCache;
import com.zensadex.wildfire.cache.WaniHotspotsCache;
import com.zensadex.wildfire.fragments.HomeFragment;
import com.zensadex.wildfire.receivers.UserRatingReceiver;
import com.zensadex.wildfire.receivers.WiFiReceiver;
import com.zensadex.wildfire.services.LocationProvider;
import com.zensadex.wildfire.services.WiFiScanService;
import com.zensadex.wildfire.utils.FirebaseHelper;
import com.zensadex.wildfire.utils.HotspotMappingTask;

import org.robolectric.util.ReflectionHelpers;

import io.branch.referral.Branch;

import servers.CaptivePortalServer;
import servers.StandInServers;

/**
 * Robolectric creates this in place of {@link App} in every test (it looks for "Test" + the manifest's application
 * class), so the server stand-ins run and the code reads their addresses before any class keeps one. Robolectric
 * keeps static state from test to test, but each test is a new process to the app: what the app, the SDK and the
 * support library keep in statics starts over before App.onCreate, and the captive portal asks for its login again.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        StandInServers.start();
        CaptivePortalServer.logout();
        FirebaseApp.clearInstancesForTest();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(WiFire.class, "instance", null);
        ReflectionHelpers.setStaticField(WiFire.class, "store", null);
        ReflectionHelpers.setStaticField(WiFire.class, "connectionListener", null);
        ReflectionHelpers.setStaticField(WiFireStore.class, "prefs", null);
        ReflectionHelpers.setStaticField(WiFireStore.class, "loginConfig", null);
        ReflectionHelpers.setStaticField(WifiConnector.class, "wifiManager", null);
        ReflectionHelpers.setStaticField(WiFireReceiver.class, "lastProbeResult", null);
        ReflectionHelpers.setStaticField(WiFiReceiver.class, "mWifiManager", null);
        ReflectionHelpers.setStaticField(WiFiStateService.class, "running", false);
        ReflectionHelpers.setStaticField(WiFiStateService.class, "retryCount", 0);
        ReflectionHelpers.setStaticField(UserSession.class, "cachedPassword", null);
        ReflectionHelpers.setStaticField(UserSession.class, "radiusUserId", -1L);
        ReflectionHelpers.setStaticField(UserSession.class, "passwordListener", null);
        ReflectionHelpers.setStaticField(MultiHotSpotCache.class, "instance", null);
        ReflectionHelpers.setStaticField(Branch.class, "instance", null);
        ReflectionHelpers.setStaticField(UserRatingReceiver.class, "key", null);
        ReflectionHelpers.setStaticField(UserRatingReceiver.class, "rating", -1f);
        for (String list : new String[]{"addedHotspots", "earnedBadges", "favouriteNetworks", "myNetworks", "sharedExpiries", "sharedNetworks"})
            ReflectionHelpers.setStaticField(FirebaseHelper.class, list, null);
        hotSpotMap.clear();
        accessPointMap.clear();
        hotSpotKeyMap.clear();
        scannerInitialized = false;
        geoQueryInitialized = false;
        isUserPrime = false;
        ReflectionHelpers.setStaticField(HotspotCache.class, "instance", null);
        ReflectionHelpers.setStaticField(HotspotKeyCache.class, "instance", null);
        ReflectionHelpers.setStaticField(WaniHotspotsCache.class, "instance", null);
        HotspotMappingTask.isRunning = false;
        HomeFragment.isTaskRunning = false;
        WiFiScanService.firstScanComplete = false;
        LocationProvider.mCurrentLocation = null;
        LocationProvider.isLocationFromGeoIP = false;
        com.zensadex.wifire.services.LocationProvider.lastLocation = null;
        MainActivity.isInForeground = false;
        super.onCreate();
    }
}
