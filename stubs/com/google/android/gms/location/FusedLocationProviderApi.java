// Stand-in for Google Play services' FusedLocationProviderApi: location updates come from the device's
// LocationManager providers the request's priority calls for (high accuracy: GPS and network; otherwise
// network), on the calling thread's looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each listener gets one LocationManager forwarder, kept in forwarders so that removal can find
 * it. Unlike Play services, which throws IllegalStateException for a client that is not connected,
 * this stub ignores the client's connection state.
 */
public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /** The LocationManager providers a request with the given priority uses. */
    static List<String> providersFor(int priority) {
        List<String> providers = new ArrayList<>();
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        return providers;
    }

    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                                     final LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager locationManager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        List<String> deviceProviders = locationManager.getAllProviders();
        for (String provider : providersFor(request.getPriority())) {
            if (deviceProviders.contains(provider)) {
                // The interval is ignored here: the fastest interval sets the minimum time between
                // fixes, with no minimum distance.
                locationManager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, forwarder, looper);
            }
        }
        forwarders.put(listener, forwarder);
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            LocationManager locationManager =
                    (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(forwarder);
        }
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }
}
