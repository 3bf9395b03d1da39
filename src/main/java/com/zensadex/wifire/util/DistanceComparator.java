/*
 * Orders WiFiNetwork objects nearest first by distance from the current location. The first two
 * entries of getL() are taken as the coordinate pair passed to
 * WiFireUtils.distanceFromCurrentLocation.
 */
package com.zensadex.wifire.util;

import android.content.Context;

import com.zensadex.wifire.WiFiNetwork;

import java.util.Comparator;

public class DistanceComparator implements Comparator<WiFiNetwork> {
    private Context context;

    /**
     * Set this before sorting; compare passes the context through unchanged.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public int compare(WiFiNetwork w1, WiFiNetwork w2) {
        Double distance1 = WiFireUtils.distanceFromCurrentLocation(w1.getL().get(0).doubleValue(), w1.getL().get(1).doubleValue(), context);
        Double distance2 = WiFireUtils.distanceFromCurrentLocation(w2.getL().get(0).doubleValue(), w2.getL().get(1).doubleValue(), context);
        return Double.compare(distance1, distance2);
    }
}
