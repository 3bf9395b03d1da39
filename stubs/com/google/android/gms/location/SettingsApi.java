// Stand-in for Google Play services' SettingsApi: checks the device's real location settings. Every provider the
// requests use enabled (or, with no request, location on) is SUCCESS; a needed provider the device lacks is
// SETTINGS_CHANGE_UNAVAILABLE; otherwise RESOLUTION_REQUIRED, resolved by the system location settings screen.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        LocationManager locationManager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> deviceProviders = locationManager.getAllProviders();
        boolean enabled = locationManager.isLocationEnabled();
        for (LocationRequest locationRequest : request.getLocationRequests()) {
            for (String provider : FusedLocationProviderApi.providersFor(locationRequest.getPriority())) {
                if (!deviceProviders.contains(provider)) {
                    return result(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE));
                }
                enabled &= locationManager.isProviderEnabled(provider);
            }
        }
        if (enabled) {
            return result(new Status(LocationSettingsStatusCodes.SUCCESS));
        }
        return result(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }

    private static PendingResult<LocationSettingsResult> result(Status status) {
        return new PendingResult<>(new LocationSettingsResult(status));
    }
}
