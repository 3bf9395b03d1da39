/*
 * Handles WiFi scan broadcasts in two steps. When sync_running is set it resumes sync the same way
 * WiFiChangeReceiver does, and then, if location permission is granted, it reads the latest scan
 * results and passes them, ordered by WifiConnector.sortScanResults, to
 * WiFireStore.setAccessPoints.
 */
package com.zensadex.wifire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.zensadex.wifire.core.WiFireLogger;
import com.zensadex.wifire.util.PermissionUtils;

import java.util.List;

public class WiFiScanReceiver extends BroadcastReceiver {

    /**
     * Fetched lazily from the application context and reused across broadcasts handled by this
     * receiver instance.
     */
    WifiManager wifiManager;
    List<ScanResult> scanResults;

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences.getBoolean("sync_running", false)) {
            if(!WiFire.isSyncEnabled){
                WiFireLogger.log("Resuming sync");
                WiFireStore.initFirebase(context);
            }
            int radius = sharedPreferences.getInt("sync_radius", HotSpotService.SYNC_RADIUS_DEFAULT);
            boolean offlineMode = sharedPreferences.getBoolean("offline_mode", false);
            WiFireStore.startSync(context, offlineMode, radius, sharedPreferences);
        }
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        // From Android M on, scan results are only available to apps holding location permission,
        // so without it only a warning is logged.
        if(PermissionUtils.hasPermission(PermissionUtils.PERMISSION_LOCATION, context)) {
            scanResults = wifiManager.getScanResults();
            // A null or empty result list leaves the previously stored access points unchanged.
            if (scanResults != null && scanResults.size() > 0) {
                WiFireStore.setAccessPoints(WifiConnector.sortScanResults(scanResults), context);
            }
        }else{
            WiFireLogger.warning("Location permission denied");
        }
    }
}
