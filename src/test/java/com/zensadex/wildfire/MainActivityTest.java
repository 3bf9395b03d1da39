/*
 * Exercises MainActivity's home screen on the HomeScreen base, whose app, activity and controller
 * fields each test fills through launch or the local start helper. Switching both location
 * providers off through the LocationManager shadow makes the app look up its location by IP,
 * either from GeoIpServer or from a local HttpServer swapped in through the wildfire.geoip.url
 * system property. Other tests step the lifecycle through controller to check reconnection, the
 * permission prompt and data wall, the map header and tab bar, a dialog shown without a network,
 * and badge sharing after the app is left. LocationProvider's static fields are read as the
 * location the app settled on.
 */
package com.zensadex.wildfire;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zensadex.wildfire.dialogFragments.ConnectToNetworkDialog;
import com.zensadex.wildfire.fragments.PermissionFragment;
import com.zensadex.wildfire.fragments.ProfileFragment;
import com.zensadex.wildfire.services.LocationProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import servers.GeoIpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity around the home tab: the location found from the IP address when location is off, the permission
 * and data prompts, the map header and the tab bar.
 */
public class MainActivityTest extends HomeScreen {

    @Test
    public void withLocationOffTheNearbyCountComesFromTheGeoIpLocation() throws Exception {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS and network providers both off, the app has no device fix and turns to the IP
        // lookup.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The hotspot sits 0.0005 degrees of latitude north of the looked-up point, about 55 m,
        // close enough to count as nearby.
        GeoIpServer.setLocation(LAT, LNG);
        hotspotInFirebase("h1", "Blue Tokai", "Blue Tokai Coffee", LAT + 0.0005, LNG);
        submitPortalForm();
        connectTo("HomeNet");
        launch(scan("HomeNet", -40));

        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count reads "1" once the lookup answer and the one nearby hotspot have been
                // combined.
                return "1".equals(((TextView) activity.findViewById(R.id.hotspot_count_number)).getText().toString());
            }
        });
        assertTrue(LocationProvider.isLocationFromGeoIP);
        assertEquals(LAT, LocationProvider.mCurrentLocation.getLatitude(), 1e-6);
        TextView hint = activity.findViewById(R.id.hotspot_count_enable_location_text);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(app.getString(R.string.geoip_enable_location), hint.getText().toString());
        // The header map's camera is centred on the same looked-up latitude.
        assertEquals(LAT, headerMap().getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void aGeoIpReplyWithoutALocationIsNotTakenForOne() throws Exception {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // A lookup service that knows no location for this address and says so in an otherwise empty reply.
        HttpServer geoIp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request gets status 200 and JSON whose geolocation_data object is empty, so the
        // reply holds no coordinates.
        geoIp.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] reply = "{\"geolocation_data\":{}}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                // The body length is known in advance, so it is passed to sendResponseHeaders
                // before the body is written.
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        // Binding port 0 lets the system pick a free port, which is read back from getAddress
        // below.
        geoIp.start();
        // The previous property value is kept so the finally block can put it back.
        String standIn = System.getProperty("wildfire.geoip.url");
        System.setProperty("wildfire.geoip.url", "http://127.0.0.1:" + geoIp.getAddress().getPort());
        try {
            connectTo("HomeNet");
            launch(scan("HomeNet", -40));
            final AtomicInteger answered = new AtomicInteger();
            ((RequestQueue) ReflectionHelpers.getField(activity, "geoipRequestQueue")).addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
                @Override
                public void onRequestFinished(Request<Object> request) {
                    answered.incrementAndGet();
                }
            });
            // Coming back to the app looks the location up again.
            controller.pause().resume();
            // Waiting for at least one finished lookup makes sure the empty reply was handled
            // before the location is checked.
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return answered.get() > 0;
                }
            });
        } finally {
            // The finally block restores the property and stops the server even when the wait
            // fails.
            System.setProperty("wildfire.geoip.url", standIn);
            geoIp.stop(0);
        }
        // No location was set from a reply that had none.
        assertNull(LocationProvider.mCurrentLocation);
    }

    @Test
    public void theApiClientConnectsAgainWhenTheUserComesBack() {
        start();
        assertTrue(activity.mGoogleApiClient.isConnected());
        // Pause, stop, restart and resume together are the full path of leaving the app and coming
        // back.
        controller.pause().stop();
        controller.restart().resume();
        // Idling lets the reconnection work posted on resume run.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.mGoogleApiClient.isConnected());
    }

    @Test
    public void permissionsAreAskedFirstAndTheDataWallShowsOnce() throws Exception {
        // Denying all four permissions makes the activity show PermissionFragment at start.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        // The flag is set before start so that a data wall is due.
        app.getSharedPreferences("login", Context.MODE_PRIVATE).edit().putBoolean("show_data_wall_popup", true).commit();
        start();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PermissionFragment"));
        assertEquals(app.getString(R.string.enable_location),
                ((TextView) activity.findViewById(R.id.hotspot_count_text)).getText().toString());

        activity.findViewById(R.id.permission_allow_button).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // 34 is the request code the activity asks with; the same code goes back into
        // onRequestPermissionsResult below.
        assertEquals(34, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting in the shadow as well keeps later permission checks in line with the results
        // passed in.
        shadowOf(app).grantPermissions(asked);
        // The callback is called directly, with one PERMISSION_GRANTED per permission asked for.
        activity.onRequestPermissionsResult(34, asked, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PermissionFragment"));

        // The next start shows the data wall once.
        controller.pause().stop().destroy();
        // Each start builds a new MainActivity, as a fresh app start would.
        start();
        assertNotNull(activity.findViewById(R.id.data_wall_close_button));
        activity.findViewById(R.id.data_wall_close_button).performClick();
        ShadowLooper.idleMainLooper();
        // Closing removes the data wall's views.
        assertNull(activity.findViewById(R.id.data_wall_close_button));
        controller.pause().stop().destroy();
        start();
        // The third start shows no wall, so the flag was used up after the one showing.
        assertNull(activity.findViewById(R.id.data_wall_close_button));
    }

    @Test
    public void locationPromptMapHeaderAndTabBar() throws Exception {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        launch(scan("HomeNet", -40));

        // Location is off: the card's notice asks to turn it on, and the prompt leads to the location settings.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The notice on the card appears only after the activity has found location off.
                return activity.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE;
            }
        });
        activity.findViewById(R.id.error_layout).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Location Permission Fragment");
        // The prompt's enable button starts the system location settings screen.
        prompt.getDialog().findViewById(R.id.enable).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // A tap on the map header opens the Wi-Fi map.
        activity.findViewById(R.id.anchor).performClick();
        // The map header's anchor view starts HotSpotMapActivity.
        assertEquals(HotSpotMapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The profile tab swaps the map header for the profile header.
        ((ViewGroup) activity.findViewById(R.id.main_tab_bar)).getChildAt(1).performClick();
        // Moving the clock one second lets delayed work from the tab switch run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(MainActivity.PAGE_PROFILE, activity.getCurrentPage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.profile_header).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_map).getVisibility());
        assertEquals("Asha Rao", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
        assertTrue(activity.getProfileFragment() instanceof ProfileFragment);
        // isShown is false once the button or one of its parents is hidden.
        assertFalse(activity.findViewById(R.id.fab_main).isShown());
    }

    @Test
    public void theConnectDialogMadeWithoutANetworkCloses() {
        start();
        ConnectToNetworkDialog.newInstance().show(activity.getSupportFragmentManager(), "Connect to Network Dialog");
        ShadowLooper.idleMainLooper();
        // The dialog made with newInstance() has no network to connect to and dismisses itself
        // once its lifecycle runs, so nothing remains under its tag.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Connect to Network Dialog"));
    }

    @Test
    public void aBadgeSharedJustBeforeLeavingTheAppIsSharedOnceTheLinkComes() {
        // A pending badge in the default preferences makes the activity show badgeUnlockDialog at
        // start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("new_badge", "first_connect").commit();
        start();
        DialogFragment badge = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("badgeUnlockDialog");
        badge.getDialog().findViewById(R.id.twitter_share).performClick();
        // The user leaves the app before the link is made.
        controller.pause().stop().saveInstanceState(new Bundle());
        // Idling after stop and state saving lets the link finish, and the share must still start
        // even though the activity is stopped.
        ShadowLooper.idleMainLooper();
        Intent tweet = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertTrue(tweet.getDataString(), tweet.getDataString().startsWith("https://twitter.com/"));
    }

    /**
     * Replaces the base class's controller and activity with a new MainActivity taken through
     * create, start and resume, then idles so posted startup work runs; calling it again after a
     * destroy imitates a new app start.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        controller.setup();
        ShadowLooper.idleMainLooper();
    }

    private GoogleMap headerMap() {
        // The one-element array lets the anonymous callback hand the map back; idling runs the
        // callback, and the result stays null if the map never comes.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        ShadowLooper.idleMainLooper();
        return map[0];
    }
}
