/*
 * Tests how the connector turns a hotspot and its scan result into a Wi-Fi configuration, and how
 * it reports the outcome through one ConnectionListener. Each test sets the user, builds a
 * HotSpot, feeds a simulated scan through the system broadcast, and calls connectToNetwork. It
 * then inspects the single network added to the shadow WifiManager and advances the main looper to
 * drive the later success or failure callback. The listener writes its outcome into the shared
 * result field. The tests also expect the static WiFire.connectionListener to be cleared once a
 * result is reported, and a second connect to be refused while one is pending.
 */
package com.zensadex.wifire;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.core.WiFireInitException;
import com.zensadex.wifire.interfaces.ConnectionListener;
import com.zensadex.wifire.models.HotSpot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectorTest {

    private Context context;
    private WifiManager wifiManager;
    /**
     * Stays null until the listener reports. It holds "connected" on success, or "<code>
     * <message>" on failure.
     */
    private String result;

    private final ConnectionListener listener = new ConnectionListener() {
        @Override
        public void onSuccess() {
            result = "connected";
        }

        @Override
        public void onFailure(WiFireException exception) {
            // For example, a failure with code 100 and message "Failed to connect" gives "100
            // Failed to connect".
            result = exception.getErrorCode() + " " + exception.getMessage();
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The scan-result store is static, so a scan left over from an earlier test is removed
        // before this test's scan.
        WiFireStore.scanResults.clear();
        // Runs AsyncTask work inline on the calling thread, so background steps of a connect
        // finish before the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Location permissions are granted up front, so location-gated Wi-Fi calls in the code
        // under test are not refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /** The system's scan reaches the SDK's scan receiver; returns the scan result the app would pass. */
    private ScanResult scan(String ssid, String capabilities) {
        ScanResult scan = new ScanResult();
        scan.SSID = ssid;
        scan.BSSID = "02:00:00:00:00:01";
        scan.capabilities = capabilities;
        scan.level = -50;
        // Only this one result is visible, so the scan receiver sees exactly the hotspot under
        // test.
        shadowOf(wifiManager).setScanResults(Collections.singletonList(scan));
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Idling lets the registered scan receiver handle the broadcast before the result is
        // passed to connectToNetwork.
        shadowOf(Looper.getMainLooper()).idle();
        return scan;
    }

    /** The system joins the network. */
    private void joinWifi(String ssid) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Adds a connected Wi-Fi network to the shadow, so connectivity checks see an active Wi-Fi
        // link.
        connectivity.addNetwork(ShadowNetwork.newInstance(7), wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiInfo reports the SSID wrapped in double quotes, so the connector's name comparison
        // sees the usual system form.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    private WifiConfiguration addedConfig() {
        // Exactly one configuration must have been added; a duplicate or a missing add fails here.
        assertEquals(1, wifiManager.getConfiguredNetworks().size());
        return wifiManager.getConfiguredNetworks().get(0);
    }

    @Test
    public void pskHotspotIsAddedWithItsPasswordAndReportsSuccessOnceJoined() throws Exception {
        WiFire.getInstance().setUserDetails("Asha Rao", "9876543210", null, "91");
        HotSpot hotSpot = new HotSpot();
        hotSpot.setSsid("Cafe Corner");
        hotSpot.encryptAndStorePassword("latte-2024");

        WiFireMaster.connectToNetwork(context, hotSpot, scan("Cafe Corner", "[WPA2-PSK-CCMP][ESS]"), listener);

        WifiConfiguration config = addedConfig();
        assertEquals("\"Cafe Corner\"", config.SSID);
        // The password was stored encrypted on the hotspot, yet the config must carry it in plain
        // text, quoted, as WifiConfiguration expects for a PSK.
        assertEquals("\"latte-2024\"", config.preSharedKey);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // The added network must also be the one enabled; the shadow records the last enabled
        // network id.
        assertEquals(config.networkId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);

        joinWifi("Cafe Corner");
        // Success is not reported at once. Advancing the looper by two seconds after joining lets
        // the delayed check see the joined network.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("connected", result);
        // After reporting, the static listener is cleared, which frees the way for a next connect.
        assertNull(WiFire.connectionListener);
    }

    @Test
    public void eapHotspotIsAddedWithTheUsersRadiusCredentials() throws Exception {
        WiFire.getInstance().setUserDetails("Asha Rao", "9876543210", null, "91");
        // The RADIUS secret is stored under the identity the connector builds: country code 91,
        // then the phone number, then "@wifire".
        WiFireStore.rootRef.child("radiusUsers").child("919876543210@wifire").setValue("radius-secret");
        // Lets the store's write run on the main looper before the connect reads it.
        shadowOf(Looper.getMainLooper()).idle();
        HotSpot hotSpot = new HotSpot();
        hotSpot.setSsid("Campus");
        hotSpot.setType("eap");

        WiFireMaster.connectToNetwork(context, hotSpot, scan("Campus", "[WPA2-EAP-CCMP][ESS]"), listener);
        // The EAP credential lookup finishes on the main looper, so it is idled before the
        // configuration is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        WifiEnterpriseConfig enterprise = addedConfig().enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Eap.TTLS, enterprise.getEapMethod());
        assertEquals(WifiEnterpriseConfig.Phase2.GTC, enterprise.getPhase2Method());
        assertEquals("919876543210@wifire", enterprise.getIdentity());
        // The secret fetched from the store must also be cached in the user session.
        assertEquals("radius-secret", UserSession.getCachedPassword(context));
    }

    @Test
    public void openHotspotThatIsNeverJoinedFailsAfterTheRetries() throws Exception {
        WiFire.getInstance().setUserDetails("Asha Rao", "9876543210", null, "91");
        HotSpot hotSpot = new HotSpot();
        hotSpot.setSsid("Station Free");

        WiFireMaster.connectToNetwork(context, hotSpot, scan("Station Free", "[ESS]"), listener);
        // An open network ("[ESS]" only) gets key management NONE.
        assertTrue(addedConfig().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        // At 58 seconds the retries are still running, so no result has been reported yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        assertNull(result);
        // Four more seconds, 62 in all, pass the end of the retry window, and the failure is then
        // expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertEquals("100 Failed to connect", result);
        assertNull(WiFire.connectionListener);
    }

    @Test
    public void connectIsRefusedWithoutAUserOrWhileAnotherAttemptRuns() throws Exception {
        HotSpot hotSpot = new HotSpot();
        hotSpot.setSsid("Cafe Corner");

        // At this point no user details are set, so the connect is refused at once with code 41.
        WiFireInitException noUser = assertThrows(WiFireInitException.class,
                () -> WiFireMaster.connectToNetwork(context, hotSpot, null, listener));
        assertEquals(41, noUser.getErrorCode());

        WiFire.getInstance().setUserDetails("Asha Rao", "9876543210", null, "91");
        // This attempt is accepted and left pending, because no scan and no join follow. The next
        // call therefore meets an attempt in progress and gets 109.
        WiFireMaster.connectToNetwork(context, hotSpot, null, listener);
        WiFireInitException busy = assertThrows(WiFireInitException.class,
                () -> WiFireMaster.connectToNetwork(context, hotSpot, null, listener));
        assertEquals(109, busy.getErrorCode());
    }
}
