/*
 * Reacts to connectivity broadcasts by using Util.isWiFiConnected to classify the state as Wi-Fi
 * connected or not. It then updates App's current network and Wi-Fi state, cancels the
 * notification that no longer applies, and sends a local "wifiState" broadcast. That broadcast
 * carries one of the integer state constants in its "state" extra.
 */
package com.zensadex.wildfire.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zensadex.wifire.enums.WiFiState;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.utils.NotificationUtils;
import com.zensadex.wildfire.utils.SpeedTestRunner;
import com.zensadex.wildfire.utils.Util;

/**
 * Class to handle Wi-Fi connect/disconnect events
 */
public class WiFiReceiver extends BroadcastReceiver
{
    /**
     * These values are sent in the "state" extra of the "wifiState" local broadcast.
     */
    public final static int CONNECTED = 0,
                            CONNECTED_NO_INTERNET = 1,
                            NOT_CONNECTED = 2,
                            CONNECTED_3G = 3;

    private final String TAG = "WiFiReceiver";

    /**
     * Static, so it is fetched once and shared by all receiver instances. It is only looked up in
     * the connected branch, which is the only place it is used.
     */
    static WifiManager mWifiManager;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent stateIntent = new Intent("wifiState");
        if(Util.isWiFiConnected())
        {
            if (mWifiManager == null)
            {
                mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            }

            stateIntent.putExtra("state",CONNECTED);

            App.checkNetworkState();

            Log.d(TAG, "CONNECTED");
            //since we have a wifi connection now, cancel the hotspot found notification
            NotificationUtils.cancelHotspotNotification(context);

            App.currentNetwork  = mWifiManager.getConnectionInfo();
        }
        else
        {
            // Without Wi-Fi but with a mobile data connection, pending speed test requests are
            // cancelled.
            if(Util.is3GConnected())
            {
                SpeedTestRunner.cancelAllRequests();
            }
            stateIntent.putExtra("state",NOT_CONNECTED);
            NotificationUtils.cancelCaptiveNotification(context);
            Log.d(TAG, "DISCONNECTED");
            App.currentNetwork = null;
            App.setWiFiState(WiFiState.NO_WIFI);
        }

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
        bm.sendBroadcast(stateIntent);
    }
}
