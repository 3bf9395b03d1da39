/*
 * Reports an app event two ways: as a hit to the Analytics tracker held by WiFireStore, and, when
 * an AnalyticsEvent record is attached, as a new child under WiFireStore.eventsRef in the Firebase
 * Database. AnalyticsEventBuilder collects category, action, label and record through chained
 * setters, and its send() hands them to sendEvent.
 */
package com.zensadex.wifire;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class Analytics {

    protected static void sendEvent(Context context, String category, String action, String label, AnalyticsEvent event) {
        // The hit goes first but does not gate the push: a missing tracker skips the hit, yet the
        // record is still pushed.
        sendHit(context, category, action, label);
        if (event != null) {
            pushEvent(context, event);
        }
    }

    private static void sendHit(Context context, String category, String action, String label) {
        Tracker tracker = WiFireStore.getTracker(context);
        if (tracker != null) {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action);
            // The label is optional; a null label is left out of the hit rather than set.
            if (label != null) {
                eventBuilder.setLabel(label);
            }
            Map<String, String> hitParameters = eventBuilder.build();
            tracker.send(hitParameters);
        }
    }

    private static void pushEvent(Context context, AnalyticsEvent event) {
        // Firebase is set up lazily on the first pushed record, so the reference may still be null
        // here.
        if (WiFireStore.eventsRef == null) {
            WiFireStore.initFirebase(context);
        }
        // push() makes a child with a freshly generated key, so each event becomes its own record
        // and none overwrites another.
        WiFireStore.eventsRef.push().setValue(event);
    }

    static class AnalyticsEventBuilder {

        Context context;
        private String category;
        private String action;
        private String label;
        private AnalyticsEvent event;

        public AnalyticsEventBuilder(Context context) {
            this.context = context;
        }

        protected AnalyticsEventBuilder setCategory(String category) {
            this.category = category;
            return this;
        }

        protected AnalyticsEventBuilder setAction(String action) {
            this.action = action;
            return this;
        }

        protected AnalyticsEventBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        protected AnalyticsEventBuilder setEvent(AnalyticsEvent event) {
            this.event = event;
            return this;
        }

        protected void send() {
            Analytics.sendEvent(context, category, action, label, event);
        }
    }
}
