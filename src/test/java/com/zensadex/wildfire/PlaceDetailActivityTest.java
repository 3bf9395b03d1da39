/*
 * Runs PlaceDetailActivity under Robolectric for one place, Corner Cafe, which is registered with
 * Places.GeoDataApi along with a 4 by 4 bitmap and has a hotspot tied to it. setUp prepares both
 * before each test, launch starts the activity with them as extras, and the tests drive the
 * options menu. pickBakery answers the place picker. The tests read the outcomes from the action
 * bar title and the static maps on App.
 */
package com.zensadex.wildfire;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.services.LocationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaceDetailActivityTest {

    /**
     * Rebuilt by setUp before each test; a test may set it to null before calling launch, which
     * reads it at that moment.
     */
    private HotSpot hotSpot;

    @Before
    public void setUp() {
        Location here = new Location("gps");
        here.setLatitude(12.9716);
        here.setLongitude(77.5946);
        // A static field, so it must be set before launch; TestApp sets it back to null when each
        // test starts.
        LocationProvider.mCurrentLocation = here;
        // The name becomes the action bar title and the phone number is what the call item dials;
        // the bitmap is the place photo.
        Places.GeoDataApi.register(new Place("place-cafe", "Corner Cafe", "1 MG Road, Bengaluru", "+91 80 1234 5678",
                null, new LatLng(12.9716, 77.5946)), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        hotSpot = new HotSpot();
        hotSpot.setSsid("Cafe Free WiFi");
        hotSpot.setPlaceID("place-cafe");
        hotSpot.setL(Arrays.asList(12.9716, 77.5946));
    }

    private PlaceDetailActivity launch() {
        // As HomeFragment.placeDetailClickListener starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaceDetailActivity.class)
                .putExtra("placeID", "place-cafe")
                .putExtra("currentHotspot", hotSpot);
        // setup() takes the activity through create, start and resume, and idling the main looper
        // afterwards runs the work it posted, so the title is in place when launch returns.
        PlaceDetailActivity activity = Robolectric.buildActivity(PlaceDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void showsThePlaceAndDialsItsNumber() {
        PlaceDetailActivity activity = launch();

        assertEquals("Corner Cafe", activity.getSupportActionBar().getTitle().toString());
        // Polls for up to 60 seconds of wall-clock time; if the photo never arrives the loop ends
        // and the assertion below fails.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!activity.placeImage.getDrawable().getClass().getSimpleName().equals("PicassoDrawable") && System.currentTimeMillis() < deadline) {
            // Picasso decodes on its own threads and batches its replies on its dispatcher's looper.
            SystemClock.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The dispatcher's looper is not exposed, so its HandlerThread is found by name among
            // all live threads and idled, letting batched results reach the main thread.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof HandlerThread && thread.getName().equals("Picasso-Dispatcher")) {
                    shadowOf(((HandlerThread) thread).getLooper()).idleFor(Duration.ofMillis(50));
                }
            }
        }
        // The place photo, saved by PlacePhotoService and loaded by Picasso.
        assertEquals("PicassoDrawable", activity.placeImage.getDrawable().getClass().getSimpleName());
        // Calls the menu handler directly with a RoboMenuItem, so no menu needs to be inflated.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.call));
        // Robolectric records started intents instead of launching them; this returns the one the
        // call item sent.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+91 80 1234 5678", dial.getDataString());
    }

    @Test
    public void changingThePlaceTiesTheHotspotToTheNewPlace() {
        App.hotSpotKeyMap.put("Cafe Free WiFi", "hs1");
        PlaceDetailActivity activity = launch();

        pickBakery(activity);

        assertEquals("Bakery", activity.getSupportActionBar().getTitle().toString());
        assertEquals("place-bakery", App.hotSpotMap.get("Cafe Free WiFi").getPlaceID());
    }

    @Test
    public void aPlacePickedWithNoCurrentHotspotChangesNoHotspot() {
        // HomeFragment passes MainActivity's current hotspot, which is null off a known hotspot.
        hotSpot = null;
        PlaceDetailActivity activity = launch();

        pickBakery(activity);

        assertEquals("Corner Cafe", activity.getSupportActionBar().getTitle().toString());
        // Relies on TestApp clearing App.hotSpotMap at the start of each test, so any entry here
        // would have come from this test.
        assertTrue(App.hotSpotMap.isEmpty());
    }

    /** Changes the place through the menu, picking a bakery nearby. */
    private static void pickBakery(PlaceDetailActivity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.change_place));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker must be started with request code 905, since receiveResult routes the answer
        // back by that code.
        assertEquals(905, picker.requestCode);
        Intent picked = new Intent().putExtra("id", "place-bakery").putExtra("name", "Bakery")
                .putExtra("address", "3 MG Road, Bengaluru").putExtra("latitude", 12.9720).putExtra("longitude", 77.5950);
        // receiveResult matches the recorded intent to its request code and calls onActivityResult
        // with RESULT_OK and these extras.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
