/*
 * Keeps an LRU cache that maps a BSSID to a set of known networks and picks one network per BSSID
 * on lookup. The cache is capped at 50 or 100 BSSID entries, depending on the device class. Each
 * method first copies the stored set and then works on the copy. add and removeHotspot put the
 * changed copy back. getHotspot returns the network nearest to the given location, or any member
 * of the set when no distance can be worked out. getInstance builds a single shared instance on
 * its first call.
 */
package com.zensadex.wifire.cache;

import android.content.Context;
import android.location.Location;
import android.support.v4.util.LruCache;

import com.zensadex.wifire.WiFiNetwork;
import com.zensadex.wifire.util.WiFireUtils;

import java.util.HashSet;

public class MultiHotSpotCache extends LruCache<String, HashSet<WiFiNetwork>> {
    protected MultiHotSpotCache(Context context) {
        // LruCache counts each entry as 1 by default, so this caps the number of BSSIDs, not the
        // number of networks held under them.
        super(getMaxSize(context));
    }

    private static MultiHotSpotCache instance;
    private LruCache<String, WiFiNetwork> lru;

    public static MultiHotSpotCache getInstance(Context context) {
        // The context is used only on the first call, so later callers get the same cache whatever
        // context they pass.
        if (instance == null)
            instance = new MultiHotSpotCache(context);
        return instance;
    }

    private static int getMaxSize(Context context) {
        return WiFireUtils.isLowEndDevice(context) ? 50 : 100;
    }

    public void add(String bssid, WiFiNetwork hotspot) {

        HashSet<WiFiNetwork> hotspots;

        if (get(bssid) == null) {
            hotspots = new HashSet<>();
        } else {
            // Works on a copy, so the stored set is not changed in place; the put below replaces
            // it and marks the BSSID as most recently used.
            hotspots = new HashSet<>(get(bssid));
        }
        hotspots.add(hotspot);
        put(bssid, hotspots);
    }

    public void removeHotspot(String bssid) {

        HashSet<WiFiNetwork> hotspots = null;

        if (get(bssid) != null) {
            hotspots = new HashSet<>(get(bssid));
        }

        if (hotspots == null || hotspots.size() < 1)
            return;

        WiFiNetwork hotspotToBeRemoved = null;

        // Removes the last element in iteration order
        for (WiFiNetwork hotSpot : hotspots) {
            hotspotToBeRemoved = hotSpot;
        }

        if (hotspotToBeRemoved != null)
            hotspots.remove(hotspotToBeRemoved);
        // Runs even when the set has become empty, so the BSSID stays cached with an empty set,
        // and getHotspot then returns null for it.
        put(bssid, hotspots);
    }

    public WiFiNetwork getHotspot(String bssid, Location currentLocation) {

        HashSet<WiFiNetwork> hotspots = null;

        if (get(bssid) != null) {
            hotspots = new HashSet<>(get(bssid));
        }

        if (hotspots == null || hotspots.size() < 1)
            return null;

        WiFiNetwork hotspot = null;

        // Any finite positive distance is below this start value, so the first usable network
        // always becomes the initial choice.
        double shortestDistance = Integer.MAX_VALUE;
        for (WiFiNetwork knownHs : hotspots) {
            double distanceBetweenPoints = 0;

            // A distance is only computed when both the current latitude and the stored latitude
            // are above zero and the stored location holds exactly two values, read as latitude
            // then longitude.
            if (currentLocation != null && currentLocation.getLatitude() > 0 &&
                    knownHs.getL() != null && knownHs.getL().size() == 2 && knownHs.getL().get(0) > 0) {

                distanceBetweenPoints = WiFireUtils.distanceBetweenPoints(currentLocation.getLatitude
                        (), currentLocation.getLongitude(), knownHs.getL().get(0), knownHs.getL().get(1));
            }

            // A distance of 0, whether skipped above or an exact match, never wins; for example,
            // distances 120, 0 and 40 select the network at 40.
            if (distanceBetweenPoints > 0 && distanceBetweenPoints < shortestDistance) {
                shortestDistance = distanceBetweenPoints;
                hotspot = knownHs;
            }
        }

        // Falls back to any cached hotspot when none has a usable distance
        if (hotspot == null) {
            return hotspots.iterator().next();
        }

        return hotspot;
    }
}
