// Stand-in for Google Play services' PlacePhotoMetadataBuffer: the photos a place has.
package com.google.android.gms.location.places;

import java.util.List;

public final class PlacePhotoMetadataBuffer {

    private final List<PlacePhotoMetadata> photos;

    PlacePhotoMetadataBuffer(List<PlacePhotoMetadata> photos) {
        this.photos = photos;
    }

    public int getCount() {
        return photos.size();
    }

    public PlacePhotoMetadata get(int index) {
        return photos.get(index);
    }

    /** Nothing to free: the photos are plain objects. */
    public void release() {
    }
}
