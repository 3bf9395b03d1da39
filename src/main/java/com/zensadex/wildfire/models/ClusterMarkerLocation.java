package com.zensadex.wildfire.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A hotspot pin on the Wi-Fi map. getPosition returns the very LatLng it was made with, because
 * the map keys its markers by that position.
 */
public class ClusterMarkerLocation implements ClusterItem {
    private final LatLng position;

    public ClusterMarkerLocation(LatLng position) {
        this.position = position;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }
}
