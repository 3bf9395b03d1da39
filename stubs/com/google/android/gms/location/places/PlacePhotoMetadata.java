// Stand-in for Google Play services' PlacePhotoMetadata: one photo of a place, fetched with getPhoto.
package com.google.android.gms.location.places;

import android.graphics.Bitmap;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class PlacePhotoMetadata {

    private final Bitmap photo;

    PlacePhotoMetadata(Bitmap photo) {
        this.photo = photo;
    }

    public PendingResult<PlacePhotoResult> getPhoto(GoogleApiClient client) {
        return new PendingResult<>(new PlacePhotoResult(new Status(CommonStatusCodes.SUCCESS), photo));
    }
}
