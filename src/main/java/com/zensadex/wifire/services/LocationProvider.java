/*
 * Started service that listens for low-power fused location updates through Google Play services
 * and asks HotSpotService to fetch data once the device has moved far enough. onCreate builds the
 * location request and connects the API client. Updates begin in onConnected, and a local
 * broadcast on updateSwitch can stop or restart them. Each fix is published in the static
 * lastLocation and compared against the coordinates of the last geo query saved in shared
 * preferences. The static listening flag keeps start and stop from registering or removing the
 * listener twice.
 */
package com.zensadex.wifire.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zensadex.wifire.HotSpotService;
import com.zensadex.wifire.core.WiFireLogger;
import com.zensadex.wifire.util.PermissionUtils;
import com.zensadex.wifire.util.WiFireUtils;

public class LocationProvider extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static LocationProvider instance = null;
    public static Location lastLocation;

    public static boolean locationPending = false;
    Context context;
    /**
     * Static, so it outlives a single service instance; start and stop check it to avoid duplicate
     * requests or removals.
     */
    static boolean listening = false;
    SharedPreferences preferences;

    LocationRequest locationRequest;
    GoogleApiClient apiClient;

    /**
     * A true stop extra stops updates; a missing or false extra starts them, so any updateSwitch
     * broadcast without stop resumes listening.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            boolean stopUpdates = intent.getBooleanExtra("stop", false);
            if (stopUpdates) {
                stopLocationUpdates();
            } else {
                startLocationUpdates();
            }
        }
    };

    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(5 * 60 * 1000);             // every 5 min
        locationRequest.setFastestInterval(2 * 60 * 1000);      // but no more often than once every 2 min
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (!isPlayServicesAvailable()) {
            stopSelf();
        }

        // Must use the same file name as onLocationChanged, which reads the last geo query
        // coordinates from it.
        preferences = getSharedPreferences("query_shared_preferences", 0);

        context = this;

        createLocationRequest();

        apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // The connection is asynchronous; location updates only begin once onConnected is called.
        apiClient.connect();

        try {
            LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver, new IntentFilter("updateSwitch"));
        } catch (IllegalArgumentException e) {
            WiFireLogger.error(e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the system kills the service, it is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onConnected(Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    protected void startLocationUpdates() {
        // A request is made only with both location permissions, a connected client and no
        // listener already registered; otherwise the method logs and does nothing.
        if (PermissionUtils.hasPermission(PermissionUtils.PERMISSION_LOCATION, context)) {
            if (apiClient != null && apiClient.isConnected() && !listening) {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        apiClient, locationRequest, this);
                listening = true;
            } else {
                WiFireLogger.error("Could not start listening to location updates");
            }
        } else {
            WiFireLogger.warning("Location permission denied");
        }
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {
        // Removal happens only while connected and listening, and it clears the flag so a later
        // start can register again.
        if (PermissionUtils.hasPermission(PermissionUtils.PERMISSION_LOCATION, context)) {
            if (apiClient != null && apiClient.isConnected() && listening) {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        apiClient, this);
                listening = false;
            } else {
                WiFireLogger.error("Location update listener failed to stop");
            }
        } else {
            WiFireLogger.warning("Location permission denied");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        locationPending = false;

        if (preferences == null) {
            preferences = getSharedPreferences("query_shared_preferences", 0);
        }
        // Coordinates are read back from long bit patterns; an absent key yields 0.
        double lastLat = readStoredDouble(preferences, "last_geo_query_lat", 0);
        double lastLng = readStoredDouble(preferences, "last_geo_query_lng", 0);
        // && binds tighter than ||, so data is fetched when no query position is stored (both
        // values 0) or when the distance from it exceeds HotSpotService.syncRadius. In either case
        // the fetch happens only while HotSpotService is running.
        if (lastLat == 0 && lastLng == 0 || WiFireUtils.distanceFromCurrentLocation(lastLat, lastLng, context) > HotSpotService.syncRadius) {
            if (HotSpotService.isServiceRunning(context)) {
                HotSpotService.fetchData(context);
            }
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        WiFireLogger.error("Connection failed to GMS");
    }

    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        return result == ConnectionResult.SUCCESS;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Updates are removed and the client disconnected only when it is still connected; the
        // receiver is unregistered either way.
        if (apiClient.isConnected()) {
            stopLocationUpdates();
            apiClient.disconnect();
        }
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
        } catch (IllegalArgumentException e) {
            WiFireLogger.error(e.getMessage());
        }
        instance = null;
    }

    /**
     * SharedPreferences has no double type, so the value is stored as a long and rebuilt with
     * Double.longBitsToDouble. The key must have been written as a long, or getLong throws
     * ClassCastException.
     */
    double readStoredDouble(SharedPreferences preferences, String key, double defaultValue) {
        if (preferences.contains(key)) {
            return Double.longBitsToDouble(preferences.getLong(key, 0));
        } else {
            return defaultValue;
        }
    }
}
