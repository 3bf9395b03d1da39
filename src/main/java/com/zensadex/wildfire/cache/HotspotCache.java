/*
 * Wraps the shared HsCache as a lazily built singleton and adds two lookups: one hotspot by SSID
 * at the device's current location, and a flat list of all cached hotspots. The Context from the
 * first getInstance call is kept, and contexts passed later are ignored.
 */
package com.zensadex.wildfire.cache;

import android.content.Context;
import android.location.Location;

import com.zensadex.wifire.cache.HsCache;
import com.zensadex.wifire.WiFiNetwork;
import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.utils.Util;

import java.util.ArrayList;
import java.util.HashSet;

public class HotspotCache extends HsCache {

    private Context mContext;
    private static HotspotCache instance = null;

    private HotspotCache(Context context) {
        super(context);
        this.mContext = context;
    }

    public static HotspotCache getInstance(Context context) {
        if (instance == null)
            instance = new HotspotCache(context);
        return instance;
    }

    /**
     * The location is read fresh on each call and passed with the SSID to the inherited
     * two-argument lookup.
     */
    public HotSpot getHotspot(String ssid) {
        Location l = Util.getLocation(mContext);
        return (HotSpot) HotspotCache.instance.getHotspot(ssid, l);
    }

    public ArrayList<HotSpot> getAllHotSpots() {
        ArrayList<HotSpot> hotSpots = new ArrayList<HotSpot>();
        // Flattens each set in the snapshot into one list; any entry that is not a HotSpot throws
        // ClassCastException.
        for (HashSet<WiFiNetwork> hSet : HotspotCache.getInstance
                (mContext).snapshot().values()) {
            for (WiFiNetwork hs : hSet) {
                hotSpots.add((HotSpot) hs);
            }
        }
        return hotSpots;
    }
}
