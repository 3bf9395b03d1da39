/*
 * Feeds scan results to the app as the system would. `scanned()` sets them on the shadow
 * WifiManager, broadcasts SCAN_RESULTS_AVAILABLE_ACTION, runs the main looper and waits until
 * `HotspotMappingTask.isRunning` goes false. The test seeds HotspotCache with three known networks
 * and App.hotSpotMap with an entry not in the cache, then checks both App maps after a single
 * scan.
 */
package com.zensadex.wildfire.utils;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.LoggedInUser;
import com.zensadex.wildfire.cache.HotspotCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A Wi-Fi scan reaching WiFiScanReceiver is mapped by HotspotMappingTask: every named network goes to
 * App.accessPointMap, the known hotspots heard above -80 dBm to App.hotSpotMap.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotMappingTaskTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before any scan, as Android ties access to scan
        // results to location permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void scanIsMappedToTheKnownHotspotsHeardWell() throws Exception {
        // Only "Cafe" is kept in a variable, so the map entry can be checked to be this very
        // object.
        HotSpot cafe = hotspot("Cafe");
        HotspotCache.getInstance(app).add("Cafe", cafe);
        HotspotCache.getInstance(app).add("Far Cafe", hotspot("Far Cafe"));
        HotspotCache.getInstance(app).add("Mall", hotspot("Mall"));
        // "Gone" is neither cached nor scanned; its absence afterwards shows the map is rebuilt by
        // the scan, not added to.
        App.hotSpotMap.put("Gone", hotspot("Gone"));

        // Traced against the -80 dBm cut: "Cafe" at -60 passes; "Far Cafe" at -85 fails. "Mall" is
        // heard twice and kept because its -50 reading passes. "HomeNet" at -40 is loud but not
        // cached, so it goes only to accessPointMap. The empty name at -30 goes to neither map.
        scanned(scan("Cafe", -60), scan("Far Cafe", -85), scan("Mall", -90), scan("Mall", -50),
                scan("HomeNet", -40), scan("", -30));

        assertEquals(new HashSet<>(Arrays.asList("Cafe", "Mall")), App.hotSpotMap.keySet());
        // assertSame requires the cached instance itself, not an equal copy.
        assertSame(cafe, App.hotSpotMap.get("Cafe"));
        assertEquals(new HashSet<>(Arrays.asList("Cafe", "Far Cafe", "Mall", "HomeNet")), App.accessPointMap.keySet());
    }

    private void scanned(ScanResult... results) throws Exception {
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(results));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowLooper.idleMainLooper();
        // The broadcast must have been handled by the time the looper is idle.
        assertTrue(App.scannerInitialized);
        // The mapping runs off the main looper, so the test polls until isRunning is false before
        // reading the maps.
        LoggedInUser.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !HotspotMappingTask.isRunning;
            }
        });
    }

    private static HotSpot hotspot(String ssid) {
        HotSpot hotSpot = new HotSpot();
        hotSpot.setSsid(ssid);
        return hotSpot;
    }

    private static ScanResult scan(String ssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // The last BSSID digit is |hashCode + level| % 10, a value from 0 to 9, so readings of one
        // name at two levels usually get different BSSIDs, though two can collide.
        result.BSSID = "02:00:00:00:00:0" + Math.abs(ssid.hashCode() + level) % 10;
        result.capabilities = "[ESS]";
        result.level = level;
        return result;
    }
}
