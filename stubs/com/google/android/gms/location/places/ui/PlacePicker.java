// Stand-in for Google Play services' PlacePicker: Google's picker screen can't be had. The picker intent names
// no app; its result Intent carries the place the user names, in the extras "name" (required), "address",
// "phone", "website", "latitude"/"longitude" (doubles; without them the place is where the device last had a
// fix), and optionally "id" and "photo" (a Bitmap). getPlace makes the Place and registers it, so that
// GeoDataApi.getPlaceById and getPlacePhotos find it.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

import java.util.UUID;

public class PlacePicker {

    private static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";

    public static Place getPlace(Context context, Intent intent) {
        String name = intent.getStringExtra("name");
        if (name == null) {
            return null;
        }
        LatLng latLng;
        if (intent.hasExtra("latitude") && intent.hasExtra("longitude")) {
            latLng = new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0));
        } else {
            Location location = lastKnownLocation(context);
            if (location == null) {
                return null;
            }
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
        }
        String id = intent.getStringExtra("id");
        String website = intent.getStringExtra("website");
        Place place = new Place(id != null ? id : UUID.randomUUID().toString(), name,
                intent.getStringExtra("address"), intent.getStringExtra("phone"),
                website != null ? Uri.parse(website) : null, latLng);
        Places.GeoDataApi.register(place, (Bitmap) intent.getParcelableExtra("photo"));
        return place;
    }

    /** The newest fix any of the device's providers has, or null. */
    private static Location lastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    public static class IntentBuilder {

        public IntentBuilder() {
        }

        /** Play services are the stand-ins here and always present, so neither exception is thrown. */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION_PICK_PLACE);
        }
    }
}
