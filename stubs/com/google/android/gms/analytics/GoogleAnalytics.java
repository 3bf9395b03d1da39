// Stand-in for Google Analytics v4's GoogleAnalytics: Google's collection servers can't be had; trackers keep
// the hits they are sent (Tracker.getSentHits).
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker for the given tracking id. */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /** A tracker configured by an XML resource; its settings are not read, as no hit leaves the device. */
    public Tracker newTracker(int configResId) {
        return new Tracker(null);
    }
}
