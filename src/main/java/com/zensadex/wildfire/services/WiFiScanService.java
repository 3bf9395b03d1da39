package com.zensadex.wildfire.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.zensadex.wildfire.App;

/**
 * The app's Wi-Fi scan service: the SDK's scan loop, plus what the app asks of it. The results
 * reach the app through receivers.WiFiScanReceiver.
 */
public class WiFiScanService extends com.zensadex.wifire.WiFiScanService {

    /**
     * Set once the first scan results have arrived, so an empty list can be told from a scan still
     * in progress.
     */
    public static boolean firstScanComplete = false;
    private static boolean running = false;

    BroadcastReceiver firstScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            firstScanComplete = true;
            unregisterFirstScanReceiver();
        }
    };
    private boolean firstScanReceiverRegistered = false;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        if (!firstScanComplete) {
            registerReceiver(firstScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            firstScanReceiverRegistered = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        unregisterFirstScanReceiver();
    }

    private void unregisterFirstScanReceiver() {
        if (firstScanReceiverRegistered) {
            unregisterReceiver(firstScanReceiver);
            firstScanReceiverRegistered = false;
        }
    }

    public static boolean isScannerRunning() {
        return running;
    }

    /**
     * Starts a scan now, besides the service's own loop.
     */
    public static void performScan() {
        if (App.mContext != null) {
            WifiManager wifiManager = (WifiManager) App.mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.startScan();
        }
    }

    /**
     * true while a screen lists the networks around: scans every 10 s; false: the slower
     * background rate.
     */
    public static void setForceScan(boolean force) {
        setEnabled(force);
    }
}
