/*
 * Lazily built singleton LruCache from String keys to HotSpot values, sized like HotspotKeyCache:
 * 50 entries on low-RAM devices, 100 otherwise.
 */
package com.zensadex.wildfire.cache;

import android.support.v4.util.LruCache;

import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.utils.Util;

public class WaniHotspotsCache extends LruCache<String, HotSpot> {
    private static WaniHotspotsCache instance = null;

    /**
     * Public, so callers may also build separate caches of any size beside the shared instance.
     */
    public WaniHotspotsCache(int maxSize) {
        super(maxSize);
    }

    public static WaniHotspotsCache getInstance() {
        if (instance == null)
            instance = new WaniHotspotsCache(getMaxSize());
        return instance;
    }

    private static int getMaxSize() {
        return Util.isLowRamDevice(App.mContext) ? 50 : 100;
    }

}
