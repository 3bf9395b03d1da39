// Stand-in for the Maps SDK's CameraUpdate: a camera move, applied by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** The camera after this move; the zoom stays within the map's levels 2 to 21. */
    CameraPosition apply() {
        return new CameraPosition(target, Math.max(2f, Math.min(21f, zoom)));
    }
}
