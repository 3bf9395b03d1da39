// Stand-in for the Maps SDK's Marker: a pin the map keeps at a position, with an icon, until it is removed.
package com.google.android.gms.maps.model;

public final class Marker {

    /** Told when a marker is removed, so the map that added it forgets it. */
    public interface RemoveListener {

        void onRemove(Marker marker);
    }

    private final RemoveListener owner;
    private LatLng position;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options, RemoveListener owner) {
        this.owner = owner;
        this.position = options.getPosition();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void remove() {
        owner.onRemove(this);
    }
}
