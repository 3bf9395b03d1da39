/*
 * Checks how WiFireMaster sorts networks into prime, WANI and regex-supported by reading the
 * static AutoLoginManager.captiveConfigs list. setUp swaps in three configs: one prime, one WANI
 * with a URL pattern, and one with neither flag. tearDown swaps in an empty list so the shared
 * static state does not carry into other tests. Most tests pass SSIDs straight in. One test routes
 * a redirect URL through WiFireReceiver.lastProbeResult, one publishes a config through
 * WiFireStore.captiveConfigRef, and one drives Robolectric's connectivity shadow.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zensadex.wifire.models.CaptiveConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptiveConfigTest {

    /**
     * Builds a config with just the four fields these tests vary; passing null for urlRegex gives
     * a config with no URL pattern.
     */
    private static CaptiveConfig config(String ssidRegex, String urlRegex, boolean prime, boolean wani) {
        CaptiveConfig config = new CaptiveConfig();
        config.setSsidRegex(ssidRegex);
        config.setUrlRegex(urlRegex);
        config.setPrime(prime);
        config.setWani(wani);
        return config;
    }

    @Before
    public void setUp() {
        AutoLoginManager.captiveConfigs = new ArrayList<>();
        // Each SSID pattern is anchored with ^, so it must match at the start of the name: "Metro
        // Free WiFi" fits the first config.
        AutoLoginManager.captiveConfigs.add(config("^Metro Free", null, true, false));
        AutoLoginManager.captiveConfigs.add(config("^PM-WANI", "wani\\.portal\\.test", false, true));
        AutoLoginManager.captiveConfigs.add(config("^Mall Guest", null, false, false));
    }

    @After
    public void tearDown() {
        AutoLoginManager.captiveConfigs = new ArrayList<>();
    }

    @Test
    public void primeNetworkMatchesAPrimeConfigOnly() {
        assertTrue(WiFireMaster.isPrimeNetwork("Metro Free WiFi"));
        // "Mall Guest" matches the third config, whose prime flag is false, so a matching SSID
        // alone does not make a network prime.
        assertFalse(WiFireMaster.isPrimeNetwork("Mall Guest"));
    }

    @Test
    public void waniNetworkMatchesBySsid() {
        assertTrue(WiFireMaster.isWaniNetwork("PM-WANI Station"));
        assertFalse(WiFireMaster.isWaniNetwork("Metro Free WiFi"));
    }

    @Test
    public void waniNetworkMatchesByTheLastProbeRedirectUrl() {
        // Ties the redirect URL to "Hotel Lobby"; that host fits the WANI config's URL pattern,
        // whose dots are escaped and so match only literal dots, while no SSID pattern fits the
        // name.
        WiFireReceiver.lastProbeResult = new WiFiStateService.ProbeResult()
                .setSsid("Hotel Lobby").setRedirectUrl("http://wani.portal.test/login");

        assertTrue(WiFireMaster.isWaniNetwork("Hotel Lobby"));
        // "Other Lobby" has no probe result tied to it, so the redirect URL counts only for the
        // SSID it was recorded with.
        assertFalse(WiFireMaster.isWaniNetwork("Other Lobby"));
    }

    @Test
    public void regexSupportedNetworkMatchesAConfigOrTheGivenRegex() {
        assertTrue(WiFireMaster.isRegexSupportedNetwork("Mall Guest", null));
        // No config in setUp matches "Airport Free", so only the "^Airport" passed as the second
        // argument can make this true.
        assertTrue(WiFireMaster.isRegexSupportedNetwork("Airport Free", "^Airport"));
        assertFalse(WiFireMaster.isRegexSupportedNetwork("Home Network", null));
    }

    @Test
    public void configsPublishedByTheServerReplaceTheHeldOnes() {
        Map<String, Object> airport = new HashMap<>();
        airport.put("ssidRegex", "^Airport");
        airport.put("prime", true);
        // Publishes one config, under child "0", that sets only ssidRegex and prime; idling the
        // main looper delivers the database change to the listener.
        WiFireStore.captiveConfigRef.child("0").setValue(airport);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(WiFireMaster.isPrimeNetwork("Airport Free"));
        // Metro was prime before the publish, so this false shows the published list replaces the
        // held one rather than adding to it.
        assertFalse(WiFireMaster.isPrimeNetwork("Metro Free WiFi"));
    }

    @Test
    public void mobileHotspotIsWiFiWhileTheActiveConnectionIsMetered() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With no Wi-Fi network registered in the shadow, the device is not counted as a hotspot.
        assertFalse(WiFireMaster.isMobileHotspot(context));

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Registers a connected Wi-Fi network without making it the active one; the true that
        // follows depends on Wi-Fi being present while a different connection stays active.
        connectivity.addNetwork(ShadowNetwork.newInstance(7), wifi);
        assertTrue(WiFireMaster.isMobileHotspot(context));

        // Once the same Wi-Fi info becomes the active network, the hotspot test turns false.
        connectivity.setActiveNetworkInfo(wifi);
        assertFalse(WiFireMaster.isMobileHotspot(context));
    }
}
