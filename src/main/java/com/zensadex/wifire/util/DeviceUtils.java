package com.zensadex.wifire.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Device capability checks.
 */
public class DeviceUtils {

    /**
     * From API 23 an app may change only the Wi-Fi configurations it created, unless it holds
     * the system's OVERRIDE_WIFI_CONFIG permission.
     */
    public static boolean isNetworkModificationAllowed(Context context) {
        return context.checkCallingOrSelfPermission("android.permission.OVERRIDE_WIFI_CONFIG")
                == PackageManager.PERMISSION_GRANTED;
    }
}
