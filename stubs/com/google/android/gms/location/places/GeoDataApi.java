// Stand-in for Google Play services' GeoDataApi: Google's place database can't be had, so the places are those
// added on this device (by the PlacePicker stand-in), kept in memory while the app runs.
package com.google.android.gms.location.places;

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

    GeoDataApi() {
    }

    /** Stand-in only: keeps a place so that later lookups by its id find it. */
    public synchronized void register(Place place) {
        places.put(place.getId(), place);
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
}
