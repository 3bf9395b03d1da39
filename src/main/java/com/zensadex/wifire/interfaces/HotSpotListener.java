package com.zensadex.wifire.interfaces;

import com.zensadex.wifire.WiFireHotspot;

import java.util.ArrayList;

/**
 * Receives the hotspots found in range or around a location.
 */
public interface HotSpotListener {

    void onScanComplete(ArrayList<WiFireHotspot> hotspots);
}
