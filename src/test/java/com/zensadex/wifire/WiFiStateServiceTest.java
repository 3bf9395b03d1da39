/*
 * Drives App.checkNetworkState through WiFiStateService. It checks App.wiFiState, the local
 * captivePortalDetected broadcasts, WiFireReceiver.lastProbeResult and the session records under
 * WiFireStore.sessionsRef, whose key is the current_session_id preference. checkState runs the
 * started service synchronously. Disconnecting Wi-Fi and then broadcasting CONNECTIVITY_ACTION
 * ends the session. ownCheck adds configs that give matching SSIDs their own check URL, and the
 * wildfire.connectivitycheck.url system property supplies the base URL of the default check.
 */
package com.zensadex.wifire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.zensadex.wifire.enums.WiFiState;
import com.zensadex.wifire.models.CaptiveConfig;
import com.zensadex.wifire.util.WiFireUtils;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.LoggedInUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WiFiStateServiceTest {

    private Context context;
    /**
     * Counts captivePortalDetected broadcasts; the field is new for each test, so counts start at
     * zero.
     */
    private int captiveBroadcasts;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AutoLoginManager.captiveConfigs = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                captiveBroadcasts++;
            }
        }, new IntentFilter("captivePortalDetected"));
    }

    private void disconnectWifi() {
        // Clearing every network and the active info makes the shadow report no connection at all.
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.clearAllNetworks();
        connectivity.setActiveNetworkInfo(null);
    }

    /** Runs the state service the app's state check starts, as the system would. */
    private void checkState() {
        App.checkNetworkState();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Fails at once if the state check started some other service, instead of running the
        // wrong one.
        assertEquals(WiFiStateService.class.getName(), started.getComponent().getClassName());
        IntentServiceController<WiFiStateService> service = Robolectric.buildIntentService(WiFiStateService.class, started).create();
        service.get().onHandleIntent(started);
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A captive config giving the networks whose name starts with this their own connectivity check. */
    private static void ownCheck(String ssidPrefix, String url) {
        CaptiveConfig config = new CaptiveConfig();
        // The prefix is used inside a regular expression, anchored with ^.
        config.setSsidRegex("^" + ssidPrefix);
        config.setConnectivityCheckUrl(url);
        AutoLoginManager.captiveConfigs.add(config);
    }

    /**
     * Reads the session node for the key; the tests treat its value as a map of fields.
     */
    private Object sessionRecord(String key) {
        return LoggedInUser.read(WiFireStore.sessionsRef.child(key));
    }

    @Test
    public void probeReportsCaptiveBeforeThePortalLoginAndInternetAfterIt() {
        LoggedInUser.connectTo("Cafe Corner");

        // Before any portal login the probe is redirected, so the state is captive and exactly one
        // broadcast is sent.
        checkState();

        assertEquals(WiFiState.WIFI_CAPTIVE_PORTAL, App.wiFiState);
        assertEquals(1, captiveBroadcasts);
        String loginPage = WiFireReceiver.lastProbeResult.getRedirectUrl();
        assertTrue(loginPage.endsWith("/login"));

        // Posts accept=yes to the redirect URL the probe recorded, and only then probes again,
        // which gives internet.
        WiFireUtils.sendHttpRequest(loginPage, null, "POST", Collections.<String, Object>singletonMap("accept", "yes"), false);
        checkState();

        assertEquals(WiFiState.WIFI_INTERNET, App.wiFiState);
        String sessionId = PreferenceManager.getDefaultSharedPreferences(context).getString("current_session_id", null);
        // The session id saved in preferences points to a record whose ssid is the connected
        // network's name.
        assertEquals("Cafe Corner", ((Map<?, ?>) sessionRecord(sessionId)).get("ssid"));

        disconnectWifi();
        // After the disconnect, the connectivity broadcast is what ends the session; idling runs
        // its receiver.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(WiFiState.NO_WIFI, App.wiFiState);
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("current_session_id", null));
        // The session record stays in the database and gains a disconnected field, while the
        // preference is removed.
        assertNotNull(((Map<?, ?>) sessionRecord(sessionId)).get("disconnected"));
    }

    @Test
    public void networkWithoutItsOwnCheckIsProbedAtTheDefaultCheck() {
        // Gives "Office" networks a check at a loopback address on port 1, and the test expects
        // that network's state to be WIFI_LOCAL.
        ownCheck("Office", "http://127.0.0.1:1/generate_204");
        LoggedInUser.connectTo("Office LAN");
        checkState();
        assertEquals(WiFiState.WIFI_LOCAL, App.wiFiState);

        // "Cafe Corner" does not match the Office pattern, so it is probed at the default check
        // and is again seen as captive; the Office URL is not reused.
        LoggedInUser.connectTo("Cafe Corner");
        checkState();

        assertEquals(WiFiState.WIFI_CAPTIVE_PORTAL, App.wiFiState);
        assertTrue(WiFireReceiver.lastProbeResult.getRedirectUrl().endsWith("/login"));
    }

    @Test
    public void checkAnsweredWithAnErrorStatusIsACaptivePortal() {
        // Points the Office check at the default check server's "/status" path, which the test
        // expects to answer 404.
        ownCheck("Office", System.getProperty("wildfire.connectivitycheck.url") + "/status");
        LoggedInUser.connectTo("Office LAN");

        checkState();

        assertEquals(WiFiState.WIFI_CAPTIVE_PORTAL, App.wiFiState);
        // An error status is recorded in the probe result and counts as a captive portal.
        assertEquals(404, WiFireReceiver.lastProbeResult.getStatusCode());
    }

    @Test
    public void sessionAtAKnownPlaceKeepsTheDataUsedOnTheNetwork() {
        // Location permissions and a standing point let the session record a "g" field for the
        // place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        LoggedInUser.standAt(12.9716, 77.5946);
        // Received bytes are 5000 when the session starts and 12000 at the disconnect, so the
        // record must show 12000 − 5000 = 7000.
        ShadowTrafficStats.setTotalRxBytes(5000);
        LoggedInUser.connectTo("Cafe Corner");
        // Logs in on the portal before the first check, so that check already sees internet and
        // opens a session.
        WiFireUtils.sendHttpRequest(System.getProperty("wildfire.connectivitycheck.url") + "/login", null, "POST",
                Collections.<String, Object>singletonMap("accept", "yes"), false);
        checkState();
        String sessionId = PreferenceManager.getDefaultSharedPreferences(context).getString("current_session_id", null);
        assertNotNull(((Map<?, ?>) sessionRecord(sessionId)).get("g"));

        ShadowTrafficStats.setTotalRxBytes(12000);
        disconnectWifi();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(7000L, ((Number) ((Map<?, ?>) sessionRecord(sessionId)).get("dataConsumed")).longValue());
    }
}
