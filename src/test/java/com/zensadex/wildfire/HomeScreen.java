package com.zensadex.wildfire;

import android.Manifest;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import com.zensadex.wifire.WiFireReceiver;
import com.zensadex.wifire.WifiConnector;
import com.zensadex.wildfire.cache.HotspotCache;
import com.zensadex.wildfire.cache.HotspotKeyCache;
import com.zensadex.wildfire.fragments.HomeFragment;
import com.zensadex.wildfire.receivers.WiFiReceiver;
import com.zensadex.wildfire.services.LocationProvider;
import com.zensadex.wildfire.services.WiFiScanService;
import com.zensadex.wildfire.utils.HotspotMappingTask;

import org.junit.After;
import org.junit.Before;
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
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import servers.CaptivePortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity's home tab for a logged-in user (login prefs, Firebase Auth, permissions 34), with Wi-Fi and location
 * from Robolectric's shadows, the connectivity check on the captive-portal stand-in and hotspots in the Firebase
 * stand-in; what the home-tab tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HomeScreen {

    protected static final double LAT = 12.9716, LNG = 77.5946;

    protected Application app;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;
    private String connectedSsid;
    protected final List<ServiceController<WiFiStateService>> checks = new ArrayList<>();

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
        // The SDK and the Wi-Fi receiver keep the first application's context and WifiManager in statics (a check
        // left running by the last test may set them again): give them this test's, as a fresh process would.
        setStatic(WiFire.class, "instance", null);
        setStatic(WifiConnector.class, "wifiManager", app.getSystemService(Context.WIFI_SERVICE));
        setStatic(WiFireReceiver.class, "stateListener", null);
        setStatic(WiFiReceiver.class, "mWifiManager", app.getSystemService(Context.WIFI_SERVICE));
        WiFire.initialise(app, app.getString(R.string.wifire_sdk_key));
        // Activities of earlier tests stay alive and listen on the process-wide LocalBroadcastManager; this test's
        // screen gets one of its own.
        setStatic(LocalBroadcastManager.class, "mInstance", null);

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
        // Closed, so its fragments stop listening on the process-wide LocalBroadcastManager before the next test.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<WiFiStateService> check : checks) {
            check.destroy();
        }
        FirebaseApp.clearInstancesForTest();
    }

    // ---- the program's surroundings, as the system would provide them ----

    protected void locationAt(double lat, double lng) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
    }

    protected void connectTo(String ssid) {
        connectedSsid = ssid;
        applyConnectivity(app);
        if (activity != null) {
            applyConnectivity(activity);
            app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }
    }

    protected void disconnect() {
        connectedSsid = null;
        applyConnectivity(app);
        applyConnectivity(activity);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /** Each context has its own ConnectivityManager here; on a device they all see the one connection. */
    private void applyConnectivity(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (connectedSsid != null) {
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(100), wifi);
            shadowOf(connectivity).setActiveNetworkInfo(wifi);
            shadowOf(info).setSSID("\"" + connectedSsid + "\"");
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(info);
        shadowOf(wifiManager).setDhcpInfo(new DhcpInfo());
    }

    protected static ScanResult scan(String ssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "02:00:00:00:00:" + String.format("%02x", Math.abs(ssid.hashCode()) % 256);
        result.capabilities = "[ESS]";
        result.level = level;
        result.frequency = 2437;
        return result;
    }

    /** Puts a hotspot where HotSpotService and MainActivity's GeoFire queries find it. */
    protected static void hotspotInFirebase(String key, String ssid, String placeName, double lat, double lng) {
        new GeoFire(App.hotSpotBase).setLocation(key, new GeoLocation(lat, lng));
        App.hotSpotBase.child(key).child("ssid").setValue(ssid);
        App.hotSpotBase.child(key).child("type").setValue("open");
        if (placeName != null) {
            App.hotSpotBase.child(key).child("placeID").setValue("place-" + key);
            App.hotSpotBase.child(key).child("placeName").setValue(placeName);
        }
        ShadowLooper.idleMainLooper();
    }

    protected void launch(ScanResult... results) throws Exception {
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>(Arrays.asList(results)));
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        applyConnectivity(activity);
        controller.setup();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.wifire_view).getVisibility() == View.VISIBLE;
            }
        });
    }

    protected void submitPortalForm() throws Exception {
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

    protected Callable<Boolean> subtitleIs(final String subtitle) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return subtitle.equals(text(R.id.connected_status_text));
            }
        };
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(R.id.wifire_view).findViewById(id)).getText().toString();
    }

    protected List<String> hotspotRows() {
        List<String> rows = new ArrayList<>();
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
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
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            if (i % 100 == 99) {
                // The scanner's next round.
                app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }
            runStartedStateChecks();
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("timed out: " + App.wiFiState + ", card: " + text(R.id.connected_status_place_name) + " / "
                + text(R.id.connected_status_text) + ", rows: " + hotspotRows() + ", hotspots: " + App.hotSpotMap.keySet()
                + ", scan: " + App.accessPointMap.keySet() + ", count: "
                + ((TextView) activity.findViewById(R.id.hotspot_count_number)).getText(), condition.call());
    }

    protected void runStartedStateChecks() {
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

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static Object read(String path) {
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
