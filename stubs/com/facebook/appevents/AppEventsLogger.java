// Stand-in for the Facebook SDK's AppEventsLogger: app activations are accepted and kept on this device
// (a count in memory); nothing is sent anywhere.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    private static int activations;

    private AppEventsLogger() {
    }

    public static synchronized void activateApp(Application application) {
        activations++;
    }
}
