/*
 * Saves or reuses a Wi-Fi configuration for a HotSpot, asks the system to connect to it, and
 * exposes simple Wi-Fi state checks. Both add methods get their configuration from
 * HotSpot.createWiFiConfiguration and return a network id, or -2 when the hotspot or configuration
 * is null; addNetwork and updateNetwork can also return -1. addWiFiNetworkV2 turns Wi-Fi on, drops
 * any current connection and always enables the target. addSharedNetwork leaves the Wi-Fi state
 * alone and enables the network only when no Wi-Fi connection exists. Every call uses the
 * WifiManager from App.mContext.
 */
package com.zensadex.wildfire.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.MainActivity;

public class WiFiManager {

    @SuppressWarnings("deprecation")
    public static int addWiFiNetworkV2(HotSpot hotSpot) {
        int returnVal;
        if (hotSpot == null) {
            returnVal = -2;
        } else {
            WifiManager wifiManager = (WifiManager) App.mContext.getSystemService(Context.WIFI_SERVICE);
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            if (Util.isWiFiConnected()) {
                wifiManager.disconnect();
            }

            String passKey = null;
            // A hotspot with a password gets its plaintext key; one without sets the static
            // MainActivity.connectedToCaptive flag as a side effect.
            if (hotSpot.getPassword() != null) {
                passKey = hotSpot.fetchPlaintextPassword();
            } else {
                /*If there is no password then we assume that the user is connecting to a captive portal*/
                MainActivity.connectedToCaptive = true;
            }

            final WifiConfiguration wifiConfig = hotSpot.createWiFiConfiguration(App.mContext, passKey);
            if (wifiConfig == null) {
                returnVal = -2;
            } else {
                // A non-negative networkId means the configuration is already saved. Below Android
                // M an open network is removed and re-added, with its id reset to -1 so addNetwork
                // creates a new entry, while a secured one is updated in place. From M on, the
                // saved id is reused without updating.
                if (wifiConfig.networkId > -1) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        if (passKey == null) {
                            removeNetwork(wifiConfig.networkId);
                            wifiConfig.networkId = -1;
                            returnVal = wifiManager.addNetwork(wifiConfig);
                            wifiManager.enableNetwork(returnVal, true);
                        } else {
                            returnVal = wifiManager.updateNetwork(wifiConfig);
                            wifiManager.enableNetwork(returnVal, true);
                        }
                    } else {
                        returnVal = wifiConfig.networkId;
                        wifiManager.enableNetwork(wifiConfig.networkId, true);
                    }
                } else {
                    returnVal = wifiManager.addNetwork(wifiConfig);
                    wifiManager.enableNetwork(returnVal, true);
                }
            }
        }
        return returnVal;
    }

    @SuppressWarnings("deprecation")
    public static int addSharedNetwork(HotSpot hotSpot) {
        int returnVal;
        if (hotSpot == null) {
            returnVal = -2;
        } else {
            WifiManager wifiManager = (WifiManager) App.mContext.getSystemService(Context.WIFI_SERVICE);
            String passKey = null;

            // Unlike addWiFiNetworkV2, a missing password here leaves the captive flag untouched.
            if (hotSpot.getPassword() != null) {
                passKey = hotSpot.fetchPlaintextPassword();
            }

            final WifiConfiguration wifiConfig = hotSpot.createWiFiConfiguration(App.mContext, passKey);
            if (wifiConfig == null) {
                returnVal = -2;
            } else {
                if (wifiConfig.networkId > -1) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        if (passKey == null) {
                            removeNetwork(wifiConfig.networkId);
                            wifiConfig.networkId = -1;
                            returnVal = wifiManager.addNetwork(wifiConfig);
                            // Enabling only when no Wi-Fi connection exists saves a shared network
                            // without breaking the user's current connection.
                            if (!Util.isWiFiConnected()) {
                                wifiManager.enableNetwork(returnVal, true);
                            }
                        } else {
                            returnVal = wifiManager.updateNetwork(wifiConfig);
                            if (!Util.isWiFiConnected()) {
                                wifiManager.enableNetwork(returnVal, true);
                            }
                        }
                    } else {
                        returnVal = wifiConfig.networkId;
                        if (!Util.isWiFiConnected()) {
                            wifiManager.enableNetwork(wifiConfig.networkId, true);
                        }
                    }
                } else {
                    returnVal = wifiManager.addNetwork(wifiConfig);
                    if (!Util.isWiFiConnected()) {
                        wifiManager.enableNetwork(returnVal, true);
                    }
                }
            }
        }
        return returnVal;
    }

    /**
     * Removes the saved network with the given id; the boolean result from WifiManager is ignored.
     */
    public static void removeNetwork(int currNetId) {
        WifiManager wifiManager = (WifiManager) App.mContext.getSystemService(Context.WIFI_SERVICE);
        wifiManager.removeNetwork(currNetId);
    }

    public static boolean isWiFiOn() {
        WifiManager wifiMgr = (WifiManager) App.mContext.getSystemService(Context.WIFI_SERVICE);
        return wifiMgr.isWifiEnabled();
    }

    /**
     * isScanAlwaysAvailable exists only from API 18, and the short-circuit keeps older devices
     * from calling it.
     */
    public static boolean isBackgroundScanningOn() {
        WifiManager wifiMgr = (WifiManager) App.mContext.getSystemService(Context.WIFI_SERVICE);
        //Need minimum API 18 for scanning in background
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && wifiMgr.isScanAlwaysAvailable();
    }
}
