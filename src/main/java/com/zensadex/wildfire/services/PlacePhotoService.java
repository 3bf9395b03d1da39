/*
 * Everything is asynchronous through Google Play services: connect builds a GoogleApiClient for
 * the Places geo-data API and hands it to a PlacesTask only once it is connected. Each task then
 * chains callbacks on that client. The place lookup (for the notification) runs first, then
 * fetchPhoto asks for the photo list and loads the first photo. The last PhotoListener disconnects
 * the client, so a connection lasts exactly as long as one request chain. No state is shared
 * between calls; each call builds its own client.
 */
package com.zensadex.wildfire.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.PlacePhotoMetadataBuffer;
import com.google.android.gms.location.places.PlacePhotoMetadataResult;
import com.google.android.gms.location.places.PlacePhotoResult;
import com.google.android.gms.location.places.Places;
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.models.HSPlace;
import com.zensadex.wildfire.utils.NotificationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Fetches the photo of a place through the Places API. getPlaceDetails saves it in the cache and
 * sends its file URL as the local broadcast "place_photo_url" with "placeID" and "url" (nothing is
 * sent for a place without a photo); showConnectionNotification puts the place and its photo into
 * the rich "free Wi-Fi here" notification.
 */
public class PlacePhotoService {

    private static final String TAG = "PlacePhotoService";

    /**
     * Work to do with a connected client; the task's own callbacks are responsible for
     * disconnecting it when they finish.
     */
    private interface PlacesTask {
        void run(GoogleApiClient client);
    }

    /**
     * @param fromMap true when the map screen asks; the reply is the same.
     */
    public static void getPlaceDetails(final Context context, final String placeId, boolean fromMap) {
        // The application context serves the client, the cache directory and the broadcast, so
        // none of them holds on to the calling screen after the callbacks arrive.
        final Context appContext = context.getApplicationContext();
        connect(appContext, new PlacesTask() {
            @Override
            public void run(final GoogleApiClient client) {
                fetchPhoto(client, placeId, new PhotoListener() {
                    @Override
                    public void onPhoto(Bitmap photo) {
                        // Disconnecting comes before the null check, so a place without a photo
                        // also releases the client.
                        client.disconnect();
                        if (photo == null)
                            return;
                        // The file name comes from placeId alone, so fetching the same place again
                        // overwrites the earlier file.
                        File file = savePhoto(appContext, placeId, photo);
                        if (file != null) {
                            Intent intent = new Intent("place_photo_url");
                            intent.putExtra("placeID", placeId);
                            intent.putExtra("url", Uri.fromFile(file).toString());
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                        }
                    }
                });
            }
        });
    }

    /**
     * Looks up the hotspot's place and its photo and posts the rich notification. A place that
     * can't be found still gets one, named by the hotspot.
     */
    public static void showConnectionNotification(Context context, final HotSpot hotSpot) {
        final String placeId = hotSpot.getPlaceID();
        connect(context.getApplicationContext(), new PlacesTask() {
            @Override
            public void run(final GoogleApiClient client) {
                // The photo is requested only after this lookup returns, so the notification gets
                // both the place details and the photo together.
                Places.GeoDataApi.getPlaceById(client, placeId).setResultCallback(new ResultCallback<PlaceBuffer>() {
                    @Override
                    public void onResult(@NonNull PlaceBuffer places) {
                        // The place always carries its id; name, address and position stay unset
                        // when the lookup fails or finds nothing.
                        final HSPlace place = new HSPlace();
                        place.setId(placeId);
                        if (places.getStatus().isSuccess() && places.get(0) != null) {
                            Place found = places.get(0);
                            place.setName(found.getName());
                            place.setAddress(found.getAddress());
                            place.setLatLng(found.getLatLng());
                        }
                        // The buffer is released once its fields are read, before the photo
                        // request starts.
                        places.release();
                        fetchPhoto(client, placeId, new PhotoListener() {
                            @Override
                            public void onPhoto(Bitmap photo) {
                                // The notification is posted even when photo is null, i.e. when
                                // the place has no photo or the photo request failed.
                                client.disconnect();
                                NotificationUtils.createRichNotification(hotSpot, place, photo, null);
                            }
                        });
                    }
                });
            }
        });
    }

    private interface PhotoListener {
        /** Gets null when the place has no photo. */
        void onPhoto(Bitmap photo);
    }

    private static void connect(Context context, final PlacesTask task) {
        // A one-element array lets the connection callback reach the client, which is only
        // assigned after the callback object is created.
        final GoogleApiClient[] client = new GoogleApiClient[1];
        client[0] = new GoogleApiClient.Builder(context)
                .addApi(Places.GEO_DATA_API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // Runs on the Play services callback once connected; nothing here
                        // disconnects, that is left to the task.
                        task.run(client[0]);
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        Log.d(TAG, "Connection suspended " + i);
                    }
                })
                .build();
        // connect returns at once; the task runs later from onConnected.
        client[0].connect();
    }

    /** The first photo of the place. */
    private static void fetchPhoto(final GoogleApiClient client, String placeId, final PhotoListener listener) {
        Places.GeoDataApi.getPlacePhotos(client, placeId).setResultCallback(new ResultCallback<PlacePhotoMetadataResult>() {
            @Override
            public void onResult(@NonNull PlacePhotoMetadataResult result) {
                PlacePhotoMetadataBuffer photos = result.getPhotoMetadata();
                // A failed status, a missing buffer and an empty buffer all end the same way: null
                // to the listener, with the buffer released when there is one.
                if (!result.getStatus().isSuccess() || photos == null || photos.getCount() == 0) {
                    if (photos != null)
                        photos.release();
                    listener.onPhoto(null);
                    return;
                }
                // Only the first entry of the metadata list is loaded; the others are ignored.
                photos.get(0).getPhoto(client).setResultCallback(new ResultCallback<PlacePhotoResult>() {
                    @Override
                    public void onResult(@NonNull PlacePhotoResult photoResult) {
                        listener.onPhoto(photoResult.getStatus().isSuccess() ? photoResult.getBitmap() : null);
                    }
                });
                photos.release();
            }
        });
    }

    /** Saves the photo as cache/place_photos/<placeId>.jpg; null when it can't be written. */
    private static File savePhoto(Context context, String placeId, Bitmap photo) {
        File dir = new File(context.getCacheDir(), "place_photos");
        // The directory is created on first use; if it can't be made, null is returned and
        // getPlaceDetails sends no broadcast.
        if (!dir.isDirectory() && !dir.mkdirs())
            return null;
        File file = new File(dir, placeId + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // JPEG at quality 90 on the 0 to 100 scale.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return file;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }
}
