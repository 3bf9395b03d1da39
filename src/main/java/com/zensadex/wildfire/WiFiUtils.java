package com.zensadex.wildfire;

import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.core.GeoHash;
import com.zensadex.wifire.WiFireHelper;
import com.zensadex.wifire.core.ErrorCodes;
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wifire.util.ConnectionErrors;
import com.zensadex.wildfire.utils.SignalComparator;
import com.zensadex.wildfire.utils.Util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

/**
 * Wi-Fi helpers of the app: scan results, saved networks and the hotspot records made from them.
 * Capabilities are hotspot types: "open", "psk" or "eap".
 */
public class WiFiUtils {

    private static WifiManager getWifiManager() {
        return (WifiManager) App.mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Sorts the list in place, strongest signal first, and returns it.
     */
    public static List<ScanResult> sortBySignal(List<ScanResult> scanResults) {
        Collections.sort(scanResults, new SignalComparator());
        return scanResults;
    }

    //region Saved networks

    private static WifiConfiguration findConfiguration(String ssid) {
        List<WifiConfiguration> configurations = getWifiManager().getConfiguredNetworks();
        ssid = Util.formatSsidText(ssid);
        if (configurations != null && ssid != null) {
            for (WifiConfiguration configuration : configurations) {
                if (configuration != null && ssid.equals(Util.formatSsidText(configuration.SSID))) {
                    return configuration;
                }
            }
        }
        return null;
    }

    /**
     * True when the device has a saved configuration for the SSID.
     */
    public static boolean isKnownNetwork(String ssid) {
        return findConfiguration(ssid) != null;
    }

    public static boolean isKnownNetwork(ScanResult scanResult) {
        return isKnownNetwork(scanResult.SSID);
    }

    //endregion

    //region Capability

    public static String getWifiCapability(ScanResult scanResult) {
        String capabilities = scanResult.capabilities;
        if (capabilities == null) {
            return "open";
        }
        if (capabilities.contains("EAP")) {
            return "eap";
        } else if (capabilities.contains("WPA") || capabilities.contains("WEP")
                || capabilities.contains("PSK") || capabilities.contains("SAE")) {
            return "psk";
        }
        return "open";
    }

    /**
     * The capability of the SSID in the last scan, or null when it is not in range.
     */
    public static String getWifiCapability(String ssid) {
        ScanResult scanResult = App.accessPointMap.get(Util.formatSsidText(ssid));
        if (scanResult == null) {
            return null;
        }
        return getWifiCapability(scanResult);
    }

    //endregion

    //region Hotspot records

    private static HotSpot createHotspot(String ssid, String bssid, String type) {
        HotSpot hotSpot = new HotSpot();
        hotSpot.setSsid(ssid);
        hotSpot.setBssid(bssid);
        hotSpot.setType(type);

        double lat = 0, lng = 0;
        Location location = Util.getLocation(App.mContext);
        if (location != null) {
            lat = location.getLatitude();
            lng = location.getLongitude();
        }
        hotSpot.setL(Util.getFirebaseList(new Double[]{lat, lng}));
        hotSpot.setG(new GeoHash(new GeoLocation(lat, lng)).getGeoHashString());
        return hotSpot;
    }

    /**
     * A new hotspot record for the scanned network, placed at the current location.
     */
    public static HotSpot getHotspot(ScanResult scanResult) {
        return createHotspot(Util.formatSsidText(scanResult.SSID), scanResult.BSSID, getWifiCapability(scanResult));
    }

    /**
     * A new hotspot record for the network the device is connected to, placed at the current
     * location. Its type comes from the last scan, else from the saved configuration.
     */
    public static HotSpot getHotspot() {
        String ssid = WiFireHelper.getCurrentSsid(App.mContext);
        String bssid = null;
        WifiInfo wifiInfo = getWifiManager().getConnectionInfo();
        if (ssid != null && wifiInfo != null) {
            bssid = wifiInfo.getBSSID();
        }

        String type = getWifiCapability(ssid);
        if (type == null) {
            WifiConfiguration configuration = findConfiguration(ssid);
            if (configuration != null) {
                if (configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                        || configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
                    type = "eap";
                } else if (configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
                        || configuration.wepKeys[0] != null) {
                    type = "psk";
                } else {
                    type = "open";
                }
            }
        }
        return createHotspot(ssid, bssid, type);
    }

    //endregion

    /**
     * Why the saved network with this id could not connect, in the SDK's words.
     */
    public static String getConnectionError(int networkId) {
        String message = null;
        WifiConfiguration configuration = null;
        List<WifiConfiguration> configurations = getWifiManager().getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration wifiConfiguration : configurations) {
                if (wifiConfiguration != null && wifiConfiguration.networkId == networkId) {
                    configuration = wifiConfiguration;
                    break;
                }
            }
        }

        if (configuration != null) {
            try {
                int reason;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Method method = configuration.getClass().getMethod("getNetworkSelectionStatus");
                    Object status = method.invoke(configuration);
                    Field field = status.getClass().getDeclaredField("mNetworkSelectionDisableReason");
                    field.setAccessible(true);
                    reason = (int) field.get(status);
                } else {
                    reason = (int) configuration.getClass().getField("disableReason").get(configuration);
                }
                message = ConnectionErrors.ERROR_MESSAGES.get(ConnectionErrors.mapErrorCode(reason));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (message == null) {
            message = ConnectionErrors.ERROR_MESSAGES.get(ErrorCodes.WIFI_DISABLED_UNKNOWN_REASON);
        }
        return message;
    }

    /**
     * The WiFire icon for a signal level in dBm, from lvl_00 (weakest) to lvl_03 (strongest).
     */
    public static int getWifireSignalIcon(int level) {
        switch (WifiManager.calculateSignalLevel(level, 4)) {
            case 0:
                return R.drawable.wifire_icon_lvl_00;
            case 1:
                return R.drawable.wifire_icon_lvl_01;
            case 2:
                return R.drawable.wifire_icon_lvl_02;
            default:
                return R.drawable.wifire_icon_lvl_03;
        }
    }
}
