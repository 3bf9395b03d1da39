package com.zensadex.wifire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.preference.PreferenceManager;

import com.zensadex.wifire.enums.WiFiState;

import java.util.ArrayList;

/**
 * An abstract receiver for network change callbacks from the library. The app must extend the class
 * and implement both the methods.
 */
public abstract class WiFireReceiver extends BroadcastReceiver {

    /**
     * Last probe result handed to broadcastWiFiState. WiFireMaster reads its redirect URL for the
     * matching SSID.
     */
    static WiFiStateService.ProbeResult lastProbeResult;

    /**
     * Informs the app of the current type of network. The {@link WiFireHotspot} object is non-null
     * when the connected SSID is a known WiFiRE hotspot.
     *
     * @param wiFiState Type of WiFi Option, e.g. {@link WiFiState#NO_WIFI}.
     * @param wiFireHotspot The matching hotspot, or null.
     */
    public abstract void onWiFiStateChange(WiFiState wiFiState, WiFireHotspot wiFireHotspot);

    /**
     * Called when the library broadcasts the compatible hotspots in range.
     * @param hotSpots List of compatible hotspots in range.
     */
    public abstract void onWiFiNetworkInRange(ArrayList<WiFireHotspot> hotSpots);


    @Override
    public void onReceive(final Context context, Intent intent){
        String action = intent.getAction();

        // Only the two library actions are handled; any other action is ignored.
        if(action.equals("com.zensadex.wifire.WIFI_STATE_CHANGE")){
            WiFiState state = null;
            if(intent.hasExtra("wifiState"))
                state = (WiFiState) intent.getSerializableExtra("wifiState");

            if(state != null){
                String wifiName = WifiConnector.getCurrentSsid(context);

                // NO_WIFI is ignored while an SSID is still reported
                if(wifiName != null && state == WiFiState.NO_WIFI) return;

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The dedup key is the SSID followed by the state name. For example, SSID "Lobby"
                // with state S gives "LobbyS", while NO_WIFI alone gives "NO_WIFI".
                String prevNotify = preferences.getString("last_captive_network_notification", "");
                WiFireHotspot wiFireHotspot = null;
                // When the state is not NO_WIFI and no SSID is available, notify stays "". That
                // matches the default of an unset preference, so no callback fires.
                String notify = "";
                if(state != WiFiState.NO_WIFI){
                    if(wifiName != null) {
                        notify = wifiName + state.name();
                        WiFiNetwork wiFiNetwork = WiFireStore.hotspots.get(wifiName);
                        if(wiFiNetwork != null) {
                            ScanResult scanResult = WiFireStore.scanResults.get(wifiName);
                            String label = WiFireStore.ssidLabels.get(wifiName);
                            // The level is -1 when no scan result is stored for the SSID.
                            int level = scanResult != null ? scanResult.level : -1;

                            wiFireHotspot = new WiFireHotspot(wiFiNetwork, level, label);
                        }
                    }
                }
                else {
                    notify = WiFiState.NO_WIFI.name();
                }

                // This uses a different preference key from broadcastWiFiState, so the sender and
                // the receiver each de-duplicate on their own.
                if(!prevNotify.equals(notify)) {
                    preferences.edit().putString("last_captive_network_notification", notify).apply();
                    onWiFiStateChange(state, wiFireHotspot);
                }
            }
        }
        else if(action.equals("com.zensadex.wifire.WIFI_IN_RANGE")){
            ArrayList<WiFireHotspot> hotspots = intent.getParcelableArrayListExtra("hotspots");

            if(hotspots != null){
                onWiFiNetworkInRange(hotspots);
            }
        }
    }

    /**
     * Helper routine to broadcast the state response to any listener in the app. The preference sharing
     * ensures that the same state is not broadcast twice in a row.
     * @param context Context object.
     * @param state Current WiFi state.
     * @param result Latest probe result.
     */
    protected static void broadcastWiFiState(Context context, WiFiState state, WiFiStateService.ProbeResult result){
        // Stored before the duplicate check, so even a suppressed broadcast updates the probe
        // result.
        lastProbeResult = result;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String prevNotify = preferences.getString("last_captive_network_broadcast", null);

        String wifiName = WifiConnector.getCurrentSsid(context);
        String notify = null;

        if(state != WiFiState.NO_WIFI) {
            if(wifiName != null) {
                notify = wifiName + state.name();
            }
        }
        else {
            notify = WiFiState.NO_WIFI.name();
        }

        // A null notify (a state other than NO_WIFI with no SSID) sends nothing and leaves the
        // stored value unchanged.
        if(notify != null && (prevNotify == null || !prevNotify.equals(notify))) {
            preferences.edit().putString("last_captive_network_broadcast", notify).apply();
            Intent broadcastIntent = new Intent("com.zensadex.wifire.WIFI_STATE_CHANGE");
            broadcastIntent.putExtra("wifiState", state);
            broadcastIntent.setPackage(context.getPackageName());
            context.sendBroadcast(broadcastIntent);
        }
    }

    static String getCurrentRedirectUrl(Context context){
        String ssid = WifiConnector.getCurrentSsid(context);
        String redirectUrl = null;

        // Returns null unless the last probe belongs to the currently connected SSID.
        if(lastProbeResult != null && ssid != null && lastProbeResult.getSsid().equals(ssid)){
            redirectUrl = lastProbeResult.getRedirectUrl();
        }

        return redirectUrl;
    }
}
