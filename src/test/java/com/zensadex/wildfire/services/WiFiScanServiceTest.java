/*
 * Checks that a destroyed WiFiScanService starts no Wi-Fi scan when
 * `WiFiScanService.setForceScan(true)` is called. A receiver counts scan-results broadcasts in
 * `scans`. The service is created, the test waits for one scan, and then it destroys the service
 * and resets the count. It forces a scan and runs the main looper for one second of virtual time,
 * expecting no broadcast.
 */
package com.zensadex.wildfire.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zensadex.wildfire.LoggedInUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app's Wi-Fi scan service, created and destroyed as the system does. */
@RunWith(RobolectricTestRunner.class)
public class WiFiScanServiceTest {

    /**
     * Broadcast counter: incremented by the receiver, reset and read by the test.
     */
    private int scans;

    @Test
    public void destroyedScannerStartsNoScanWhenAScreenAsksForFastScans() {
        Context context = RuntimeEnvironment.getApplication();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scans++;
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // One scan result gives the shadow WifiManager something to report when a scan runs.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(
                Collections.singletonList(LoggedInUser.scanResult("Cafe Corner", "aa:bb:cc:00:00:01", "[ESS]", -50)));
        ServiceController<WiFiScanService> service = Robolectric.buildService(WiFiScanService.class).create();
        // Waiting for a first broadcast shows the live service does scan, so a zero count later
        // comes from destruction rather than from a service that never scanned.
        LoggedInUser.waitUntil(() -> scans > 0);
        service.destroy();
        // Reset after destroy, so only broadcasts after the force-scan call are counted.
        scans = 0;

        // As a screen listing the networks around does when it resumes
        WiFiScanService.setForceScan(true);
        // One virtual second lets any delayed or posted scan request run before the count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(0, scans);
    }
}
