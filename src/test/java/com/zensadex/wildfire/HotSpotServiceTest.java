package com.zensadex.wildfire;

import android.location.Location;

import com.zensadex.wildfire.cache.HotspotKeyCache;
import com.zensadex.wildfire.services.LocationProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertNull;

/** The app's HotSpotService: the hotspots around each new location, from a GeoFire query on Firebase. */
public class HotSpotServiceTest extends HomeScreen {

    @Test
    public void aMoveBeforeTheFirstQueryIsReadyStopsWatchingThePlaceLeft() {
        hotspotInFirebase("h1", "Blue Tokai", "Blue Tokai Coffee", LAT, LNG);
        hotspotInFirebase("h2", "Station WiFi", "City Station", LAT + 0.1, LNG);
        LocationProvider provider = Robolectric.buildService(LocationProvider.class).create().get();

        // Two fixes, the second before the query for the first is ready.
        provider.onLocationChanged(fix(LAT, LNG));
        provider.onLocationChanged(fix(LAT + 0.1, LNG));

        LoggedInUser.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HotspotKeyCache.getInstance().get("h2") != null;
            }
        });

        // A hotspot added later where the user was is no longer fetched.
        hotspotInFirebase("h3", "Library WiFi", "City Library", LAT + 0.0005, LNG);
        assertNull(HotspotKeyCache.getInstance().get("h3"));
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
