/*
 * Holds one process-wide LRU cache of single networks keyed by string, capped at 50 entries on
 * low-end devices and 100 otherwise; the first getInstance call fixes that size.
 */
package com.zensadex.wifire.cache;

import android.content.Context;
import android.support.v4.util.LruCache;

import com.zensadex.wifire.WiFiNetwork;
import com.zensadex.wifire.util.WiFireUtils;

public class SingleHotSpotCache extends LruCache<String, WiFiNetwork> {
    private SingleHotSpotCache(int maxSize) {
        super(maxSize);
    }

    private static SingleHotSpotCache instance;

    public static SingleHotSpotCache getInstance(Context context) {
        if (instance == null)
            instance = new SingleHotSpotCache(getMaxSize(context));
        return instance;
    }

    private static int getMaxSize(Context context) {
        return WiFireUtils.isLowEndDevice(context) ? 50 : 100;
    }
}
