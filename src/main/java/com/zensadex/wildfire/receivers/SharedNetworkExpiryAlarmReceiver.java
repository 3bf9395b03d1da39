/*
 * Handles a shared network's expiry alarm set by BootReceiver.setSharedNetworkExpiryAlarm. It
 * removes the matching saved Wi-Fi configuration, deletes the share through FirebaseHelper, and
 * drops the local MyNetworksDB entry. An alarm without a "key" extra is only logged.
 */
package com.zensadex.wildfire.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import com.zensadex.wildfire.databaseHelper.MyNetworksDB;
import com.zensadex.wildfire.utils.FirebaseHelper;
import com.zensadex.wildfire.utils.NotificationUtils;
import com.zensadex.wildfire.utils.Util;

import java.util.List;

public class SharedNetworkExpiryAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = SharedNetworkExpiryAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        context = context.getApplicationContext();
        Bundle extras = intent.getExtras();
        String key = extras.getString("key", null);
        String ssid = extras.getString("ssid", null);
        if (key != null) {
            Log.d(TAG, "Received expiry alarm for " + key);
            WifiManager wm = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
            List<WifiConfiguration> l = wm.getConfiguredNetworks();
            // the configured networks list is null while Wi-Fi is turned off
            if (l != null) {
                for (WifiConfiguration w : l) {
                    // Configured SSIDs go through Util.formatSsidText before comparison. Only the
                    // first match is removed, and then the configuration is saved.
                    if (w.SSID != null && ssid.equals(Util.formatSsidText(w.SSID))) {
                        wm.removeNetwork(w.networkId);
                        wm.saveConfiguration();
                        break;
                    }
                }
            }
            FirebaseHelper.deleteSharedWithMe(key);
            MyNetworksDB db = new MyNetworksDB(context);
            // The remote delete above runs every time. The local delete and the notification
            // happen only if the entry is still in the expiry list, so an alarm for an entry that
            // was already removed shows nothing.
            if (db.getSharedNetworksWithExpiry().containsKey(key)) {
                db.deleteFavouriteNetwork(key);

                NotificationUtils.showSharedNetworkExpiryNotificationOrPopup(key, ssid);
            }
        } else {
            Log.e(TAG, "Received expiry alarm with null key");
        }
    }
}
