package com.zensadex.wildfire.utils;

import android.net.wifi.ScanResult;

import java.util.Comparator;

public class SignalComparator implements Comparator<ScanResult> {
    @Override
    public int compare(ScanResult card0, ScanResult card1) {
        Float level0 = (float) card0.level;
        Float level1 = (float) card1.level;
        return level1.compareTo(level0);
    }
}
