package com.zensadex.wildfire.views;

import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zensadex.wildfire.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The map in the main screen's header: centred on the user with pins for the hotspots close by.
 * Taps are taken by the view laid over it, so the map itself only shows. Camera moves and pins
 * asked for before the map is ready are applied once it is.
 */
public class CustomMapFragment extends SupportMapFragment implements OnMapReadyCallback {

    private static final float HEADER_ZOOM_LEVEL = 15f;

    private GoogleMap googleMap;
    private LatLng center;
    private final List<LatLng> pendingMarkers = new ArrayList<>();

    public static CustomMapFragment newInstance(LatLng latLng) {
        CustomMapFragment fragment = new CustomMapFragment();
        Bundle args = new Bundle();
        args.putDouble("lat", latLng.latitude);
        args.putDouble("lng", latLng.longitude);
        fragment.setArguments(args);
        return fragment;
    }

    public CustomMapFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (center == null && getArguments() != null) {
            center = new LatLng(getArguments().getDouble("lat"), getArguments().getDouble("lng"));
        }
        getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        if (center != null) {
            moveCamera(center);
        }
        for (LatLng latLng : pendingMarkers) {
            addMarker(latLng);
        }
        pendingMarkers.clear();
    }

    public void moveCamera(LatLng latLng) {
        center = latLng;
        if (googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, HEADER_ZOOM_LEVEL));
        }
    }

    public void addMarker(LatLng latLng) {
        if (googleMap != null) {
            googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin)));
        } else {
            pendingMarkers.add(latLng);
        }
    }
}
