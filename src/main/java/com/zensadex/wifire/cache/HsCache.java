/*
 * Narrows the shared hotspot cache to the HotSpot type: lookups cast the chosen network to
 * HotSpot, while adds and removals pass straight through to the parent cache.
 */
package com.zensadex.wifire.cache;

import android.content.Context;
import android.location.Location;

import com.zensadex.wifire.models.HotSpot;

public class HsCache extends MultiHotSpotCache {
    public HsCache(Context context) {
        super(context);
    }

    public HotSpot getHotSpot(String bssid, Location currentLocation) {

        return ((HotSpot) super.getHotspot(bssid, currentLocation));
    }

    public void removeHotSpot(String bssid) {
        super.removeHotspot(bssid);
    }

    public void add(String bssid, HotSpot hotspot){
        super.add(bssid,hotspot);
    }


}
