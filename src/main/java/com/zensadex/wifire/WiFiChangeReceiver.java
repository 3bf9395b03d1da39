/*
 * Reacts to a WiFi change broadcast by resuming hotspot sync and then updating the WiFi state.
 * When the default preferences mark sync_running, it re-initialises Firebase if
 * WiFire.isSyncEnabled is false and restarts sync with the stored radius and offline mode.
 * Separately, an active WiFi connection launches WiFiStateService, while no WiFi broadcasts
 * NO_WIFI and ends the tracked session.
 */
package com.zensadex.wifire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zensadex.wifire.core.WiFireLogger;
import com.zensadex.wifire.enums.WiFiState;

public class WiFiChangeReceiver extends BroadcastReceiver {
    public WiFiChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences.getBoolean("sync_running", false)) {
            if(!WiFire.isSyncEnabled){
                WiFireLogger.log("Resuming sync");
                WiFireStore.initFirebase(context);
            }
            // Without a stored radius the sync uses HotSpotService.SYNC_RADIUS_DEFAULT, which is
            // 1500 meters.
            int radius = sharedPreferences.getInt("sync_radius", HotSpotService.SYNC_RADIUS_DEFAULT);
            boolean offlineMode = sharedPreferences.getBoolean("offline_mode", false);
            WiFireStore.startSync(context, offlineMode, radius, sharedPreferences);
        }
        if ( WifiConnector.isConnectedToWifi(context)) {
            WiFiStateService.launch(context);
        } else {
            WiFireReceiver.broadcastWiFiState(context, WiFiState.NO_WIFI, null);
            SessionTracker.sessionEnded(context);
        }
    }

}
