/*
 * Sorts Wi-Fi scan results strongest signal first: level1 is compared to level0, so a -40 dBm
 * result precedes a -70 one.
 */
package com.zensadex.wildfire.utils;

import android.net.wifi.ScanResult;

import java.util.Comparator;

public class SignalComparator implements Comparator<ScanResult> {
    @Override
    public int compare(ScanResult scanResult0, ScanResult scanResult1) {
        Float level0 = (float) scanResult0.level;
        Float level1 = (float) scanResult1.level;
        return level1.compareTo(level0);
    }
}
