// Stand-in for Google Play services' Place: a named place with its address, phone, website and position.
package com.google.android.gms.location.places;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

/**
 * A plain class holding six values, whereas Play services' Place is an interface that also gives
 * rating, place types and more.
 */
public final class Place {

    private final String id;
    private final CharSequence name;
    private final CharSequence address;
    private final CharSequence phoneNumber;
    private final Uri websiteUri;
    private final LatLng latLng;

    public Place(String id, CharSequence name, CharSequence address, CharSequence phoneNumber, Uri websiteUri,
                 LatLng latLng) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.phoneNumber = phoneNumber;
        this.websiteUri = websiteUri;
        this.latLng = latLng;
    }

    public String getId() {
        return id;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }

    public CharSequence getPhoneNumber() {
        return phoneNumber;
    }

    public Uri getWebsiteUri() {
        return websiteUri;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
