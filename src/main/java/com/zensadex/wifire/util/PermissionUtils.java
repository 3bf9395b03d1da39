/*
 * Checks runtime permissions by group code. Below API 23 every call returns true because runtime
 * checks are skipped, and any unknown code also returns true.
 */
package com.zensadex.wifire.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class PermissionUtils {
    /**
     * 1 << 5 = 32, next to the literal codes 33 and 34 used below.
     */
    public static final int PERMISSION_LOCATION = 1 << 5;

    public static boolean hasPermission(int permissionType, Context context) {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (permissionType) {
                case PERMISSION_LOCATION:
                    // Location counts as granted only when both coarse and fine location are
                    // granted; for example, coarse alone gives false.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        hasPermission = false;
                    }
                    break;
                case 33: // SMS read and receive
                    // Both READ_SMS and RECEIVE_SMS must be granted for true.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                        hasPermission = false;
                    }
                    break;
                case 34: // accounts
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                        hasPermission = false;
                    }
                    break;
                default:
                    break;
            }
        }
        return hasPermission;
    }
}
