package com.zensadex.wifire;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zensadex.wifire.enums.WiFiState;
import com.zensadex.wifire.interfaces.NetworkStateListener;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import servers.CaptivePortalServer;
import servers.StandInServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The current-state probe (WiFire.getCurrentState → WiFiStateService) on a Wi-Fi network behind
 * the captive-portal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiStateServiceTest {

    private Application context;

    @BeforeClass
    public static void startServers() {
        // Before WiFiStateService reads its address.
        StandInServers.start();
    }

    @Before
    public void connectToWifi() {
        CaptivePortalServer.logout();
        context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(100), wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"Cafe Portal\"");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void probeReportsCaptiveBeforePortalLoginAndInternetAfter() throws Exception {
        assertEquals(WiFiState.WIFI_CAPTIVE_PORTAL, probe());

        // The user fills in the portal's form, at the address the probe was redirected to.
        String portal = WiFireReceiver.stateListener.getRedirectUrl();
        assertNotNull(portal);
        HttpURLConnection form = (HttpURLConnection) new URL(portal).openConnection();
        form.setRequestMethod("POST");
        form.setDoOutput(true);
        form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = form.getOutputStream()) {
            out.write("phone=9876543210&accept=yes".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, form.getResponseCode());
        form.disconnect();

        assertEquals(WiFiState.WIFI_INTERNET, probe());
    }

    private WiFiState probe() throws Exception {
        final WiFiState[] result = new WiFiState[1];
        // Services the app started on its own are not this probe.
        while (shadowOf(context).getNextStartedService() != null) {
        }
        WiFire.getInstance().getCurrentState(new NetworkStateListener() {
            @Override
            public void onResult(WiFiState state) {
                result[0] = state;
            }
        });
        Intent started = shadowOf(context).getNextStartedService();
        assertNotNull(started);
        ServiceController<WiFiStateService> service = Robolectric.buildService(WiFiStateService.class, started)
                .create().startCommand(0, 1);
        for (int i = 0; i < 2000 && result[0] == null; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        service.destroy();
        return result[0];
    }
}
