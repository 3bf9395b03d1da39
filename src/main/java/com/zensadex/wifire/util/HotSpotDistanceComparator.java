/*
 * Orders HotSpot objects nearest first by their distance from the current location, using the
 * application context from WiFire.
 */
package com.zensadex.wifire.util;

import android.content.Context;

import com.zensadex.wifire.WiFire;
import com.zensadex.wifire.models.HotSpot;

import java.util.Comparator;
import java.util.List;

public class HotSpotDistanceComparator implements Comparator<HotSpot> {
    @Override
    public int compare(HotSpot h1, HotSpot h2) {
        Context context = WiFire.getContext();
        List h1Loc = h1.getL();
        List h2Loc = h2.getL();

        // Each location list must hold Double values at indexes 0 and 1, or the cast fails.
        // Distances are narrowed to float, so values that are equal to float precision compare as
        // equal.
        Float distL = Float.valueOf((float) WiFireUtils.distanceFromCurrentLocation(((Double) h1Loc.get(0)).doubleValue(), ((Double) h1Loc.get(1)).doubleValue(), context));
        Float distR = Float.valueOf((float) WiFireUtils.distanceFromCurrentLocation(((Double) h2Loc.get(0)).doubleValue(), ((Double) h2Loc.get(1)).doubleValue(), context));

        return distL.compareTo(distR);
    }
}
