/*
 * Static helpers that read Wi-Fi state: whether the radio is on, whether scan-always is available,
 * the current SSID and connection through WifiConnector, and whether a hotspot's SSID is in
 * WiFireStore's hotspot map.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

public class WiFireHelper {

    public static boolean isBackgroundScanningOn(Context context) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // isScanAlwaysAvailable exists from API 18, so older devices always report false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return wifiManager.isScanAlwaysAvailable();
        }
        return false;
    }

    public static boolean isWiFiOn(Context context) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    public static String getCurrentSsid(Context context) {
        return WifiConnector.getCurrentSsid(context);
    }

    public static boolean isWiFiConnected(Context context) {
        return WifiConnector.isConnectedToWifi(context);
    }

    public static boolean isNetworkInRange(WiFireHotspot hotspot) {
        // In range means the SSID is a key of WiFireStore.hotspots; a null hotspot or null SSID
        // gives false without a lookup.
        return !(hotspot == null || hotspot.getSsid() == null)
                && WiFireStore.hotspots.containsKey(hotspot.getSsid());
    }
}
