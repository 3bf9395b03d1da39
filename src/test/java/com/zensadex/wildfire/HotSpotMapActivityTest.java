/*
 * Robolectric tests of HotSpotMapActivity: its pins, the place sheet a tapped pin opens, the
 * location snackbar, clustering and the hotspot popup. setUp places the hotspot "hs1" at the same
 * point as LocationProvider's current location and registers its place with the Places GeoData API
 * under the hotspot's placeID, so the sheet can show the place's name and phone. Tests wait
 * through LoggedInUser.waitUntil; waitForPins reads the map fragment's private map and its marker
 * list by reflection, and tap sends a down and an up at the centre of the map view, where the
 * tests expect the pin.
 */
package com.zensadex.wildfire;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.core.GeoHash;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.dialogFragments.MapHotSpotPopup;
import com.zensadex.wildfire.services.LocationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HotSpotMapActivityTest {

    @Before
    public void setUp() {
        Location here = new Location("gps");
        here.setLatitude(12.9716);
        here.setLongitude(77.5946);
        // Set directly on LocationProvider's static field, at the hotspot's own coordinates.
        LocationProvider.mCurrentLocation = here;
        HotSpot hotSpot = new HotSpot();
        hotSpot.setSsid("Cafe Free WiFi");
        hotSpot.setPlaceID("place-cafe");
        // l holds [lat, lng] and g its geohash, the two fields GeoFire stores, so a GeoFire query
        // finds this hotspot as if setLocation had written it.
        hotSpot.setL(Arrays.asList(12.9716, 77.5946));
        hotSpot.setG(new GeoHash(new GeoLocation(12.9716, 77.5946)).getGeoHashString());
        App.hotSpotBase.child("hs1").setValue(hotSpot);
        // Registered under the same ID as the hotspot's placeID, so a lookup of that place
        // resolves to this name and phone.
        Places.GeoDataApi.register(new Place("place-cafe", "Corner Cafe", "1 MG Road, Bengaluru", "+91 80 1234 5678",
                null, new LatLng(12.9716, 77.5946)), null);
    }

    @Test
    public void tappingAPinOpensThePlaceSheet() {
        // setup runs create through resume and makes the activity visible.
        HotSpotMapActivity activity = Robolectric.buildActivity(HotSpotMapActivity.class).setup().get();
        waitForPins(activity);
        // Location permission is not granted: the snackbar asks for it until a pin is tapped.
        assertTrue(activity.snackbar.isShownOrQueued());
        View map = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The tap lands on the only pin, which opens its place sheet.
        tap(map);
        waitForPlaceName(activity, "Corner Cafe");
        assertFalse(activity.snackbar.isShownOrQueued());
        assertEquals("+91 80 1234 5678", ((TextView) activity.findViewById(R.id.phone_number)).getText().toString());
        activity.findViewById(R.id.navigate).performClick();
        // The expected start and destination are both the setUp coordinates, the user's and the
        // hotspot's position being the same there.
        assertEquals("https://maps.google.com/maps?saddr=12.9716,77.5946&daddr=12.9716,77.5946",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void hotspotsReportedBeforeTheMapIsReadyGetPins() {
        ActivityController<HotSpotMapActivity> controller = Robolectric.buildActivity(HotSpotMapActivity.class).create();
        // GeoFire reports the hotspot before the map is handed over, as a slow map on a device lets it.
        controller.get().onKeyEntered("hs1", new GeoLocation(12.9716, 77.5946));
        // The remaining lifecycle steps run by hand after the early report; postCreate gets null
        // as there is no saved state.
        HotSpotMapActivity activity = controller.start().postCreate(null).resume().visible().get();
        // The pin reported before the map existed must still appear.
        waitForPins(activity);
        tap(activity.getSupportFragmentManager().findFragmentById(R.id.map).getView());
        waitForPlaceName(activity, "Corner Cafe");
    }

    @Test
    public void turningLocationOnDismissesTheSnackbar() {
        final HotSpotMapActivity activity = Robolectric.buildActivity(HotSpotMapActivity.class).setup().get();
        // Lets the activity show the snackbar before permissions change.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.snackbar.isShownOrQueued());
        // Permissions are granted only after launch, so the snackbar has already asked for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The system's broadcast reaches LocationStateReceiver, which tells the map.
        activity.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION).setPackage(activity.getPackageName()));
        // The receiver acts asynchronously, so the test polls until the snackbar is gone.
        LoggedInUser.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !activity.snackbar.isShownOrQueued();
            }
        });
    }

    @Test
    public void aHotspotPassedInOpensItsSheetWithoutATap() {
        HotSpot passed = new HotSpot();
        // Only coordinates are set: the test expects the registered place's sheet to open from
        // this extra alone.
        passed.setL(Arrays.asList(12.9716, 77.5946));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HotSpotMapActivity.class).putExtra("hotspot", passed);
        HotSpotMapActivity activity = Robolectric.buildActivity(HotSpotMapActivity.class, intent).setup().get();
        waitForPlaceName(activity, "Corner Cafe");
    }

    @Test
    public void nearbyPinsClusterAndATapOnTheClusterZoomsIn() {
        HotSpot other = new HotSpot();
        other.setSsid("Bakery WiFi");
        // One ten-thousandth of a degree from hs1 on each axis, close enough for the two pins to
        // cluster.
        other.setL(Arrays.asList(12.9717, 77.5947));
        other.setG(new GeoHash(new GeoLocation(12.9717, 77.5947)).getGeoHashString());
        App.hotSpotBase.child("hs2").setValue(other);
        HotSpotMapActivity activity = Robolectric.buildActivity(HotSpotMapActivity.class).setup().get();
        waitForPins(activity);
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        // A one-element array lets the anonymous callback hand the map out; it may still be null
        // when first checked.
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        tap(fragment.getView());
        // The cluster is not a place: no sheet, and the camera moved from zoom 15 to 16.
        LoggedInUser.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The float zoom is compared with a tolerance rather than for exact equality with
                // 16.
                return map[0] != null && map[0].getCameraPosition().zoom > 15.99f;
            }
        });
        // A cluster opens no place sheet.
        assertEquals(View.GONE, activity.bottomSheet.getVisibility());
        assertEquals(16f, map[0].getCameraPosition().zoom, 0.01);
    }

    @Test
    public void aPopupForAHotspotGoneFromTheDatabaseStaysOpenEmpty() {
        HotSpotMapActivity activity = Robolectric.buildActivity(HotSpotMapActivity.class).setup().get();
        // A key setUp never writes, so the popup finds no hotspot in the database.
        MapHotSpotPopup popup = MapHotSpotPopup.newInstance("removed");
        popup.show(activity.getSupportFragmentManager(), "popup");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.getDialog().isShowing());
        // The loading indicator is hidden even though no data arrived.
        assertEquals(View.GONE, popup.getDialog().findViewById(R.id.popup_loading).getVisibility());
    }

    /** Waits until the cluster renderer, which works on its own thread, has put pins on the map. */
    private static void waitForPins(HotSpotMapActivity activity) {
        // The field names "map" and "markers" must match private fields of the fragment and its
        // map; renaming them breaks this wait.
        final Object map = ReflectionHelpers.getField(activity.getSupportFragmentManager().findFragmentById(R.id.map), "map");
        LoggedInUser.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !((List<?>) ReflectionHelpers.getField(map, "markers")).isEmpty();
            }
        });
    }

    private static void waitForPlaceName(final HotSpotMapActivity activity, final String name) {
        LoggedInUser.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return name.equals(((TextView) activity.findViewById(R.id.popup_place_name)).getText().toString());
            }
        });
    }

    private static void tap(View map) {
        DisplayMetrics metrics = map.getResources().getDisplayMetrics();
        // Uses the view's size, or the screen's when the view has no layout yet (width 0); a view
        // 1080 wide gives x = 540.
        float x = (map.getWidth() > 0 ? map.getWidth() : metrics.widthPixels) / 2f;
        float y = (map.getHeight() > 0 ? map.getHeight() : metrics.heightPixels) / 2f;
        // uptimeMillis is the clock MotionEvent times are measured on.
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and point read as a tap, not a drag or a long press.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
