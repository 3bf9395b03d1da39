package com.zensadex.wildfire.utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zensadex.wildfire.App;

import io.branch.referral.Branch;

/**
 * Google Analytics events and screens through the app's tracker, and Branch actions.
 */
public class AnalyticsHelper {

    public static void trackEvent(String category, String action) {
        trackEvent(category, action, null);
    }

    public static void trackEvent(String category, String action, String label) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action);
        if (label != null) {
            eventBuilder.setLabel(label);
        }
        App.getDefaultTracker().send(eventBuilder.build());
    }

    public static void sendScreenView(String screenName) {
        Tracker tracker = App.getDefaultTracker();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Tags the tracker's hits with the logged-in user's id, when there is one.
     */
    public static void setUserId() {
        String userId = Util.getUserId();
        if (userId != null) {
            App.getDefaultTracker().set("&uid", userId);
        }
    }

    /**
     * Records a completed action with Branch, e.g. "shared_network".
     */
    public static void trackBranchEvent(String event) {
        Branch.getInstance(App.mContext).userCompletedAction(event);
    }
}
