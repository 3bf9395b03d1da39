/*
 * Stores hotspots with App.addHotSpots, each under its own key. It reads them back through
 * HotspotCache.getInstance and moves LocationProvider.mCurrentLocation between reads.
 */
package com.zensadex.wildfire.cache;

import android.location.Location;

import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.services.LocationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** Hotspots known under one SSID in several places: the one nearest the device is picked. */
@RunWith(RobolectricTestRunner.class)
public class HotspotCacheTest {

    @Test
    public void nearestHotspotForTheSsidIsPicked() {
        App.addHotSpots(hotSpot("place-mg-road", 12.9756, 77.6050), "-Kmg");
        App.addHotSpots(hotSpot("place-airport", 13.1986, 77.7066), "-Kair");
        App.addHotSpots(hotSpot("place-koramangala", 12.9352, 77.6245), "-Kkor");

        // From (13.19, 77.70) the airport point is about 1 km away and the other two are more than
        // 20 km away, so the airport wins.
        LocationProvider.mCurrentLocation = at(13.1900, 77.7000);
        assertEquals("place-airport", HotspotCache.getInstance(RuntimeEnvironment.getApplication()).getHotspot("CityFreeWiFi").getPlaceID());
        // From (12.936, 77.62) Koramangala is about 0.5 km away and MG Road about 4.6 km, so
        // Koramangala wins.
        LocationProvider.mCurrentLocation = at(12.9360, 77.6200);
        assertEquals("place-koramangala", HotspotCache.getInstance(RuntimeEnvironment.getApplication()).getHotspot("CityFreeWiFi").getPlaceID());
    }

    @Test
    public void placeAddedAgainWithItsTagIsKeptOnce() {
        HotSpot untagged = hotSpot("place-mg-road", 12.9756, 77.6050);
        untagged.setTag(null);
        App.addHotSpots(untagged, "-Kmg");
        // Same place and key as above, now with the tag "public"; the cache must still hold one
        // entry.
        App.addHotSpots(hotSpot("place-mg-road", 12.9756, 77.6050), "-Kmg");

        assertEquals(1, HotspotCache.getInstance(RuntimeEnvironment.getApplication()).getAllHotSpots().size());
    }

    private static HotSpot hotSpot(String placeId, double lat, double lng) {
        HotSpot hotSpot = new HotSpot();
        hotSpot.setSsid("CityFreeWiFi");
        // The BSSID ends in the place ID's length, so place-mg-road and place-airport (13
        // characters each) share aa:bb:cc:00:00:013, and place-koramangala gets
        // aa:bb:cc:00:00:017.
        hotSpot.setBssid("aa:bb:cc:00:00:0" + placeId.length());
        hotSpot.setPlaceID(placeId);
        hotSpot.setTag("public");
        hotSpot.setL(Arrays.asList(lat, lng));
        return hotSpot;
    }

    private static Location at(double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }
}
