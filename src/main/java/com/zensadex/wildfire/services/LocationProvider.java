package com.zensadex.wildfire.services;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import com.zensadex.wildfire.App;
import com.zensadex.wildfire.HotSpotService;

/**
 * The app's location service: the SDK's fused-location service, which also keeps the app's
 * current location, tells the main screen of each new one through the local "locationUpdate"
 * broadcast (Parcelable extra "location") and refreshes the app's hotspots around it.
 */
public class LocationProvider extends com.zensadex.wifire.services.LocationProvider {

    /**
     * The latest location, from a fix or, when none can be had, from the GeoIP lookup.
     */
    public static Location mCurrentLocation;
    public static boolean isLocationFromGeoIP = false;

    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        isLocationFromGeoIP = false;
        sendLocationUpdate(this, location);
        HotSpotService.fetchData(this);
        super.onLocationChanged(location);
    }

    /**
     * Keeps a location found from the IP address, used while there is no location fix.
     */
    public static void setLocationFromGeoIP(Location location) {
        mCurrentLocation = location;
        isLocationFromGeoIP = true;
        if (App.mContext != null) {
            sendLocationUpdate(App.mContext, location);
        }
    }

    /**
     * Stops (stop = true) or restarts the location updates of a running service.
     */
    public static void changeLocationUpdates(boolean stop, Context context) {
        Intent intent = new Intent("updateSwitch");
        intent.putExtra("stop", stop);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (LocationProvider.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private static void sendLocationUpdate(Context context, Location location) {
        Intent intent = new Intent("locationUpdate");
        intent.putExtra("location", location);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
