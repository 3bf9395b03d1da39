package com.zensadex.wildfire.fragments;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.DhcpInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.zensadex.wifire.WiFire;
import com.zensadex.wifire.WiFiStateService;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.R;
import com.zensadex.wildfire.cache.HotspotCache;
import com.zensadex.wildfire.dialogFragments.NetworkRatingDialog;
import com.zensadex.wildfire.dialogFragments.ShareDialog;
import com.zensadex.wildfire.cache.HotspotKeyCache;
import com.zensadex.wildfire.services.LocationProvider;
import com.zensadex.wildfire.services.WiFiScanService;
import com.zensadex.wildfire.utils.HotspotMappingTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import servers.CaptivePortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home tab of MainActivity for a logged-in user, with Wi-Fi and location from Robolectric's shadows, the
 * connectivity check on the captive-portal stand-in and hotspots in the Firebase stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    static final double LAT = 12.9716, LNG = 77.5946;

    Application app;
    MainActivity activity;
    ActivityController<MainActivity> controller;
    final List<ServiceController<WiFiStateService>> checks = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        App.hotSpotMap.clear();
        App.accessPointMap.clear();
        App.hotSpotKeyMap.clear();
        App.scannerInitialized = false;
        App.geoQueryInitialized = false;
        HotspotCache.getInstance(app).evictAll();
        HotspotKeyCache.getInstance().evictAll();
        HotspotMappingTask.isRunning = false;
        HomeFragment.isTaskRunning = false;
        WiFiScanService.firstScanComplete = false;
        LocationProvider.mCurrentLocation = null;
        LocationProvider.isLocationFromGeoIP = false;
        com.zensadex.wifire.services.LocationProvider.lastLocation = null;
        CaptivePortalServer.logout();

        app.getSharedPreferences("login", Context.MODE_PRIVATE).edit()
                .putString("uid", "phone:+919876543210").putString("phone_number", "9876543210")
                .putString("country_code", "+91").putString("first_name", "Asha").putString("last_name", "Rao")
                .putBoolean("show_data_wall_popup", false).commit();
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("token-asha", null));
        ShadowLooper.idleMainLooper();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
    }

    @After
    public void tearDown() {
        for (ServiceController<WiFiStateService> check : checks) {
            check.destroy();
        }
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void connectionCardFollowsTheWiFiState() throws Exception {
        locationAt(LAT, LNG);
        connectTo("Cafe Portal");
        launch(scan("Cafe Portal", -50));

        waitUntil(subtitleIs(app.getString(R.string.state_captive)));
        TextView login = activity.findViewById(R.id.captive_login_button);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals("Login to Cafe Portal", login.getText().toString());

        // The user logs in on the portal page; the next check finds the internet.
        submitPortalForm();
        App.checkNetworkState();
        waitUntil(subtitleIs("Connected"));
        assertEquals(View.GONE, login.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.speed_test_container).getVisibility());

        // The portal is unreachable: a network with no internet.
        CaptivePortalServer.stop();
        try {
            App.checkNetworkState();
            waitUntil(subtitleIs(app.getString(R.string.state_limited)));
        } finally {
            CaptivePortalServer.start();
        }

        // Wi-Fi goes away.
        disconnect();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getString(R.string.wifire_networks).equals(text(R.id.connected_status_place_name));
            }
        });
        assertEquals(View.GONE, activity.findViewById(R.id.speed_test_container).getVisibility());
    }

    @Test
    public void hotspotsAroundAreListedAndOneInRangeConnects() throws Exception {
        locationAt(LAT, LNG);
        hotspotInFirebase("h1", "Blue Tokai", "Blue Tokai Coffee", LAT + 0.0005, LNG);
        hotspotInFirebase("h2", "Library WiFi", "City Library", LAT + 0.01, LNG);
        launch(scan("Blue Tokai", -55), scan("HomeNet", -40));
        locationAt(LAT, LNG);

        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hotspotRows().size() == 2;
            }
        });
        assertEquals("Blue Tokai | CONNECT", hotspotRows().get(0));
        assertTrue(hotspotRows().get(1), hotspotRows().get(1).startsWith("City Library | "));
        assertEquals("2", ((TextView) activity.findViewById(R.id.hotspot_count_number)).getText().toString());
        assertEquals(app.getResources().getQuantityString(R.plurals.hotspot_count, 2),
                ((TextView) activity.findViewById(R.id.hotspot_count_text)).getText().toString());

        // The user taps the hotspot in range; the system joins the network the app configured.
        ((RecyclerView) activity.findViewById(R.id.network_list)).getChildAt(0).performClick();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertEquals("\"Blue Tokai\"", wifi.getConfiguredNetworks().get(0).SSID);
        connectTo("Blue Tokai");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Blue Tokai Coffee".equals(text(R.id.connected_status_place_name));
            }
        });
        waitUntil(subtitleIs(app.getString(R.string.state_captive)));
    }

    @Test
    public void speedTestOnTheConnectedHotspotIsShownAndSaved() throws Exception {
        locationAt(LAT, LNG);
        hotspotInFirebase("h1", "Blue Tokai", "Blue Tokai Coffee", LAT + 0.0005, LNG);
        submitPortalForm();
        connectTo("Blue Tokai");
        launch(scan("Blue Tokai", -55));
        waitUntil(subtitleIs("Blue Tokai -- Connected"));

        activity.findViewById(R.id.run_speedTest).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.upload_speed_text).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_speed_text).getVisibility());
        assertEquals("RESET", ((TextView) activity.findViewById(R.id.run_speedTest)).getText().toString());
        Map<?, ?> saved = (Map<?, ?>) ((Map<?, ?>) read("speedtests")).values().iterator().next();
        assertEquals("h1", saved.get("hotspot"));
        assertEquals("phone:+919876543210", saved.get("user"));
        assertTrue(((Number) saved.get("upload")).doubleValue() > 0);
    }

    @Test
    public void connectedHotspotCanBeFavouritedSharedAndRated() throws Exception {
        locationAt(LAT, LNG);
        hotspotInFirebase("h1", "Blue Tokai", "Blue Tokai Coffee", LAT + 0.0005, LNG);
        submitPortalForm();
        connectTo("Blue Tokai");
        launch(scan("Blue Tokai", -55));
        waitUntil(subtitleIs("Blue Tokai -- Connected"));

        activity.findViewById(R.id.favorite).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("h1"), read("users/phone:+919876543210/favourites"));

        activity.findViewById(R.id.share_network).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Dialog Fragment") instanceof ShareDialog);
        ((ShareDialog) activity.getSupportFragmentManager().findFragmentByTag("Dialog Fragment")).dismiss();

        // The rating reminder's notification opens the app on the network.
        controller.newIntent(new Intent(app, MainActivity.class).setAction("RATING")
                .putExtra("hotspot", App.hotSpotMap.get("Blue Tokai")).putExtra("key", "h1").putExtra("ssid", "Blue Tokai"));
        ShadowLooper.idleMainLooper();
        NetworkRatingDialog rating = (NetworkRatingDialog) activity.getSupportFragmentManager().findFragmentByTag("Network Rating Dialog");
        ((RatingBar) rating.getDialog().findViewById(R.id.review_bar)).setRating(4);
        rating.getDialog().findViewById(R.id.submit_rating).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1L, read("hotspots/h1/ratingV2/r4"));
    }

    // ---- the program's surroundings, as the system would provide them ----

    void locationAt(double lat, double lng) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
    }

    void connectTo(String ssid) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(100), wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        if (activity != null) {
            app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }
    }

    void disconnect() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    static ScanResult scan(String ssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "02:00:00:00:00:" + String.format("%02x", Math.abs(ssid.hashCode()) % 256);
        result.capabilities = "[ESS]";
        result.level = level;
        result.frequency = 2437;
        return result;
    }

    /** Puts a hotspot where HotSpotService and MainActivity's GeoFire queries find it. */
    static void hotspotInFirebase(String key, String ssid, String placeName, double lat, double lng) {
        new GeoFire(App.hotSpotBase).setLocation(key, new GeoLocation(lat, lng));
        App.hotSpotBase.child(key).child("ssid").setValue(ssid);
        App.hotSpotBase.child(key).child("type").setValue("open");
        if (placeName != null) {
            App.hotSpotBase.child(key).child("placeID").setValue("place-" + key);
            App.hotSpotBase.child(key).child("placeName").setValue(placeName);
        }
        ShadowLooper.idleMainLooper();
    }

    void launch(ScanResult... results) throws Exception {
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>(Arrays.asList(results)));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.wifire_view).getVisibility() == View.VISIBLE;
            }
        });
    }

    void submitPortalForm() throws Exception {
        HttpURLConnection probe = (HttpURLConnection) new URL(System.getProperty("wildfire.connectivitycheck.url") + "/generate_204").openConnection();
        probe.setInstanceFollowRedirects(false);
        String portal = probe.getHeaderField("Location");
        probe.disconnect();
        HttpURLConnection form = (HttpURLConnection) new URL(new URL(System.getProperty("wildfire.connectivitycheck.url")), portal).openConnection();
        form.setRequestMethod("POST");
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write("phone=9876543210&accept=yes".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, form.getResponseCode());
        form.disconnect();
    }

    Callable<Boolean> subtitleIs(final String subtitle) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return subtitle.equals(text(R.id.connected_status_text));
            }
        };
    }

    String text(int id) {
        return ((TextView) activity.findViewById(R.id.wifire_view).findViewById(id)).getText().toString();
    }

    List<String> hotspotRows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.network_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.place_name)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.wifi_extra)).getText());
        }
        return rows;
    }

    /**
     * Lets the main looper run with the clock, runs the connectivity checks the app starts as the system would run
     * the started service, and waits for the condition.
     */
    void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            runStartedStateChecks();
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("timed out: " + App.wiFiState + ", card: " + text(R.id.connected_status_place_name) + " / "
                + text(R.id.connected_status_text), condition.call());
    }

    void runStartedStateChecks() {
        for (int i = checks.size() - 1; i >= 0; i--) {
            if (shadowOf(checks.get(i).get()).isStoppedBySelf()) {
                checks.remove(i).destroy();
            }
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (WiFiStateService.class.getName().equals(started.getComponent().getClassName())) {
                checks.add(Robolectric.buildService(WiFiStateService.class, started).create().startCommand(0, 1));
            }
        }
    }

    static Object read(String path) {
        final Object[] value = new Object[]{null};
        App.wildFireBase.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        ShadowLooper.idleMainLooper();
        return value[0];
    }
}
