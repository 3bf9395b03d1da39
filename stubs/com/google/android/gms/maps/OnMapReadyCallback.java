// Stand-in for the Maps SDK's OnMapReadyCallback: told the GoogleMap once the map fragment has its view.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
