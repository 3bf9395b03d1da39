package com.zensadex.wifire;

import com.zensadex.wifire.models.CaptiveConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CaptiveConfigTest {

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
        AutoLoginManager.captiveConfigs.add(config("^Metro Free", null, true, false));
        AutoLoginManager.captiveConfigs.add(config("^PM-WANI", "wani\\.portal\\.test", false, true));
        AutoLoginManager.captiveConfigs.add(config("^Mall Guest", null, false, false));
        WiFireReceiver.stateListener = null;
    }

    @After
    public void tearDown() {
        AutoLoginManager.captiveConfigs = new ArrayList<>();
        WiFireReceiver.stateListener = null;
    }

    @Test
    public void primeNetworkMatchesAPrimeConfigOnly() {
        assertTrue(WiFireMaster.isPrimeNetwork("Metro Free WiFi"));
        assertFalse(WiFireMaster.isPrimeNetwork("Mall Guest"));
    }

    @Test
    public void waniNetworkMatchesBySsid() {
        assertTrue(WiFireMaster.isWaniNetwork("PM-WANI Station"));
        assertFalse(WiFireMaster.isWaniNetwork("Metro Free WiFi"));
    }

    @Test
    public void waniNetworkMatchesByTheLastProbeRedirectUrl() {
        WiFireReceiver.stateListener = new WiFiStateService.ProbeResult()
                .setSsid("Hotel Lobby").setRedirectUrl("http://wani.portal.test/login");

        assertTrue(WiFireMaster.isWaniNetwork("Hotel Lobby"));
        assertFalse(WiFireMaster.isWaniNetwork("Other Lobby"));
    }

    @Test
    public void regexSupportedNetworkMatchesAConfigOrTheGivenRegex() {
        assertTrue(WiFireMaster.isRegexSupportedNetwork("Mall Guest", null));
        assertTrue(WiFireMaster.isRegexSupportedNetwork("Airport Free", "^Airport"));
        assertFalse(WiFireMaster.isRegexSupportedNetwork("Home Network", null));
    }
}
