/*
 * Requests and checks Android runtime permissions in groups: location, SMS, or both. The group
 * constants are also passed as the request code, so the activity's permission-result callback can
 * tell which group was asked for. Below API 23 a request does nothing and a check reports true,
 * because permissions there are granted at install time.
 */
package com.zensadex.wildfire.utils;

import android.Manifest.permission;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.zensadex.wildfire.App;

public class PermissionsManager {

    public static final int PERMISSION_LOCATION = 32;
    public static final int PERMISSION_SMS = 33;
    public static final int ALL = 34;

    /**
     * Requests permission for requestType passed to the function
     *
     * @param requestType : PERMISSION_LOCATION, PERMISSION_SMS or ALL
     * @param mActivity   : activity that requests the permissions
     */
    public static void requestPermission(int requestType, Activity mActivity) {
        // Only ask for these permissions on runtime when running  M and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A requestType other than the three constants matches no case, and nothing is
            // requested.
            switch (requestType) {
                case PERMISSION_LOCATION:
                    mActivity.requestPermissions(new String[]{
                            permission.ACCESS_COARSE_LOCATION,
                            permission.ACCESS_FINE_LOCATION
                    }, requestType);
                    break;

                case PERMISSION_SMS:
                    mActivity.requestPermissions(new String[]{
                            permission.READ_SMS,
                            permission.RECEIVE_SMS,
                    }, requestType);
                    break;

                case ALL:
                    // ALL asks for both groups in one system request, using request code 34.
                    mActivity.requestPermissions(new String[]{
                            permission.ACCESS_COARSE_LOCATION,
                            permission.ACCESS_FINE_LOCATION,
                            permission.READ_SMS,
                            permission.RECEIVE_SMS,
                    }, requestType);
            }
        }
    }

    /**
     * Checks if the permissions have already been granted.
     *
     * @param checkType : PERMISSION_LOCATION, PERMISSION_SMS or ALL
     * @return true if all permissions of the type are granted
     */
    public static boolean checkPermissionAccess(int checkType) {
        // Starts true, so an unknown checkType, or any type below API 23, reports granted.
        boolean accessGranted = true;

        // Only ask for these permissions on runtime when running  M and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (checkType) {
                case PERMISSION_LOCATION:
                    // Both location permissions must be granted; a denial of either one makes the
                    // result false.
                    if (ActivityCompat.checkSelfPermission(App.mContext, permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(App.mContext, permission.ACCESS_FINE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED)
                        accessGranted = false;
                    break;

                case PERMISSION_SMS:
                    // READ_SMS and RECEIVE_SMS must both be granted.
                    if (ActivityCompat.checkSelfPermission(App.mContext, permission.READ_SMS)
                            != PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(App.mContext, permission.RECEIVE_SMS)
                                    != PackageManager.PERMISSION_GRANTED)
                        accessGranted = false;
                    break;

                case ALL:
                    // All four permissions must be granted for ALL; any single denial gives false.
                    if (ActivityCompat.checkSelfPermission(App.mContext, permission.READ_SMS)
                            != PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(App.mContext, permission.RECEIVE_SMS)
                                    != PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(App.mContext, permission.ACCESS_COARSE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(App.mContext, permission.ACCESS_FINE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED)
                        accessGranted = false;
            }
        }

        return accessGranted;
    }
}
