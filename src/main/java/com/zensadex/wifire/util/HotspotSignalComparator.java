/*
 * Sorts hotspots strongest signal first by casting both arguments to WiFireHotspot and comparing
 * their signal levels in reverse order.
 */
package com.zensadex.wifire.util;

import com.zensadex.wifire.WiFireHotspot;

import java.util.Comparator;

public class HotspotSignalComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        return compareSignal((WiFireHotspot) o1, (WiFireHotspot) o2);
    }

    // Orders hotspots by descending signal level
    public int compareSignal(WiFireHotspot hotspot1, WiFireHotspot hotspot2) {

        Integer lhs = hotspot1.getSignalLevel(100);
        Integer rhs = hotspot2.getSignalLevel(100);

        // Swapping the operands gives descending order: levels 40 and 70 return a positive number,
        // so the 70 hotspot sorts first.
        return rhs.compareTo(lhs);
    }
}
