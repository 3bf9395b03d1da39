/*
 * Exercises hotspot sync in three ways. A HotSpotService started with a sync radius follows
 * GeoFire locations under WiFireStore.hotspotsRef and fills SingleHotSpotCache.
 * WiFireStore.addHotspot stores a network in the static hotspots map and broadcasts WIFI_IN_RANGE.
 * WiFireMaster.getHotspotsInGeoRadius reports through its listener. tearDown clears the static map
 * so entries do not carry between tests.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.zensadex.wifire.cache.SingleHotSpotCache;
import com.zensadex.wifire.interfaces.HotSpotListener;
import com.zensadex.wildfire.LoggedInUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's hotspot sync: the service's geo query, the in-range store and the radius lookup. */
@RunWith(RobolectricTestRunner.class)
public class HotspotSyncTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        WiFireStore.hotspots.clear();
    }

    /**
     * Writes the GeoFire location under the key first and then the ssid child of the same key, so
     * one database node holds both the geo fields and the name.
     */
    private void placeHotspot(String key, String ssid, double lat, double lng) {
        new GeoFire(WiFireStore.hotspotsRef).setLocation(key, new GeoLocation(lat, lng));
        WiFireStore.hotspotsRef.child(key).child("ssid").setValue(ssid);
    }

    @Test
    public void serviceStopsFollowingHotspotsOnceDestroyed() {
        LoggedInUser.logIn();
        LoggedInUser.standAt(12.9716, 77.5946);
        // Passes a sync radius of 1500 as an intent extra, then runs create and startCommand with
        // flags 0 and start id 1; idling the looper lets the start-up work run.
        ServiceController<HotSpotService> service = Robolectric.buildService(HotSpotService.class,
                new Intent(context, HotSpotService.class).putExtra(HotSpotService.EXTRA_SYNC_RADIUS, 1500)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // The cafe is 0.0004 degrees off in both latitude and longitude from the standing point,
        // about 44 m by 43 m or roughly 60 m, well inside the 1500 radius; waitUntil blocks until
        // the cache holds it, which shows the query is live.
        placeHotspot("-Ksync-cafe", "SyncCafe", 12.9720, 77.5950);
        LoggedInUser.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SingleHotSpotCache.getInstance(context).get("-Ksync-cafe") != null;
            }
        });

        // The bakery is placed after destroy and is even closer, about 30 m, so its absence from
        // the cache shows the service stopped following, not that it was out of range.
        service.destroy();
        placeHotspot("-Ksync-bakery", "SyncBakery", 12.9718, 77.5948);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(SingleHotSpotCache.getInstance(context).get("-Ksync-bakery"));
    }

    @Test
    public void hotspotAddedWithoutACacheSourceIsReportedInRange() {
        // Sync is a static flag and is switched on before the add; the null third argument is the
        // cache source the test name refers to.
        WiFire.isSyncEnabled = true;
        WiFiNetwork network = new WiFiNetwork();
        network.setSsid("SyncLibrary");

        WiFireStore.addHotspot(context, network, null);

        // The map is keyed by SSID, and assertEquals checks that the network given is the one
        // stored.
        assertEquals(network, WiFireStore.hotspots.get("SyncLibrary"));
        boolean broadcast = false;
        // Scans every broadcast sent so far; the |= keeps the flag true once any intent carries
        // the in-range action.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            broadcast |= "com.zensadex.wifire.WIFI_IN_RANGE".equals(intent.getAction());
        assertTrue(broadcast);
    }

    @Test
    public void radiusLookupWithNoHotspotsNearbyGivesAnEmptyList() {
        final List<List<WiFireHotspot>> results = new ArrayList<>();
        // Nothing is placed in this test, so the lookup has no hotspots to find; the listener must
        // still be called once, with an empty list rather than none.
        WiFireMaster.getHotspotsInGeoRadius(-33.8688, 151.2093, new HotSpotListener() {
            @Override
            public void onScanComplete(ArrayList<WiFireHotspot> hotspots) {
                results.add(hotspots);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        assertTrue(results.get(0).isEmpty());
    }
}
