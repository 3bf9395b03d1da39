/*
 * Counts live service instances in a static counter and, when the last one is destroyed on
 * Lollipop or later while auto login is paused, tells AutoLoginManager that all services have
 * stopped.
 */
package com.zensadex.wifire;

import android.app.IntentService;
import android.os.Build;

public abstract class WiFireBaseService extends IntentService {
    static int activeInstances = 0;

    public WiFireBaseService(String name) {
        super(name);
        activeInstances++;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activeInstances--;
        if (activeInstances < 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && WiFireAutoLogin.isPaused) {
            AutoLoginManager.onServicesStopped(getApplicationContext());
        }
    }
}
