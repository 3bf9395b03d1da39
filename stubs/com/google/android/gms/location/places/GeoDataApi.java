// Stand-in for Google Play services' GeoDataApi: Google's place database can't be had, so the places (and their
// photos) are those added on this device by the PlacePicker stand-in, kept in memory while the app runs.
package com.google.android.gms.location.places;

import android.graphics.Bitmap;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeoDataApi {

    private final Map<String, Place> places = new HashMap<>();
    private final Map<String, Bitmap> photos = new HashMap<>();

    GeoDataApi() {
    }

    /** Stand-in only: keeps a place, and its photo if it has one, so that later lookups by its id find them. */
    public synchronized void register(Place place, Bitmap photo) {
        places.put(place.getId(), place);
        if (photo != null) {
            photos.put(place.getId(), photo);
        } else {
            photos.remove(place.getId());
        }
    }

    /** All places found is SUCCESS; an unknown id fails the lookup with ERROR and no places. */
    public synchronized PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> found = new ArrayList<>();
        for (String placeId : placeIds) {
            Place place = places.get(placeId);
            if (place == null) {
                return new PendingResult<>(new PlaceBuffer(new Status(CommonStatusCodes.ERROR), new ArrayList<Place>()));
            }
            found.add(place);
        }
        return new PendingResult<>(new PlaceBuffer(new Status(CommonStatusCodes.SUCCESS), found));
    }

    /** The photos of a known place (none or one); an unknown id fails with ERROR. */
    public synchronized PendingResult<PlacePhotoMetadataResult> getPlacePhotos(GoogleApiClient client, String placeId) {
        if (!places.containsKey(placeId)) {
            return new PendingResult<>(new PlacePhotoMetadataResult(new Status(CommonStatusCodes.ERROR), null));
        }
        List<PlacePhotoMetadata> metadata = new ArrayList<>();
        if (photos.containsKey(placeId)) {
            metadata.add(new PlacePhotoMetadata(photos.get(placeId)));
        }
        return new PendingResult<>(new PlacePhotoMetadataResult(new Status(CommonStatusCodes.SUCCESS),
                new PlacePhotoMetadataBuffer(metadata)));
    }
}
