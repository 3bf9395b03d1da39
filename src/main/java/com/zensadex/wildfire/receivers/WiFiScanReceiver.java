/*
 * Publishes Wi-Fi scan results to App after passing them through WiFiUtils.sortBySignal. Results
 * are read only when location permission is granted, and published only when the list is non-empty
 * and App.mContext is set.
 */
package com.zensadex.wildfire.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zensadex.wildfire.App;
import com.zensadex.wildfire.WiFiUtils;
import com.zensadex.wildfire.utils.PermissionsManager;

import java.util.List;

/**
 * Wrapper class to receive the scan results from Wi-Fi and publish them sorted by signal strength
 */
public class WiFiScanReceiver extends BroadcastReceiver
{

    private final static String TAG = "WiFiScanReceiver";
    WifiManager mWifiManager;
    List<ScanResult> results;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (mWifiManager == null)
        {
            mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }

        // The scan results are read only with location access. Without it the event is just
        // logged.
        if(PermissionsManager.checkPermissionAccess(PermissionsManager.PERMISSION_LOCATION))
        {
            results = mWifiManager.getScanResults();
            if (results != null && results.size() > 0)
            {
                // With App.mContext null the results are dropped, and the previously published
                // list stays unchanged.
                if(App.mContext != null)
                {
                    App.setAvailableAccessPoints(WiFiUtils.sortBySignal(results));
                }
            }
        }
        else
        {
            Log.d(TAG,"Location permission denied");
        }
    }
}
