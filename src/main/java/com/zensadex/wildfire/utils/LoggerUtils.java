/*
 * Returns a builder holding the current DHCP information from the app context's WifiManager,
 * written as DhcpInfo's string form followed by a newline.
 */
package com.zensadex.wildfire.utils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.zensadex.wildfire.App;

public class LoggerUtils {

    public static StringBuilder getLogData(){
        StringBuilder log = new StringBuilder();

        WifiManager wifi = (WifiManager)App.mContext.getSystemService( Context.WIFI_SERVICE );
        DhcpInfo d = wifi.getDhcpInfo();
        String dhcpInfo = d.toString() + "\n";

        log.append(dhcpInfo);

        return log;
    }

}
