/*
 * Adapts WiFireReceiver callbacks to the app. A captive portal state triggers a local
 * "captivePortalDetected" broadcast. For a logged-in user it then either starts a background prime
 * login or, while MainActivity is not in the foreground, shows a Wani or generic captive-portal
 * notification. Every other state is ignored.
 */
package com.zensadex.wildfire.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zensadex.wifire.WiFireHelper;
import com.zensadex.wifire.WiFireHotspot;
import com.zensadex.wifire.WiFireMaster;
import com.zensadex.wifire.WiFireReceiver;
import com.zensadex.wifire.enums.WiFiState;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.MainActivity;
import com.zensadex.wildfire.cache.WaniHotspotsCache;
import com.zensadex.wildfire.utils.NotificationUtils;
import com.zensadex.wildfire.utils.Util;

import java.util.ArrayList;

/**
 * Wrapper class for the wifire receiver
 */
public class WiFireStateReceiver extends WiFireReceiver
{

    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // mContext is assigned only after the superclass handles the intent, so it can still be
        // null when onWiFiStateChange runs. The fallback below covers that case.
        super.onReceive(context, intent);
        mContext = context;
    }

    @Override
    public void onWiFiStateChange(WiFiState wiFiState, WiFireHotspot hotspot)
    {
        //we received a null context, so try to get it from the app class
        if(mContext == null && App.mContext != null)
        {
            mContext = App.mContext;
        }
        // The local broadcast goes out for every captive portal, whether or not a user is logged
        // in.
        if(mContext != null && wiFiState == WiFiState.WIFI_CAPTIVE_PORTAL)
        {
            //send a local broadcast that a captive portal was detected
            LocalBroadcastManager bm = LocalBroadcastManager.getInstance(mContext);
            Intent captivePortalIntent = new Intent("captivePortalDetected");
            bm.sendBroadcast(captivePortalIntent);

            String ssid = WiFireHelper.getCurrentSsid(mContext);


            if(Util.isUserLoggedIn())
            {
                // A prime network takes precedence over notifications, but only when the current
                // user is prime.
                if (ssid != null && WiFireMaster.isPrimeNetwork(ssid) && App.isUserPrime)
                {
                    //log in to the prime network in the background
                    Util.startPrimeLoginInBackground(mContext, ssid);
                }
                else if (!MainActivity.isInForeground && ssid != null && WaniHotspotsCache.getInstance().get(ssid) != null && WaniHotspotsCache.getInstance().get(ssid).isWani())
                {
                    // This is chosen only when the cached hotspot for this SSID is marked Wani.
                    NotificationUtils.createWaniNotification(mContext, ssid);
                }
                else if (!MainActivity.isInForeground)
                {
                    // When MainActivity is in the foreground, no notification is shown and only
                    // the local broadcast above is sent.
                    NotificationUtils.createCaptivePortalNotification(mContext);
                }
            }
        }
    }

    @Override
    public void onWiFiNetworkInRange(ArrayList<WiFireHotspot> networksInRange)
    {

    }
}
