/*
 * Raw comparator that sorts ScanResult objects strongest signal first; any other object type
 * throws ClassCastException.
 */
package com.zensadex.wifire.util;

import android.net.wifi.ScanResult;

import java.util.Comparator;

public class ScanResultLevelComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareLevel((ScanResult) lhs, (ScanResult) rhs);
    }

    public int compareLevel(ScanResult lhs, ScanResult rhs) {
        Integer one = lhs.level;
        Integer two = rhs.level;
        // The reversed comparison gives descending order: for levels -40 and -70, -40 comes first.
        return two.compareTo(one);
    }
}
