/*
 * Lazily built singleton LruCache from String keys to HotSpot values, holding up to 50 entries on
 * low-RAM devices and 100 otherwise.
 */
package com.zensadex.wildfire.cache;

import android.support.v4.util.LruCache;

import com.zensadex.wifire.models.HotSpot;
import com.zensadex.wildfire.App;
import com.zensadex.wildfire.utils.Util;

public class HotspotKeyCache extends LruCache<String, HotSpot>{
    private static HotspotKeyCache instance = null;

    private HotspotKeyCache(int maxSize) {
        super(maxSize);
    }

    public static HotspotKeyCache getInstance () {
        if(instance == null)
            instance = new HotspotKeyCache(getMaxSize());
        return instance;
    }

    /**
     * Evaluated once, at the first getInstance call; there is no sizeOf override, so each entry
     * counts as one.
     */
    private static int getMaxSize() {

        return Util.isLowRamDevice(App.mContext) ? 50 : 100;
    }

}
