/*
 * Base for Robolectric tests of MainActivity's home tab, driving the app only through what the
 * system would hand it: location fixes, Wi-Fi scans, connection state and database content. A test
 * seeds hotspots with hotspotInFirebase and a position with locationAt, then calls launch, which
 * builds the activity, gives it connectivity before its lifecycle runs and waits for the card.
 * connectTo, disconnect and applyConnectivity share connectedSsid and rebuild the shadowed
 * connection from it. waitUntil is the polling loop launch and subtitleIs conditions go through,
 * and tearDown destroys whatever launch built.
 */
package com.zensadex.wildfire;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.zensadex.wifire.WiFiStateService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity's home tab for a {@link LoggedInUser}, with Wi-Fi and location
 * from Robolectric's shadows, the connectivity check on the captive-portal stand-in and hotspots in the Firebase
 * stand-in; what the home-tab tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HomeScreen {

    /**
     * A fixed position that subclasses pass to hotspotInFirebase and other helpers.
     */
    protected static final double LAT = 12.9716, LNG = 77.5946;

    protected Application app;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;
    /**
     * SSID of the simulated connection, or null when disconnected; connectTo and disconnect set it
     * before applyConnectivity reads it.
     */
    private String connectedSsid;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Must run before launch, so MainActivity finds the saved login and granted permissions
        // and opens on its home tab.
        LoggedInUser.logIn();
    }

    @After
    public void tearDown() {
        // Closed, so its fragments stop listening on the process-wide LocalBroadcastManager before the next test.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    // ---- the program's surroundings, as the system would provide them ----

    protected void locationAt(double lat, double lng) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enables GPS first so the provider is on when the simulated fix is delivered.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Both timestamps are set to now, so the fix carries current wall-clock and boot-clock
        // times rather than zero.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
    }

    protected void connectTo(String ssid) {
        connectedSsid = ssid;
        applyConnectivity(app);
        // Before launch there is no activity context yet, and launch applies connectivity to it
        // itself; the broadcast is only sent once receivers may be registered.
        if (activity != null) {
            applyConnectivity(activity);
            app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }
    }

    /**
     * Call only after launch: the activity context is updated unconditionally.
     */
    protected void disconnect() {
        connectedSsid = null;
        applyConnectivity(app);
        applyConnectivity(activity);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /** Each context has its own ConnectivityManager here; on a device they all see the one connection. */
    private void applyConnectivity(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing first means a disconnect leaves no network at all and repeated connects don't
        // add networks on top of each other.
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A fresh WifiInfo each time, so after a disconnect the connection info carries no SSID.
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (connectedSsid != null) {
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(100), wifi);
            shadowOf(connectivity).setActiveNetworkInfo(wifi);
            // Android reports a named SSID inside double quotes, so "Cafe" is stored as
            // "\"Cafe\"".
            shadowOf(info).setSSID("\"" + connectedSsid + "\"");
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(info);
        shadowOf(wifiManager).setDhcpInfo(new DhcpInfo());
    }

    protected static ScanResult scan(String ssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // The last octet comes from the SSID's hash, so a given SSID always gets the same BSSID:
        // "a" hashes to 97, 97 % 256 = 97, giving 02:00:00:00:00:61.
        result.BSSID = "02:00:00:00:00:" + String.format("%02x", Math.abs(ssid.hashCode()) % 256);
        // No security flags in the capabilities, so the network reads as open.
        result.capabilities = "[ESS]";
        result.level = level;
        // A 2.4 GHz channel frequency, in MHz.
        result.frequency = 2437;
        return result;
    }

    /** Puts a hotspot where HotSpotService and MainActivity's GeoFire queries find it. */
    protected static void hotspotInFirebase(String key, String ssid, String placeName, double lat, double lng) {
        // GeoFire writes the geohash and coordinates under key, which is what GeoFire queries
        // match; the other fields are written as children of the same key.
        new GeoFire(App.hotSpotBase).setLocation(key, new GeoLocation(lat, lng));
        App.hotSpotBase.child(key).child("ssid").setValue(ssid);
        App.hotSpotBase.child(key).child("type").setValue("open");
        // A null placeName leaves placeID and placeName unset, for a hotspot with no place.
        if (placeName != null) {
            App.hotSpotBase.child(key).child("placeID").setValue("place-" + key);
            App.hotSpotBase.child(key).child("placeName").setValue(placeName);
        }
        // Lets the main looper run what these writes posted before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    protected void launch(ScanResult... results) throws Exception {
        // Set before the activity is built, so the first scan the app reads already holds these
        // results.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>(Arrays.asList(results)));
        controller = Robolectric.buildActivity(MainActivity.class);
        // get() creates the activity without running its lifecycle, so its own ConnectivityManager
        // can be prepared before setup calls onCreate through onResume.
        activity = controller.get();
        applyConnectivity(activity);
        controller.setup();
        // Sent after setup so the receivers registered during the lifecycle get it.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // launch returns only once the wifire_view card is visible.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.wifire_view).getVisibility() == View.VISIBLE;
            }
        });
    }

    protected void submitPortalForm() throws Exception {
        // Redirects are off so the redirect's Location header, the portal address, can be read
        // instead of followed.
        HttpURLConnection probe = (HttpURLConnection) new URL(System.getProperty("wildfire.connectivitycheck.url") + "/generate_204").openConnection();
        probe.setInstanceFollowRedirects(false);
        String portal = probe.getHeaderField("Location");
        probe.disconnect();
        // The portal address may be relative; it is resolved against the check's base URL.
        HttpURLConnection form = (HttpURLConnection) new URL(new URL(System.getProperty("wildfire.connectivitycheck.url")), portal).openConnection();
        form.setRequestMethod("POST");
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write(("phone=" + LoggedInUser.PHONE + "&accept=yes").getBytes(StandardCharsets.UTF_8));
        }
        // A rejected form fails here instead of surfacing later as a timeout.
        assertEquals(200, form.getResponseCode());
        form.disconnect();
    }

    protected Callable<Boolean> subtitleIs(final String subtitle) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares against the subtitle under the connected card, for use with waitUntil.
                return subtitle.equals(text(R.id.connected_status_text));
            }
        };
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(R.id.wifire_view).findViewById(id)).getText().toString();
    }

    protected List<String> hotspotRows() {
        List<String> rows = new ArrayList<>();
        // The decor view is measured and laid out at a fixed 1080 by 1920 so the RecyclerView
        // attaches its rows; without a layout pass it may have no children to read.
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        RecyclerView list = activity.findViewById(R.id.network_list);
        // Only rows the RecyclerView has laid out, those that fit the 1920-pixel height, are read.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row with place "City Library" and extra "x" becomes "City Library | x".
            rows.add(((TextView) row.findViewById(R.id.place_name)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.wifi_extra)).getText());
        }
        return rows;
    }

    /**
     * Lets the main looper run with the clock and runs the connectivity checks the app starts, until the condition
     * holds; a minute of real time without it fails.
     */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        for (int i = 1; !condition.call() && System.currentTimeMillis() < deadline; i++) {
            // Each pass idles the looper for 10 ms, so every 100th pass marks one second of looper
            // clock.
            if (i % 100 == 0) {
                // The scanner's next round, a second later on the main looper's clock.
                app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }
            // Runs before idling, so results the checks post are delivered in the same pass.
            runStartedStateChecks();
            // The looper clock advances 10 ms and real time passes 10 ms, so background threads
            // also make progress.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // The condition is evaluated once more; on failure the message dumps the app's Wi-Fi
        // state, card texts, list rows, hotspot and scan keys and the hotspot count.
        assertTrue("timed out: " + App.wiFiState + ", card: " + text(R.id.connected_status_place_name) + " / "
                + text(R.id.connected_status_text) + ", rows: " + hotspotRows() + ", hotspots: " + App.hotSpotMap.keySet()
                + ", scan: " + App.accessPointMap.keySet() + ", count: "
                + ((TextView) activity.findViewById(R.id.hotspot_count_number)).getText(), condition.call());
    }

    /**
     * Runs each state check the app started as the system runs a started IntentService: its work, then its end, before
     * the main looper goes on. Its result reaches the app after it has ended, so a check the app asks for next starts.
     */
    protected void runStartedStateChecks() {
        Intent started;
        // Drains every started service intent; those not for WiFiStateService are dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (WiFiStateService.class.getName().equals(started.getComponent().getClassName())) {
                // Runs create, the intent's work and destroy in order, synchronously, as one
                // started IntentService would.
                Robolectric.buildIntentService(WiFiStateService.class, started).create().handleIntent().destroy();
            }
        }
    }
}
